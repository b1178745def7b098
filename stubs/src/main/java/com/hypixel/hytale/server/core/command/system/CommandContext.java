// Stand-in for the Hytale server's command context (not the real server): the sender and the parsed arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.HashMap;
import java.util.Map;

public class CommandContext {

    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> arguments = new HashMap<>();

    public CommandContext(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender sender() {
        return sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> argument) {
        return (T) arguments.get(argument);
    }

    void put(RequiredArg<?> argument, Object value) {
        arguments.put(argument, value);
    }
}
