// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public final class Count extends SeriesSpec {
    public static final String NAME = "count";

    private Count(String id, String field) {
        super(NAME, id, field);
    }

    @Override
    public Count withId(String id) {
        return new Count(id, field());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SeriesSpec.Builder<Count, Builder> {
        @Override
        public Count build() {
            return new Count(id, field);
        }
    }
}
