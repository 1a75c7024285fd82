/*
 * Pipeline function that merges a list of category names into the categories of the asset found by
 * name, and saves the asset only when at least one new name appears. evaluate reads both required
 * arguments and does nothing when either is empty. Otherwise it fetches the asset through
 * AssetService.getWithName, unions the old and new categories in order, and passes the rebuilt
 * asset, the previous version and a pipeline history source to AssetService.update. descriptor
 * exposes the same two parameters to the rule builder under the asset group.
 */
package org.zennoren.plugins.securityapp.asset.processing;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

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

public class AddAssetCategories extends AbstractFunction<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(AddAssetCategories.class);
    public static final String NAME = "add_asset_categories";

    private final AssetService assetService;
    private final ParameterDescriptor<String, String> assetNameParam;
    /**
     * Declared with the raw List type, so evaluate treats the elements as strings through an
     * unchecked assignment.
     */
    private final ParameterDescriptor<List, List> categoriesParam;

    @Inject
    public AddAssetCategories(AssetService assetService) {
        this.assetService = assetService;
        this.assetNameParam = ParameterDescriptor.string("asset_name")
                .description(StringUtils.f("The name of the asset to add the category to.", MachineAssetType.list()))
                .build();
        this.categoriesParam = ParameterDescriptor.type("categories", List.class)
                .description(StringUtils.f("The category to add to the asset.", MachineAssetType.list()))
                .build();
    }

    @Override
    public Void evaluate(final FunctionArgs args, final EvaluationContext context) {
        final String assetName = assetNameParam.required(args, context);
        final List<String> categories = categoriesParam.required(args, context);

        // if any of the args are empty, don't bother trying to add an asset with no category
        if (!Strings.isNullOrEmpty(assetName) && !CollectionUtils.isEmpty(categories)) {
            final Optional<AssetDto> existingAsset = assetService.getWithName(assetName);

            if (existingAsset.isPresent()) {
                // A null category field on the asset counts as an empty set, and copying into a
                // HashSet drops duplicates, so its size counts distinct names for the comparison
                // below.
                final Set<String> existingCategories = new HashSet<>(MoreObjects.firstNonNull(existingAsset.get().category(), Set.of()));
                // Existing names come first, then the input in its given order, with repeats
                // dropped; for existing {a, b} and input [b, c] the result holds a and b in set
                // order, followed by c.
                final List<String> updatedCategories = Stream.concat(existingCategories.stream(), categories.stream())
                        .distinct()
                        .toList();
                // make calls to update only if there's changes
                if (updatedCategories.size() > existingCategories.size()) {
                    final AssetDto updatedAsset = existingAsset.get().toBuilder().category(updatedCategories).build();
                    // The unchanged asset is passed alongside the new one, so the service receives
                    // both versions; the meaning of the false flag is defined by AssetService.
                    assetService.update(existingAsset.get().id(), updatedAsset, existingAsset.get(), false, HistorySource.PIPELINE_ADD_CATEGORIES);

                    // The logged collection is the merged list minus the previous categories,
                    // which is only the names this call added.
                    LOG.debug("Added categories {} to asset with name [{}]", CollectionUtils.removeAll(updatedCategories, existingCategories), assetName);
                } else {
                    LOG.debug("Asset with name [{}] already has categories {}", assetName, categories);
                }
            } else {
                LOG.debug("No asset found with name [{}]", assetName);
            }
        }
        // The effect is the stored asset update; nothing is returned to the rule.
        return null;
    }

    @Override
    public FunctionDescriptor<Void> descriptor() {
        return FunctionDescriptor.<Void>builder()
                .name(NAME)
                .returnType(Void.class)
                .params(ImmutableList.of(assetNameParam, categoriesParam))
                .description("Add a list of categories to an asset.")
                .ruleBuilderEnabled()
                .ruleBuilderName("Add categories to asset")
                .ruleBuilderTitle("Add categories '${categories}' to asset with name '${asset_name}'")
                .ruleBuilderFunctionGroup(RuleBuilderFunctionGroup.ASSET)
                .build();
    }
}
