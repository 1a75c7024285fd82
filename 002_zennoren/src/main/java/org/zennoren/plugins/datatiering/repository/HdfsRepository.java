/*
 * Describes an HDFS snapshot repository. Its settings hold uri, path and load_defaults, each only
 * when non-null, followed by every conf entry under a "conf." prefix.
 */
package org.zennoren.plugins.datatiering.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A repository in HDFS at uri and path; conf holds further Hadoop settings, each sent as
 * "conf.&lt;key&gt;".
 */
public record HdfsRepository(@JsonProperty("name") String name,
                             @JsonProperty("uri") String uri,
                             @JsonProperty("path") String path,
                             @JsonProperty("load_defaults") String loadDefaults,
                             @JsonProperty("conf") Map<String, String> conf) implements Repository {
    public static final String TYPE = "hdfs";

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public Map<String, String> settings() {
        // settingsOf returns a mutable LinkedHashMap, which is why the conf entries can be added
        // to it afterwards.
        final Map<String, String> settings = Repository.settingsOf("uri", uri, "path", path, "load_defaults", loadDefaults);
        if (conf != null) {
            // One leading dot is stripped so the prefix is not doubled: both ".dfs.replication"
            // and "dfs.replication" become "conf.dfs.replication". Null conf values are still put.
            conf.forEach((key, value) -> settings.put("conf." + key.replaceFirst("^\\.", ""), value));
        }
        return settings;
    }
}
