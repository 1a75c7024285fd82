/*
 * Binds the file_service_max_file_size setting to a Size and uses 50 megabytes when the setting is
 * absent. getMaxFileSize returns the value so uploads can be checked against it.
 */
package org.zennoren.plugins.files;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Size;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the file service.
 */
public class FilesConfiguration implements PluginConfigBean {
    public static final String MAX_FILE_SIZE = "file_service_max_file_size";

    @Documentation("The largest file that can be uploaded")
    @Parameter(MAX_FILE_SIZE)
    private Size maxFileSize = Size.megabytes(50);

    public Size getMaxFileSize() {
        return maxFileSize;
    }
}
