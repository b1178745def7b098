/*
 * Polls a remote store service for pending purchase commands, runs them on the game server and
 * reports each command's status back. start loads config.json, registers the console and player
 * commands, then schedules tick on one daemon thread at the configured interval. Each tick signs
 * its requests with an HMAC token built from the three-part key, fetches pending payments, runs
 * their commands through CommandManager with a capturing sender, and posts the statuses. A local
 * response.json keyed by payment id records per-command statuses so commands already marked
 * Executed are skipped; it is written before the POST and pruned only after a 200 reply. The
 * config field, the volatile flags and the cached store info are shared between the poller thread,
 * command handlers and async tasks, and tickLock stops a manual delivery from overlapping a
 * scheduled one.
 */
package com.solrora.solrora;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.solrora.webstore.Main;
import com.solrora.webstore.MessageUtil;
import com.solrora.webstore.SolroRaAPI;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SolroRaPlugin {

    /**
     * Both file names are resolved inside pluginDataDir, so they sit next to each other under
     * data/solrora.
     */
    private static final String CONFIG_FILE = "config.json";
    /**
     * Holds a JSON object of payment id to StoredStatePayment; it is what lets a later tick skip
     * commands already run.
     */
    private static final String STATE_FILE = "response.json";

    private final Main plugin;
    private final HytaleLogger logger;
    /**
     * Runs the polling task, and also serves as the thread that command handlers use to send their
     * completion messages.
     */
    private final ScheduledExecutorService scheduler;
    private final HttpClient http;
    private final Gson gson;

    /**
     * Replaced by the connect and deliver commands while the poller may be reading it; stays null
     * when start fails to load it.
     */
    private Config config;

    /**
     * Cleared by stop or by a config load failure; the scheduled task checks it before every tick.
     */
    private volatile boolean running = true;
    /**
     * Set by the first 200 reply from the GET or from the connect command; until then every
     * non-200 status is logged as a connection failure.
     */
    private volatile boolean firstRequestSuccess = false;

    // Prevent overlapping ticks
    private final ReentrantLock tickLock = new ReentrantLock();

    // Cached store info from API
    private volatile StoreInfo cachedStoreInfo = null;

    /**
     * Builds the shared infrastructure only; nothing runs until start is called.
     */
    public SolroRaPlugin(Main plugin) {
        this.plugin = plugin;
        this.logger = HytaleLogger.get("SolroRa");

        // Daemon so the poller never keeps the JVM alive, and single-threaded so scheduled ticks
        // run one after another on it.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SolroRa-Poller");
            t.setDaemon(true);
            return t;
        });

        // One client is reused for every request; each request sets its own overall timeout on top
        // of this 10 second connect limit.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

        // Pretty printing applies to everything this Gson writes: config.json, response.json and
        // the POST payload.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Must be called once before polling can happen; a failed config load leaves running false and
     * schedules nothing.
     */
    public void start() {
        // Try to quiet command executor errors in logs
        try {
            // Raises the threshold of the server's command loggers so only severe records, or none
            // for CommandManager, reach the log; a failure here is ignored because delivery does
            // not depend on it.
            Logger cmdLogger = Logger.getLogger("com.hypixel.hytale.server.core.command");
            cmdLogger.setLevel(Level.SEVERE);
            Logger.getLogger("com.hypixel.hytale.server.core.command.system.CommandManager").setLevel(Level.OFF);
        } catch (Exception ignored) {
            // not critical
        }
        // Register commands
        plugin.getCommandRegistry().registerCommand(new SolroRaCommand());
        // Commands are registered before the config is read, so the connect command is still
        // available when config loading fails.
        plugin.getCommandRegistry().registerCommand(new WebStoreCommand());

        // Load config (create default if missing)
        try {
            this.config = loadOrCreateConfig();
        } catch (Exception e) {
            logger.at(Level.SEVERE).withCause(e).log("Failed to load config. Delivery disabled.");
            // Without a config the key cannot be split, so polling is disabled entirely instead of
            // failing every tick.
            running = false;
            return;
        }

        logger.at(Level.INFO).log("Loaded!");

        // Start polling
        long periodSec = config.request_interval_minutes * 60L;
        // Period is the interval converted to seconds, e.g. 2 minutes gives 120 s; the initial
        // delay of 0 runs the first tick at once.
        scheduler.scheduleAtFixedRate(() -> {
            // Lets a task that was already queued do nothing after stop.
            if (!running) return;
            try {
                tick();
            } catch (Throwable t) {
                // Catching Throwable matters because scheduleAtFixedRate cancels all later runs
                // once a task throws.
                logger.at(Level.SEVERE).withCause(t).log("SolroRa tick failed");
            }
        }, 0, periodSec, TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts a tick in progress; the flag covers any task that still starts.
     */
    public void stop() {
        running = false;
        scheduler.shutdownNow();
    }

    /**
     * Get all online players from Universe as a Map for fast lookup.
     * Returns a Map of lowercase username -> UUID
     */
    private Map<String, UUID> getOnlinePlayersMap() {
        // Builds the map once per tick so lookups for many payments cost one scan of the player
        // list; a failure part way keeps the players already added.
        Map<String, UUID> result = new HashMap<>();
        try {
            for (PlayerRef player : Universe.get().getPlayers()) {
                if (player != null && player.getUsername() != null) {
                    // Keys are lowercased, so two names differing only in case collapse to one
                    // entry, the later one winning.
                    result.put(player.getUsername().toLowerCase(), player.getUuid());
                }
            }
        } catch (Exception e) {
            // If Universe access fails, return what was collected so far
            logger.at(Level.WARNING).withCause(e).log("Failed to get online players from Universe");
        }
        return result;
    }

    /**
     * Check if a player is online by their username.
     * Uses the pre-fetched online players map for efficiency.
     */
    private UUID getPlayerUuidIfOnline(String username, Map<String, UUID> onlinePlayersMap) {
        // Matching is case-insensitive because the map keys are lowercased, e.g. "Bob" finds the
        // entry stored as "bob"; a null or blank name returns null as if offline.
        if (username == null || username.isBlank()) return null;
        return onlinePlayersMap.get(username.toLowerCase());
    }


    /**
     * Shared by the scheduler and the deliver command; tryLock makes a second caller return at
     * once instead of waiting, so a run can be skipped silently.
     */
    private void tick() {
        if (!tickLock.tryLock()) return;
        try {
            tickInternal();
        } catch (IOException e) {
            logger.at(Level.SEVERE).withCause(e).log("SolroRa IO error");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so shutdownNow can still stop the thread.
            Thread.currentThread().interrupt();
            logger.at(Level.SEVERE).withCause(e).log("SolroRa was interrupted");
        } finally {
            tickLock.unlock();
        }
    }

    /**
     * Runs one full delivery cycle: authenticate, GET pending payments, execute their commands,
     * save local state, POST statuses, then prune fully executed payments.
     */
    private void tickInternal() throws IOException, InterruptedException {
        // The key must be exactly three dot-separated parts, e.g. "a.b.c" gives server id "a",
        // private key "b", public key "c"; the default placeholder has no dots and stops here
        // every tick.
        String[] parts = config.key.split("\\.");
        if (parts.length != 3) {
            logger.at(Level.SEVERE).log("Invalid SolroRa key format. Please set a valid SolroRa API Key.");
            return;
        }

        final String serverIdFull = parts[0];
        final String privateKey   = parts[1];
        final String publicKey    = parts[2];

        // Unix seconds; the same value is sent in the query string and signed into the token, so
        // the two must match.
        final String timestamp = String.valueOf(instantUnix());
        final String token = generateSolroRaToken(serverIdFull, privateKey, publicKey, timestamp);
        final String authHeader = "Bearer SERVER_KEY:" + token;

        // Drops everything up to the first "s" in the id, e.g. "12s34" splits into "12" and "34"
        // and gives "34"; an id without "s" is used as is.
        String serverId = serverIdFull;
        if (serverIdFull.contains("s")) {
            String[] serverIdParts = serverIdFull.split("s", 2);
            serverId = serverIdParts[serverIdParts.length - 1];
        }

        // Load failures propagate as IOException, so tick aborts before any command can run
        // against unknown state.
        Map<String, StoredStatePayment> localState = loadState();

        // Cache online players for this tick (performance boost for repeated lookups)
        Map<String, UUID> onlinePlayersMap = getOnlinePlayersMap();

        // GET pending commands
        String getUrl = SolroRaAPI.API_BASE_URL + "/store/server/" + serverId + "/commands?time=" + timestamp;

        // Pending commands are fetched with the signed bearer header; the 15 second timeout covers
        // the whole exchange.
        HttpRequest getReq = HttpRequest.newBuilder()
                .uri(URI.create(getUrl))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", authHeader)
                .GET()
                .build();

        HttpResponse<String> getRes;
        try {
            // HttpTimeoutException is a subclass of IOException, so its catch must come first to
            // keep timeouts out of the log.
            getRes = http.send(getReq, HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException e) {
            // Request timed out on our side: skip this tick silently
            return;
        } catch (IOException e) {
            logger.at(Level.SEVERE).withCause(e).log("SolroRa GET request failed with IOException");
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.at(Level.SEVERE).withCause(e).log("SolroRa GET request was interrupted");
            return;
        }

        String responseBody = getRes.body();
        // Before the first success, and for any 403, the failure is reported as a key problem; 408
        // is dropped silently and other statuses log the body.
        if (getRes.statusCode() != 200) {
            if (!firstRequestSuccess || getRes.statusCode() == 403) {
                logger.at(Level.SEVERE).log("\u001b[31mFailed to connect to SolroRa! Please check that your API key is valid.\u001b[0m");
            } else if (getRes.statusCode() == 408) {
                // HTTP 408 Request Timeout: not logged
            } else {
                logger.at(Level.WARNING).log("SolroRa GET failed with status " + getRes.statusCode() + ": " + responseBody);
            }
            return;
        }

        // The first successful GET only announces the connection and ends the tick, so its pending
        // payments are handled on the next tick.
        if (!firstRequestSuccess) {
            firstRequestSuccess = true;
            logger.at(Level.INFO).log("\u001b[32mTip4Serv is now connected!\u001b[0m");
            return;
        }

        // A blank body or a literal empty JSON array means nothing to do and skips parsing.
        if (responseBody == null || responseBody.isBlank() || responseBody.trim().equals("[]")) {
            return;
        }

        Type listType = new TypeToken<List<Payment>>(){}.getType();
        List<Payment> pending;
        try {
            // Gson maps each array element onto Payment by field name; malformed JSON is logged
            // with the body and the tick ends without touching state.
            pending = gson.fromJson(responseBody, listType);
        } catch (Exception e) {
            logger.at(Level.WARNING).withCause(e).log("Failed to parse pending commands JSON: " + responseBody);
            return;
        }

        if (pending == null || pending.isEmpty()) return;

        // Execute + collect updates
        Map<String, UpdatePayment> update = new LinkedHashMap<>();
        // Becomes true only when at least one command is Executed, either run now or remembered
        // from an earlier tick; otherwise no POST is sent.
        boolean somethingToPost = false;

        for (Payment p : pending) {
            // Payments without an id or a command list cannot be tracked in state and are skipped
            // without a report.
            if (p == null || p.id == null || p.cmds == null) continue;

            UpdatePayment up = new UpdatePayment();
            up.action = p.action;
            up.cmds = new LinkedHashMap<>();

            // Previous statuses for this payment, used to avoid running a command twice.
            StoredStatePayment stored = localState.get(p.id);

            // Check if player is online (using cached map for performance)
            String pseudo = (p.hytale_username != null) ? p.hytale_username : p.username;
            // hytale_username takes precedence over username; the UUID is only found when that
            // player is online at the start of this tick.
            UUID hytaleUuid = null;
            if (pseudo != null) {
                hytaleUuid = getPlayerUuidIfOnline(pseudo, onlinePlayersMap);
            }
            if (hytaleUuid != null) {
                up.hytale_uuid = hytaleUuid.toString();
            }

            // Each command gets a status under its id in up.cmds, so the POST reports every
            // non-null command of the payment.
            for (PaymentCmd c : p.cmds) {
                if (c == null) continue;

                String cmdStr = c.str;
                // The numeric id becomes a string because it is used as a JSON object key both in
                // the POST and in response.json.
                String cmdId = String.valueOf(c.id);

                // Default response values (must exist for each command)
                String result = "Not Executed";

                // SKIP logic using local state
                if (stored != null && stored.cmds != null) {
                    // A status of Executed from an earlier tick is reported again without
                    // rerunning, covering a POST that failed after the command ran.
                    String prev = stored.cmds.get(cmdId);
                    if ("Executed".equalsIgnoreCase(prev)) {
                        up.cmds.put(cmdId, "Executed");
                        somethingToPost = true; // its status may not have been posted yet
                        continue; // already executed locally, don't re-run
                    }
                }

                // "Must be online" requires player online
                if ("Must be online".equalsIgnoreCase(c.state)) {
                    // A command flagged "Must be online" waits while the buyer is offline; it
                    // stays Not Executed and is retried on a later tick.
                    if (hytaleUuid == null) {
                        up.cmds.put(cmdId, "Not Executed");
                        continue;
                    }
                }

                // Placeholder handling
                if (cmdStr != null && cmdStr.contains("{hytale_uuid}")) {
                    // The UUID placeholder needs the buyer online, since the UUID comes only from
                    // the online player map.
                    if (hytaleUuid == null) {
                        up.cmds.put(cmdId, "Not Executed");
                        continue;
                    }
                    // replace substitutes every occurrence, e.g. "op {hytale_uuid}" becomes "op "
                    // followed by the UUID text.
                    cmdStr = cmdStr.replace("{hytale_uuid}", hytaleUuid.toString());
                }

                // Also handle {hytale_username} placeholder
                if (cmdStr != null && cmdStr.contains("{hytale_username}")) {
                    // pseudo is null only when both username fields are null, so this placeholder
                    // works for offline buyers too.
                    if (pseudo == null) {
                        up.cmds.put(cmdId, "Not Executed");
                        continue;
                    }
                    cmdStr = cmdStr.replace("{hytale_username}", pseudo);
                }

                // Any "{" left after substitution counts as an unknown placeholder, so a command
                // with a literal brace is never run.
                if (cmdStr != null && cmdStr.contains("{")) {
                    // Unknown placeholder: mark as "Not Executed" instead of executing weird commands
                    up.cmds.put(cmdId, "Not Executed");
                    continue;
                }

                // Execute
                if (cmdStr != null && !cmdStr.isBlank()) {
                    // Only give commands are checked for an inventory-full reply; others count as
                    // Executed whenever dispatch completes.
                    boolean isGive = isGiveCommand(cmdStr);
                    CommandExecutionResult exec = executeServerCommand(cmdStr, isGive);
                    // An inventory-full reply is reported as Not Executed so the same give is
                    // attempted again on a later tick.
                    if (exec.inventoryFullDetected) {
                        // No response sent, will be retried
                        up.cmds.put(cmdId, "Not Executed");
                        continue;
                    } else if (exec.ok) {
                        result = "Executed";
                    }
                }

                // A null or blank command string falls through with the default Not Executed.
                up.cmds.put(cmdId, result);

                if ("Executed".equalsIgnoreCase(result)) {
                    somethingToPost = true;
                }
            }

            // LinkedHashMap keeps payments in server order, which is the order they appear in the
            // saved state and POST body.
            update.put(p.id, up);
        }

        // Save local state with statuses (even for Not Executed)
        mergeAndSaveState(localState, update);

        // State was saved just above before any network call, so commands that ran are remembered
        // as Executed even if the POST below fails.
        if (!somethingToPost) {
            // Nothing executed successfully -> keep polling only
            return;
        }

        // POST status once (single time window)
        String postTimestamp = String.valueOf(instantUnix());
        // A fresh timestamp and token are signed because command execution can take seconds per
        // command, at least one each, after the GET.
        String postToken = generateSolroRaToken(serverIdFull, privateKey, publicKey, postTimestamp);
        String postAuth = "Bearer SERVER_KEY:" + postToken;

        String postUrl = SolroRaAPI.API_BASE_URL + "/store/server/" + serverId + "/commands?time=" + postTimestamp;
        // Serialises to an object of payment id to action, optional hytale_uuid and cmd id to
        // status; Gson leaves out a null hytale_uuid by default.
        String payload = gson.toJson(update);

        // The POST uses the same path as the GET with a longer 20 second timeout.
        HttpRequest postReq = HttpRequest.newBuilder()
                .uri(URI.create(postUrl))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", postAuth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> postRes;
        try {
            // Unlike the GET, a timeout here is logged, as the IOException it is.
            postRes = http.send(postReq, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            logger.at(Level.SEVERE).withCause(e).log("SolroRa POST request failed with IOException");
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.at(Level.SEVERE).withCause(e).log("SolroRa POST request was interrupted");
            return;
        }

        // On any non-200 reply state is kept unpruned, so Executed statuses are posted again on
        // the next tick.
        if (postRes.statusCode() != 200) {
            logger.at(Level.WARNING).log("SolroRa POST failed with status " + postRes.statusCode() + ": " + postRes.body());
            return;
        }

        // Cleanup fully executed payments from state
        cleanupExecutedPayments(localState, update);
        // Passing an empty update only rewrites the file, persisting the entries removed by the
        // cleanup.
        mergeAndSaveState(localState, new LinkedHashMap<>()); // Save cleaned state
    }

    /**
     * Matches after trimming and lowercasing, e.g. "  /GIVE Bob sword" matches while "giveaway"
     * does not because a space must follow.
     */
    private boolean isGiveCommand(String cmd) {
        if (cmd == null) return false;
        String normalized = cmd.trim().toLowerCase();
        return normalized.startsWith("give ") || normalized.startsWith("/give ");
    }

    /**
     * Carries whether dispatch completed and whether a give reply looked like a full inventory.
     */
    private static class CommandExecutionResult {
        final boolean ok;
        final boolean inventoryFullDetected;
        final String output;

        CommandExecutionResult(boolean ok, boolean inventoryFullDetected, String output) {
            this.ok = ok;
            this.inventoryFullDetected = inventoryFullDetected;
            this.output = output;
        }
    }

    /**
     * Dispatches the command as the capturing sender, waits for it, then scans what it printed; ok
     * is true whenever no exception or timeout occurs.
     */
    private CommandExecutionResult executeServerCommand(String cmd, boolean isGive) {
        String normalized = cmd == null ? "" : cmd.trim();
        // Null or whitespace commands are not dispatched and count as failed.
        if (normalized.isEmpty()) return new CommandExecutionResult(false, false, "");

        // Normalize leading slash
        if (normalized.startsWith("/")) normalized = normalized.substring(1);

        try {
            // A new sender per command keeps each command's captured output separate.
            CapturingSender sink = new CapturingSender("SolroRa");

            // Execute command asynchronously with the capturing sender
            CompletableFuture<Void> future = CommandManager.get().handleCommand(sink, normalized);

            // Wait for completion with a timeout
            future.get(5, TimeUnit.SECONDS);

            // Give some additional time for async command processing to complete
            // This is especially important for commands that take time to execute
            Thread.sleep(1000);

            String output = sink.getAll();
            // Output is captured only after the future completes plus a fixed one second sleep, so
            // messages sent later than that are not seen.
            boolean inventoryFullDetected = isGive && outputIndicatesInventoryFull(output);
            if (inventoryFullDetected) {
                logger.at(Level.WARNING).log("Give command failed: insufficient inventory space");
            }

            // At this point, command has been executed (or at least dispatched)
            // Consider it successful unless an exception occurred
            return new CommandExecutionResult(true, inventoryFullDetected, output);

        } catch (TimeoutException e) {
            logger.at(Level.WARNING).log("SolroRa: Command timed out: " + normalized);
            return new CommandExecutionResult(false, false, "timeout");
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            logger.at(Level.WARNING).log("SolroRa: Command interrupted: " + normalized);
            return new CommandExecutionResult(false, false, "interrupted");
        } catch (Exception e) {
            logger.at(Level.WARNING).withCause(e).log("SolroRa failed to execute: " + normalized);
            return new CommandExecutionResult(false, false, "error");
        }
    }

    /**
     * Case-insensitive substring check against fixed English phrases, e.g. "Your Inventory Is
     * Full!" matches through "inventory is full".
     */
    private boolean outputIndicatesInventoryFull(String output) {
        if (output == null) return false;
        String o = output.toLowerCase();
        // Returns true if any known English inventory-related warning phrase is found
        return o.contains("inventory full")
                || o.contains("full inventory")
                || o.contains("no space")
                || o.contains("not enough space")
                || o.contains("inventory is full")
                || o.contains("cannot carry")
                || o.contains("can't carry")
                || o.contains("no room")
                || o.contains("insufficient space")
                || o.contains("insufficient inventory space")
                || o.contains("unable to give");
    }

    /**
     * Generate SolroRa Authorization token.
     *
     * Final token = base64( hex( HMAC_SHA256(privateKeyBytes, serverId + publicKey + time) ) )
     */
    private String generateSolroRaToken(String serverId, String privateKey, String publicKey, String timestamp) {
        // Signs server id, public key and timestamp concatenated in that order; any change to that
        // order or to the ASCII encoding changes the token.
        try {
            byte[] hmac = hmacSha256(
                    privateKey.getBytes(StandardCharsets.US_ASCII),
                    (serverId + publicKey + timestamp).getBytes(StandardCharsets.US_ASCII)
            );
            // SHA-256 gives 32 bytes, 64 hex characters, which Base64 turns into an 88 character
            // token.
            String hex = toHexLower(hmac);
            // Any crypto failure becomes an unchecked exception that escapes the tick and is
            // logged by the scheduled task.
            return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate SolroRa token", e);
        }
    }

    /**
     * A new Mac instance per call, since Mac objects keep internal state.
     */
    private static byte[] hmacSha256(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first.
     */
    private static String toHexLower(byte[] bytes) {
        final char[] HEX = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF treats the byte as unsigned, e.g. byte -1 becomes 255 and is
            // written "ff" rather than failing on a negative index.
            int v = bytes[i] & 0xFF;
            out[i * 2]     = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * Seconds since the Unix epoch, truncated.
     */
    private static long instantUnix() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---------- Config / Data ----------

    private Config loadOrCreateConfig() throws IOException {
        // Creates the data directory on first use and writes a placeholder config when none
        // exists, then reads and normalises it.
        Path dir = pluginDataDir();
        Files.createDirectories(dir);

        Path cfgPath = dir.resolve(CONFIG_FILE);
        if (!Files.exists(cfgPath)) {
            Config def = new Config();
            // The placeholder key has no dots, so ticks log an invalid key until the connect
            // command stores a real one.
            def.key = "YOUR_SECRET_KEY";

            try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
                gson.toJson(def, w);
            }
            logger.at(Level.WARNING).log("Created default config at: " + cfgPath);
            return def;
        }

        try (Reader r = Files.newBufferedReader(cfgPath, StandardCharsets.UTF_8)) {
            // Gson builds Config through its no-arg constructor, so fields missing from the file
            // keep their initial values; a null result means an empty file.
            Config c = gson.fromJson(r, Config.class);
            if (c == null) throw new IOException("Config is empty/unreadable");
            // Zero or negative intervals become 1 minute, since a non-positive period would make
            // scheduleAtFixedRate throw.
            if (c.request_interval_minutes <= 0) c.request_interval_minutes = 1;
            if (c.webstore_msg == null) c.webstore_msg = "Visit store at : ";
            return c;
        }
    }

    /**
     * Returns an empty map when the file does not exist yet; any other read or parse failure
     * becomes an IOException.
     */
    private Map<String, StoredStatePayment> loadState() throws IOException {
        try {
            Path dir = pluginDataDir();
            Files.createDirectories(dir);
            Path st = dir.resolve(STATE_FILE);

            if (!Files.exists(st)) return new HashMap<>();

            Type t = new TypeToken<Map<String, StoredStatePayment>>(){}.getType();
            try (Reader r = Files.newBufferedReader(st, StandardCharsets.UTF_8)) {
                Map<String, StoredStatePayment> m = gson.fromJson(r, t);
                // An empty file parses to null and is treated as no state.
                return (m != null) ? m : new HashMap<>();
            }
        } catch (Exception e) {
            // An unreadable state would run already executed commands again
            throw new IOException("Failed to read " + STATE_FILE, e);
        }
    }

    /**
     * Overwrites per-command statuses in local with those from update, creating entries for new
     * payments, then writes the whole map to response.json.
     */
    private void mergeAndSaveState(Map<String, StoredStatePayment> local, Map<String, UpdatePayment> update) {
        // merge update into local
        for (Map.Entry<String, UpdatePayment> e : update.entrySet()) {
            String payId = e.getKey();
            UpdatePayment up = e.getValue();
            if (payId == null || up == null || up.cmds == null) continue;

            // Entries are created lazily, so the first update for a payment adds it to the file.
            StoredStatePayment s = local.computeIfAbsent(payId, k -> new StoredStatePayment());
            // Only the latest action is kept; statuses of commands absent from this update remain
            // unchanged.
            s.action = up.action; // keep last action
            if (s.cmds == null) s.cmds = new LinkedHashMap<>();
            for (Map.Entry<String, String> ce : up.cmds.entrySet()) {
                s.cmds.put(ce.getKey(), ce.getValue());
            }
        }

        // Save regardless to promptly update state file
        try {
            // Write errors are logged, not thrown, so a failed save does not stop the POST that
            // follows.
            Path dir = pluginDataDir();
            Files.createDirectories(dir);
            Path st = dir.resolve(STATE_FILE);
            try (Writer w = Files.newBufferedWriter(st, StandardCharsets.UTF_8)) {
                gson.toJson(local, w);
            }
        } catch (Exception e) {
            logger.at(Level.SEVERE).withCause(e).log("Failed to save " + STATE_FILE);
        }

    }

    /**
     * Remove payments from state if ALL their commands are fully executed.
     * This keeps the state file clean and small.
     */
    private void cleanupExecutedPayments(Map<String, StoredStatePayment> local, Map<String, UpdatePayment> justPosted) {
        // Only payments included in the just-posted update are checked, so entries not in this
        // reply stay in state.
        for (String payId : justPosted.keySet()) {
            StoredStatePayment stored = local.get(payId);
            if (stored != null && stored.cmds != null) {
                // allMatch is true on an empty map, so a payment with no recorded statuses is also
                // removed.
                boolean allExecuted = stored.cmds.values().stream()
                        .allMatch(status -> "Executed".equalsIgnoreCase(status));

                if (allExecuted) {
                    local.remove(payId);
                    logger.at(Level.INFO).log("Cleaned up fully executed payment: " + payId);
                }
            }
        }
    }

    /**
     * Resolves to data/solrora next to the plugin file, or under the working directory when the
     * plugin has no file path.
     */
    private Path pluginDataDir() {
        Path jar = plugin.getFile();
        Path base = jar != null ? jar.getParent() : Path.of(".");
        return base.resolve("data").resolve("solrora");
    }

    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a;
        if (b != null && !b.isBlank()) return b;
        return null;
    }

    private static String safeBody(String s) {
        if (s == null) return "";
        s = s.replace("\n", " ").replace("\r", " ");
        if (s.length() > 300) return s.substring(0, 300) + "...";
        return s;
    }

    // ---------- Models ----------

    private static class Config {
        /**
         * Expected in the form serverId.privateKey.publicKey.
         */
        public String key;
        public boolean store_hub = true;
        /**
         * Read once in start to set the polling period; a new value takes effect only after
         * restart.
         */
        public int request_interval_minutes = 1;
        public String webstore_msg = "Visit store at : "; // Default format of the message
    }

    /**
     * Field names match the JSON keys of the pending commands reply, which Gson relies on.
     */
    private static class Payment {
        public String hytale_username;
        public String username; // fallback
        public String action;
        public String id; // SolroRa payment id
        public List<PaymentCmd> cmds;
    }

    /**
     * One command of a payment as sent by the service.
     */
    private static class PaymentCmd {
        public String str;
        /**
         * An int, so Gson expects a JSON number here.
         */
        public int id;
        public String state; // e.g. "Must be online"
    }

    /**
     * Per-payment entry of the POST body.
     */
    private static class UpdatePayment {
        public String action;
        public String hytale_uuid;
        public Map<String, String> cmds; // cmdId -> "Executed"/"Not Executed"
    }

    /**
     * Per-payment entry of response.json; cmds maps command id to the last reported status.
     */
    private static class StoredStatePayment {
        public String action;
        public Map<String, String> cmds;
    }

    // Capture console output (best effort)
    private static class CapturingSender implements CommandSender {
        private final String name;
        /**
         * Accumulates every message sent to this sender, one per line, for the inventory check.
         */
        private final StringBuilder sb = new StringBuilder();

        CapturingSender(String name) {
            this.name = name;
        }

        /**
         * Prefers the object returned by getAnsiMessage, looked up by reflection, and falls back
         * to toString when that method is missing, throws or returns null.
         */
        public void sendMessage(Message message) {
            // Capture actual console output using reflection to bypass translation
            if (message == null) return;

            String text = null;
            try {
                Method getAnsiMessage = message.getClass().getMethod("getAnsiMessage");
                Object ansiMessage = getAnsiMessage.invoke(message);
                if (ansiMessage != null) {
                    text = ansiMessage.toString();
                }
            } catch (Exception e) {
                text = message.toString();
            }
            if (text == null) {
                text = message.toString();
            }
            sb.append(text).append("\n");
        }

        public String getUsername() { return name; }

        /**
         * Returns a different random UUID on every call, so this sender matches no player.
         */
        @Override
        public UUID getUuid() { return UUID.randomUUID(); }

        /**
         * Grants every permission, so any command string from the service can run as this sender.
         */
        public boolean hasPermission(String perm) { return true; }

        public boolean hasPermission(String perm, boolean b) { return true; }

        /**
         * All messages captured so far, in arrival order.
         */
        public String getAll() { return sb.toString(); }
    }

    // ==================== COMMAND CLASSES ====================

    private class SolroRaCommand extends AbstractCommandCollection {
        /**
         * Groups connect and deliver under the solrora command.
         */
        public SolroRaCommand() {
            super("solrora", "SolroRa plugin commands");
            addSubCommand(new ConnectCommand());
            addSubCommand(new DeliverCommand());
        }
    }

    private class ConnectCommand extends AbstractCommand {
        private final RequiredArg<String> keyArg;

        /**
         * Declares the key argument that execute reads from the context.
         */
        public ConnectCommand() {
            super("connect", "Connect to SolroRa with API key");
            this.keyArg = withRequiredArg("key", "SolroRa API Key", ArgTypes.STRING);
        }

        /**
         * Checks and saves the new key, reloads the API config, then tests it with the same signed
         * GET that tick uses and reports the result.
         */
        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            // Console-only check
            if (!(context.sender() instanceof ConsoleSender)) {
                context.sendMessage(Message.raw("This command can only be executed from the server console."));
                return CompletableFuture.completedFuture(null);
            }

            // A blank or missing key is rejected before anything is written.
            String newKey = keyArg.get(context);
            if (newKey == null || newKey.isBlank()) {
                context.sendMessage(Message.raw("\u001b[31mInvalid key provided.\u001b[0m"));
                return CompletableFuture.completedFuture(null);
            }

            // Validate key format before saving
            String[] parts = newKey.split("\\.");
            // Applies the same three-part rule as tickInternal, so a saved key can always be split
            // there.
            if (parts.length != 3) {
                context.sendMessage(Message.raw("\u001b[31mInvalid SolroRa key format. Please check that your API key is valid.\u001b[0m"));
                return CompletableFuture.completedFuture(null);
            }

            // Update config and save
            if (config == null) config = new Config(); // it failed to load at start
            // The in-memory config is changed before the write, so the poller sees the new key
            // even if saving fails.
            config.key = newKey;
            try {
                Path dir = pluginDataDir();
                Files.createDirectories(dir);
                Path cfgPath = dir.resolve(CONFIG_FILE);
                try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
                    gson.toJson(config, w);
                }
                // Saving first lets the API object reload from the updated file.
                plugin.getAPI().reloadConfig();
                if (plugin.getAPI().isStoreHubEnabled()) plugin.loadCache();
                context.sendMessage(Message.raw("\u001b[33mTesting connection to SolroRa...\u001b[0m"));
            } catch (IOException e) {
                context.sendMessage(Message.raw("\u001b[31mFailed to save config file: " + e.getMessage() + "\u001b[0m"));
                return CompletableFuture.completedFuture(null);
            }

            // Test the connection synchronously for immediate feedback
            String serverIdFull = parts[0];
            String privateKey   = parts[1];
            String publicKey    = parts[2];

            String timestamp = String.valueOf(instantUnix());
            String token = generateSolroRaToken(serverIdFull, privateKey, publicKey, timestamp);
            String authHeader = "Bearer SERVER_KEY:" + token;

            // Same server id rule as tickInternal, e.g. "12s34" gives "34".
            String serverId = serverIdFull;
            if (serverIdFull.contains("s")) {
                String[] serverIdParts = serverIdFull.split("s", 2);
                serverId = serverIdParts[serverIdParts.length - 1];
            }

            String testUrl = SolroRaAPI.API_BASE_URL + "/store/server/" + serverId + "/commands?time=" + timestamp;
            HttpRequest testReq = HttpRequest.newBuilder()
                    .uri(URI.create(testUrl))
                    .timeout(Duration.ofSeconds(15))
                    .header("Authorization", authHeader)
                    .GET()
                    .build();

            try {
                // Sent synchronously, so the console command blocks for up to the 15 second
                // timeout.
                HttpResponse<String> testRes = http.send(testReq, HttpResponse.BodyHandlers.ofString());
                // Invalidate cache when key changes (will be refetched if needed)
                cachedStoreInfo = null;
                if (testRes.statusCode() == 200) {
                    context.sendMessage(Message.raw("\u001b[32mTip4Serv is now connected!\u001b[0m"));
                    // Marking success here lets the next scheduled tick process pending payments
                    // instead of spending a tick on the connection message.
                    firstRequestSuccess = true;
                } else {
                    context.sendMessage(Message.raw("\u001b[31mFailed to connect to SolroRa! Please check that your API key is valid.\u001b[0m"));
                }
            } catch (Exception e) {
                context.sendMessage(Message.raw("\u001b[31mFailed to connect to SolroRa! " + e.getMessage() + "\u001b[0m"));
                cachedStoreInfo = null;
            }

            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Console-only command that runs a delivery cycle right away.
     */
    private class DeliverCommand extends AbstractCommand {
        public DeliverCommand() {
            super("deliver", "Immediately fetch and deliver pending orders");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            // Console check
            if (!(context.sender() instanceof ConsoleSender)) {
                context.sendMessage(Message.raw("This command can only be executed from the server console."));
                return CompletableFuture.completedFuture(null);
            }

            context.sendMessage(Message.raw("\u001b[33mFetching pending orders from SolroRa...\u001b[0m"));

            // Reload config and run delivery asynchronously
            CompletableFuture.runAsync(() -> {
                // Runs on the common fork-join pool so the console is not blocked; it reloads
                // config from disk, so edits to config.json take effect, and tick may return at
                // once if a scheduled tick holds the lock, yet the completion message is still
                // sent.
                try {
                    // Always reload config to get latest API key
                    config = loadOrCreateConfig();

                    // Reload plugin API configuration
                    plugin.getAPI().reloadConfig();
                    if (plugin.getAPI().isStoreHubEnabled()) plugin.loadCache();

                    // Trigger immediate delivery cycle
                    tick();

                    // Send completion message
                    scheduler.execute(() ->
                            context.sendMessage(Message.raw("\u001b[32mDelivery check completed!\u001b[0m"))
                    );
                } catch (Throwable t) {
                    // A config load failure also lands here; config keeps its previous value
                    // because the assignment never happens.
                    logger.at(Level.SEVERE).withCause(t).log("Manual delivery failed");
                    scheduler.execute(() ->
                            context.sendMessage(Message.raw("\u001b[31mDelivery failed. Check server logs for details.\u001b[0m"))
                    );
                }
            });

            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Player command that replies with a clickable store link, fetching store details once and
     * caching them.
     */
    private class WebStoreCommand extends AbstractCommand {
        public WebStoreCommand() {
            super("webstore", "Visit the server's SolroRa web store");
        }

        /**
         * Returns true for every sender, letting any player run this command.
         */
        public boolean hasPermission(CommandSender sender) {
            // All players can use this command
            return true;
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            // Check cache first
            if (cachedStoreInfo != null) {
                // Once cached, store info is reused until the connect command clears it.
                sendStoreLink(context);
                return CompletableFuture.completedFuture(null);
            }

            // Fetch store info asynchronously
            CompletableFuture.runAsync(() -> {
                // The network call runs on the common pool; replies are handed to the scheduler
                // thread.
                try {
                    String storeInfoJson = fetchStoreInfo();
                    if (storeInfoJson != null) {
                        // Gson fills only the fields present in the reply; a JSON null body yields
                        // null, which sendStoreLink treats as no info.
                        StoreInfo info = gson.fromJson(storeInfoJson, StoreInfo.class);
                        cachedStoreInfo = info;

                        // Send link from the poller thread
                        scheduler.execute(() -> sendStoreLink(context));
                    } else {
                        // fetchStoreInfo returns null for a bad key, a non-200 reply or a network
                        // error.
                        scheduler.execute(() ->
                                context.sendMessage(Message.raw("Failed to fetch store information."))
                        );
                    }
                } catch (Exception e) {
                    logger.at(Level.WARNING).withCause(e).log("Failed to fetch store info");
                    scheduler.execute(() ->
                            context.sendMessage(Message.raw("Error fetching store information."))
                    );
                }
            });

            return CompletableFuture.completedFuture(null);
        }

        /**
         * Picks the store URL, optionally adds the player name, then sends the configured prefix
         * followed by the URL as a link.
         */
        private void sendStoreLink(CommandContext context) {
            if (cachedStoreInfo == null) return;

            String storeUrl;
            // custom_domain is used exactly as given; otherwise a subdomain URL is built from
            // domain.
            if (cachedStoreInfo.custom_domain != null && !cachedStoreInfo.custom_domain.isBlank()) {
                storeUrl = cachedStoreInfo.custom_domain;
            } else if (cachedStoreInfo.domain != null && !cachedStoreInfo.domain.isBlank()) {
                storeUrl = "https://" + cachedStoreInfo.domain + ".solrora.com/";
            } else {
                context.sendMessage(Message.raw("Store information incomplete."));
                return;
            }

            // Try to get player name for pre-fill
            String playerName = null;
            // Finds the sender's name by matching its UUID against online players; a sender not in
            // the list, such as the console, gets no name.
            try {
                // Get sender UUID and look up player
                UUID senderUuid = context.sender().getUuid();
                if (senderUuid != null) {
                    for (PlayerRef player : Universe.get().getPlayers()) {
                        if (player != null && senderUuid.equals(player.getUuid())) {
                            playerName = player.getUsername();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Silently fail - link will work without pre-fill
            }

            // Add playername parameter if available
            if (playerName != null && !playerName.isBlank()) {
                // Uses "&" when the URL already has a query string and "?" otherwise, e.g. a URL
                // ending in "/" gets "?playername=Bob".
                String separator = storeUrl.contains("?") ? "&" : "?";
                storeUrl = storeUrl + separator + "playername=" + playerName;
            }

            // Send clickable link using MessageUtil
            // Use configured message (default: "Visit store at : ")
            final Message clickableLink = MessageUtil.create(config.webstore_msg + storeUrl)
                    .link(storeUrl);
            // The message text repeats the URL after webstore_msg, and the whole text links to it.
            context.sendMessage(clickableLink);
        }
    }

    /**
     * Signs a GET to the whoami endpoint with the same token scheme and returns the raw body, or
     * null on any failure.
     */
    private String fetchStoreInfo() {
        try {
            String[] parts = config.key.split("\\.");
            // A key that is not three parts returns null without a request.
            if (parts.length != 3) return null;

            String serverIdFull = parts[0];
            String privateKey   = parts[1];
            String publicKey    = parts[2];

            String timestamp = String.valueOf(instantUnix());
            String token = generateSolroRaToken(serverIdFull, privateKey, publicKey, timestamp);
            String authHeader = "Bearer SERVER_KEY:" + token;

            String serverId = serverIdFull;
            if (serverIdFull.contains("s")) {
                String[] serverIdParts = serverIdFull.split("s", 2);
                serverId = serverIdParts[serverIdParts.length - 1];
            }

            // The server id and timestamp go as query parameters here rather than in the path.
            String url = SolroRaAPI.API_BASE_URL + "/store/whoami?id=" + serverId + "&time=" + timestamp;
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", authHeader)
                    .GET()
                    .build();

            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Non-200 replies give null without logging.
            if (res.statusCode() != 200) return null;

            return res.body();
        } catch (Exception e) {
            logger.at(Level.WARNING).withCause(e).log("Failed to fetch store info from API");
            return null;
        }
    }

    /**
     * Gson target for the whoami reply; sendStoreLink reads only domain and custom_domain.
     */
    private static class StoreInfo {
        public int id;
        public int owner;
        public String title;
        public String description;
        public String domain;
        public String custom_domain;
        public String logo;
        public String currency;
        public String timezone;
        public String color;
        public String country;
        public Map<String, String> social_medias;
        public List<Map<String, String>> menu_links;
    }
}
