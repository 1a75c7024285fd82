/*
 * Helps migrations find completion markers stored under the older datawarehouse naming: a class
 * name is rewritten into its old form, and the cluster config collection is searched for a
 * document whose type field equals it.
 */
package org.zennoren.plugins.datalake.migration;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import org.bson.Document;

public class DataLakeMigrationUtils {
    private DataLakeMigrationUtils() {

    }

    /**
     * Applies both conversions to the canonical name, e.g.
     * "org.zennoren.plugins.datalake.migration.V20240730080120_AddRuntimeDefaultValuesToDataLakeConfig.MigrationCompleted"
     * becomes
     * "org.zennoren.plugins.datawarehouse.migration.V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig.MigrationCompleted".
     */
    public static boolean oldMarkerExists(MongoCollection<Document> rawClusterConfig, Class<?> migrationMarker) {
        String typeToLookFor = convertToOldName(migrationMarker.getCanonicalName());
        return oldMarkerExists(rawClusterConfig, typeToLookFor);
    }

    /**
     * Plain case-sensitive substring replacement.
     * "org.zennoren.plugins.datalake.migration.X.DataLakeMarker" becomes
     * "org.zennoren.plugins.datawarehouse.migration.X.DataWarehouseMarker"; a lowercase "datalake"
     * elsewhere is left alone.
     */
    public static String convertToOldName(String newTypeName, boolean convertPackage, boolean convertAllLake) {
        String result = newTypeName;
        if (convertPackage) {
            result = result.replace("org.zennoren.plugins.datalake.migration", "org.zennoren.plugins.datawarehouse.migration");
        }
        if (convertAllLake) {
            // String.replace changes every occurrence, not just the first.
            result = result.replace("Lake", "Warehouse");
        }

        return result;
    }

    public static String convertToOldName(String newTypeName) {
        return convertToOldName(newTypeName, true, true);
    }

    public static boolean oldMarkerExists(MongoCollection<Document> rawClusterConfig, String typeToLookFor) {
        // True for one or more matching documents.
        return rawClusterConfig.countDocuments(Filters.eq("type", typeToLookFor)) > 0;
    }
}
