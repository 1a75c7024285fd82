// Stand-in for the host server's database API: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

import jakarta.annotation.Nullable;

/** A document with an ObjectId (as hex string) under "_id"; null before the first insert. */
public interface MongoEntity {
    @Nullable
    String id();
}
