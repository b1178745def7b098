// Stand-in for the Hytale server's chat message (not the real server): plain text and a link target.
// Colour is not rendered by the host example's console.
package com.hypixel.hytale.server.core;

public class Message {

    private final String text;
    private String link;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    /** The stand-in knows no markup: the text is kept as it is. */
    public static Message parse(String text) {
        return new Message(text);
    }

    public Message color(String color) {
        return this;
    }

    public Message link(String url) {
        this.link = url;
        return this;
    }

    @Override
    public String toString() {
        return link == null ? text : text + " [link: " + link + "]";
    }
}
