// Stand-in for the host server's user provisioning: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.shared.users.UserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;

/**
 * Stores the user an auth service describes (keyed by auth service id and uid) and then runs the
 * provisioner actions registered for the auth service's type.
 */
@Singleton
public class ProvisionerService {
    private static final Logger LOG = LoggerFactory.getLogger(ProvisionerService.class);

    private final MongoConnection mongoConnection;
    private final Map<String, ProvisionerAction.Factory<? extends ProvisionerAction>> actionFactories;

    @Inject
    public ProvisionerService(MongoConnection mongoConnection,
                              Map<String, ProvisionerAction.Factory<? extends ProvisionerAction>> actionFactories) {
        this.mongoConnection = mongoConnection;
        this.actionFactories = actionFactories;
    }

    public UserDetails.Builder newDetails(AuthServiceBackend backend) {
        return UserDetails.builder().authServiceType(backend.backendType()).authServiceId(backend.backendId());
    }

    public UserDetails provision(UserDetails userDetails) {
        final Document user = mongoConnection.getMongoDatabase().getCollection(UserService.COLLECTION_NAME).findOneAndUpdate(
                Filters.and(Filters.eq("auth_service_id", userDetails.authServiceId()),
                        Filters.eq("auth_service_uid", userDetails.base64AuthServiceUid())),
                Updates.combine(Updates.set("username", userDetails.username()),
                        Updates.set("full_name", userDetails.fullName()),
                        Updates.set("email", userDetails.email()),
                        Updates.set("external_user", userDetails.isExternal())),
                new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
        final UserDetails provisioned = userDetails.toBuilder().databaseId(user.getObjectId("_id").toHexString()).build();
        final ProvisionerAction.Factory<? extends ProvisionerAction> factory = actionFactories.get(userDetails.authServiceType());
        if (factory != null) {
            try {
                factory.create(userDetails.authServiceId()).provision(provisioned);
            } catch (ProvisionException e) {
                LOG.error("Provisioner action for <{}> failed", userDetails.authServiceType(), e);
            }
        }
        return provisioned;
    }
}
