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
}
