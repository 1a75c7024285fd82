/*
 * Read-only view of a Sigma rule's common metadata, shared by detection and correlation rules.
 * Jackson builds instances through SigmaRuleDeserializer.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDeserializer;
import org.joda.time.DateTime;

@JsonDeserialize(using = SigmaRuleDeserializer.class)
public interface SigmaRule {
    /**
     * These constants are the YAML keys of a rule. SigmaRuleParser uses them both for the JSON
     * property names below and for the key lookups and messages in its validation.
     */
    String FIELD_TYPE = "type";
    String FIELD_TITLE = "title";
    String FIELD_ID = "id";
    String FIELD_NAME = "name";
    String FIELD_STATUS = "status";
    String FIELD_DESCRIPTION = "description";
    String FIELD_AUTHOR = "author";
    String FIELD_DATE = "date";
    String FIELD_REFERENCES = "references";
    String FIELD_MODIFIED = "modified";
    String FIELD_FALSE_POSITIVES = "falsepositives";
    String FIELD_LEVEL = "level";
    String FIELD_TAGS = "tags";

    @JsonProperty(FIELD_TYPE)
    String type();

    @JsonProperty(FIELD_TITLE)
    String title();

    @JsonProperty(FIELD_ID)
    @Nullable
    String id();

    @JsonProperty(FIELD_NAME)
    @Nullable
    String name();

    @JsonProperty(FIELD_STATUS)
    @Nullable
    Status status();

    @JsonProperty(FIELD_DESCRIPTION)
    @Nullable
    String description();

    @JsonProperty(FIELD_AUTHOR)
    @Nullable
    String author();

    @JsonProperty(FIELD_REFERENCES)
    @Nullable
    List<String> references();

    /**
     * Joda DateTime values; SigmaRuleParser.parseDate accepts the date text as "yyyy/MM/dd" or
     * "yyyy-MM-dd".
     */
    @JsonProperty(FIELD_DATE)
    @Nullable
    DateTime date();

    @JsonProperty(FIELD_MODIFIED)
    @Nullable
    DateTime modified();

    @JsonProperty(FIELD_FALSE_POSITIVES)
    @Nullable
    List<String> falsePositives();

    /**
     * Level and Status are the enums in this package; Status reads its text case-insensitively.
     */
    @JsonProperty(FIELD_LEVEL)
    @Nullable
    Level level();

    @JsonProperty(FIELD_TAGS)
    @Nullable
    List<String> tags();

}
