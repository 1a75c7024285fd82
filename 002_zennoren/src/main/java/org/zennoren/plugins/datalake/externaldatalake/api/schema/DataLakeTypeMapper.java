/*
 * Maps SQL type names to Java classes, and string values to Java objects.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.schema;

public interface DataLakeTypeMapper {
    Class<?> mapTypeToJavaType(String sqlType);
    Object mapValueToJavaValue(String type, String value);
}
