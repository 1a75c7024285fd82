package org.zennoren.plugins.files;

import java.util.Set;

import org.zennoren.plugins.files.impl.GridFSFileService;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

/**
 * The file service that other parts store their files through (uploads, reports, bundles,
 * detector states): files kept in MongoDB GridFS.
 */
public class FilesModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(new FilesConfiguration());
    }

    @Override
    protected void configure() {
        bind(FileService.class).to(GridFSFileService.class);
    }
}
