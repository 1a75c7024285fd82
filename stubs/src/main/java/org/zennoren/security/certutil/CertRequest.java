// Stand-in for the host server's certificate request: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.certutil;

import java.time.Duration;

/** A certificate to make: its common name and how long it is valid; self-signed here. */
public record CertRequest(String cnName, Duration validity) {
    public static CertRequest selfSigned(String cnName) {
        return new CertRequest(cnName, Duration.ofDays(365));
    }

    public CertRequest validity(Duration validity) {
        return new CertRequest(cnName, validity);
    }
}
