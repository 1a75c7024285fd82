/*
 * Turns each share change in an EntitySharesUpdateEvent into its own success audit event, credited
 * to the user who made the change. Created, deleted and updated shares get the types
 * security:share:create, security:share:delete and security:share:update. Each event carries the
 * entity GRN, a readable grantee, the new capability and the former one.
 */
package org.zennoren.plugins.security.events;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;

import java.util.Map;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.security.teams.TeamGRNTypes;
import org.zennoren.security.Capability;
import org.zennoren.security.events.EntitySharesUpdateEvent;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.database.users.User;

public class EntitySharesUpdateEventsListener {

    private final AuditEventSender auditEventSender;

    @Inject
    public EntitySharesUpdateEventsListener(AuditEventSender auditEventSender, EventBus serverEventBus) {
        this.auditEventSender = auditEventSender;
        serverEventBus.register(this);
    }


    @Subscribe
    public void handleEntiySharesUpdate(final EntitySharesUpdateEvent updateEvent) {
        // Events are sent for creates first, then deletes, then updates. For example, an event
        // with three creates and one delete yields four audit events.
        updateEvent.creates().forEach(share -> sendAuditEvent(updateEvent.entity(), updateEvent.user(), "security:share:create", share));
        updateEvent.deletes().forEach(share -> sendAuditEvent(updateEvent.entity(), updateEvent.user(), "security:share:delete", share));
        updateEvent.updates().forEach(share -> sendAuditEvent(updateEvent.entity(), updateEvent.user(), "security:share:update", share));
    }

    private void sendAuditEvent(GRN target, User user, String type, EntitySharesUpdateEvent.Share share) {
        // ImmutableMap.of rejects null values, so the entity GRN and the grantee must be non-null.
        // An absent former capability is written as "unknown".
        final Map<String, Object> context = ImmutableMap.of("entityGRN", target,
                "grantee", auditLogGrantee(share.grantee()),
                "capability", auditLogCapability(share.capability()),
                "formerCapability", share.formerCapability().map(this::auditLogCapability).orElse("unknown"));

        auditEventSender.success(AuditActor.user(user.getName()), type, context);
    }

    private String auditLogGrantee(GRN grantee) {
        // A user GRN with entity id "abc" becomes "user <abc>", and a team GRN becomes "team
        // <abc>". Any other grantee type falls back to the GRN's own string form.
        if (grantee.type().equals(GRNTypes.USER.type())) {
            return "user <" + grantee.entity() + ">";
        } else if (grantee.type().equals(TeamGRNTypes.TEAM.type())) {
            return "team <" + grantee.entity() + ">";
        }
        return grantee.toString();
    }

    private String auditLogCapability(Capability capability) {
        // Capabilities other than OWN, MANAGE and VIEW are logged as "unknown", the same text used
        // for an absent former capability.
        return switch (capability) {
            case OWN -> "owner";
            case MANAGE -> "manager";
            case VIEW -> "viewer";
            default -> "unknown";
        };
    }
}
