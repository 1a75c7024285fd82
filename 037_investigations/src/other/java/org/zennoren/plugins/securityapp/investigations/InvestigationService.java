/*
 * Manages security investigations. It creates, edits, archives and deletes investigation records
 * through DBInvestigationService, keeps notes on each one, and adds or removes evidence:
 * dashboards, saved searches, events and logs. Status, priority and assignee values are checked
 * against their own services before they are stored, and edit paths collect messages in error
 * lists instead of throwing. Event and log evidence is kept both on the record and in
 * InvestigationIndexService, so each evidence change updates the record and then indexes or
 * unindexes the same messages. Read paths turn stored IDs into display data: view titles, event
 * DTOs, and each note's latest entry with its author's name.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.apache.shiro.subject.Subject;
import org.bson.types.ObjectId;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.security.shares.EnterpriseGranteeService;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationIndexService;
import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.DBPriorityService;
import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.model.Note;
import org.zennoren.plugins.securityapp.investigations.model.NoteEntry;
import org.zennoren.plugins.securityapp.investigations.rest.BulkUpdateRequest;
import org.zennoren.plugins.securityapp.investigations.rest.BulkUpdateRequests;
import org.zennoren.plugins.securityapp.investigations.rest.CreateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationDetails;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.securityapp.investigations.rest.NoteDetails;
import org.zennoren.plugins.securityapp.investigations.rest.SimpleTeamDto;
import org.zennoren.plugins.securityapp.investigations.rest.SimpleUserDto;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationResponse;
import org.zennoren.plugins.securityapp.investigations.rest.ViewDetails;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryDTO;
import org.zennoren.plugins.views.search.views.ViewSummaryService;
import org.graylog2.database.PaginatedList;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.users.Role;
import org.graylog2.shared.users.UserService;
import org.graylog2.users.RoleService;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Methods that act on one existing investigation load it by ID first and throw NotFoundException
 * when it is absent. deleteInvestigation is the exception: it goes through deleteInvestigations,
 * which reports the missing ID in its returned error list instead.
 */
public class InvestigationService {

    private final DBInvestigationService dbInvestigationService;

    private final DBPriorityService dbPriorityService;

    private final DBStatusService dbStatusService;

    private final ViewSummaryService viewSummaryService;
    private final SearchQueryParser searchQueryParser;

    private final UserService userService;
    private final TeamsService teamsService;

    /**
     * Separate store for event and log evidence. getInvestigation reads events from it rather than
     * from the record, and every method that adds, replaces or removes events or logs, or deletes
     * investigations, has to keep it in step with the record.
     */
    private final InvestigationIndexService indexService;

    private final ClusterConfigService clusterConfigService;

    private final EnterpriseGranteeService granteeService;

    private final SearchDbService searchService;

    private final RoleService roleService;

    private static final Logger LOG = LoggerFactory.getLogger(InvestigationService.class);

    /**
     * Lets a query term such as "id:abc" match the database "_id" field as an ObjectId;
     * getValidViewIds and getViewDetails build their lookups from these terms.
     */
    private static final ImmutableMap<String, SearchQueryField> SEARCH_FIELD_MAPPING = ImmutableMap.<String, SearchQueryField>builder()
            .put("id", SearchQueryField.create("_id", SearchQueryField.Type.OBJECT_ID))
            .build();

    /**
     * Shown as a note author's name when the stored creator ID no longer loads a user, so notes
     * left by removed accounts still render.
     */
    private static final String DELETED_USER_NAME = "Non-Existent User";

    @Inject
    public InvestigationService(DBInvestigationService dbInvestigationService,
                                ViewSummaryService viewSummaryService,
                                UserService userService,
                                TeamsService teamsService,
                                DBPriorityService dbPriorityService,
                                DBStatusService dbStatusService,
                                InvestigationIndexService indexService,
                                ClusterConfigService clusterConfigService,
                                EnterpriseGranteeService granteeService,
                                SearchDbService searchService, RoleService roleService) {
        this.dbInvestigationService = dbInvestigationService;
        this.viewSummaryService = viewSummaryService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.dbPriorityService = dbPriorityService;
        this.dbStatusService = dbStatusService;
        this.indexService = indexService;
        this.clusterConfigService = clusterConfigService;
        this.granteeService = granteeService;
        this.searchService = searchService;
        this.roleService = roleService;
        // Built once from the static mapping because both view lookups parse the same "id:" term
        // syntax.
        this.searchQueryParser = new SearchQueryParser("id", SEARCH_FIELD_MAPPING);
    }

