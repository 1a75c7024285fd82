// Stand-in for the host server's configuration: the server that loads the plug-ins is not part of this project.
package org.graylog2;

import java.nio.file.Path;

/** The host settings that plug-ins read. */
public class Configuration {
    private final boolean cloud;
    private final Path dataDir;

    public Configuration(boolean cloud, Path dataDir) {
        this.cloud = cloud;
        this.dataDir = dataDir;
    }

    public boolean isCloud() {
        return cloud;
    }

    public Path getDataDir() {
        return dataDir;
    }
}
