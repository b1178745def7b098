// Stand-in for the Hytale server's required command argument (not the real server).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public class RequiredArg<T> {

    private final String name;
    private final Function<String, T> type;

    public RequiredArg(String name, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public T parse(String word) {
        return type.apply(word);
    }

    public T get(CommandContext context) {
        return context.get(this);
    }
}
