/*
 * Holds two plugin settings read under the enterprise_failure_handler_ key prefix. The index name
 * prefix defaults to gl-failures and is rejected if blank. The config cache lifetime defaults to
 * five seconds and must be positive.
 */
package org.zennoren.plugins.failure;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import org.graylog2.plugin.PluginConfigBean;

public class EnterpriseFailureHandlerModuleConfig implements PluginConfigBean {
    private static final String PREFIX = "enterprise_failure_handler_";
    public static final String INDEX_PREFIX_CONFIG_KEY = PREFIX + "index_prefix";

    @Documentation("tbd")
    @Parameter(
            value = INDEX_PREFIX_CONFIG_KEY,
            validators = StringNotBlankValidator.class
    )
    private String indexPrefix = "gl-failures";

    @Documentation("tbd")
    @Parameter(
            value = PREFIX + "config_cache_ttl",
            validators = PositiveDurationValidator.class
    )
    private Duration configCacheTll = Duration.seconds(5);

    public String getIndexPrefix() {
        return indexPrefix;
    }

    /**
     * Converts the jadconfig Duration to java.time through nanoseconds so the cache builder can
     * take it directly; the default of five seconds becomes 5,000,000,000 ns.
     */
    public java.time.Duration getConfigCacheTll() {
        return java.time.Duration.ofNanos(this.configCacheTll.toNanoseconds());
    }

}
