// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.fields.providers;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Fills an event field from a template over the source message, e.g. "${source.user}". */
public final class TemplateFieldValueProvider {
    public static final String TYPE_NAME = "template-v1";

    private TemplateFieldValueProvider() {
    }

    /** The template, and whether every value it names must be present for the field to be set. */
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("template") String template,
                         @JsonProperty("require_values") boolean requireValues) {
        public Config {
            type = TYPE_NAME;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String template;
            private boolean requireValues;

            public Builder template(String template) {
                this.template = template;
                return this;
            }

            public Builder requireValues(boolean requireValues) {
                this.requireValues = requireValues;
                return this;
            }

            public Config build() {
                if (template == null) {
                    throw new IllegalStateException("Missing required properties: template");
                }
                return new Config(TYPE_NAME, template, requireValues);
            }
        }
    }
}
