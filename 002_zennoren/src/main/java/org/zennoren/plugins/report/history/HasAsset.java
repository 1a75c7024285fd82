package org.zennoren.plugins.report.history;

/** An attempt that produced a file: the id of the stored asset. */
public interface HasAsset {
    String asset();
}
