/*
 * Plugin configuration read by jadconfig under the parameter names shown. It defaults to a local
 * Trino JDBC URL, user admin and an empty password.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.config;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;

import org.graylog2.plugin.PluginConfigBean;

public class TrinoConnectionConfiguration implements PluginConfigBean {

    @Documentation("tbd")
    @Parameter("trino_service_url")
    private String trinoServiceURL = "jdbc:trino://localhost:8010";

    @Documentation("tbd")
    @Parameter("trino_user")
    private String trinoUser = "admin";

    @Documentation("tbd")
    @Parameter("trino_password")
    private String trinoPassword = "";

    public String trinoServiceURL() {
        return trinoServiceURL;
    }

    public String trinoUser() {
        return trinoUser;
    }

    public String trinoPassword() {
        return trinoPassword;
    }
}
