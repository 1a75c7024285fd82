/*
 * Lists a data lake table's fields, each with its Java class and filtering support.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.info;

import java.util.List;

public interface DataLakeFieldsProvider {
    List<FieldInfo> getFields(String dataLakeId, String tableIdentifier);
}
