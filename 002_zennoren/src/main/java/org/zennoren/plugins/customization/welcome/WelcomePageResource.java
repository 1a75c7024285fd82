/*
 * A REST endpoint under `welcome` that lets an authenticated caller with the
 * `welcome_page_feeds:edit` permission and an Enterprise license switch the news and release feeds
 * of the welcome page. A POST reads the cluster-wide customization `Config`, rebuilds its
 * `Welcome` section from the two query flags, and writes the whole config back. Feed URLs already
 * stored in the config carry over to the new section. A flag that is left out of the request is
 * stored as empty, not kept from before. Each call is recorded with an audit event.
 */
package org.zennoren.plugins.customization.welcome;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.web.customization.Config;

@PublicCloudAPI
@Tag(name = "Customization/Welcome", description = "Manage Welcome page customizations")
@RequiresAuthentication
@RequiresLicense(message = "A valid Enterprise license is required in order to update these settings.", subject = "/license/enterprise")
@Path("welcome")
@Produces(MediaType.APPLICATION_JSON)
public class WelcomePageResource extends RestResource implements PluginRestResource {

    /**
     * Set only by the constructor. It is used both to read and to write the same `Config` entry.
     */
    ClusterConfigService clusterConfigService;

    @Inject
    public WelcomePageResource(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    @Operation(summary = "Update welcome page feeds")
    @POST
    @RequiresPermissions("welcome_page_feeds:edit")
    @AuditEvent(type = "customization:welcome_page_feeds:edit")
    public Response update(
            @QueryParam("news_feed") @Parameter(name = "news_feed") Boolean newsFeed,
            @QueryParam("release_feed") @Parameter(name = "release_feed") Boolean releaseFeed
    ) {

        // `ClusterConfigService.get` yields null when nothing is stored, so an empty `Config` is
        // used as the starting point.
        final Config config = Optional.ofNullable(this.clusterConfigService.get(Config.class))
                .orElse(Config.empty());

        // If a `Welcome` section exists, `updateWelcome` keeps its feed URLs. Otherwise
        // `forEmptyWelcome` builds one without URLs. The write then replaces the stored config
        // with the copy returned by `withWelcome`.
        this.clusterConfigService.write(
                config.withWelcome(
                        config.welcome()
                                .map(w -> updateWelcome(config, newsFeed, releaseFeed))
                                .orElseGet(() -> forEmptyWelcome(newsFeed, releaseFeed))
                )
        );

        // Answers 200 with no body.
        return Response.ok().build();
    }

    /**
     * Both items are always present. A missing query parameter arrives as null and becomes
     * `Optional.empty`, and neither item gets a URL.
     */
    private Config.Welcome forEmptyWelcome(Boolean newsFeed, Boolean releaseFeed) {
        return new Config.Welcome(
                Optional.of(new Config.Welcome.WelcomeItem(
                        Optional.ofNullable(newsFeed),
                        Optional.empty()
                )),
                Optional.of(new Config.Welcome.WelcomeItem(
                        Optional.ofNullable(releaseFeed),
                        Optional.empty()
                ))
        );
    }

    /**
     * Example: the stored news item has a URL and the release item has none. A call with
     * `news_feed=true` and no `release_feed` gives news `(true, URL)` and release `(empty,
     * empty)`.
     */
    private Config.Welcome updateWelcome(Config config, Boolean newsFeed, Boolean releaseFeed) {
        final Optional<String> newsUrl = config.welcome()
                .flatMap(Config.Welcome::news)
                .flatMap(Config.Welcome.WelcomeItem::feed);

        final Optional<String> releaseUrl = config.welcome()
                .flatMap(Config.Welcome::releases)
                .flatMap(Config.Welcome.WelcomeItem::feed);

        return new Config.Welcome(
                Optional.of(new Config.Welcome.WelcomeItem(
                        Optional.ofNullable(newsFeed),
                        newsUrl
                )),
                Optional.of(new Config.Welcome.WelcomeItem(
                        Optional.ofNullable(releaseFeed),
                        releaseUrl
                ))
        );
    }

}
