/*
 * Sends one assistant request on behalf of a username and returns the parsed answer. Callers must
 * handle I/O, execution and retry failures.
 */
package org.zennoren.plugins.assistant;

import com.github.rholder.retry.RetryException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.zennoren.plugins.assistant.models.AssistantRequest;
import org.zennoren.plugins.assistant.models.AssistantResponse;

public interface AssistantService {
    AssistantResponse request(AssistantRequest<?> request, String username) throws IOException, ExecutionException, RetryException;
}
