/*
 * Plugin configuration bean whose fields jadconfig fills from server settings keyed by the
 * constants below, keeping the field defaults when a key is absent.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import jakarta.inject.Singleton;

import org.graylog2.plugin.PluginConfigBean;

@Singleton
public class InvestigationsConfiguration implements PluginConfigBean {
    /**
     * Every key starts with this prefix, so MESSAGE_INDEX_PREFIX resolves to
     * investigations_message_index_prefix.
     */
    private static final String PREFIX = "investigations_";
    public static final String MESSAGE_INDEX_PREFIX = PREFIX + "message_index_prefix";
    public static final String EVENT_INDEX_PREFIX = PREFIX + "event_index_prefix";
    public static final String EVIDENCE_QUERY_LIMIT = PREFIX + "evidence_query_limit";
    public static final String EVIDENCE_ADD_LIMIT = PREFIX + "evidence_add_limit";

    /**
     * Default for evidenceQueryLimit: 512 events and messages queried when viewing an
     * investigation.
     */
    public static final int DEFAULT_EVIDENCE_LIMIT = 512;
    protected static final int DEFAULT_EVIDENCE_ADD_LIMIT = 2048;

    /**
     * StringNotBlankValidator rejects an empty or whitespace-only value for either index prefix.
     */
    @Documentation("tbd")
    @Parameter(value = MESSAGE_INDEX_PREFIX, validators = StringNotBlankValidator.class)
    private String messageIndexPrefix = "investigation_message_index";

    @Documentation("tbd")
    @Parameter(value = EVENT_INDEX_PREFIX, validators = StringNotBlankValidator.class)
    private String eventIndexPrefix = "investigation_event_index";

    @Documentation(value = "Maximum number of events and messages to query when viewing an investigation", visible = false)
    @Parameter(EVIDENCE_QUERY_LIMIT)
    private int evidenceQueryLimit = DEFAULT_EVIDENCE_LIMIT;

    /**
     * Defaults to DEFAULT_EVIDENCE_ADD_LIMIT, 2048; unlike the query limit, no validator is
     * attached.
     */
    @Documentation(value = "Maximum total number of events that can be written to an investigation", visible = false)
    @Parameter(EVIDENCE_ADD_LIMIT)
    private int evidenceAddLimit = DEFAULT_EVIDENCE_ADD_LIMIT;
}
