/*
 * Pipeline function that finds one machine asset by lookup type and value and replaces its IP
 * address list, its hostname list, or both, in the database. Each optional list argument accepts a
 * single string or a list, which transformValueToList normalizes. evaluate requires at least one
 * of the two lists and builds a map keyed by dotted details paths. It then calls
 * MachineAssetService.lookup and, when an asset matches, updateValues. When no asset matches, the
 * call only logs at trace level.
 */
package org.zennoren.plugins.securityapp.asset.processing;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.zennoren.plugins.pipelineprocessor.rulebuilder.RuleBuilderFunctionGroup;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineAssetUpdate extends AbstractFunction<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(MachineAssetUpdate.class);

    public static final String NAME = "machine_asset_update";

    /**
     * A raw List class cast to List<String>, so it can serve as the parameters' declared type,
     * since generic class literals do not exist.
     */
    private static final Class<List<String>> LIST_RETURN_TYPE = (Class<List<String>>) (Class) new TypeToken<List<String>>() {}.getRawType();

    /**
     * These constants serve both as parameter names and as the suffix of the stored details field
     * paths, so renaming one changes the other.
     */
    private static final String IP_ADDRESSES_PARAM_NAME = "ip_addresses";
    private static final String HOSTNAMES_PARAM_NAME = "hostnames";

    private final MachineAssetService machineAssetService;

    private final ParameterDescriptor<String, String> lookupTypeParam;
    private final ParameterDescriptor<String, String> valueParam;
    private final ParameterDescriptor<Object, List<String>> ipAddressesParam;
    private final ParameterDescriptor<Object, List<String>> hostNamesParam;


    @Inject
    public MachineAssetUpdate(final MachineAssetService machineAssetService) {
        this.machineAssetService = machineAssetService;

        this.lookupTypeParam = ParameterDescriptor.string("lookup_type")
                .description(StringUtils.f("The type of lookup to perform. Supported values are [%s].", MachineAssetType.list()))
                .build();
        this.valueParam = ParameterDescriptor.string("lookup_value")
                .ruleBuilderVariable()
                .description("The string value for the lookup. For example, a MAC address.")
                .build();
        // Declared as Object so a rule may pass either a string or a list; the transform turns it
        // into List<String> before evaluate reads it.
        this.ipAddressesParam = ParameterDescriptor.object(IP_ADDRESSES_PARAM_NAME, LIST_RETURN_TYPE)
                .description("The IP address (string or array) to update the asset with.")
                .transform(MachineAssetUpdate::transformValueToList)
                .optional()
                .build();
        this.hostNamesParam = ParameterDescriptor.object(HOSTNAMES_PARAM_NAME, LIST_RETURN_TYPE)
                .description("The hostname (string or array) to update the asset with.")
                .transform(MachineAssetUpdate::transformValueToList)
                .optional()
                .build();
    }

    private static List<String> transformValueToList(Object value) {
        if (value instanceof String) {
            return Collections.singletonList(value.toString());
        }
        if (value instanceof List) {
            // Lists.transform returns a lazy view over the source list rather than a copy, so
            // toString runs each time an element is read.
            return Lists.transform((List) value, Functions.toStringFunction());
        }
        // An empty result still counts as a present argument in evaluate and is put in the map
        // under its key as an empty list.
        return Collections.emptyList();
    }


    @Override
    public Void evaluate(final FunctionArgs args, final EvaluationContext context) {
        final String lookupType = lookupTypeParam.required(args, context);
        final String value = valueParam.required(args, context);

        final Optional<List<String>> ipAddresses = ipAddressesParam.optional(args, context);
        final Optional<List<String>> hostnames = hostNamesParam.optional(args, context);

        // This check runs before the lookup, so a rule that supplies neither list fails even when
        // no asset would have matched.
        if (ipAddresses.isEmpty() && hostnames.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.f("One of the optional parameters must be provided [%s, %s].", HOSTNAMES_PARAM_NAME, IP_ADDRESSES_PARAM_NAME));
        }

        Map<String, Object> fieldValues = new HashMap<>();
        if (ipAddresses.isPresent()) {
            // The dotted key targets the nested details field, the same ip_addresses details field
            // that lookup searches for the IP type.
            fieldValues.put("details." + IP_ADDRESSES_PARAM_NAME, ipAddresses.get());
        }

        if (hostnames.isPresent()) {
            fieldValues.put("details." + HOSTNAMES_PARAM_NAME, hostnames.get());
        }

        // The lookup comes after the map is built; an unsupported lookup type throws
        // IllegalArgumentException from here.
        final AssetDto result = machineAssetService.lookup(lookupType, value);

        if (result == null) {
            LOG.trace("An asset was not found for lookup value [{}].", value);
        } else {
            // Only the keys placed in fieldValues are passed on, so an omitted list never appears
            // in the update map.
            machineAssetService.updateValues(result, fieldValues);
        }

        return null;
    }

    @Override
    public FunctionDescriptor<Void> descriptor() {
        return FunctionDescriptor.<Void>builder()
                .name(NAME)
                .returnType(Void.class)
                .params(ImmutableList.of(lookupTypeParam, valueParam, ipAddressesParam, hostNamesParam))
                .description("Update the IP or MAC addresses for a machine asset. If multiple assets match the input parameters, only one will be selected.")
                .ruleBuilderEnabled()
                .ruleBuilderName("Update machine asset")
                .ruleBuilderTitle("Update asset with '${lookup_type}' of '${lookup_value}' with <#if ip_addresses??> '${ip_addresses}'</#if><#if hostnames??> '${hostnames}'</#if>")
                .ruleBuilderFunctionGroup(RuleBuilderFunctionGroup.ASSET)
                .build();
    }
}
