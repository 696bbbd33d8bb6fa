/*
 * Describes a voice group by id, name, optional password and a short type code that marks it
 * normal, open or isolated.
 */
package net.sysalin.veloice.voice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/** A voice chat group, optionally protected by a password. */
record VoiceGroup(UUID id, String name, String password, short type) {

    static final short NORMAL = 0;

    static final short OPEN = 1;

    static final short ISOLATED = 2;

    /**
     * Folds every code other than OPEN (1) and ISOLATED (2) into NORMAL, so 7 becomes 0.
     */
    static short normalizeType(final short type) {
        return type == OPEN || type == ISOLATED ? type : NORMAL;
    }

    /**
     * A null password admits every candidate, null included; otherwise the UTF-8 bytes are
     * compared with MessageDigest.isEqual.
     */
    boolean acceptsPassword(final String candidate) {
        if (this.password == null) {
            return true;
        }
        if (candidate == null) {
            return false;
        }
        return MessageDigest.isEqual(
                this.password.getBytes(StandardCharsets.UTF_8),
                candidate.getBytes(StandardCharsets.UTF_8));
    }

    boolean isOpen() {
        return this.type == OPEN;
    }

    boolean isIsolated() {
        return this.type == ISOLATED;
    }
}
