// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

/** Takes what an event processor made in a run. */
@FunctionalInterface
public interface EventConsumer<T> {
    void accept(T value) throws EventProcessorException;
}
