/*
 * Turns each HTTP request body into individual messages. The body is read as JSON into
 * BitdefenderPayload, and each string in its events set goes to the input as a separate RawMessage
 * tagged with the sender's address. A body that fails to parse is logged and dropped.
 */
package org.zennoren.enterprise.integrations.bitddefender;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitdefenderMessageSplitter extends SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger LOG = LoggerFactory.getLogger(BitdefenderMessageSplitter.class);

    private final MessageInput input;
    private final ObjectMapper objectMapper;

    public BitdefenderMessageSplitter(MessageInput input, ObjectMapper objectMapper) {
        this.input = input;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
        // Copies exactly the readable bytes, so the array matches the request body without unused
        // buffer capacity.
        final byte[] payloadBytes = new byte[msg.readableBytes()];
        msg.readBytes(payloadBytes);

        final BitdefenderPayload payload;
        try {
            payload = objectMapper.readValue(payloadBytes, BitdefenderPayload.class);
        } catch (Exception e) {
            // The whole request is dropped on a parse error, so none of its events reach the
            // input.
            LOG.error("Failed to parse Bitdefender message. Invalid payload received.", e);
            return;
        }

        payload.events().forEach(event -> {
            // Each event string is encoded with the platform default charset, and the remote
            // socket address is kept as the message source.
            input.processRawMessage(new RawMessage(event.getBytes(Charset.defaultCharset()), (InetSocketAddress) ctx.channel().remoteAddress()));
        });
    }
}
