// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.export;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A result as a table: a header and rows of cells. */
public record ExportTabularResultResponse(@JsonProperty("header") List<String> header,
                                          @JsonProperty("data_rows") List<List<Object>> dataRows) {

    /** One row of cells. */
    public record DataRow(List<Object> row) {
    }

    /** Header and rows given as DataRow. */
    public static ExportTabularResultResponse fromDataRows(List<String> header, List<DataRow> rows) {
        return new ExportTabularResultResponse(header, rows.stream().map(DataRow::row).toList());
    }

    /** Header: the given field names; one row per document, its values of those fields. */
    public static ExportTabularResultResponse fromDocumentList(List<org.bson.Document> documents, List<String> fieldNames) {
        final List<List<Object>> rows = new ArrayList<>();
        for (org.bson.Document document : documents) {
            final List<Object> cells = new ArrayList<>();
            fieldNames.forEach(field -> cells.add(document.get(field)));
            rows.add(cells);
        }
        return new ExportTabularResultResponse(List.copyOf(fieldNames), rows);
    }

    /** Header: the row key columns, then one column per value key; one table row per pivot row. */
    public static ExportTabularResultResponse fromPivotResult(PivotResult result) {
        final int keyColumns = result.rows().stream().mapToInt(r -> r.key().size()).max().orElse(0);
        final Set<String> valueColumns = new LinkedHashSet<>();
        result.rows().forEach(row -> row.values().forEach(v -> valueColumns.add(String.join("|", v.key()))));
        final List<String> header = new ArrayList<>();
        for (int i = 0; i < keyColumns; i++) {
            header.add("key" + (i + 1));
        }
        header.addAll(valueColumns);
        final List<List<Object>> rows = new ArrayList<>();
        for (PivotResult.Row row : result.rows()) {
            final List<Object> cells = new ArrayList<>(row.key());
            while (cells.size() < keyColumns) {
                cells.add(null);
            }
            for (String column : valueColumns) {
                cells.add(row.values().stream().filter(v -> String.join("|", v.key()).equals(column))
                        .map(PivotResult.Value::value).findFirst().orElse(null));
            }
            rows.add(cells);
        }
        return new ExportTabularResultResponse(header, rows);
    }

    /** Header: the selected fields (all fields of the messages when none are selected); one row per message. */
    public static ExportTabularResultResponse fromMessageListResult(List<String> selectedFields, MessageList.Result result) {
        final List<String> header = new ArrayList<>(selectedFields);
        if (header.isEmpty()) {
            final Set<String> fields = new LinkedHashSet<>();
            result.messages().forEach(m -> fields.addAll(m.message().keySet()));
            header.addAll(fields);
        }
        final List<List<Object>> rows = new ArrayList<>();
        for (Map<String, Object> message : result.messages().stream().map(m -> m.message()).toList()) {
            final List<Object> cells = new ArrayList<>();
            header.forEach(field -> cells.add(message.get(field)));
            rows.add(cells);
        }
        return new ExportTabularResultResponse(header, rows);
    }
}
