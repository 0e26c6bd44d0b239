package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API's plug-in base class: its data folder, its logger, which prints to
 * the console, and its config.yml, copied from the jar when missing.
 */
public class JavaPlugin implements Plugin {

    private File dataFolder;
    private Logger logger;
    private ConfigurationSection config;

    /**
     * Called by the stand-in server once it has created the plug-in, before onEnable.
     */
    public void init(final String name, File dataFolder) {
        this.dataFolder = dataFolder;
        logger = new Logger(name, null) {
            @Override
            public void info(String message) {
                System.out.println("[" + name + "] " + message);
            }
        };
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Logger getLogger() {
        return logger;
    }

    public ConfigurationSection getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = ConfigurationSection.load(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try {
                Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        return false;
    }

}
