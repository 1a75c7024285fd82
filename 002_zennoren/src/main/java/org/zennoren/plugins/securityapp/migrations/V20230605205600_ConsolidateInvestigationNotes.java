/*
 * Rewrites the notes array of each investigation that still has a note with an entries list,
 * replacing each such note with a flat note built from its last entry. Notes without entries pass
 * through unchanged. The rebuilt array replaces the old one whole, so afterwards no note has
 * entries and a rerun finds nothing.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.Note;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notes used to keep every edit as an entry ({id, entries: [{created_at, created_by, content}]}).
 * Each such note becomes one note holding its latest entry; notes already in the flat form are kept.
 */
public class V20230605205600_ConsolidateInvestigationNotes extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20230605205600_ConsolidateInvestigationNotes.class);
    private static final String NOTES = "notes";
    private static final String ENTRIES = "entries";

    private final MongoCollection<Document> investigations;

    @Inject
    public V20230605205600_ConsolidateInvestigationNotes(MongoConnection mongoConnection) {
        this.investigations = mongoConnection.getMongoDatabase().getCollection(DBInvestigationService.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-06-05T20:56:00Z");
    }

    @Override
    public void upgrade() {
        int updated = 0;
        // Dot notation reaches into the notes array, so an investigation matches if at least one
        // of its notes has an entries field.
        for (Document investigation : investigations.find(Filters.exists(NOTES + "." + ENTRIES))) {
            final List<Document> notes = new ArrayList<>();
            for (Document note : investigation.getList(NOTES, Document.class, List.of())) {
                final List<Document> entries = note.getList(ENTRIES, Document.class);
                if (entries == null) {
                    notes.add(note);
                } else if (!entries.isEmpty()) {
                    // The last entry counts as the latest; entries with contents "draft" then
                    // "final" give a note with content "final" and that entry's creator and time.
                    final Document latest = entries.getLast();
                    notes.add(new Document(Note.FIELD_ID, note.get(Note.FIELD_ID))
                            .append(Note.FIELD_CREATED_AT, latest.get(Note.FIELD_CREATED_AT))
                            .append(Note.FIELD_CREATED_BY, latest.get(Note.FIELD_CREATED_BY))
                            .append(Note.FIELD_CONTENT, latest.get(Note.FIELD_CONTENT)));
                }
            }
            investigations.updateOne(Filters.eq("_id", investigation.get("_id")), Updates.set(NOTES, notes));
            // Counts investigations, not notes.
            updated++;
        }
        LOG.debug("Consolidated the notes of {} investigations", updated);
    }
}
