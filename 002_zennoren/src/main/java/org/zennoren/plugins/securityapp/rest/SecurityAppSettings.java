/*
 * Settings record exposed to the plugin UI, holding only whether full RCF definition editing is
 * enabled.
 */
package org.zennoren.plugins.securityapp.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SecurityAppSettings(@JsonProperty("enable_full_rcf_definition_edit") boolean enableFullRcfDefinitionEdit) {

    @JsonProperty("enable_full_rcf_definition_edit")
    public boolean enableFullRcfDefinitionEdit() {
        return this.enableFullRcfDefinitionEdit;
    }
}
