/*
 * Lists the kinds of asset history entries; each label is the past-tense verb that
 * IndexedAssetHistory.buildMessage puts into the readable history message.
 */
package org.zennoren.plugins.securityapp.asset.history;

public enum HistoryAction {
    MIGRATE("migrated"),
    CREATE("created"),
    UPDATE("updated"),
    DELETE("deleted"),
    RISK_SCORE_SET("risk score set"),

    /**
     * Used for periodical snapshot history entries
     */
    SNAPSHOT(null);

    private final String messageLabel;

    HistoryAction(final String messageLabel) {
        this.messageLabel = messageLabel;
    }

    /**
     * Returns null for SNAPSHOT, whose message never uses the label.
     */
    public String messageLabel() {
        return messageLabel;
    }
}
