/*
 * Manages security investigations: creating, editing, archiving and deleting them, attaching and
 * removing evidence (logs, events, saved searches, dashboards), keeping notes, and building detail
 * and similarity views. Records are stored through dbInvestigationService. Evidence messages are
 * looked up and indexed through indexService, and views are resolved through viewSummaryService
 * under the caller's read permission. Most editing methods load the investigation, collect
 * validation problems into an error list and save only when that list is empty, returning the list
 * instead of throwing. Metrics and assignment emails follow a save, and several metrics compare
 * the loaded state with the updated one.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.MustBeClosed;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventBacklogService;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationIndexService;
import org.zennoren.plugins.securityapp.investigations.metrics.DwellTimeAction;
import org.zennoren.plugins.securityapp.investigations.metrics.InvestigationMetricsService;
import org.zennoren.plugins.securityapp.investigations.metrics.OpenAction;
import org.zennoren.plugins.securityapp.investigations.metrics.TimeToDetectAction;
import org.zennoren.plugins.securityapp.investigations.metrics.TimeToFirstResponseAction;
import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.DBPriorityService;
import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationFilterOptions;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.model.Note;
import org.zennoren.plugins.securityapp.investigations.model.Status;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfig;
import org.zennoren.plugins.securityapp.investigations.notification.InvestigationNotificationService;
import org.zennoren.plugins.securityapp.investigations.rest.BulkAddEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.BulkUpdateRequest;
import org.zennoren.plugins.securityapp.investigations.rest.BulkUpdateRequests;
import org.zennoren.plugins.securityapp.investigations.rest.CreateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.EvidenceCounts;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationDetails;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationFilterOptionsRequest;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.securityapp.investigations.rest.NoteDetails;
import org.zennoren.plugins.securityapp.investigations.rest.SimilarEvidenceResponse;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationResponse;
import org.zennoren.plugins.securityapp.investigations.rest.ViewDetails;
import org.zennoren.plugins.securityapp.investigations.rest.export.InvestigationsExportRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryService;
import org.graylog2.database.PaginatedList;
import org.graylog2.indexer.messages.IndexingError;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.users.UserService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.graylog2.shared.utilities.StringUtils.f;

public class InvestigationService {

    /**
     * Field names skipped when comparing evidence for similarity, together with any field starting
     * with gl2_; see isAllowedField.
     */
    private static final Set<String> DISALLOWED_FIELDS = Set.of("_id", "source");
    private final DBInvestigationService dbInvestigationService;
    private final DBPriorityService dbPriorityService;
    private final DBStatusService dbStatusService;
    private final ViewSummaryService viewSummaryService;
    private final SearchQueryParser searchQueryParser;
    private final UserService userService;
    private final TeamsService teamsService;
    /**
     * Looks up and indexes evidence messages in the investigations index, both when evidence is
     * added and when details are built.
     */
    private final InvestigationIndexService indexService;
    private final ClusterConfigService clusterConfigService;
    private final InvestigationNotificationService notificationService;
    private final InvestigationMetricsService metricsService;
    private final AssetService assetService;

    private final EventBacklogService backlogService;
    private final EventsSearchService searchService;

    private static final Logger LOG = LoggerFactory.getLogger(InvestigationService.class);
    
    /**
     * Lets a query term of the form id:<value> be parsed as a match on the _id field as an
     * ObjectId, which is how buildJointIDQuery output becomes a lookup of several views at once.
     */
    private static final ImmutableMap<String, SearchQueryField> SEARCH_FIELD_MAPPING = ImmutableMap.<String, SearchQueryField>builder()
            .put("id", SearchQueryField.create("_id", SearchQueryField.Type.OBJECT_ID))
            .build();

    /**
     * Shown as a note's author when the stored creator ID no longer loads a user.
     */
    private static final String DELETED_USER_NAME = "Non-Existent User";
    /**
     * Used as createdBy for the note on investigations that handleAlertNotification creates;
     * because it is in systemNoteUsers, getNoteDetails shows it as written instead of looking it
     * up as a user ID.
     */
    private static final String NOTIFICATION_USER_NAME = "Investigation Notification";
    private static final String ASSET_EVENT_USER_NAME = "Asset Event";
    /**
     * Creator values that getNoteDetails shows as stored rather than resolving through
     * userService. Arrays.asList returns a fixed-size list, so adding to or removing from it
     * throws UnsupportedOperationException.
     */
    protected static List<String> systemNoteUsers = Arrays.asList(ASSET_EVENT_USER_NAME, NOTIFICATION_USER_NAME);
    /**
     * Upper bound on how many investigation IDs getEventsForInvestigations accepts; a request with
     * 101 IDs is rejected with a 400.
     */
    private static final int MAX_INVESTIGATIONS_FOR_EVENT_FILTER = 100;

    /**
     * All collaborators are injected; only the query parser is built here, from the static field
     * mapping.
     */
    @Inject
    public InvestigationService(
            DBInvestigationService dbInvestigationService,
            ViewSummaryService viewSummaryService,
            UserService userService,
            TeamsService teamsService,
            DBPriorityService dbPriorityService,
            DBStatusService dbStatusService,
            InvestigationIndexService indexService,
            ClusterConfigService clusterConfigService,
            InvestigationNotificationService notificationService,
            InvestigationMetricsService metricsService,
            AssetService assetService,
            EventBacklogService backlogService,
            EventsSearchService searchService) {
        this.dbInvestigationService = dbInvestigationService;
        this.viewSummaryService = viewSummaryService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.dbPriorityService = dbPriorityService;
        this.dbStatusService = dbStatusService;
        this.indexService = indexService;
        this.clusterConfigService = clusterConfigService;
        this.notificationService = notificationService;
        this.metricsService = metricsService;
        this.assetService = assetService;
        this.backlogService = backlogService;
        this.searchService = searchService;
        // One parser is built per service and reused by getValidViewIds and getViewDetails.
        this.searchQueryParser = new SearchQueryParser("id", SEARCH_FIELD_MAPPING);
    }

    /**
     * Builds a new unarchived investigation with empty evidence sets, saves it, then records the
     * open metric and sends the assignment email. The optional assignee, priority and status are
     * checked against users and teams and against the priority and status stores first; any miss
     * throws BadRequestException before anything is saved.
     */
    public Investigation createInvestigation(CreateInvestigationRequest request, String userId) {
        // One timestamp serves the note, createdAt and updatedAt. Equal createdAt and updatedAt is
        // what later lets recordFirstResponseForEdit detect the first response.
        final var now = DateTime.now(DateTimeZone.UTC);

        final var notes = new ArrayList<Note>();
        // A null note leaves the notes list empty, but an empty string is still stored as a note.
        if (request.note() != null) {
            final var note = Note.builder()
                    .id(new ObjectId().toString())
                    .createdAt(now)
                    .createdBy(userId)
                    .content(request.note())
                    .build();
            notes.add(note);
        }

        // Unlike editInvestigation, creation rejects an invalid value outright instead of
        // collecting it into an error list.
        if (request.assignedTo() != null && !validateFieldValue("assigned_to", request.assignedTo())) {
            throw new BadRequestException("Unable to find user or team to assign investigation.");
        }

        if (request.priority() != null && !validateFieldValue("priority", request.priority())) {
            throw new BadRequestException(f("Unable to find priority '%s' to assign to investigation.", request.priority()));
        }

        if (request.status() != null && !validateFieldValue("status", request.status())) {
            throw new BadRequestException(f("Unable to find status '%s' to assign to investigation.", request.status()));
        }

        final var investigation = Investigation.builder()
                .archived(false)
                .name(request.name())
                .priority(request.priority())
                .status(request.status())
                .assignedTo(request.assignedTo())
                .createdAt(now)
                .updatedAt(now)
                .searches(new HashSet<>())
                .dashboards(new HashSet<>())
                .events(new HashSet<>())
                .logs(new HashSet<>())
                .notes(notes)
                .build();

        // The metric and the email use the instance returned by save rather than the unsaved
        // builder result.
        Investigation saved = dbInvestigationService.save(investigation);
        final var savedInvListItem = mapInvestigationToListItem(saved);

        metricsService.recordMetric(savedInvListItem, Set.of(new OpenAction(savedInvListItem)));
        notificationService.sendEmail(saved);
        return saved;
    }

    public Map<String, Integer> slices() {
       return dbInvestigationService.slices();
    }

    /**
     * Fetches one page of investigations matching the query and the optional predicate, then maps
     * each one to the lighter list item with evidence counts. The sort field name is turned into a
     * BSON sort by the SortOrder. The returned page keeps the database total and uses a grand
     * total of 0 when none is reported.
     */
    public PaginatedResponse<InvestigationListItem> findPaginated(
            String query,
            DateTimeZone queryTimeZone,
            int page,
            int perPage,
            SortOrder order,
            String sort,
            Predicate<Investigation> filter) {
        LOG.debug("Query: {}", query);
        PaginatedList<Investigation> paginatedList = dbInvestigationService.findPaginated(query, queryTimeZone, page, perPage, order.toBsonSort(sort), filter);

        final List<InvestigationListItem> listItems = paginatedList.delegate().stream().map(this::mapInvestigationToListItem).collect(Collectors.toList());
        final PaginatedList<InvestigationListItem> paginatedListItems =
                new PaginatedList<>(listItems, paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));
        return PaginatedResponse.create("investigations", paginatedListItems);
    }

    /**
     * Returns the stored record as is, without the index, view, user and asset lookups that
     * getInvestigation performs.
     */
    public Optional<Investigation> getById(String id) {
        return dbInvestigationService.get(id);
    }

    /**
     * Throws NotFoundException for an unknown ID. Otherwise it builds the full details, which
     * queries the index, views, users and assets, so it costs far more than getById.
     */
    public InvestigationDetails getInvestigation(String id, Subject subject, SearchUser searchUser, boolean includeLogsAndEvents) {
        return getInvestigationDetails(dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation.")), subject, searchUser, includeLogsAndEvents);
    }

    public Set<String> allEventIdsFromOpenInvestigations() {
        return dbInvestigationService.getAllEventIdsFromOpenInvestigations();
    }
    /**
     * Applies a partial update in which each null request field keeps the stored value. Problems
     * with name, priority, status and assignee are gathered into the returned list; if there are
     * any, nothing is saved, no metric is recorded and no email is sent. Example: a blank name
     * together with a valid status returns one error and leaves the status unchanged as well.
     */
    public List<String> editInvestigation(String id, UpdateInvestigationRequest request) {
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));

        // Starts from the stored name so that a null name in the request keeps it.
        String newName = investigation.name();

        final List<String> errors = new ArrayList<>();

        // A blank name is an error rather than a clear, unlike status and assignee, where a blank
        // value clears the field.
        if (request.name() != null) {
            if (request.name().isBlank()) {
                errors.add("Investigation name cannot be blank.");
            } else {
                newName = request.name();
            }
        }

        // Priority 0 clears the field to null, and a blank status or assignee clears it to an
        // empty string; see the two getValidated helpers.
        final Integer newPriority = getValidatedPriorityValue(request.priority(), investigation.priority(), errors);
        final String newStatus = getValidatedValue("status", request.status(), investigation.status(), errors);

        // Captured before the builder replaces it, so the code below can tell whether the assignee
        // changed.
        final String existingAssignedTo = investigation.assignedTo();
        final String newAssignedTo = getValidatedValue("assigned_to", request.assignedTo(), investigation.assignedTo(), errors);
        // Null keeps the stored flag; the archived flag needs no validation.
        final boolean archived = (request.archived() == null) ? investigation.archived() : request.archived();

        if (errors.isEmpty()) {
            // Snapshot of the state before the changes. The metric calls compare it with the new
            // state, and the first-response check reads its original updatedAt.
            final var oldInvestigation = investigation.toBuilder().build();
            investigation = investigation.toBuilder()
                    .name(newName)
                    .priority(newPriority)
                    .status(newStatus)
                    .assignedTo(newAssignedTo)
                    .archived(archived)
                    .build();
            // saveWithUpdatedAt stamps the edit time. The saved copy, not the local one, is passed
            // as the new state to the status-change metric.
            final var saved = dbInvestigationService.saveWithUpdatedAt(investigation, DateTime.now(DateTimeZone.UTC));

            // Acts only if the loaded record had never been updated. The list item for the metric
            // is built from the local updated copy, not the saved one.
            recordFirstResponseForEdit(oldInvestigation, investigation);
            metricsService.recordActionMetricForStatusChange(mapInvestigationToListItem(oldInvestigation), mapInvestigationToListItem(saved));
            // Sends mail only when the assignee actually changed and is non-null. Reassigning the
            // same value, or leaving assignedTo null in the request, sends nothing.
            if (!Objects.equals(existingAssignedTo, newAssignedTo) && newAssignedTo != null) {
                notificationService.sendEmail(investigation);
            }
        }
        return errors;
    }

    /**
     * Records TimeToFirstResponseAction only when the old state has createdAt equal to updatedAt,
     * meaning no change has been saved since creation. Example: an investigation created at 10:00
     * with updatedAt 10:00 gets the metric on its first edit; once a save has moved updatedAt past
     * createdAt, later edits record nothing.
     */
    private void recordFirstResponseForEdit(Investigation oldInvestigation, Investigation newInvestigation) {
        if (oldInvestigation.createdAt().compareTo(oldInvestigation.updatedAt()) == 0) {
            final var investigationListItem = mapInvestigationToListItem(newInvestigation);
            metricsService.recordMetric(investigationListItem, Set.of(new TimeToFirstResponseAction(investigationListItem)));
        }
    }

    /**
     * Changes only the priority, with the same rules as editInvestigation: 0 clears it and any
     * other value must exist. It saves through save rather than saveWithUpdatedAt and records no
     * metric. Returns the validation errors; an unknown ID throws NotFoundException.
     */
    public List<String> updatePriority(String id, Integer priority) {
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));

        final List<String> errors = new ArrayList<>();

        final Integer newPriority = getValidatedPriorityValue(priority, investigation.priority(), errors);

        if (errors.isEmpty()) {
            investigation = investigation.toBuilder()
                    .priority(newPriority)
                    .build();
            dbInvestigationService.save(investigation);
        }
        return errors;
    }

    /**
     * Marked MustBeClosed because it maps over a database stream; callers should use
     * try-with-resources so the underlying resource is released.
     */
    @MustBeClosed
    public Stream<String> streamIdsWithPriority(Integer value) {
        return dbInvestigationService.streamWithPriority(value).map(Investigation::id);
    }

    /**
     * Same pattern as updatePriority, for status: a blank status stores an empty string, and an
     * unknown one adds an error and skips the save.
     */
    public List<String> updateStatus(String id, String status) {
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));

        final List<String> errors = new ArrayList<>();

        final String newStatus = getValidatedValue("status", status, investigation.status(), errors);

        if (errors.isEmpty()) {
            investigation = investigation.toBuilder()
                    .status(newStatus)
                    .build();
            dbInvestigationService.save(investigation);
        }
        return errors;
    }

    /**
     * A single delete goes through the bulk path, so a missing ID comes back as an error message
     * instead of an exception.
     */
    public List<String> deleteInvestigation(String id) {
        return deleteInvestigations(List.of(id));
    }

    /**
     * Each ID is looked up and deleted on its own. Any exception, including NotFoundException for
     * an unknown ID, becomes its message and the loop continues. Example: [a, missing, b] deletes
     * a and b and returns one message naming missing.
     */
    public List<String> deleteInvestigations(List<String> ids) {
        final List<String> errors = new ArrayList<>();

        ids.forEach(id -> {
            try {
                final var investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException(f("Unable to find investigation with ID %s to delete.", id)));
                dbInvestigationService.delete(investigation);
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        });

        return errors;
    }

    /**
     * Appends a note by userId to the loaded investigation's note list and saves, using the note's
     * timestamp as updatedAt. The loaded object is passed as the old state for the first-response
     * metric, so the check reads the updatedAt the record had when loaded.
     */
    public Investigation addNewNote(String investigationId, String note, String userId) {
        Investigation investigation = dbInvestigationService.get(investigationId).orElseThrow(() -> new NotFoundException("Unable to find investigation to add note."));

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        final Note newNote = Note.builder()
                .id(new ObjectId().toString())
                .createdBy(userId)
                .createdAt(now)
                .content(note)
                .build();
        // Changes the list held by the loaded investigation, which is the object that gets saved.
        investigation.notes().add(newNote);
        final Investigation newInvestigation = dbInvestigationService.saveWithUpdatedAt(investigation, now);
        recordFirstResponseForEdit(investigation, newInvestigation);
        return newInvestigation;
    }

    public Investigation editNote(String investigationId, String noteId, String content, String userId) {
        Investigation investigation = dbInvestigationService.get(investigationId).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit note."));

        // Finds the note by its ID; an unknown ID throws NotFoundException before anything
        // changes.
        final Note existingNote = investigation.notes().stream().filter(note -> noteId.equals(note.id())).findFirst()
                .orElseThrow(() -> new NotFoundException("Unable to find note to edit"));

        // The edited note is removed and added again, so it moves to the end of the list. It also
        // takes the editor as createdBy and the edit time as createdAt, replacing the original
        // author and time.
        investigation.notes().remove(existingNote);
        final var now = DateTime.now(DateTimeZone.UTC);
        investigation.notes().add(existingNote.toBuilder().createdBy(userId).createdAt(now).content(content).build());

        return dbInvestigationService.saveWithUpdatedAt(investigation, now);
    }

    /**
     * Removes every note with the given ID. If none matches, it throws NotFoundException and saves
     * nothing.
     */
    public void deleteNote(String investigationId, String noteId) {
        Investigation investigation = dbInvestigationService.get(investigationId).orElseThrow(() -> new NotFoundException("Unable to find investigation to delete note."));

        final boolean removed = investigation.notes().removeIf(note -> note.id().equals(noteId));

        if (!removed) {
            throw new NotFoundException("Unable to find note to delete.");
        }

        final var now = DateTime.now(DateTimeZone.UTC);
        dbInvestigationService.saveWithUpdatedAt(investigation, now);
    }

    /**
     * Sets or clears the archived flag through markArchived, which returns the stored result. The
     * prior state is loaded first so the status-change metric can compare before and after, and an
     * unknown ID throws before any write.
     */
    public void archive(final String id, final boolean archive) {
        final var oldInvestigation = dbInvestigationService.get(id);
        if (oldInvestigation.isEmpty()) {
            throw new NotFoundException("Unable to find investigation to archive.");
        }

        final var saved = dbInvestigationService.markArchived(id, archive, DateTime.now(DateTimeZone.UTC));
        metricsService.recordActionMetricForStatusChange(
                mapInvestigationToListItem(oldInvestigation.get()),
                mapInvestigationToListItem(saved));
    }

    /**
     * Archives or unarchives each request on its own and collects exception messages. A request
     * with a null archived flag is treated as archive = true.
     */
    public List<String> bulkArchive(final BulkUpdateRequests requests) {
            List<String> errors = new ArrayList<>();
            for (final BulkUpdateRequest request : requests.requests()) {
                try {
                    archive(request.id(), Objects.requireNonNullElse(request.archived(), true));
                } catch (Exception e) {
                    errors.add(e.getMessage());
                }
            }
        return errors;
    }

    public UpdateInvestigationResponse addEvidence(String id, UpdateEvidenceRequest request, Subject subject, SearchUser searchUser) {
        // Wrap the single ID and UpdateEvidenceRequest with a BulkAddEvidenceRequest, then use the bulk add evidence method
        final var bulkAddEvidenceRequest = BulkAddEvidenceRequest.builder()
                .investigationIds(List.of(id))
                .searches(request.searches())
                .dashboards(request.dashboards())
                .events(request.events())
                .logs(request.logs())
                .build();

        return addEvidence(bulkAddEvidenceRequest, subject, searchUser);
    }

    /**
     * Handles adding new evidence to multiple investigations with the bulk import
     * @param request the evidence to be added to the investigations
     * @param subject the subject user making the request
     * @param searchUser user searching to verify permissions
     * @return the results of the add evidence requests
     */

    public UpdateInvestigationResponse addEvidence(BulkAddEvidenceRequest request, Subject subject, SearchUser searchUser) {
        // These collect the messages found across every investigation in the request. After the
        // loop they are indexed once against every investigation that was saved.
        final Set<ResultMessage> newEventMessages = new HashSet<>();
        final Set<ResultMessage> newLogMessages = new HashSet<>();
        final List<String> errors = new ArrayList<>();

        // Only investigations that saved without an exception are added here, and only these
        // receive index entries.
        final Set<Investigation> updatedInvestigations = new HashSet<>();
        // Failures are handled per investigation: a missing or failing investigation is logged and
        // reported, and the loop continues with the rest.
        for (String invId : request.investigationIds()) {
            try {
                /*
                The plan here is to add evidence to fields inside of the current investigation object.
                After all of that occurs, we can save the investigation and insert the evidence into the
                investigations index.
                 */
                Investigation investigation = dbInvestigationService.get(invId).orElseThrow(() -> new NotFoundException("Investigation not found."));

                // Copies of the stored evidence sets, so additions do not touch the loaded object,
                // whose values are still needed as the old state for the first-response check.
                final Set<String> newDashboards = new HashSet<>(investigation.dashboards());
                final Set<String> newEvents = new HashSet<>(investigation.events());
                final Set<EvidenceLog> newLogs = new HashSet<>(investigation.logs());
                final Set<String> newSearches = new HashSet<>(investigation.searches());

                // Each helper validates the requested items and adds its own error for items it
                // cannot find or read. Found items are merged into the copies, and because these
                // are sets, adding an ID that is already present changes nothing. These lookups
                // run again for each investigation in the request.
                newDashboards.addAll(getValidViewIds(request.dashboards(), errors, searchUser, ViewDTO.Type.DASHBOARD));
                newEventMessages.addAll(getValidEvents(request.events(), subject, errors));
                // Event IDs come from the messages that were found, not from the request, so an
                // unknown event ID never reaches the investigation.
                newEvents.addAll(newEventMessages.stream().map(m -> m.getMessage().getId()).toList());
                newLogMessages.addAll(getValidLogs(request.logs(), errors));
                // Log entries keep the requested ID and index pair, but only for IDs that matched
                // a found message.
                newLogs.addAll(getLogsForMessages(newLogMessages, request.logs()));
                newSearches.addAll(getValidViewIds(request.searches(), errors, searchUser, ViewDTO.Type.SEARCH));

                // Holds the loaded state for recordFirstResponseForEdit after investigation is
                // rebound to the updated copy.
                final Investigation loadedInvestigation = investigation;
                investigation = investigation.toBuilder().dashboards(newDashboards).events(newEvents)
                        .logs(newLogs).searches(newSearches).updatedAt(DateTime.now(DateTimeZone.UTC)).build();
                final var investigationListItem = mapInvestigationToListItem(investigation);

                // Investigation metrics
                recordFirstResponseForEdit(loadedInvestigation, investigation);

                // The earliest timestamp among the found logs drives the dwell-time metric; with
                // no logs the Optional is empty and nothing is recorded. Example: logs at 09:00
                // and 11:00 record dwell time from 09:00.
                final Optional<DateTime> earliestLogTimeStamp = newLogMessages.stream().map(l -> l.getMessage().getTimestamp()).min(Comparator.naturalOrder());
                if (earliestLogTimeStamp.isPresent()) {
                    metricsService.recordMetric(investigationListItem, Set.of(new DwellTimeAction(investigationListItem, earliestLogTimeStamp.get())));
                }

                // Events work the same way: the oldest found event sets the time-to-detect metric.
                final Optional<DateTime> earliestEventTimeStamp = newEventMessages.stream().map(l -> l.getMessage().getTimestamp()).min(Comparator.naturalOrder());
                if (earliestEventTimeStamp.isPresent()) {
                    metricsService.recordMetric(investigationListItem, Set.of(new TimeToDetectAction(investigationListItem, earliestEventTimeStamp.get())));
                }

                // Metrics are recorded before this save, so if the save throws, the catch still
                // reports an error for this ID.
                dbInvestigationService.saveWithUpdatedAt(investigation, DateTime.now(DateTimeZone.UTC));
                updatedInvestigations.add(investigation);
            } catch (Exception e) {
                // The message joins the investigation ID with the cause, and the full exception
                // goes to the server log.
                String error = f("Couldn't add evidence investigation with ID [%s]: %s", invId, e.getMessage());
                LOG.error(error, e);
                errors.add(error);
            }
        }

        /*
        Outside of the loop, index the events and logs.
        If one of these messages occur, handle any errors present in the ImmutableLists
         */
        if (!updatedInvestigations.isEmpty()) {
            // Indexing runs only when at least one investigation was saved. Index errors are not
            // listed one by one: a single summary error names every event ID collected for the
            // request, even if only some of them failed.
            final ImmutableList<IndexingError> eventIndexErrors = indexService.indexEvents(updatedInvestigations, newEventMessages).errors();
            if (!eventIndexErrors.isEmpty()) {
                errors.add(f("A problem occurred attempting to add events with IDs [%s] to the investigations index. See server log for details.",
                        newEventMessages.stream().map(e -> e.getMessage().getId()).collect(Collectors.joining(", "))));
            }

            // Logs are indexed separately, so a problem indexing events does not stop the logs
            // from being indexed.
            final ImmutableList<IndexingError> logIndexErrors = indexService.indexLogs(updatedInvestigations, newLogMessages).errors();
            if (!logIndexErrors.isEmpty()) {
                errors.add(f("A problem occurred attempting to add logs with IDs [%s] to the investigations index. See server log for details.",
                        newLogMessages.stream().map(l -> l.getMessage().getId()).collect(Collectors.joining(", "))));
            }
        }

        // Partial success is normal here: the response carries every collected message, and an
        // empty list means no step reported a problem.
        return UpdateInvestigationResponse.builder().errors(errors).build();
    }

    /**
     * Reduces the request to items not already on the investigation, then adds them through
     * addEvidence; nothing is removed. A null dashboards, events or logs list stays null, while a
     * null searches list becomes empty, and the add path treats null and empty the same way.
     */
    public UpdateInvestigationResponse updateEvidence(String id, UpdateEvidenceRequest request, Subject subject, SearchUser searchUser) {
        final Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Investigation not found."));

        final Set<String> dashboards = investigation.dashboards();
        final Set<String> events = investigation.events();
        final Set<EvidenceLog> logs = investigation.logs();
        final Set<String> searches = investigation.searches();

        final UpdateEvidenceRequest.Builder addRequest = UpdateEvidenceRequest.builder();
        addRequest.dashboards(request.dashboards() == null ? null : request.dashboards().stream().filter(d -> !dashboards.contains(d)).toList());
        addRequest.events(request.events() == null ? null : request.events().stream().filter(e -> !events.contains(e)).toList());
        // Log entries are compared with the stored set as whole EvidenceLog values, whereas
        // removeEvidence matches logs by ID only.
        addRequest.logs(request.logs() == null ? null : request.logs().stream().filter(l -> !logs.contains(l)).toList());
        addRequest.searches(request.searches() == null ? List.of() : request.searches().stream().filter(s -> !searches.contains(s)).toList());

        return addEvidence(id, addRequest.build(), subject, searchUser);
    }

    /**
     * Removes any listed dashboards, events, logs and searches by editing the sets returned by the
     * loaded investigation, then saves. IDs that are not present are ignored without notice, so
     * the method reports no errors and does not touch the investigations index.
     */
    public void removeEvidence(String id, UpdateEvidenceRequest request) {
        final Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Investigation not found."));

        final Set<String> newDashboards = investigation.dashboards();
        if (request.dashboards() != null) {
            request.dashboards().forEach(newDashboards::remove);
        }

        final Set<String> newEvents = investigation.events();
        if (request.events() != null) {
            request.events().forEach(newEvents::remove);
        }

        final Set<EvidenceLog> newLogs = investigation.logs();
        if (request.logs() != null) {
            // A log is removed when its ID matches, whatever index the request names.
            request.logs().forEach(requestLog -> newLogs.removeIf(newLog -> requestLog.id().equals(newLog.id())));
        }

        final Set<String> newSearches = investigation.searches();
        if (request.searches() != null) {
            request.searches().forEach(newSearches::remove);
        }

        final Investigation updatedInvestigation = investigation.toBuilder().dashboards(newDashboards).events(newEvents).logs(newLogs)
                .searches(newSearches).updatedAt(DateTime.now(DateTimeZone.UTC)).build();
        dbInvestigationService.saveWithUpdatedAt(updatedInvestigation, DateTime.now(DateTimeZone.UTC));
    }

    /**
     * Runs editInvestigation for each request and turns each non-empty error list into one line.
     * Example: ID x with errors [e1, e2] yields "Unable to update investigation with ID x: [e1,
     * e2]". Only NotFoundException is caught here, so any other exception from a single edit ends
     * the whole loop.
     */
    public List<String> bulkEditInvestigations(List<BulkUpdateRequest> requests) {
        final List<String> allErrors = new ArrayList<>();

        for (final BulkUpdateRequest request : requests) {
            try {
                final List<String> errors = editInvestigation(request.id(), UpdateInvestigationRequest.builder()
                                .name(request.name())
                                .priority(request.priority())
                                .status(request.status())
                                .assignedTo(request.assignedTo())
                                .archived(request.archived())
                        .build());
                if (!errors.isEmpty()) {
                    allErrors.add(f("Unable to update investigation with ID %s: [%s]", request.id(), String.join(", ", errors)));
                }
            } catch (NotFoundException e) {
                allErrors.add(f("Unable to find investigation with ID %s to update.", request.id()));
            }
        }
        return allErrors;
    }

    /**
     * Both ID lookups pass the raw status or priority value straight to the database service.
     */
    public List<String> getWithStatus(String status) {
        return dbInvestigationService.getIdsOfInvestigationsWithStatus(status);
    }

    public List<String> getWithPriority(int priority) {
        return dbInvestigationService.getIdsOfInvestigationsWithPriority(priority);
    }

    /**
     * A null ID returns empty before any status lookup; an unknown ID also returns empty.
     */
    public Optional<String> getStatusValue(@Nullable String statusId) {
        if (statusId == null) {
            return Optional.empty();
        }
        return dbStatusService.get(statusId).map(Status::status);
    }

    /**
     * Falls back to the default config when none is stored in the cluster.
     */
    public InvestigationsConfig getConfig() {
        final InvestigationsConfig config = clusterConfigService.get(InvestigationsConfig.class);
        return config != null ? config : InvestigationsConfig.getDefault();
    }

    public void updateConfig(InvestigationsConfig config) {
        clusterConfigService.write(config);
    }

    /**
     * Replaces the summary and stamps summaryUpdatedAt, which tracks summary edits apart from the
     * investigation's updatedAt.
     */
    public void updateSummary(String id, String summary) {
        Investigation investigation = dbInvestigationService.get(id).orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));

        investigation = investigation.toBuilder()
                .summary(summary)
                .summaryUpdatedAt(DateTime.now(DateTimeZone.UTC))
                .build();
        dbInvestigationService.save(investigation);
    }

    /**
     * Indexes each usable security event against the investigation, then appends their IDs in one
     * addEventsAtomic call. Empty input or an unknown investigation returns without error; null
     * entries, blank IDs and events without a payload are skipped.
     */
    public void addSecurityEvents(String investigationId, Collection<SecurityEvent> securityEvents) throws IOException {
        if (securityEvents == null || securityEvents.isEmpty()) {
            return;
        }

        Investigation investigation;
        try {
            // The database NotFoundException is thrown and caught here only so that the missing
            // case goes to a debug log and returns.
            investigation = dbInvestigationService.get(investigationId)
                    .orElseThrow(() -> new org.graylog2.database.NotFoundException("Unable to find investigation with ID: " + investigationId));
        } catch (org.graylog2.database.NotFoundException e) {
            LOG.debug("Investigation [{}] not found. Skipping event addition: {}", investigationId, e.getMessage());
            return;
        }

        final List<String> eventsToAdd = new ArrayList<>();
        for (SecurityEvent securityEvent : securityEvents) {
            if (securityEvent == null) {
                continue;
            }
            final String eventId = securityEvent.eventId();
            if (eventId == null || eventId.isBlank()) {
                continue;
            }
            if (securityEvent.event() == null) {
                LOG.warn("Skipping security event [{}] because it has no backing event payload while syncing investigation [{}].", eventId, investigationId);
                continue;
            }
            // Each event is indexed before the database write. The first indexing error throws
            // IOException, which leaves the method before addEventsAtomic, so no event ID from
            // this call is stored.
            final IndexingResults indexingResults = indexService.indexSecurityEvent(investigation, securityEvent);
            if (!indexingResults.errors().isEmpty()) {
                throw new IOException(f("A problem occurred attempting to add event with ID [%s] to the investigations index. See server log for details.", eventId));
            }
            eventsToAdd.add(eventId);
        }

        // Nothing to store when every entry was skipped.
        if (eventsToAdd.isEmpty()) {
            return;
        }

        // An IllegalStateException from the atomic add is logged at debug and swallowed, so the
        // caller sees success.
        try {
            dbInvestigationService.addEventsAtomic(investigationId, eventsToAdd);
        } catch (IllegalStateException e) {
            LOG.debug("Skipping event addition for investigation [{}]: {}", investigationId, e.getMessage());
        }
    }

    /**
     * Attaches the triggering event to an investigation: the configured one when the config asks
     * to reuse it and it still exists, otherwise a newly created one. The event is indexed first,
     * and its ID is stored only if indexing reported no errors; otherwise IOException is thrown.
     * The cast expects the context to carry a CreateInvestigationNotificationConfig and throws
     * ClassCastException otherwise.
     */
    public Investigation handleAlertNotification(EventNotificationContext ctx) throws IOException {
        final CreateInvestigationNotificationConfig config = (CreateInvestigationNotificationConfig) ctx.notificationConfig();

        Optional<Investigation> existingInvestigation = Optional.empty();
        // Reuse needs both createNewInvestigation set to false and a non-empty ID; a null or empty
        // ID creates a new investigation even when reuse is asked for.
        if (!config.createNewInvestigation() && !isEmpty(config.investigationId())) {
            existingInvestigation = dbInvestigationService.get(config.investigationId());
            if (existingInvestigation.isEmpty()) {
                // Couldn't find investigation... may have been deleted. Create a new one.
                LOG.warn(f("Couldn't find investigation with ID [%s] to assign alert to. Creating new investigation...", config.investigationId()));
            }
        }

        final Investigation investigation;
        if (existingInvestigation.isEmpty()) {
            // A new investigation gets NOTIFICATION_USER_NAME as the author of its note, which
            // getNoteDetails later shows as written. Creation also records the open metric and
            // sends the email.
            investigation = createInvestigation(createRequestFromNotificationConfig(ctx), NOTIFICATION_USER_NAME);
        } else {
            investigation = existingInvestigation.get();
        }

        // Add triggered event to investigation index
        final ImmutableList<IndexingError> errors = indexService.indexEvent(investigation, Event.fromDto(ctx.event())).errors();

        if (errors.isEmpty()) {
            // Successfully added triggered event to index
            final Set<String> events = investigation.events();
            // Adds the ID to the set held by the investigation object, then saves a copy carrying
            // that set. If the event was attached before, the set already holds it and nothing
            // changes.
            events.add(ctx.event().id());
            return dbInvestigationService.saveWithUpdatedAt(investigation.toBuilder().events(events).build(), DateTime.now(DateTimeZone.UTC));
        } else {
            throw new IOException(f("A problem occurred attempting to add event with ID [%s] to the investigations index. See server log for details.", ctx.event().id()));
        }

    }

    /**
     * Field selection, limit, filters, sorting and the subject are all passed through to the
     * database export.
     */
    public List<Document> export(InvestigationsExportRequest request, Subject subject) {
        return dbInvestigationService.export(request.exportedFieldNames(), request.limit(), request.filters(), request.sorts(), subject);
    }

    /**
     * Returns the distinct values of each requested field, scoped by the archived flag.
     */
    public InvestigationFilterOptions filterOptions(InvestigationFilterOptionsRequest request) {
        return dbInvestigationService.distinctFieldValues(request.archived(), request.fields());
    }

    /**
     * Returns the union of the event IDs on the given investigations. Null or empty input returns
     * an empty set without a query, and more than 100 IDs throws BadRequestException.
     */
    public Set<String> getEventsForInvestigations(Collection<String> investigationsIds) {
        if (investigationsIds == null || investigationsIds.isEmpty()) {
            return Set.of();
        }
        if (investigationsIds.size() > MAX_INVESTIGATIONS_FOR_EVENT_FILTER) {
            throw new BadRequestException(f("Cannot filter by more than %d investigations. Requested: %d",
                    MAX_INVESTIGATIONS_FOR_EVENT_FILTER, investigationsIds.size()));
        }
        // The database stream is closed by try-with-resources once the IDs are collected.
        try (var investigations = dbInvestigationService.streamAllForIds(investigationsIds)) {
            return investigations
                    .flatMap(inv -> inv.events().stream())
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Helper that generates a Create Investigation Request from the Create Investigation Notification Config
     *
     * @param ctx Event notification context holding the notification config
     * @return A pre-configured create investigation request
     */
    private CreateInvestigationRequest createRequestFromNotificationConfig(EventNotificationContext ctx) {
        // The name uses the event definition's title when one is present. Example: the title Brute
        // Force gives "Brute Force (Auto Generated)"; without a definition the name is "New
        // Investigation (Auto Generated)".
        final CreateInvestigationNotificationConfig config = (CreateInvestigationNotificationConfig) ctx.notificationConfig();

        final String investigationName = f("%s (Auto Generated)",
                ctx.eventDefinition().isPresent() ? ctx.eventDefinition().get().title() : "New Investigation");
        final var requestBuilder = CreateInvestigationRequest.Builder.create().name(investigationName);

        // The note records which event caused the creation.
        requestBuilder.note(f("Investigation auto generated for Event ID [%s].", ctx.event().id()));

        // Only non-null config values are set on the request; the others are then skipped by the
        // null checks in createInvestigation.
        if (config.investigationPriority() != null) {
            requestBuilder.priority(config.investigationPriority());
        }

        if (config.investigationStatus() != null) {
            requestBuilder.status(config.investigationStatus());
        }

        if (config.investigationAssignedTo() != null) {
            requestBuilder.assignedTo(config.investigationAssignedTo());
        }

        return requestBuilder.build();
    }

    /**
     * Resolves a string field for an edit: null keeps the original, blank clears it to an empty
     * string, and any other value must pass validateFieldValue, or else the original is kept and
     * an error is added. Example: a status of spaces gives ""; a status "bogus" with no such
     * status keeps the old one and adds "Invalid value for field: status".
     */
    private String getValidatedValue(String field, String newValue, String originalValue, List<String> errors) {
        String validatedValue = originalValue;
        if (newValue != null) {
            if (newValue.isBlank()) {
                // Allow clearing a field value if it has been nulled
                validatedValue = "";
            } else {
                if (validateFieldValue(field, newValue)) {
                    validatedValue = newValue;
                } else {
                    errors.add(f("Invalid value for field: %s", field));
                }
            }
        }

        return validatedValue;
    }

    /**
     * Priority counterpart of getValidatedValue: null keeps the original, 0 clears it to null, and
     * any other value must exist in the priority store. Example: original 3 with new 0 gives null;
     * new 7 with no such priority keeps 3 and adds an error.
     */
    private Integer getValidatedPriorityValue(Integer newValue, Integer originalValue, List<String> errors) {
        Integer validatedValue = originalValue;
        if (newValue != null) {
            if (newValue == 0) {
                // Allow clearing a field value if it has been nulled
                validatedValue = null;
            } else {
                if (validateFieldValue("priority", newValue)) {
                    validatedValue = newValue;
                } else {
                    errors.add(f("Invalid value for field: %s", "priority"));
                }
            }
        }

        return validatedValue;
    }

    /**
     * Checks a value against the store behind the named field. The caller must pass the type the
     * field expects, since the casts throw ClassCastException otherwise. An assignee is valid if
     * it loads as a user or as a team, and an unknown field name is always invalid.
     */
    private boolean validateFieldValue(String field, Object value) {
        return switch (field) {
            case "name" -> !((String) value).isEmpty();
            case "status" -> dbStatusService.getByValue((String) value).isPresent();
            case "priority" -> dbPriorityService.getByValue((Integer) value).isPresent();
            case "assigned_to" -> userService.loadById((String) value) != null || teamsService.get((String) value).isPresent();
            default -> false;
        };
    }

    /**
     * Looks up each requested log by its ID and index; a NotFoundException from the lookup marks
     * the log invalid. All invalid logs go into one error, plural when there is more than one,
     * listed through the EvidenceLog toString. Null or empty input returns an empty list and adds
     * no error.
     */
    private List<ResultMessage> getValidLogs(List<EvidenceLog> requestedLogs, List<String> errors) {
        final List<ResultMessage> validLogs = new ArrayList<>();
        final List<EvidenceLog> invalidLogs = new ArrayList<>();
        if (requestedLogs != null && !requestedLogs.isEmpty()) {
            for (EvidenceLog log : requestedLogs) {
                try {
                    validLogs.add(indexService.getValidLog(log.id(), log.index()));
                } catch (NotFoundException nfe) {
                    // A fresh EvidenceLog holding only the ID and index is recorded, so the error
                    // shows just those two values.
                    invalidLogs.add(EvidenceLog.builder().id(log.id()).index(log.index()).build());
                }
            }
        }

        if (!invalidLogs.isEmpty()) {
            errors.add(f("Unable to find log%s %s to add as evidence.", invalidLogs.size() > 1 ? "s" : "", invalidLogs.toString()));
        }

        return validLogs;
    }

    /**
     * Keeps only the requested log entries whose ID is among the found messages. The message set
     * may also hold logs found for earlier investigations in the same bulk call, but the filter is
     * applied to the requested list, so only requested entries come back.
     */
    private List<EvidenceLog> getLogsForMessages(Set<ResultMessage> messages, List<EvidenceLog> logs) {
        if (logs == null) {
            return List.of();
        }
        final Set<String> ids = messages.stream().map(m -> m.getMessage().getId()).collect(Collectors.toSet());
        return logs.stream().filter(l -> ids.contains(l.id())).toList();
    }

    /**
     * Resolves the requested view IDs of one type with a single paginated search that returns at
     * most requestedIds.size() results, filtered by the user's read permission. Missing IDs yield
     * one error. Example: two missing search IDs a and b give "Unable to find searches with IDs
     * ['a', 'b'] to add as evidence."; a single missing dashboard gives "dashboard" and "ID".
     */
    private List<String> getValidViewIds(List<String> requestedIds, List<String> errors, SearchUser searchUser, ViewDTO.Type type) {
        final List<String> validViewIds = new ArrayList<>();
        if (requestedIds != null && !requestedIds.isEmpty()) {
            final String query = buildJointIDQuery(requestedIds, " ");

            final SearchQuery searchQuery = searchQueryParser.parse(query);
            LOG.debug("SearchQuery: {}", searchQuery.getQueryMap().toString());

            final var result = viewSummaryService.searchPaginatedByType(searchUser, type,
                    searchQuery.toBson(), searchUser::canReadView, SortOrder.ASCENDING, "title", 1, requestedIds.size());

            // Only views that pass searchUser::canReadView are returned, so an ID the user cannot
            // read is reported as not found.
            validViewIds.addAll(result.delegate().stream().map(ViewSummaryDTO::id).toList());
            if (validViewIds.size() < requestedIds.size()) {
                final List<String> invalidViewIds = requestedIds.stream()
                        .filter(eventId -> !validViewIds.contains(eventId)).collect(Collectors.toList());
                errors.add(f("Unable to find %s%s with ID%s ['%s'] to add as evidence.",
                        type.name().toLowerCase(Locale.ROOT), (invalidViewIds.size() > 1) ? (type == ViewDTO.Type.DASHBOARD ? "s" : "es") : "",
                        (invalidViewIds.size() > 1) ? "s" : "", String.join("', '", invalidViewIds)));
            }
        }
        return validViewIds;
    }

    /**
     * Asks the index for the requested events, de-duplicated into a set, passing the subject. Any
     * requested ID that is not among the returned messages' IDs goes into one error. Null or empty
     * input returns an empty list without a lookup.
     */
    private List<ResultMessage> getValidEvents(List<String> requestedIds, Subject subject, List<String> errors) {
        final List<ResultMessage> validEvents = new ArrayList<>();
        if (requestedIds != null && !requestedIds.isEmpty()) {
            validEvents.addAll(indexService.getValidEvents(new HashSet<>(requestedIds), subject));
            if (validEvents.size() < requestedIds.size()) {
                final List<String> validEventIds = validEvents.stream().map(m -> m.getMessage().getId()).toList();
                final List<String> invalidEventIds = requestedIds.stream()
                        .filter(eventId -> !validEventIds.contains(eventId)).collect(Collectors.toList());
                errors.add(f("Unable to find event%s with ID%s ['%s'] to add as evidence.",
                        (invalidEventIds.size() > 1) ? "s" : "", (invalidEventIds.size() > 1) ? "s" : "", String.join("', '", invalidEventIds)));
            }
        }
        return validEvents;
    }

    /**
     * Builds a "joint ID" query to accommodate viewsService search requirements
     *
     * @param ids       List of IDs to query in the search
     * @param delimiter The delimiter used to join the search groups
     * @return a set of joined "id" searches delimited with the provided delimiter
     */
    private String buildJointIDQuery(List<String> ids, String delimiter) {
        // Example: [a, b, c] with a space delimiter gives "id:a id:b id:c"; an empty list gives an
        // empty string.
        final StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (!sb.isEmpty()) {
                sb.append(delimiter);
            }
            sb.append(f("id:%s", id));
        }
        return sb.toString();
    }

    /**
     * Maps an investigation to an investigation list item for the lighter-weight list endpoint
     *
     * @param investigation source investigation to map
     * @return an investigation list item of the corresponding investigation
     */
    private InvestigationListItem mapInvestigationToListItem(Investigation investigation) {
        // Evidence counts are the sizes of the stored ID sets, in the order logs, events,
        // searches, dashboards, so they count references whether or not the items still exist.
        return InvestigationListItem.builder()
                .id(investigation.id())
                .archived(investigation.archived())
                .name(investigation.name())
                .priority(investigation.priority())
                .status(investigation.status())
                .assignedTo(investigation.assignedTo())
                .createdAt(investigation.createdAt())
                .updatedAt(investigation.updatedAt())
                .evidenceCounts(new EvidenceCounts(investigation.logs().size(), investigation.events().size(),
                        investigation.searches().size(), investigation.dashboards().size()))
                .build();
    }

    /**
     * Maps an investigation to an investigation details object that can be used to retrieve investigation details in the UI
     *
     * @param inv source investigation to map
     * @return an investigation details object for the UI
     */
    private InvestigationDetails getInvestigationDetails(Investigation inv, Subject subject, SearchUser searchUser, boolean includeLogsAndEvents) {
        // Logs and events are always fetched, because asset details are derived from them, even
        // when includeLogsAndEvents leaves them out of the response.
        final var noteEntries = getNoteDetails(inv.notes());
        // Logs are fetched by ID only; the stored index of each EvidenceLog is not used here.
        final List<ResultMessage> logMessages = indexService.getUniqueLogMessagesForIds(inv.logs().stream().map(EvidenceLog::id).collect(Collectors.toSet()));
        final Set<EvidenceLog> logDetails = getLogDetails(logMessages);
        final var eventDetails = getEventDetails(inv, subject);
        final var dashboardDetails = getViewDetails(ViewDTO.Type.DASHBOARD, searchUser, inv.dashboards().stream().toList());
        final var searchDetails = getViewDetails(ViewDTO.Type.SEARCH, searchUser, inv.searches().stream().toList());
        // Counts come from the stored ID sets, so they can differ from the number of messages
        // actually returned when a stored ID has no matching message.
        final var logsCount = inv.logs().size();
        final var eventsCount = inv.events().size();
        final var assetDetails = getAssetDetails(logMessages, eventDetails);

        return InvestigationDetails.builder()
                .id(inv.id())
                .archived(inv.archived())
                .name(inv.name())
                .priority(inv.priority())
                .status(inv.status())
                .assignedTo(inv.assignedTo())
                .createdAt(inv.createdAt())
                .updatedAt(inv.updatedAt())
                .searches(searchDetails)
                .dashboards(dashboardDetails)
                .events(includeLogsAndEvents ? eventDetails : List.of())
                .logs(includeLogsAndEvents ? logDetails : Set.of())
                .notes(noteEntries)
                .associatedAssets(assetDetails)
                .summary(inv.summary())
                .summaryUpdatedAt(inv.summaryUpdatedAt())
                .logsCount(logsCount)
                .eventsCount(eventsCount)
                .build();
    }

    /**
     * Retrieves the view details for each view ID associated with an Investigation, using the View Summary service
     * to search for the specific views
     *
     * @param type       the type of view to retrieve
     * @param searchUser the searching user (used for permission checks)
     * @param ids        the IDs of the views to retrieve details for
     * @return a list of view details associated with the provided IDs
     */
    private List<ViewDetails> getViewDetails(ViewDTO.Type type, SearchUser searchUser, List<String> ids) {
        // Skips the search when there are no IDs. Otherwise one search returns at most ids.size()
        // views readable by searchUser, ordered by title; missing or unreadable IDs are left out
        // without an error.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        final var details = new ArrayList<ViewDetails>();

        final String query = buildJointIDQuery(ids, " ");

        final SearchQuery searchQuery = searchQueryParser.parse(query);
        final var result = viewSummaryService.searchPaginatedByType(searchUser, type,
                searchQuery.toBson(), searchUser::canReadView, SortOrder.ASCENDING, "title", 1, ids.size());

        result.forEach(view -> details.add(ViewDetails.builder().id(view.id()).title(view.title()).type(type).build()));
        return details;
    }

    /**
     * Maps a set of ResultMessages (from the investigations index) to the Evidence Log details object used in
     * Investigation Details
     *
     * @param messages the set of result messages to turn into Evidence Log objects
     * @return a set of Evidence Logs that contain details of the provided result messages
     */
    private Set<EvidenceLog> getLogDetails(List<ResultMessage> messages) {
        // Unlike stored evidence entries, these carry the message's timestamp as well as its ID
        // and index.
        return messages.stream().map(this::getEvidenceLog).collect(Collectors.toSet());
    }

    private EvidenceLog getEvidenceLog(ResultMessage message) {
        return EvidenceLog.builder()
                .id(message.getMessage().getId())
                .index(message.getIndex())
                .timestamp(message.getMessage().getTimestamp())
                .build();
    }

    /**
     * Maps the event IDs of an Investigation to the Event Details DTO that contains more details about the events
     *
     * @param inv the investigation that holds the event IDs of interest
     * @return a list of event details for the events stored on the Investigation
     */
    private List<EventDto> getEventDetails(Investigation inv, Subject subject) {
        // The ID set is copied before the call, and the subject is passed through to the index
        // lookup.
        return indexService.getUniqueEventsForIds(new HashSet<>(inv.events()), subject);
    }

    /**
     * Turns a list of notes into a list of Note Details objects that correspond to the notes passed in
     *
     * @param notes the list of notes to map to Note Details objects
     * @return a list of note details that contain data about the notes
     */
    private List<NoteDetails> getNoteDetails(List<Note> notes) {
        // Keeps the order of the stored notes and resolves each author separately.
        List<NoteDetails> noteEntries = new ArrayList<>();
        notes.forEach(n -> noteEntries.add(getNoteDetails(n)));
        return noteEntries;
    }

    /**
     * Gets the note details for a note (i.e. retrieves the name of the creator of the note)
     * @param note the note to build details from
     * @return the note details associated with the note
     */
    private NoteDetails getNoteDetails(Note note) {
        // System authors are shown as stored. Any other author is resolved to a full name, or to
        // DELETED_USER_NAME when the ID no longer loads a user, which costs one user lookup per
        // note.
        String fullName;
        if (systemNoteUsers.contains(note.createdBy())) {
            fullName = note.createdBy();
        } else {
            final User user = userService.loadById(note.createdBy());
            fullName = (user != null) ? user.getFullName() : DELETED_USER_NAME;
        }

        return NoteDetails.builder()
                .id(note.id())
                .content(note.content())
                .createdAt(note.createdAt())
                .createdBy(fullName)
                .build();
    }

    /**
     * Gets the associated assets with an Investigation by getting the asset IDs from logs and events and then
     * retrieving the asset details from the ID
     *
     * @param logMessages list of logs to use to parse associated assets from
     * @param events      list of events to use to parse associated assets from
     * @return all asset details associated with the provided messages and events
     */
    private List<AssetResponse> getAssetDetails(List<ResultMessage> logMessages, List<EventDto> events) {
        // Asset IDs from logs come from the associated_assets field when it holds a collection;
        // any other value, or no value, adds nothing. Elements are turned into strings with
        // String.valueOf.
        final Set<String> assetIds = logMessages.stream()
                .map(summary -> {
                    final Object assetsValue = summary.getMessage().getField("associated_assets");
                    if (assetsValue instanceof Collection<?> ids) {
                        return ids.stream().map(String::valueOf).toList();
                    } else {
                        return new ArrayList<String>();
                    }
                }).flatMap(Collection::stream)
                .collect(Collectors.toSet());

        final var eventAssetIds = new HashSet<String>();
        // An event that carries its own asset list uses it. For the others, the source messages
        // are fetched, up to 10,000 per event, and their associated_assets values are used
        // instead.
        for (EventDto event : events) {
            if (!event.associatedAssets().isEmpty()) {
                eventAssetIds.addAll(event.associatedAssets());
            } else {
                // The event document doesn't have assets associated, so query the source log documents for the assets

                try {
                    eventAssetIds.addAll(backlogService.getMessagesForEvent(event, 10_000).stream()
                            .map(summary -> {
                                final Object assetsValue = summary.getField("associated_assets");
                                if (assetsValue instanceof Collection<?> ids) {
                                    return ids.stream().map(String::valueOf).collect(Collectors.toSet());
                                } else {
                                    return new HashSet<String>();
                                }
                            }).flatMap(Collection::stream)
                            .collect(Collectors.toSet()));
                } catch (org.graylog2.database.NotFoundException e) {
                    // A missing event definition is logged at info and any other failure at warn;
                    // either way that event adds no assets and the remaining events continue.
                    LOG.info("Unable to add assets to investigation for evidence event {}. Event definition not found.", event.id());
                } catch (Exception e) {
                    LOG.warn("Unable to add assets to investigation for evidence event {}. {}", event.id(), e.getMessage());
                }
            }
        }
        assetIds.addAll(eventAssetIds);

        // The asset stream is closed by try-with-resources after mapping. Asset IDs from logs and
        // events are merged into one set before this single lookup.
        try (Stream<AssetDto> assets = assetService.streamAllByIdField(assetIds)) {
            return assets.map(assetService::toAssetResponse).toList();
        }
    }

    /**
     * Read-modify-write of the cluster config that changes only the assignment-notification flag;
     * getOrDefault lets it work before any config has been stored.
     */
    public void enableNotifications(boolean enableNotifications) {
        final InvestigationsConfig investigationsConfig = clusterConfigService.getOrDefault(InvestigationsConfig.class, InvestigationsConfig.getDefault());
        final InvestigationsConfig newConfig = investigationsConfig.toBuilder().enableAssignmentNotifications(enableNotifications).build();
        clusterConfigService.write(newConfig);
    }

    /**
     * Finds evidence on the investigation that shares field values with one log message. The
     * origin log is looked up by ID and index, and the investigation's other logs are checked
     * again; if any cannot be found, the whole call fails with a NotFoundException listing them.
     * Each event and log yields a match entry only when at least one allowed field agrees.
     */
    public SimilarEvidenceResponse similarEvidenceForMessage(String id, String index, String messageId, Subject subject,
                                                             SearchUser searchUser) throws org.graylog2.database.NotFoundException {
        // Passing true makes the details include events and logs, which are compared below.
        final InvestigationDetails investigation = getInvestigation(id, subject, searchUser, true);
        final ArrayList<String> errors = new ArrayList<>();
        final var originMessage = indexService.getValidLog(messageId, index);

        // The origin message is excluded so it is not reported as matching itself on every field.
        final List<EvidenceLog> investigationLogs = investigation.logs().stream().filter(log -> !messageId.equals(log.id())).toList();
        final List<ResultMessage> logMessages = getValidLogs(investigationLogs, errors);

        // getValidLogs writes its not-found messages into errors; here they are joined with commas
        // and thrown.
        if (!errors.isEmpty()) {
            throw new org.graylog2.database.NotFoundException(Joiner.on(", ").join(errors));
        }

        final List<SimilarEvidenceResponse.SimilarEvent> events = investigation.events()
                .stream()
                .flatMap(event -> eventSimilarTo(originMessage, event).stream())
                .toList();

        final List<SimilarEvidenceResponse.SimilarMessage> similarMessages = logMessages.stream()
                .flatMap(message -> messageSimilarTo(originMessage, message).stream())
                .toList();

        return SimilarEvidenceResponse.create(events, similarMessages);
    }

    /**
     * Event counterpart of similarEvidenceForMessage. The origin event is found by searching all
     * time for id:eventId, and a missing event throws NotFoundException. All stored logs are
     * compared, and the origin event is skipped among the investigation's events.
     */
    public SimilarEvidenceResponse similarEvidenceForEvent(String id, String eventId, Subject subject,
                                                           SearchUser searchUser) throws org.graylog2.database.NotFoundException {
        final InvestigationDetails investigation = getInvestigation(id, subject, searchUser, true);
        final ArrayList<String> errors = new ArrayList<>();

        // perPage 1 with a descending timestamp sort returns only the newest hit for the query.
        final EventsSearchParameters parameters = EventsSearchParameters.builder()
                .page(1).perPage(1).timerange(RelativeRange.allTime())
                .query("id:" + eventId).filter(EventsSearchFilter.empty()).sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC).build();
        final EventsSearchResult result = searchService.search(parameters, subject);

        final EventsSearchResult.Event originEvent = result.events().stream().findFirst()
                .orElseThrow(() -> new org.graylog2.database.NotFoundException("Unable to find event with id " + eventId));

        // No log is excluded here, since the origin is an event and not one of the logs.
        final List<EvidenceLog> investigationLogs = investigation.logs().stream().toList();
        final List<ResultMessage> logMessages = getValidLogs(investigationLogs, errors);

        if (!errors.isEmpty()) {
            throw new org.graylog2.database.NotFoundException(Joiner.on(", ").join(errors));
        }

        final List<SimilarEvidenceResponse.SimilarEvent> events = investigation.events()
                .stream()
                .filter(event -> !event.id().equals(eventId))
                .flatMap(event -> eventSimilarTo(originEvent, event).stream())
                .toList();

        final List<SimilarEvidenceResponse.SimilarMessage> similarMessages = logMessages.stream()
                .flatMap(message -> messageSimilarTo(originEvent, message).stream())
                .toList();

        return SimilarEvidenceResponse.create(events, similarMessages);
    }

    /**
     * Event fields are strings, so in compareToMessage they match only message values that are
     * equal strings; a numeric value such as 443 does not equal the string "443".
     */
    private Optional<SimilarEvidenceResponse.SimilarMessage> messageSimilarTo(EventsSearchResult.Event originEvent, ResultMessage otherMessage) {
        final Map<String, String> eventFields = originEvent.event().fields();
        return compareToMessage(eventFields, otherMessage);
    }

    /**
     * Origin message values keep their stored types and are compared with equals.
     */
    private Optional<SimilarEvidenceResponse.SimilarMessage> messageSimilarTo(ResultMessage originMessage, ResultMessage otherMessage) {
        final Map<String, Object> messageFields = originMessage.getMessage().getFields();
        return compareToMessage(messageFields, otherMessage);
    }

    /**
     * Returns a match holding the other message's ID and index plus the names of the allowed
     * fields present in both with equal values, or empty when no field agrees. Example: origin
     * {source: h1, user: bob, port: 22} against {user: bob, port: 22} gives {user, port}; source
     * is excluded by isAllowedField.
     */
    private <T> Optional<SimilarEvidenceResponse.SimilarMessage> compareToMessage(Map<String, T> fields, ResultMessage otherMessage) {
        final Map<String, Object> otherMessageFields = otherMessage.getMessage().getFields();

        final Set<String> matches = fields.entrySet().stream()
                .filter(entry -> isAllowedField(entry.getKey()))
                .filter(entry -> otherMessageFields.containsKey(entry.getKey()))
                .filter(entry -> entry.getValue().equals(otherMessageFields.get(entry.getKey())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        if (matches.isEmpty()) {
            return Optional.empty();
        }

        final var evidenceLog = EvidenceLog.builder()
                .id(otherMessage.getMessage().getId())
                .index(otherMessage.getIndex())
                .build();
        return Optional.of(new SimilarEvidenceResponse.SimilarMessage(evidenceLog, matches));
    }

    /**
     * Origin and target are both event field maps of strings, so the values are compared as
     * strings.
     */
    private Optional<SimilarEvidenceResponse.SimilarEvent> eventSimilarTo(EventsSearchResult.Event originEvent, EventDto event) {
        final Map<String, String> eventFields = originEvent.event().fields();
        return compareToEvent(eventFields, event);
    }

    /**
     * Message values are turned into strings with String.valueOf before being compared with the
     * event's string fields, so a numeric 443 matches "443".
     */
    private Optional<SimilarEvidenceResponse.SimilarEvent> eventSimilarTo(ResultMessage originMessage, EventDto event) {
        final Map<String, Object> messageFields = originMessage.getMessage().getFields();
        return compareToEvent(messageFields, event);
    }

    /**
     * Works like compareToMessage but against the event's string fields, converting each origin
     * value with String.valueOf. The whole event is returned together with the matched field
     * names.
     */
    private <T> Optional<SimilarEvidenceResponse.SimilarEvent> compareToEvent(Map<String, T> fields, EventDto event) {
        final Map<String, String> eventFields = event.fields();
        final Set<String> matches = fields.entrySet().stream()
                .filter(entry -> isAllowedField(entry.getKey()))
                .filter(entry -> eventFields.containsKey(entry.getKey()))
                .filter(entry -> String.valueOf(entry.getValue()).equals(eventFields.get(entry.getKey())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (matches.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new SimilarEvidenceResponse.SimilarEvent(event, matches));
    }

    /**
     * Example: gl2_source_input and _id are rejected, while user is allowed.
     */
    private boolean isAllowedField(String field) {
        // gl2_ fields are Graylog internal fields so shouldn't be considered as a matching field
        return !field.startsWith("gl2_") && !DISALLOWED_FIELDS.contains(field);
    }

    /**
     * Delegates to the database service, which decides which priorities change and by how much.
     */
    public void incrementAllPriorities() {
        dbInvestigationService.incrementAllPriorities();
    }
}
