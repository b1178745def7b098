// Stand-in for the Hytale protocol's built-in pages (not the real server).
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    None
}
