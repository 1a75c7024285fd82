package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContentReader;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContentWriter;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.SuppressForbidden;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes pipelines and rules read from the config directory, keeping for each ID the file it came
 * from, so that saves and deletes touch the right file.
 */
@Singleton
public class DevelopmentConfigDirectoryManager {
    private static final Logger LOG = LoggerFactory.getLogger(DevelopmentConfigDirectoryLoader.class);
    public static final String EXTENSION_TOML = ".toml";

    /**
     * Titles become file names, so path separators and other characters not allowed in file names
     * are rejected: "a/b" or "x:y" fail.
     */
    private static final String ILLEGAL_CHARACTERS = "[/`?*\\\\<>|\":]";
    /**
     * String.matches must match the whole title, so the class is wrapped in .* on both sides.
     */
    private static final String ILLEGAL_CHARACTERS_PATTERN = "(?s).*" + ILLEGAL_CHARACTERS + ".*";
    private final Path configPath;
    private final BundleProcessingContentReader parser;
    private final BundleProcessingContentWriter writer;

    /*
     * These represent static variables which contain the "state" of all the pipelines and rules
     * loaded from disk.
     */
    private static final Map<String, PipelineFileRecord> pipelines = new HashMap<>();
    private static final Map<String, RuleFileRecord> rules = new HashMap<>();

    /**
     * Cleared after any failed save or delete so that the next call rescans the disk. Successful
     * writes leave it set because they update the maps in step.
     */
    private final AtomicBoolean dataUpToDate = new AtomicBoolean(false);

    @Inject
    public DevelopmentConfigDirectoryManager(@Named("illuminate_config_directory") Path configPath,
                                             BundleProcessingContentReader parser,
                                             BundleProcessingContentWriter writer) {
        this.configPath = configPath;
        this.parser = parser;
        this.writer = writer;
    }

    /**
     * Saves a pipeline dao to disk.
     * This will attempt to load all existing entities from disk before saving the input DAO
     * to avoid overwriting other pipeline data. An existing pipeline with the same ID is overwritten at its path.
     * A pipeline with the same title/name will be overwritten on disk.
     *
     * @param pipeline pipelineDao to save
     * @return Mostly the same pipeline, with the added ID field created by Title keys
     */
    public synchronized PipelineDao savePipeline(PipelineDao pipeline) {
        this.loadData();
        // This check is outside the try, so an invalid title reaches the caller as an exception
        // instead of being logged.
        if (pipeline.title().matches(ILLEGAL_CHARACTERS_PATTERN)) {
            throw new IllegalArgumentException("Invalid title [{" + pipeline.title() + "}]. Cannot contain: " + DevelopmentConfigDirectoryManager.ILLEGAL_CHARACTERS);
        }
        try {
            final PipelineFileRecord pipelineFileRecord;
            final BundleProcessingContent bundle;
            // Perform an upsert operation. If this pipeline already exists, overwrite using the existing path.
            if (pipelines.containsKey(pipeline.id())) {
                // A known ID keeps its old file even if the title changed.
                pipelineFileRecord = new PipelineFileRecord(pipeline, pipelines.get(pipeline.id()).path);
                // Other entities read from the same file are written back with it.
                final Set<PipelineDao> filePipelines = pipelinesAt(pipelineFileRecord.path, pipeline.id());
                filePipelines.add(pipeline);
                bundle = fileContentBuilder(pipelineFileRecord.path).pipelines(filePipelines).rules(rulesAt(pipelineFileRecord.path, null)).build();
            } else {
                // Sanitize the input ID by assigning a filesystem friendly ID.
                pipeline = pipeline.toBuilder().id(pipeline.title()).build();
                pipelineFileRecord = new PipelineFileRecord(pipeline, configPath.resolve(pipeline.title() + EXTENSION_TOML));
                bundle = BundleProcessingContent.builder().pipelines(Collections.singleton(pipeline)).build();
            }
            // Do the actual save
            writer.writeBundleToDisk(bundle, pipelineFileRecord.path);

            // Only add to state once file is saved to disk properly
            pipelines.put(pipeline.id(), pipelineFileRecord);

            // Useful logging to log the path of the new file.
            LOG.info("Saved pipeline bundle file to disk [{}].", pipelineFileRecord.path.toRealPath());
        } catch (Exception e) {
            // The pipeline is not in the index. The next call rescans the disk.
            LOG.error("Failed to save pipeline with Title [{}] to path [{}].", pipeline.title(), configPath.toAbsolutePath(), e);
            dataUpToDate.set(false);
            throw new IllegalStateException("Failed to save pipeline with Title [" + pipeline.title() + "].", e);
        }
        // The ID may differ from the input, so callers should use the returned one.
        return pipeline;
    }

