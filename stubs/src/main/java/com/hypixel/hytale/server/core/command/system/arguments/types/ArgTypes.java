// Stand-in for the Hytale server's argument types (not the real server).
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {

    public static final Function<String, String> STRING = word -> word;

    private ArgTypes() {
    }
}
