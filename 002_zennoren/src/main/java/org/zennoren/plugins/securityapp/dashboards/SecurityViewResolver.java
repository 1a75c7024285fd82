package org.zennoren.plugins.securityapp.dashboards;

import jakarta.inject.Inject;

import java.util.Optional;

import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewResolver;

/**
 * Resolves the views the Security app ships; the host hands it the ids that start with NAME.
 */
public class SecurityViewResolver implements ViewResolver {
    public static final String NAME = "security";

    private final SecurityViewDBService dbService;

    @Inject
    public SecurityViewResolver(SecurityViewDBService dbService) {
        this.dbService = dbService;
    }

    /** The shipped view with the given id, as a view the user sees. */
    public Optional<ViewDTO> get(String id) {
        return dbService.get(id).map(SecurityView::viewDto);
    }
}
