/*
 * Holds the report plugin's settings, bound from configuration keys that all start with "report_"
 * and checked by the validator named on each field. The injected HTTP configuration serves only as
 * the fallback for the render URI, while the other getters return the bound value or the field's
 * default.
 */
package org.zennoren.plugins.report.configuration;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.validators.InetPortValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.StringNotEmptyValidator;
import com.github.joschi.jadconfig.validators.URIAbsoluteValidator;

import java.net.URI;

import javax.inject.Inject;

import org.graylog2.configuration.HttpConfiguration;
import org.graylog2.plugin.PluginConfigBean;

public class ReportPluginConfiguration implements PluginConfigBean {
    public static final String CACHE_DIR_NAME = "reports";

    private static final String PREFIX = "report_";

    @Inject
    private HttpConfiguration httpConfiguration;

    /**
     * Must be an absolute URI when set. Left unset, it stays null and the getter substitutes the
     * server's publish URI.
     */
    @Parameter(value = PREFIX + "render_uri", validator = URIAbsoluteValidator.class)
    private URI renderUri;

    /**
     * Has no default, so the getter returns null when the key is absent.
     */
    @Parameter(value = PREFIX + "render_engine_port", validator = InetPortValidator.class)
    private Integer renderEnginePort;

    @Parameter(value = PREFIX + "user", validator = StringNotEmptyValidator.class)
    private String user = "graylog-report";

    @Parameter(PREFIX + "disable_sandbox")
    private boolean disableSandbox = false;

    /**
     * Defaults to 180 seconds, and a configured value must pass the positive-integer check.
     */
    @Parameter(value = PREFIX + "generation_timeout_seconds", validator = PositiveIntegerValidator.class)
    private int generationTimeout = 180;

    @Parameter(PREFIX + "accept_insecure_certs")
    private boolean acceptInsecureCerts = false;

    /**
     * Reads httpConfiguration only when no render URI was configured, so injection must be
     * complete before this is called.
     */
    public URI getRenderUri() {
        return (renderUri == null)? httpConfiguration.getHttpPublishUri() : renderUri;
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

    public boolean acceptInsecureCerts() {
        return acceptInsecureCerts;
    }
}
