package org.zennoren.enterprise.integrations;

import com.codahale.metrics.MetricRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;

/**
 * An input whose buffer keeps the raw messages handed to it. Its own transport does nothing: a
 * test runs the transport under test against it (pollOnce, or launch(input)).
 */
public final class CollectingInput extends MessageInput {
    public final List<RawMessage> received = new CopyOnWriteArrayList<>();

    private static final Transport NO_TRANSPORT = new Transport() {
        @Override
        public void launch(MessageInput input) {
        }

        @Override
        public void stop() {
        }
    };

    public CollectingInput(Configuration configuration, Codec codec) {
        super(new MetricRegistry(), configuration, NO_TRANSPORT, new LocalMetricRegistry(), codec, null,
                new Descriptor("test input", false, ""), null);
    }

    public CollectingInput launch() throws MisfireException {
        launch(received::add, new InputFailureRecorder());
        return this;
    }
}
