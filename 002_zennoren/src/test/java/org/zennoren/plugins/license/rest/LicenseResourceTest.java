/*
 * Starts and serves a host with the licence module and no installed licence, then drives the
 * licence endpoints over HTTP as the admin user. The listing, install and verify calls go through
 * send, which adds basic authentication, while the last test skips HTTP and runs the licence check
 * filter by hand on a method that carries the licence annotation. All tests share one host and one
 * client, created once for the class.
 */
package org.zennoren.plugins.license.rest;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.CheckLicenseFilter;
import org.zennoren.plugins.license.JwtParserProvider;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.container.ResourceInfo;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The licence resource, served over HTTP by the host with the licence module installed as the program does,
 * with the shipped keystore: no licence verifies, so every licensed feature refuses.
 */
class LicenseResourceTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * One HTTP/1.1 client is shared by every request.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule()));
        // Starting the host serves the REST resources these tests call over HTTP.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Adds basic authentication for user admin with the root password given in the settings above.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void listsNoLicencesWhenNoneIsInstalled() throws Exception {
        // The builder sends GET when no other method is set.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "licenses")));

        assertThat(response.statusCode()).isEqualTo(200);
        // With nothing installed the body is an empty JSON array.
        assertThat(response.body()).isEqualTo("[]");
    }

    @Test
    void refusesToInstallAKeyThatIsNotValid() throws Exception {
        // Installing a string that is not a signed token is answered with 400 and a message about
        // the invalid license.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "licenses"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("not.a-valid.licence")));

        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(response.body()).contains("Unable to use invalid license");
    }

    @Test
    void verifyRefusesALicenceMadeForAKeyTheKeystoreDoesNotHold() throws Exception {
        final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Builds a token in the three-part JWT shape: a base64url header asking for ES256 with a
        // key id the keystore holds no key for, a payload with the licence issuer and the
        // enterprise subject, and a 64-byte signature, the length an ES256 signature has.
        final String token = encoder.encodeToString("{\"alg\":\"ES256\",\"kid\":\"pubsha256:unknown-key\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(("{\"iss\":\"" + JwtParserProvider.LICENSE_ISSUER + "\",\"sub\":\"/license/enterprise\"}").getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(new byte[64]);

        final HttpResponse<String> response = verify(token);

        // Verify reports the refusal in the body with status 200, and the message names the key id
        // it could not find.
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("Unable to parse license").contains("unknown-key");
    }

    @Test
    void verifyRefusesAMalformedLicence() throws Exception {
        final HttpResponse<String> response = verify("not.a-valid.licence");

        // A string that is not even shaped like a token gets the same parse refusal, again with
        // status 200.
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("Unable to parse license");
    }

    @Test
    void withoutALicenceALicensedFeatureAnswers402() throws Exception {
        final LicenseManager licenseManager = host.getInstance(LicenseManager.class);
        final Method method = LicensedResource.class.getDeclaredMethod("enterpriseFeature");
        // Supplies the annotated method and its class in place of a real request, so the filter
        // can read the RequiresLicense subject from it.
        final ResourceInfo resourceInfo = new ResourceInfo() {
            @Override
            public Method getResourceMethod() {
                return method;
            }

            @Override
            public Class<?> getResourceClass() {
                return LicensedResource.class;
            }
        };

        // No licence is held for the subject the annotation names.
        assertThat(licenseManager.hasValidLicense(URI.create("/license/enterprise"))).isFalse();
        // A null request context is passed; the filter must throw on the missing licence before
        // using it, and the exception carries status 402.
        assertThatThrownBy(() -> new CheckLicenseFilter(resourceInfo, licenseManager).filter(null))
                .isInstanceOf(ClientErrorException.class)
                .satisfies(e -> assertThat(((ClientErrorException) e).getResponse().getStatus()).isEqualTo(402));
    }

    private static HttpResponse<String> verify(String token) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "licenses/verify"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(token)));
    }

    /**
     * Carries the annotation the filter reads; its method is found by name through reflection and
     * never called.
     */
    static class LicensedResource {
        @RequiresLicense(subject = "/license/enterprise", message = "Enterprise license required")
        void enterpriseFeature() {
        }
    }
}
