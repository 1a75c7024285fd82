/*
 * Runs a Sigma correlation rule as an event processor by adapting its config and parameters to the
 * shared correlation utilities and delegating the work to them. The constructor rewrites the event
 * definition so the rule's group-by fields, mapped to their target names, join the key and field
 * specs. It hands that definition, with the converted config, to a CorrelationEventProcessorUtils
 * it keeps. Each createEvents call looks up the Sigma rule, converts the run parameters and lets
 * the utilities search and emit events, while a decorator adds the rule's fields to each one.
 * Source message lookup goes straight to the same utilities.
 */
package org.zennoren.plugins.securityapp.sigma.processor.correlation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.fields.EventFieldSpec;
import org.zennoren.events.fields.FieldValueType;
import org.zennoren.events.fields.providers.TemplateFieldValueProvider;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.DBEventProcessorStateService;
import org.zennoren.events.processor.EventConsumer;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessor;
import org.zennoren.events.processor.EventProcessorDependencyCheck;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.events.search.MoreSearch;
import org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessorParameters;
import org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessorUtils;
import org.zennoren.plugins.events.processor.correlation.EventDeduplicationService;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.sigma.SigmaFieldMapper;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessor;
import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigmaCorrelationEventProcessor implements EventProcessor {

    private final EventDefinition eventDefinition;
    private final SigmaCorrelationEventProcessorConfig config;
    private final DBSigmaRuleService dbSigmaRuleService;
    private final SigmaFieldMapper sigmaFieldMapper;
    private final CorrelationEventProcessorUtils correlationUtils;
    private static final Logger LOG = LoggerFactory.getLogger(SigmaCorrelationEventProcessor.class);

    public interface Factory extends EventProcessor.Factory<SigmaCorrelationEventProcessor> {
        @Override
        SigmaCorrelationEventProcessor create(EventDefinition eventDefinition);
    }

    @Inject
    public SigmaCorrelationEventProcessor(@Assisted EventDefinition eventDefinition,
                                        MoreSearch moreSearch,
                                        SecurityLicenseChecker licenseCheck,
                                        DBEventProcessorStateService stateService,
                                        EventProcessorDependencyCheck dependencyCheck,
                                        EventDeduplicationService eventDeduplicationService,
                                        ObjectMapper objectMapper,
                                        MongoConnection mongoConnection,
                                        Messages messages,
                                        DBEventDefinitionService eventDefinitionService,
                                        DBSigmaRuleService dbSigmaRuleService,
                                        SigmaFieldMapper sigmaFieldMapper) {
        this.eventDefinition = eventDefinition;
        // The cast throws ClassCastException if the definition's config is of another type, so
        // this processor works only with definitions whose config is a
        // SigmaCorrelationEventProcessorConfig.
        this.config = (SigmaCorrelationEventProcessorConfig) eventDefinition.config();
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.sigmaFieldMapper = sigmaFieldMapper;
        // The utilities get the mapped definition, not the one passed in, so the events they
        // create carry the group-by keys and fields added by mappedEventDefinition.
        this.correlationUtils = new CorrelationEventProcessorUtils(
                mappedEventDefinition(eventDefinition),
                config.convertConfig(),
                moreSearch,
                licenseCheck,
                stateService,
                dependencyCheck,
                eventDeduplicationService,
                objectMapper,
                mongoConnection,
                messages,
                eventDefinitionService,
                sigmaFieldMapper);
    }

    @Override
    public void createEvents(EventFactory eventFactory, EventProcessorParameters processorParameters,
                             EventConsumer<List<EventWithContext>> eventsConsumer) throws EventProcessorException {
        final SigmaCorrelationEventProcessorParameters parameters = (SigmaCorrelationEventProcessorParameters) processorParameters;
        // The rule is read on every run rather than once at construction; if the id no longer
        // resolves, the run stops with a precondition exception naming the id.
        final SigmaRuleDto ruleDto = dbSigmaRuleService.get(config.sigmaRuleId())
                .orElseThrow(() -> new EventProcessorPreconditionException(StringUtils.f("Failed to look up corresponding sigma rule [%s],", config.sigmaRuleId()), eventDefinition));
        LOG.debug("Creating Sigma correlation events for definition=[{}/{}] config={} parameters={}",
                eventDefinition.title(), eventDefinition.id(), config, parameters);
        // The decorator captures this run's parsed rule, and the utilities apply it to each event
        // they create.
        final Consumer<Event> eventDecorator = event -> SigmaEventProcessor.addSigmaFieldsToEvent(ruleDto.parsedRule(), event);
        correlationUtils.createEvents(eventFactory, convertParameters(parameters), eventsConsumer, eventDecorator);
    }

    @Override
    public void sourceMessagesForEvent(Event event, Consumer<List<MessageSummary>> messageConsumer, long limit) throws EventProcessorException {
        correlationUtils.sourceMessagesForEvent(event, messageConsumer, limit);
    }

    /**
     * Adds the mapped Sigma group-by fields to the given event definition.
     *
     * @param eventDefinition the event definition to preprocess
     * @return the event definition with mapped key and field specs
     */
    @Override
    public EventDefinition preprocessEventDefinition(EventDefinition eventDefinition) {
        // Uses the same mapping the constructor applies, so the stored definition and the one used
        // for searching get the same keys and field specs.
        return mappedEventDefinition(eventDefinition);
    }

    // Maps the Sigma group-by fields to their target fields and appends them to the key spec and field spec.
    private EventDefinition mappedEventDefinition(final EventDefinition eventDefinition) {
        // Maps the config's group-by fields in the set's iteration order, which therefore decides
        // the order in which the new keys are appended.
        final ImmutableList<String> mappedGroupByFields = ImmutableList.copyOf(config.groupBy().stream()
                .map(sigmaFieldMapper::getSingleMappedField)
                .toList());
        // Casts to EventDefinitionDto to reach toBuilder(); existing keys come first and mapped
        // fields are appended after them. Guava's ImmutableMap builder rejects duplicate keys at
        // build(), so a mapped field that already has a field spec in the definition makes the
        // build fail with IllegalArgumentException.
        return ((EventDefinitionDto) eventDefinition).toBuilder()
                .keySpec(ImmutableList.<String>builder()
                        .addAll(eventDefinition.keySpec())
                        .addAll(mappedGroupByFields)
                        .build())
                .fieldSpec(ImmutableMap.<String, EventFieldSpec>builder()
                        .putAll(eventDefinition.fieldSpec())
                        .putAll(groupByFieldsToFieldSpec(mappedGroupByFields))
                        .build())
                .build();
    }

    // Builds a string field spec for each group-by field, filled from the same field of the source message.
    private ImmutableMap<String, EventFieldSpec> groupByFieldsToFieldSpec(List<String> groupByFields) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two group-by fields
        // that map to the same target field make this fail. For example, a mapped field "host"
        // gets a string spec whose template "${source.host}" reads the same field from the source
        // message, with values required.
        return ImmutableMap.copyOf(groupByFields.stream().collect(Collectors.toMap(
                groupByField -> groupByField,
                groupByField -> EventFieldSpec.builder()
                        .dataType(FieldValueType.STRING)
                        .providers(List.of(TemplateFieldValueProvider.Config.builder()
                                .template("${source." + groupByField + "}")
                                .requireValues(true)
                                .build()))
                        .build()
        )));
    }

    /**
     * Carries over only batch size and time range; the type string of the Sigma parameters is not
     * passed to the correlation utilities.
     */
    private CorrelationEventProcessorParameters convertParameters(SigmaCorrelationEventProcessorParameters parameters) {
        return CorrelationEventProcessorParameters.builder()
                .batchSize(parameters.batchSize())
                .timerange(parameters.timerange())
                .build();
    }
}
