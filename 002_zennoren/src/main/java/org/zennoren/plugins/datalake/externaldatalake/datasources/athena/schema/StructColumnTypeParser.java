/*
 * Configures the shared complex-type parser for struct syntax. Fields sit between "struct<" and
 * ">", are separated by commas, and have ": " between name and type, as in struct<a: int, b:
 * string>.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema;

import org.zennoren.plugins.datalake.externaldatalake.common.schema.ComplexColumnTypeParser;

public class StructColumnTypeParser extends ComplexColumnTypeParser {
    private static final char OPEN_BRACKET = '<';
    private static final char CLOSE_BRACKET = '>';
    private static final char SEPARATOR = ',';
    private static final String STRUCT_START = "struct<";
    private static final String STRUCT_END = String.valueOf(CLOSE_BRACKET);
    private static final String FIELD_AND_TYPE_SEPARATOR = ": ";

    public StructColumnTypeParser() {
        super(OPEN_BRACKET, CLOSE_BRACKET, SEPARATOR, STRUCT_START, STRUCT_END, FIELD_AND_TYPE_SEPARATOR);
    }

}
