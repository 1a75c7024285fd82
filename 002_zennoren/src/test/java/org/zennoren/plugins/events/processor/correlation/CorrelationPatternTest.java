/*
 * Builds the correlation processor's Siddhi app with SiddhiAppBuilder and runs it on hand-made
 * source events. run sends each Source to the Input stream, then a single event to the Watermark
 * stream, and collects the "id" field of every Output event. The cases show that rules match only
 * in their order and within the search window, and only for events with the key of the first
 * event. An occurrence count needs that many same-key events. A NOT_FOR rule emits the first
 * rule's event when no matching event follows within its period.
 */
package org.zennoren.plugins.events.processor.correlation;

import org.joda.time.Period;
import org.junit.jupiter.api.Test;
import org.wso2.siddhi.core.SiddhiAppRuntime;
import org.wso2.siddhi.core.SiddhiManager;
import org.wso2.siddhi.core.event.Event;
import org.wso2.siddhi.core.stream.input.InputHandler;
import org.wso2.siddhi.core.stream.output.StreamCallback;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The Siddhi app that the correlation processor builds from a definition, run over source events
 * made here: which sequences of events of the source definitions become a correlation event.
 */
class CorrelationPatternTest {
    private static final String LOGIN = "login-definition";
    private static final String EXFIL = "exfiltration-definition";
    /**
     * Base event time in epoch milliseconds; each source and watermark time is an offset from it.
     */
    private static final long T0 = 1_700_000_000_000L;

    record Definition(String id, String title, String description, long priority, EventProcessorConfig config) implements EventDefinition {
    }

    /** A source event as the processor feeds it: time, id, index, event JSON, its definition and its key. */
    record Source(long time, String id, String definitionId, String key) {
    }

    /**
     * Both source definitions are always declared; only the window and the rules change between
     * cases.
     */
    private static CorrelationEventProcessorConfig config(long searchWithinMs, CorrelationRule... rules) {
        return CorrelationEventProcessorConfig.builder()
                .sources(List.of(CorrelationSource.create("Login", "aggregation-v1", LOGIN),
                        CorrelationSource.create("Exfiltration", "aggregation-v1", EXFIL)))
                .searchWithinMs(searchWithinMs)
                .executeEveryMs(60_000)
                .rules(List.of(rules))
                .build();
    }

    /**
     * A plain rule on one source definition, with no occurrence count or period.
     */
    private static CorrelationRule rule(String definitionId) {
        return CorrelationRule.create(definitionId + "-rule", null, definitionId, null, null);
    }

    /** The ids of the source events that the correlation events of a run point at. */
    private static List<String> run(CorrelationEventProcessorConfig config, long watermark, Source... sources) throws InterruptedException {
        // Each run builds the app anew from a fixed definition, passing an empty set as the second
        // argument.
        final String app = SiddhiAppBuilder.build(new Definition("correlation-1", "Correlation", "", 2, config), Set.of());
        final SiddhiManager manager = new SiddhiManager();
        final List<String> emitted = new ArrayList<>();
        try {
            final SiddhiAppRuntime runtime = manager.createSiddhiAppRuntime(app);
            // The callback is registered before start, so no Output event is missed. It reads the
            // id at the position SiddhiAppBuilder reports for that field.
            runtime.addCallback("Output", new StreamCallback() {
                @Override
                public void receive(Event[] events) {
                    Arrays.stream(events).forEach(e -> emitted.add((String) e.getData(SiddhiAppBuilder.getOutputField("id"))));
                }
            });
            // The runtime must be started before input handlers accept events.
            runtime.start();
            final InputHandler input = runtime.getInputHandler("Input");
            for (Source source : sources) {
                // The event time is both the Siddhi timestamp and the first field. The index name
                // and the empty JSON are fixed; only id, definition and key vary.
                input.send(source.time(), new Object[]{source.time(), source.id(), "gl-events_0", "{}", source.definitionId(), source.key()});
            }
            // Sent after all sources, with a timestamp later than any of them in every case. It
            // advances the app's time, which the not-for case relies on to see its period expire.
            runtime.getInputHandler("Watermark").send(watermark, new Object[]{"watermark"});
        } finally {
            // Shutdown runs in finally, so the runtime is released even when sending throws.
            manager.shutdown();
        }
        return emitted;
    }

    @Test
    void theRulesMatchOnlyInTheirOrder() throws Exception {
        final CorrelationEventProcessorConfig loginThenExfil = config(300_000, rule(LOGIN), rule(EXFIL));

        // x1 comes 10 seconds after l1, well inside 300 seconds. Only the last rule's event, x1,
        // is reported.
        assertThat(run(loginThenExfil, T0 + 60_000,
                new Source(T0, "l1", LOGIN, "alice"),
                new Source(T0 + 10_000, "x1", EXFIL, "alice")))
                .as("the event of the last rule gives the correlation event")
                .containsExactly("x1");
        // The same two events in reverse order match nothing.
        assertThat(run(loginThenExfil, T0 + 60_000,
                new Source(T0, "x1", EXFIL, "alice"),
                new Source(T0 + 10_000, "l1", LOGIN, "alice")))
                .isEmpty();
    }

