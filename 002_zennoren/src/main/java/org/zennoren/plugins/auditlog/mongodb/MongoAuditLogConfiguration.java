/*
 * Settings bean for the MongoDB appender, read under the "auditlog_mongodb_" prefix. Its parameter
 * names match the @Named values that the appender, the periodical and the REST resource inject.
 */
package org.zennoren.plugins.auditlog.mongodb;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the MongoDB appender: on or off, its collection, and how long entries are kept
 * (0: for ever).
 */
public class MongoAuditLogConfiguration implements PluginConfigBean {
    private static final String PREFIX = "auditlog_mongodb_";

    @Documentation("Write audit log entries to MongoDB")
    @Parameter(PREFIX + "enabled")
    private boolean enabled = true;

    @Documentation("The MongoDB collection of the audit log")
    @Parameter(value = PREFIX + "collection_name", validators = StringNotBlankValidator.class)
    private String collectionName = "audit_log";

    @Documentation("How long entries are kept; 0 keeps them for ever")
    @Parameter(PREFIX + "keep_entries")
    private Duration keepEntries = Duration.days(0);

    public boolean isEnabled() {
        return enabled;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public Duration getKeepEntries() {
        return keepEntries;
    }
}
