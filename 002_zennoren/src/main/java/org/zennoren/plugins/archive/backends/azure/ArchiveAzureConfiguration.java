/*
 * Binds the Azure archive upload tuning options from the server configuration: upload concurrency
 * under key archive_azure_upload_max_concurrency, default 4, and block size under
 * archive_azure_read_block_size, default 8 MB.
 */
package org.zennoren.plugins.archive.backends.azure;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Size;
import com.github.joschi.jadconfig.validators.PositiveSizeValidator;

import org.graylog2.plugin.PluginConfigBean;

public class ArchiveAzureConfiguration implements PluginConfigBean {
    private static final String PREFIX = "archive_azure_";
    private static final String UPLOAD_MAX_CONCURRENCY = PREFIX + "upload_max_concurrency";
    public static final String UPLOAD_BLOCK_SIZE = PREFIX + "read_block_size";

    @Documentation("Maximum number of concurrent upload operations to Azure Blob Storage.")
    @Parameter(UPLOAD_MAX_CONCURRENCY)
    private int uploadMaxConcurrency = 4;

    @Documentation("Size of the upload blocks when uploading files to Azure Blob Storage.")
    @Parameter(value = UPLOAD_BLOCK_SIZE, validators = PositiveSizeValidator.class)
    private Size uploadBlockSize = Size.megabytes(8L); 

    public int getUploadMaxConcurrency() {
        return uploadMaxConcurrency;
    }

    public Size getUploadBlockSize() {
        return uploadBlockSize;
    }
}
