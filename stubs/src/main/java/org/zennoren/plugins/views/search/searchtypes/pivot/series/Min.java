// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public final class Min extends SeriesSpec {
    public static final String NAME = "min";

    private Min(String id, String field) {
        super(NAME, id, field);
    }

    @Override
    public Min withId(String id) {
        return new Min(id, field());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SeriesSpec.Builder<Min, Builder> {
        @Override
        public Min build() {
            return new Min(id, field);
        }
    }
}
