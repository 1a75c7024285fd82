/*
 * Checks a bundle's metadata and processing content, and rejects it by throwing
 * BundleContentValidationException with a formatted message at the first broken rule. validate
 * runs two passes in order. validateMetadata checks the bundle, its packs, indices and streams.
 * validateProcessingContent checks rules, pipelines, pipeline groups, lookup caches, data adapters
 * and lookup tables against each other and against the packs. Within each kind of entry, required
 * fields are checked first, then countUnique forbids repeated ids and titles or names, and then
 * references are resolved: what is referenced must exist, and what exists must be referenced.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.processing.IlluminatePipelineRuleParser;
import org.zennoren.plugins.illuminate.processing.IlluminatePipelineRuleParserFactory;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.zennoren.plugins.pipelineprocessor.parser.ParseException;
import org.zennoren.plugins.pipelineprocessor.parser.errors.SyntaxError;
import org.graylog2.database.MongoEntity;
import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

@Singleton
public class BundleContentValidator {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ElasticsearchVersionProvider elasticsearchVersionProvider;
    /**
     * Built once in the constructor and reused for every rule and pipeline source this instance
     * parses.
     */
    private final IlluminatePipelineRuleParser pipelineRuleParser;

    @Inject
    public BundleContentValidator(ElasticsearchVersionProvider elasticsearchVersionProvider,
                                  IlluminatePipelineRuleParserFactory illuminatePipelineRuleParserFactory) {
        this.elasticsearchVersionProvider = elasticsearchVersionProvider;
        pipelineRuleParser = illuminatePipelineRuleParserFactory.create(false);
    }

    /**
     * Metadata is checked before processing content, so a bundle with broken metadata fails before
     * any rule or pipeline is parsed; each pass reads the metadata from bundleContent on its own.
     */
    public void validate(BundleContent bundleContent) throws BundleContentValidationException {
        validateMetadata(bundleContent);
        validateProcessingContent(bundleContent);
    }

    /**
     * Declares no checked exception, which compiles only because fail throws
     * BundleContentValidationException unchecked; it can also be called without the processing
     * pass.
     */
    public void validateMetadata(BundleContent bundleContent) {
        final BundleMetadata bundleMetadata = bundleContent.readMetadata();
        final BundleMetadata.Bundle bundle = bundleMetadata.bundle();
        final List<BundleMetadata.Pack> packs = bundleMetadata.packs();
        final List<BundleMetadata.Index> indices = bundleMetadata.indices();
        final List<BundleMetadata.Stream> streams = bundleMetadata.streams();

        // The version format check runs before the blank checks below, and its message lists the
        // accepted forms.
        if (!IlluminateVersionParser.isValidVersion(bundleMetadata.bundle().version())) {
            fail("[%s] is not a properly formatted Illuminate version. " +
                            "Acceptable versions must follow the format \"3.2.0\" or \"v3.2.0\".",
                    bundleMetadata.bundle().version());
        }

        failIfBlank(bundle.id(), "Bundle has no id");
        failIfBlank(bundle.version(), "Bundle has no version");
        failIfBlank(bundle.title(), "Bundle has no title");
        failIfBlank(bundle.description(), "Bundle has no description");

        // Selects the mode for the rest of the method. With streams declared, streams carry their
        // own titles and tie packs to indices. Without them, each index must carry a stream title
        // and description, and packs name indices directly.
        final boolean bundleContainsStreams = bundleMetadata.containsStreams();

        // Field checks for every index and stream run before the duplicate checks below, so the
        // ids, titles and prefixes compared there are never blank.
        indices.forEach(idx -> validateIndex(idx, bundleContent, !bundleContainsStreams));
        streams.forEach(stream -> validateStream(stream, bundleMetadata));

        // countUnique counts distinct values, so a shortfall means a repeat: ids [a, b, a] give 2
        // distinct against size 3, and validation fails.
        if (countUnique(indices, BundleMetadata.Index::id) != indices.size()) {
            fail("Duplicate index ids are not allowed");
        }

        if (countUnique(indices, BundleMetadata.Index::indexSetTitle) != indices.size()) {
            fail("Duplicate index titles are not allowed");
        }

        if (countUnique(indices, BundleMetadata.Index::indexSetPrefix) != indices.size()) {
            fail("Duplicate index prefixes are not allowed");
        }

        Set<String> allRequiredIndexIds;
        if (bundleContainsStreams) {
            if (countUnique(streams, BundleMetadata.Stream::title) != streams.size()) {
                fail("Duplicate stream titles are not allowed");
            }

            // A stream that no pack lists in requiredStreams is rejected, even though it passed
            // its own field checks.
            final Set<String> allRequiredStreamIds = packs.stream().flatMap(p -> p.requiredStreams().stream()).collect(Collectors.toSet());
            streams.forEach(stream -> {
                if (!allRequiredStreamIds.contains(stream.id())) {
                    fail("Stream '%s' is not required by any pack", stream.title());
                }
            });

            // In stream mode an index counts as required when some stream points to it through
            // indexSet, not when a pack lists it.
            allRequiredIndexIds = streams.stream().map(BundleMetadata.Stream::indexSet).collect(Collectors.toSet());
        } else {
            // streamTitle is non-blank here because validateIndex required stream fields when the
            // bundle declares no streams.
            if (countUnique(indices, BundleMetadata.Index::streamTitle) != indices.size()) {
                fail("Duplicate stream titles are not allowed");
            }

            allRequiredIndexIds = packs.stream().flatMap(p -> p.requiredIndices().stream()).collect(Collectors.toSet());
        }

        // Every index must appear in the set built by whichever branch ran; an index that nothing
        // references fails.
        indices.forEach(idx -> {
            if (!allRequiredIndexIds.contains(idx.id())) {
                fail("Index '%s' is not required by any pack", idx.indexSetTitle());
            }
        });

        // Only packs included in the bundle count toward the core pack rule, and exactly one must
        // exist; for example, two included core packs fail at the size check.
        final List<BundleMetadata.Pack> corePacks = packs.stream().filter(BundleMetadata.Pack::isCore).filter(BundleMetadata.Pack::includedInBundle).toList();
        if (corePacks.isEmpty()) {
            fail("No core pack found in the bundle");
        }
        if (corePacks.size() > 1) {
            fail("More than one core pack found in the bundle");
        }

        // get(0) never sees an empty list here, because fail above already threw for that case.
        final BundleMetadata.Pack corePack = corePacks.get(0);
        if (corePack.hasRequiredIndices() || corePack.hasRequiredStreams()) {
            fail("There is no support of index / stream creation for core packs");
        }

        // At least one included non-core pack is required besides the core pack.
        final List<BundleMetadata.Pack> nonCorePacks = packs.stream().filter(BundleMetadata.Pack::isNotCore).filter(BundleMetadata.Pack::includedInBundle).toList();
        if (nonCorePacks.isEmpty()) {
            fail("No packs found in the bundle");
        }

        // Basic fields and uniqueness are checked over all packs, including those not included in
        // the bundle.
        packs.forEach(this::validatePackBasicInfo);

        if (countUnique(packs, BundleMetadata.Pack::id) != packs.size()) {
            fail("Duplicate pack ids are not allowed");
        }
        if (countUnique(packs, BundleMetadata.Pack::title) != packs.size()) {
            fail("Duplicate pack titles are not allowed");
        }

        // For each included non-core pack, every required index must exist, and every required
        // stream must exist and point at an index set that exists.
        nonCorePacks.forEach(p -> {
            if (p.includedInBundle()) {
                p.requiredIndices().forEach(requiredIndex -> {
                    if (bundleMetadata.findIndex(requiredIndex).isEmpty()) {
                        fail("Index with id '%s' required by pack '%s' not found in the bundle", requiredIndex, p.title());
                    }
                });
                p.requiredStreams().forEach(requiredStream -> {
                    final Optional<BundleMetadata.Stream> stream = bundleMetadata.findStream(requiredStream);
                    if (stream.isEmpty()) {
                        fail("Stream with id '%s' required by pack '%s' not found in the bundle", requiredStream, p.title());
                    } else {
                        if (bundleMetadata.findIndex(stream.get().indexSet()).isEmpty()) {
                            fail("Index with id '%s' required by pack '%s' not found in the bundle", stream.get().indexSet(), p.title());
                        }
                    }
                });
            }
        });
    }

    /**
     * Besides the blank checks, the stream's indexSet must name an index id present in the
     * metadata.
     */
    private void validateStream(BundleMetadata.Stream stream,
                                BundleMetadata bundleMetadata) {
        failIfBlank(stream.id(), "There is a stream with missing id");
        failIfBlank(stream.title(), "Stream title not provided for stream with id '%s'", stream.id());
        failIfBlank(stream.description(), "Stream description not provided for stream '%s'", stream.title());
        failIfBlank(stream.indexSet(), "Index not provided for stream '%s'", stream.title());
        if (bundleMetadata.findIndex(stream.indexSet()).isEmpty()) {
            fail("Index set with id '%s' not found for stream '%s'", stream.indexSet(), stream.title());
        }
    }

    /**
     * streamFieldsRequired is true only when the bundle declares no streams; in that case the
     * index's stream title and description must be filled.
     */
    private void validateIndex(BundleMetadata.Index index,
                               BundleContent bundleContent,
                               boolean streamFieldsRequired) {
        failIfBlank(index.id(), "There is an index with missing id");
        failIfBlank(index.indexSetTitle(), "Index set title is not provided for an index with id '%s'", index.id());
        failIfBlank(index.indexSetDescription(), "Index set description is not provided for an index with id '%s'", index.id());
        failIfBlank(index.indexSetPrefix(), "Index set prefix is not provided for an index with id '%s'", index.id());
        failIfBlank(index.indexSetTemplateFile(), "Index set template file is not provided for an index with id '%s'", index.id());
        // Template and update files are looked up under the search version the provider reports,
        // so the named file must exist for that version.
        final SearchVersion searchVersion = this.elasticsearchVersionProvider.get();
        if (!bundleContent.indexTemplateFileExists(searchVersion, index.indexSetTemplateFile())) {
            fail("Index set template file '%s' was not found within the bundle for an index with id '%s'", index.indexSetTemplateFile(), index.id());
        }
        // The update file is optional: its existence is checked only when a non-blank name is
        // given.
        if (StringUtils.isNotBlank(index.indexUpdateFile()) && !bundleContent.indexUpdateFileExists(searchVersion, index.indexUpdateFile())) {
            fail("Index update file '%s' was not found within the bundle for an index with id '%s'", index.indexUpdateFile(), index.id());
        }
        if (streamFieldsRequired) {
            failIfBlank(index.streamTitle(), "Stream title is not provided for an index with id '%s'", index.id());
            failIfBlank(index.streamDescription(), "Stream description is not provided for an index with id '%s'", index.id());
        }
    }

    private void validatePackBasicInfo(BundleMetadata.Pack pack) {
        failIfBlank(pack.id(), "There is a pack with missing id");
        failIfBlank(pack.title(), "There is a pack (id = %s) with missing title", pack.id());
        failIfBlank(pack.description(), "There is a pack (id = %s) with missing description", pack.id());
    }

    /**
     * Each kind is field-checked and deduplicated before references into it are resolved. The
     * order runs from rules, pipelines and groups up to packs, then from caches and data adapters
     * to lookup tables and packs.
     */
    private void validateProcessingContent(BundleContent bundleContent) {
        final BundleMetadata metadata = bundleContent.readMetadata();
        final BundleProcessingContent processingContent = bundleContent.readProcessingContent();

        processingContent.rules().forEach(this::validateRule);
        // validateRule has already run on every rule, so duplicate detection compares non-blank
        // ids and titles.
        if (countUnique(processingContent.rules(), MongoEntity::id) != processingContent.rules().size()) {
            fail("Rules with duplicate ids are not allowed");
        }
        if (countUnique(processingContent.rules(), RuleDao::title) != processingContent.rules().size()) {
            fail("Rules with duplicate titles are not allowed");
        }

        processingContent.pipelines().forEach(this::validatePipeline);
        if (countUnique(processingContent.pipelines(), MongoEntity::id) != processingContent.pipelines().size()) {
            fail("Pipelines with duplicate ids are not allowed");
        }
        if (countUnique(processingContent.pipelines(), PipelineDao::title) != processingContent.pipelines().size()) {
            fail("Pipelines with duplicate titles are not allowed");
        }

        processingContent.pipelineGroups().forEach(pg -> validatePipelineGroup(pg, processingContent));
        if (countUnique(processingContent.pipelineGroups(), BundleProcessingContent.PipelineGroup::id) != processingContent.pipelineGroups().size()) {
            fail("Pipeline groups with duplicate ids are not allowed");
        }
        if (countUnique(processingContent.pipelineGroups(), BundleProcessingContent.PipelineGroup::title) != processingContent.pipelineGroups().size()) {
            fail("Pipeline groups with duplicate titles are not allowed");
        }

        // Every pipeline must appear in at least one group's pipeline list.
        final Set<String> allReferencedPipelineIds = processingContent.pipelineGroups().stream().flatMap(pg -> pg.pipelines().stream()).collect(Collectors.toSet());
        processingContent.pipelines().forEach(pipelineDao -> {
            if (!allReferencedPipelineIds.contains(pipelineDao.id())) {
                fail("Pipeline with id '%s' is not referenced by any pipeline group", pipelineDao.id());
            }
        });

        // streamPacksIncludedInBundle is called again each time because it returns a Stream, which
        // can be consumed only once.
        metadata.streamPacksIncludedInBundle().forEach(p -> {
            if (StringUtils.isNotBlank(p.rootPipelineGroup())) {
                if (processingContent.findPipelineGroup(p.rootPipelineGroup()).isEmpty()) {
                    fail("Non-existent pipeline group with id '%s' is referenced by a pack with id '%s'", p.rootPipelineGroup(), p.id());
                }
            }
            // A null pipelineGroups list is treated as empty.
            if (p.pipelineGroups() != null) {
                p.pipelineGroups().forEach(pgr -> {
                    if (processingContent.findPipelineGroup(pgr).isEmpty()) {
                        fail("Non-existent pipeline group with id '%s' is referenced by a pack with id '%s'", pgr, p.id());
                    }
                });
            }

        });

        // Collects each included pack's listed groups plus its root group when that is non-blank,
        // dropping nulls inside the lists. For example, groups [g1, null] with root g2 yield {g1,
        // g2}.
        final Set<String> allReferencedPipelineGroupIds = metadata.streamPacksIncludedInBundle()
                .flatMap(pack ->
                        Stream.concat(pack.pipelineGroups() == null ? Stream.empty() : pack.pipelineGroups().stream(),
                                StringUtils.isBlank(pack.rootPipelineGroup()) ? Stream.empty() : Stream.of(pack.rootPipelineGroup())))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Any pipeline group that no included pack names, either as a list entry or as its root,
        // fails.
        processingContent.pipelineGroups().forEach(pipelineGroup -> {
            if (!allReferencedPipelineGroupIds.contains(pipelineGroup.id())) {
                fail("Pipeline group with id '%s' is not referenced by any pack", pipelineGroup.id());
            }
        });

        // Caches arrive as a Set, so entries equal by equals are already merged; the checks below
        // catch distinct entries that share an id or name.
        final Set<CacheDto> caches = processingContent.lookupCaches();
        caches.forEach(this::validateCache);
        if (countUnique(caches, MongoEntity::id) != caches.size()) {
            fail("Caches with duplicate ids are not allowed");
        }
        if (countUnique(caches, CacheDto::name) != caches.size()) {
            fail("Caches with duplicate names are not allowed");
        }

        // Every cache must be the cacheId of some lookup table.
        final Set<String> allReferencedCacheIds = processingContent.lookupTables().stream().map(LookupTableDto::cacheId).collect(Collectors.toSet());
        caches.forEach(c -> {
            if (!allReferencedCacheIds.contains(c.id())) {
                fail("Cache with id '%s' is not referenced by any lookup table", c.id());
            }
        });

        final Set<DataAdapterDto> dataAdapters = processingContent.lookupDataAdapters();
        // Data adapters need bundleContent because the CSV-backed ones must find their file inside
        // the bundle.
        dataAdapters.forEach(da -> validateDataAdapter(da, bundleContent));
        if (countUnique(dataAdapters, MongoEntity::id) != dataAdapters.size()) {
            fail("Data adapters with duplicate ids are not allowed");
        }
        if (countUnique(dataAdapters, DataAdapterDto::name) != dataAdapters.size()) {
            fail("Data adapters with duplicate names are not allowed");
        }

        final Set<String> allReferencedDataAdapterIds = processingContent.lookupTables().stream().map(LookupTableDto::dataAdapterId).collect(Collectors.toSet());
        dataAdapters.forEach(da -> {
            if (!allReferencedDataAdapterIds.contains(da.id())) {
                fail("Data adapter with id '%s' is not referenced by any lookup table", da.id());
            }
        });

        // Lookup tables are field-checked after caches and adapters, and each must then point to
        // an existing cache and an existing data adapter.
        final Set<LookupTableDto> lookupTables = processingContent.lookupTables();
        lookupTables.forEach(this::validateLookupTable);
        if (countUnique(lookupTables, MongoEntity::id) != lookupTables.size()) {
            fail("Lookup tables with duplicate ids are not allowed");
        }
        if (countUnique(lookupTables, LookupTableDto::name) != lookupTables.size()) {
            fail("Lookup tables with duplicate names are not allowed");
        }

        lookupTables.forEach(lt -> {
            if (!processingContent.findCache(lt.cacheId()).isPresent()) {
                fail("Non-existent cache with id '%s' is referenced by a lookup table with id '%s'", lt.cacheId(), lt.id());
            }
            if (!processingContent.findDataAdapter(lt.dataAdapterId()).isPresent()) {
                fail("Non-existent data adapter with id '%s' is referenced by a lookup table with id '%s'", lt.dataAdapterId(), lt.id());
            }
        });

        // Each lookup table must be listed by an included pack, and each id a pack lists must
        // resolve to a table.
        final Set<String> allReferencedLookupTableIds = metadata.streamPacksIncludedInBundle().flatMap(p -> p.lookupTables().stream()).collect(Collectors.toSet());
        lookupTables.forEach(lt -> {
            if (!allReferencedLookupTableIds.contains(lt.id())) {
                fail("Lookup table with id '%s' is not referenced by any pack", lt.id());
            }
        });
        metadata.streamPacksIncludedInBundle().forEach(p -> {
            p.lookupTables().forEach(ltId -> {
                if (!processingContent.findLookupTable(ltId).isPresent()) {
                    fail("Non-existent lookup table with id '%s' is referenced by a pack with id '%s'", ltId, p.id());
                }
            });
        });
    }

    /**
     * A rule needs an id, title, description and source, and its source must parse without syntax
     * errors.
     */
    private void validateRule(RuleDao ruleDao) {
        failIfBlank(ruleDao.id(), "There is a rule with missing id");
        failIfBlank(ruleDao.title(), "Title is missing for a rule with id '%s'", ruleDao.id());
        failIfBlank(ruleDao.description(), "Description is missing for a rule with id '%s'", ruleDao.id());
        failIfBlank(ruleDao.source(), "Source is missing for a rule with id '%s'", ruleDao.id());
        if (!ruleSourceHasNoSyntaxErrors(ruleDao)) {
            fail("Source of a rule with id '%s' cannot be parsed", ruleDao.id());
        }
    }

    // Only syntax errors make a rule invalid; other parse errors are tolerated.
    private boolean ruleSourceHasNoSyntaxErrors(RuleDao ruleDao) {
        try {
            // Only ParseException is handled here; any other exception propagates out of validate.
            pipelineRuleParser.parseRule(ruleDao.source(), true);
            return true;
        } catch (ParseException e) {
            boolean hasSyntaxErrors = e.getErrors().stream().anyMatch(error -> error instanceof SyntaxError);
            if (hasSyntaxErrors) {
                // The exception follows the placeholder arguments, so SLF4J logs it as the
                // throwable together with its stack trace.
                logger.warn("Rule with id '{}' has syntax errors! Source:\n{}", ruleDao.id(), ruleDao.source(), e);
                return false;
            }
            return true;
        }
    }

    private void validatePipeline(PipelineDao pipelineDao) {
        failIfBlank(pipelineDao.id(), "There is a pipeline with missing id");
        failIfBlank(pipelineDao.title(), "Title is missing for a pipeline with id '%s'", pipelineDao.id());
        failIfBlank(pipelineDao.description(), "Description is missing for a pipeline with id '%s'", pipelineDao.id());
        failIfBlank(pipelineDao.source(), "Source is missing for a pipeline with id '%s'", pipelineDao.id());
        if (!pipelineSourceHasNoSyntaxErrors(pipelineDao)) {
            fail("Source of a pipeline with id '%s' cannot be parsed", pipelineDao.id());
        }
    }

    // Only syntax errors make a pipeline invalid; other parse errors are tolerated.
    private boolean pipelineSourceHasNoSyntaxErrors(PipelineDao pipelineDao) {
        try {
            // The whole pipeline source is parsed at once, and a ParseException is judged the same
            // way as for rules.
            pipelineRuleParser.parsePipelines(pipelineDao.source());
            return true;
        } catch (ParseException e) {
            boolean hasSyntaxErrors = e.getErrors().stream().anyMatch(error -> error instanceof SyntaxError);
            if (hasSyntaxErrors) {
                logger.warn("Pipeline with id '{}' has syntax errors! Source:\n{}", pipelineDao.id(), pipelineDao.source(), e);
                return false;
            }
            return true;
        }
    }

    private void validatePipelineGroup(BundleProcessingContent.PipelineGroup pipelineGroup, BundleProcessingContent bundleProcessingContent) {
        failIfBlank(pipelineGroup.id(), "There is a pipeline group with missing id");
        failIfBlank(pipelineGroup.title(), "Title is missing for a pipeline group with id '%s'", pipelineGroup.id());
        failIfBlank(pipelineGroup.description(), "Description is missing for a pipeline group with id '%s'", pipelineGroup.id());
        // A null or empty list fails here, which also keeps the forEach below from running on
        // null.
        if (pipelineGroup.pipelines() == null || pipelineGroup.pipelines().isEmpty()) {
            fail("No pipelines are specified for a pipeline group with id '%s'", pipelineGroup.id());
        }
        // Each pipeline id in the group must resolve to a pipeline in the processing content.
        pipelineGroup.pipelines().forEach(pid -> {
            if (!bundleProcessingContent.findPipeline(pid).isPresent()) {
                fail("Non-existent pipeline with id '%s' is referenced by a pipeline group with id '%s'", pid, pipelineGroup.id());
            }
        });
    }

    private void validateCache(CacheDto cacheDto) {
        failIfBlank(cacheDto.id(), "There is a cache with missing id");
        failIfBlank(cacheDto.name(), "Name is missing for a cache with id '%s'", cacheDto.id());
        failIfBlank(cacheDto.title(), "Title is missing for a cache with id '%s'", cacheDto.id());
    }

    private void validateDataAdapter(DataAdapterDto dataAdapterDto, BundleContent bundleContent) {
        failIfBlank(dataAdapterDto.id(), "There is a data adapter with missing id");
        failIfBlank(dataAdapterDto.name(), "Name is missing for a data adapter with id '%s'", dataAdapterDto.id());
        failIfBlank(dataAdapterDto.title(), "Title is missing for a data adapter with id '%s'", dataAdapterDto.id());
        // Only the two CSV config types are checked for a lookup file; adapters with any other
        // config are checked only for id, name and title.
        if (dataAdapterDto.config() instanceof CSVFileDataAdapter.Config) {
            String csvFilePath = ((CSVFileDataAdapter.Config) dataAdapterDto.config()).path();
            if (!bundleContent.csvLookupTableFileExists(csvFilePath)) {
                fail("Lookup file '%s' was not found within the bundle referenced by a data adapter with id '%s'", csvFilePath, dataAdapterDto.id());
            }
        } else if (dataAdapterDto.config() instanceof IlluminateCSVFileDataAdapter.Config) {
            String csvFilePath = ((IlluminateCSVFileDataAdapter.Config) dataAdapterDto.config()).path();
            if (!bundleContent.csvLookupTableFileExists(csvFilePath)) {
                fail("Lookup file '%s' was not found within the bundle referenced by a data adapter with id '%s'", csvFilePath, dataAdapterDto.id());
            }
        }
    }

    private void validateLookupTable(LookupTableDto lookupTableDto) {
        failIfBlank(lookupTableDto.id(), "There is a lookup table with missing id");
        failIfBlank(lookupTableDto.name(), "Name is missing for a lookup table with id '%s'", lookupTableDto.id());
        failIfBlank(lookupTableDto.title(), "Title is missing for a lookup table with id '%s'", lookupTableDto.id());
    }

    /**
     * Uses StringUtils.isBlank, so null, empty and whitespace-only values such as " " all fail.
     */
    private void failIfBlank(String value, String message, Object... args) {
        if (StringUtils.isBlank(value)) {
            fail(message, args);
        }
    }

    /**
     * Formats the message with args through f and throws, so it never returns and control stops at
     * the first failed rule.
     */
    private void fail(String message, Object... args) {
        throw new BundleContentValidationException(f(message, args));
    }

    /**
     * Distinct values are found with equals, and nulls count as one value, so two null keys show
     * up as a duplicate. An empty collection gives 0, which matches its size.
     */
    private <T, V> long countUnique(Collection<T> collection, Function<T, V> valueExtractor) {
        return collection.stream()
                .map(valueExtractor)
                .distinct()
                .count();
    }

}
