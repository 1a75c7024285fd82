/*
 * Reports the outcome of testing a team sync configuration, serialized under the keys success,
 * message, errors and result. The factory methods set the flag and message on a builder that
 * already holds an empty error list and an empty result map, so a success carries no errors and a
 * failure carries no result.
 */
package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The outcome of testing a team sync configuration: success, a message, the errors, and what the
 * test found (for example the groups under "groups").
 */
@AutoValue
public abstract class TeamSyncBackendTestResult {
    @JsonProperty("success")
    public abstract boolean isSuccess();

    @JsonProperty("message")
    public abstract String message();

    @JsonProperty("errors")
    public abstract ImmutableList<String> errors();

    @JsonProperty("result")
    public abstract ImmutableMap<String, Object> result();

    /**
     * The two defaults let each factory set only its own collection; without them build would
     * reject the one left unset.
     */
    public static Builder builder() {
        return new AutoValue_TeamSyncBackendTestResult.Builder()
                .errors(Collections.emptyList())
                .result(Collections.emptyMap());
    }

    public static TeamSyncBackendTestResult createSuccess(String message, Map<String, Object> result) {
        return builder().isSuccess(true).message(message).result(result).build();
    }

    public static TeamSyncBackendTestResult createFailure(String message, List<String> errors) {
        return builder().isSuccess(false).message(message).errors(errors).build();
    }

    /**
     * Shortcut for a failure with an empty error list, which leaves the message as the only
     * explanation.
     */
    public static TeamSyncBackendTestResult createFailure(String message) {
        return createFailure(message, Collections.emptyList());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder isSuccess(boolean isSuccess);

        public abstract Builder message(String message);

        public abstract Builder errors(List<String> errors);

        public abstract Builder result(Map<String, Object> result);

        public abstract TeamSyncBackendTestResult build();
    }
}
