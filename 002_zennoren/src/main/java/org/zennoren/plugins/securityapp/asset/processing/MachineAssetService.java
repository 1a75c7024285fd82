/*
 * Resolves a lookup type name and a value to a single asset in the in-memory asset store, and
 * writes field updates for an asset to the database. lookup maps the case-insensitive type to a
 * MachineAssetType, chooses the top-level name field or one of the details fields to search, and
 * returns one arbitrary match or null. updateValues delegates to DBAssetService using the asset's
 * id.
 */
package org.zennoren.plugins.securityapp.asset.processing;

import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.securityapp.asset.InMemoryAssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.graylog2.shared.utilities.StringUtils;

public class MachineAssetService {

    private final DBAssetService dbAssetService;
    private final InMemoryAssetService inMemoryAssetService;

    @Inject
    public MachineAssetService(final DBAssetService dbAssetService, final InMemoryAssetService inMemoryAssetService) {
        this.dbAssetService = dbAssetService;
        this.inMemoryAssetService = inMemoryAssetService;
    }

    public AssetDto lookup(final String lookupType, final String value) {
        // Null arguments fail at once with NullPointerException, before the type is parsed or
        // anything is searched.
        Preconditions.checkNotNull(lookupType);
        Preconditions.checkNotNull(value);

        final MachineAssetType type;
        try {
            // Upper-casing with the root locale makes "ip" or "Ip" match IP whatever the default
            // locale is.
            type = MachineAssetType.valueOf(lookupType.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The enum's own exception is replaced by one naming the rejected value and the
            // accepted ones, "name, ip, mac, hostname".
            throw new IllegalArgumentException(StringUtils.f("The supplied type [%s] is not supported. You must use [%s].", lookupType, MachineAssetType.list()));
        }

        final Set<AssetDto> assets;

        switch (type) {
            case NAME -> assets = inMemoryAssetService.findAssetsByTopLevelAssetField("name", value);
            case IP -> assets = inMemoryAssetService.findAssetsByAssetDetailsField("ip_addresses", value);
            case MAC -> assets = inMemoryAssetService.findAssetsByAssetDetailsField("mac_addresses", value);
            case HOSTNAME -> assets = inMemoryAssetService.findAssetsByAssetDetailsField("hostnames", value);

            // Reached only if a constant is added to MachineAssetType without a matching case
            // here.
            default -> throw new RuntimeException(StringUtils.f("The Type enum value [%s] is not defined. This is a bug.", type));
        }

        // just get any asset in the set
        return assets.stream().findAny()
                .orElse(null);
    }

    /**
     * Updates the given field values of the asset in the database.
     *
     * @param dto the asset to update the values for (needed for the id)
     * @param fieldValues the values to set the asset to.
     */
    public void updateValues(final AssetDto dto, final Map<String, Object> fieldValues) {
        dbAssetService.updateValuesAndPostEvent(dto.id(), fieldValues);
    }
}
