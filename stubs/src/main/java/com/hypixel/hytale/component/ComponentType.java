// Stand-in for the Hytale server's component type key (not the real server).
package com.hypixel.hytale.component;

public class ComponentType<ECS_TYPE, T> {
}
