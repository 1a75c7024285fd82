/*
 * Converts Athena column type names, and string values of those types, into Java classes and
 * objects. Both methods use the same grouping of type names. All integer widths map to Long, float
 * and real to Float, and double and decimal to Double. String-like, map and array types map to
 * String, and timestamp and date map to Joda DateTime. Neither method lets a failure escape. For
 * an unknown type or a value that can't be parsed, the value mapper logs a warning and returns the
 * raw string, and the type mapper logs a warning and returns null.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema;

import java.sql.SQLException;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.DataLakeTypeMapper;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AthenaClientDataLakeTypeMapper implements DataLakeTypeMapper {
    private static final Logger LOG = LoggerFactory.getLogger(AthenaClientDataLakeTypeMapper.class);
    /**
     * Accepts either a date alone or a date followed by 'T' and a time; withZoneUTC places every
     * parsed result in UTC.
     */
    private static final DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateOptionalTimeParser().withZoneUTC();

    public static final String BOOLEAN = "boolean";
    public static final String TINYINT = "tinyint";
    public static final String SMALLINT = "smallint";
    public static final String INT = "int";
    public static final String INTEGER = "integer";
    public static final String BIGINT = "bigint";
    public static final String FLOAT = "float";
    public static final String REAL = "real";
    public static final String DOUBLE = "double";
    public static final String DECIMAL = "decimal";
    public static final String STRING = "string";
    public static final String VARCHAR = "varchar";
    public static final String CHAR = "char";
    public static final String TIMESTAMP = "timestamp";
    public static final String DATE = "date";
    public static final String ARRAY = "array";
    public static final String MAP = "map";

    @Override
    public Object mapValueToJavaValue(String type, String value) {
        //keep value of Athena NULL type as null object
        if (value == null) {
            return null;
        }
        try {
            return switch (type) {
                case BOOLEAN -> Boolean.parseBoolean(value);
                // Every integer width becomes a Long, so a tinyint value "7" yields 7L rather than
                // a narrower type.
                case TINYINT, SMALLINT, INT, INTEGER, BIGINT -> Long.valueOf(value);
                case FLOAT, REAL -> Float.valueOf(value);
                // Decimal values go through Double, so any digits beyond double precision are
                // rounded.
                case DOUBLE, DECIMAL -> Double.valueOf(value);
                // Map and array values are not parsed into collections; their text form is passed
                // through unchanged.
                case STRING, VARCHAR, CHAR, MAP, ARRAY -> String.valueOf(value);
                // Each space is replaced with 'T' so that a space-separated date and time match
                // the ISO parser, which expects 'T' between them.
                case TIMESTAMP, DATE -> DateTime.parse(value.replace(' ', 'T'), dateTimeFormatter);
                // An unlisted type is sent to the catch below, so the raw value is returned
                // instead.
                default -> throw new SQLException("Unsupported SQL type: " + type);
            };
        } catch (Exception ex) {
            // Building this message calls mapTypeToJavaType, which for an unknown type logs its
            // own warning and yields null.
            LOG.warn("Cannot convert value {} to value of type {}: {}", value, mapTypeToJavaType(type), ex.getMessage());
            // Callers can receive a String where the mapped class says otherwise, for example
            // "abc" for an int column.
            return value;
        }
    }

    @Override
    public Class<?> mapTypeToJavaType(String type) {
        try {
            return switch (type) {
                case BOOLEAN -> Boolean.class;
                case TINYINT, SMALLINT, INT, INTEGER, BIGINT -> Long.class;
                case FLOAT, REAL -> Float.class;
                case DOUBLE, DECIMAL -> Double.class;
                case STRING, VARCHAR, CHAR, MAP, ARRAY -> String.class;
                case TIMESTAMP, DATE -> DateTime.class;
                default -> throw new SQLException("Unsupported SQL type: " + type);
            };
        } catch (Exception ex) {
            // Both a null type (the switch throws) and an unlisted name end up here, so callers
            // must handle a null class.
            LOG.warn("Cannot identify proper Java class for given sql type : " + type);
            return null;
        }
    }
}
