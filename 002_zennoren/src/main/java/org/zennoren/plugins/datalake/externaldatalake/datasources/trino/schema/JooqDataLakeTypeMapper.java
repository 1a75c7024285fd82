/*
 * Maps Trino SQL type names to Java classes through jOOQ's Trino dialect type registry. Values are
 * returned as they are, without conversion.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.DataLakeTypeMapper;
import org.jooq.SQLDialect;
import org.jooq.impl.DefaultDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JooqDataLakeTypeMapper implements DataLakeTypeMapper {

    private static final Logger LOG = LoggerFactory.getLogger(JooqDataLakeTypeMapper.class);

    @Override
    public Object mapValueToJavaValue(String type, String value) {
        // The type argument is not consulted, so every value stays the string it came in as.
        return value;
    }

    @Override
    public Class<?> mapTypeToJavaType(String sqlType) {
        try {
            // jOOQ resolves the type name within the Trino dialect and reports the Java class its
            // values are read as.
            return DefaultDataType.getDataType(SQLDialect.TRINO, sqlType).getFromType();
        } catch (Exception ex) {
            LOG.warn("Cannot identify proper Java class for given sql type : " + sqlType);
            // Any lookup failure is logged and gives null, so callers must accept a null class for
            // unknown types.
            return null;
        }
    }
}
