// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackUninstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.constraints.GraylogVersionConstraint;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.Version;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.security.shares.EntityShareRequest;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Installs and removes content packs. The host example has no entity facades, so an installation
 * makes no entities: it records that the revision is installed, and removing it deletes the record.
 */
@Singleton
public class ContentPackService {
    private final ContentPackInstallationPersistenceService installations;

    @Inject
    public ContentPackService(ContentPackInstallationPersistenceService installations) {
        this.installations = installations;
    }

    public ContentPackInstallation installContentPack(ContentPackV1 contentPack,
                                                      Map<String, ValueReference> parameters,
                                                      String comment,
                                                      String user,
                                                      EntityShareRequest shareRequest) {
        return installations.insert(new ContentPackInstallation(null, contentPack.id(), contentPack.revision(),
                Set.of(), comment, DateTime.now(DateTimeZone.UTC), user));
    }

    public ContentPackUninstallation uninstallContentPack(ContentPackV1 contentPack, ContentPackInstallation installation) {
        installations.deleteById(installation.id());
        return new ContentPackUninstallation(installation.entities(), Map.of());
    }

    /**
     * The constraints of the pack that this server does not meet: server version ranges that the
     * running version is outside of. Plug-in constraints count as met, as every plug-in of this
     * project is loaded.
     */
    public Set<Constraint> checkConstraints(ContentPackV1 contentPack) {
        final Set<Constraint> unmet = new LinkedHashSet<>();
        if (contentPack.constraints() != null) {
            for (Constraint constraint : contentPack.constraints()) {
                if (constraint instanceof GraylogVersionConstraint serverVersion
                        && !Version.CURRENT_CLASSPATH.getVersion().satisfies(serverVersion.version())) {
                    unmet.add(constraint);
                }
            }
        }
        return unmet;
    }
}
