package org.zennoren.plugins.enterprise.es7;

import org.zennoren.plugins.enterprise.EnterpriseMetaData;

/**
 * The enterprise plug-in's metadata under its own id, for the Elasticsearch 7 part.
 */
public class EnterpriseES7Metadata extends EnterpriseMetaData {
    @Override
    public String getUniqueId() {
        return EnterpriseES7Plugin.class.getCanonicalName();
    }

    @Override
    public String getName() {
        return "Enterprise Elasticsearch 7";
    }
}
