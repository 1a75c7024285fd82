/*
 * Builds the observer that DevelopmentDirectoryObserverService attaches to its monitor. The
 * observer is rooted at the injected config directory and filtered by file suffix. Each call
 * creates a fresh observer and logs the directory it watches.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAlterationObserverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(FileAlterationObserverFactory.class);
    private final Path configPath;

    @Inject
    public FileAlterationObserverFactory(@Named("illuminate_config_directory") Path configPath) {
        this.configPath = configPath;
    }

    public FileAlterationObserver create() {
        LOG.info("Watching directory for changes: [{}]", configPath);
        IOFileFilter fileFilter = FileFilterUtils.or(
                FileFilterUtils.suffixFileFilter(".csv", IOCase.INSENSITIVE),
                FileFilterUtils.suffixFileFilter(".tml", IOCase.INSENSITIVE),
                FileFilterUtils.suffixFileFilter(".toml", IOCase.INSENSITIVE)
        );
        // Directories always pass, so the observer descends into subfolders. Plain files pass only
        // with a .csv, .tml or .toml ending in any letter case, so RULES.TOML is watched and
        // notes.txt is ignored.
        IOFileFilter fileDirectoryFilter = FileFilterUtils.or(
                FileFilterUtils.directoryFileFilter(),
                FileFilterUtils.and(
                        FileFilterUtils.fileFileFilter(),
                        fileFilter
                )
        );
        return new FileAlterationObserver(configPath.toFile(), fileDirectoryFilter);
    }
}
