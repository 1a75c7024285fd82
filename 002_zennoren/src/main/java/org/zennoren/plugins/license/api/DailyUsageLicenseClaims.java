/*
 * Describes the claims in a daily usage license: the registered JWT identifiers and times, a
 * version, a trial flag, the recipient, enterprise traffic terms, and a map of any further claims.
 * The constants hold the claim names for those fields.
 */
package org.zennoren.plugins.license.api;

import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.zennoren.plugins.license.api.claims.TrafficEnterpriseClaims;

public interface DailyUsageLicenseClaims {
    String FIELD_JTI = "jti";
    String FIELD_ISS = "iss";
    String FIELD_SUB = "sub";
    String FIELD_AUD = "aud";
    String FIELD_IAT = "iat";
    String FIELD_EXP = "exp";
    String FIELD_NBF = "nbf";
    String FIELD_TRIAL = "trial";
    /**
     * Unlike the other names, this one starts with a slash.
     */
    String FIELD_RECIPIENT = "/recipient";
    String FIELD_ENTERPRISE = "enterprise";

    int version();

    String jti();

    String iss();

    String sub();

    Set<String> aud();

    long iat();

    long exp();

    long nbf();

    boolean trial();

    Licensee recipient();

    TrafficEnterpriseClaims enterprise();

    ImmutableMap<String, Object> additionalClaims();
}
