// Stand-in for the Hytale server's plugin base class (not the real server).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.nio.file.Path;

public abstract class JavaPlugin {

    private final JavaPluginInit init;
    private final HytaleLogger logger;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = HytaleLogger.get(getClass().getSimpleName());
    }

    public void start() {
    }

    public void shutdown() {
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public CommandManager getCommandRegistry() {
        return CommandManager.get();
    }

    public Path getFile() {
        return init.getFile();
    }
}
