/*
 * Picks a single transformer when the handler is built, by matching the configured format name
 * against each injected transformer's getName. On every event not already filtered out, it stores
 * that transformer's text in the event. A transform failure marks the event as filtered out
 * instead of escaping the handler. Config builds the settings form: a dropdown listing every
 * injected transformer, plus the name of the pipeline message field.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventHandler;
import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;

/**
 * The transform stage: makes the text to send from each message with the transformer the output
 * configuration names. A message the transformer fails on is dropped (and acknowledged by the
 * sender stage), so it does not stop the output.
 */
public class TransformHandler implements EventHandler<SenderEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(TransformHandler.class);
    public static final String CK_OUTPUT_FORMAT = "output_format";
    /**
     * JSON is used when the output configuration leaves the format unset.
     */
    public static final String DEFAULT_OUTPUT_FORMAT = JSONTransformer.NAME;

    private final Configuration configuration;
    private final AbstractOutputTransformer transformer;

    @Inject
    public TransformHandler(@Assisted Configuration configuration, Set<AbstractOutputTransformer> transformers) {
        this.configuration = configuration;
        final String format = configuration.getString(CK_OUTPUT_FORMAT, DEFAULT_OUTPUT_FORMAT);
        // The first transformer whose name matches is used. An unknown name makes construction
        // fail with IllegalArgumentException, so a bad format shows up when the handler is built
        // rather than on each message.
        this.transformer = transformers.stream().filter(t -> t.getName().equals(format)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown output format [" + format + "]"));
    }

    @Override
    public void onEvent(SenderEvent event, long sequence, boolean endOfBatch) {
        // Skips events an earlier stage already marked, such as those PipelineHandler filters for
        // a null message, so the transformer never gets a null message from that path.
        if (event.getFilterOut()) {
            return;
        }
        try {
            // The configuration is passed through so transformers such as the pipeline one can
            // read their own keys.
            event.setOutputString(transformer.transform(event.getMessage(), configuration));
        } catch (Exception e) {
            LOG.error("Couldn't transform message [{}] with [{}], dropping it", event.getMessage(), transformer.getName(), e);
            // Marking the event as filtered instead of rethrowing lets the handler go on with the
            // next events.
            event.setFilterOut(true);
        }
    }

    /** The output format, one of the transformers, and the field the pipeline message format sends. */
    public static class Config extends AbstractOutputTransformer.Config {
        private final Set<AbstractOutputTransformer> transformers;

        @Inject
        public Config(Set<AbstractOutputTransformer> transformers) {
            this.transformers = transformers;
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = super.getRequestedConfiguration();
            final Map<String, String> formats = new LinkedHashMap<>();
            // A LinkedHashMap keeps the order in which the set yields the transformers. Names are
            // the keys, so two transformers with the same name would end up as one entry.
            transformers.forEach(t -> formats.put(t.getName(), t.getHumanName()));
            cr.addField(new DropdownField(CK_OUTPUT_FORMAT, "Output format", DEFAULT_OUTPUT_FORMAT, formats,
                    "How each message is turned into the text that is sent", ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new TextField(PipelineMessageTransformer.CK_PIPELINE_MESSAGE_FIELD, "Pipeline message field",
                    PipelineMessageTransformer.DEFAULT_PIPELINE_MESSAGE_FIELD,
                    "The message field a pipeline rule fills with the text to send (for the pipeline message format)",
                    ConfigurationField.Optional.OPTIONAL));
            return cr;
        }
    }
}
