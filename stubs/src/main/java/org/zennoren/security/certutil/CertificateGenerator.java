// Stand-in for the host server's certificate generator: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.certutil;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

/** Makes an RSA key and a self-signed certificate for it (SHA256withRSA). */
public final class CertificateGenerator {
    private CertificateGenerator() {
    }

    public static KeyPair generate(CertRequest request) throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        final java.security.KeyPair keys = generator.generateKeyPair();
        final X500Name name = new X500Name("CN=" + request.cnName());
        final Instant now = Instant.now();
        final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()), Date.from(now),
                        Date.from(now.plus(request.validity())), name, keys.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        return new KeyPair(keys.getPrivate(), keys.getPublic(), certificate);
    }
}
