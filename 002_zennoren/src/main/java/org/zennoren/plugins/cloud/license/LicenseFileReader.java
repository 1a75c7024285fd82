package org.zennoren.plugins.cloud.license;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a licence file: the signed licence (a JWT) is its whole content, surrounding white space
 * left out.
 */
final class LicenseFileReader {
    private LicenseFileReader() {
    }

    static String read(File licenseFile) {
        try {
            return Files.readString(licenseFile.toPath(), StandardCharsets.UTF_8).strip();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read licence file " + licenseFile, e);
        }
    }
}
