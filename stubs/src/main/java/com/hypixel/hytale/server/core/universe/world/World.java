// Stand-in for a Hytale world (not the real server): its entity store and the one thread its tasks run on.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class World {

    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "World");
        t.setDaemon(true);
        return t;
    });
    private final Store<EntityStore> store = new Store<>(new EntityStore(this));

    public Store<EntityStore> getStore() {
        return store;
    }

    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        });
    }

    public void shutdown() {
        thread.shutdownNow();
    }
}
