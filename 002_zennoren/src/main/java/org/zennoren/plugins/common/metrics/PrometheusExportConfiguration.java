package org.zennoren.plugins.common.metrics;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.ValidatorMethod;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.documentation.DocumentationSection;
import com.github.joschi.jadconfig.guava.converters.HostAndPortConverter;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.graylog2.configuration.PathConfiguration;
import org.graylog2.plugin.PluginConfigBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocumentationSection(heading = "Prometheus Export", description = "")
public class PrometheusExportConfiguration extends PathConfiguration implements PluginConfigBean {
    private static final Logger log = LoggerFactory.getLogger(PrometheusExportConfiguration.class);

    /**
     * Used both for the default bind address and as the port filled in when a configured address
     * has none.
     */
    public static int DEFAULT_PROMETHEUS_EXPORT_PORT = 9001;

    @Documentation(
            value = "tbd"
    )
    @Parameter(value = "prometheus_exporting_enabled")
    private boolean prometheusExportingEnabled = false;

    @Documentation(
            value = "tbd"
    )
    @Parameter(value = "prometheus_exporting_tcp_bind_address", converter = CustomHostAndPortConverter.class)
    private HostAndPort prometheusExportingBindAddress = HostAndPort.fromParts("127.0.0.1", DEFAULT_PROMETHEUS_EXPORT_PORT);

    public HostAndPort getPrometheusExportingBindAddress() {
        return prometheusExportingBindAddress;
    }

    /**
     * A literal IP skips the lookup, while a host name must resolve through DNS, so an unknown
     * name fails validation. A null address passes without checks.
     */
    @ValidatorMethod
    public void validateHttpBindAddress() throws ValidationException {
        if (getPrometheusExportingBindAddress() == null) {
            return;
        }
        try {
            final String host = getPrometheusExportingBindAddress().getHost();
            if (!InetAddresses.isInetAddress(host)) {
                InetAddress.getByName(host);
            }
        } catch (IllegalArgumentException | UnknownHostException e) {
            throw new ValidationException(e);
        }
    }

    public static class CustomHostAndPortConverter extends HostAndPortConverter {
        @Override
        public HostAndPort convertFrom(String value) {
            return super.convertFrom(value).requireBracketsForIPv6().withDefaultPort(DEFAULT_PROMETHEUS_EXPORT_PORT) ;
        }
    }
}
