// Stand-in for the host server's settings: the server that loads the plug-ins is not part of this project.
package org.graylog2.configuration;

/**
 * The host's path settings (data_dir, bin_dir), which settings beans extend. The host example binds
 * those paths itself (HostSettings), so this base declares none of them.
 */
public class PathConfiguration {
    protected java.nio.file.Path dataDir = java.nio.file.Path.of("data");

    public java.nio.file.Path getDataDir() {
        return dataDir;
    }
}
