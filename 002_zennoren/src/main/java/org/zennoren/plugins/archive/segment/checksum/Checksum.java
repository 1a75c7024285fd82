/*
 * Describes a segment checksum as an optional hex string plus its algorithm, which Jackson
 * serializes as checksum and checksum_type. Type.wrapStream hashes bytes as they are written and
 * passes the result to the segment metadata through HashCollectingOutputStream. The of factories
 * turn a finished HashCode, or a stored type name, back into a Checksum.
 */
package org.zennoren.plugins.archive.segment.checksum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingOutputStream;

import java.io.OutputStream;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.zennoren.plugins.archive.segment.checksum.util.NullHashFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties
@AutoValue
public abstract class Checksum {
    private static final Logger LOG = LoggerFactory.getLogger(Checksum.class);
    @Nullable
    @JsonProperty("checksum")
    public abstract String checksum();

    @JsonProperty("checksum_type")
    public abstract Type type();

    public enum Type {
        NONE,
        CRC32,
        MD5,
        SHA1,
        SHA256;

        /**
         * Every type, NONE included, gets a HashingOutputStream, so callers always receive the
         * same stream shape and collection path.
         */
        public OutputStream wrapStream(OutputStream outputStream, SegmentMetadataCollector.Metadata segmentMetadata) {
            HashingOutputStream hashingOutputStream;
            switch (this) {
                case NONE:
                    hashingOutputStream = new HashingOutputStream(
                            new NullHashFunction(),
                            outputStream
                    );
                    break;

                case CRC32:
                    hashingOutputStream = new HashingOutputStream(
                            Hashing.crc32(),
                            outputStream
                    );
                    break;

                case MD5:
                    hashingOutputStream = new HashingOutputStream(
                            Hashing.md5(),
                            outputStream
                    );
                    break;

                case SHA1:
                    hashingOutputStream = new HashingOutputStream(
                            Hashing.sha1(),
                            outputStream
                    );
                    break;

                case SHA256:
                    hashingOutputStream = new HashingOutputStream(
                            Hashing.sha256(),
                            outputStream
                    );
                    break;

                // This case throws only if a constant is added to Type without a matching case
                // above.
                default:
                    throw new IllegalStateException("Invalid checksum type");
            }

            return new HashCollectingOutputStream(hashingOutputStream, segmentMetadata);
        }
    }

    public static Checksum nullChecksum() {
        return of(null, Type.NONE);
    }

    /**
     * Enum.valueOf matches names exactly, so "sha256" or "" falls back to NONE while the given
     * checksum string is kept. A null type name throws NullPointerException, which is not caught
     * here.
     */
    public static Checksum of(@Nullable String checksum, String checksumType) {
        Type type;
        try {
            type = Type.valueOf(checksumType);
        } catch (IllegalArgumentException e) {
            type = Type.NONE;
        }

        switch (type) {
            case NONE:
            case CRC32:
            case MD5:
            case SHA1:
            case SHA256:
                return new AutoValue_Checksum(checksum, type);
            default:
                LOG.error("Invalid checksum type: {}. Ignoring checksum.", checksumType);
                return new AutoValue_Checksum(null, type);
        }
    }

    public static Checksum of(HashCode hashCode, Type type) {

        // CRC32 hash bytes are stored in reversed byte order
        if (type == Type.CRC32 && hashCode != null) {
            // For example, bytes 01 02 03 04 are turned into 04 03 02 01, so the stored hex reads
            // "04030201".
            byte[] orig = hashCode.asBytes();
            byte[] reverse = new byte[orig.length];
            for (int i = 0; i < orig.length; i++) {
                reverse[reverse.length - i - 1] = orig[i];
            }
            hashCode = HashCode.fromBytes(reverse);
        }
        // HashCode.toString gives lowercase hex. A null hashCode yields a null checksum that still
        // carries the given type.
        String checksum = hashCode == null ? null : hashCode.toString();

        // type.toString() returns the constant name, so valueOf in the string factory maps it back
        // to the same type.
        return of(checksum, type.toString());
    }
}
