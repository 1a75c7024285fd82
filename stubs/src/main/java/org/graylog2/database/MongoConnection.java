// Stand-in for the host server's MongoDB connection: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;

/**
 * The connection to MongoDB. With no URI an in-process server (memory backend) is started on
 * 127.0.0.1 on a free port, and the real driver talks to it.
 */
public class MongoConnection implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(MongoConnection.class);
    private static final String DEFAULT_DATABASE = "host";

    private final MongoServer server;
    private final MongoClient client;
    private final String databaseName;

    public MongoConnection(String uri) {
        if (uri == null || uri.isBlank()) {
            server = new MongoServer(new MemoryBackend());
            server.bind("127.0.0.1", 0);
            final InetSocketAddress address = server.getLocalAddress();
            uri = "mongodb://127.0.0.1:" + address.getPort() + "/" + DEFAULT_DATABASE;
            LOG.info("Started in-process MongoDB server on {}", uri);
        } else {
            server = null;
        }
        final MongoClientURI clientUri = new MongoClientURI(uri);
        this.databaseName = clientUri.getDatabase() == null ? DEFAULT_DATABASE : clientUri.getDatabase();
        this.client = new MongoClient(clientUri);
    }

    public MongoDatabase getMongoDatabase() {
        return client.getDatabase(databaseName);
    }

    /** The legacy API that mongojack's JacksonDBCollection works with. */
    @SuppressWarnings("deprecation")
    public DB getDatabase() {
        return client.getDB(databaseName);
    }

    @Override
    public void close() {
        client.close();
        if (server != null) {
            server.shutdownNow();
        }
    }
}
