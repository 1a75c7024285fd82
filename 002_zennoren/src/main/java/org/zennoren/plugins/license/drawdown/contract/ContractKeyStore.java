/*
 * Turns a contract's key pair and issued certificate into an encrypted keystore string for
 * storage, recovers the key pair from that string, and builds a certificate signing request
 * carrying a token. createEncryptedKeystore and decryptKeyPair must agree on the alias "contract"
 * and on the password from password_secret, which protects both the keystore and its private-key
 * entry. The stored form is the serialized keystore, Base64-encoded and then encrypted with
 * EncryptedValueService. Decryption reverses those steps and expects PKCS12. The signing request
 * uses the cluster id as its common name and the token as a challenge password.
 */
package org.zennoren.plugins.license.drawdown.contract;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.zennoren.security.certutil.ca.exceptions.KeyStoreStorageException;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.utilities.StringUtils;

public class ContractKeyStore {

    /**
     * One password protects both the keystore and the key entry, so loading a keystore stored
     * under a different password fails.
     */
    private final char[] password;
    private final EncryptedValueService encryptionService;
    private final ClusterConfigService clusterConfigService;

    private static final String CONTRACT_KEYSTORE_ALIAS = "contract";
    private static final String SIGNING_ALGORITHM = "SHA256withRSA";

    @Inject
    public ContractKeyStore(@Named("password_secret") String password, EncryptedValueService encryptionService, ClusterConfigService clusterConfigService) {
        this.password = password.toCharArray();
        this.encryptionService = encryptionService;
        this.clusterConfigService = clusterConfigService;
    }

    /**
     * The certificate must be a PEM string whose first object is an X.509 certificate, and the
     * keys come from keyPair. Any failure, including a PEM object of another kind, is reported as
     * KeyStoreStorageException.
     */
    public EncryptedValue createEncryptedKeystore(String certificate, KeyPair keyPair) throws KeyStoreStorageException {

        PEMParser parser = new PEMParser(new StringReader(certificate));
        try {
            Object readObject = parser.readObject();
            // Rejects other PEM objects, such as a key or a signing request, and names the type
            // that was read. Input with no PEM object gives null here, and the resulting error is
            // wrapped by the catch below.
            if (!(readObject instanceof X509CertificateHolder)) {
                throw new KeyStoreStorageException(StringUtils.f("Invalid certificate format: %s!", readObject.getClass().getSimpleName()));
            }
            X509CertificateHolder certificateHolder = (X509CertificateHolder) readObject;

            org.zennoren.security.certutil.KeyPair bcKeyPair = new org.zennoren.security.certutil.KeyPair(
                    keyPair.getPrivate(),
                    keyPair.getPublic(),
                    new JcaX509CertificateConverter().getCertificate(certificateHolder)
            );
            KeyStore keyStore = bcKeyPair.toKeystore(CONTRACT_KEYSTORE_ALIAS, password);

            // now serialize it to Base64 so we can store the whole thing
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The keystore is written with the same password it was created with, so
                // decryptKeyPair can load it. Base64 turns the bytes into text that
                // EncryptedValueService can encrypt.
                keyStore.store(baos, password);
                String keystoreDataAsString = Base64.getEncoder().encodeToString(baos.toByteArray());
                return encryptionService.encrypt(keystoreDataAsString);
            }
        } catch (Exception e) {
            throw new KeyStoreStorageException("Failed to create keystore!", e);
        }
    }

    /**
     * Reverses createEncryptedKeystore: decrypt, Base64-decode, load as PKCS12, then read the
     * private key and certificate under the contract alias. The public key is taken from the
     * certificate, not stored separately.
     */
    public KeyPair decryptKeyPair(EncryptedValue encryptedKeystoreString) throws KeyStoreStorageException {
        try {
            final String decryptedKeystoreString = encryptionService.tryDecrypt(encryptedKeystoreString);

            try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(decryptedKeystoreString))) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(bais, password);

                // Both lookups use the fixed alias. A keystore written under another alias yields
                // null here, the later getPublicKey call then fails, and the catch turns that
                // failure into KeyStoreStorageException.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(CONTRACT_KEYSTORE_ALIAS, password);
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(CONTRACT_KEYSTORE_ALIAS);
                return new KeyPair(certificate.getPublicKey(), privateKey);
            } catch (Exception e) {
                throw new KeyStoreStorageException("Failed to create keystore!", e);
            }
        } catch (Exception e) {
            throw new KeyStoreStorageException("Failed to decrypt keystore!", e);
        }
    }

    /**
     * Builds a PKCS#10 request whose subject CN is the cluster id, signed with the pair's private
     * key using SHA256withRSA, so the pair must be RSA; the result is PEM text.
     */
    public String createCertificateSigningRequest(String token, KeyPair pair) throws IOException, OperatorCreationException {
        ClusterId clusteredId = clusterConfigService.get(ClusterId.class);
        X500NameBuilder nameBuilder = new X500NameBuilder()
                .addRDN(BCStyle.CN, clusteredId.clusterId());

        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        asn1EncodableVector.add(new DERPrintableString(token));

        // the token is sent as challenge password
        ExtensionsGenerator extgen = new ExtensionsGenerator();
        // The token goes into a challengePassword entry, marked critical, inside the extension
        // request attribute added below.
        extgen.addExtension(
                PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                true,
                new DERPrintableString(token)
        );

        final PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(nameBuilder.build(), pair.getPublic());
        final JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(SIGNING_ALGORITHM);
        final ContentSigner signer = csBuilder.build(pair.getPrivate());
        final PKCS10CertificationRequest csr = p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extgen.generate()).build(signer);

        final StringWriter p10PemString = new StringWriter();
        // The writer is closed before toString() so that all buffered PEM output has reached the
        // StringWriter.
        try (final JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(p10PemString)) {
            jcaPEMWriter.writeObject(csr);
        }

        return p10PemString.toString();
    }

}
