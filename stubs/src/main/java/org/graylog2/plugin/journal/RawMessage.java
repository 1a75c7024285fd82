// Stand-in for the host server's raw message: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.journal;

import org.graylog2.plugin.Tools;
import org.joda.time.DateTime;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The bytes an input read, before a codec decodes them. */
public class RawMessage {
    private final byte[] payload;
    private InetSocketAddress remoteAddress;
    private final DateTime timestamp = Tools.nowUTC();
    private final List<SourceNode> sourceNodes = new ArrayList<>();
    private String codecName;
    private long inputMessageSize;
    private org.graylog2.plugin.configuration.Configuration codecConfig;

    public RawMessage(byte[] payload) {
        this(payload, null);
    }

    public RawMessage(byte[] payload, InetSocketAddress remoteAddress) {
        this.payload = payload;
        this.remoteAddress = remoteAddress;
    }

    public byte[] getPayload() {
        return payload;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setRemoteAddress(org.graylog2.plugin.ResolvableInetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress == null ? null : remoteAddress.getInetSocketAddress();
    }

    /** The codec's settings that travel with the message (e.g. from a forwarder). */
    public org.graylog2.plugin.configuration.Configuration getCodecConfig() {
        return codecConfig;
    }

    public void setCodecConfig(org.graylog2.plugin.configuration.Configuration codecConfig) {
        this.codecConfig = codecConfig;
    }

    public void addSourceNode(String inputId, org.graylog2.plugin.system.NodeId nodeId) {
        addSourceNode(inputId, nodeId.getNodeId());
    }

    public List<SourceNode> getSourceNodes() {
        return sourceNodes;
    }

    public void addSourceNode(String inputId, String nodeId) {
        sourceNodes.add(new SourceNode(inputId, nodeId));
    }

    /** The share of the bytes read from the source that this message stands for. */
    public long getInputMessageSize() {
        return inputMessageSize == 0 ? payload.length : inputMessageSize;
    }

    public void setInputMessageSize(long inputMessageSize) {
        this.inputMessageSize = inputMessageSize;
    }

    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public static class SourceNode {
        public final String inputId;
        public final String nodeId;

        public SourceNode(String inputId, String nodeId) {
            this.inputId = inputId;
            this.nodeId = nodeId;
        }
    }
}
