/*
 * Holds the two Azure settings the storage I/O needs, a blob endpoint host name and an account
 * key, read from a property map. It writes them into a Hadoop Configuration as shared-key
 * authentication for the ABFS secure filesystem. Construction validates both values, so every
 * instance holds non-blank ones.
 */
package org.zennoren.plugins.datalake.iceberg.io.azure;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public final class AzureProperties {

    public static final String CONFIG_BLOB_FQDN = "azure.blob.fqdn";
    public static final String CONFIG_ACCOUNT_KEY = "azure.account.key";

    public static final String CONFIG_FS_ABFSS_IMPL = "fs.abfss.impl";
    public static final String CONFIG_FS_AZURE_ACCOUNT_HNS_ENABLED = "fs.azure.account.hns.enabled";
    public static final String CONFIG_FS_AZURE_ACCOUNT_AUTH_TYPE = "fs.azure.account.auth.type";
    public static final String CONFIG_FS_AZURE_ACCOUNT_KEY = "fs.azure.account.key";

    public static final String ABFS_SCHEME = "abfss";

    /**
     * applyTo always writes this, so the hierarchical namespace is set to disabled.
     */
    public static final boolean HNS_ENABLED = false;
    public static final String ABFSS_IMPL = "org.apache.hadoop.fs.azurebfs.SecureAzureBlobFileSystem";
    public static final String AUTH_TYPE = "SharedKey";
    public static final String DEFAULT_BLOB_FQDN = "blob.core.windows.net";

    private final String blobFqdn;
    private final String accountKey;

    private AzureProperties(String blobFqdn, String accountKey) {
        this.blobFqdn = required(blobFqdn, CONFIG_BLOB_FQDN);
        this.accountKey = required(accountKey, CONFIG_ACCOUNT_KEY);
    }

    public void applyTo(Configuration config) {
        config.setBoolean(CONFIG_FS_AZURE_ACCOUNT_HNS_ENABLED, HNS_ENABLED);

        config.set(CONFIG_FS_ABFSS_IMPL, ABFSS_IMPL);

        // Auth type and key are stored per account host by appending the host name. For example,
        // host blob.core.windows.net puts the key under
        // fs.azure.account.key.blob.core.windows.net.
        config.set(CONFIG_FS_AZURE_ACCOUNT_AUTH_TYPE + "." + blobFqdn, AUTH_TYPE);
        config.set(CONFIG_FS_AZURE_ACCOUNT_KEY + "." + blobFqdn, accountKey);
    }

    public static AzureProperties from(Map<String, String> properties) {
        // do NOT add defaults here
        return new AzureProperties(
                properties.get(CONFIG_BLOB_FQDN),
                properties.get(CONFIG_ACCOUNT_KEY)
        );
    }

    /**
     * Null, empty and whitespace-only values all count as missing, and the error message names the
     * property key.
     */
    private String required(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required property: " + name);
        }
        return value;
    }
}
