// Stand-in for the Hytale server's localizable text (not the real server).
package com.hypixel.hytale.server.core.ui;

public class LocalizableString {

    private final String text;

    private LocalizableString(String text) {
        this.text = text;
    }

    public static LocalizableString fromString(String text) {
        return new LocalizableString(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
