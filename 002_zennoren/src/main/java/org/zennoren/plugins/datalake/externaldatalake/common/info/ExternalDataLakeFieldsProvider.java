/*
 * Lists the fields of a data lake table for the DataLakeFieldsProvider contract. It splits the
 * table id into three dot-separated parts and gets the schema service and type mapper for the data
 * lake from ExternalDataLakeServiceChooser. It then turns each column the schema service reports
 * into a FieldInfo with a Java type and filtering support. Every failure, including a bad table
 * id, a missing service or an exception from the schema service, is logged and yields an empty
 * list instead of an exception.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.info;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;

import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeFieldsProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.FieldInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.FilteringSupport;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.Column;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.DataLakeTypeMapper;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.common.ExternalDataLakeServiceChooser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalDataLakeFieldsProvider implements DataLakeFieldsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalDataLakeFieldsProvider.class);
    /**
     * Column types matched exactly against these strings get FilteringSupport.NONE; every other
     * type gets DB.
     */
    static final List<String> NON_FILTERABLE_TYPES = List.of("array", "map");
    private final ExternalDataLakeServiceChooser serviceChooser;

    @Inject
    public ExternalDataLakeFieldsProvider(
            ExternalDataLakeServiceChooser serviceChooser
    ) {
        this.serviceChooser = serviceChooser;
    }

    @Override
    public List<FieldInfo> getFields(String dataLakeId, String tableId) {
        Objects.requireNonNull(dataLakeId);
        Objects.requireNonNull(tableId);
        // For example, "c.s.t" gives three parts, while "c.s" gives two and falls through to the
        // error log below.
        String[] dataLakeId_schema_table = TableIdUtils.splitToParts(tableId);
        if (dataLakeId_schema_table.length == 3) {
            try {
                SchemaService schemaService = serviceChooser.chooseSchemaServiceFor(dataLakeId).orElseThrow(() -> new IllegalStateException("Failed to find proper service to read schema from data lake : "+dataLakeId));
                DataLakeTypeMapper typeMapper = serviceChooser.chooseTypeMapperFor(dataLakeId).orElseThrow(() -> new IllegalStateException("Failed to find proper service to map types in data lake : "+dataLakeId));
                // The data lake id comes from the argument, not from the table id; the three split
                // parts follow it in order.
                List<Column> columns = schemaService.showColumns(dataLakeId, dataLakeId_schema_table[0], dataLakeId_schema_table[1], dataLakeId_schema_table[2]);
                return columns.stream()
                        .map(column -> new FieldInfo(
                                column.column(),
                                typeMapper.mapTypeToJavaType(column.type()),
                                NON_FILTERABLE_TYPES.contains(column.type()) ? FilteringSupport.NONE : FilteringSupport.DB
                        ))
                        .filter(filterTypeInfo -> filterTypeInfo.clazz() != null)
                        .toList();
            } catch (Exception ex) {
                LOG.error("Failed to obtain columns for table :" + tableId, ex);
                return List.of();
            }
        }
        LOG.error("Incorrect table identifier : " + tableId);
        return List.of();
    }

}
