/*
 * Immutable pdf row: a group term, its per-slot probabilities and its total document count. key
 * and pdf must be non-null or the constructor throws NullPointerException. key is typed Object, so
 * equality and hashing rely on the term value's own equals and hashCode.
 */
package org.zennoren.plugins.outliers.pdf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

final class AutoValue_CompletedPDFAggregation_Row extends CompletedPDFAggregation.Row {

    private final Object key;
    private final List<Double> pdf;
    private final long count;

    AutoValue_CompletedPDFAggregation_Row(
            Object key,
            List<Double> pdf,
            long count) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        this.key = key;
        if (pdf == null) {
            throw new NullPointerException("Null pdf");
        }
        this.pdf = pdf;
        this.count = count;
    }

    @JsonProperty
    @Override
    public Object key() {
        return key;
    }

    @JsonProperty
    @Override
    public List<Double> pdf() {
        return pdf;
    }

    @JsonProperty
    @Override
    public long count() {
        return count;
    }

    @Override
    public String toString() {
        return "Row{"
                + "key=" + key + ", "
                + "pdf=" + pdf + ", "
                + "count=" + count
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CompletedPDFAggregation.Row) {
            CompletedPDFAggregation.Row that = (CompletedPDFAggregation.Row) o;
            // Matches any Row implementation whose key and count are equal and whose pdf list
            // holds equal Doubles in the same order.
            return this.key.equals(that.key())
                    && this.pdf.equals(that.pdf())
                    && this.count == that.count();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= key.hashCode();
        h$ *= 1000003;
        h$ ^= pdf.hashCode();
        h$ *= 1000003;
        // Uses the same high-XOR-low fold as Long.hashCode; a count below 2^32 contributes just
        // its own value.
        h$ ^= (int) ((count >>> 32) ^ count);
        return h$;
    }
}
