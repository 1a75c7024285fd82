/*
 * Declares two bootstrap settings, off and on by default; their names match EnterprisePlugin's
 * @Named injections.
 */
package org.zennoren.plugins.enterprise;

import com.github.joschi.jadconfig.Parameter;

import org.graylog2.plugin.PluginBootstrapConfig;

public class EnterprisePluginBootstrapConfig implements PluginBootstrapConfig {

    @Parameter("data_warehouse_enabled")
    private boolean dataWarehouseEnabled = false;

    @Parameter("report_check_binaries_on_startup")
    private boolean reportCheckBinariesOnStartup = true;
}
