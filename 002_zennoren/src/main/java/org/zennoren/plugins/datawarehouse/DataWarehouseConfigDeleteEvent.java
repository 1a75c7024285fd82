/*
 * Immutable event record that carries a single configuration id string.
 */
package org.zennoren.plugins.datawarehouse;

public record DataWarehouseConfigDeleteEvent(String configId) {}
