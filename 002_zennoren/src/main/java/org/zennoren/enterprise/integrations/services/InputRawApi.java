/*
 * Marker interface with no methods; it bounds the types the generic getManagementApi can create.
 */
package org.zennoren.enterprise.integrations.services;

public interface InputRawApi {
}
