package org.zennoren.plugins.datatiering.rollover;

/**
 * Snapshot creation and restore each have a separate waiting trigger for their long-running step.
 */
public enum RolloverTrigger {
    SNAPSHOT_CREATE_INITIATED,
    WAITING_FOR_SNAPSHOT_CREATION, // snapshot creation can be a long running task
    SNAPSHOT_SUCCESS_DETECTED,
    SNAPSHOT_FAILURE_DETECTED,
    SNAPSHOT_RESTORE_INITIATED,
    WAITING_FOR_SNAPSHOT_RESTORE, // restoration is also a long running task
    RESTORED_INDEX_STATE_GREEN_DETECTED,
    RESTORED_INDEX_RANGES_UPDATED,
    INDEX_DELETE_INITIATED,
    INDEX_NOT_FOUND,
    CANCEL_DETECTED
}
