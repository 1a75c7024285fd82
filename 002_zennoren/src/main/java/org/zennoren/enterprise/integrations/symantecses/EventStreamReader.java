/*
 * Runnable that opens the export stream anew on each run. It gets a token, opens the stream by its
 * ID and hands each non-blank line to the input as a raw UTF-8 message. The loop ends at the end
 * of the stream or once the shared flag is set. Any exception from login, opening or reading goes
 * to the input's failure recorder instead of propagating, which keeps a fixed-delay scheduler from
 * cancelling later runs.
 */
package org.zennoren.enterprise.integrations.symantecses;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zennoren.enterprise.integrations.symantecses.external.SymantecSESClient;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.journal.RawMessage;

/**
 * Reads the event export stream line by line and hands each event to the input, until the
 * stream ends or a shutdown is requested; the transport runs it again after a pause.
 */
public class EventStreamReader implements Runnable {
    private final MessageInput input;
    private final SymantecSESClient client;
    private final String streamId;
    /**
     * Set by the stopping thread and read by the reading thread, hence atomic. It is never
     * cleared, so once set, each later run opens the stream and leaves the loop before reading a
     * line.
     */
    private final AtomicBoolean shutdownRequested = new AtomicBoolean(false);

    @Inject
    public EventStreamReader(@Assisted MessageInput input, @Assisted SymantecSESClient client, @Assisted String streamId) {
        this.input = input;
        this.client = client;
        this.streamId = streamId;
    }

    public void setShutdownRequested() {
        shutdownRequested.set(true);
    }

    @Override
    public void run() {
        try (InputStream stream = client.openStream(client.login(), streamId);
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while (!shutdownRequested.get() && (line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    input.processRawMessage(new RawMessage(line.getBytes(StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            input.getFailureRecorder().setFailing(getClass(), "Reading the Symantec SES event stream failed: " + e.getMessage(), e);
        }
    }

    public interface Factory {
        EventStreamReader create(MessageInput input, SymantecSESClient client, String streamId);
    }
}
