/*
 * Stores and reads back each user's assistant exchanges. save records one request and its response
 * with a time, and both history forms return at most limit entries for a username.
 */
package org.zennoren.plugins.assistant;

import java.util.Date;
import java.util.List;

import org.zennoren.plugins.assistant.models.AssistantHistory;
import org.zennoren.plugins.assistant.models.AssistantRequest;
import org.zennoren.plugins.assistant.models.AssistantResponse;

public interface AssistantHistoryService {
    List<AssistantHistory> history(String username, int limit);

    List<AssistantHistory> history(String username, int limit, Date lastDate);

    void save(AssistantRequest<?> request, AssistantResponse response, String username, Date timestamp);
}
