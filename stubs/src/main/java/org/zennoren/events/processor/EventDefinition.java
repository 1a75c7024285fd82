// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

/** A definition of events as an event processor sees it: its id, title and processor config. */
public interface EventDefinition {
    String id();

    String title();

    String description();

    long priority();

    EventProcessorConfig config();

    /** The fields whose values make up the key of the events; none by default. */
    default java.util.List<String> keySpec() {
        return java.util.List.of();
    }

    /** How each custom field of the events is filled; none by default. */
    default java.util.Map<String, org.zennoren.events.fields.EventFieldSpec> fieldSpec() {
        return java.util.Map.of();
    }

    /** Whether the definition's processor is scheduled to run. */
    enum State {
        ENABLED, DISABLED
    }
}
