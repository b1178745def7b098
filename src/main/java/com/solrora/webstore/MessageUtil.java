/*
 * create wraps text unchanged with Message.raw, while parse hands the text to Message.parse for
 * interpretation.
 */
package com.solrora.webstore;

import com.hypixel.hytale.server.core.Message;

public class MessageUtil {

    public static Message create(String text) {
        return Message.raw(text);
    }

    public static Message parse(String text) {
        return Message.parse(text);
    }
}
