/*
 * Common base for every claims version: Jackson reads the "version" property and builds the
 * matching subclass, so a payload carrying version 3 is parsed through LicenseClaimsV3 and its
 * builder.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = LicenseClaims.FIELD_VERSION)
@JsonSubTypes({
        @JsonSubTypes.Type(value = LicenseClaimsV1.class, name = "1"),
        @JsonSubTypes.Type(value = LicenseClaimsV2.class, name = "2"),
        @JsonSubTypes.Type(value = LicenseClaimsV3.class, name = "3"),
        @JsonSubTypes.Type(value = LicenseClaimsV4.class, name = "4"),
})
public class LicenseClaims {
    static final String FIELD_VERSION = "version";
}
