// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public final class Latest extends SeriesSpec {
    public static final String NAME = "latest";

    private Latest(String id, String field) {
        super(NAME, id, field);
    }

    @Override
    public Latest withId(String id) {
        return new Latest(id, field());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SeriesSpec.Builder<Latest, Builder> {
        @Override
        public Latest build() {
            return new Latest(id, field);
        }
    }
}
