package org.zennoren.plugins.datatiering.rollover;

/**
 * RolloverJob accepts only ROLLOVER_COMPLETED, SNAPSHOT_FAILED and ROLLOVER_CANCELLED as end
 * states.
 */
public enum RolloverState {
    HOT_INDEX_ACTIVE,
    SNAPSHOT_PENDING, // snapshot was triggered, waiting for it to finish
    SNAPSHOT_CREATED, // the snapshot was finished
    SNAPSHOT_FAILED, // snapshot failed
    RESTORE_PENDING,
    RESTORE_COMPLETE,
    WARM_INDEX_ACTIVE,
    ROLLOVER_COMPLETED, // finished successfully
    ROLLOVER_CANCELLED; // cancelation triggered
}
