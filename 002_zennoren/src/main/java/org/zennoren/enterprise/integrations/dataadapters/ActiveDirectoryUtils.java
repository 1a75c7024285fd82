/*
 * Turns Active Directory objectSid and objectGUID values, given as raw bytes or Base64 text, into
 * readable strings. The Base64 SID path decodes the text and passes the bytes to the binary SID
 * decoder, falling back to the original text on any error.
 */
package org.zennoren.enterprise.integrations.dataadapters;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Utility class for Active Directory data adapter multi-value SID and GUID field handling
 */
public final class ActiveDirectoryUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ActiveDirectoryUtils.class);

    private ActiveDirectoryUtils() {
    }

    /**
     * Decodes MS Active Directory SID from byte array
     *
     * @param sidBytes binary SID data
     * @return string representation of the SID, or null if no bytes are given
     */
    @VisibleForTesting
    public static String decodeBinaryObjectSID(final byte[] sidBytes) {
        String parsedSidString = null;

        if (sidBytes != null) {
            // Eight bytes hold the revision, the sub-authority count and the six-byte authority,
            // so shorter input cannot supply even the fixed header.
            if (sidBytes.length < 8) {
                throw new IllegalArgumentException(f("SID byte array is too short (%d bytes), minimum is 8", sidBytes.length));
            }

            int revision = sidBytes[0];

            int numAuthorities = sidBytes[1];

            long authority = 0;
            // The authority is read big-endian: bytes 00 00 00 00 00 05 shift in one at a time to
            // give 5.
            for (int i = 2; i < 8; i++) {
                authority = authority << 8 | (sidBytes[i] & 0xFF);
            }

            long[] subAuthorities = new long[numAuthorities];
            for (int i = 0; i < numAuthorities; i++) {
                subAuthorities[i] = 0;
                for (int j = 0; j < 4; j++) {
                    // Each sub-authority is four bytes starting at offset 8, read little-endian,
                    // so bytes 15 00 00 00 give 21; masking with 0xFF stops sign extension of
                    // bytes above 0x7F.
                    subAuthorities[i] |= ((long) (sidBytes[8 + i * 4 + j] & 0xFF)) << (j * 8);
                }
            }

            StringBuilder sb = new StringBuilder();
            // Revision 1, authority 5 and a first sub-authority 21 render as S-1-5-21, followed by
            // the remaining sub-authorities.
            sb.append("S-");
            sb.append(revision).append("-");
            sb.append(authority);
            for (long subAuthority : subAuthorities) {
                sb.append("-").append(subAuthority);
            }
            parsedSidString = sb.toString();
        }
        return parsedSidString;
    }

    public static String decodeBase64ObjectSID(final String base64ObjectSid) {
        String parsedSidString = base64ObjectSid;
        try {
            byte[] decodedBytes = Base64.decode(base64ObjectSid);
            parsedSidString = ActiveDirectoryUtils.decodeBinaryObjectSID(decodedBytes);
        } catch (Exception e) {
            LOG.warn(f("Unable to parse base64 Object SID [%s]: %s", base64ObjectSid, e.getMessage()));
        }

        return parsedSidString;
    }

    /**
     * Decodes MS Active Directory GUID from byte array
     *
     * @param guidBytes binary GUID data of exactly 16 bytes
     * @return string representation of guid (b482c9c8-2a9e-8619-b2b8-123472838210).
     */
    @VisibleForTesting
    public static String decodeBinaryObjectGUID(final byte[] guidBytes) {
        if (guidBytes == null) {
            return null;
        }
        if (guidBytes.length != 16) {
            throw new IllegalArgumentException(f("GUID byte array must be exactly 16 bytes, got %d", guidBytes.length));
        }

        StringBuilder sb = new StringBuilder();
        // The first three groups are stored little-endian and are written in reverse byte order,
        // so bytes c8 c9 82 b4 at indexes 0 to 3 print as b482c9c8.
        sb.append(f("%02x", guidBytes[3] & 0xFF));
        sb.append(f("%02x", guidBytes[2] & 0xFF));
        sb.append(f("%02x", guidBytes[1] & 0xFF));
        sb.append(f("%02x", guidBytes[0] & 0xFF));
        sb.append("-");
        sb.append(f("%02x", guidBytes[5] & 0xFF));
        sb.append(f("%02x", guidBytes[4] & 0xFF));
        sb.append("-");
        sb.append(f("%02x", guidBytes[7] & 0xFF));
        sb.append(f("%02x", guidBytes[6] & 0xFF));
        sb.append("-");
        // Bytes 8 to 15 are written in stored order, the first two before the last dash.
        sb.append(f("%02x", guidBytes[8] & 0xFF));
        sb.append(f("%02x", guidBytes[9] & 0xFF));
        sb.append("-");
        for (int i = 10; i < 16; i++) {
            sb.append(f("%02x", guidBytes[i] & 0xFF));
        }

        return sb.toString();
    }
}
