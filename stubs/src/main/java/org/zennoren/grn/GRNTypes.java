// Stand-in for the host server's built-in GRN types: the server that loads the plug-ins is not part of this project.
package org.zennoren.grn;

import java.util.Set;

public final class GRNTypes {
    public static final GRNType USER = GRNType.create("user");
    public static final GRNType ROLE = GRNType.create("role");
    public static final GRNType BUILTIN_TEAM = GRNType.create("builtin-team");
    public static final GRNType GRANT = GRNType.create("grant");
    public static final GRNType FAVORITE = GRNType.create("favorite");
    public static final GRNType LAST_OPENED = GRNType.create("last_opened");
    /** Teams are registered by the plug-in that holds them, so this one is not among the built-in types. */
    public static final GRNType TEAM = GRNType.create("team");
    public static final GRNType REPORT = GRNType.create("report");
    public static final GRNType STREAM = GRNType.create("stream");
    public static final GRNType EVENT_DEFINITION = GRNType.create("event_definition");
    public static final GRNType SEARCH_FILTER = GRNType.create("search_filter");

    private GRNTypes() {
    }

    public static Set<GRNType> builtinTypes() {
        return Set.of(USER, ROLE, BUILTIN_TEAM, GRANT, FAVORITE, LAST_OPENED, SEARCH_FILTER, STREAM, EVENT_DEFINITION);
    }
}
