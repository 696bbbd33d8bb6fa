/*
 * Names the supported client protocol builds and gives each one its channel names and payload
 * cipher. fromVersion picks a build from a reported version number. isLegacy and the channel
 * getters tell callers how to talk to that build. encrypt and decrypt handle a voice payload as IV
 * followed by ciphertext, using AES-CBC for V18 and AES-GCM for the others.
 */
package net.sysalin.veloice.protocol;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client protocol versions this relay speaks, with the cipher each encrypts its
 * datagram payloads with and the plugin message channels states travel on.
 */
public enum ClientProtocol {

    V18(18, true),
    V20(20, false),
    V21(21, false);

    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int CBC_IV_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int version;
    private final boolean cbc;

    ClientProtocol(int version, boolean cbc) {
        this.version = version;
        this.cbc = cbc;
    }

    /**
     * Maps a protocol version to its build, skipping legacy builds unless they are allowed.
     *
     * @return the build for that version, or null when there is none or it is legacy and not allowed
     */
    public static ClientProtocol fromVersion(int version, boolean allowLegacy) {
        for (ClientProtocol protocol : values()) {
            // fromVersion(20, false) finds V20 but rejects it as legacy and returns null;
            // fromVersion(20, true) returns V20; an unlisted number such as 19 returns null either
            // way.
            if (protocol.version == version && (allowLegacy || !protocol.isLegacy())) {
                return protocol;
            }
        }
        return null;
    }

    public boolean isLegacy() {
        // Every build except V21 counts as legacy, V20 included, even though V20 shares V21's
        // cipher and channels.
        return this != V21;
    }

    public String stateChannel() {
        return this == V18 ? Channels.LEGACY_STATE : Channels.STATE;
    }

    public String statesChannel() {
        return this == V18 ? Channels.LEGACY_STATES : Channels.STATES;
    }

    /**
     * Encrypts a voice frame payload the way the client built for this version decrypts it:
     * a fresh random IV, AES, and the IV prepended to the ciphertext.
     */
    public byte[] encrypt(SecretKeySpec key, byte[] plaintext) throws GeneralSecurityException {
        // Each call draws a fresh random IV; with GCM, reusing an IV under the same key breaks its
        // guarantees.
        byte[] iv = new byte[cbc ? CBC_IV_BYTES : GCM_IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = createCipher();
        if (cbc) {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        }
        byte[] ciphertext = cipher.doFinal(plaintext);
        // For a 100-byte plaintext, GCM gives 12 + 100 + 16 tag bytes = 128, and CBC pads to 112
        // and gives 16 + 112 = 128.
        byte[] sealed = Arrays.copyOf(iv, iv.length + ciphertext.length);
        System.arraycopy(ciphertext, 0, sealed, iv.length, ciphertext.length);
        return sealed;
    }

    /** Decrypts a sealed payload produced by any client of this version, or by {@link #encrypt}. */
    public byte[] decrypt(SecretKeySpec key, byte[] sealed) throws GeneralSecurityException {
        int ivLength = cbc ? CBC_IV_BYTES : GCM_IV_BYTES;
        Cipher cipher = createCipher();
        if (cbc) {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(sealed, 0, ivLength));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, sealed, 0, ivLength));
        }
        // The first ivLength bytes are read back as the IV and the rest as ciphertext; under GCM,
        // a tampered payload or wrong key fails here with a GeneralSecurityException.
        return cipher.doFinal(sealed, ivLength, sealed.length - ivLength);
    }

    private Cipher createCipher() throws GeneralSecurityException {
        // A new Cipher per call, since a Cipher carries state between init and doFinal.
        return Cipher.getInstance(cbc ? "AES/CBC/PKCS5Padding" : "AES/GCM/NoPadding");
    }
}
