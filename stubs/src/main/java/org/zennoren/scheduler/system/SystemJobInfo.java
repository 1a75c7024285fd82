// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.system;

import com.fasterxml.jackson.annotation.JsonProperty;

/** What the system jobs list shows of a running system job. */
public record SystemJobInfo(@JsonProperty("type") String type,
                            @JsonProperty("description") String description,
                            @JsonProperty("status_info") String statusInfo,
                            @JsonProperty("is_cancelable") boolean isCancelable,
                            @JsonProperty("reports_progress") boolean reportsProgress) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private String description;
        private String statusInfo;
        private boolean isCancelable;
        private boolean reportsProgress;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder statusInfo(String statusInfo) {
            this.statusInfo = statusInfo;
            return this;
        }

        public Builder isCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder reportsProgress(boolean reportsProgress) {
            this.reportsProgress = reportsProgress;
            return this;
        }

        public SystemJobInfo build() {
            return new SystemJobInfo(type, description, statusInfo, isCancelable, reportsProgress);
        }
    }
}
