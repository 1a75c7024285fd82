package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The outcome of one script run: a message, and the exit value and captured output when the
 * script ran. Only an exit value of 0 counts as success.
 */
@AutoValue
abstract class ScriptExecutionResult {
    @JsonProperty("message")
    @Nullable
    abstract String message();

    @JsonProperty("exit_value")
    @Nullable
    abstract Integer exitValue();

    @JsonProperty("stdout")
    @Nullable
    abstract String stdout();

    @JsonProperty("stderr")
    @Nullable
    abstract String stderr();

    @JsonIgnore
    boolean success() {
        return exitValue() != null && exitValue() == 0;
    }

    static Builder builder() {
        return new AutoValue_ScriptExecutionResult.Builder();
    }

    @AutoValue.Builder
    abstract static class Builder {
        abstract Builder message(String message);

        abstract Builder exitValue(Integer exitValue);

        abstract Builder stdout(String stdout);

        abstract Builder stderr(String stderr);

        abstract ScriptExecutionResult build();
    }
}
