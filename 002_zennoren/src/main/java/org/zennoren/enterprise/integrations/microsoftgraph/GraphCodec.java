/*
 * Turns one Microsoft Graph record, parsed as JSON, into a message by supplying JsonEventCodec's
 * hooks for field prefix, summary, source and timestamp. Because sign-ins, directory audits and
 * security alerts share this codec, each hook tries several paths in turn until one is present.
 */
package org.zennoren.enterprise.integrations.microsoftgraph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.common.JsonEventCodec;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.joda.time.DateTime;

/**
 * Decodes one Microsoft Graph record; the client adds its log type as log_content_type.
 */
public class GraphCodec extends JsonEventCodec {
    public static final String NAME = "graph_codec";

    @Inject
    public GraphCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        // The prefix is passed to the base codec for the message fields it builds from the record.
        return "graph_";
    }

    @Override
    protected String summary(JsonNode event) {
        // Uses title, else activityDisplayName, else appDisplayName, else an empty string; a
        // record of type T with only appDisplayName A gives "Microsoft Graph T: A". Java evaluates
        // every fallback argument before the outer call.
        return "Microsoft Graph " + text(event, "/log_content_type", "") + ": " + text(event, "/title", text(event, "/activityDisplayName", text(event, "/appDisplayName", "")));
    }

    @Override
    protected String source(JsonNode event) {
        // Uses the top-level userPrincipalName, then the one under initiatedBy.user, and falls
        // back to "Microsoft Graph".
        return text(event, "/userPrincipalName", text(event, "/initiatedBy/user/userPrincipalName", "Microsoft Graph"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        // has tests only that the field exists, so a record holding activityDateTime with a null
        // value still takes that path and never reaches createdDateTime.
        return time(event, event.has("activityDateTime") ? "/activityDateTime" : "/createdDateTime");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<GraphCodec> {
        @Override
        GraphCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
