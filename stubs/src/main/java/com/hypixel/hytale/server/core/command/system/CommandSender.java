// Stand-in for the Hytale server's command sender (not the real server).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public interface CommandSender {

    void sendMessage(Message message);

    String getUsername();

    UUID getUuid();
}
