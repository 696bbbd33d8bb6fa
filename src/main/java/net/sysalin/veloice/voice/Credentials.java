/*
 * Bundles one handshake's connection id, random secret and the AES key built from that same
 * secret. generate draws everything from one shared SecureRandom, so each call gives an unrelated
 * id and key. SessionRegistry.issue calls it and indexes the session by the connection id.
 */
package net.sysalin.veloice.voice;

import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

/** The per-session material exchanged with a client during the voice handshake. */
record Credentials(UUID connectionId, byte[] secret, SecretKeySpec key) {

    /** Length of the shared secret, which also serves as the AES key. */
    private static final int SECRET_BYTES = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    static Credentials generate() {
        byte[] secret = new byte[SECRET_BYTES];
        RANDOM.nextBytes(secret);
        UUID connectionId = new UUID(RANDOM.nextLong(), RANDOM.nextLong());
        return new Credentials(connectionId, secret, new SecretKeySpec(secret, "AES"));
    }
}
