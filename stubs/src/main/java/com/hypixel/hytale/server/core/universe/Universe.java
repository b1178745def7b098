// Stand-in for the Hytale server's universe (not the real server): the players online.
package com.hypixel.hytale.server.core.universe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Universe {

    private static final Universe INSTANCE = new Universe();

    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() {
        return INSTANCE;
    }

    /** The live list: the host adds a player that joins and removes one that leaves. */
    public List<PlayerRef> getPlayers() {
        return players;
    }
}
