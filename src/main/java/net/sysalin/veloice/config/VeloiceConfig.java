/*
 * Reads config.properties from the data directory into final fields. On the first start it copies
 * the bundled file there, so existing edits are never overwritten. Every field goes through
 * Reader, which takes the file's value when present and the bundled default otherwise, then checks
 * type and range. An invalid value logs a warning and is replaced by the bundled default. The
 * defaults are always read from the classpath resource, so a key removed from the file still gets
 * the bundled value. The of method builds the same object from given properties without touching
 * the disk.
 */
package net.sysalin.veloice.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * The plain key=value configuration as an immutable value object. A broken
 * value falls back to the bundled default with a warning.
 */
public final class VeloiceConfig {

    private static final String FILE_NAME = "config.properties";

    public final int port;
    public final String bindAddress;
    public final String voiceHost;
    public final boolean allowPings;
    public final double voiceDistance;
    public final double whisperDistance;
    public final double broadcastRange;
    public final Codec codec;
    public final int mtuSize;
    public final int keepAlive;
    public final int packetQueueSize;
    public final int controlRateLimit;
    public final boolean groupsEnabled;
    public final boolean allowRecording;
    public final boolean spectatorInteraction;
    public final boolean spectatorPossession;
    public final boolean forceVoiceChat;
    public final int loginTimeout;
    public final boolean legacyClients;

    private VeloiceConfig(Reader reader) {
        // -1 makes Veloice reuse the proxy's port, and 0 leaves the choice to the bind, so the
        // actual port is known only afterwards.
        this.port = reader.integer("port", -1, 65535);
        this.bindAddress = reader.string("bind_address");
        this.voiceHost = reader.string("voice_host");
        this.allowPings = reader.bool("allow_pings");
        this.voiceDistance = reader.decimal("max_voice_distance", 1, 1_000_000);
        this.whisperDistance = reader.decimal("whisper_distance", 1, 1_000_000);
        // Any negative value means unset, which effectiveBroadcastRange turns into voiceDistance +
        // 1.
        this.broadcastRange = reader.decimal("broadcast_range", -1, Double.MAX_VALUE);
        this.codec = reader.codec("codec");
        this.mtuSize = reader.integer("mtu_size", 512, 2048);
        this.keepAlive = reader.integer("keep_alive", 1000, Integer.MAX_VALUE);
        this.packetQueueSize = reader.integer("packet_queue_size", 64, Integer.MAX_VALUE);
        this.controlRateLimit = reader.integer("control_rate_limit", -1, 1024);
        this.groupsEnabled = reader.bool("enable_groups");
        this.allowRecording = reader.bool("allow_recording");
        this.spectatorInteraction = reader.bool("spectator_interaction");
        this.spectatorPossession = reader.bool("spectator_player_possession");
        this.forceVoiceChat = reader.bool("force_voice_chat");
        // In milliseconds: ProxyListener delays the forced voice chat check by this value.
        this.loginTimeout = reader.integer("login_timeout", 100, Integer.MAX_VALUE);
        this.legacyClients = reader.bool("legacy_clients");
    }

    /** Loads the proxy configuration, creating the file with the defaults on the first start. */
    public static VeloiceConfig load(Path dataDirectory, Logger logger) throws IOException {
        Path file = dataDirectory.resolve(FILE_NAME);
        if (Files.notExists(file)) {
            Files.createDirectories(dataDirectory);
            try (InputStream defaults = openDefaults()) {
                // Only reached when the file is absent, since Files.copy refuses an existing
                // target.
                Files.copy(defaults, file);
            }
        }
        Properties overrides = new Properties();
        // Read through a UTF-8 reader, so non-ASCII text in the file is kept instead of being
        // decoded as ISO-8859-1, as Properties.load(InputStream) would do.
        try (BufferedReader input = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            overrides.load(input);
        }
        return new VeloiceConfig(new Reader(readDefaults(), overrides, logger));
    }

    /** The defaults merged with the given overrides. */
    public static VeloiceConfig of(Properties overrides, Logger logger) throws IOException {
        return new VeloiceConfig(new Reader(readDefaults(), overrides, logger));
    }

    /** The voice distance + 1 when the broadcast range is unset (negative), never below the given minimum. */
    public double effectiveBroadcastRange(double minimum) {
        // For example, voiceDistance 48 with broadcastRange -1 and minimum 20 gives 49, while
        // broadcastRange 10 with minimum 20 gives 20.
        double range = broadcastRange < 0 ? voiceDistance + 1 : broadcastRange;
        return Math.max(range, minimum);
    }

    private static InputStream openDefaults() throws IOException {
        InputStream stream = VeloiceConfig.class.getClassLoader().getResourceAsStream(FILE_NAME);
        if (stream == null) {
            throw new IOException("Bundled " + FILE_NAME + " is missing");
        }
        return stream;
    }

    private static Properties readDefaults() throws IOException {
        Properties defaults = new Properties();
        try (InputStream stream = openDefaults()) {
            defaults.load(stream);
        }
        return defaults;
    }

    private static final class Reader {

        private final Properties defaults;
        private final Properties values;
        private final Logger logger;

        private Reader(Properties defaults, Properties values, Logger logger) {
            this.defaults = defaults;
            this.values = values;
            this.logger = logger;
        }

        private String string(String key) {
            String value = this.values.getProperty(key);
            // A key that is present but blank yields "", which the typed readers reject and
            // replace with the default. String keys keep "" as it is, which bind_address treats as
            // the proxy's own address.
            return (value != null ? value : this.defaults.getProperty(key)).trim();
        }

        private String fallback(String key, String reason) {
            this.logger.warn("Invalid value for '{}' ({}), using the default", key, reason);
            return this.defaults.getProperty(key).trim();
        }

        private boolean bool(String key) {
            String value = string(key);
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                value = fallback(key, "expected true or false");
            }
            return Boolean.parseBoolean(value);
        }

        private int integer(String key, int min, int max) {
            try {
                // Out-of-range values take the same path as unparsable ones; for example,
                // mtu_size=4096 exceeds 2048 and falls back with a warning that names the range.
                int value = Integer.parseInt(string(key));
                if (value >= min && value <= max) {
                    return value;
                }
            } catch (NumberFormatException ignored) {
                // Falls back to the default below.
            }
            return Integer.parseInt(fallback(key, "expected a whole number from " + min + " to " + max));
        }

        private double decimal(String key, double min, double max) {
            try {
                double value = Double.parseDouble(string(key));
                // NaN fails both comparisons, so "NaN" also falls back to the default.
                if (value >= min && value <= max) {
                    return value;
                }
            } catch (NumberFormatException ignored) {
                // Falls back to the default below.
            }
            // The warning names only the minimum, although values above max are rejected too.
            return Double.parseDouble(fallback(key, "expected a number of at least " + min));
        }

        private Codec codec(String key) {
            try {
                // Locale.ROOT keeps the upper-casing independent of the default locale, so "voip"
                // becomes VOIP even under a Turkish locale; any other name throws and falls back.
                return Codec.valueOf(string(key).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return Codec.valueOf(fallback(key, "expected VOIP, AUDIO or RESTRICTED_LOWDELAY"));
            }
        }
    }

    public enum Codec {
        VOIP, AUDIO, RESTRICTED_LOWDELAY
    }
}
