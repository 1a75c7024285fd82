/*
 * Checked exception, thrown when threat chain state cannot apply to an event.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

public class ThreatStateException extends Throwable {
    public ThreatStateException(String e) {
        super(e);
    }
}