    @Test
    void theWholeSequenceMustFallWithinTheSearchWindow() throws Exception {
        final CorrelationEventProcessorConfig withinAMinute = config(60_000, rule(LOGIN), rule(EXFIL));

        // 59_000 ms fits the 60_000 ms window.
        assertThat(run(withinAMinute, T0 + 120_000,
                new Source(T0, "l1", LOGIN, "alice"),
                new Source(T0 + 59_000, "x1", EXFIL, "alice")))
                .containsExactly("x1");
        // 61_000 ms exceeds the 60_000 ms window, so no event is emitted even though the order is
        // right.
        assertThat(run(withinAMinute, T0 + 120_000,
                new Source(T0, "l1", LOGIN, "alice"),
                new Source(T0 + 61_000, "x1", EXFIL, "alice")))
                .isEmpty();
    }

    @Test
    void laterRulesMatchOnlyEventsWithTheKeyOfTheFirstEvent() throws Exception {
        final CorrelationEventProcessorConfig loginThenExfil = config(300_000, rule(LOGIN), rule(EXFIL));

        // The key of the first event is alice, so bob's exfiltration is skipped and the later
        // x-alice completes the match.
        assertThat(run(loginThenExfil, T0 + 60_000,
                new Source(T0, "l1", LOGIN, "alice"),
                new Source(T0 + 1_000, "x-bob", EXFIL, "bob"),
                new Source(T0 + 2_000, "x-alice", EXFIL, "alice")))
                .containsExactly("x-alice");
    }

    @Test
    void anOccurrenceCountNeedsThatManyEventsOfTheRule() throws Exception {
        final CorrelationEventProcessorConfig threeLoginsThenExfil = config(300_000,
                CorrelationRule.create("r1", null, LOGIN, 3, null), rule(EXFIL));

        // Only two logins before the exfiltration, one short of the three required.
        assertThat(run(threeLoginsThenExfil, T0 + 60_000,
                new Source(T0, "l1", LOGIN, "alice"),
                new Source(T0 + 1_000, "l2", LOGIN, "alice"),
                new Source(T0 + 3_000, "x1", EXFIL, "alice")))
                .isEmpty();
        // A third login makes the count, and x1 then completes the sequence.
        assertThat(run(threeLoginsThenExfil, T0 + 60_000,
                new Source(T0, "l1", LOGIN, "alice"),
                new Source(T0 + 1_000, "l2", LOGIN, "alice"),
                new Source(T0 + 2_000, "l3", LOGIN, "alice"),
                new Source(T0 + 3_000, "x1", EXFIL, "alice")))
                .containsExactly("x1");
    }

    @Test
    void theRepeatsOfTheFirstRuleMustShareItsKey() throws Exception {
        final CorrelationEventProcessorConfig threeLoginsThenExfil = config(300_000,
                CorrelationRule.create("r1", null, LOGIN, 3, null), rule(EXFIL));

        // Three logins, but with three different keys, do not count as three for alice.
        assertThat(run(threeLoginsThenExfil, T0 + 60_000,
                new Source(T0, "l1", LOGIN, "alice"),
                new Source(T0 + 1_000, "l2", LOGIN, "bob"),
                new Source(T0 + 2_000, "l3", LOGIN, "carol"),
                new Source(T0 + 3_000, "x1", EXFIL, "alice")))
                .isEmpty();
    }

    @Test
    void aNotForRuleEmitsOnlyWhenNoSuchEventFollowsWithinItsPeriod() throws Exception {
        final CorrelationEventProcessorConfig loginWithoutExfil = config(300_000,
                rule(LOGIN), CorrelationRule.create("r2", CorrelationRule.StateLogic.NOT_FOR, EXFIL, null, Period.minutes(1)));

        // No exfiltration follows within one minute, and the watermark at 120 seconds is past the
        // period. The event reported is the login itself, l1.
        assertThat(run(loginWithoutExfil, T0 + 120_000,
                new Source(T0, "l1", LOGIN, "alice")))
                .containsExactly("l1");
        // An exfiltration 30 seconds after the login falls inside the one-minute period and
        // suppresses the output.
        assertThat(run(loginWithoutExfil, T0 + 120_000,
                new Source(T0, "l1", LOGIN, "alice"),
                new Source(T0 + 30_000, "x1", EXFIL, "alice")))
                .isEmpty();
    }
}
