/*
 * Immutable entry of a collector's log file list, deserialized by Jackson through create.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

/** A file or directory that a collector reads logs from. */
@AutoValue
public abstract class CollectorLogFile {
    @JsonProperty("path")
    public abstract String path();

    @JsonProperty("mod_time")
    public abstract DateTime modTime();

    /**
     * size and isDir are primitives, so under Jackson's default settings a missing key gives 0 or
     * false, while a missing path or mod_time makes create fail.
     */
    @JsonProperty("size")
    public abstract long size();

    @JsonProperty("is_dir")
    public abstract boolean isDir();

    @JsonCreator
    public static CollectorLogFile create(@JsonProperty("path") String path,
                                          @JsonProperty("mod_time") DateTime modTime,
                                          @JsonProperty("size") long size,
                                          @JsonProperty("is_dir") boolean isDir) {
        return new AutoValue_CollectorLogFile(path, modTime, size, isDir);
    }
}
