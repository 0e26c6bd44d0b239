package org.bukkit;

import java.util.regex.Pattern;

/**
 * Stand-in for the server API's chat colours: the colours the plug-in names, and the translation
 * of alternate colour codes such as "&b" into the section-sign codes that players see.
 */
public enum ChatColor {

    DARK_AQUA('3'), AQUA('b'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String translateAlternateColorCodes(char alternate, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(alternate)) + "([0-9a-fk-orA-FK-OR])", "\u00A7$1");
    }

}
