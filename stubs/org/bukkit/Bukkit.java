/*
 * Unlike the real class, the server name and version are fixed strings, not read from a running
 * server.
 */
package org.bukkit;

import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Stand-in for the server API's static entry point: each call goes to the running stand-in Server.
 */
public final class Bukkit {

    static Server server;

    public static Server getServer() {
        return server;
    }

    public static Player[] getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static String getServerName() {
        return "Stand-in Server";
    }

    public static String getBukkitVersion() {
        return "stand-in";
    }

    public static Set<Player> getWhitelistedPlayers() {
        return server.whitelist;
    }

    public static Server getPluginManager() {
        return server;
    }

    public static Server getServicesManager() {
        return server;
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static void dispatchCommand(CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
    }

}
