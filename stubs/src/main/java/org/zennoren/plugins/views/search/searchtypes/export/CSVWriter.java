// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Writes a table as CSV (RFC 4180 quoting). */
public class CSVWriter {
    public static void writeCsv(ExportTabularResultResponse response, OutputStream outputStream) throws IOException {
        final Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        try (au.com.bytecode.opencsv.CSVWriter csv = new au.com.bytecode.opencsv.CSVWriter(writer)) {
            csv.writeNext(response.header().toArray(new String[0]));
            for (var row : response.dataRows()) {
                csv.writeNext(row.stream().map(c -> c == null ? "" : Objects.toString(c)).toArray(String[]::new));
            }
        }
    }
}
