/*
 * Defines six audit event types for bundle management and processing restarts, each made of the
 * namespace prefix plus an action, for example "illuminate_bundle_management:bundle:upload".
 */
package org.zennoren.plugins.illuminate.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Referenced in {@link org.zennoren.plugins.illuminate.IlluminateModule}.
 */
public class IlluminateBundleManagementAuditEventTypes implements PluginAuditEventTypes {

    private static final String NAMESPACE = "illuminate_bundle_management:";
    public static final String BUNDLE_UPLOAD = NAMESPACE + "bundle:upload";
    public static final String BUNDLE_DOWNLOAD = NAMESPACE + "bundle:download";
    public static final String BUNDLE_DELETE = NAMESPACE + "bundle:delete";
    public static final String BUNDLE_ENABLE = NAMESPACE + "bundle:enable";
    public static final String BUNDLE_INSTALL = NAMESPACE + "bundle:install";
    public static final String PROCESSING_RESTART = NAMESPACE + "processing:restart";

    @Override
    public Set<String> auditEventTypes() {
        // Builds a new immutable set on every call. ImmutableSet.of would silently drop
        // duplicates, but all six constants are distinct, so the set has six entries.
        return ImmutableSet.of(
                BUNDLE_UPLOAD,
                BUNDLE_DOWNLOAD,
                BUNDLE_DELETE,
                BUNDLE_ENABLE,
                BUNDLE_INSTALL,
                PROCESSING_RESTART);
    }
}
