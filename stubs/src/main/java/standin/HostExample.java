// Host example: a plain stand-in for the Hytale server (not the real server), doing the server's part and no
// more. Run in a server folder, it loads the plugin jar from mods/ by its manifest's "Main", starts it, and
// reads typed lines:
//   any console command (e.g. "solrora deliver")  |  join NAME  |  leave NAME  |  NAME /command args
//   NAME click SELECTOR  |  NAME select SELECTOR VALUE  |  stop
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

public class HostExample {

    private final ConsoleSender console = new ConsoleSender();
    private final World world = new World();
    private JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        Path jar;
        try (Stream<Path> files = Files.list(Path.of("mods"))) {
            jar = files.filter(p -> p.toString().endsWith(".jar")).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No plugin jar in mods/"));
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, HostExample.class.getClassLoader());
        JsonObject manifest;
        try (var in = loader.findResource("manifest.json").openStream()) {
            manifest = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        System.out.println("[host] loading " + jar + ": " + manifest);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(jar));

        HostExample host = new HostExample();
        host.start(plugin);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!host.handle(line)) return;
        }
        host.handle("stop");
    }

    public void start(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.start();
    }

    /** Handles one typed line; false once the server has stopped. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].isEmpty()) return true;
        if (words[0].equals("stop")) {
            plugin.shutdown();
            CommandManager.get().clear();
            Universe.get().getPlayers().clear();
            world.shutdown();
            return false;
        }
        if (words.length > 1 && words[0].equals("join")) {
            Store<EntityStore> store = world.getStore();
            Ref<EntityStore> ref = new Ref<>(store);
            store.putComponent(ref, Player.getComponentType(), new Player(words[1]));
            Universe.get().getPlayers().add(new PlayerRef(words[1], UUID.randomUUID(), ref));
            System.out.println("[host] " + words[1] + " joined");
            return true;
        }
        if (words.length > 1 && words[0].equals("leave")) {
            PlayerRef player = player(words[1]);
            if (player != null) {
                Universe.get().getPlayers().remove(player);
                world.getStore().removeEntity(player.getReference());
                System.out.println("[host] " + words[1] + " left");
            }
            return true;
        }
        PlayerRef player = player(words[0]);
        if (player == null || words.length < 2) {
            CommandManager.get().handleCommand(console, line.trim());
        } else if (words[1].startsWith("/")) {
            CommandManager.get().handleCommand(player, line.trim().substring(words[0].length()).trim().substring(1));
        } else if (words.length > 2 && words[1].equals("click")) {
            fire(player, CustomUIEventBindingType.Activating, words[2], null);
        } else if (words.length > 2 && words[1].equals("select")) {
            String[] selected = words[2].split("\\s+", 2);
            fire(player, CustomUIEventBindingType.ValueChanged, selected[0], selected.length > 1 ? selected[1] : "");
        } else {
            System.out.println("[host] " + player.getUsername() + " can: /command, click SELECTOR, select SELECTOR VALUE");
        }
        return true;
    }

    private PlayerRef player(String name) {
        return Universe.get().getPlayers().stream()
                .filter(p -> p.getUsername().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private void fire(PlayerRef player, CustomUIEventBindingType type, String selector, String value) {
        Ref<EntityStore> ref = player.getReference();
        world.execute(() -> ref.getStore().getComponent(ref, Player.getComponentType())
                .getPageManager().fire(ref, ref.getStore(), type, selector, value));
    }
}
