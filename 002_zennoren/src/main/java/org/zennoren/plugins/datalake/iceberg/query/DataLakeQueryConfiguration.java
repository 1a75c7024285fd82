/*
 * Binds the data_lake_preview_query_timeout setting, parsed as a java.time.Duration by
 * JavaDurationConverter, with a default of four hours; the query service injects a Duration under
 * the same name as its default timeout.
 */
package org.zennoren.plugins.datalake.iceberg.query;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;

import java.time.Duration;

import org.graylog2.configuration.converters.JavaDurationConverter;
import org.graylog2.plugin.PluginConfigBean;

public class DataLakeQueryConfiguration implements PluginConfigBean {
    @Documentation("tbd")
    @Parameter(value = "data_lake_preview_query_timeout", converter = JavaDurationConverter.class)
    private Duration dataLakePreviewQueryTimeout = Duration.ofHours(4);

    public Duration getDataLakePreviewQueryTimeout() {
        return dataLakePreviewQueryTimeout;
    }
}
