/*
 * Tests the team store's rules directly through TeamsService, which is taken once from a host
 * started with the licence and enterprise security modules. It covers the ownership grant made on
 * create and its removal on delete, the type and auth service kept on update, repeated adds of one
 * member, description changes that differ only in case, and refusal of a duplicate name. The
 * static host and service are shared by all tests, so each test uses its own team name and auth
 * service id.
 */
package org.zennoren.plugins.security.teams;

import org.graylog2.Configuration;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import com.mongodb.client.model.Filters;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.security.DBGrantService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.zennoren.plugins.security.teams.TeamsResourceTest.user;

/** The rules of the team store that the team resources rest on. */
class TeamsServiceTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static TeamsService teams;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseSecurityModule(new Configuration(false, dataDir))));
        host.start();
        teams = host.getInstance(TeamsService.class);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Counts grant documents whose target or grantee is the team's GRN, grn::::team: followed by
     * the id. Filters.or counts a document that matches both fields only once.
     */
    private static long grantsOn(String teamId) {
        return host.getInstance(MongoConnection.class).getMongoDatabase().getCollection(DBGrantService.COLLECTION_NAME)
                .countDocuments(Filters.or(Filters.eq("target", "grn::::team:" + teamId), Filters.eq("grantee", "grn::::team:" + teamId)));
    }

    @Test
    void createMakesTheCreatorOwnerAndDeleteDropsTheTeamAndItsGrants() {
        final TeamDTO team = teams.createTeam(TeamDTO.builder().name("owned").build(), user("alice"));
        // Exactly one grant: the ownership that createTeam gives to the creator alice.
        assertThat(grantsOn(team.id())).isEqualTo(1);

        assertThat(teams.delete(team.id())).isEqualTo(1);
        assertThat(teams.get(team.id())).isEmpty();
        assertThat(grantsOn(team.id())).isZero();
        // A second delete of the same id finds nothing and returns 0 rather than throwing.
        assertThat(teams.delete(team.id())).isZero();
    }

    @Test
    void refusesToCreateATeamThatAlreadyHasAnId() {
        final TeamDTO stored = teams.createTeam(TeamDTO.builder().name("stored").build(), user("alice"));

        // stored already carries the id that the first createTeam gave it, and createTeam is
        // expected to reject any team with an id.
        assertThatThrownBy(() -> teams.createTeam(stored, user("alice"))).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void updateKeepsTheTypeAndAuthServiceOfAStoredTeam() {
        final TeamDTO synced = teams.createOrUpdate(TeamDTO.builder().name("grp").type(TeamDTO.Type.SYNCED)
                .authServiceId("svc-1").authServiceUid("grp").build());

        // The update asks for INTERNAL and clears both auth service fields. The stored SYNCED type
        // and svc-1 must survive, while the new roles must be taken.
        final TeamDTO updated = teams.createOrUpdate(synced.toBuilder().type(TeamDTO.Type.INTERNAL)
                .authServiceId(null).authServiceUid(null).roles(Set.of("r1")).build());

        assertThat(updated.type()).isEqualTo(TeamDTO.Type.SYNCED);
        assertThat(updated.authServiceId()).contains("svc-1");
        assertThat(updated.roles()).containsExactly("r1");
        // grp is still listed under svc-1, so the synced link is intact after the update.
        assertThat(teams.findSyncedAuthServiceUids("svc-1")).containsExactly("grp");
    }

    @Test
    void addsAMemberOnceAndRemovesIt() {
        final TeamDTO team = teams.createTeam(TeamDTO.builder().name("members").build(), user("alice"));

        // The same add is repeated below, and the second call must still leave users holding u1
        // once.
        teams.addMember(team, "u1");
        assertThat(teams.addMember(team, "u1").users()).containsExactly("u1");
        assertThat(teams.isMember(team.id(), "u1")).isTrue();

        assertThat(teams.removeMember(team, "u1").users()).isEmpty();
        assertThat(teams.isMember(team.id(), "u1")).isFalse();
    }

    @Test
    void aDescriptionThatChangesOnlyInCaseIsStored() {
        final TeamDTO team = teams.createTeam(TeamDTO.builder().name("cased").description("soc team").build(), user("alice"));

        // The old and new descriptions differ only in case, soc team against SOC Team. The change
        // must reach both the returned team and the stored one.
        assertThat(teams.updateTeamNameAndDescription(team, "cased", "SOC Team")).map(TeamDTO::description).contains("SOC Team");
        assertThat(teams.get(team.id())).map(TeamDTO::description).contains("SOC Team");
    }

    @Test
    void twoTeamsWithoutAuthServiceCannotShareAName() {
        teams.createTeam(TeamDTO.builder().name("twin").build(), user("alice"));

        // Any RuntimeException passes, so the test does not fix the exception type of the
        // duplicate-name refusal.
        assertThatThrownBy(() -> teams.createTeam(TeamDTO.builder().name("twin").build(), user("alice")))
                .isInstanceOf(RuntimeException.class);
    }
}
