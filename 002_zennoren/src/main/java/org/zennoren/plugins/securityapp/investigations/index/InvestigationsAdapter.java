package org.zennoren.plugins.securityapp.investigations.index;

/**
 * Search-server operations on the investigation message indices, one implementation per search
 * server version.
 */
public interface InvestigationsAdapter {
    /** Deletes the message with the given id from the given indices; returns how many were deleted. */
    long deleteInvestigationMessage(String messageId, String... indices);
}
