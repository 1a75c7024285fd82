// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.event;

import java.util.Map;

/** An event with what the event modifiers need to finish it, and the event it was made from, if any. */
public record EventWithContext(Event event, Map<String, Object> eventModifierState, java.util.Optional<Event> eventContext,
                               java.util.Optional<org.graylog2.plugin.Message> messageContext) {
    public EventWithContext {
        eventModifierState = eventModifierState == null ? Map.of() : Map.copyOf(eventModifierState);
        eventContext = eventContext == null ? java.util.Optional.empty() : eventContext;
        messageContext = messageContext == null ? java.util.Optional.empty() : messageContext;
    }

    public EventWithContext(Event event, Map<String, Object> eventModifierState, java.util.Optional<Event> eventContext) {
        this(event, eventModifierState, eventContext, java.util.Optional.empty());
    }

    /** The event made from a message (the message that matched a filter), which may be null. */
    public static EventWithContext create(Event event, org.graylog2.plugin.Message messageContext) {
        return new EventWithContext(event, Map.of(), java.util.Optional.empty(), java.util.Optional.ofNullable(messageContext));
    }

    public EventWithContext(Event event, Map<String, Object> eventModifierState) {
        this(event, eventModifierState, java.util.Optional.empty());
    }

    /** The event made from another event (a correlation's source event, which may be null). */
    public static EventWithContext create(Event event, Event eventContext) {
        return new EventWithContext(event, Map.of(), java.util.Optional.ofNullable(eventContext));
    }

    public static EventWithContext create(Event event) {
        return new EventWithContext(event, Map.of());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Event event;
        private Map<String, Object> eventModifierState = Map.of();

        public Builder event(Event event) {
            this.event = event;
            return this;
        }

        public Builder eventModifierState(Map<String, Object> eventModifierState) {
            this.eventModifierState = eventModifierState;
            return this;
        }

        public EventWithContext build() {
            if (event == null) {
                throw new IllegalStateException("Missing required properties: event");
            }
            return new EventWithContext(event, eventModifierState);
        }
    }
}
