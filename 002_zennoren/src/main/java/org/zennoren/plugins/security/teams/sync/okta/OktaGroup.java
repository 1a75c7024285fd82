/*
 * Wraps an Okta SDK group as a RemoteGroup, reading the id from the group and the name and
 * description from its profile. toGroupTestResponse turns the group into a test-result entry. That
 * entry's member total comes from the group's embedded stats, and its member excerpt is left
 * empty, so no member lookup happens here.
 */
package org.zennoren.plugins.security.teams.sync.okta;

import com.okta.sdk.resource.model.Group;
import com.okta.sdk.resource.model.GroupProfile;

import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaGroup implements RemoteGroup {
    private static final Logger log = LoggerFactory.getLogger(OktaGroup.class);
    public final Group delegate;

    public OktaGroup(Group delegate) {
        this.delegate = delegate;
    }

    @Override
    public String id() {
        return delegate.getId();
    }

    @Override
    public String name() {
        return delegate.getProfile().getName();
    }

    @Override
    public String description() {
        // A null profile description becomes an empty string, so callers of description never get
        // null.
        return StringUtils.defaultString(delegate.getProfile().getDescription());
    }

    public TeamSyncBackendTestGroupResult toGroupTestResponse() {
                long usersCount = getUsersCount(delegate, delegate.getProfile());
                return TeamSyncBackendTestGroupResult.builder()
                        .id(delegate.getId())
                        .name(name())
                        .title(name())
                        .description(description())
                        .membersTotal(usersCount)
                        .membersExcerpt(Collections.emptyList())
                        .build();
    }

    private static long getUsersCount(Group group, GroupProfile profile) {
        try {
            // Walks embedded map, then stats, then usersCount; a null at any step leaves the
            // Optional empty, so a group with no embedded data reports 0 members.
            return Optional.ofNullable(group.getEmbedded())
                    .map(embedded -> (java.util.Map<?, ?>) embedded.get("stats"))
                    .map(stats -> (Number) stats.get("usersCount"))
                    .map(Number::longValue)
                    .orElse(0L);
        } catch (Exception e) {
            // A value of another type makes one of the casts throw, which lands here, so the count
            // falls back to 0 after a warning instead of failing the whole test response.
            log.warn("Unable to get stats for okta group {}/{}.",
                    profile.getName(), group.getId());
            return 0L;
        }
    }
}
