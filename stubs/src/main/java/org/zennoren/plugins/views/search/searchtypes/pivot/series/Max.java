// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public final class Max extends SeriesSpec {
    public static final String NAME = "max";

    private Max(String id, String field) {
        super(NAME, id, field);
    }

    @Override
    public Max withId(String id) {
        return new Max(id, field());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SeriesSpec.Builder<Max, Builder> {
        @Override
        public Max build() {
            return new Max(id, field);
        }
    }
}
