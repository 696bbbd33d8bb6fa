/*
 * Puts one fixed PacketEvents jar in the data directory and accepts it only when its SHA-512
 * matches before returning its path. ensureDownloaded keeps an existing jar only if its digest
 * matches. Otherwise it downloads to a temporary file, checks that file's digest, and only then
 * moves it onto the jar's name. Every failure along the way surfaces as an IOException.
 */
package net.sysalin.veloice.packetevents;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

import org.slf4j.Logger;

/**
 * Downloads PacketEvents on standalone installs.
 *
 * <p>Every download is checked against a sha-512 recorded in this file. A hash, not
 * transport security, decides what gets put on the classpath.
 */
public final class PacketEventsLoader {

    private static final String VERSION = "2.15.0";

    private static final String FILE_NAME = "packetevents-velocity-" + VERSION + ".jar";

    private static final URI DOWNLOAD_URI = URI.create("https://cdn.modrinth.com/data/HYKaKraK/versions/ilvasJzS/" + FILE_NAME);

    /**
     * Compared as lowercase hex, because HexFormat.of() formats digests in lowercase.
     */
    private static final String SHA_512 = "55b3106a0223f2759833ed1d8562348a4257b2dbf88d91c9b52119f973e3a1b7773bf7fa3ce354202938328b825041dc314564968a5be6e39a026725182393a6";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);

    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(2);

    private PacketEventsLoader() {
    }

    /**
     * Returns the verified jar in {@code data-directory/libraries}, downloading it only
     * when no verified copy is there yet. A jar that fails its hash is never trusted.
     */
    public static Path ensureDownloaded(Path dataDirectory, String userAgent, Logger logger)
            throws IOException, InterruptedException {
        Path libraries = dataDirectory.resolve("libraries");
        Files.createDirectories(libraries);

        Path jar = libraries.resolve(FILE_NAME);
        // A jar that is present but fails the hash falls through, is downloaded again, and is
        // replaced by the move below.
        if (Files.isRegularFile(jar) && hasExpectedHash(jar)) {
            return jar;
        }

        logger.info("Downloading PacketEvents {}", VERSION);
        // Created inside the libraries directory, so a partial or failed download never sits under
        // the jar's own name.
        Path temporary = Files.createTempFile(libraries, FILE_NAME, ".part");
        try {
            download(temporary, userAgent);
            if (!hasExpectedHash(temporary)) {
                throw new IOException("Downloaded PacketEvents jar failed the integrity check");
            }
            // Reached only after the hash check, so this method only places verified bytes under
            // the jar name.
            Files.move(temporary, jar, StandardCopyOption.REPLACE_EXISTING);
            return jar;
        } finally {
            // Removes the temporary file when the download or the check fails; after a successful
            // move it no longer exists, and this call does nothing.
            Files.deleteIfExists(temporary);
        }
    }

    private static void download(Path target, String userAgent) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest request = HttpRequest.newBuilder(DOWNLOAD_URI)
                .timeout(DOWNLOAD_TIMEOUT)
                .header("User-Agent", userAgent)
                .GET()
                .build();

        HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(target));
        // Any status but 200 fails, including other 2xx codes; the body already written to the
        // file is then removed by the finally block above.
        if (response.statusCode() != 200) {
            throw new IOException("Download of PacketEvents returned HTTP " + response.statusCode());
        }
    }

    private static boolean hasExpectedHash(Path file) throws IOException {
        try {
            // Reads the whole file into memory before hashing it.
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file));
            return SHA_512.equals(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException e) {
            // SHA-512 is required of every Java implementation.
            throw new IOException(e);
        }
    }
}
