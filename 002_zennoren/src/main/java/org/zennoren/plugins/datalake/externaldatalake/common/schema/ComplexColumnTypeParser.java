/*
 * Flattens a complex column type string into plain columns whose names are the dotted path from
 * the parent column. The constructor's brackets, separators and markers define the syntax. parse
 * strips the outer markers, splits off one field name at a time, cuts that field's type at the
 * next top-level separator and recurses into it. Array, map and all other types end as a single
 * column.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.schema;

import java.util.ArrayList;
import java.util.List;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.Column;

public class ComplexColumnTypeParser {
    public static final String ARRAY_TYPE = "array";
    public static final String MAP_TYPE = "map";

    private final char openBracket;
    private final char closeBracket;
    private final char separator;
    private final String complexTypeStart;
    private final String complexTypeEnd;
    private final String fieldAndTypeSeparator;

    public ComplexColumnTypeParser(char openBracket, char closeBracket, char separator, String complexTypeStart, String complexTypeEnd, String fieldAndTypeSeparator) {
        this.openBracket = openBracket;
        this.closeBracket = closeBracket;
        this.separator = separator;
        this.complexTypeStart = complexTypeStart;
        this.complexTypeEnd = complexTypeEnd;
        this.fieldAndTypeSeparator = fieldAndTypeSeparator;
    }

    /**
     * Example with markers "row(" and ")", brackets '(' and ')', separator ',' and field separator
     * " ": parse("a", "row(x integer, y row(z varchar))") yields a.x integer and a.y.z varchar.
     */
    public List<Column> parse(String parentColumnName, String columnTypeString) {
        final List<Column> columns = new ArrayList<>();

        if (isParseable(columnTypeString)) {
            final String contentsOfRowType = getContentsOfComplexType(columnTypeString);
            String remainings = contentsOfRowType;
            do {
                // String.split treats fieldAndTypeSeparator as a regular expression. The limit of
                // 2 keeps the type part whole.
                final String[] split = remainings.split(fieldAndTypeSeparator, 2);
                final String nextNestedFieldName = split[0];
                remainings = split[1];

                final String nestedType = getNextNestedType(remainings);
                columns.addAll(parse(parentColumnName + "." + nextNestedFieldName, nestedType));

                // Skips the type just taken plus the single separator character after it. When
                // that type used up the rest, the loop ends.
                remainings = remainings.length() > nestedType.length() ? remainings.substring(1 + nestedType.length()).trim() : "";
            }
            while (!remainings.isEmpty());
        } else if (columnTypeString.startsWith(ARRAY_TYPE)) {
            columns.add(new Column(parentColumnName, ARRAY_TYPE));
        } else if (columnTypeString.startsWith(MAP_TYPE)) {
            columns.add(new Column(parentColumnName, MAP_TYPE));
        } else {
            columns.add(new Column(parentColumnName, columnTypeString));
        }

        return columns;
    }

    public boolean isParseable(String columnTypeString) {
        return columnTypeString.startsWith(complexTypeStart) && columnTypeString.endsWith(complexTypeEnd);
    }

    /**
     * Bracket counts track nesting, so the comma in "row(a int, b int), c int" is not a split
     * point. Without a top-level separator, the whole remainder is one type.
     */
    private String getNextNestedType(String remainings) {
        int countOpeningBrackets = 0;
        int countClosingBrackets = 0;

        for (int i = 0; i < remainings.length(); i++) {
            char c = remainings.charAt(i);
            if (c == openBracket) {
                countOpeningBrackets++;
            } else if (c == closeBracket) {
                countClosingBrackets++;
            } else if (c == separator && countOpeningBrackets == countClosingBrackets) {
                return remainings.substring(0, i);
            }
        }

        return remainings;
    }

    private String getContentsOfComplexType(String typeString) {
        return typeString.trim().substring(
                        typeString.indexOf(complexTypeStart) + complexTypeStart.length(),
                        typeString.lastIndexOf(complexTypeEnd))
                .trim();
    }

}
