/*
 * Abstract base for asset models built from an AssetDto. The constructor copies the id, the name
 * and the details type. Subclasses supply their details response, and Factory creates a subclass
 * from a DTO passed as the assisted "dto" argument.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.inject.assistedinject.Assisted;

public abstract class Asset {
    private final String id;
    private final String name;
    private final String type;

    protected Asset(final AssetDto asset) {
        this.id = asset.id();
        this.name = asset.name();
        this.type = asset.details().type();
    }

    public String id() {
        return this.id;
    }

    public String name() {
        return this.name;
    }

    public String type() {
        return this.type;
    }

    public abstract AssetDetails getAssetDetailsResponse();


    public interface Factory<T extends Asset> {
        T create(@Assisted("dto") AssetDto asset);
    }
}
