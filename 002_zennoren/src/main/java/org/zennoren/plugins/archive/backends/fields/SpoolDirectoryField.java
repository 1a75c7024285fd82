/*
 * Declares a required spool directory string under the spool_directory JSON key and a builder
 * setter for it; the default path constant is only declared here and is not applied by this
 * interface.
 */
package org.zennoren.plugins.archive.backends.fields;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface SpoolDirectoryField {
    String FIELD_SPOOL_DIRECTORY = "spool_directory";

    String DEFAULT_SPOOL_DIR = "/tmp/graylog-archive-spool";

    @JsonProperty(FIELD_SPOOL_DIRECTORY)
    String spoolDirectory();

    interface SpoolDirectoryBuilder<T> {
        @JsonProperty(FIELD_SPOOL_DIRECTORY)
        T spoolDirectory(String spoolDirectory);
    }
}
