/*
 * Immutable MongoDB entity that pairs a Sigma rule id with the time it was seen, serialized by
 * Jackson under the snake_case keys held in the constants below. The record components and the
 * explicit accessors use the same keys, so reading and writing share one mapping.
 */
package org.zennoren.plugins.securityapp.threatcampaign.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.database.MongoEntity;
import org.joda.time.DateTime;

/**
 * Records when a Sigma rule was seen.
 */
public record SeenRule(@JsonProperty(FIELD_ID) String id,
                       @JsonProperty(SIGMA_RULE_ID) String sigmaRuleId,
                       @JsonProperty(SEEN_AT) DateTime seenAt) implements MongoEntity {
  /**
   * Maps the record id to MongoDB's primary key field, which is what the overriding id() exposes
   * to MongoEntity.
   */
  private static final String FIELD_ID = "_id";
  public static final String SIGMA_RULE_ID = "sigma_rule_id";
  public static final String SEEN_AT = "seen_at";

  @Override
  @JsonProperty(FIELD_ID)
  public String id() {
    return id;
  }
  @JsonProperty(SIGMA_RULE_ID)
  public String sigmaRuleId() {
    return sigmaRuleId;
  }
  @JsonProperty(SEEN_AT)
  public DateTime seenAt() {
    return seenAt;
  }
}
