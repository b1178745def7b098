// Stand-in for the Hytale server's command with subcommands (not the real server).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommandCollection extends AbstractCommand {

    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();

    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    protected void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName().toLowerCase(), command);
    }

    @Override
    public CompletableFuture<Void> dispatch(CommandContext context, String[] words, int from) {
        AbstractCommand sub = from < words.length ? subCommands.get(words[from].toLowerCase()) : null;
        if (sub == null) {
            context.sendMessage(Message.raw("Usage: " + getName() + " <" + String.join("|", subCommands.keySet()) + ">"));
            return CompletableFuture.completedFuture(null);
        }
        return sub.dispatch(context, words, from + 1);
    }

    @Override
    protected CompletableFuture<Void> execute(CommandContext context) {
        return CompletableFuture.completedFuture(null);
    }
}
