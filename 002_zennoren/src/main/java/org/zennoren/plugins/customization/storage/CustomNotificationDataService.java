/*
 * Stores and loads notification settings as customization records of type custom_notification.
 * Each CustomNotificationDetails is wrapped as the payload of a record. Reads take the payload
 * back out and convert it with the injected ObjectMapper, because the record holds it with no
 * declared type. Writes stamp the user and the current UTC time and go through
 * CustomizationDataService.save, which inserts or replaces depending on whether an id is set.
 */
package org.zennoren.plugins.customization.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.graylog2.plugin.Tools;

public class CustomNotificationDataService {

    public static final String CUSTOM_NOTIFICATION_KEY = "custom_notification";

    private final CustomizationDataService customizationDataService;
    private final ObjectMapper mapper;

    @Inject
    public CustomNotificationDataService(final CustomizationDataService customizationDataService,
                                         final ObjectMapper mapper) {
        this.customizationDataService = customizationDataService;
        this.mapper = mapper;
    }

    public Map<String, CustomNotificationDetails> getAll() {
        // Keys are record ids and values are the converted payloads. Collectors.toMap builds a
        // HashMap, so the sorted order from getAllByType is not kept.
        final List<CustomizationDataRecord> customNotifications = customizationDataService.getAllByType(CUSTOM_NOTIFICATION_KEY);
        if (!customNotifications.isEmpty()) {
            return customNotifications.stream()
                    .collect(Collectors.toMap(
                            CustomizationDataRecord::id,
                            record -> mapper.convertValue(record.payload(), CustomNotificationDetails.class)
                    ));
        }
        return Collections.emptyMap();
    }

    public CustomNotificationDetails getById(String id) {
        // Returns null, not an empty Optional, when no record has this id.
        final Optional<CustomizationDataRecord> customizationDataRecord = customizationDataService.getById(id);
        return customizationDataRecord
                .map(r -> mapper.convertValue(r.payload(), CustomNotificationDetails.class))
                .orElse(null);
    }

    public String create(CustomNotificationDetails overrideData, @Nullable String user) throws CustomizationStorageException {
        // No id is set, so save inserts a new document and the returned id is the one Mongo
        // assigned.
        final CustomizationDataRecord customizationDataRecord = CustomizationDataRecord.builder()
                .type(CUSTOM_NOTIFICATION_KEY)
                .payload(overrideData)
                .lastUpdatedBy(user)
                .lastUpdated(Tools.nowUTC())
                .build();
        final CustomizationDataRecord saved = customizationDataService.save(customizationDataRecord);
        return saved.id();
    }

    public CustomNotificationDetails update(String id, CustomNotificationDetails overrideData, @Nullable String user) throws CustomizationStorageException {
        // With an id set, save replaces that document, or creates one under this id if none
        // exists.
        final CustomizationDataRecord customizationDataRecord = CustomizationDataRecord.builder()
                .id(id)
                .type(CUSTOM_NOTIFICATION_KEY)
                .payload(overrideData)
                .lastUpdatedBy(user)
                .lastUpdated(Tools.nowUTC())
                .build();
        final CustomizationDataRecord saved = customizationDataService.save(customizationDataRecord);
        return mapper.convertValue(saved.payload(), CustomNotificationDetails.class);
    }

    public int deleteById(String id) {
        // Returns 1 when a document was removed, 0 otherwise.
        return customizationDataService.deleteOne(id);
    }
}
