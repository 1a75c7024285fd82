package org.zennoren.plugins.auditlog.formatter;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import java.util.function.BiFunction;

/**
 * How the audit events of one object are formatted: the object URN template, the message template
 * of each action, the JSON paths (or resolvers) that give the attributes, and the templates that
 * some attributes are rendered through.
 */
@AutoValue
public abstract class FormatDescriptor {
    /** Reads the top-level field of the event context named like the attribute. */
    private static final BiFunction<String, JsonNode, String> FROM_KEY = (key, jsonNode) -> jsonNode.path(key).asText(null);

    public abstract String object();

    public abstract ImmutableMap<String, String> actions();

    public abstract ImmutableListMultimap<String, String> attributeJsonPaths();

    public abstract ImmutableMap<String, BiFunction<String, JsonNode, String>> attributeResolvers();

    public abstract ImmutableMap<String, String> attributeTemplates();

    public static Builder buildObject(String object) {
        return new AutoValue_FormatDescriptor.Builder().object(object);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder object(String object);

        abstract ImmutableMap.Builder<String, String> actionsBuilder();

        abstract ImmutableListMultimap.Builder<String, String> attributeJsonPathsBuilder();

        abstract ImmutableMap.Builder<String, BiFunction<String, JsonNode, String>> attributeResolversBuilder();

        abstract ImmutableMap.Builder<String, String> attributeTemplatesBuilder();

        public Builder addAction(String action, String messageTemplate) {
            actionsBuilder().put(action, messageTemplate);
            return this;
        }

        /** The attribute's value is read from the first of these JSON paths that gives one, later paths winning. */
        public Builder addAttribute(String attribute, String... jsonPaths) {
            attributeJsonPathsBuilder().putAll(attribute, jsonPaths);
            return this;
        }

        /** The attribute's value is the context's top-level field of the same name. */
        public Builder addAttributeFromKey(String attribute) {
            attributeResolversBuilder().put(attribute, FROM_KEY);
            return this;
        }

        /** As addAttribute, and the value is rendered through the template as ${value}. */
        public Builder addAttributeTemplate(String attribute, String template, String... jsonPaths) {
            attributeTemplatesBuilder().put(attribute, template);
            return addAttribute(attribute, jsonPaths);
        }

        public abstract FormatDescriptor build();
    }
}
