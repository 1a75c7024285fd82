// Stand-in for the host server's failure processing: the server that loads the plug-ins is not part of this project.
package org.zennoren.failure;

import java.util.List;

/** Failures of one type that the host hands to the failure handlers together. */
public record FailureBatch(FailureType failureType, List<Failure> failures) {
}
