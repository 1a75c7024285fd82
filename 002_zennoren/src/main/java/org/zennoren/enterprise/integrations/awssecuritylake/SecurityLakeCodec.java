/*
 * Turns one OCSF record from Amazon Security Lake into a message by filling in the hooks
 * JsonEventCodec asks for: a field prefix, a summary line, a source and a timestamp. Each is read
 * from the record's JSON by pointer paths. Factory and Config let the input framework create the
 * codec from an input's configuration.
 */
package org.zennoren.enterprise.integrations.awssecuritylake;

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
 * Decodes one OCSF record of Amazon Security Lake.
 */
public class SecurityLakeCodec extends JsonEventCodec {
    public static final String NAME = "AWSSecurityLakeCodec";

    @Inject
    public SecurityLakeCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration, objectMapper, messageFactory);
    }

    @Override
    protected String fieldPrefix() {
        // Prefix handed to JsonEventCodec, marking the fields taken from the record as OCSF ones.
        return "ocsf_";
    }

    @Override
    protected String summary(JsonNode event) {
        // Each text() call's third argument is given as its fallback. The summary therefore uses
        // class_name or "event", then activity_name with type_name behind it and an empty string
        // last. With class_name "Authentication" and only type_name "Logon", the result is
        // "Security Lake Authentication: Logon".
        return "Security Lake " + text(event, "/class_name", "event") + ": " + text(event, "/activity_name", text(event, "/type_name", ""));
    }

    @Override
    protected String source(JsonNode event) {
        // Source falls to the cloud account uid, then to a fixed label, when the product name is
        // absent.
        return text(event, "/metadata/product/name", text(event, "/cloud/account/uid", "AWS Security Lake"));
    }

    @Override
    protected DateTime timestamp(JsonNode event) {
        return time(event, "/time");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<SecurityLakeCodec> {
        @Override
        SecurityLakeCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends JsonEventCodec.Config {
    }
}
