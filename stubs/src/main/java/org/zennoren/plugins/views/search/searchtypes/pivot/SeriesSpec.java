// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import java.util.Objects;

/** One metric of a pivot: its type (count, max, ...), the field it reads and the id its values are reported under. */
public abstract class SeriesSpec {
    private final String type;
    private final String id;
    private final String field;

    protected SeriesSpec(String type, String id, String field) {
        this.type = type;
        this.field = field;
        this.id = id != null ? id : literal(type, field);
    }

    /** A series as stored (type, id, field), built by the series type of that name. */
    @com.fasterxml.jackson.annotation.JsonCreator
    public static SeriesSpec create(@com.fasterxml.jackson.annotation.JsonProperty("type") String type,
                                    @com.fasterxml.jackson.annotation.JsonProperty("id") String id,
                                    @com.fasterxml.jackson.annotation.JsonProperty("field") String field) {
        final Builder<?, ?> builder = switch (type) {
            case org.zennoren.plugins.views.search.searchtypes.pivot.series.Count.NAME -> org.zennoren.plugins.views.search.searchtypes.pivot.series.Count.builder();
            case org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality.NAME -> org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality.builder();
            case org.zennoren.plugins.views.search.searchtypes.pivot.series.Average.NAME -> org.zennoren.plugins.views.search.searchtypes.pivot.series.Average.builder();
            case org.zennoren.plugins.views.search.searchtypes.pivot.series.Latest.NAME -> org.zennoren.plugins.views.search.searchtypes.pivot.series.Latest.builder();
            case org.zennoren.plugins.views.search.searchtypes.pivot.series.Max.NAME -> org.zennoren.plugins.views.search.searchtypes.pivot.series.Max.builder();
            case org.zennoren.plugins.views.search.searchtypes.pivot.series.Min.NAME -> org.zennoren.plugins.views.search.searchtypes.pivot.series.Min.builder();
            case org.zennoren.plugins.views.search.searchtypes.pivot.series.Sum.NAME -> org.zennoren.plugins.views.search.searchtypes.pivot.series.Sum.builder();
            default -> throw new IllegalArgumentException("Unknown series type <" + type + ">");
        };
        return builder.id(id).field(field).build();
    }

    @com.fasterxml.jackson.annotation.JsonProperty("type")
    public String type() {
        return type;
    }

    @com.fasterxml.jackson.annotation.JsonProperty("id")
    public String id() {
        return id;
    }

    @com.fasterxml.jackson.annotation.JsonProperty("field")
    public String field() {
        return field;
    }

    /** The same series reported under another id. */
    public abstract SeriesSpec withId(String id);

    /** The series as written in a query, e.g. "max(took_ms)" or "count()". */
    public String literal() {
        return literal(type, field);
    }

    private static String literal(String type, String field) {
        return type + "(" + (field == null ? "" : field) + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeriesSpec that && getClass() == that.getClass()
                && Objects.equals(id, that.id) && Objects.equals(field, that.field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, field);
    }

    @Override
    public String toString() {
        return id;
    }

    /** Builder shared by the series types. */
    public abstract static class Builder<S extends SeriesSpec, B extends Builder<S, B>> {
        protected String id;
        protected String field;

        @SuppressWarnings("unchecked")
        public B id(String id) {
            this.id = id;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B field(String field) {
            this.field = field;
            return (B) this;
        }

        public abstract S build();
    }
}
