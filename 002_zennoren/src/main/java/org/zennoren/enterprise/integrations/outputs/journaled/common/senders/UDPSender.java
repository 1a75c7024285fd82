/*
 * Sends each transformed message as a single UDP datagram to a host and port fixed when the sender
 * is built. It uses one DatagramSocket, opened in the constructor and closed on shutdown. doSend
 * encodes the output string as UTF-8 and acknowledges the message as soon as send returns. Config
 * adds the destination host and port fields to the settings shared by all senders.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.common.base.Strings;
import com.google.inject.assistedinject.Assisted;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;

/**
 * Sends each message as one UDP datagram. UDP has no delivery receipt, so a message is acknowledged
 * once the datagram is handed to the network; a failure to send leaves it unacknowledged.
 */
@Named("sender")
public class UDPSender extends AbstractOutputSender {
    private static final Logger LOG = LoggerFactory.getLogger(UDPSender.class);
    /**
     * Package-visible configuration keys for the destination; the constructor and Config use the
     * same defaults.
     */
    static final String CK_SERVER = "udp_output_server";
    static final String CK_PORT = "udp_output_port";

    private final InetSocketAddress destination;
    private final DatagramSocket socket;

    @Inject
    public UDPSender(@Assisted Configuration configuration, @Assisted Output output) throws SocketException {
        super(configuration, output);
        this.destination = new InetSocketAddress(configuration.getString(CK_SERVER, "127.0.0.1"), configuration.getInt(CK_PORT, 514));
        // The socket is unbound and gets a local ephemeral port. If it cannot be opened, the
        // SocketException fails construction of the sender.
        this.socket = new DatagramSocket();
    }

    @Override
    public void doSend(GraylogMessageEvent event, SenderEventAcknowledger acknowledger) throws Exception {
        // A null output string becomes a zero-length datagram instead of a NullPointerException.
        // The byte count is in UTF-8 bytes, not characters; for example, "héllo" is six bytes
        // because é takes two.
        final byte[] bytes = Strings.nullToEmpty(event.getOutputString()).getBytes(StandardCharsets.UTF_8);
        LOG.trace("Sending {} bytes to {}", bytes.length, destination);
        // If send throws, the exception leaves doSend before the ack line, so this message's
        // journal entry is not acknowledged.
        socket.send(new DatagramPacket(bytes, bytes.length, destination));
        acknowledger.ack();
    }

    @Override
    protected void doShutdown() {
        // After close, any further send on this socket throws.
        socket.close();
    }

    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = super.getRequestedConfiguration();
            cr.addField(new TextField(CK_SERVER, "Destination Hostname/IP", "127.0.0.1",
                    "Hostname/IP address to send data to", ConfigurationField.Optional.NOT_OPTIONAL));
            // IS_PORT_NUMBER makes the form accept only valid port numbers; 514 matches the
            // constructor default.
            cr.addField(new NumberField(CK_PORT, "Destination Port", 514, "Port to send data to",
                    ConfigurationField.Optional.NOT_OPTIONAL, NumberField.Attribute.IS_PORT_NUMBER));
            return cr;
        }
    }
}
