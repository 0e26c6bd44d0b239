package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

/**
 * Stand-in for Vault's Permission service: a permissions plug-in implements it and registers it
 * with the services manager; the plug-in only asks it for a player's groups.
 */
public abstract class Permission {

    public abstract boolean playerInGroup(Player player, String group);

}
