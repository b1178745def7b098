package com.solrora.webstore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import standin.HostExample;
import standin.StoreApiStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A server folder (the tests' working directory) with the plugin started by the host example, against the
 * store-API stand-in serving a copy of stubs/store-data.json; lines are typed as on the host's console.
 */
final class Server {

    static final String KEY = "7s42.demoPrivateKey.demoPublicKey";
    /**
     * This is the plugin data folder under mods, which every start wipes.
     */
    static final Path DATA_DIR = Path.of("mods/data/solrora");
    static final Path STORE_DATA = Path.of("store-data.json"); // written anew at each start
    /**
     * It holds all output since the class loaded. It is a StringBuffer because plugin threads
     * print while the test thread reads.
     */
    private static final StringBuffer OUT = new StringBuffer();

    static {
        try {
            // Port 0 lets the system pick a free port. The API server is started once, when the
            // class is first used, and serves every test of the run.
            int port = new StoreApiStandIn(STORE_DATA).start(0).getAddress().getPort();
            System.setProperty("solrora.api", "http://127.0.0.1:" + port + "/v1");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PrintStream console = System.out;
        // This tees System.out: every byte still reaches the real console and is also kept in OUT
        // for await to search.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes take the same path as arrays, so OUT misses nothing.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                OUT.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8));
    }

    private final HostExample host = new HostExample();
    private int mark;

    /** Starts the plugin in a fresh server folder, with this config (null: none yet) and the sample store, edited. */
    static Server start(String config, Consumer<JsonObject> editStore) throws IOException {
        try (var files = Files.walk(Path.of("mods"))) {
            // Reverse order deletes files before the folders that hold them, since File.delete
            // cannot remove a folder that is not empty.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (NoSuchFileException ignored) {
            // first start
        }
        // A null config leaves no config file, as on a first start.
        if (config != null) {
            Files.createDirectories(DATA_DIR);
            Files.writeString(DATA_DIR.resolve("config.json"), config);
        }
        // The basedir system property must be set; without it Path.of is given null and throws.
        JsonObject store = JsonParser.parseString(Files.readString(Path.of(System.getProperty("basedir"), "stubs/store-data.json"))).getAsJsonObject();
        editStore.accept(store);
        Files.writeString(STORE_DATA, store.toString());

        Server server = new Server();
        // OUT is shared by all tests, so the mark keeps await from finding the Loaded! of an
        // earlier start.
        server.mark = OUT.length();
        server.host.start(new Main(new JavaPluginInit(Path.of("mods/solrora-webstore.jar"))));
        server.await("Loaded!");
        return server;
    }

    /** Starts connected with the sample key, once the poller's first request has connected. */
    static Server connected(Consumer<JsonObject> editStore) throws IOException {
        Server server = start(config(KEY, true), editStore);
        server.await("now connected");
        try {
            Thread.sleep(200); // the poller's first tick lets go of its lock
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    static String config(String key, boolean storeHub) {
        // The JSON is built by concatenation, so key must hold no quote or backslash.
        return "{\"key\": \"" + key + "\", \"store_hub\": " + storeHub + ", \"request_interval_minutes\": 1, \"webstore_msg\": \"Visit store at : \"}";
    }

    /** Types a line; what is printed from now on is what {@link #await} looks at. */
    Server type(String line) {
        // The mark is set before the line is handled, so output printed while handling it is seen
        // too.
        mark = OUT.length();
        host.handle(line);
        return this;
    }

    /** Waits until the output since the last typed line holds this text; returns that output. */
    String await(String text) {
        // 300 tries of 50 ms give about 15 seconds before the test fails with the output seen.
        for (int i = 0; i < 300; i++) {
            String out = OUT.substring(mark);
            if (out.contains(text)) return out;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail("Waited for \"" + text + "\" in:\n" + OUT.substring(mark));
    }

    /**
     * This returns the output since the last mark, without waiting.
     */
    String output() {
        return OUT.substring(mark);
    }

    static JsonObject storeData() throws IOException {
        return JsonParser.parseString(Files.readString(STORE_DATA)).getAsJsonObject();
    }

    void stop() {
        // stop is typed like any line, so the mark moves and a later await sees only the shutdown
        // output.
        type("stop");
    }
}
