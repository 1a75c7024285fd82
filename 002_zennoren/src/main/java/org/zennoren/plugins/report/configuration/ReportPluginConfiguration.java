/*
 * Holds the report plugin's server settings, bound by the configuration loader from keys that all
 * start with "report_" and checked by the validator named on each parameter. When a key is absent,
 * the field keeps its initializer as the default. The getters return the fields unchanged, except
 * for the render URI. Two values are injected rather than read from keys, the HTTP configuration
 * and the development-server flag, and both feed only getRenderUri's fallback.
 */
package org.zennoren.plugins.report.configuration;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.validators.InetPortValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.StringNotEmptyValidator;
import com.github.joschi.jadconfig.validators.URIAbsoluteValidator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URI;

import org.graylog2.configuration.HttpConfiguration;
import org.graylog2.plugin.PluginConfigBean;

@SuppressWarnings("FieldMayBeFinal")
public class ReportPluginConfiguration implements PluginConfigBean {

    public static final String CACHE_DIR_NAME = "reports";

    private static final String PREFIX = "report_";

    @Inject
    private HttpConfiguration httpConfiguration;

    @Inject
    @Named("isDevelopmentServer")
    private Boolean isDevelopmentServer;

    /**
     * Has no default: when unset, the getter derives a URI instead. When set, the value must be
     * absolute, so a relative value such as "/render" is rejected.
     */
    @Parameter(value = PREFIX + "render_uri", validator = URIAbsoluteValidator.class)
    @Documentation("tbd")
    private URI renderUri;

    @Parameter(value = PREFIX + "render_engine_port", validator = InetPortValidator.class)
    @Documentation("tbd")
    private Integer renderEnginePort;

    @Parameter(value = PREFIX + "user", validator = StringNotEmptyValidator.class)
    @Documentation("tbd")
    private String user = "graylog-report";

    @Parameter(PREFIX + "disable_sandbox")
    @Documentation("tbd")
    private boolean disableSandbox = false;

    /**
     * Read from report_generation_timeout_seconds. The value must be above zero and defaults to
     * 180, the same default as the print timeout.
     */
    @Parameter(value = PREFIX + "generation_timeout_seconds", validator = PositiveIntegerValidator.class)
    @Documentation("tbd")
    private int generationTimeout = 180;

    @Parameter(value = PREFIX + "print_timeout_seconds", validator = PositiveIntegerValidator.class)
    @Documentation("tbd")
    private int printTimeout = 180;

    /**
     * Read from report_threshold_before_async_generation_seconds. The validator requires a value
     * above zero, and 30 applies when the key is absent.
     */
    @Parameter(value = PREFIX + "threshold_before_async_generation_seconds", validator = PositiveIntegerValidator.class)
    @Documentation("tbd")
    private int thresholdBeforeAsyncGenerationSeconds = 30;

    @Parameter(PREFIX + "accept_insecure_certs")
    @Documentation("tbd")
    private boolean acceptInsecureCerts = false;

    @Parameter(PREFIX + "widget_chunk_size")
    @Documentation("tbd")
    private int widgetChunkSize = 5;

    public int getWidgetChunkSize() {
        return widgetChunkSize;
    }

    /**
     * The fallback applies only when no render URI was configured. A development server gets a
     * fixed local address on port 8080, and any other server gets the HTTP publish URI from the
     * injected HTTP configuration.
     */
    public URI getRenderUri() {
        if(this.renderUri == null) {
            return isDevelopmentServer ? URI.create("http://localhost:8080/") : this.httpConfiguration.getHttpPublishUri();
        } else {
            return renderUri;
        }
    }

    public Integer getRenderEnginePort() {
        return renderEnginePort;
    }

    public String getUser() {
        return user;
    }

    public boolean getDisableSandbox() {
        return disableSandbox;
    }

    public int getGenerationTimeout() {
        return generationTimeout;
    }

    public int getPrintTimeout() {
        return printTimeout;
    }

    public boolean acceptInsecureCerts() {
        return acceptInsecureCerts;
    }

    public int getThresholdBeforeAsyncGenerationSeconds() {
        return thresholdBeforeAsyncGenerationSeconds;
    }
}
