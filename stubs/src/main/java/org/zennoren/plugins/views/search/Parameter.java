// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A parameter a search declares ($name$ in its queries), and the value bound to it. */
public record Parameter(@JsonProperty("name") String name,
                        @JsonProperty("title") String title,
                        @JsonProperty("description") String description,
                        @JsonProperty("data_type") String dataType,
                        @JsonProperty("optional") boolean optional,
                        @JsonProperty("binding") Binding binding) {

    public Parameter(String name, String title, String description, String dataType, boolean optional) {
        this(name, title, description, dataType, optional, null);
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({@JsonSubTypes.Type(value = ValueBinding.class, name = ValueBinding.NAME)})
    public interface Binding {
        /** The binding's type name, under which the host keeps the handler that resolves it. */
        String type();
    }

    /** Resolves a binding of one type to the value that takes the parameter's place in a query. */
    public interface BindingHandler {
        Object resolve(Binding binding, Parameter parameter);
    }

    /** A fixed value. */
    public record ValueBinding(@JsonProperty("value") Object value) implements Binding {
        public static final String NAME = "value";

        @Override
        public String type() {
            return NAME;
        }
    }
}
