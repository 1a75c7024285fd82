/*
 * Rewrites stored Okta auth service backends so their base URL ends in the default server path. It
 * runs once as a migration. upgrade loads every document from "auth_service_backends" and passes
 * each one whose config type is "okta" (any case) to fixOktaBaseUrl. That method returns a rebuilt
 * DTO, or empty when no change is needed. Changed documents are saved, and their ids go into a
 * MigrationCompleted marker in cluster config. upgrade checks for that marker first, so later runs
 * return at once.
 */
package org.zennoren.plugins.security.authservice.migrations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20210903085449_FixOktaBaseUrl extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20210903085449_FixOktaBaseUrl.class);

    private static final String DEFAULT_SERVER_PATH = "/oauth2/default";
    /**
     * A base URL that contains this substring anywhere, not just at the end, counts as already
     * having a server path and is left unchanged.
     */
    private static final String DEFAULT_SERVER_PREFIX = "/oauth2/";

    private final MongoCollection<AuthServiceBackendDTO> collection;
    private final ClusterConfigService clusterConfigService;
    private final MongoUtils<AuthServiceBackendDTO> mongoUtils;

    @Inject
    public V20210903085449_FixOktaBaseUrl(MongoCollections mongoCollections,
                                          ClusterConfigService clusterConfigService) {
        // Both fields wrap the same collection: reads go through collection, writes through
        // mongoUtils.
        this.collection = mongoCollections.collection("auth_service_backends", AuthServiceBackendDTO.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public ZonedDateTime createdAt() {
        // Fixed timestamp that orders this migration among the others.
        return ZonedDateTime.parse("2021-09-03T08:54:49Z");
    }

    @Override
    public void upgrade() {
        // don't do anything if the migration has run already
        if (clusterConfigService.get(MigrationCompleted.class) != null) {
            LOG.debug("Okta base URLs have already been converted");
            return;
        }

        // Holds only the ids of documents that were rewritten. Skipped and non-Okta backends are
        // not recorded.
        final ImmutableList.Builder<String> idList = ImmutableList.builder();

        //noinspection DuplicatedCode
        final List<AuthServiceBackendDTO> oldAuthServiceBackends = collection
                .find()
                .into(new ArrayList<>());

        for (AuthServiceBackendDTO oldBackendDTO : oldAuthServiceBackends) {
            // This check guards the cast inside fixOktaBaseUrl, so no other backend type reaches
            // it.
            if (oldBackendDTO.config().type().equalsIgnoreCase("okta")) {
                final Optional<AuthServiceBackendDTO> optionalDTO = fixOktaBaseUrl(oldBackendDTO);

                if (optionalDTO.isPresent()) {
                    // The rebuilt DTO keeps the original id, because toBuilder copies every field
                    // except the config.
                    mongoUtils.save(optionalDTO.get());
                    idList.add(optionalDTO.get().id());
                }
            }
        }

        // The marker is written even when the list is empty, so the migration still counts as
        // done. If a save throws, the marker is not written and the next run repeats the work.
        // Documents already fixed now contain "/oauth2/" and are skipped on that run.
        clusterConfigService.write(MigrationCompleted.create(idList.build()));
    }

    @VisibleForTesting
    public Optional<AuthServiceBackendDTO> fixOktaBaseUrl(AuthServiceBackendDTO oldBackendDTO) {
        // The caller must pass a DTO whose config is an Okta config, or this cast throws
        // ClassCastException.
        final OktaAuthServiceBackendConfig oldOktaConfig = (OktaAuthServiceBackendConfig) oldBackendDTO.config();

        if (oldOktaConfig.oktaBaseUrl().contains(DEFAULT_SERVER_PREFIX)) {
            LOG.warn("Skipping {} - it already has a custom server component: {}", oldBackendDTO.id(), oldOktaConfig.oktaBaseUrl());
            return Optional.empty();
        }

        // Only the base URL changes; toBuilder copies the other Okta settings unchanged.
        final OktaAuthServiceBackendConfig newOktaConfig = oldOktaConfig.toBuilder()
                .oktaBaseUrl(oldOktaConfig.oktaBaseUrl() + DEFAULT_SERVER_PATH)
                .build();

        final AuthServiceBackendDTO newBackendDto = oldBackendDTO.toBuilder()
                .config(newOktaConfig)
                .build();

        LOG.info("Fixing base URL: <{}> --> <{}>", oldOktaConfig.oktaBaseUrl(), newOktaConfig.oktaBaseUrl());
        return Optional.of(newBackendDto);
    }

    @AutoValue
    public static abstract class MigrationCompleted {
        private static final String AUTHSERVICE_IDS = "authservice_ids";

        @JsonProperty(AUTHSERVICE_IDS)
        public abstract List<String> serviceIds();

        @JsonCreator
        public static MigrationCompleted create(@JsonProperty(AUTHSERVICE_IDS) List<String> serviceIds) {
            return new AutoValue_V20210903085449_FixOktaBaseUrl_MigrationCompleted(serviceIds);
        }
    }
}
