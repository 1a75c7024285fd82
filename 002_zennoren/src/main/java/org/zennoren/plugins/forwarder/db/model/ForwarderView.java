package org.zennoren.plugins.forwarder.db.model;

/**
 * Jackson views of ForwarderDto: HttpView is what the REST API shows, DBView adds what is only
 * stored (the metrics).
 */
public class ForwarderView {
    public static class HttpView {
    }

    public static class DBView extends HttpView {
    }
}
