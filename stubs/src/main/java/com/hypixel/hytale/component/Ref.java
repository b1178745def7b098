// Stand-in for the Hytale server's entity reference (not the real server): one entity of a store.
package com.hypixel.hytale.component;

public class Ref<ECS_TYPE> {

    private final Store<ECS_TYPE> store;

    public Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }
}
