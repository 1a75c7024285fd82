/*
 * Works through each enabled spotlight pack of the active bundle that names a content pack. It
 * looks up every installation of that content pack and loads the user recorded as its creator.
 * That user is then ensured the own capability on each entity the installation lists. Without an
 * active bundle it returns at once, and no completion is recorded.
 */
package org.zennoren.plugins.illuminate.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;
import org.graylog2.contentpacks.ContentPackInstallationPersistenceService;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entities that the content packs of enabled spotlight packs made had no owner. The user who
 * installed each content pack becomes the owner of the entities that its installation made; an
 * installation by a user who no longer exists is skipped.
 */
public class V20251218150000_AddIlluminateSpotlightOwners extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20251218150000_AddIlluminateSpotlightOwners.class);

    private final BundleService bundleService;
    private final ContentPackInstallationPersistenceService installationService;
    private final UserService userService;
    private final DBGrantService grantService;

    @Inject
    public V20251218150000_AddIlluminateSpotlightOwners(BundleService bundleService,
                                                        ContentPackInstallationPersistenceService installationService,
                                                        UserService userService,
                                                        DBGrantService grantService) {
        this.bundleService = bundleService;
        this.installationService = installationService;
        this.userService = userService;
        this.grantService = grantService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-12-18T15:00:00Z");
    }

    @Override
    public void upgrade() {
        final Optional<BundleRecord> activeBundle = bundleService.getActiveBundle();
        if (activeBundle.isEmpty()) {
            return;
        }
        for (SpotlightPackRecord pack : activeBundle.get().spotlightPacks()) {
            // Disabled packs are skipped, and so are packs with no content pack id, since there is
            // no installation to look up for them.
            if (!pack.enabled() || pack.contentPackId() == null) {
                continue;
            }
            for (ContentPackInstallation installation : installationService.findByContentPackId(ModelId.of(pack.contentPackId()))) {
                // A null creator skips the load call and is handled like a user who no longer
                // exists.
                final User owner = installation.createdBy() == null ? null : userService.load(installation.createdBy());
                if (owner == null) {
                    // The warning names the creator id as stored, which may be null.
                    LOG.warn("The installer <{}> of spotlight pack <{}> does not exist; its entities keep no owner",
                            installation.createdBy(), pack.packId());
                    continue;
                }
                // Each target GRN is built from the entity's type name and id, and the grantee is
                // the user's GRN. The user's own name is passed as the last argument of ensure.
                installation.entities().forEach(entity -> grantService.ensure(GRNTypes.USER.toGRN(owner.getId()), Capability.OWN,
                        GRNType.create(entity.type().name()).toGRN(entity.id().id()), owner.getName()));
            }
        }
    }
}
