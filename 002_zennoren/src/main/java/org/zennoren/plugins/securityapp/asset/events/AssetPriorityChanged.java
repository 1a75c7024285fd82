package org.zennoren.plugins.securityapp.asset.events;

/** Cluster event: the asset priorities changed, so the cached highest priority is stale. */
public record AssetPriorityChanged() {
}
