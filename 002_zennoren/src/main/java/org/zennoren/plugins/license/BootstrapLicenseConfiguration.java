/*
 * Declares two configuration settings, bound by the names held in the constants, for license
 * tokens that the documentation text says are installed on first startup. The security entry's
 * text points readers to the enterprise entry for its caveat about fresh instances.
 */
package org.zennoren.plugins.license;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;

import org.graylog2.plugin.PluginConfigBean;

public class BootstrapLicenseConfiguration implements PluginConfigBean {
    public static final String BOOTSTRAP_ENTERPRISE_LICENSE = "bootstrap_enterprise_license";
    public static final String BOOTSTRAP_SECURITY_LICENSE = "bootstrap_security_license";

    /**
     * The constant doubles as the parameter name, so code referring to this setting can reuse it
     * instead of repeating the string.
     */
    @Parameter(value = BOOTSTRAP_ENTERPRISE_LICENSE)
    @Documentation(visible = false,
                   value = "An Enterprise license JWT to install automatically on first startup. " +
                           "The cluster ID is derived from the license, so this is meant for fresh instances only.")
    private String bootstrapEnterpriseLicense;

    @Parameter(value = BOOTSTRAP_SECURITY_LICENSE)
    @Documentation(visible = false,
                   value = "A Security license JWT to install automatically on first startup. " +
                           "See " + BOOTSTRAP_ENTERPRISE_LICENSE + " for details.")
    private String bootstrapSecurityLicense;
}
