/*
 * Builds a pipeline FunctionRegistry by copying the injected function map and adding lookup-table,
 * array and asset functions on top of it. Each call to create works on its own HashMap copy, so
 * the injected map is left unchanged and separate registries share only the injected asset
 * function instances. The lookup table service is fetched from its provider only when asked for;
 * otherwise every lookup function is built with null.
 */
package org.zennoren.plugins.illuminate.processing;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.zennoren.plugins.illuminate.processing.functions.ArrayContains;
import org.zennoren.plugins.illuminate.processing.functions.ArrayRemove;
import org.zennoren.plugins.illuminate.processing.functions.LookupAll;
import org.zennoren.plugins.illuminate.processing.functions.StringArrayAdd;
import org.zennoren.plugins.illuminate.processing.state.LookupTableServiceProvider;
import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;
import org.zennoren.plugins.pipelineprocessor.functions.lookup.Lookup;
import org.zennoren.plugins.pipelineprocessor.functions.lookup.LookupAddStringList;
import org.zennoren.plugins.pipelineprocessor.functions.lookup.LookupClearKey;
import org.zennoren.plugins.pipelineprocessor.functions.lookup.LookupRemoveStringList;
import org.zennoren.plugins.pipelineprocessor.functions.lookup.LookupSetStringList;
import org.zennoren.plugins.pipelineprocessor.functions.lookup.LookupSetValue;
import org.zennoren.plugins.pipelineprocessor.functions.lookup.LookupStringList;
import org.zennoren.plugins.pipelineprocessor.functions.lookup.LookupValue;
import org.zennoren.plugins.pipelineprocessor.parser.FunctionRegistry;
import org.zennoren.plugins.securityapp.asset.processing.MachineAssetLookup;
import org.zennoren.plugins.securityapp.asset.processing.MachineAssetUpdate;
import org.zennoren.plugins.securityapp.asset.processing.SetAssociatedAssets;
import org.zennoren.plugins.securityapp.asset.processing.UserAssetLookup;
import org.graylog2.lookup.LookupTableService;

@Singleton
public class IlluminateFunctionRegistryFactory {

    /**
     * Consulted only by create, and only when the caller asks for an initialized lookup table
     * service.
     */
    private final LookupTableServiceProvider lookupTableServiceProvider;
    /**
     * Base set of functions keyed by name; create copies it rather than writing into it.
     */
    private final Map<String, Function<?>> functions;
    /**
     * The four asset functions are injected instances and go into every registry as the same
     * objects, unlike the functions built fresh with new on each call.
     */
    private final SetAssociatedAssets setAssociatedAssets;
    private final MachineAssetLookup machineAssetLookup;
    private final UserAssetLookup userAssetLookup;
    private final MachineAssetUpdate machineAssetUpdate;

    @Inject
    public IlluminateFunctionRegistryFactory(LookupTableServiceProvider lookupTableServiceProvider, Map<String, Function<?>> functions,
                                             SetAssociatedAssets setAssociatedAssets, MachineAssetLookup machineAssetLookup,
                                             UserAssetLookup userAssetLookup, MachineAssetUpdate machineAssetUpdate) {
        this.lookupTableServiceProvider = lookupTableServiceProvider;
        this.functions = functions;
        this.setAssociatedAssets = setAssociatedAssets;
        this.machineAssetLookup = machineAssetLookup;
        this.userAssetLookup = userAssetLookup;
        this.machineAssetUpdate = machineAssetUpdate;
    }

    /**
     * Returns a new registry on every call; with initLookupTableService false the same set of
     * names is registered, but the lookup functions receive a null service.
     */
    public FunctionRegistry create(boolean initLookupTableService) {
        // Copying keeps the puts below from altering the shared injected map across repeated
        // calls.
        final Map<String, Function<?>> map = new HashMap<>(functions);
        LookupTableService lookupTableService = null;

        if (initLookupTableService) {
            lookupTableService = lookupTableServiceProvider.get();
        }

        // Writing these after the copy means each of these names replaces any injected function
        // registered under the same key.
        map.put("lookup", new Lookup(lookupTableService));
        map.put("lookup_value", new LookupValue(lookupTableService));
        map.put("lookup_string_list", new LookupStringList(lookupTableService));
        map.put("lookup_set_value", new LookupSetValue(lookupTableService));
        map.put("lookup_clear_key", new LookupClearKey(lookupTableService));
        map.put("lookup_set_string_list", new LookupSetStringList(lookupTableService));
        map.put("lookup_add_string_list", new LookupAddStringList(lookupTableService));
        map.put("lookup_remove_string_list", new LookupRemoveStringList(lookupTableService));

        // Custom functions
        // These writes go into the same map as above, so they also override injected entries of
        // the same name.
        map.put("lookup_all", new LookupAll(lookupTableService));
        map.put("string_array_add", new StringArrayAdd());
        map.put("array_contains", new ArrayContains());
        map.put("array_remove", new ArrayRemove());
        map.put("set_associated_assets", setAssociatedAssets);
        map.put("machine_asset_lookup", machineAssetLookup);
        map.put("user_asset_lookup", userAssetLookup);
        map.put("machine_asset_update", machineAssetUpdate);

        // The registry takes the fully populated map, so every entry must be in place before this
        // point.
        return new FunctionRegistry(map);
    }
}
