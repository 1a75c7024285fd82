// Stand-in for the host server's legacy auth service migration: the server that loads the plug-ins is not part of this project.
package org.graylog2.migrations;

import org.bson.Document;
import org.zennoren.security.authservice.AuthServiceBackendDTO;

/** Only the extension point that plug-ins bind: the host runs each module for every legacy auth service it migrates. */
public final class V20201103145400_LegacyAuthServiceMigration {
    private V20201103145400_LegacyAuthServiceMigration() {
    }

    public interface MigrationModule {
        void upgrade(Document document, AuthServiceBackendDTO authServiceConfig);
    }
}