    /**
     * Every value in the request is validated before anything is written, so a bad assignee,
     * priority or status throws BadRequestException and nothing is saved. The name is taken
     * unchecked. The returned object is what DBInvestigationService.save gives back, not the
     * builder result.
     */
    public Investigation createInvestigation(CreateInvestigationRequest request, String userId) {
        final DateTime now = DateTime.now();
        List<Note> notes = new ArrayList<>();
        // The optional first note gets a fresh ObjectId and a single entry stamped with the same
        // "now" as the investigation, so createdAt, updatedAt and the note time match.
        if (request.note() != null) {
            final NoteEntry entry = NoteEntry.builder().createdAt(now).createdBy(userId).content(request.note()).build();
            final Note note = Note.builder().id(new ObjectId().toString()).entries(List.of(entry)).build();
            notes.add(note);
        }

        // Checks run in the order assignee, priority, status; the first failure throws, so only
        // one problem is reported per call.
        if (request.assignedTo() != null && !validateFieldValue("assigned_to", request.assignedTo())) {
            throw new BadRequestException("Unable to find user or team to assign investigation.");
        }

        if (request.priority() != null && !validateFieldValue("priority", request.priority())) {
            throw new BadRequestException(f("Unable to find priority '%s' to assign to investigation.", request.priority()));
        }

        if (request.status() != null && !validateFieldValue("status", request.status())) {
            throw new BadRequestException(f("Unable to find status '%s' to assign to investigation.", request.status()));
        }

        // Evidence starts as empty mutable HashSets because addEvidence and removeEvidence later
        // change these sets in place and save the same investigation.
        Investigation investigation = Investigation.builder()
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

        return dbInvestigationService.save(investigation);
    }

    /**
     * The database returns Investigation models, and each one is mapped to a list item that
     * carries no evidence or notes. The filter predicate is passed straight to the database
     * service.
     */
    public PaginatedResponse<InvestigationListItem> findPaginated(String query,
                                                                  int page,
                                                                  int perPage,
                                                                  String order,
                                                                  String sort,
                                                                  Predicate<Investigation> filter) {
        LOG.debug("Query: {}", query);
        PaginatedList<Investigation> paginatedList =
                dbInvestigationService.findPaginated(query,
                        page,
                        perPage,
                        order,
                        sort,
                        filter);

        List<InvestigationListItem> listItems = paginatedList.delegate().stream()
                .map(this::mapInvestigationToListItem)
                .collect(Collectors.toList());
        // The list is rebuilt around the mapped items while keeping the original total and the
        // caller's page and perPage. A missing grand total becomes 0.
        PaginatedList<InvestigationListItem> paginatedListItems = new PaginatedList<>(
                listItems,
                paginatedList.pagination().total(),
                page,
                perPage,
                paginatedList.grandTotal().orElse(0L));
        return PaginatedResponse.create("investigations", paginatedListItems);
    }

    /**
     * Throws NotFoundException for an unknown ID. The subject and search user then limit which
     * events and views appear in the details.
     */
    public InvestigationDetails getInvestigation(String id, Subject subject, SearchUser searchUser) {
        Investigation investigation = dbInvestigationService.get(id)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation."));

        return getInvestigationDetails(investigation, subject, searchUser);
    }

