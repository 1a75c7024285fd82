/*
 * Lists where an asset history change came from; each label completes the "by ..." part of
 * IndexedAssetHistory.buildMessage, so UPDATE with MANUAL reads "... updated by manual action".
 */
package org.zennoren.plugins.securityapp.asset.history;

public enum HistorySource {
    MIGRATION("migration"),
    MANUAL("manual action"),
    ASSET_SOURCE_IMPORT_AD("Active Directory import"),
    ASSET_SOURCE_IMPORT_LDAP("LDAP import"),
    ASSET_SOURCE_IMPORT_M365("M365 import"),
    ASSET_SOURCE_IMPORT_CROWDSTRIKE("CrowdStrike import"),
    PIPELINE_ADD_CATEGORIES("add_asset_categories pipeline rule"),
    PIPELINE_REMOVE_CATEGORIES("remove_asset_categories pipeline rule"),
    RISK_SCORE_SECURITY_EVENT_FIRED("fired event"),
    RISK_SCORE_SECURITY_EVENT_CLOSED("event closure"),
    VULNERABILITY_SCAN_DEFENDER("Defender vulnerability scan"),
    VULNERABILITY_SCAN_NESSUS("Nessus vulnerability scan"),
    VULNERABILITY_SCAN_TENABLE_CLOUD("Tenable Cloud vulnerability scan"),
    VULNERABILITY_SCAN_QUALYS("Qualys vulnerability scan"),
    VULNERABILITY_SCAN_CROWDSTRIKE("CrowdStrike vulnerability scan"),
    /**
     * Has no label because the SNAPSHOT message has no "by" part. The indexed source field still
     * holds the lowercased constant name, "snapshot_periodical".
     */
    SNAPSHOT_PERIODICAL(null);

    private final String messageLabel;

    HistorySource(final String messageLabel) {
        this.messageLabel = messageLabel;
    }

    public String getMessageLabel() {
        return messageLabel;
    }
}
