/*
 * Pipeline function that finds one machine asset by a lookup type and a value and returns it to
 * the rule as a map of its fields. evaluate passes both required strings to
 * MachineAssetService.lookup, which validates the type and picks any matching asset. It then
 * converts the AssetDto into a map with the injected Jackson ObjectMapper. When nothing matches,
 * the rule receives null. descriptor declares the map return type and the two parameters for the
 * rule builder.
 */
package org.zennoren.plugins.securityapp.asset.processing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;

import jakarta.inject.Inject;

import java.util.Map;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.zennoren.plugins.pipelineprocessor.rulebuilder.RuleBuilderFunctionGroup;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.graylog2.shared.utilities.StringUtils;

public class MachineAssetLookup extends AbstractFunction<Map<String, Object>> {

    /**
     * A generic Map<String, Object> class cannot be written as a literal, so the raw Map class
     * taken from a TypeToken is cast through the raw Class type to fit the descriptor's generic
     * signature.
     */
    private static final Class<Map<String, Object>> RETURN_TYPE = (Class<Map<String, Object>>) (Class) new TypeToken<Map<String, Object>>() {}.getRawType();

    public static final String NAME = "machine_asset_lookup";

    private final MachineAssetService machineAssetService;
    private final ObjectMapper objectMapper;

    private final ParameterDescriptor<String, String> lookupTypeParam;
    private final ParameterDescriptor<String, String> valueParam;


    @Inject
    public MachineAssetLookup(final MachineAssetService machineAssetService, final ObjectMapper objectMapper) {
        this.machineAssetService = machineAssetService;
        this.objectMapper = objectMapper;

        // The supported values come from MachineAssetType.list, so this text follows the enum's
        // constants.
        this.lookupTypeParam = ParameterDescriptor.string("lookup_type")
                .description(StringUtils.f("The type of lookup to perform. Supported values are [%s].", MachineAssetType.list()))
                .build();
        this.valueParam = ParameterDescriptor.string("value")
                .ruleBuilderVariable()
                .description("The string value for the lookup. For example, an IP address.")
                .build();
    }

    @Override
    public Map<String, Object> evaluate(final FunctionArgs args, final EvaluationContext context) {
        final String lookupType = lookupTypeParam.required(args, context);
        final String value = valueParam.required(args, context);

        // An unsupported lookup type makes this call throw IllegalArgumentException, which leaves
        // evaluate unhandled.
        final AssetDto result = machineAssetService.lookup(lookupType, value);

        if (result != null) {
            // The map's keys and value shapes follow how Jackson serializes AssetDto, so they
            // match the DTO's JSON form rather than its Java accessors.
            return objectMapper.convertValue(result, new TypeReference<Map<String, Object>>() {});
        }

        return null;
    }

    @Override
    public FunctionDescriptor<Map<String, Object>> descriptor() {
        return FunctionDescriptor.<Map<String, Object>>builder()
                .name(NAME)
                .returnType(RETURN_TYPE)
                .params(ImmutableList.of(lookupTypeParam, valueParam))
                .description("Look up a single machine asset. If multiple assets match the input parameters, only one will be returned.")
                .ruleBuilderEnabled()
                .ruleBuilderName("Lookup machine asset")
                .ruleBuilderTitle("Lookup machine asset with '${lookup_type}' of '${value}'")
                .ruleBuilderFunctionGroup(RuleBuilderFunctionGroup.ASSET)
                .build();
    }
}
