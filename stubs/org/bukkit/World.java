package org.bukkit;

/**
 * Stand-in for a world of the game server: its name and weather.
 */
public class World {

    private final String name;
    public boolean storm;
    public boolean thundering;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasStorm() {
        return storm;
    }

    public boolean isThundering() {
        return thundering;
    }

}
