// Stand-in for the host server's database API: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.graylog2.database.utils.MongoUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/** Gives collections whose documents are mapped with Jackson (see MongoJacksonCodec). */
@Singleton
public class MongoCollections {
    private final MongoConnection mongoConnection;
    private final ObjectMapper mongoObjectMapper;

    @Inject
    public MongoCollections(ObjectMapper objectMapper, MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
        this.mongoObjectMapper = MongoJacksonCodec.mongoObjectMapper(objectMapper);
    }

    public <T> MongoCollection<T> collection(String collectionName, Class<T> valueType) {
        // the document class first, then the driver's codecs, then Jackson for values in filters the driver has no codec for
        final CodecRegistry codecs = CodecRegistries.fromRegistries(
                CodecRegistries.fromCodecs(new MongoJacksonCodec<>(valueType, mongoObjectMapper)),
                mongoConnection.getMongoDatabase().getCodecRegistry(),
                CodecRegistries.fromProviders(new CodecProvider() {
                    @Override
                    public <V> Codec<V> get(Class<V> clazz, CodecRegistry registry) {
                        return new MongoJacksonCodec<>(clazz, mongoObjectMapper);
                    }
                }));
        return wrap(mongoConnection.getMongoDatabase().getCollection(collectionName, valueType).withCodecRegistry(codecs));
    }

    public <T> MongoCollection<T> nonEntityCollection(String collectionName, Class<T> valueType) {
        // In this stub it is the same as collection, which takes any class here, while the
        // server's collection takes only MongoEntity types and this method serves the others.
        return collection(collectionName, valueType);
    }

    public <T extends MongoEntity> MongoUtils<T> utils(MongoCollection<T> collection) {
        return new MongoUtils<>(collection);
    }

    /** The same helpers for a collection held as the driver's type. */
    public <T extends MongoEntity> MongoUtils<T> utils(com.mongodb.client.MongoCollection<T> collection) {
        return new MongoUtils<>(collection instanceof MongoCollection<T> own ? own : wrap(collection));
    }

    public <T extends MongoEntity & org.graylog2.database.entities.ScopedEntity> org.graylog2.database.utils.ScopedEntityMongoUtils<T> scopedEntityUtils(
            com.mongodb.client.MongoCollection<T> collection, org.graylog2.database.entities.EntityScopeService entityScopeService) {
        return new org.graylog2.database.utils.ScopedEntityMongoUtils<>(collection, entityScopeService);
    }

    public <T extends MongoEntity> org.graylog2.database.pagination.MongoPaginationHelper<T> paginationHelper(MongoCollection<T> collection) {
        return new org.graylog2.database.pagination.MongoPaginationHelper<>(collection);
    }

    /** Every call goes to the driver's collection. */
    @SuppressWarnings("unchecked")
    private static <T> MongoCollection<T> wrap(com.mongodb.client.MongoCollection<T> delegate) {
        return (MongoCollection<T>) Proxy.newProxyInstance(MongoCollection.class.getClassLoader(),
                new Class<?>[]{MongoCollection.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> proxy == args[0];
                            case "hashCode" -> System.identityHashCode(proxy);
                            default -> "MongoCollection(" + delegate.getNamespace() + ")";
                        };
                    }
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
