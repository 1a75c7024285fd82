/*
 * Holds constants only, and the private constructor prevents instances. Each key fixes both the
 * attribute name and its value type: string keys for names and ids, and a long key for the
 * document count.
 */
package org.zennoren.plugins.tracing;

import io.opentelemetry.api.common.AttributeKey;

/**
 * Names of the tracing span attributes the plug-ins set.
 */
public final class GraylogEnterpriseSemanticAttributes {
    public static final AttributeKey<String> ARCHIVE_INDEX_NAME = AttributeKey.stringKey("archive.index.name");
    public static final AttributeKey<Long> ARCHIVE_INDEX_DOCUMENT_COUNT = AttributeKey.longKey("archive.index.document_count");
    public static final AttributeKey<String> ARCHIVE_ARCHIVE_ID = AttributeKey.stringKey("archive.archive.id");
    public static final AttributeKey<String> ARCHIVE_BACKEND_ID = AttributeKey.stringKey("archive.backend.id");
    public static final AttributeKey<String> ARCHIVE_BACKEND_TITLE = AttributeKey.stringKey("archive.backend.title");

    private GraylogEnterpriseSemanticAttributes() {
    }
}
