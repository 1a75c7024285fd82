// Stand-in for the host server's failure processing: the server that loads the plug-ins is not part of this project.
package org.zennoren.failure;

import org.joda.time.DateTime;

import java.util.Map;

/** One message that failed: what failed, why, when, and the message's fields as they were. */
public record Failure(FailureType failureType,
                      String failureCause,
                      String message,
                      String failureDetails,
                      DateTime failureTimestamp,
                      String messageId,
                      Map<String, Object> failedMessage,
                      String targetIndex) {
}
