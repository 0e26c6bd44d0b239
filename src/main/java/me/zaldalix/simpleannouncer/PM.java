/*
 * Sends and logs the plugin's messages and prepares announcement text for a player. Each method
 * reads the plugin's current config and language on every call, so a reload takes effect without
 * rebuilding anything here. Announcement text goes through tagText for placeholders and then
 * colourText for colour codes, and getStringSet turns config entries into the sets that decide who
 * receives an announcement.
 */
package me.zaldalix.simpleannouncer;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.WordUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PM {

    private final SimpleAnnouncer plugin;

    public PM(SimpleAnnouncer pl) {
        plugin = pl;
    }

    public void log(String message) {
        plugin.getLogger().info(message);
    }

    /**
     * Prefixes the message with a bracketed, coloured plugin tag and shows the body in aqua.
     */
    void tell(Player p, String m) {
        p.sendMessage("[" + ChatColor.DARK_AQUA + "SimpleAnnouncer" + ChatColor.WHITE + "]" + " " + ChatColor.AQUA + m);
    }

    /**
     * Writes only while DebugMode is true, and stamps each line with the current epoch
     * milliseconds so the order of steps can be followed.
     */
    public void debug(String message) {
        if (plugin.getConfig().getBoolean("DebugMode")) {
            plugin.getLogger().info("[Debug " + System.currentTimeMillis() + "] " + message);
        }
    }

    /**
     * The tag only changes what players see; console senders get the same plain info log line in
     * both branches.
     */
    public void commandMSG(CommandSender sender, String message, Boolean showTag) {
        if (showTag) {
            if (sender instanceof Player) {
                tell((Player) sender, message);
            } else {
                log(message);
            }
        } else {
            if (sender instanceof Player) {
                sender.sendMessage(message);
            } else {
                plugin.getLogger().info(message);
            }
        }
    }

    /**
     * Translates '&' codes into colour codes, so "&aHi" becomes green "Hi". A debug line is
     * written on every call.
     */
    public String colourText(String line) {
        debug(plugin.language.get("debugColouriserInitiated"));
        return ChatColor.translateAlternateColorCodes('&', line);
    }

    /**
     * Each replace works on the result of the one before, so the order of the lines matters. Dates
     * are formatted with the DateFormat config pattern, and %pexptolevel%% turns the 0 to 1 level
     * progress into a percentage, so 0.25 becomes "25.0".
     */
    public String tagText(Player player, String line) {
        debug(plugin.language.get("debugTaggerInitiated"));
        line = line.replace("%ip%", Bukkit.getServer().getIp());
        line = line.replace("%port%", String.valueOf(Bukkit.getServer().getPort()));
        line = line.replace("%name%", Bukkit.getServerName());
        line = line.replace("%motd%", Bukkit.getServer().getMotd());
        line = line.replace("%version%", Bukkit.getBukkitVersion());
        line = line.replace("%date%", getDateFormat().format(new Date(System.currentTimeMillis())));
        line = line.replace("%onlineplayers%", String.valueOf(Bukkit.getServer().getOnlinePlayers().length));
        line = line.replace("%whitelistedplayers%", String.valueOf(Bukkit.getWhitelistedPlayers().size()));
        line = line.replace("%pname%", player.getName());
        line = line.replace("%pdisplayname%", player.getDisplayName());
        line = line.replace("%plistname%", player.getPlayerListName());
        // The first join time is in epoch milliseconds, formatted like %date%.
        line = line.replace("%pjoindate%", getDateFormat().format(new Date(player.getFirstPlayed())));
        line = line.replace("%pip%", String.valueOf(player.getAddress()));
        line = line.replace("%pfood%", String.valueOf(player.getFoodLevel()));
        line = line.replace("%phealth%", String.valueOf(player.getHealth()));
        line = line.replace("%pworld%", player.getWorld().getName());
        line = line.replace("%pweather%", getWeatherFor(player));
        line = line.replace("%plevel%", String.valueOf(player.getLevel()));
        // The percentage tag must be replaced first, as "%pexptolevel%" is a prefix of it
        line = line.replace("%pexptolevel%%", String.valueOf(player.getExp() * 100F));
        line = line.replace("%pexptolevel%", String.valueOf(player.getExpToLevel()));
        line = line.replace("%ptotalexp%", String.valueOf(player.getTotalExperience()));
        // A player who has never been damaged has no last damage cause and shows "nothing".
        // Otherwise underscores become spaces and each word is capitalised, so ENTITY_ATTACK shows
        // as "Entity Attack".
        line = line.replace("%plastdamage%", player.getLastDamageCause() == null
                ? "nothing"
                : WordUtils.capitalizeFully(player.getLastDamageCause().getCause().toString().replace("_", " "))
        );
        line = line.replace("%plastdamageamount%", String.valueOf(player.getLastDamage()));
        line = line.replace("%pflyspeed%", String.valueOf(player.getFlySpeed()));
        line = line.replace("%pwalkspeed%", String.valueOf(player.getWalkSpeed()));
        debug(plugin.language.get("debugTaggerCompleted"));
        return line;
    }

    /**
     * A weather set for this player alone wins over the world's weather; DOWNFALL shows as
     * "Downfall".
     */
    private String getWeatherFor(Player player) {
        return player.getPlayerWeather() == null
                ? getWeatherIn(player.getWorld())
                : WordUtils.capitalizeFully(player.getPlayerWeather().toString().replace("_", " "));
    }

    /**
     * Thunder is checked before storm, as a thunderstorm has both.
     */
    private String getWeatherIn(World world) {
        if (world.isThundering()) {
            return "Thunder";
        }
        else if (world.hasStorm()) {
            return "Downfall";
        }
        return "Clear";
    }

    /**
     * A single string gives a one-element set and a list gives a set of its entries, so duplicates
     * collapse and config order is lost. An unset path gives an empty set, which callers treat as
     * no restriction.
     */
    public Set<String> getStringSet(String path) {
        if(plugin.getConfig().isSet(path)) {
            return (plugin.getConfig().isString(path)) ? Sets.newHashSet(plugin.getConfig().getString(path)) : Sets.newHashSet(plugin.getConfig().getStringList(path));
        }
        return new HashSet<String>();
    }

    /**
     * Builds a new formatter on each call so a changed DateFormat applies at once. An invalid
     * pattern makes the constructor throw; the pattern is then logged through dateFormatError and
     * the default 12-hour pattern is used.
     */
    private SimpleDateFormat getDateFormat() {
        try {
            return new SimpleDateFormat(plugin.getConfig().getString("DateFormat", "hh:mm aa dd/MM/yy"));
        } catch (Exception e) {
            log(plugin.language.get("dateFormatError", plugin.getConfig().getString("DateFormat", "hh:mm aa dd/MM/yy")));
            return new SimpleDateFormat("hh:mm aa dd/MM/yy");
        }
    }

}
