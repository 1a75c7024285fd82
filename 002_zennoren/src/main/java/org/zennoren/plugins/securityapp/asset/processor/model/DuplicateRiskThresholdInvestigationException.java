/*
 * Signals that an asset already has a stored investigation link, and carries that stored link.
 */
package org.zennoren.plugins.securityapp.asset.processor.model;

public class DuplicateRiskThresholdInvestigationException extends RuntimeException {
    private final RiskThresholdInvestigation existing;

    /**
     * existing must be non-null, because the message reads its assetId.
     */
    public DuplicateRiskThresholdInvestigationException(RiskThresholdInvestigation existing, Throwable cause) {
        super("Asset investigation link already exists for asset " + existing.assetId(), cause);
        this.existing = existing;
    }

    public RiskThresholdInvestigation existing() {
        return existing;
    }
}
