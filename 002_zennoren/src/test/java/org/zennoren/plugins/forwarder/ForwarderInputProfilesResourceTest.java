/*
 * Starts a host with the forwarder modules and drives its input profile REST endpoints over
 * HTTP/1.1, authenticating as admin with the configured root password. Each test first creates its
 * own profile with a distinct title through createProfile. It then posts inputs, queries, updates
 * or deletes, and reads the JSON responses with Jackson. The host is shared, so a test checks only
 * its own profile's data or uses queries and filters that single it out. One test reads the users
 * and roles collections straight from MongoDB.
 */
package org.zennoren.plugins.forwarder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.graylog2.Configuration;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;

import static org.assertj.core.api.Assertions.assertThat;

/** Input profiles and their inputs over HTTP, with the forwarder module installed through the host. */
class ForwarderInputProfilesResourceTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * HTTP/1.1 is fixed for every request sent by this client.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new ForwarderModule(new Configuration(false, dataDir), false), new SampleInputModule(false), new LicensePluginModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Paths carry no leading slash and are appended to the host's base URI as they stand. The
     * password matches root_password from the host settings. A null body sends no body, which is
     * used for GET and DELETE.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        // The X-Requested-By header set below is sent on every request, including GETs.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .header("X-Requested-By", "test")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String createProfile(String title) throws Exception {
        // The title is inserted unescaped, so it must contain no quote or backslash.
        final HttpResponse<String> response = send("POST", "forwarder/profiles", "{\"title\":\"" + title + "\",\"description\":\"hosts\"}");
        assertThat(response.statusCode()).isEqualTo(200);
        // Returns the id from the created profile's JSON, after requiring status 200.
        return mapper.readTree(response.body()).get("id").asText();
    }

    private static String inputBody(String title, String type) {
        // Every input gets the same configuration, port 5044, which the by-id lookup reads back.
        return "{\"title\":\"" + title + "\",\"type\":\"" + type + "\",\"configuration\":{\"port\":5044}}";
    }

    @Test
    void createsAProfileWithInputsAndListsThem() throws Exception {
        final String profileId = createProfile("Linux servers");

        final HttpResponse<String> created = send("POST", "forwarder/profiles/" + profileId + "/inputs",
                inputBody("Beats", SampleInputModule.SampleInput.TYPE));
        assertThat(created.statusCode()).isEqualTo(200);
        final JsonNode input = mapper.readTree(created.body());
        // A new input starts at version 1. The update test expects 2 after one PUT.
        assertThat(input.get("version").asInt()).isEqualTo(1);
        assertThat(input.get("input_profile_id").asText()).isEqualTo(profileId);

        final JsonNode list = mapper.readTree(send("GET", "forwarder/profiles/" + profileId + "/inputs", null).body());
        assertThat(list.get("forwarder_inputs")).hasSize(1);
        assertThat(list.get("forwarder_inputs").get(0).get("title").asText()).isEqualTo("Beats");

        // The lower-case query linux still finds the profile titled Linux servers.
        final JsonNode profiles = mapper.readTree(send("GET", "forwarder/profiles?query=linux", null).body());
        assertThat(profiles.get("input_profiles").findValuesAsText("id")).contains(profileId);

        // The filter input_profile_id:<id> limits the listing across all profiles to this profile,
        // so exactly one title is expected.
        final JsonNode all = mapper.readTree(send("GET", "forwarder/profiles/inputs?filters=input_profile_id:" + profileId, null).body());
        assertThat(all.get("elements").findValuesAsText("title")).containsExactly("Beats");

        // A single input is fetched at forwarder/input/<id>, not under its profile's path.
        final HttpResponse<String> byId = send("GET", "forwarder/input/" + input.get("id").asText(), null);
        assertThat(byId.statusCode()).isEqualTo(200);
        assertThat(mapper.readTree(byId.body()).get("configuration").get("port").asInt()).isEqualTo(5044);
    }

    @Test
    void updatingAnInputRaisesItsVersion() throws Exception {
        final String profileId = createProfile("Windows servers");
        final String inputId = mapper.readTree(send("POST", "forwarder/profiles/" + profileId + "/inputs",
                inputBody("Events", SampleInputModule.SampleInput.TYPE)).body()).get("id").asText();

        final HttpResponse<String> updated = send("PUT", "forwarder/profiles/" + profileId + "/inputs/" + inputId,
                inputBody("Event log", SampleInputModule.SampleInput.TYPE));

        assertThat(updated.statusCode()).isEqualTo(200);
        // One PUT raises the version from 1 to 2, and the response already holds the new title.
        assertThat(mapper.readTree(updated.body()).get("version").asInt()).isEqualTo(2);
        assertThat(mapper.readTree(updated.body()).get("title").asText()).isEqualTo("Event log");
    }

    @Test
    void refusesAnInputOfAnUnknownType() throws Exception {
        final String profileId = createProfile("Unknown types");

        final HttpResponse<String> response = send("POST", "forwarder/profiles/" + profileId + "/inputs",
                inputBody("Nothing", "org.example.NoSuchInput"));

        // A type that no installed module provides is refused with 400 and a message naming the
        // cause.
        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(response.body()).contains("Unknown input type");
    }

    @Test
    void anInputNeedsAnExistingProfile() throws Exception {
        // A well-formed id that matches no profile gives 404 rather than 400.
        final HttpResponse<String> response = send("POST", "forwarder/profiles/5f0000000000000000000000/inputs",
                inputBody("Beats", SampleInputModule.SampleInput.TYPE));

        assertThat(response.statusCode()).isEqualTo(404);
    }

    @Test
    void theForwarderSystemUserIsCreatedWithTheForwarderRole() {
        final var database = host.getInstance(MongoConnection.class).getMongoDatabase();
        // Checks the stored documents directly: the forwarder user's roles list holds the role's
        // _id as a hex string.
        final Document user = database.getCollection("users").find(Filters.eq("username", "forwarder")).first();
        assertThat(user).isNotNull();
        final Document role = database.getCollection("roles").find(Filters.eq("name", "Forwarder System (Internal)")).first();
        assertThat(role).isNotNull();
        assertThat(user.getList("roles", String.class)).contains(role.getObjectId("_id").toHexString());
    }

    @Test
    void aProfileThatAForwarderUsesCannotBeDeleted() throws Exception {
        final String profileId = createProfile("In use");
        // The forwarder record is saved straight through DBForwarderService, pointing at the new
        // profile, so the profile counts as in use.
        host.getInstance(DBForwarderService.class).save(ForwarderDto.builder()
                .title("Forwarder [fwd-in-use]").nodeId("fwd-in-use").description(Optional.empty())
                .hostname(Optional.empty()).inputProfileId(Optional.of(profileId))
                .createdAt(DateTime.now()).lastSeenAt(DateTime.now()).build());

        // Deleting a profile still referenced by a forwarder is refused with 400. The unused
        // profile below deletes with 200, and afterwards is gone with 404.
        assertThat(send("DELETE", "forwarder/profiles/" + profileId, null).statusCode()).isEqualTo(400);

        final String unusedId = createProfile("Not in use");
        assertThat(send("DELETE", "forwarder/profiles/" + unusedId, null).statusCode()).isEqualTo(200);
        assertThat(send("GET", "forwarder/profiles/" + unusedId, null).statusCode()).isEqualTo(404);
    }
}
