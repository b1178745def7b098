// Stand-in for the Hytale server's world entity data (not the real server).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {

    private final World world;

    public EntityStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
