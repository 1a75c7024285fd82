/*
 * Tests collections against one host per class with the licence and collections modules installed
 * and no licence present. HTTP is used for the refused create, the list, single reads, the status
 * query and the 404. Because creating over HTTP is refused, collections are stored directly
 * through the injector's CollectionsService, with CREATOR as the acting user. All tests share the
 * host and database, so collections accumulate across tests. Assertions therefore look for a
 * test's own titles or ids instead of exact totals.
 */
package org.zennoren.plugins.collections;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.database.users.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.security.DBGrantService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Collections served over HTTP by the host with the module installed as the program does (no licence installed). */
class CollectionsModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Fixed entity GRNs reused by several tests; collections from other tests may still hold them.
     */
    private static final GRN STREAM_A = GRN.parse("grn::::stream:a1");
    private static final GRN STREAM_B = GRN.parse("grn::::stream:b2");
    /**
     * An anonymous User that supplies only an id and a name. Inserting records the name as
     * createdBy and grants ownership to a user GRN built from the id.
     */
    private static final User CREATOR = new User() {
        @Override
        public String getId() {
            return "creator-id";
        }

        @Override
        public String getName() {
            return "creator";
        }
    };

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new CollectionsModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Adds basic authentication as admin, using the root password from startHost, and returns the
     * body as a string.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /**
     * Fetched from the injector on every call, so helpers work in any test after startHost.
     */
    private static CollectionsService service() {
        return host.getInstance(CollectionsService.class);
    }

    /**
     * Set.of throws IllegalArgumentException if the same GRN is passed twice, so callers give
     * distinct entities.
     */
    private static CollectionDTO stored(String title, GRN... entities) {
        return service().insert(CollectionDTO.builder().title(title).entities(Set.of(entities)).build(), CREATOR);
    }

    @Test
    void createRefusesWithoutLicenceAndTheListAnswers() throws Exception {
        // Without a licence the HTTP create is refused with 402; reading does not need a licence.
        assertThat(post("collections", "{\"entity\":{\"title\":\"Firewalls\"}}").statusCode()).isEqualTo(402);

        final CollectionDTO collection = stored("Listed collection", STREAM_A);
        // per_page=100 keeps this test's collection on the first page while fewer than 100
        // collections have piled up from all tests.
        final HttpResponse<String> list = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "collections?per_page=100")));

        assertThat(list.statusCode()).isEqualTo(200);
        final List<String> titles = new ArrayList<>();
        mapper.readTree(list.body()).get("collections").forEach(node -> titles.add(node.get("title").asText()));
        assertThat(titles).contains("Listed collection");
        final JsonNode single = mapper.readTree(send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "collections/" + collection.id()))).body());
        // Entities come back as their GRN strings.
        assertThat(single.get("entities").get(0).asText()).isEqualTo(STREAM_A.toString());
    }

    @Test
    void insertRecordsCreatorAndMakesItTheOwner() {
        final CollectionDTO collection = stored("Owned");

        assertThat(collection.createdBy()).isEqualTo("creator");
        assertThat(collection.createdAt()).isNotNull();
        final GRN target = GRN.parse("grn::::collection:" + collection.id());
        // The stored owner is the user GRN for "creator-id", built from the user's id, while
        // createdBy keeps the user's name.
        assertThat(host.getInstance(DBGrantService.class).getOwnersForTargets(Set.of(target)).get(target))
                .containsExactly(host.getInstance(GRNRegistry.class).newGRN(GRNTypes.USER, "creator-id"));
    }

    @Test
    void blankTitlesAreRefused() {
        // A title of a single space counts as blank. An empty title on update is refused the same
        // way.
        assertThatThrownBy(() -> stored(" ")).isInstanceOf(IllegalArgumentException.class);
        final CollectionDTO collection = stored("Titled");
        assertThatThrownBy(() -> service().update(collection.id(), new CollectionUpdateRequest("", "d"), CREATOR))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void anUpdateByAnotherUserNamesThatUserAsTheLastEditor() throws Exception {
        final CollectionDTO collection = stored("Before");
        final User editor = new User() {
            @Override
            public String getId() {
                return "editor-id";
            }

            @Override
            public String getName() {
                return "editor";
            }
        };

        // A null description leaves that field unset in the update request.
        service().update(collection.id(), new CollectionUpdateRequest("After", null), editor);

        final CollectionDTO updated = service().get(collection.id()).orElseThrow();
        assertThat(updated.title()).isEqualTo("After");
        // createdBy keeps the original user; only updatedBy names the editor.
        assertThat(updated.createdBy()).isEqualTo("creator");
        assertThat(updated.updatedBy()).isEqualTo("editor");
    }

    @Test
    void entityInBothAddedAndRemovedEndsUpRemoved() {
        final CollectionDTO collection = stored("Changing", STREAM_A);

        // The arguments are the added set and then the removed set. STREAM_B is in both sets and
        // STREAM_A is only removed, so removal wins and the collection ends up empty.
        final CollectionDTO updated = service().updateEntities(collection.id(), Set.of(STREAM_B), Set.of(STREAM_A, STREAM_B));

        assertThat(updated.entities()).isEmpty();
        // A well-formed id with no matching collection is refused with IllegalArgumentException
        // rather than being created.
        assertThatThrownBy(() -> service().updateEntities("5f0000000000000000000000", Set.of(STREAM_A), Set.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void statusListsTheCollectionsHoldingEachEntity() throws Exception {
        final GRN entity = GRN.parse("grn::::dashboard:status-1");
        final CollectionDTO first = stored("First", entity);
        final CollectionDTO second = stored("Second", entity, STREAM_B);

        // Asks about one entity held by two collections and one held by none.
        final HttpResponse<String> response = post("collections/status",
                "{\"entityGRNs\":[\"" + entity + "\",\"grn::::dashboard:in-none\"]}");

        assertThat(response.statusCode()).isEqualTo(200);
        final JsonNode body = mapper.readTree(response.body());
        final List<String> ids = new ArrayList<>();
        // The answer is keyed by the last GRN segment ("status-1"), not by the full GRN.
        body.get("status-1").forEach(node -> ids.add(node.get("id").asText()));
        assertThat(ids).containsExactlyInAnyOrder(first.id(), second.id());
        // An entity in no collection still gets a key, with an empty array.
        assertThat(body.get("in-none")).isEmpty();
    }

    @Test
    void unregisteredEntityLeavesEveryCollection() {
        final GRN entity = GRN.parse("grn::::search:gone-1");
        final CollectionDTO collection = stored("Holds it", entity, STREAM_A);

        // Unregistering the entity removes it from every collection that holds it, while their
        // other entities stay.
        host.getInstance(CollectionEntityRegistrationHandler.class).handleUnregistration(entity);

        assertThat(service().get(collection.id()).orElseThrow().entities()).containsExactly(STREAM_A);
        assertThat(service().getByEntityGRN(entity)).isEmpty();
    }

    @Test
    void unknownCollectionIsNotFound() throws Exception {
        // A well-formed but unknown id answers 404 rather than 400.
        assertThat(send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "collections/5f0000000000000000000000"))).statusCode())
                .isEqualTo(404);
    }
}
