package org.zennoren.plugins.enterprise.search.widget;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zennoren.plugins.views.search.views.WidgetConfigDTO;

/** The configuration of a log view widget ("logs"), kept with all its settings as given. */
public class LogViewConfigDTO implements WidgetConfigDTO {
    private final Map<String, Object> settings = new LinkedHashMap<>();

    @JsonAnySetter
    public void set(String key, Object value) {
        settings.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> settings() {
        return settings;
    }
}
