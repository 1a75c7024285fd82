package org.zennoren.plugins.archive.segment;

/**
 * Called once per finished segment after its stream is closed; implementations may throw
 * IllegalStateException.
 */
public interface PostSegmentHook {
    /**
     * Called after a segment has been closed.
     */
    void accept(SegmentMetadataCollector.Metadata segment) throws IllegalStateException;
}
