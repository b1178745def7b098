// Stand-in for the Hytale server's console (not the real server): prints what it is sent.
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

import java.util.UUID;

public class ConsoleSender implements CommandSender {

    @Override
    public void sendMessage(Message message) {
        System.out.println("[console] " + message);
    }

    @Override
    public String getUsername() {
        return "Console";
    }

    @Override
    public UUID getUuid() {
        return null;
    }
}
