/*
 * Holds a licensee's company, name and email as an immutable AutoValue type that Jackson reads and
 * writes under three keys, and builds one from a claims map.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.HashMap;
import java.util.Map;

@JsonAutoDetect
@AutoValue
public abstract class Licensee {
    /**
     * These keys name both the JSON properties and the claims read by fromClaims, so renaming one
     * changes both formats.
     */
    public static final String FIELD_COMPANY = "company";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_EMAIL = "email";

    @JsonProperty(FIELD_COMPANY)
    public abstract String company();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @JsonProperty(FIELD_EMAIL)
    public abstract String email();

    @JsonCreator
    public static Licensee create(@JsonProperty(FIELD_COMPANY) String company,
                                  @JsonProperty(FIELD_NAME) String name,
                                  @JsonProperty(FIELD_EMAIL) String email) {
        // AutoValue's generated constructor throws NullPointerException for a null value in these
        // unannotated properties.
        return new AutoValue_Licensee(company, name, email);
    }

    public static Licensee fromClaims(Map<String, Object> claims) {
        // The removals act on this copy, so the caller's map stays unchanged; claims other than
        // the three keys are ignored.
        final HashMap<String, Object> map = new HashMap<>(claims);
        // A non-String claim value fails this cast with ClassCastException; a missing claim gives
        // null, which create then rejects.
        final String company = (String) map.remove(FIELD_COMPANY);
        final String username = (String) map.remove(FIELD_NAME);
        final String email = (String) map.remove(FIELD_EMAIL);

        return Licensee.create(company, username, email);
    }
}
