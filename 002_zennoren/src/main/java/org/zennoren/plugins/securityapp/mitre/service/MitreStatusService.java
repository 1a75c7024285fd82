package org.zennoren.plugins.securityapp.mitre.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zennoren.plugins.securityapp.mitre.MitreNode;

/**
 * MITRE ATT&CK names and coverage, read from the core lookup tables and the Sigma rules.
 */
public interface MitreStatusService {
    /** The tactics of the ATT&CK Enterprise matrix, by id. */
    List<String> ENTERPRISE_TACTIC_IDS = List.of("TA0043", "TA0042", "TA0001", "TA0002", "TA0003", "TA0004", "TA0005",
            "TA0006", "TA0007", "TA0008", "TA0009", "TA0011", "TA0010", "TA0040");

    MitreNode status();

    /** The name of a tactic, technique or sub-technique; "" when the lookup finds none. */
    String lookupNameForId(String id);

    /** Whether the lookup tables the names come from are installed. */
    boolean requiredLookupTablesPresent();

    /** Tactic id to tactic name, for the tactics whose name the lookup finds. */
    default Map<String, String> tacticNames() {
        final Map<String, String> names = new LinkedHashMap<>();
        if (!requiredLookupTablesPresent()) {
            return names;
        }
        for (String id : ENTERPRISE_TACTIC_IDS) {
            final String name = lookupNameForId(id);
            if (name != null && !name.isEmpty()) {
                names.put(id, name);
            }
        }
        return names;
    }
}
