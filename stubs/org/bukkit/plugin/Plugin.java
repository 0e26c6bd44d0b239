package org.bukkit.plugin;

/**
 * Stand-in for the server API's plug-in, as the stand-in plugin manager holds it.
 */
public interface Plugin {

    void onDisable();

}
