/*
 * Holds string constants: bracket and space delimiters, plus a field identifier named AZURE_LOGS.
 */
package org.zennoren.enterprise.integrations.azure.util;

public class AzureLogsProperty {
    public static final String OPEN_DELIMITER = ": [";
    public static final String CLOSE_DELIMITER = "] ";
    public static final String SPACE = " ";

    //identifier for this additional field
    public static String AZURE_LOGS = "AZURE_LOGS";
}
