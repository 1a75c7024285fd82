/*
 * Holds the forwarder service settings, read from the host configuration under keys starting with
 * "forwarder_", with the defaults given on each field. The host name and TLS flag only tell
 * forwarders, through the UI, how to reach the server. The bind address and the two ports decide
 * where the gRPC servers listen.
 */
package org.zennoren.plugins.forwarder;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the forwarder service: where forwarders are told to connect, and where its gRPC
 * servers listen.
 */
public class ForwarderServiceConfiguration implements PluginConfigBean {
    /**
     * Every key below is this prefix plus its own suffix, so configurationPort is read from
     * forwarder_configuration_port.
     */
    private static final String PREFIX = "forwarder_";

    @Parameter(PREFIX + "ui_server_hostname")
    @Documentation("Host name that the UI shows forwarders to connect to.")
    private String uiServerHostname = "localhost";

    @Parameter(PREFIX + "ui_grpc_enable_tls")
    @Documentation("Whether the UI tells forwarders to connect with TLS.")
    private boolean uiGrpcEnableTls = false;

    @Parameter(PREFIX + "bind_address")
    @Documentation("Address the forwarder gRPC servers listen on.")
    private String bindAddress = "127.0.0.1";

    @Parameter(PREFIX + "configuration_port")
    @Documentation("Port of the control (configuration, heartbeat, state) gRPC server; 0 picks a free one.")
    private int configurationPort = 13302;

    @Parameter(PREFIX + "message_transmission_port")
    @Documentation("Port of the message forwarding gRPC server; 0 picks a free one.")
    private int messageTransmissionPort = 13301;

    @Parameter(PREFIX + "user")
    @Documentation("Name of the built-in system user that forwarders act as.")
    private String forwarderUser = "forwarder";

    public String getUiServerHostname() {
        return uiServerHostname;
    }

    public Boolean getUiGrpcEnableTls() {
        return uiGrpcEnableTls;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public int getConfigurationPort() {
        return configurationPort;
    }

    public int getMessageTransmissionPort() {
        return messageTransmissionPort;
    }
}
