/*
 * Holds four boolean startup settings that JadConfig fills from parameters with the same names.
 * EnterprisePlugin injects values named identically. By default both data lake switches and the
 * report binary check are on, and forwarder autostart is off.
 */
package org.zennoren.plugins.enterprise;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;

import org.graylog2.plugin.PluginBootstrapConfig;

// config used to initialize the enterprise plugin
public class EnterprisePluginBootstrapConfig implements PluginBootstrapConfig {

    @Parameter("data_lake_enabled")
    @Documentation("tbd")
    private boolean dataLakeEnabled = true;

    @Parameter("internal_data_lake_enabled")
    @Documentation("tbd")
    private boolean internalDataLakeEnabled = true;

    @Parameter("report_check_binaries_on_startup")
    @Documentation("tbd")
    private boolean reportCheckBinariesOnStartup = true;

    @Parameter("forwarder_service_autostart")
    @Documentation("tbd")
    private boolean forwarderServiceAutostart = false;

}
