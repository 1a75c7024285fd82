// Stand-in for the host server's input status groups: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.graylog2.plugin.IOState;

/** Groups the input states into the runtime statuses a user filters by. */
public class InputRuntimeStatusProvider {
    public static final Map<String, Set<IOState.Type>> STATUS_GROUPS = new LinkedHashMap<>();
    public static final Map<String, String> STATUS_GROUP_TITLES = new LinkedHashMap<>();

    static {
        STATUS_GROUPS.put("RUNNING", Set.of(IOState.Type.RUNNING));
        STATUS_GROUPS.put("NOT_RUNNING", Set.of(IOState.Type.CREATED, IOState.Type.INITIALIZED, IOState.Type.STOPPED,
                IOState.Type.STOPPING, IOState.Type.STARTING, IOState.Type.TERMINATED));
        STATUS_GROUPS.put("ERROR", Set.of(IOState.Type.FAILED, IOState.Type.FAILING, IOState.Type.INVALID_CONFIGURATION));
        STATUS_GROUP_TITLES.put("RUNNING", "Running");
        STATUS_GROUP_TITLES.put("NOT_RUNNING", "Not running");
        STATUS_GROUP_TITLES.put("ERROR", "Error");
    }

    private InputRuntimeStatusProvider() {
    }
}