    public synchronized void deletePipeline(String id) {
        this.loadData();
        try {
            // An unknown ID gives null here. Reading its path then throws, which the catch logs;
            // nothing is deleted, and the index is marked stale.
            final PipelineFileRecord pipelineFileRecord = pipelines.get(id);

            // Do the actual deletion. Other entities read from the same file are written back instead.
            final BundleProcessingContent remaining = fileContentBuilder(pipelineFileRecord.path)
                    .pipelines(pipelinesAt(pipelineFileRecord.path, id)).rules(rulesAt(pipelineFileRecord.path, null)).build();
            writeBackOrDelete(remaining, pipelineFileRecord.path);

            // Only remove from state once deletion is done successfully.
            pipelines.remove(id);
            LOG.info("Deleted pipeline bundle file from disk [{}].", pipelineFileRecord.path.toAbsolutePath());

        } catch (Exception e) {
            LOG.error("Failed to remove pipeline with ID [{}] at path [{}].", id, configPath.toAbsolutePath(), e);
            dataUpToDate.set(false);
        }
    }

    /**
     * Returns a new list. Its order follows the HashMap and is unspecified.
     */
    public synchronized Collection<PipelineDao> getPipelines() {
        this.loadData();
        return pipelines.values()
                .stream()
                .map(r -> r.pipelineDao)
                .collect(Collectors.toList());
    }


    /**
     * Same upsert rules as savePipeline: a known ID keeps its file, and a new rule is named and
     * identified by its title.
     */
    public synchronized RuleDao saveRule(RuleDao rule) {
        this.loadData();

        if (rule.title().matches(ILLEGAL_CHARACTERS_PATTERN)) {
            throw new IllegalArgumentException("Invalid title [{" + rule.title() + "}]. Cannot contain: " + DevelopmentConfigDirectoryManager.ILLEGAL_CHARACTERS);
        }
        try {
            final RuleFileRecord ruleFileRecord;
            final BundleProcessingContent bundle;

            // Perform an upsert operation. If this rule already exists, overwrite using the existing path.
            if (rules.containsKey(rule.id())) {
                ruleFileRecord = new RuleFileRecord(rule, rules.get(rule.id()).path);
                // Other entities read from the same file are written back with it.
                final Set<RuleDao> fileRules = rulesAt(ruleFileRecord.path, rule.id());
                fileRules.add(rule);
                bundle = fileContentBuilder(ruleFileRecord.path).pipelines(pipelinesAt(ruleFileRecord.path, null)).rules(fileRules).build();
            } else {
                // Sanitize the input ID by assigning a filesystem friendly ID.
                rule = rule.toBuilder().id(rule.title()).build();
                ruleFileRecord = new RuleFileRecord(rule, configPath.resolve(rule.title() + EXTENSION_TOML));
                bundle = BundleProcessingContent.builder().rules(Collections.singleton(rule)).build();

            }
            writer.writeBundleToDisk(bundle, ruleFileRecord.path);

            // Only add to state once file is saved to disk properly
            rules.put(rule.id(), ruleFileRecord);

            // Useful logging to log the path of the new file.
            LOG.info("Saved rule bundle file to disk [{}].", ruleFileRecord.path.toRealPath());
        } catch (Exception e) {
            LOG.error("Failed to save rule with Title [{}] to path [{}].", rule.title(), configPath.toAbsolutePath(), e);
            dataUpToDate.set(false);
            throw new IllegalStateException("Failed to save rule with Title [" + rule.title() + "].", e);
        }
        return rule;
    }

    public synchronized void deleteRule(String id) {
        this.loadData();
        try {
            // An unknown ID fails the same way as in deletePipeline: logged, nothing deleted,
            // index marked stale.
            final RuleFileRecord ruleFileRecord = rules.get(id);

            // Do the actual deletion. Other entities read from the same file are written back instead.
            final BundleProcessingContent remaining = fileContentBuilder(ruleFileRecord.path)
                    .pipelines(pipelinesAt(ruleFileRecord.path, null)).rules(rulesAt(ruleFileRecord.path, id)).build();
            writeBackOrDelete(remaining, ruleFileRecord.path);

            // Only remove from state once deletion is done successfully.
            rules.remove(id);

            LOG.info("Deleted rule bundle file from disk [{}].", ruleFileRecord.path.toAbsolutePath());
        } catch (Exception e) {
            LOG.error("Failed to delete rule with ID [{}] at path [{}].", id, configPath.toAbsolutePath(), e);
            dataUpToDate.set(false);
        }
    }

