/*
 * Builds the extra data that a forwarder listing carries. It gathers the input profile ids the
 * given forwarders point at, loads those profiles in one lookup, and returns them keyed by id
 * under "input_profiles", so each row's profile title can be found without a query per forwarder.
 */
package org.zennoren.plugins.forwarder;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.zennoren.plugins.forwarder.db.DBForwarderInputProfileService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputProfileDto;

/**
 * What a forwarder list needs besides the forwarders: the input profiles they use, by id.
 */
public class ForwarderContextService {
    private final DBForwarderInputProfileService dbForwarderInputProfileService;

    @Inject
    public ForwarderContextService(DBForwarderInputProfileService dbForwarderInputProfileService) {
        this.dbForwarderInputProfileService = dbForwarderInputProfileService;
    }

    public Map<String, Object> contextFor(Collection<ForwarderDto> forwarders) {
        // Forwarders without a profile add nothing here, and distinct means that three forwarders
        // sharing one profile cause one lookup of that id.
        final List<String> profileIds = forwarders.stream()
                .map(ForwarderDto::inputProfileId)
                .flatMap(Optional::stream)
                .distinct()
                .collect(Collectors.toList());
        // Keeps the order in which getByIds returns the profiles; an id with no stored profile is
        // simply absent from the map.
        final Map<String, Object> profiles = new LinkedHashMap<>();
        for (ForwarderInputProfileDto profile : dbForwarderInputProfileService.getByIds(profileIds)) {
            // Map.of refuses null values, so a profile whose title is null makes this throw.
            profiles.put(profile.id(), Map.of("id", profile.id(), "title", profile.title()));
        }
        return Map.of("input_profiles", profiles);
    }
}
