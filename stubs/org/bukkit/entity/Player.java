package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for an online player of the game server: plain values that the stand-in server or a
 * test sets, and each message the player gets printed with the player's name.
 */
public class Player implements CommandSender {

    private final String name;
    private final World world;
    private final long firstPlayed = System.currentTimeMillis();
    public final Set<String> permissions = new HashSet<String>();
    /** The player's own weather, such as "DOWNFALL"; null follows the world's. */
    public String weather;
    /** Null while the player has never been damaged. */
    public Damage lastDamageCause;
    public double lastDamage;
    public int level;
    public float exp;
    public int totalExperience;

    public Player(String name, World world) {
        this.name = name;
        this.world = world;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("to " + name + ": " + message);
    }

    public void performCommand(String line) {
        Bukkit.dispatchCommand(this, line);
    }

    public String getDisplayName() {
        return name;
    }

    public String getPlayerListName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    public String getAddress() {
        return "localhost";
    }

    public int getFoodLevel() {
        return 20;
    }

    public double getHealth() {
        return 20;
    }

    public String getPlayerWeather() {
        return weather;
    }

    public int getLevel() {
        return level;
    }

    public float getExp() {
        return exp;
    }

    public int getExpToLevel() {
        return level >= 30 ? 9 * level - 158 : level >= 15 ? 5 * level - 38 : 2 * level + 7;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public Damage getLastDamageCause() {
        return lastDamageCause;
    }

    public double getLastDamage() {
        return lastDamage;
    }

    public float getFlySpeed() {
        return 0.1F;
    }

    public float getWalkSpeed() {
        return 0.2F;
    }

    /**
     * The last damage a player took; its cause is the game's upper-case name, such as
     * "ENTITY_ATTACK".
     */
    public static class Damage {

        private final String cause;

        public Damage(String cause) {
            this.cause = cause;
        }

        public String getCause() {
            return cause;
        }

    }

}
