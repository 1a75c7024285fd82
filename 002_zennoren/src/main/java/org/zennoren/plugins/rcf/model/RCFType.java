package org.zennoren.plugins.rcf.model;

/**
 * Type of RCF, Core or Parkservices (Time series RCF).
 */
public enum RCFType {
    CORE,
    PARKSERVICES
    ;
}
