/*
 * Returns the JVM's os.arch value, renaming "aarch64" to "arm64" and passing everything else
 * through unchanged.
 */
package org.zennoren.plugins.report;

import com.google.inject.Provider;

public class SystemArchProvider implements Provider<String> {
    @Override
    public String get() {
        String arch = System.getProperty("os.arch");

        if ("aarch64".equals(arch)) {
            arch = "arm64";
        }
        return arch;
    }
}
