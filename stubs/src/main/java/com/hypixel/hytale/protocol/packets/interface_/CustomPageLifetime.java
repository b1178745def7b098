// Stand-in for the Hytale protocol's page lifetime (not the real server).
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismissOrCloseThroughInteraction
}