    public synchronized Collection<RuleDao> getRules() {
        this.loadData();
        return rules.values()
                .stream()
                .map(r -> r.ruleDao)
                .collect(Collectors.toList());
    }

    /**
     * A builder holding the lookup tables, caches, data adapters and pipeline groups of the file at
     * path, which the index does not hold, so that a rewrite of the file keeps them.
     */
    /** Deletes the file once nothing is left in it; else writes back what is left. */
    private void writeBackOrDelete(BundleProcessingContent remaining, Path path) throws IOException {
        if (remaining.equals(BundleProcessingContent.builder().build())) {
            Files.delete(path);
        } else {
            writer.writeBundleToDisk(remaining, path);
        }
    }

    private BundleProcessingContent.Builder fileContentBuilder(Path path) {
        final BundleProcessingContent fileContent = parser.parse(path.toFile());
        return BundleProcessingContent.builder()
                .lookupTables(fileContent.lookupTables())
                .lookupCaches(fileContent.lookupCaches())
                .lookupDataAdapters(fileContent.lookupDataAdapters())
                .pipelineGroups(fileContent.pipelineGroups());
    }

    /**
     * Returns a new mutable set of the pipelines indexed at path, without the one with excludedId.
     */
    private Set<PipelineDao> pipelinesAt(Path path, String excludedId) {
        return pipelines.values().stream()
                .filter(r -> r.path.equals(path) && !Objects.equals(r.id, excludedId))
                .map(r -> r.pipelineDao)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Returns a new mutable set of the rules indexed at path, without the one with excludedId.
     */
    private Set<RuleDao> rulesAt(Path path, String excludedId) {
        return rules.values().stream()
                .filter(r -> r.path.equals(path) && !Objects.equals(r.id, excludedId))
                .map(r -> r.ruleDao)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Filters, sorts and pages in memory. Each query term narrows the list further. Pages start at
     * 1, and page 0 or below acts as page 1: page 3 with perPage 20 skips 40. The total is the
     * filtered size before paging, and a negative perPage makes limit throw.
     */
    protected PaginatedList findPaginatedWithQueryAndSort(List fullList, Class c,
                                                        SearchQuery searchQuery,
                                                        String sortField,
                                                        String order,
                                                        int page,
                                                        int perPage) {
        List filtered = new ArrayList<>(fullList);
        for (Map.Entry<String, SearchQueryParser.FieldValue> query : searchQuery.getQueryMap().entries()) {
            filtered = genericStringFilterOnList(filtered, c, query.getKey(), query.getValue().getValue().toString());
        }
        // List.sort is stable, so items the comparator treats as equal keep their filtered order.
        filtered.sort(new DynamicComparator(sortField, order));
        final List finalList = (List)filtered.stream()
                .skip((long) perPage * Math.max(0, page - 1))
                .limit(perPage)
                .collect(Collectors.toList());
        return new PaginatedList(finalList, filtered.size(), page, perPage);
    }

    /**
     * Synchronized so that one thread rebuilds at a time. A missing directory returns without
     * clearing or setting the flag, so every call checks again.
     */
    private synchronized void loadData() {
        // If all the data is loaded properly and nothing has been modified, we should not reload it!
        if (Files.notExists(configPath) || dataUpToDate.get()) {
            return;
        }

        // Clear out all state variables before reloading from disk
        pipelines.clear();
        rules.clear();

        // Traverse a directory tree and insert individual elements into their buckets
        LOG.info("Reading bundle files from directory [{}].", configPath.toAbsolutePath());
        try {
            Files.walkFileTree(configPath.toRealPath(), new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    try {
                        if (!DevelopmentConfigDirectoryLoader.isFileValid(file)) {
                            return FileVisitResult.CONTINUE;
                        }

                        LOG.debug("Loading config from <{}>", file);
                        final BundleProcessingContent dto = parser.parse(file.toFile());

                        for (PipelineDao pipeline : dto.pipelines()) {
                            // As in the loader, the first file visited keeps the ID, and the rest
                            // of the offending file is dropped.
                            if (pipelines.containsKey(pipeline.id())) {
                                throw new IllegalArgumentException("Duplicate pipeline ID <" + pipeline.id() + "> at path " + file + "> and <" + pipelines.get(pipeline.id()).path + ">");
                            }
                            pipelines.put(pipeline.id(), new PipelineFileRecord(pipeline, file));
                        }
                        for (RuleDao rule : dto.rules()) {
                            if (rules.containsKey(rule.id())) {
                                throw new IllegalArgumentException("Duplicate rule ID <" + rule.id() + "> at paths <" + file + "> and <" + rules.get(rule.id()).path + ">");
                            }
                            rules.put(rule.id(), new RuleFileRecord(rule, file));
                        }

                        return FileVisitResult.CONTINUE;
                    } catch (Exception e) {
                        LOG.error("Failed to read file [{}]. Skipping.", file.getFileName(), e);
                        return FileVisitResult.CONTINUE;
                    }
                }
            });
        } catch (IOException e) {
            LOG.error("Failed to read directory [{}]. Skipping.", configPath.toAbsolutePath(), e);
        }
        // Set even after a failed walk, so a partial index is used until a save or delete fails.
        dataUpToDate.set(true);
    }

