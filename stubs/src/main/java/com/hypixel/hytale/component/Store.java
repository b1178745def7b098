// Stand-in for the Hytale server's entity store (not the real server): the components of each entity.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store<ECS_TYPE> {

    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> components = new ConcurrentHashMap<>();

    public Store(ECS_TYPE externalData) {
        this.externalData = externalData;
    }

    public ECS_TYPE getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return (T) components.getOrDefault(ref, Map.of()).get(type);
    }

    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        components.computeIfAbsent(ref, r -> new ConcurrentHashMap<>()).put(type, component);
    }

    public void removeEntity(Ref<ECS_TYPE> ref) {
        components.remove(ref);
    }
}
