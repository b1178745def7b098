// Stand-in for the Hytale server's interactive page base class (not the real server).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class InteractiveCustomUIPage<T> {

    private final BuilderCodec<T> eventDataCodec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    /** Decodes an event's data through the page's codec and hands it to the page. */
    void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        handleDataEvent(ref, store, eventDataCodec.decode(data));
    }
}
