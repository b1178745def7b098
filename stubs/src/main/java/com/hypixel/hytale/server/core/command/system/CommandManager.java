// Stand-in for the Hytale server's command manager (not the real server): registers and dispatches commands,
// and prints each command line it runs with its sender's name.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    public void registerCommand(AbstractCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }

    /** Forgets every command, as a server does when it stops. */
    public void clear() {
        commands.clear();
    }

    public CompletableFuture<Void> handleCommand(CommandSender sender, String line) {
        System.out.println("[command] " + sender.getUsername() + ": " + line);
        String[] words = line.trim().split("\\s+");
        AbstractCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + words[0]));
            return CompletableFuture.completedFuture(null);
        }
        return command.dispatch(new CommandContext(sender), words, 1);
    }
}
