/*
 * Record of the two cluster-wide reporting settings, the maximum history size and the message list
 * widget limit, bound to snake_case JSON keys. Both components are boxed, so either may be null,
 * and the explicit accessors repeat the JSON names. create is a plain factory that calls the
 * canonical constructor.
 */
package org.zennoren.plugins.report.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ReportingSystemConfiguration(@JsonProperty("maximum_history_size") Long maximumHistorySize,
                                           @JsonProperty("message_list_widget_limit") Integer messageListWidgetLimit) {
    /**
     * 10 GiB
     */
    public static final long DEFAULT_SIZE = 10L * 1024L * 1024L * 1024L;
    public static final int DEFAULT_MESSAGE_LIST_WIDGET_LIMIT = 1000;

    /**
     * Built from the two defaults: 10737418240 for the history size and 1000 for the widget limit.
     * The L suffixes keep the size multiplication in long arithmetic, where int would overflow
     * past 2147483647.
     */
    public static final ReportingSystemConfiguration DEFAULT_CONFIG = create(DEFAULT_SIZE, DEFAULT_MESSAGE_LIST_WIDGET_LIMIT);

    public static ReportingSystemConfiguration create(@JsonProperty("maximum_history_size") Long maximumHistorySize,
                                                      @JsonProperty("message_list_widget_limit") Integer messageListWidgetLimit) {
        return new ReportingSystemConfiguration(maximumHistorySize, messageListWidgetLimit);
    }

    @JsonProperty("maximum_history_size")
    public Long maximumHistorySize() {
        return maximumHistorySize;
    }

    @JsonProperty("message_list_widget_limit")
    public Integer messageListWidgetLimit() {
        return messageListWidgetLimit;
    }
}
