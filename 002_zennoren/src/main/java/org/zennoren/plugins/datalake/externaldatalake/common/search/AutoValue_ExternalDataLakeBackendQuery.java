/*
 * Immutable value holding an optional type label and a required query string, compared and hashed
 * by value. The constructor rejects a null query string but accepts a null type, and equals
 * accepts any ExternalDataLakeBackendQuery, reading the other side through its accessors rather
 * than its fields.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ExternalDataLakeBackendQuery extends ExternalDataLakeBackendQuery {

    private final @Nullable String type;
    private final String queryString;

    AutoValue_ExternalDataLakeBackendQuery(@Nullable String type, String queryString) {
        this.type = type;
        // This check keeps queryString non-null, which equals and hashCode rely on when they
        // dereference it without a guard.
        if (queryString == null) {
            throw new NullPointerException("Null queryString");
        }
        this.queryString = queryString;
    }

    @Override
    @Nullable
    public String type() {
        return type;
    }

    @JsonProperty
    @Override
    public String queryString() {
        return queryString;
    }

    @Override
    public String toString() {
        return "ExternalDataLakeBackendQuery{"
                + "type=" + type + ", "
                + "queryString=" + queryString
                + "}";
    }

    @Override
    public boolean equals(@org.jspecify.annotations.Nullable Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ExternalDataLakeBackendQuery) {
            ExternalDataLakeBackendQuery that = (ExternalDataLakeBackendQuery) o;
            return (this.type == null ? that.type() == null : this.type.equals(that.type()))
                    && this.queryString.equals(that.queryString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        // Seeded with 1, each field step multiplies by 1000003 then XORs the field's hash; a null
        // type contributes 0, so instances that are equal under equals hash alike.
        h$ *= 1000003;
        h$ ^= (type == null) ? 0 : type.hashCode();
        h$ *= 1000003;
        h$ ^= queryString.hashCode();
        return h$;
    }

}
