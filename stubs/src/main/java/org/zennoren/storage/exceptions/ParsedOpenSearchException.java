// Stand-in for the host server's search error parsing: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.exceptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The type and reason of a search server error, read from a message such as
 * "OpenSearch exception [type=repository_verification_exception, reason=[warm] path is not accessible]".
 */
public record ParsedOpenSearchException(String type, String reason) {
    private static final Pattern PATTERN = Pattern.compile("type=([^,\\]]+), reason=(.*?)\\]?$", Pattern.DOTALL);

    public static ParsedOpenSearchException create(String type, String reason) {
        return new ParsedOpenSearchException(type, reason);
    }

    /** Throws IllegalArgumentException when the message carries no type and reason. */
    public static ParsedOpenSearchException from(String message) {
        final Matcher matcher = PATTERN.matcher(message == null ? "" : message);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Not a search server error: " + message);
        }
        return new ParsedOpenSearchException(matcher.group(1).trim(), matcher.group(2).trim());
    }
}
