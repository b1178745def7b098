// Stand-in for what the Hytale server hands a plugin it loads (not the real server): the plugin jar's path.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {

    private final Path file;

    public JavaPluginInit(Path file) {
        this.file = file;
    }

    public Path getFile() {
        return file;
    }
}
