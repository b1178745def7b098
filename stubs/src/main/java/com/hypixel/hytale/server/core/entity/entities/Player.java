// Stand-in for the Hytale server's player component (not the real server): its page manager.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {

    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>();

    private final PageManager pageManager;

    public Player(String username) {
        this.pageManager = new PageManager(username);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }
}
