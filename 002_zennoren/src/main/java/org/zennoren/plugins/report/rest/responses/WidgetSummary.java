/*
 * Immutable, serialized summary of one widget: its id, optional title, type, an eligible flag, an
 * optional parameter set and its config.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;

@JsonAutoDetect
@AutoValue
public abstract class WidgetSummary {

    @JsonProperty
    public abstract String id();

    @JsonProperty
    public abstract Optional<String> title();

    @JsonProperty
    public abstract String type();

    @JsonProperty
    public abstract boolean eligible();

    @JsonProperty
    public abstract Optional<Set<Parameter>> parameters();

    @JsonProperty
    public abstract WidgetConfigDTO config();


    /**
     * Wraps a null parameter set as Optional.empty(), while title must already be an Optional and
     * never null. config comes before parameters here but after them in the constructor, which
     * follows accessor order.
     */
    public static WidgetSummary create(String id, Optional<String> title, String type, boolean eligible, WidgetConfigDTO config, @Nullable Set<Parameter> parameters) {
        return new AutoValue_WidgetSummary(id, title, type, eligible, Optional.ofNullable(parameters), config);
    }

}
