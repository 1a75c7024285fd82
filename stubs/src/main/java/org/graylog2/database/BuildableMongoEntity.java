// Stand-in for the host server's database API: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

/** A MongoEntity with a builder, so that a copy with another id can be made. */
public interface BuildableMongoEntity<T extends BuildableMongoEntity<T, B>, B extends BuildableMongoEntity.Builder<T, B>> extends MongoEntity {
    B toBuilder();

    interface Builder<T, B> {
        B id(String id);

        T build();
    }
}
