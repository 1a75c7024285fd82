// Stand-in for the host server's REST media types: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest;

import jakarta.ws.rs.core.MediaType;

public final class MoreMediaTypes {
    public static final String APPLICATION_JSON = MediaType.APPLICATION_JSON;
    public static final MediaType APPLICATION_JSON_TYPE = MediaType.APPLICATION_JSON_TYPE;
    public static final String APPLICATION_NDJSON = "application/x-ndjson";
    public static final MediaType APPLICATION_NDJSON_TYPE = MediaType.valueOf(APPLICATION_NDJSON);
    public static final String APPLICATION_NDGELF = "application/gelf+x-ndjson";
    public static final MediaType APPLICATION_NDGELF_TYPE = MediaType.valueOf(APPLICATION_NDGELF);
    public static final String TEXT_PLAIN = MediaType.TEXT_PLAIN;
    public static final MediaType TEXT_PLAIN_TYPE = MediaType.TEXT_PLAIN_TYPE;
    public static final String TEXT_CSV = "text/csv";
    public static final MediaType TEXT_CSV_TYPE = MediaType.valueOf(TEXT_CSV);
    public static final String APPLICATION_XLS = "application/vnd.ms-excel";
    public static final MediaType APPLICATION_XLS_TYPE = MediaType.valueOf(APPLICATION_XLS);

    private MoreMediaTypes() {
    }
}