    /**
     * Keeps items whose String accessor contains value, ignoring case under Locale.ROOT: accessor
     * "title" with "Auth" matches "user_authentication". An unknown accessor returns the list
     * unchanged, and a failed invoke keeps the item. A non-String or null result throws out of the
     * stream.
     */
    @SuppressWarnings("unchecked")
    static <T> List<T> genericStringFilterOnList(List<T> list, Class<T> c, String accessor, String value) {
        Method m;
        try {
            // Right now, logic is constrained to looking at just string fields.
            m = c.getMethod(accessor);
            return list.stream().filter(item -> {
                try {
                    return ((String) m.invoke(item)).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
                } catch (IllegalAccessException | InvocationTargetException e1) {
                    LOG.error("Could not access method [{}] of class [{}] to filter. Leaving.", accessor, c.getName(), e1);
                    return true;
                }
            }).collect(Collectors.toList());
        } catch (NoSuchMethodException e) {
            LOG.error("Could not access method [{}] of class [{}] to filter. Leaving.", accessor, c.getName(), e);
            return list;
        }
    }

    /**
     * Pairs a pipeline with the file it was read from or written to.
     */
    private class PipelineFileRecord {
        // Original pipeline ID. If no ID in the input DAO, this will be set to the title
        private final String id;

        // A path to get possible access to the file on disk.
        private final Path path;

        // The dao which represents the underlying pipeline.
        private final PipelineDao pipelineDao;
        public PipelineFileRecord(PipelineDao pipelineDao, Path path) {
            this.id = pipelineDao.id();
            this.pipelineDao = pipelineDao;
            this.path = path;
        }
    }

    private class RuleFileRecord {
        // Original rule ID. If no ID in the input DAO, this will be set to the title
        private final String id;

        // A path to get possible access to the file on disk.
        private final Path path;

        // The dao which represents the underlying rule.
        private final RuleDao ruleDao;
        public RuleFileRecord(RuleDao ruleDao, Path path) {
            this.id = ruleDao.id();
            this.ruleDao = ruleDao;
            this.path = path;
        }
    }
    /**
     * Orders items by the String returned by the no-argument method named field, looked up on o1's
     * class. "desc" in any case reverses the order; anything else sorts ascending. Any exception,
     * such as an unknown method or a null value, returns 0, so those items count as equal.
     */
    public class DynamicComparator implements Comparator<Object> {
        private final String field;
        private final String order;

        public DynamicComparator(String field, String order) {
            this.field = field;
            this.order = order;
        }

        @Override
        @SuppressForbidden("Deliberate reflection usage")
        public int compare(Object o1, Object o2) {
            try {
                Method m = o1.getClass().getMethod(field);
                m.setAccessible(true);
                String s1 = (String)m.invoke(o1);
                String s2 = (String)m.invoke(o2);

                return order.equalsIgnoreCase("desc") ? s2.compareTo(s1) : s1.compareTo(s2);
            } catch (Exception e) {
                LOG.error("Could not compare types [{}] by field [{}]. Skipping.", o1.getClass(), field, e);
                return 0;
            }
        }
    }

}
