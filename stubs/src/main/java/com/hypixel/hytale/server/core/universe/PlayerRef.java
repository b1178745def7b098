// Stand-in for the Hytale server's handle on a connected player (not the real server); it also sends commands.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef implements CommandSender {

    private final String username;
    private final UUID uuid;
    private final Ref<EntityStore> reference;

    public PlayerRef(String username, UUID uuid, Ref<EntityStore> reference) {
        this.username = username;
        this.uuid = uuid;
        this.reference = reference;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    @Override
    public void sendMessage(Message message) {
        System.out.println("[to " + username + "] " + message);
    }
}
