/*
 * Binds the license manager base URL and the checkout interval from the server settings, each with
 * a default that applies when the setting is absent.
 */
package org.zennoren.plugins.license.drawdown;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.validators.URIAbsoluteValidator;

import java.net.URI;

import org.graylog2.plugin.PluginConfigBean;
import org.joda.time.Duration;

/**
 * Settings of the drawdown license checkout. The license manager is only reached at the URL given
 * here.
 */
public class DrawdownLicenseConfiguration implements PluginConfigBean {
    /**
     * These keys are the setting names; the interval key also serves as the injection name that
     * the checkout periodical asks for.
     */
    public static final String LICENSE_MANAGER_URL = "license_manager_url";
    public static final String LICENSE_MANAGER_CHECKOUT_INTERVAL = "license_manager_checkout_interval";

    /**
     * URIAbsoluteValidator rejects a relative URL, so a value without a scheme is not accepted.
     */
    @Documentation("Base URL of the license manager that signs contract keys and checks out drawdown licenses.")
    @Parameter(value = LICENSE_MANAGER_URL, validators = URIAbsoluteValidator.class)
    private URI licenseManagerUrl = URI.create("https://license-manager.example/");

    @Documentation("How often the active drawdown contract is checked out, reporting the traffic used since the last checkout.")
    @Parameter(value = LICENSE_MANAGER_CHECKOUT_INTERVAL)
    private Duration checkoutInterval = Duration.standardHours(1);

    public URI getLicenseManagerUrl() {
        return licenseManagerUrl;
    }

    public Duration getCheckoutInterval() {
        return checkoutInterval;
    }
}
