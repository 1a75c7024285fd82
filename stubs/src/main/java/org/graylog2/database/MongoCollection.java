// Stand-in for the host server's database API: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

/** A driver collection whose documents are mapped with the host's Jackson ObjectMapper (see MongoCollections). */
public interface MongoCollection<T> extends com.mongodb.client.MongoCollection<T> {
}
