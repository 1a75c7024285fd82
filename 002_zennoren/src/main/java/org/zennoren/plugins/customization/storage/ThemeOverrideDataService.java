/*
 * Stores theme override maps as customization records of the type `theme_overrides` and reads them
 * back, with persistence delegated to `CustomizationDataService`. `get()` reads every record of
 * that type and picks a result by how many there are. No records give an empty map. One record
 * gives its payload. Two records give a recursive merge of both payloads. Three or more records
 * give an empty map. `save` stamps each record with the current UTC time, and `delete` passes the
 * default-record choice through to the storage service.
 */
package org.zennoren.plugins.customization.storage;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ThemeOverrideDataService {
    public static final String THEME_OVERRIDES_KEY = "theme_overrides";
    private final CustomizationDataService customizationDataService;

    @Inject
    public ThemeOverrideDataService(CustomizationDataService customizationDataService) {
        this.customizationDataService = customizationDataService;
    }

    /**
     * Returns true only when exactly one record exists and it is flagged default.
     * `Boolean.TRUE.equals` treats a null `isDefault` as false.
     */
    public boolean onlyDefaultThemeExists() {
        var records = customizationDataService.getAllByType(THEME_OVERRIDES_KEY);
        return (records.size() == 1 && Boolean.TRUE.equals(records.getFirst().isDefault()));
    }

    /**
     * Builds a new map and leaves both inputs unchanged. Values from `map1` win on conflicting
     * keys, and `map2` only adds keys that `map1` lacks. When both sides hold maps, the method
     * recurses. Example: `map1 {a:1, b:{x:1}}` and `map2 {a:2, b:{y:2}, c:3}` give `{a:1, b:{x:1,
     * y:2}, c:3}`.
     */
    static <K, V> Map<K, V> mergeThemes(Map<K, V> map1, Map<K, V> map2) {
        Map<K, V> result = new HashMap<>(map1);
        for (Map.Entry<K, V> entry : map2.entrySet()) {
            K key = entry.getKey();
            V value = entry.getValue();

            if (result.containsKey(key)) {
                var existingValue = result.get(key);

                // If only one side, or neither side, is a map, the value already taken from `map1`
                // stays.
                if (existingValue instanceof Map && value instanceof Map) {
                    result.put(key, (V) mergeThemes((Map) existingValue, (Map) value));
                }
            } else {
                result.put(key, value);
            }
        }

        return result;
    }

    public Map<String, Object> get() {
        var records = this.customizationDataService.getAllByType(THEME_OVERRIDES_KEY);
        // The record at index 0 becomes `map1` in the merge, so its leaf values take precedence
        // over those of the record at index 1.
        return switch (records.size()) {
            case 0 -> Collections.emptyMap();
            case 1 -> (Map<String, Object>) records.get(0).payload();
            case 2 -> {
                var defaultTheme = (Map<String, Object>) records.get(0).payload();
                // A null second payload throws `NullPointerException` here instead of being
                // merged.
                var customTheme = (Map<String, Object>) Objects.requireNonNull(records.get(1).payload());
                yield mergeThemes(defaultTheme, customTheme);
            }
            default -> Collections.emptyMap();
        };
    }

    /**
     * Returns the payload of the record that `saveOnlyOfType` hands back, not the argument. `user`
     * may be null and is stored as `lastUpdatedBy`.
     */
    public Map<String, Object> save(Map<String, Object> overrideData, @Nullable String user, Boolean isDefault) throws CustomizationStorageException {
        var record = CustomizationDataRecord.builder()
                .type(THEME_OVERRIDES_KEY)
                .isDefault(isDefault)
                .payload(overrideData)
                .lastUpdated(DateTime.now(DateTimeZone.UTC))
                .lastUpdatedBy(user)
                .build();
        CustomizationDataRecord saved = this.customizationDataService.saveOnlyOfType(record);
        return (Map<String, Object>) saved.payload();
    }

    /**
     * Returns the number that `deleteAllByType` reports. `deleteDefault` is forwarded unchanged.
     */
    public int delete(boolean deleteDefault) {
        return this.customizationDataService.deleteAllByType(THEME_OVERRIDES_KEY, deleteDefault);
    }
}
