// Stand-in for the host server's secret encryption: the server that loads the plug-ins is not part of this project.
package org.graylog2.security.encryption;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Encrypts secrets with AES-GCM under a key derived from the server's password_secret and a
 * random salt per value.
 */
@Singleton
public class EncryptedValueService {
    private static final int SALT_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final char[] passwordSecret;
    private final SecureRandom random = new SecureRandom();

    @Inject
    public EncryptedValueService(@Named("password_secret") String passwordSecret) {
        this.passwordSecret = passwordSecret.toCharArray();
    }

    public EncryptedValue encrypt(String plainText) {
        final byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        try {
            final Cipher cipher = cipher(Cipher.ENCRYPT_MODE, salt);
            final byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return EncryptedValue.builder()
                    .value(HexFormat.of().formatHex(cipherText))
                    .salt(HexFormat.of().formatHex(salt))
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt value", e);
        }
    }

    /** The plain text, or null when the value cannot be decrypted with this server's secret. */
    public String decrypt(EncryptedValue encryptedValue) {
        try {
            final Cipher cipher = cipher(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(encryptedValue.salt()));
            return new String(cipher.doFinal(HexFormat.of().parseHex(encryptedValue.value())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Like decrypt, but fails when the value cannot be decrypted. */
    public String tryDecrypt(EncryptedValue encryptedValue) {
        final String plainText = decrypt(encryptedValue);
        if (plainText == null) {
            throw new IllegalStateException("Unable to decrypt value");
        }
        return plainText;
    }

    private Cipher cipher(int mode, byte[] salt) throws GeneralSecurityException {
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(passwordSecret, salt, 10_000, 256))
                .getEncoded();
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, salt));
        return cipher;
    }
}
