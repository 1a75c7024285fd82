/*
 * Supplies the server with the one audit event type for data adapter overrides, built from a
 * namespace prefix and returned as an unmodifiable set.
 */
package org.zennoren.plugins.illuminate.audit;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Referenced in {@link org.zennoren.plugins.illuminate.IlluminateModule}.
 */
public class DataAdapterOverrideAuditEventTypes implements PluginAuditEventTypes {

    /**
     * The trailing colon joins the prefix to the action, giving
     * "data_adapter_overrides:data_adapter:override".
     */
    private static final String NAMESPACE = "data_adapter_overrides:";
    public static final String DA_OVERRIDE = NAMESPACE + "data_adapter:override";
    /**
     * Built once when the class initializes. It is wrapped so that callers cannot change the
     * shared set.
     */
    private static final Set<String> EVENTS = Stream.of(
                                                        DA_OVERRIDE)
                                                    .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    @Override
    public Set<String> auditEventTypes() {
        return EVENTS;
    }

}
