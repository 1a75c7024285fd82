/*
 * Lists the Log4j appenders attached directly to the configured audit logger. It returns a map
 * from each appender name to its class under "type" and, for rolling file appenders, the file name
 * under "file_name". An empty map is returned when the logger name is null or empty, or when no
 * logger configuration carries exactly that name.
 */
package org.zennoren.plugins.auditlog.log4j;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class Log4jConfig {
    private final String auditlogLog4jLoggerName;

    @Inject
    public Log4jConfig(@Named("auditlog_log4j_logger_name") String auditlogLog4jLoggerName) {
        this.auditlogLog4jLoggerName = auditlogLog4jLoggerName;
    }

    public Map<String, Map<String, Object>> getAppenders() {
        // Returns before touching Log4j at all.
        if (Strings.isNullOrEmpty(auditlogLog4jLoggerName)) {
            return Collections.emptyMap();
        }

        // The cast assumes the Log4j core implementation is the active logging backend.
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        final Configuration configuration = context.getConfiguration();

        // getLoggerConfig may fall back to a parent config, so require an exact name match
        final LoggerConfig loggerConfig = configuration.getLoggerConfig(auditlogLog4jLoggerName);
        if (!loggerConfig.getName().equals(auditlogLog4jLoggerName)) {
            return Collections.emptyMap();
        }

        final ImmutableMap.Builder<String, Map<String, Object>> appenders = ImmutableMap.builder();

        // Only references declared on this logger config are read; appenders it inherits from
        // parent loggers are not listed.
        for (final AppenderRef ref : loggerConfig.getAppenderRefs()) {
            final Appender appender = configuration.getAppender(ref.getRef());
            final ImmutableMap.Builder<String, Object> appenderConfig = ImmutableMap.builder();
            appenderConfig.put("type", appender.getClass());

            if (appender instanceof RollingFileAppender) {
                final RollingFileAppender rfa = (RollingFileAppender) appender;
                appenderConfig.put("file_name", rfa.getFileName());
            }

            // ImmutableMap's builder rejects duplicate keys at build time, so two references
            // resolving to the same appender name would make build() throw.
            appenders.put(appender.getName(), appenderConfig.build());
        }

        return appenders.build();
    }
}
