/*
 * Names the entity scope "GRAYLOG_SECURITY_EVENT", registered by SecurityAppModule, and reports
 * entities in it as mutable but not deletable.
 */
package org.zennoren.plugins.securityapp;

import org.graylog2.database.entities.EntityScope;

public class SecurityEventScope extends EntityScope {
    public static final String NAME = "GRAYLOG_SECURITY_EVENT";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }
}
