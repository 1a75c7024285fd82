/*
 * Sets up the shared complex-column parser for Trino's row type syntax, such as row(a varchar, b
 * integer). It uses parentheses for nesting, commas between fields and a space between each field
 * name and its type.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema;

import org.zennoren.plugins.datalake.externaldatalake.common.schema.ComplexColumnTypeParser;

public class RowColumnTypeParser extends ComplexColumnTypeParser {

    private static final String ROW_START = "row(";
    private static final String ROW_END = ")";
    private static final String FIELD_AND_TYPE_SEPARATOR = " ";
    private static final char OPEN_BRACKET = '(';
    private static final char CLOSE_BRACKET = ')';
    private static final char SEPARATOR = ',';

    public RowColumnTypeParser() {
        // The argument order must match the superclass constructor's parameters. Swapping the two
        // bracket characters or the two row markers would break parsing.
        super(OPEN_BRACKET,
                CLOSE_BRACKET,
                SEPARATOR,
                ROW_START,
                ROW_END,
                FIELD_AND_TYPE_SEPARATOR);
    }
}
