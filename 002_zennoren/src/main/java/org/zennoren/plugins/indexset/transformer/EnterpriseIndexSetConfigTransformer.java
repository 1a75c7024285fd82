/*
 * Converts hot-only data tiering into an equivalent hot-warm tiering, for both index set templates
 * and concrete index set configs. Any other tiering config is left alone and the same instance is
 * returned. The conversion keeps the minimum and maximum index lifetimes and turns off both the
 * warm tier and archiving. As a result, the converted config passes the enterprise license
 * requirement's hot-warm check even without a license.
 */
package org.zennoren.plugins.indexset.transformer;

import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.graylog2.datatiering.hotonly.HotOnlyDataTieringConfig;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.restrictions.IndexSetConfigTransformer;
import org.graylog2.indexer.indexset.template.IndexSetTemplateConfig;

public class EnterpriseIndexSetConfigTransformer implements IndexSetConfigTransformer {
    @Override
    public IndexSetTemplateConfig transform(IndexSetTemplateConfig indexSetTemplateConfig) {
        if (indexSetTemplateConfig.dataTieringConfig() instanceof HotOnlyDataTieringConfig hotOnlyDataTieringConfig) {
            return indexSetTemplateConfig.toBuilder()
                    .dataTieringConfig(toHotWarmDataTieringConfig(hotOnlyDataTieringConfig))
                    .build();
        }
        return indexSetTemplateConfig;
    }

    @Override
    public IndexSetConfig transform(IndexSetConfig indexSetTemplateConfig) {
        if (indexSetTemplateConfig.dataTieringConfig() instanceof HotOnlyDataTieringConfig hotOnlyDataTieringConfig) {
            return indexSetTemplateConfig.toBuilder()
                    .dataTieringConfig(toHotWarmDataTieringConfig(hotOnlyDataTieringConfig))
                    .build();
        }
        return indexSetTemplateConfig;
    }

    /**
     * Only the two lifetime bounds carry over from the hot-only config; both hot-warm feature
     * flags are set to false explicitly.
     */
    private HotWarmDataTieringConfig toHotWarmDataTieringConfig(HotOnlyDataTieringConfig hotOnlyDataTieringConfig) {
        return HotWarmDataTieringConfig.builder()
                .indexLifetimeMax(hotOnlyDataTieringConfig.indexLifetimeMax())
                .indexLifetimeMin(hotOnlyDataTieringConfig.indexLifetimeMin())
                .archiveBeforeDeletion(false)
                .warmTierEnabled(false)
                .build();
    }
}
