// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/** The configuration of a widget type that the host does not know: kept as it came. */
public class UnknownWidgetConfigDTO implements WidgetConfigDTO {
    private final Map<String, Object> config = new LinkedHashMap<>();

    @JsonAnySetter
    public void put(String key, Object value) {
        config.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> config() {
        return config;
    }
}
