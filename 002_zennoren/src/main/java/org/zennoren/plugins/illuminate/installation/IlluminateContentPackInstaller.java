/*
 * Drives the platform's content pack services for one pack id at a time. install runs a fixed
 * sequence: uninstall the installed revisions of that id, store the new pack, install it, then
 * pass the collected uninstallations to PreservedEntityService together with the new installation.
 * uninstallAllRevisions reuses the same uninstall step and then deletes the stored packs of that
 * id. Parsing a pack from JSON and checking its constraints are separate public calls that do not
 * touch the stores.
 */
package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graylog2.contentpacks.ContentPackInstallationPersistenceService;
import org.graylog2.contentpacks.ContentPackPersistenceService;
import org.graylog2.contentpacks.ContentPackService;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackUninstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.zennoren.security.shares.EntityShareRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the content packs of Spotlight packs. Installing a pack first removes every installed
 * revision of it, then installs the new one and carries the user's settings of the removed entities
 * over to the new ones. Removing a pack removes all its installed revisions and the stored pack.
 */
@Singleton
public class IlluminateContentPackInstaller {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateContentPackInstaller.class);

    private final ObjectMapper objectMapper;
    private final ContentPackService contentPackService;
    private final ContentPackPersistenceService contentPackPersistenceService;
    private final ContentPackInstallationPersistenceService installationPersistenceService;
    private final PreservedEntityService preservedEntityService;

    @Inject
    public IlluminateContentPackInstaller(ObjectMapper objectMapper,
                                          ContentPackService contentPackService,
                                          ContentPackPersistenceService contentPackPersistenceService,
                                          ContentPackInstallationPersistenceService installationPersistenceService,
                                          PreservedEntityService preservedEntityService) {
        this.objectMapper = objectMapper;
        this.contentPackService = contentPackService;
        this.contentPackPersistenceService = contentPackPersistenceService;
        this.installationPersistenceService = installationPersistenceService;
        this.preservedEntityService = preservedEntityService;
    }

    /**
     * Parses the stream as JSON into a ContentPackV1; malformed input surfaces as the IOException
     * thrown by Jackson.
     */
    public ContentPackV1 contentPackFromStream(InputStream inputStream) throws IOException {
        return objectMapper.readValue(inputStream, ContentPackV1.class);
    }

    public Set<Constraint> getUnmetConstraints(ContentPackV1 contentPack) {
        return contentPackService.checkConstraints(contentPack);
    }

    /**
     * The uninstall must run first because it produces the uninstallations that
     * handlePreservedFields needs and clears the old revisions' entities before the new one
     * creates its own. The pack is stored before installContentPack, which gets an empty parameter
     * map, so no parameter values are supplied.
     */
    public ContentPackInstallation install(ContentPackV1 contentPack, String comment, String user, EntityShareRequest shareRequest) {
        final List<ContentPackUninstallation> uninstallations = uninstallRevisions(contentPack.id());
        contentPackPersistenceService.insert(contentPack);
        final ContentPackInstallation installation = contentPackService.installContentPack(contentPack, Map.of(), comment, user, shareRequest);
        preservedEntityService.handlePreservedFields(installation, uninstallations);
        LOG.debug("Installed content pack {} revision {}", contentPack.id().id(), contentPack.revision());
        return installation;
    }

    /** Removes every installed revision of the pack, then the stored pack. */
    public void uninstallAllRevisions(String contentPackId) {
        // The uninstallations are dropped here, since no new installation follows to receive
        // preserved fields.
        final ModelId id = ModelId.of(contentPackId);
        uninstallRevisions(id);
        // Deleting comes last because uninstallRevisions looks up each installation's pack among
        // the stored packs.
        contentPackPersistenceService.deleteById(id);
    }

    /**
     * Matches each installation of the id to the stored pack of the same revision; if two stored
     * packs share a revision, the last one put in the map wins. An installation without a stored
     * pack is skipped with a warning and adds nothing. Example: stored revisions 1 and 2 with
     * installations of revisions 2 and 3 give one uninstallation (revision 2) and one warning
     * (revision 3).
     */
    private List<ContentPackUninstallation> uninstallRevisions(ModelId id) {
        final Map<Integer, ContentPackV1> revisions = new java.util.HashMap<>();
        contentPackPersistenceService.findAllById(id).forEach(pack -> revisions.put(pack.revision(), pack));
        final List<ContentPackUninstallation> uninstallations = new ArrayList<>();
        for (ContentPackInstallation installation : installationPersistenceService.findByContentPackId(id)) {
            final ContentPackV1 pack = revisions.get(installation.contentPackRevision());
            if (pack == null) {
                LOG.warn("Content pack {} revision {} is installed but not stored; skipping it.",
                        id.id(), installation.contentPackRevision());
                continue;
            }
            uninstallations.add(contentPackService.uninstallContentPack(pack, installation));
        }
        return uninstallations;
    }
}
