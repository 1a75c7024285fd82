/*
 * Runs the investigation status and priority migrations against DBStatusService and
 * DBPriorityService and reads the stores back. setUp builds a fresh connection, mapper and
 * MongoCollections for both services before each test, and tearDown closes the connection, so no
 * data carries over between tests. The checks cover running a migration twice, pre-existing data,
 * shifting ranks and recreating a deleted status.
 */
package org.zennoren.plugins.migrations;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.List;
import java.util.stream.Stream;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.rest.models.SortOrder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.investigations.model.DBPriorityService;
import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.Status;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The default investigation statuses and priorities, and the rank rules of the priority store they
 * rest on, on an in-process MongoDB.
 */
class InvestigationDefaultsMigrationsTest {
    private MongoConnection mongoConnection;
    private DBStatusService statuses;
    private DBPriorityService priorities;

    @BeforeEach
    void setUp() {
        mongoConnection = new MongoConnection(null);
        // The mapper skips unknown properties when reading and writes dates as text, with Java 8,
        // java.time, Joda and Guava types supported.
        final ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new Jdk8Module())
                .registerModule(new JavaTimeModule())
                .registerModule(new JodaModule())
                .registerModule(new GuavaModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        final MongoCollections mongoCollections = new MongoCollections(objectMapper, mongoConnection);
        statuses = new DBStatusService(mongoCollections);
        priorities = new DBPriorityService(mongoCollections);
    }

    @AfterEach
    void tearDown() {
        mongoConnection.close();
    }

    /**
     * try-with-resources closes the stream once it is copied into a list; the list comes highest
     * rank first, as the tests show.
     */
    private List<Priority> ordered() {
        try (Stream<Priority> stream = priorities.streamAllOrdered()) {
            return stream.toList();
        }
    }

    @Test
    void defaultPrioritiesAreCreatedOnceRankedLowToCritical() {
        final var migration = new V20230124151200_CreateInvestigationPriorities(priorities);
        // Upgrading twice still yields four priorities, so a second run adds nothing.
        migration.upgrade();
        migration.upgrade();

        assertThat(ordered()).extracting(Priority::text, Priority::priority)
                .containsExactly(
                        tuple("Critical", 4),
                        tuple("High", 3),
                        tuple("Medium", 2),
                        tuple("Low", 1));
    }

    @Test
    void existingPrioritiesAreLeftAlone() {
        // Any stored priority, even one outside the defaults such as Urgent at rank 1, keeps the
        // migration from adding any of its own.
        priorities.save(Priority.builder().priority(1).text("Urgent").build());

        new V20230124151200_CreateInvestigationPriorities(priorities).upgrade();

        assertThat(ordered()).extracting(Priority::text).containsExactly("Urgent");
    }

    @Test
    void aNewPriorityTakesRankOneAfterTheOthersMoveDown() {
        new V20230124151200_CreateInvestigationPriorities(priorities).upgrade();

        // incrementAll raises every rank by one, from Low 1 to 2 up to Critical 4 to 5, which
        // frees rank 1 for the new priority.
        priorities.incrementAll();
        priorities.save(Priority.builder().priority(1).text("Informational").build());

        assertThat(priorities.getByValue(1)).map(Priority::text).contains("Informational");
        assertThat(priorities.getByValue(2)).map(Priority::text).contains("Low");
        assertThat(priorities.getByValue(5)).map(Priority::text).contains("Critical");
    }

    @Test
    void onlyMissingDefaultStatusesAreCreated() {
        // Open exists beforehand, so the migration adds only Closed and In Progress; the listing
        // shows three statuses with no second Open.
        statuses.save(Status.builder().status("Open").build());

        new V20230119151200_CreateInvestigationStatuses(statuses).upgrade();

        // Empty query, page 1 of 10, ascending by the status field; ascending text order gives
        // Closed, In Progress, Open.
        assertThat(statuses.findPaginated("", 1, 10, SortOrder.ASCENDING, "status", null))
                .extracting(Status::status)
                .containsExactly("Closed", "In Progress", "Open");
    }

    @Test
    void aDeletedClosedStatusIsRecreated() {
        new V20230119151200_CreateInvestigationStatuses(statuses).upgrade();
        final Status closed = statuses.getByValue("Closed").orElseThrow();
        // delete returns the number of statuses removed, here 1.
        assertThat(statuses.delete(closed.id())).isEqualTo(1);

        // The recreate migration restores Closed and leaves the other statuses in place.
        new V20230119151200_RecreateInvestigationClosedStatus(statuses).upgrade();

        assertThat(statuses.getByValue("Closed")).isPresent();
        assertThat(statuses.getByValue("Open")).isPresent();
    }
}
