/*
 * Immutable value behind CheckFieldsResponse, holding an optional set of strings for each of ip,
 * user and hash. Construction requires all three Optionals to be non-null, and the accessors
 * return them unchanged. equals, hashCode and toString are built from the fields in the order ip,
 * user, hash.
 */
package org.zennoren.plugins.watchlist.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_CheckFieldsResponse extends CheckFieldsResponse {

    private final Optional<Set<String>> ip;

    private final Optional<Set<String>> user;

    private final Optional<Set<String>> hash;

    /**
     * A null argument throws NullPointerException naming that field, so a caller with no set for a
     * field must pass Optional.empty.
     */
    AutoValue_CheckFieldsResponse(Optional<Set<String>> ip, Optional<Set<String>> user, Optional<Set<String>> hash) {
        if (ip == null) {
            throw new NullPointerException("Null ip");
        }
        this.ip = ip;
        if (user == null) {
            throw new NullPointerException("Null user");
        }
        this.user = user;
        if (hash == null) {
            throw new NullPointerException("Null hash");
        }
        this.hash = hash;
    }

    @JsonProperty
    @Override
    public Optional<Set<String>> ip() {
        return ip;
    }

    @JsonProperty
    @Override
    public Optional<Set<String>> user() {
        return user;
    }

    @JsonProperty
    @Override
    public Optional<Set<String>> hash() {
        return hash;
    }

    @Override
    public String toString() {
        return "CheckFieldsResponse{"
                + "ip=" + ip + ", "
                + "user=" + user + ", "
                + "hash=" + hash
                + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Equality holds against any CheckFieldsResponse whose three Optionals are equal; the sets
        // inside are compared by content.
        if (o instanceof CheckFieldsResponse) {
            CheckFieldsResponse that = (CheckFieldsResponse) o;
            return this.ip.equals(that.ip())
                    && this.user.equals(that.user())
                    && this.hash.equals(that.hash());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        // Each step multiplies by 1000003 and then XORs in the next field's hash, and overflow
        // wraps.
        h$ *= 1000003;
        h$ ^= ip.hashCode();
        h$ *= 1000003;
        h$ ^= user.hashCode();
        h$ *= 1000003;
        h$ ^= hash.hashCode();
        return h$;
    }

}
