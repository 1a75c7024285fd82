// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public final class Cardinality extends SeriesSpec {
    public static final String NAME = "card";

    private Cardinality(String id, String field) {
        super(NAME, id, field);
    }

    @Override
    public Cardinality withId(String id) {
        return new Cardinality(id, field());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SeriesSpec.Builder<Cardinality, Builder> {
        @Override
        public Cardinality build() {
            return new Cardinality(id, field);
        }
    }
}
