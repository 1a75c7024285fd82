// Stand-in for the host server's GRN: the server that loads the plug-ins is not part of this project.
package org.zennoren.grn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** A global resource name "grn::::TYPE:ENTITY"; JSON carries it as that string. */
public record GRN(GRNType grnType, String entity) {
    static final String PREFIX = "grn::::";

    public String type() {
        return grnType.type();
    }

    @JsonCreator
    public static GRN parse(String grn) {
        if (grn == null || !grn.startsWith(PREFIX) || grn.indexOf(':', PREFIX.length()) < 0) {
            throw new IllegalArgumentException("Invalid GRN <" + grn + ">");
        }
        final String rest = grn.substring(PREFIX.length());
        final int colon = rest.indexOf(':');
        if (colon < 1 || colon == rest.length() - 1) {
            throw new IllegalArgumentException("Invalid GRN <" + grn + ">");
        }
        return new GRN(GRNType.create(rest.substring(0, colon)), rest.substring(colon + 1));
    }

    @JsonValue
    @Override
    public String toString() {
        return PREFIX + type() + ":" + entity;
    }
}
