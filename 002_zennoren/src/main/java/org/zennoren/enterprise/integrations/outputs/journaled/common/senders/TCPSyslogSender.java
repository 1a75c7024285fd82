/*
 * Prefixes each outgoing message with a syslog header: the priority in angle brackets, the
 * version, then six nil fields. It then hands the message to the parent TCP sender, which frames
 * it by the configured delimiter and puts it on the sender queue. Facility and severity are read
 * once at construction, from keys that the nested Config offers as dropdowns. Connection setup,
 * TLS and reconnect handling are inherited unchanged.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Map;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;
import org.zennoren.enterprise.integrations.outputs.journaled.common.util.OutputFailureHandler;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPSyslogSender extends TCPSender {

    private static final Logger LOG = LoggerFactory.getLogger(TCPSender.class);

    /**
     * Both values are stored as strings because the dropdown options are keyed by string; they are
     * parsed to int in the constructor.
     */
    private static final String CK_SYSLOG_FACILITY = "output_syslog_facility";
    private static final String CK_SYSLOG_SEVERITY = "output_syslog_severity";

    /**
     * A single hyphen marks a header field as empty, so every optional field below takes exactly
     * this one character.
     */
    private static final String NILVALUE = "-";
    private static final String SP = " ";

    private final int facility;
    private final int severity;
    private final int version;

    @Inject
    public TCPSyslogSender(@Assisted Configuration configuration,
                           @Assisted Output output,
                           OutputFailureHandler failureHandler) throws Exception {

        super(configuration, output, failureHandler);

        // Integer.parseInt throws NumberFormatException on a non-numeric stored value, so
        // construction fails rather than sending with a bad priority. The defaults are facility 16
        // and severity 6.
        facility = Integer.parseInt(configuration.getString(CK_SYSLOG_FACILITY, "16"));
        severity = Integer.parseInt(configuration.getString(CK_SYSLOG_SEVERITY, "6"));

        // version is always 1
        version = 1;
    }

    @Override
    public void doSend(GraylogMessageEvent event, SenderEventAcknowledger acknowledger) throws InterruptedException {
        LOG.trace("Adding Syslog header to outgoing message");

        String msg = event.getOutputString();

        // With the dropdown ranges, facility 0 to 23 and severity 0 to 7, the priority spans 0 to
        // 191. For example, the defaults 16 and 6 give 8 * 16 + 6 = 134, so the header starts
        // "<134>1 ".
        int prival = 8 * facility + severity;
        StringBuffer syslogMessage = new StringBuffer();
        syslogMessage.append("<").append(prival).append(">");
        syslogMessage.append(version).append(SP);
        // Six nil fields follow the version, each followed by a space. A message "hello" with
        // default settings becomes "<134>1 - - - - - - hello".
        syslogMessage.append(NILVALUE).append(SP); // timestamp
        syslogMessage.append(NILVALUE).append(SP); // hostname
        syslogMessage.append(NILVALUE).append(SP); // app-name
        syslogMessage.append(NILVALUE).append(SP); // procid
        syslogMessage.append(NILVALUE).append(SP); // msgid
        syslogMessage.append(NILVALUE).append(SP); // structured-data
        syslogMessage.append(msg);

        // The event itself is changed, so the parent's doSend reads the header plus the body. With
        // octet counting, the byte count therefore covers the header too. "<134>1 - - - - - -
        // hello" is 24 bytes and is sent as "24 <134>1 - - - - - - hello".
        event.setOutputString(syslogMessage.toString());

        super.doSend(event, acknowledger);
    }

    /**
     * Adds the two syslog dropdowns after every field the TCP sender configuration already
     * requests, so one form covers both the connection and the header.
     */
    public static class Config extends TCPSender.Config{
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            ConfigurationRequest cr = super.getRequestedConfiguration();
            cr.addField(
                    new DropdownField(
                            CK_SYSLOG_FACILITY,
                            "Syslog Facility",
                            "16",
                            syslogFacilities(),
                            "",
                            ConfigurationField.Optional.NOT_OPTIONAL)
            );
            cr.addField(
                    new DropdownField(
                            CK_SYSLOG_SEVERITY,
                            "Syslog Severity",
                            "6",
                            syslogSeverities(),
                            "",
                            ConfigurationField.Optional.NOT_OPTIONAL)
            );

            return cr;
        }

        /**
         * Keys are the numeric codes as strings, matching the stored value the constructor parses;
         * labels repeat the code before its description.
         */
        private Map<String, String> syslogFacilities() {
            Map<String, String> syslogFacilities = Maps.newHashMap();
            syslogFacilities.put("0", "0 - kernel messages");
            syslogFacilities.put("1", "1 - user-level messages");
            syslogFacilities.put("2", "2 - mail system");
            syslogFacilities.put("3", "3 - system daemons");
            syslogFacilities.put("4", "4 - security/authorization messages");
            syslogFacilities.put("5", "5 - messages generated internally by syslogd");
            syslogFacilities.put("6", "6 - line printer subsystem");
            syslogFacilities.put("7", "7 - network news subsystem");
            syslogFacilities.put("8", "8 - UUCP subsystem");
            syslogFacilities.put("9", "9 - clock daemon");
            syslogFacilities.put("10", "10 - security/authorization messages");
            syslogFacilities.put("11", "11 - FTP daemon");
            syslogFacilities.put("12", "12 - NTP subsystem");
            syslogFacilities.put("13", "13 - log audit");
            syslogFacilities.put("14", "14 - log alert");
            syslogFacilities.put("15", "15 - clock daemon (note 2)");
            syslogFacilities.put("16", "16 - local use 0  (local0)");
            syslogFacilities.put("17", "17 - local use 1  (local1)");
            syslogFacilities.put("18", "18 - local use 2  (local2)");
            syslogFacilities.put("19", "19 - local use 3  (local3)");
            syslogFacilities.put("20", "20 - local use 4  (local4)");
            syslogFacilities.put("21", "21 - local use 5  (local5)");
            syslogFacilities.put("22", "22 - local use 6  (local6)");
            syslogFacilities.put("23", "23 - local use 7  (local7)");
            return syslogFacilities;
        }

        /**
         * Only codes 0 through 7 are offered, so multiplying the facility by 8 can never let the
         * severity spill into the next facility.
         */
        private Map<String, String> syslogSeverities() {
            Map<String, String> syslogSeverities = Maps.newHashMap();
            syslogSeverities.put("0", "0 - Emergency: system is unusable");
            syslogSeverities.put("1", "1 - Alert: action must be taken immediately");
            syslogSeverities.put("2", "2 = Critical: critical conditions");
            syslogSeverities.put("3", "3 - Error: error conditions");
            syslogSeverities.put("4", "4 - Warning: warning conditions");
            syslogSeverities.put("5", "5 - Notice: normal but significant condition");
            syslogSeverities.put("6", "6 - Informational: informational messages");
            syslogSeverities.put("7", "7 - Debug: debug-level messages");
            return syslogSeverities;
        }
    }
}
