// Stand-in for the host server's failure processing: the server that loads the plug-ins is not part of this project.
package org.zennoren.failure;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes the failures that inputs report and keeps them for whoever looks at failures. */
@Singleton
public class FailureSubmissionService {
    private final List<InputFailure> inputFailures = new CopyOnWriteArrayList<>();

    public boolean submitInputFailure(InputFailure failure) {
        return inputFailures.add(failure);
    }

    public List<InputFailure> inputFailures() {
        return List.copyOf(inputFailures);
    }

    /** The failure handlers that plug-ins register; none when no plug-in registers one. */
    private java.util.Set<FailureHandler> failureHandlers = java.util.Set.of();

    @com.google.inject.Inject(optional = true)
    void setFailureHandlers(java.util.Set<FailureHandler> failureHandlers) {
        this.failureHandlers = failureHandlers;
    }

    /** Hands the batch to every enabled handler that supports it; gives how many took it. */
    public int submit(FailureBatch failureBatch) {
        int handled = 0;
        for (FailureHandler handler : failureHandlers) {
            if (handler.supports(failureBatch) && handler.isEnabled()) {
                handler.handle(failureBatch);
                handled++;
            }
        }
        return handled;
    }
}
