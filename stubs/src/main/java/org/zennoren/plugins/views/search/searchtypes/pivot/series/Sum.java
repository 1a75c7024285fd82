// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public final class Sum extends SeriesSpec {
    public static final String NAME = "sum";

    private Sum(String id, String field) {
        super(NAME, id, field);
    }

    @Override
    public Sum withId(String id) {
        return new Sum(id, field());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SeriesSpec.Builder<Sum, Builder> {
        @Override
        public Sum build() {
            return new Sum(id, field);
        }
    }
}
