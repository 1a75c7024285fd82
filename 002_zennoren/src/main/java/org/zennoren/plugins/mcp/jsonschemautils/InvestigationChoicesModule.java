/*
 * Schema generator module that adds database-backed choice lists to the JSON schema of the two
 * investigation tool parameter types. The override only acts on a String `status` accessor and an
 * Integer or int `priority` accessor in those types. Statuses come from the status service and
 * priorities from the priority service, and both are passed to addChoices. addChoices writes three
 * parallel arrays: enum, oneOf and x-choices. The services are queried each time the override
 * runs, so the choices reflect the database contents at schema generation time.
 */
package org.zennoren.plugins.mcp.jsonschemautils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.victools.jsonschema.generator.MethodScope;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.zennoren.plugins.mcp.tools.investigations.CreateInvestigationTool;
import org.zennoren.plugins.mcp.tools.investigations.ListInvestigationsTool;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.investigations.model.DBPriorityService;
import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.Status;
import org.graylog2.rest.models.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic enum/choices generator for Investigation parameters.
 * Supports: CreateInvestigationTool.Parameters, ListInvestigationsTool.Parameters
 */
public final class InvestigationChoicesModule implements com.github.victools.jsonschema.generator.Module {
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationChoicesModule.class);

    /**
     * Types whose accessors receive choice lists. isInvestigationParameterType also accepts a
     * class whose direct superclass or directly implemented interface is in this set.
     */
    private static final Set<Class<?>> INVESTIGATION_PARAMETER_TYPES = Set.of(
            CreateInvestigationTool.Parameters.class,
            ListInvestigationsTool.Parameters.class
    );

    private final DBStatusService dbStatusService;
    private final DBPriorityService dbPriorityService;
    private final ObjectMapper mapper;

    @Inject
    public InvestigationChoicesModule(ObjectMapper mapper,
                                      DBStatusService dbStatusService,
                                      DBPriorityService dbPriorityService) {
        LOG.debug("InvestigationChoicesModule initialized with target types: {}",
                INVESTIGATION_PARAMETER_TYPES.stream()
                        .map(Class::getSimpleName)
                        .toList());
        this.dbStatusService = dbStatusService;
        this.dbPriorityService = dbPriorityService;
        this.mapper = mapper;
    }

    @Override
    public void applyToConfigBuilder(SchemaGeneratorConfigBuilder builder) {
        // The override runs for each method scope the generator visits. node is that method's
        // schema object, and it is modified in place.
        builder.forMethods().withInstanceAttributeOverride((node, m, _ignored) -> {
            MethodScope method = m;
            String methodName = method.getName();
            Class<?> declaringClass = method.getDeclaringType().getErasedType();

            // Only enhance investigation parameter types
            if (!isInvestigationParameterType(declaringClass)) {
                return;
            }

            LOG.debug("Enhancing schema for method '{}' in {}",
                    methodName, declaringClass.getSimpleName());

            // Add status choices
            if ("status".equals(methodName) && method.getType().getErasedType() == String.class) {
                addStatusChoices(node);
            }

            // Add priority choices
            if ("priority".equals(methodName) &&
                    (method.getType().getErasedType() == Integer.class ||
                            method.getType().getErasedType() == int.class)) {
                addPriorityChoices(node);
            }
        });
    }

    private void addStatusChoices(com.fasterxml.jackson.databind.node.ObjectNode node) {
        // Only the statuses this single call returns become choices.
        List<Status> statusList = dbStatusService.findPaginated(
                "", 1, 1000, SortOrder.ASCENDING, "status", null).stream().toList();

        LOG.debug("Adding {} status choices to investigation parameter schema", statusList.size());

        // The status string serves as both the value and the title, so status enum values are JSON
        // strings.
        addChoices(node, statusList,
                Status::status, Status::status, Status::id);
    }

    private void addPriorityChoices(com.fasterxml.jackson.databind.node.ObjectNode node) {
        // The stream is closed by try-with-resources. The numeric priority is the value and its
        // text is the title, so priority enum values are JSON numbers.
        try (Stream<Priority> priorities = dbPriorityService.streamAllOrdered()) {
            List<Priority> priorityList = priorities.toList();

            LOG.debug("Adding {} priority choices to investigation parameter schema", priorityList.size());

            addChoices(node, priorityList,
                    Priority::priority, Priority::text, Priority::id);
        }
    }

    /**
     * Matching goes only one level up. A class whose grandparent class is
     * CreateInvestigationTool.Parameters is not matched, and neither is an interface inherited
     * through the superclass.
     */
    private boolean isInvestigationParameterType(Class<?> type) {
        // Check exact match first (most common case)
        if (INVESTIGATION_PARAMETER_TYPES.contains(type)) {
            return true;
        }

        // Check superclass hierarchy
        Class<?> superclass = type.getSuperclass();
        if (superclass != null && INVESTIGATION_PARAMETER_TYPES.contains(superclass)) {
            LOG.debug("Matched investigation type via superclass: {} extends {}",
                    type.getSimpleName(), superclass.getSimpleName());
            return true;
        }

        // Check interfaces
        for (Class<?> iface : type.getInterfaces()) {
            if (INVESTIGATION_PARAMETER_TYPES.contains(iface)) {
                LOG.debug("Matched investigation type via interface: {} implements {}",
                        type.getSimpleName(), iface.getSimpleName());
                return true;
            }
        }

        return false;
    }

    /**
     * One pass over items fills all three arrays in the same order, and all three use the same
     * typing rule for const: an Integer stays numeric and anything else becomes its toString().
     * For example, a priority 2 with text "Low" and id "a" yields enum [2], oneOf
     * [{const:2,title:"Low"}] and x-choices [{const:2,id:"a",title:"Low"}].
     */
    private <T> void addChoices(com.fasterxml.jackson.databind.node.ObjectNode schemaNode,
                                List<T> items,
                                Function<T, Object> valueFn,
                                Function<T, String> titleFn,
                                Function<T, String> idFn) {

        ArrayNode enumValues = mapper.createArrayNode();
        ArrayNode oneOf = mapper.createArrayNode();
        ArrayNode xChoices = mapper.createArrayNode();

        for (T item : items) {
            Object value = valueFn.apply(item);
            String title = titleFn.apply(item);
            String id = idFn.apply(item);

            // Add to enum
            if (value instanceof Integer intValue) {
                enumValues.add(intValue);
            } else {
                // A null value throws NullPointerException here.
                enumValues.add(value.toString());
            }

            // Add to oneOf with proper type handling
            ObjectNode oneOfItem = mapper.createObjectNode();
            if (value instanceof Integer intValue) {
                oneOfItem.put("const", intValue);
            } else {
                oneOfItem.put("const", value.toString());
            }
            oneOfItem.put("title", title);
            oneOf.add(oneOfItem);

            // Add to x-choices with IDs and proper types
            ObjectNode choice = mapper.createObjectNode();
            if (value instanceof Integer intValue) {
                choice.put("const", intValue);
            } else {
                choice.put("const", value.toString());
            }
            choice.put("id", id);
            choice.put("title", title);
            xChoices.add(choice);
        }

        // set() replaces any existing enum, oneOf or x-choices on the node. An empty items list
        // produces an empty enum, which under JSON Schema accepts no value at all.
        schemaNode.set("enum", enumValues);
        schemaNode.set("oneOf", oneOf);
        schemaNode.set("x-choices", xChoices);
    }
}
