/*
 * Pairs a rendered report file with its media type; path and existence checks delegate to the
 * file.
 */
package org.zennoren.plugins.report.render;

import java.io.File;

public record ReportAsset(String mediaType, File file) {

    public String getAbsolutePath() {
        return file().getAbsolutePath();
    }

    public boolean exists() {
        return file().exists();
    }
}
