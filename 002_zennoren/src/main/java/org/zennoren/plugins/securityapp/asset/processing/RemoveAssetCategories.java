/*
 * Pipeline function that removes the given category names from the asset found by name, and saves
 * the asset only if at least one of them was present. evaluate ignores empty arguments and fetches
 * the asset through AssetService.getWithName. It subtracts the names from a copy of the asset's
 * categories and passes the new and previous versions with a pipeline history source to
 * AssetService.update. An asset whose categories become empty gets a null category field rather
 * than an empty list.
 */
package org.zennoren.plugins.securityapp.asset.processing;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.zennoren.plugins.pipelineprocessor.rulebuilder.RuleBuilderFunctionGroup;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveAssetCategories extends AbstractFunction<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(RemoveAssetCategories.class);
    public static final String NAME = "remove_asset_categories";

    private final AssetService assetService;
    private final ParameterDescriptor<String, String> assetNameParam;
    /**
     * Raw List declaration; its elements are used only through removeAll, which compares them by
     * equals.
     */
    private final ParameterDescriptor<List, List> categoriesParam;

    @Inject
    public RemoveAssetCategories(AssetService assetService) {
        this.assetService = assetService;
        this.assetNameParam = ParameterDescriptor.string("asset_name")
                .description(StringUtils.f("The names of the assets to remove the categories from.", MachineAssetType.list()))
                .build();
        this.categoriesParam = ParameterDescriptor.type("categories", List.class)
                .description(StringUtils.f("The categories to remove from the assets.", MachineAssetType.list()))
                .build();
    }

    @Override
    public Void evaluate(final FunctionArgs args, final EvaluationContext context) {
        final String assetName = assetNameParam.required(args, context);
        final List<String> categories = categoriesParam.required(args, context);
        // if any of the args are empty, there is nothing to remove
        if (!Strings.isNullOrEmpty(assetName) && !CollectionUtils.isEmpty(categories)) {
            final Optional<AssetDto> existingAsset = assetService.getWithName(assetName);

            // An asset with null or empty categories has nothing to subtract, so it shares the
            // not-found branch and no update is made.
            if (existingAsset.isPresent() && !CollectionUtils.isEmpty(existingAsset.get().category())) {
                // Copying into a HashSet leaves the fetched asset's category list unchanged, and
                // the log line below relies on that to compute what was removed.
                final Set<String> updatedCategories = new HashSet<>(existingAsset.get().category());
                // removeAll returns true only if at least one name matched. For existing {a, b}
                // and input [b, x] the set becomes {a} and an update follows, while input [x]
                // changes nothing and only logs.
                if (updatedCategories.removeAll(categories)) {
                    final AssetDto updatedAsset = existingAsset.get().toBuilder()
                            .category(updatedCategories.isEmpty() ? null : updatedCategories.stream().toList())
                            .build();
                    assetService.update(existingAsset.get().id(), updatedAsset, existingAsset.get(), false, HistorySource.PIPELINE_REMOVE_CATEGORIES);
                    // The original categories minus the remaining ones are exactly the names
                    // removed, [b] in the example above.
                    LOG.debug("Removed categories {} from asset with name [{}]", CollectionUtils.removeAll(existingAsset.get().category(), updatedCategories), assetName);
                } else {
                    LOG.debug("Asset with name [{}] did not have any of categories {} to remove", assetName, categories);
                }
            } else {
                LOG.debug("Asset [{}] either doesn't exist or has no categories to remove.", assetName);
            }
        }
        return null;
    }

    @Override
    public FunctionDescriptor<Void> descriptor() {
        return FunctionDescriptor.<Void>builder()
                .name(NAME)
                .returnType(Void.class)
                .params(ImmutableList.of(assetNameParam, categoriesParam))
                .description("Remove a list of categories from an asset.")
                .ruleBuilderEnabled()
                .ruleBuilderName("Remove categories from asset")
                .ruleBuilderTitle("Remove categories '${categories}' from asset with name '${asset_name}'")
                .ruleBuilderFunctionGroup(RuleBuilderFunctionGroup.ASSET)
                .build();
    }
}
