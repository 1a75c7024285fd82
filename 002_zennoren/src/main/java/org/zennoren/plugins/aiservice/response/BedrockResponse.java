/*
 * Decoded reply of the deprecated Llama 3 call in AIProxyClient.
 */
package org.zennoren.plugins.aiservice.response;

public record BedrockResponse(String generation,
                              Integer promptTokenCount,
                              Integer generationTokenCount,
                              String stopReason) {
}
