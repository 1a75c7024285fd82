// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.export;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.util.List;

/** Writes a table into a new worksheet: the header in the first row. */
public class XLSXWriter {
    public static void createWorksheetFor(XSSFWorkbook workbook, String sheetName, ExportTabularResultResponse response) {
        final Sheet sheet = workbook.createSheet(sheetName);
        writeRow(sheet.createRow(0), List.copyOf(response.header()));
        int rowNumber = 1;
        for (List<Object> cells : response.dataRows()) {
            writeRow(sheet.createRow(rowNumber++), cells);
        }
    }

    private static void writeRow(Row row, List<?> cells) {
        for (int i = 0; i < cells.size(); i++) {
            final Object value = cells.get(i);
            if (value instanceof Number number) {
                row.createCell(i).setCellValue(number.doubleValue());
            } else if (value != null) {
                row.createCell(i).setCellValue(value.toString());
            }
        }
    }
}
