package me.zaldalix.simpleannouncer;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.bukkit.Bukkit;

/**
 * Loads the message strings for the configured locale, first writing the bundled en_UK file into
 * the languages folder if it is not there yet.
 */
public class Language {

    private final Properties properties = new Properties();

    public Language(SimpleAnnouncer plugin) {
        // Get the languages folder
        File langFolder = new File(plugin.getDataFolder().getAbsolutePath(), "languages");
        if (!langFolder.exists()) {
            // Create the languages folder
            langFolder.mkdirs();
        }
        // Get the UK language properties
        File enUK = new File(langFolder, "en_UK.properties");
        if (!enUK.exists()) {
            // Copy the default en_UK properties to the UK language properties
            try (InputStream in = getClass().getResourceAsStream("/en_UK.properties");
                 FileOutputStream out = new FileOutputStream(enUK)) {
                ByteStreams.copy(in, out);
            } catch (IOException e) {
                plugin.PM.log("Fatal IO error. Disabling plugin...");
                e.printStackTrace();
                Bukkit.getPluginManager().disablePlugin(plugin);
                return;
            }
        }
        // Get the locale set in the configs
        File file = new File(langFolder, plugin.getConfig().getString("Locale", "en_UK") + ".properties");
        if (!file.exists()) {
            // Use the UK language properties as a fallback
            file = enUK;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Load the properties
            properties.load(in);
        } catch (IOException e) {
            plugin.PM.log("Fatal IO error. Disabling plugin...");
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
    }

    /**
     * Fills the %s-style placeholders of the stored value with args. A key absent from the file
     * gives a null format, which String.format rejects.
     */
    public String get(String key, Object... args) {
        return String.format(properties.getProperty(key), args);
    }

}
