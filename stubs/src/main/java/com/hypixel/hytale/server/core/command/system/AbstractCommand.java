// Stand-in for the Hytale server's command base class (not the real server).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public abstract class AbstractCommand {

    private final String name;
    private final String description;
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> argument = new RequiredArg<>(name, type);
        requiredArgs.add(argument);
        return argument;
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    /** Reads the required arguments from words[from..] and runs the command. */
    public CompletableFuture<Void> dispatch(CommandContext context, String[] words, int from) {
        if (words.length - from != requiredArgs.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + name);
            requiredArgs.forEach(argument -> usage.append(" <").append(argument.getName()).append(">"));
            context.sendMessage(Message.raw(usage + " - " + description));
            return CompletableFuture.completedFuture(null);
        }
        for (RequiredArg<?> argument : requiredArgs) {
            context.put(argument, argument.parse(words[from++]));
        }
        return execute(context);
    }
}
