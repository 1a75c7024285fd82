/*
 * Resolves the many-to-many relation between sigma rules and threat chains through two lookup
 * tables whose values are pipe-separated ID lists. Table handles are fetched lazily once and
 * cached. They are rebuilt when an Illuminate installation completes, so later lookups see newly
 * installed tables.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.installation.IlluminateInstallationComplete;
import org.graylog2.lookup.LookupTable;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.plugin.lookup.LookupResult;

@Singleton
public class ThreatLookupService {

    //Maps rule_id -> [chain_ids*]
    public static final String RULES_CHAINS_LUT = "core_threat_rules_chains_map";

    //Maps chain_id -> [rule_ids*]
    public static final String CHAINS_RULES_LUT = "core_threat_chains_rules_map";

    /**
     * Suppliers.memoize caches the first result, even null, so a table missing at first use stays
     * missing until the suppliers are rebuilt.
     */
    Supplier<LookupTable> rulesChainsLut;
    Supplier<LookupTable> chainsRulesLut;

    private final LookupTableService lookupTableService;
    private final DBLookupTableService dbLookupTableService;

    @Inject
    public ThreatLookupService(LookupTableService lookupTableService, DBLookupTableService dbLookupTableService,
                               EventBus eventBus) {
        initializeLookups(lookupTableService);
        this.lookupTableService = lookupTableService;
        this.dbLookupTableService = dbLookupTableService;
        eventBus.register(this);
    }

    private void initializeLookups(LookupTableService lookupTableService) {
        this.rulesChainsLut = Suppliers.memoize(() -> lookupTableService.getTable(RULES_CHAINS_LUT));
        this.chainsRulesLut = Suppliers.memoize(() -> lookupTableService.getTable(CHAINS_RULES_LUT));
    }

    public Set<String> lookupChainsForRule(String sigmaRuleId) {
        return lookupMultiple(sigmaRuleId, this.rulesChainsLut.get());
    }

    public Set<String> lookupRulesForChain(String chainId) {
        return lookupMultiple(chainId, this.chainsRulesLut.get());
    }

    /**
     * Checks the stored table definitions directly, independent of the memoized handles.
     */
    public boolean lookupsPresent() {
        return dbLookupTableService.get(RULES_CHAINS_LUT).isPresent() &&
                dbLookupTableService.get(CHAINS_RULES_LUT).isPresent();
    }

    /**
     * Returns an empty set when the table, the result or its value is missing or in error.
     * Otherwise it splits on |, so r1|r2|r1 gives {r1, r2}. The value is cast to String, so any
     * other type throws ClassCastException.
     */
    private Set<String> lookupMultiple(String key, LookupTable lut) {
        if (lut == null) {
            return Set.of();
        }

        LookupResult result = lut.lookup(key);
        if (result == null || result.hasError() || Strings.isNullOrEmpty((String) result.singleValue())) {
            return Set.of();
        }

        String value = (String) result.singleValue();
        return value != null
                ? Arrays.stream(value.split("\\|")).collect(Collectors.toSet())
                : Set.of();
    }

    /**
     * Replacing the suppliers drops the cached handles, so the next lookup fetches the tables
     * again.
     */
    @Subscribe
    public void handleIlluminateInstallationComplete(IlluminateInstallationComplete installationComplete) {
        initializeLookups(this.lookupTableService);
    }
}
