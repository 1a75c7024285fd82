/*
 * Installs and removes the security dashboards held in a bundled content pack. installViews reads
 * the JSON pack and treats every entity in it as a view. For each one, the view's search is saved
 * first, because the view DTO must carry the search id that saving returns. The DTO is built from
 * the converted view states plus that search id, wrapped in a SecurityView that keeps the pack's
 * entity id, and stored. uninstallViews works in reverse over all stored security views: it
 * deletes each view's search, then the view itself.
 */
package org.zennoren.plugins.securityapp.dashboards;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.ViewEntity;
import org.graylog2.contentpacks.model.entities.ViewStateEntity;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityViewInstallationManager {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityViewInstallationManager.class);

    /**
     * Class.getResource resolves this relative name against the package of SecurityViewResolver,
     * not this class.
     */
    protected static final String GRAYLOG_SECURITY_CONTENT_PACK_FILENAME = "content-pack-graylog-security-v1.json";

    private final SecurityViewDBService dbViewService;
    private final SearchDbService searchDbService;
    private final ObjectMapper objectMapper;

    @Inject
    public SecurityViewInstallationManager(SecurityViewDBService dbViewService, SearchDbService searchDbService, ObjectMapper objectMapper) {
        this.dbViewService = dbViewService;
        this.searchDbService = searchDbService;
        this.objectMapper = objectMapper;
    }

    protected void installViews() {
        final ContentPackV1 contentPack = readContentPack();
        LOG.debug("Preparing to install [{}] views.", contentPack.entities().size());
        // Entities are not filtered by type, so the pack is expected to hold only views.
        contentPack.entities().forEach(node -> installView(objectMapper.convertValue(node, EntityV1.class)));
        LOG.debug("View installation complete.");

    }

    protected ContentPackV1 readContentPack() {
        LOG.debug("Preparing to read content pack [{}].", GRAYLOG_SECURITY_CONTENT_PACK_FILENAME);
        final URL contentPackURL = SecurityViewResolver.class.getResource(GRAYLOG_SECURITY_CONTENT_PACK_FILENAME);
        final ContentPackV1 contentPack;
        try {
            contentPack = objectMapper.readValue(contentPackURL, ContentPackV1.class);
        } catch (IOException e) {
            // A read failure aborts installViews before any search or view is saved.
            throw new IllegalArgumentException("Failed to load content pack: " + GRAYLOG_SECURITY_CONTENT_PACK_FILENAME, e);
        }
        LOG.debug("Content pack read successfully.");
        return contentPack;
    }

    private void installView(Entity viewEntity) {

        LOG.trace("Attempting to convert content pack entity to view entity [{}].", viewEntity.id());
        // This cast holds because installViews converts every node to EntityV1 before passing it
        // here.
        final ViewEntity entity = objectMapper.convertValue(((EntityV1) viewEntity).data(), ViewEntity.class);
        LOG.trace("Entity conversion complete.");

        LOG.trace("Attempting to save search entity.");
        final String searchId = saveSearchEntity(entity);
        LOG.trace("Search entity [{}] saved successfully.", searchId);

        LOG.trace("Attempting to save view.");
        // The stored view takes its id from the content pack entity rather than a newly generated
        // one.
        SecurityView view = SecurityView.builder().id(viewEntity.id().toString())
                .viewDto(buildViewDto(entity, searchId))
                .build();
        dbViewService.save(view);

        LOG.trace("Successfully saved view [{}].", viewEntity.id());

    }

    private String saveSearchEntity(ViewEntity viewEntity) {
        // Empty maps are supplied for the two map arguments of toNativeEntity, here and in
        // buildViewDto.
        final Search search = viewEntity.search().toNativeEntity(new HashMap<>(), new HashMap<>());
        Search savedSearch = searchDbService.save(search);
        return savedSearch.id();
    }

    private ViewDTO buildViewDto(ViewEntity viewEntity, String searchId) {

        // LinkedHashMap keeps the states in the order the pack lists them.
        final Map<String, ViewStateDTO> viewStateMap = new LinkedHashMap<>(viewEntity.state().size());
        for (Map.Entry<String, ViewStateEntity> viewStateEntityEntry : viewEntity.state().entrySet()) {
            viewStateMap.put(viewStateEntityEntry.getKey(), viewStateEntityEntry.getValue().toNativeEntity(new HashMap<>(), new HashMap<>()));
        }

        final ViewDTO.Builder dtoBuilder = viewEntity.toNativeEntity(new HashMap<>(), new HashMap<>());
        // The native builder's state is replaced by the converted states, and searchId points at
        // the search saved just before.
        dtoBuilder.state(viewStateMap);
        return dtoBuilder
                .searchId(searchId)
                .build();
    }

    public void uninstallViews() {

        // The stream is collected fully before any deletion starts, so deletes never run while the
        // query is still being read.
        final Set<SecurityView> securityViews = dbViewService.streamViews(DBQuery.empty()).collect(Collectors.toSet());
        LOG.debug("Attempting to uninstall [{}] views", securityViews.size());
        securityViews.forEach(this::uninstallView);
        LOG.debug("View uninstallation complete.");

    }

    private void uninstallView(SecurityView view) {

        LOG.trace("Attempting to uninstall view [{}]", view.id());

        // The search is deleted before the view. If deleting the view then fails, the search is
        // already gone and only a warning is logged.
        searchDbService.delete(view.viewDto().searchId());

        final boolean viewDeleted = dbViewService.deleteOneById(view.id());
        if (!viewDeleted) {
            LOG.warn("Failed to delete view [{}].", view.id());
            return;
        }

        LOG.trace("View [{}] uninstalled successfully.", view.id());
    }

}
