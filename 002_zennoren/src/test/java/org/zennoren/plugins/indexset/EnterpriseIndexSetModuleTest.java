/*
 * Builds a host with the licence and enterprise index set modules and no licence installed, and
 * tests the bindings those modules add through the injector. The one bound template requirement is
 * run against hand-built templates, the config transformer against an index set using hot-only
 * tiering, and the bound index set filter factories are combined into one predicate. An
 * investigation config is written once at startup so the filters have an index set id to hide.
 */
package org.zennoren.plugins.indexset;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.graylog2.datatiering.hotonly.HotOnlyDataTieringConfig;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.restrictions.IndexSetConfigTransformer;
import org.graylog2.indexer.indexset.template.IndexSetTemplate;
import org.graylog2.indexer.indexset.template.IndexSetTemplateConfig;
import org.graylog2.indexer.indexset.template.requirement.IndexSetTemplateRequirement;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.indexer.retention.strategies.ArchiveRetentionStrategyConfig;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.indexset.template.EnterpriseLicenseRequirement;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.migrations.InvestigationMessagesIndexSetConfig;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The index set module as the host joins it: without a licence, templates that use the enterprise
 * tiers are refused; hot-only tiering becomes hot-warm; illuminate and investigation index sets are
 * not listed.
 */
class EnterpriseIndexSetModuleTest {
    /**
     * Static so that JUnit creates it before startHost reads it.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        // Only the licence and index set modules are added; the host is never started here, and
        // every test reaches its objects through the injector.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseIndexSetModule()));
        // Stores an investigation messages config naming the index set id investigation-set, which
        // the listing test expects to be hidden; it is written before any test runs.
        host.getInstance(ClusterConfigService.class).write(InvestigationMessagesIndexSetConfig.create("investigation-set"));
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Fails the calling test unless exactly one requirement is bound, then runs that one against a
     * template with a fixed id and title wrapping the given config.
     */
    private static IndexSetTemplateRequirement.Result check(IndexSetTemplateConfig config) {
        final Set<IndexSetTemplateRequirement> requirements = host.getInjector().getInstance(Key.get(new TypeLiteral<Set<IndexSetTemplateRequirement>>() {}));
        assertThat(requirements).hasSize(1);
        return requirements.iterator().next().check(new IndexSetTemplate("t1", "Template", config));
    }

    /**
     * A hot-warm builder with 7 and 30 day lifetimes; callers set the enterprise flags they want
     * to test.
     */
    private static HotWarmDataTieringConfig.Builder hotWarm() {
        return HotWarmDataTieringConfig.builder().indexLifetimeMin(Period.days(7)).indexLifetimeMax(Period.days(30));
    }

    /**
     * The id also serves as title and prefix; templateType may be null, as the plain sets below
     * use.
     */
    private static IndexSetConfig indexSet(String id, String templateType) {
        return IndexSetConfig.builder().id(id).title(id).indexPrefix(id).indexTemplateType(templateType)
                .creationDate(DateTime.now(DateTimeZone.UTC)).build();
    }

    @Test
    void withoutALicenceTemplatesUsingTheEnterpriseTiersAreRefused() {
        // Enabling the warm tier fails, with the enterprise requirement's own text as the reason.
        assertThat(check(IndexSetTemplateConfig.builder().dataTieringConfig(hotWarm().warmTierEnabled(true).build()).build()))
                .isEqualTo(new IndexSetTemplateRequirement.Result(false, EnterpriseLicenseRequirement.TEXT));
        assertThat(check(IndexSetTemplateConfig.builder().dataTieringConfig(hotWarm().archiveBeforeDeletion(true).build()).build()).fulfilled())
                .isFalse();
        // Archive retention is refused when legacy rotation is on, while the same retention with
        // legacy rotation off passes in the next test.
        assertThat(check(IndexSetTemplateConfig.builder().useLegacyRotation(true)
                .retentionStrategyConfig(ArchiveRetentionStrategyConfig.createDefault()).build()).fulfilled()).isFalse();
    }

    @Test
    void withoutALicenceTemplatesUsingOnlyTheHotTierPass() {
        // Hot-warm tiering with neither enterprise flag set passes.
        assertThat(check(IndexSetTemplateConfig.builder().dataTieringConfig(hotWarm().build()).build()).fulfilled()).isTrue();
        assertThat(check(IndexSetTemplateConfig.builder().useLegacyRotation(false)
                .retentionStrategyConfig(ArchiveRetentionStrategyConfig.createDefault()).build()).fulfilled()).isTrue();
    }

    @Test
    void hotOnlyTieringBecomesHotWarmWithTheSameLifetimes() {
        final IndexSetConfigTransformer transformer = host.getInstance(IndexSetConfigTransformer.class);

        // A hot-only config of 7 to 30 days; after the transform it must be hot-warm with the same
        // two periods and both enterprise flags false.
        final IndexSetConfig transformed = transformer.transform(indexSet("a", null).toBuilder()
                .dataTieringConfig(new HotOnlyDataTieringConfig(Period.days(7), Period.days(30))).build());

        assertThat(transformed.dataTieringConfig()).isInstanceOfSatisfying(HotWarmDataTieringConfig.class, hotWarm -> {
            assertThat(hotWarm.indexLifetimeMin()).isEqualTo(Period.days(7));
            assertThat(hotWarm.indexLifetimeMax()).isEqualTo(Period.days(30));
            assertThat(hotWarm.warmTierEnabled()).isFalse();
            assertThat(hotWarm.archiveBeforeDeletion()).isFalse();
        });
        // The transform keeps the set's id.
        assertThat(transformed.id()).isEqualTo("a");
    }

    @Test
    void illuminateAndInvestigationIndexSetsAreNotListed() {
        final Set<OpenIndexSetFilterFactory> filters = host.getInjector().getInstance(Key.get(new TypeLiteral<Set<OpenIndexSetFilterFactory>>() {}));
        // Each factory makes a predicate and reduce joins them with and, starting from one that
        // accepts everything, so a set is listed only if every filter accepts it.
        final Predicate<IndexSetConfig> listed = filters.stream().map(OpenIndexSetFilterFactory::create).reduce(x -> true, Predicate::and);

        assertThat(listed.test(indexSet("plain", null))).isTrue();
        // Hidden by its illuminate_content template type.
        assertThat(listed.test(indexSet("content", "illuminate_content"))).isFalse();
        // Hidden because its id matches the investigation config stored at startup.
        assertThat(listed.test(indexSet("investigation-set", null))).isFalse();
        // Exactly two filter factories are bound.
        assertThat(Optional.of(filters)).hasValueSatisfying(f -> assertThat(f).hasSize(2));
    }
}
