// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.event;

import java.util.Map;

/** An event with what the event modifiers need to finish it. */
public record EventWithContext(Event event, Map<String, Object> eventModifierState) {
    public EventWithContext {
        eventModifierState = eventModifierState == null ? Map.of() : Map.copyOf(eventModifierState);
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