    /**
     * Returns error messages instead of throwing for invalid fields. Every field is checked first
     * and the record is saved only when no errors were found, so a request with one bad field
     * changes nothing. A missing ID still throws NotFoundException.
     */
    public List<String> editInvestigation(String id, UpdateInvestigationRequest request) {
        Investigation investigation = dbInvestigationService.get(id)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));

        String newName = investigation.name();
        List<String> errors = new ArrayList<>();
        // A null name leaves the name as it is. A blank name such as "  " adds an error and keeps
        // the old name.
        if (request.name() != null) {
            if (request.name().isBlank()) {
                errors.add("Investigation name cannot be blank.");
            } else {
                newName = request.name();
            }
        }
        // Each helper returns the old value when the request leaves the field null, so one request
        // can change any subset of fields.
        final Integer newPriority = getValidatedPriorityValue(request.priority(), investigation.priority(), errors);
        final String newStatus = getValidatedValue("status", request.status(), investigation.status(), errors);
        final String newAssignedTo = getValidatedValue("assigned_to", request.assignedTo(), investigation.assignedTo(), errors);
        // Archiving uses the boxed Boolean as three states: null keeps the current flag, true or
        // false replaces it.
        final boolean archived = request.archived() == null ? investigation.archived() : request.archived();

        // Only this all-or-nothing save refreshes updatedAt, and it does so through
        // saveWithUpdatedAt with the current time.
        if (errors.isEmpty()) {
            investigation = investigation.toBuilder()
                    .name(newName)
                    .priority(newPriority)
                    .status(newStatus)
                    .assignedTo(newAssignedTo)
                    .archived(archived)
                    .build();
            dbInvestigationService.saveWithUpdatedAt(investigation, DateTime.now());
        }

        return errors;
    }

    /**
     * Same validation as editInvestigation but for priority alone. A priority of 0 clears it to
     * null, and an unknown priority returns an error without saving.
     */
    public List<String> updatePriority(String id, Integer priority) {
        Investigation investigation = dbInvestigationService.get(id)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));
        final List<String> errors = new ArrayList<>();
        final Integer newPriority = getValidatedPriorityValue(priority, investigation.priority(), errors);
        if (errors.isEmpty()) {
            investigation = investigation.toBuilder()
                    .priority(newPriority)
                    .build();
            // Uses save rather than saveWithUpdatedAt, so this path passes no new timestamp.
            dbInvestigationService.save(investigation);
        }
        return errors;
    }

    /**
     * Validates only the status. A blank status clears it to "", an unknown one returns an error
     * and nothing is written. Like updatePriority, this path saves without passing a new
     * timestamp.
     */
    public List<String> updateStatus(String id, String status) {
        Investigation investigation = dbInvestigationService.get(id)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation to edit."));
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
     * Wraps the single ID in a list so deletion and index cleanup follow exactly the bulk path.
     */
    public List<String> deleteInvestigation(String id) {
        return deleteInvestigations(List.of(id));
    }

    /**
     * Each ID is handled independently: a missing ID or a failing delete adds that exception's
     * message to the result and the loop moves on. Index cleanup waits until every deletion has
     * been tried, so each shared log or event is removed in one call covering all deleted
     * investigations that held it.
     */
    public List<String> deleteInvestigations(List<String> ids) {
        final List<String> errors = new ArrayList<>();
        // Keyed by log or event ID, with every deleted investigation that referenced it as values.
        // For example, if A and B both hold log L1, the key L1 maps to [A, B].
        final Multimap<String, Investigation> logsMultimap = ArrayListMultimap.create();
        final Multimap<String, Investigation> eventsMultimap = ArrayListMultimap.create();
        ids.forEach(id -> {
            try {
                final Investigation investigation = dbInvestigationService.get(id)
                        .orElseThrow(() -> new NotFoundException(f("Unable to find investigation with ID %s to delete.", id)));
                // Evidence is collected only after the delete returns, so an investigation whose
                // delete threw leaves its log and event index entries untouched.
                dbInvestigationService.delete(investigation);
                // Logs are keyed by EvidenceLog.id(), while events are stored as plain ID strings
                // and are used as keys directly.
                investigation.logs().forEach(log -> logsMultimap.put(log.id(), investigation));
                investigation.events().forEach(event -> eventsMultimap.put(event, investigation));
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        });
        // asMap() groups values per key, so the index service gets one call per distinct log or
        // event with the full collection of investigations to detach from it.
        logsMultimap.asMap().forEach((log, inv) -> indexService.removeLogFromInvestigations(inv, log));
        eventsMultimap.asMap().forEach((event, inv) -> indexService.removeEventFromInvestigations(inv, event));
        return errors;
    }

    /**
     * Each new note is its own Note with a fresh ObjectId and a single entry. Later edits add
     * entries to that note rather than replacing it.
     */
    public Investigation addNewNote(String investigationId, String note, String userId) {

        final Investigation investigation = dbInvestigationService.get(investigationId)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation to add note."));
        final DateTime now = DateTime.now();
        final NoteEntry entry = NoteEntry.builder().createdBy(userId).createdAt(now).content(note).build();
        final Note newNote = Note.builder()
                .id(new ObjectId().toString())
                .entries(List.of(entry))
                .build();

        // The note goes into the list returned by notes(), and that same investigation object is
        // then saved with the note's timestamp as updatedAt.
        investigation.notes().add(newNote);

        return dbInvestigationService.saveWithUpdatedAt(investigation, now);
    }

    /**
     * Edits are kept as history. The new content becomes an extra entry on the existing note, and
     * getNoteDetails later shows only the last entry. Both a missing investigation and a missing
     * note ID throw NotFoundException.
     */
    public Investigation editNote(String investigationId, String noteId, String content, String userId) {

        final Investigation investigation = dbInvestigationService.get(investigationId)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation to edit note."));

        // Compares with noteId.equals, so a null noteId throws NullPointerException instead of
        // simply matching nothing.
        final Note existingNote = investigation.notes().stream()
                .filter(note -> noteId.equals(note.id()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Unable to find note to edit"));

        final DateTime now = DateTime.now();
        final NoteEntry newEntry = NoteEntry.builder().createdBy(userId).createdAt(now).content(content).build();

        // Appends to the entries list of a note inside the investigation's own notes list, so
        // saving the investigation carries the edit.
        existingNote.entries().add(newEntry);

        return dbInvestigationService.saveWithUpdatedAt(investigation, now);
    }

    /**
     * Removes the whole note, with all of its entries, and refreshes updatedAt. Throws
     * NotFoundException when no note has the ID.
     */
    public void deleteNote(String investigationId, String noteId) {
        final Investigation investigation = dbInvestigationService.get(investigationId)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation to delete note."));
        // removeIf removes every note with a matching ID and reports whether at least one went.
        // Note IDs come from new ObjectIds, so normally that is exactly one.
        final boolean removed = investigation.notes().removeIf(note -> note.id().equals(noteId));
        if (!removed) {
            throw new NotFoundException("Unable to find note to delete.");
        }
        final DateTime now = DateTime.now();
        dbInvestigationService.saveWithUpdatedAt(investigation, now);
    }

    /**
     * Archives or unarchives by ID without loading the record into a builder. The archived flag
     * and updatedAt are set together by markArchived.
     */
    public void archive(String id, boolean archive) {
        // This lookup only checks existence, so an unknown ID throws NotFoundException before
        // markArchived is reached.
        dbInvestigationService.get(id)
                .orElseThrow(() -> new NotFoundException("Unable to find investigation to archive."));
        dbInvestigationService.markArchived(id, archive, DateTime.now());
    }

    /**
     * Each request is tried on its own. Failures add their exception message and later requests
     * still run, so a partial success returns a non-empty error list.
     */
    public List<String> bulkArchive(BulkUpdateRequests requests) {
        List<String> errors = new ArrayList<>();
        for (BulkUpdateRequest request : requests.requests()) {
            try {
                // A request without an archived value archives; only an explicit false unarchives.
                archive(request.id(), Objects.requireNonNullElse(request.archived(), true));
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        }
        return errors;
    }

    /**
     * Adds only the items that can be found and, for views, read by the user. Anything invalid
     * becomes a message in the response instead of failing the call. The record is saved before
     * the index is updated, so an indexing failure leaves the evidence on the record and is
     * reported as an error.
     */
    public UpdateInvestigationResponse addEvidence(String id, UpdateEvidenceRequest request, Subject subject, SearchUser searchUser) {
        Investigation investigation = dbInvestigationService.get(id)
                .orElseThrow(() -> new NotFoundException("Investigation not found."));

        // These are the investigation's own sets, changed in place. Requested IDs already present
        // are simply absorbed by the set semantics.
        final Set<String> newDashboards = investigation.dashboards();
        final Set<String> newEvents = investigation.events();
        final Set<EvidenceLog> newLogs = investigation.logs();
        final Set<String> newSearches = investigation.searches();
        final List<String> errors = new ArrayList<>();

        newDashboards.addAll(getValidViewIds(request.dashboards(), errors, searchUser, ViewDTO.Type.DASHBOARD));

        // Kept as a Set of ResultMessage because the same messages are needed again to index the
        // events after the save.
        final Set<ResultMessage> newEventMessages = new HashSet<>(getValidEvents(request.events(), subject, errors));
        newEvents.addAll(newEventMessages.stream().map(m -> m.getMessage().getId()).toList());

        // Logs are validated per ID and index. The matching EvidenceLog entries from the request
        // are stored, not built from the messages, so the caller's index value is kept.
        final Set<ResultMessage> newLogMessages = new HashSet<>(getValidLogs(request.logs(), errors));
        newLogs.addAll(getLogsForMessages(newLogMessages, request.logs()));

        newSearches.addAll(getValidViewIds(request.searches(), errors, searchUser, ViewDTO.Type.SEARCH));

        investigation = investigation.toBuilder()
                .dashboards(newDashboards)
                .events(newEvents)
                .logs(newLogs)
                .searches(newSearches)
                .updatedAt(DateTime.now())
                .build();

        // The updatedAt set on the builder above is passed again with a fresh time, so the saved
        // timestamp is the later of the two.
        dbInvestigationService.saveWithUpdatedAt(investigation, DateTime.now());

        // Indexing runs after the save, with the saved investigation, so the index entries point
        // at the record as it now stands.
        final List<Messages.IndexingError> eventIndexErrors = indexService.indexEvents(investigation, newEventMessages);
        if (!eventIndexErrors.isEmpty()) {
            // The message lists every newly added event ID, not only the ones that failed; the
            // failure details go only to the server log.
            errors.add(
                    f("A problem occurred attempting to add events with IDs [%s] to the investigations index. See server log for details.",
                            newEventMessages.stream().map(e -> e.getMessage().getId()).collect(Collectors.joining(", "))));
        }

        final List<Messages.IndexingError> logIndexErrors = indexService.indexLogs(investigation, newLogMessages);

        if (!logIndexErrors.isEmpty()) {
            errors.add(f("A problem occurred attempting to add logs with IDs [%s] to the investigations index. See server log for details.",
                    newLogMessages.stream().map(l -> l.getMessage().getId()).collect(Collectors.joining(", "))));
        }

        return UpdateInvestigationResponse.builder()
                .errors(errors)
                .build();
    }

    /**
     * Makes events and logs match the request: anything currently in the index but not requested
     * is unindexed, and the rest is passed to addEvidence as an add request of only new items.
     * Only events and logs are removed here; dashboards and searches missing from the request stay
     * attached. A null events or logs list removes all of that kind.
     */
    public UpdateInvestigationResponse updateEvidence(String id, UpdateEvidenceRequest request, Subject subject, SearchUser searchUser) {
        Investigation investigation = dbInvestigationService.get(id)
                .orElseThrow(() -> new NotFoundException("Investigation not found."));

        final Set<String> dashboards = investigation.dashboards();
        // Current events and logs are read from the index service, not from the record, so the
        // comparison matches what getInvestigation shows.
        final Set<String> events = indexService.getEventIdsForInvestigation(id, subject);
        final Set<EvidenceLog> logs = indexService.getLogsForInvestigation(id);
        final Set<String> searches = investigation.searches();

        // When request.events() is null every indexed event is selected for removal. For example,
        // indexed {e1, e2} with request [e2] removes only e1.
        final Set<String> eventsToRemove = events.stream()
                .filter(e -> request.events() == null || !request.events().contains(e))
                .collect(Collectors.toSet());
        // Removal runs before the add request, so a failure here leaves the new items unadded.
        eventsToRemove.forEach(e -> indexService.removeEventFromInvestigations(Set.of(investigation), e));

        final Set<EvidenceLog> logsToRemove = logs.stream()
                .filter(l -> request.logs() == null || !request.logs().contains(l))
                .collect(Collectors.toSet());
        // Logs are compared as whole EvidenceLog values, so the same ID requested under a
        // different index counts as a different log: the old one is removed and the new one added.
        logsToRemove.forEach(l -> indexService.removeLogFromInvestigations(Set.of(investigation), l.id()));

        // Only items not already attached are forwarded, so addEvidence does not re-index events
        // or logs that are still present.
        UpdateEvidenceRequest.Builder addRequest = UpdateEvidenceRequest.builder();
        addRequest.dashboards(request.dashboards() == null ? null : request.dashboards().stream().filter(d -> !dashboards.contains(d)).toList());
        addRequest.events(request.events() == null ? null : request.events().stream().filter(e -> !events.contains(e)).toList());
        addRequest.logs(request.logs() == null ? null : request.logs().stream().filter(l -> !logs.contains(l)).toList());
        // Searches default to an empty list rather than null; getValidViewIds treats null and
        // empty alike, so either adds nothing.
        addRequest.searches(request.searches() == null ? List.of() : request.searches().stream().filter(s -> !searches.contains(s)).toList());

        // addEvidence reloads the investigation by ID, so it works from the stored record, not the
        // local variable used above.
        return addEvidence(id, addRequest.build(), subject, searchUser);
    }

    /**
     * Detaches the given items from the record and unindexes the given events and logs. IDs that
     * are not attached are ignored by Set.remove, but their index removal is still requested.
     */
    public void removeEvidence(String id, UpdateEvidenceRequest request) {
        Investigation investigation = dbInvestigationService.get(id)
                .orElseThrow(() -> new NotFoundException("Investigation not found."));

        final Set<String> newDashboards = investigation.dashboards();
        if (request.dashboards() != null) {
            request.dashboards().forEach(newDashboards::remove);
        }

        final Set<String> newEvents = investigation.events();
        if (request.events() != null) {
            request.events().forEach(newEvents::remove);
            // Each event is unindexed for this investigation alone, which leaves its entries for
            // other investigations that share it.
            request.events().forEach(event -> indexService.removeEventFromInvestigations(Set.of(investigation), event));
        }

        final Set<EvidenceLog> newLogs = investigation.logs();
        if (request.logs() != null) {
            request.logs().forEach(newLogs::remove);
            request.logs().forEach(log -> indexService.removeLogFromInvestigations(Set.of(investigation), log.id()));
        }

        final Set<String> newSearches = investigation.searches();
        if (request.searches() != null) {
            request.searches().forEach(newSearches::remove);
        }

        final Investigation updatedInvestigation = investigation.toBuilder()
                .dashboards(newDashboards)
                .events(newEvents)
                .logs(newLogs)
                .searches(newSearches)
                .updatedAt(DateTime.now())
                .build();

        // Unlike addEvidence, this method returns nothing and collects no errors; failures from
        // the index or the save propagate to the caller.
        dbInvestigationService.saveWithUpdatedAt(updatedInvestigation, DateTime.now());

    }

    /**
     * Runs editInvestigation once per request and prefixes its errors with the ID, for example
     * "Unable to update investigation with ID x: [Invalid value for field: status]". Only
     * NotFoundException is caught per request; any other exception stops the loop and propagates.
     */
    public List<String> bulkEditInvestigations(List<BulkUpdateRequest> requests) {
        final List<String> allErrors = new ArrayList<>();
        for (BulkUpdateRequest request : requests) {
            try {
                final List<String> errors = editInvestigation(
                        request.id(),
                        UpdateInvestigationRequest.builder()
                                .name(request.name())
                                .priority(request.priority())
                                .status(request.status())
                                .assignedTo(request.assignedTo())
                                .archived(request.archived())
                                .build()
                );
                if (!errors.isEmpty()) {
                    allErrors.add(f("Unable to update investigation with ID %s: [%s]", request.id(), String.join(", ", errors)));
                }
            } catch (NotFoundException nfe) {
                // A missing ID becomes a message and the remaining requests are still processed.
                allErrors.add(f("Unable to find investigation with ID %s to update.", request.id()));
            }
        }
        return allErrors;
    }

    /**
     * Returns only the IDs of investigations whose stored status equals the value, as decided by
     * the database service.
     */
    public List<String> getWithStatus(String status) {
        return dbInvestigationService.getWithStatus(status)
                .stream()
                .map(Investigation::id)
                .collect(Collectors.toList());
    }

    public List<String> getWithPriority(int priority) {
        return dbInvestigationService.getWithPriority(priority)
                .stream()
                .map(Investigation::id)
                .collect(Collectors.toList());
    }

    /**
     * Reads the cluster-wide settings object. When none has been written, the defaults are
     * returned instead of null.
     */
    public InvestigationsConfig getConfig() {
        final InvestigationsConfig config = clusterConfigService.get(InvestigationsConfig.class);
        return config != null ? config : InvestigationsConfig.getDefault();
    }

    /**
     * Writes the whole object and replaces any stored config; getConfig reads it back afterwards
     * instead of the defaults.
     */
    public void updateConfig(InvestigationsConfig config) {
        clusterConfigService.write(config);
    }

    /**
     * Teams come from the grantee service as seen by the requesting user and are reduced to ID and
     * name.
     */
    public Set<SimpleTeamDto> getVisibleTeams(final User requestingUser) {

        return granteeService.getVisibleTeams(requestingUser).stream()
                .map(this::fromTeamDto)
                .collect(Collectors.toSet());
    }

    /**
     * Lists people an investigation can be assigned to. A user is kept only when all of these
     * hold: not a service account, enabled, holds a role that can read investigations, full name
     * without "built-in", and ID not ending in "admin".
     */
    public Set<SimpleUserDto> getVisibleUsers(final User requestingUser) {

        return granteeService.getVisibleUsers(requestingUser).stream()
                .filter(
                        (user) -> !user.isServiceAccount()
                                && user.getAccountStatus().equals(User.AccountStatus.ENABLED)
                                && userCanReadInvestigations(user)
                                && !user.getFullName().contains("built-in")
                                && !user.getId().endsWith("admin") // a very rough attempt to omit local admin user
                )
                .map(this::fromDBUser)
                .collect(Collectors.toSet());
    }

    /**
     * A user passes if any role from the user's teams or from the user directly grants
     * "investigations:read" or the "*" wildcard. Each role check is an exact set lookup, so
     * patterns such as "investigations:*" do not count.
     */
    private boolean userCanReadInvestigations(final User user) {
        try {
            // Team roles are gathered first and the user's own role IDs are added, so the roles
            // are resolved in a single findIdMap call.
            Set<String> roleIds = teamsService.getForUser(user.getId()).stream().map(TeamDTO::roles).flatMap(Collection::stream).collect(Collectors.toSet());
            roleIds.addAll(user.getRoleIds());
            final Collection<Role> roles = roleService.findIdMap(roleIds).values();

            for (Role role : roles) {
                final Set<String> permissions = role.getPermissions();
                if (permissions.contains("investigations:read") || permissions.contains("*")) {
                    return true;
                }
            }
        } catch (org.graylog2.database.NotFoundException nfe) {
            // A role lookup failure hides the user from the list instead of failing the whole
            // request.
            LOG.warn("Unable to find roles for user {}", user.getId());
        }
        return false;
    }

    private SimpleTeamDto fromTeamDto(final TeamDTO team) {

        return SimpleTeamDto.builder()
                .id(team.id())
                .name(team.name())
                .build();
    }

    private SimpleUserDto fromDBUser(final User dbUser) {

        return SimpleUserDto.builder()
                .id(dbUser.getId())
                .fullName(dbUser.getFullName())
                .build();
    }

    /**
     * Outcome for optional string fields: null keeps the original, blank clears the field to "", a
     * value that validates replaces it, and anything else adds "Invalid value for field: <field>"
     * and keeps the original.
     */
    private String getValidatedValue(String field, String newValue, String originalValue, List<String> errors) {
        String validatedValue = originalValue;
        if (newValue != null) {
            // Blank values skip validation, so clearing a status or assignee always works even
            // though "" would not be found as a status, user or team.
            if (newValue.isBlank()) {
                validatedValue = "";
            } else if (validateFieldValue(field, newValue)) {
                validatedValue = newValue;
            } else {
                // The caller decides whether to save. Returning the original value here leaves the
                // model unchanged if the caller builds it anyway.
                errors.add(f("Invalid value for field: %s", field));
            }
        }
        return validatedValue;
    }

    /**
     * Priority follows the same rules as getValidatedValue, with 0 as the clear value: 0 becomes
     * null, a known priority replaces the old one, and an unknown one such as 99 adds an error and
     * keeps the original.
     */
    private Integer getValidatedPriorityValue(Integer newValue, Integer originalValue, List<String> errors) {
        Integer validatedValue = originalValue;
        if (newValue != null) {
            if (newValue == 0) {
                validatedValue = null;
            } else if (validateFieldValue("priority", newValue)) {
                validatedValue = newValue;
            } else {
                errors.add(f("Invalid value for field: %s", "priority"));
            }
        }
        return validatedValue;
    }

    /**
     * Casts the value according to the field name, so callers must pass a String for name, status
     * and assigned_to and an Integer for priority, or a ClassCastException follows. Unknown field
     * names always fail validation.
     */
    private boolean validateFieldValue(String field, Object value) {
        return switch (field) {
            case "name" -> !((String) value).isEmpty();
            case "status" -> dbStatusService.getByValue((String) value).isPresent();
            case "priority" -> dbPriorityService.getByValue((Integer) value).isPresent();
            // The ID is tried as a user first and then as a team, so an assignee may be either.
            case "assigned_to" -> userService.loadById((String) value) != null || teamsService.get((String) value).isPresent();
            default -> false;
        };
    }

    /**
     * Looks up each requested log by ID and index through the index service. Logs that raise
     * NotFoundException are collected into one error such as "Unable to find logs [...] to add as
     * evidence", with the "s" added only for more than one. Other exceptions propagate.
     */
    private List<ResultMessage> getValidLogs(List<EvidenceLog> requestedLogs, List<String> errors) {

        final List<ResultMessage> validLogs = new ArrayList<>();
        final List<EvidenceLog> invalidLogs = new ArrayList<>();

        if (requestedLogs != null && !requestedLogs.isEmpty()) {
            for (EvidenceLog log : requestedLogs) {
                try {
                    // One lookup per log, so cost grows with the number of requested logs.
                    validLogs.add(indexService.getValidLog(log.id(), log.index()));
                } catch (NotFoundException nfe) {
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
     * Maps the found messages back to the requested EvidenceLog entries by message ID, so only
     * logs that passed validation are stored.
     */
    private List<EvidenceLog> getLogsForMessages(Set<ResultMessage> messages, List<EvidenceLog> logs) {
        if (logs == null) {
            return List.of();
        }
        Set<String> ids = messages.stream().map(m -> m.getMessage().getId()).collect(Collectors.toSet());
        // A request that lists the same ID twice with different indexes keeps both entries when
        // that ID was found.
        return logs.stream().filter(l -> ids.contains(l.id())).toList();
    }

    /**
     * Resolves requested view IDs of one type in a single paginated query and keeps only those the
     * user can read. Missing and unreadable IDs are reported together in one error. For saved
     * searches, views whose searches have relative time ranges are then removed as well.
     */
    private List<String> getValidViewIds(List<String> requestedIds, List<String> errors, SearchUser searchUser, ViewDTO.Type type) {
        final List<String> validViewIds = new ArrayList<>();
        if (requestedIds != null && !requestedIds.isEmpty()) {
            // For ["a", "b"] this builds "id:a id:b", which the parser turns into a query on
            // "_id".
            final String query = buildJointIDQuery(requestedIds, " ");
            final SearchQuery searchQuery = searchQueryParser.parse(query);
            LOG.debug("SearchQuery: {}", searchQuery.getQueryMap().toString());

            // Page 1 sized to the number of requested IDs, so every match fits on one page.
            PaginatedList<ViewSummaryDTO> result = viewSummaryService.searchPaginatedByType(
                    searchUser,
                    type,
                    searchQuery.toBson(),
                    searchUser::canReadView,
                    "asc",
                    "title",
                    1,
                    requestedIds.size());

            validViewIds.addAll(result.delegate()
                    .stream()
                    .map(ViewSummaryDTO::id)
                    .collect(Collectors.toList()));

            // For example, requesting three dashboards when two are found gives "Unable to find
            // dashboard with ID ['x'] to add as evidence."; two missing searches give "searches
            // with IDs".
            if (validViewIds.size() < requestedIds.size()) {
                final List<String> invalidViewIds = requestedIds.stream()
                        .filter(eventId -> !validViewIds.contains(eventId))
                        .collect(Collectors.toList());

                errors.add(f("Unable to find %s%s with ID%s ['%s'] to add as evidence.",
                        type.name().toLowerCase(Locale.ROOT),
                        invalidViewIds.size() > 1 ? type == ViewDTO.Type.DASHBOARD ? "s" : "es" : "",
                        invalidViewIds.size() > 1 ? "s" : "",
                        String.join("', '", invalidViewIds)));
            }

            // Searches with relative ranges cannot be used as investigation evidence.
            List<ViewSummaryDTO> validSummaries = result.delegate().stream().filter(dto -> validViewIds.contains(dto.id())).collect(Collectors.toList());
            // The range check applies only to saved searches; dashboards are accepted whatever
            // their time range.
            if (type.equals(ViewDTO.Type.SEARCH)) {
                final List<String> invalidSearchIds = getSearchesWithRelativeRanges(validSummaries, errors);
                validViewIds.removeAll(invalidSearchIds);
            }
        }
        return validViewIds;
    }

    /**
     * A search is rejected when its backing saved search cannot be loaded or when any of its
     * queries uses a RelativeRange. Each rejection adds its own error, and the IDs returned are
     * view IDs rather than search IDs.
     */
    private List<String> getSearchesWithRelativeRanges(List<ViewSummaryDTO> viewSummaries, List<String> errors) {
        final List<String> invalidIds = new ArrayList<>();
        for (ViewSummaryDTO dto : viewSummaries) {
            // dto.searchId() is the stored search behind the view, so the lookup goes through
            // SearchDbService rather than the view service.
            final Search search = searchService.get(dto.searchId()).orElse(null);
            if (search == null) {
                errors.add(f("Unable to find saved search with ID '%s' to add to investigation.", dto.searchId()));
                invalidIds.add(dto.id());
            } else {
                // One relative query is enough to reject the whole search; absolute queries beside
                // it do not save it.
                List<Query> relativeQueries = search.queries().stream().filter(query -> query.timerange() instanceof RelativeRange).collect(Collectors.toList());
                if (!relativeQueries.isEmpty()) {
                    errors.add(f("Failed to add Saved Search '%s' to investigation. Saved Search evidence must have an absolute time range.", dto.title()));
                    invalidIds.add(dto.id());
                }
            }
        }
        return invalidIds;
    }

    /**
     * Validates events through the index service with the subject's permissions. The count check
     * assumes one result per ID; missing IDs are named in one error such as "Unable to find events
     * with IDs ['e1', 'e2']".
     */
    private List<ResultMessage> getValidEvents(List<String> requestedIds, Subject subject, List<String> errors) {
        final List<ResultMessage> validEvents = new ArrayList<>();
        if (requestedIds != null && !requestedIds.isEmpty()) {
            validEvents.addAll(indexService.getValidEvents(requestedIds, subject));
            // When every requested ID is found, no ID list is built and no error is added.
            if (validEvents.size() < requestedIds.size()) {
                final List<String> validEventIds = validEvents.stream().map(m -> m.getMessage().getId()).toList();
                final List<String> invalidEventIds = requestedIds.stream()
                        .filter(eventId -> !validEventIds.contains(eventId))
                        .collect(Collectors.toList());

                errors.add(f("Unable to find event%s with ID%s ['%s'] to add as evidence.",
                        invalidEventIds.size() > 1 ? "s" : "",
                        invalidEventIds.size() > 1 ? "s" : "",
                        String.join("', '", invalidEventIds)));
            }
        }
        return validEvents;
    }

    /**
     * Joins "id:<id>" terms with the delimiter, adding it only between terms. An empty list gives
     * "".
     */
    private String buildJointIDQuery(final List<String> ids, final String delimiter) {
        final StringBuilder sb = new StringBuilder();

        for (String id : ids) {
            if (!sb.isEmpty()) {
                sb.append(delimiter);
            }
            // IDs are inserted as they are, with no quoting.
            sb.append(f("id:%s", id));
        }

        return sb.toString();
    }

    /**
     * List rows carry only the summary fields. Evidence and notes are left out, so listing pages
     * does not load views, events or users.
     */
    private InvestigationListItem mapInvestigationToListItem(Investigation investigation) {
        return InvestigationListItem.builder()
                .id(investigation.id())
                .archived(investigation.archived())
                .name(investigation.name())
                .priority(investigation.priority())
                .status(investigation.status())
                .assignedTo(investigation.assignedTo())
                .createdAt(investigation.createdAt())
                .updatedAt(investigation.updatedAt())
                .build();
    }

    /**
     * Assembles the detail view. Notes are reduced to their latest entries, events are read from
     * the index, and dashboards and searches are resolved to titles. Logs are returned exactly as
     * stored on the record.
     */
    private InvestigationDetails getInvestigationDetails(Investigation inv, Subject subject, SearchUser searchUser) {

        final List<NoteDetails> noteEntries = getNoteDetails(inv.notes());

        // Events are read from the index by investigation ID rather than from the stored event
        // IDs, filtered by what the subject may see.
        final List<EventDto> eventDetails = getEventDetails(inv.id(), subject);

        final List<ViewDetails> dashboardDetails = getViewDetails(ViewDTO.Type.DASHBOARD, searchUser, inv.dashboards().stream().toList());

        final List<ViewDetails> searchDetails = getViewDetails(ViewDTO.Type.SEARCH, searchUser, inv.searches().stream().toList());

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
                .events(eventDetails)
                .logs(inv.logs())
                .notes(noteEntries)
                .build();
    }

    /**
     * Resolves IDs to IDs and titles in one query ordered by title. IDs that are missing or
     * unreadable to the user are left out silently, so the result can be shorter than the input.
     */
    private List<ViewDetails> getViewDetails(ViewDTO.Type type, SearchUser searchUser, List<String> ids) {
        // Returns early because an empty ID list would build an empty query string.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        final List<ViewDetails> details = new ArrayList<>();
        final String query = buildJointIDQuery(ids, " ");
        final SearchQuery searchQuery = searchQueryParser.parse(query);
        final PaginatedList<ViewSummaryDTO> result = viewSummaryService.searchPaginatedByType(
                searchUser,
                type,
                searchQuery.toBson(),
                searchUser::canReadView,
                "asc",
                "title",
                1,
                ids.size());

        // The type comes from the argument, not from the stored view, because the query is already
        // limited to that type.
        result.forEach(view -> details.add(
                ViewDetails.builder()
                        .id(view.id())
                        .title(view.title())
                        .type(type)
                        .build()));
        return details;
    }

    private List<EventDto> getEventDetails(String investigationId, Subject subject) {
        return indexService.getEventsForInvestigation(investigationId, subject);
    }

    /**
     * A note's entries are its edit history, so only the last entry, the latest edit, is shown for
     * each note. Notes built by this class start with one entry, which keeps size() - 1 in range
     * for them.
     */
    private List<NoteDetails> getNoteDetails(List<Note> notesWithAudits) {
        // Builds copies of the notes, each holding only its last entry; the investigation's own
        // notes are not changed.
        List<Note> notes = notesWithAudits.stream().map(n -> n.toBuilder()
                .entries(List.of(n.entries().get(n.entries().size() - 1)))
                .build()).collect(Collectors.toList());
        final List<NoteDetails> noteEntries = new ArrayList<>();
        notes.forEach(
                n -> {
                    final NoteEntry entry = n.entries().get(0);
                    noteEntries.add(getNoteDetails(n.id(), entry));
                });
        return noteEntries;
    }

    /**
     * Turns the creator's user ID into a full name for display, using one user lookup per note.
     */
    private NoteDetails getNoteDetails(final String id, NoteEntry entry) {
        final User user = userService.loadById(entry.createdBy());
        // A creator who no longer loads is shown as DELETED_USER_NAME instead of failing the
        // details request.
        final String fullName = user != null ? user.getFullName() : DELETED_USER_NAME;
        return NoteDetails.builder()
                .id(id)
                .content(entry.content())
                .createdAt(entry.createdAt())
                .createdBy(fullName)
                .build();
    }


}
