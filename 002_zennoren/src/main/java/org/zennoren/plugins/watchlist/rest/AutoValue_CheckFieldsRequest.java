/*
 * Immutable value behind CheckFieldsRequest, carrying three optional maps from string keys to
 * string lists, named ip, user and hash. The constructor refuses a null Optional, so a missing map
 * has to arrive as Optional.empty; CheckFieldsRequest.create does that wrapping. The accessors
 * repeat the Jackson annotations of the abstract type, so serialization sees the same property
 * names. equals, hashCode and toString all read the three fields in the order ip, user, hash.
 */
package org.zennoren.plugins.watchlist.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_CheckFieldsRequest extends CheckFieldsRequest {

    private final Optional<Map<String, List<String>>> ip;

    private final Optional<Map<String, List<String>>> user;

    private final Optional<Map<String, List<String>>> hash;

    /**
     * Arguments are checked in the order ip, user, hash, so the first null found names the
     * exception. An empty Optional or an empty map passes.
     */
    AutoValue_CheckFieldsRequest(Optional<Map<String, List<String>>> ip, Optional<Map<String, List<String>>> user, Optional<Map<String, List<String>>> hash) {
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
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public Optional<Map<String, List<String>>> ip() {
        return ip;
    }

    @JsonProperty
    @Override
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public Optional<Map<String, List<String>>> user() {
        return user;
    }

    @JsonProperty
    @Override
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public Optional<Map<String, List<String>>> hash() {
        return hash;
    }

    @Override
    public String toString() {
        return "CheckFieldsRequest{"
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
        // The other object is read through the CheckFieldsRequest accessors, so any instance of
        // that type with equal Optionals counts as equal. Optional.equals compares the contained
        // maps by content.
        if (o instanceof CheckFieldsRequest) {
            CheckFieldsRequest that = (CheckFieldsRequest) o;
            return this.ip.equals(that.ip())
                    && this.user.equals(that.user())
                    && this.hash.equals(that.hash());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        // For each field the running value is multiplied by 1000003 and then XORed with that
        // field's hash, so field order changes the result. Overflow just wraps in int arithmetic.
        h$ *= 1000003;
        h$ ^= ip.hashCode();
        h$ *= 1000003;
        h$ ^= user.hashCode();
        h$ *= 1000003;
        h$ ^= hash.hashCode();
        return h$;
    }

}
