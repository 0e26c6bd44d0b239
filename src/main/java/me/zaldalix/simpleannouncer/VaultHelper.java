/*
 * Finds the Vault plugin and its permission provider for group checks; canBeUsed needs both the
 * Vault.Bother config flag and an installed Vault, and setupPermissions fills perms.
 */
package me.zaldalix.simpleannouncer;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

class VaultHelper {

    private final SimpleAnnouncer plugin;
    private Plugin vault;
    public Permission perms;

    public VaultHelper(SimpleAnnouncer instance) {
        this.plugin = instance;
        vault = plugin.getServer().getPluginManager().getPlugin("Vault");
    }

    public boolean canBeUsed() {
        return bother() && isVaultInstalled();
    }

    public boolean isVaultInstalled() {
        vault = plugin.getServer().getPluginManager().getPlugin("Vault");
        return vault != null;
    }

    public boolean bother() {
        return plugin.getConfig().getBoolean("Vault.Bother", false);
    }

    /**
     * Returns true only when a provider is registered; perms stays null otherwise.
     */
    public boolean setupPermissions() {
        RegisteredServiceProvider<Permission> permissionProvider = Bukkit.getServicesManager().getRegistration(Permission.class);
        if (permissionProvider != null) {
            perms = permissionProvider.getProvider();
        }
        return perms != null;
    }

}
