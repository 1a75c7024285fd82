// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

/** A definition of events as an event processor sees it: its id, title and processor config. */
public interface EventDefinition {
    String id();

    String title();

    String description();

    long priority();

    EventProcessorConfig config();
}
