// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public final class Average extends SeriesSpec {
    public static final String NAME = "avg";

    private Average(String id, String field) {
        super(NAME, id, field);
    }

    @Override
    public Average withId(String id) {
        return new Average(id, field());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SeriesSpec.Builder<Average, Builder> {
        @Override
        public Average build() {
            return new Average(id, field);
        }
    }
}
