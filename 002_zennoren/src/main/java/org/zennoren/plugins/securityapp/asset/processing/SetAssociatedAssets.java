/*
 * Pipeline function that tags a message with the assets whose fields match it in the in-memory
 * asset store. evaluate uses the given message or the current one and passes every message field,
 * rendered as a string, to findAssetsByMessageFields. When any asset matches, it adds the asset
 * ids and the distinct categories and priorities of those assets as message fields. With no match
 * the message is left unchanged.
 */
package org.zennoren.plugins.securityapp.asset.processing;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.graylog2.plugin.Message;

public class SetAssociatedAssets extends AbstractFunction<Void> {

    public static final String NAME = "set_associated_assets";

    private final ParameterDescriptor<Message, Message> messageParam;

    private final InMemoryAssetService assetService;

    @Inject
    public SetAssociatedAssets(final InMemoryAssetService assetService) {
        this.messageParam = ParameterDescriptor.type("message", Message.class)
                .optional()
                .description("The message to use, defaults to '$message'")
                .build();
        this.assetService = assetService;
    }


    @Override
    public Void evaluate(FunctionArgs args, EvaluationContext context) {
        // The message argument is optional; without it the function works on the message currently
        // being processed.
        final Message message = messageParam.optional(args, context)
                .orElse(context.currentMessage());
        Set<AssetDto> assets = assetService.findAssetsByMessageFields(
                message.getFields().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, f -> String.valueOf(f.getValue())))
        );
        if (!assets.isEmpty()) {
            // Ids are added in the iteration order of the returned set.
            message.addField("associated_assets", assets.stream().map(AssetDto::id).toList());

            // Assets without categories are skipped and names shared by several assets appear
            // once; assets with [a, b] and [b, c] give [a, b, c] in encounter order.
            final List<String> assetCategories = assets.stream()
                    .map(AssetDto::category)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();

            // Priorities are deduplicated in the same way, so two assets with priority 3 add a
            // single 3.
            final List<Integer> assetPriorities = assets.stream()
                    .map(AssetDto::priority)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();

            // The category and priority fields are added only when non-empty, so a message whose
            // matched assets carry none of them gets no such field.
            if (!assetCategories.isEmpty()) {
                message.addField("associated_asset_categories", assetCategories);
            }

            if (!assetPriorities.isEmpty()) {
                message.addField("associated_asset_priorities", assetPriorities);
            }
        }
        // The result is the change made to the message itself; nothing is returned to the rule.
        return null;
    }

    @Override
    public FunctionDescriptor<Void> descriptor() {
        return FunctionDescriptor.<Void>builder()
                .name(NAME)
                .returnType(Void.class)
                .params(ImmutableList.of(this.messageParam))
                .description("Adds Associated Asset Information.")
                .ruleBuilderEnabled()
                .ruleBuilderName("Add asset information")
                .ruleBuilderTitle("Add associated asset information to message")
                .ruleBuilderFunctionGroup(RuleBuilderFunctionGroup.ASSET)
                .build();
    }
}
