// Stand-in for the Hytale protocol's UI event kinds (not the real server).
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
