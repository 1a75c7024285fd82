package org.zennoren.enterprise.integrations.mimecast.external.model;

/** What a Mimecast API 1.0 client signs its requests with, and the base URL it sends them to. */
public record MimecastConfigRequest(String baseUrl, String accessKey, String secretKey, String appId, String appKey) {
}
