// Stand-in for the host server's CSV file data adapter: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;

/** The host's adapter over a CSV file on disk; here only its configuration is used. */
public final class CSVFileDataAdapter {
    public static final String NAME = "csvfile";

    private CSVFileDataAdapter() {
    }

    /** Where the file is, how it is written and which columns hold keys and values. */
    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("path") String path,
                         @JsonProperty("separator") String separator,
                         @JsonProperty("quotechar") String quotechar,
                         @JsonProperty("key_column") String keyColumn,
                         @JsonProperty("value_column") String valueColumn,
                         @JsonProperty("check_interval") long checkInterval,
                         @JsonProperty("case_insensitive_lookup") boolean caseInsensitiveLookup,
                         @JsonProperty("cidr_lookup") boolean cidrLookup) implements LookupDataAdapterConfiguration {
    }
}
