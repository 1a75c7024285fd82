/*
 * Declares the audit event type recorded when a CSV file is uploaded for a "CSV File (Upload)"
 * data adapter. It also provides the formatter descriptor that turns that event into a readable
 * message. The descriptor key plus its action name "upload", joined by a colon, spell out the
 * FILE_UPLOAD string.
 */
package org.zennoren.plugins.lookup.service;

import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

public class UploadCSVFileAuditEventTypes implements PluginAuditEventTypes {
    public static final String FILE_UPLOAD = "lut_adapter:uploadcsvfile_file:upload";

    @Override
    public Set<String> auditEventTypes() {
        return Set.of(FILE_UPLOAD);
    }

    public static class Formatter {
        /**
         * The fileId and fileName attributes are read by JSON path from the audited response
         * entity and fill the placeholders in the "upload" message template.
         */
        public static final Map<String, FormatDescriptor> DESCRIPTORS = Map.of(
                "lut_adapter:uploadcsvfile_file", FormatDescriptor.buildObject(new GraylogURN().pluginURN("lut_adapter", "uploadcsvfile_file"))
                        .addAttribute("fileId", "$.response_entity.id")
                        .addAttribute("fileName", "$.response_entity.file_name")
                        .addAction("upload", "CSV file to use for a data adapter of type \"CSV File (Upload)\" uploaded (File name: \"${fileName}\"; File ID: \"${fileId}\")")
                        .build()
        );
    }
}
