/*
 * Implements the pipeline function user_asset_lookup, which finds a user asset in the in-memory
 * asset store and returns it as a map. evaluate reads the two string parameters built in the
 * constructor and maps lookup_type, ignoring case, onto the private Type enum. That constant picks
 * the asset field to search, and one matching AssetDto is converted to a Map through Jackson, or
 * null is returned when nothing matches. descriptor publishes the same two parameter descriptors,
 * so the ${lookup_type} and ${value} placeholders in the rule builder title line up with the
 * argument names evaluate reads.
 */
package org.zennoren.plugins.securityapp.asset.processing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.zennoren.plugins.pipelineprocessor.rulebuilder.RuleBuilderFunctionGroup;
import org.zennoren.plugins.securityapp.asset.InMemoryAssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.graylog2.shared.utilities.StringUtils;

import static org.graylog2.shared.utilities.StringUtils.f;
import static org.graylog2.shared.utilities.StringUtils.toUpperCase;

public class UserAssetLookup extends AbstractFunction<Map<String, Object>> {
    /**
     * A generic Class<Map<String, Object>> literal cannot be written directly, so the raw Map
     * class is taken from a TypeToken and cast through raw Class; the unchecked cast is what the
     * suppression covers.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Class<Map<String, Object>> RETURN_TYPE = (Class<Map<String, Object>>) (Class) new TypeToken<Map<String, Object>>() {
    }.getRawType();
    public static final String NAME = "user_asset_lookup";

    private final ObjectMapper objectMapper;
    private final InMemoryAssetService inMemoryAssetService;
    private final ParameterDescriptor<String, String> lookupTypeParam;
    private final ParameterDescriptor<String, String> valueParam;

    @Inject
    public UserAssetLookup(InMemoryAssetService inMemoryAssetService, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.inMemoryAssetService = inMemoryAssetService;
        // The supported values are built from Type.list(), so this description reads "name,
        // username, user_id, email" and follows the enum if constants change.
        this.lookupTypeParam = ParameterDescriptor.string("lookup_type").description(StringUtils.f("The type of lookup to perform. Supported values are [%s].", Type.list())).build();
        this.valueParam = ParameterDescriptor.string("value").ruleBuilderVariable().description("The string value for the lookup. For example, a username.").build();
    }

    @Override
    public Map<String, Object> evaluate(FunctionArgs args, EvaluationContext context) {
        final String lookupType = lookupTypeParam.required(args, context);
        final String value = valueParam.required(args, context);

        final Type type;

        try {
            // The input is upper-cased so that, for example, "user_id" or "User_Id" resolves to
            // USER_ID; any other text makes valueOf throw, and that exception is replaced by one
            // listing the accepted values.
            type = Type.valueOf(toUpperCase(lookupType));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(f("The supplied type [%s] is not supported. You must use [%s].", lookupType, Type.list()));
        }

        // NAME searches the asset's top-level "name" field, while the other three search lists
        // kept in the asset details ("usernames", "user_ids", "email_addresses") for the given
        // value.
        final Set<AssetDto> assets = switch (type) {
            case NAME -> inMemoryAssetService.findAssetsByTopLevelAssetField("name", value);
            case USERNAME ->
                    inMemoryAssetService.findAssetsByAssetDetailsField("usernames", value);
            case USER_ID ->
                    inMemoryAssetService.findAssetsByAssetDetailsField("user_ids", value);
            case EMAIL ->
                    inMemoryAssetService.findAssetsByAssetDetailsField("email_addresses", value);
            // All four Type constants have a case above, so this branch runs only if a constant is
            // added to the enum without a matching case here.
            default ->
                    throw new RuntimeException(f("The Type enum value [%s] is not defined. This is a bug.", type));
        };


        // When several assets match, findAny on the set picks one with no defined order, which is
        // why the descriptor promises only a single result; an empty set yields null.
        if (!assets.isEmpty()) {
            // The empty anonymous TypeReference takes its type argument from the method's return
            // type, so Jackson turns the AssetDto's properties into a Map<String, Object>.
            return objectMapper.convertValue(assets.stream().findAny().get(), new TypeReference<>() {
            });
        }

        return null;
    }

    @Override
    public FunctionDescriptor<Map<String, Object>> descriptor() {
        return FunctionDescriptor.<Map<String, Object>>builder()
                .name(NAME)
                .returnType(RETURN_TYPE)
                .params(ImmutableList.of(lookupTypeParam, valueParam))
                .description("Look up a single user asset. If multiple assets match the input parameters, only one will be returned.")
                .ruleBuilderEnabled()
                .ruleBuilderName("Lookup user asset")
                .ruleBuilderTitle("Lookup user asset with '${lookup_type}' of '${value}'")
                .ruleBuilderFunctionGroup(RuleBuilderFunctionGroup.ASSET)
                .build();
    }

    private enum Type {
        NAME, USERNAME, USER_ID, EMAIL;

        /**
         * Lower-cases each constant name and joins them with ", ", giving "name, username,
         * user_id, email" for the error message and parameter description.
         */
        public static String list() {
            return Arrays.stream(values()).map(Enum::toString).map(StringUtils::toLowerCase).collect(Collectors.joining(", "));
        }
    }
}
