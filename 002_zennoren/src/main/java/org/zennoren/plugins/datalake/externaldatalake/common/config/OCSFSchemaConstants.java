/*
 * Field names used for OCSF tables, shared by code that reads rows and builds short messages.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.config;

public interface OCSFSchemaConstants {
    String ID_FIELD = "metadata.uid";
    String TIMESTAMP_FIELD = "time_dt";
    String TIMESTAMP_FIELD_TYPE = "timestamp";
    String ACTIVITY_ID_FIELD = "activity_id";
    String CATEGORY_UID_FIELD = "category_uid";
    String CLASS_UID_FIELD = "class_uid";
    String SEVERITY_ID_FIELD = "severity_id";
    String TYPE_UID_FIELD = "type_uid";
}
