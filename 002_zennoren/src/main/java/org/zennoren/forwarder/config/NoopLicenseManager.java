/*
 * Stands in for a LicenseManager in the forwarder: every license check passes, and no license data
 * is stored or returned. Lookups answer with empty Optionals, the collection, paging, parse and
 * save methods return null, and the removal and status-check methods do nothing, so callers must
 * be ready for null results.
 */
package org.zennoren.forwarder.config;

import jakarta.inject.Singleton;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.graylog2.rest.models.tools.responses.PageListResponse;

/**
 * One shared instance is enough because the class holds no state.
 */
@Singleton
public class NoopLicenseManager implements LicenseManager {

    @Override
    public boolean hasValidLicense(URI subject) {
        // Every subject counts as licensed, including null, since it is never read, so features
        // gated on this check stay enabled.
        return true;
    }

    @Override
    public Optional<LicenseStatus> getLicenseStatus(URI subject, boolean bypassCache) {
        return Optional.empty();
    }

    @Override
    public Optional<LicenseStatus> getLicenseStatus(URI subject) {
        return Optional.empty();
    }

    @Override
    public void checkStatus() {

    }

    @Override
    public Optional<License> getLicense(String id) {
        return Optional.empty();
    }

    @Override
    public Collection<License> getLicenses() {
        // Returns null rather than an empty collection, so callers that iterate the result must
        // check for null first.
        return null;
    }

    @Override
    public License saveLicense(String token) {
        // The token is ignored; nothing is parsed or stored, and null is returned.
        return null;
    }

    @Override
    public License parseLicense(String token) {
        return null;
    }

    @Override
    public void removeLicense(String id) {

    }

    @Override
    public void removeContract(String id) {

    }

    @Override
    public List<LicenseStatus> getLicenseStatuses() {
        // Null here too, not an empty list.
        return null;
    }

    @Override
    public Optional<LicenseStatus> getActiveLicenseStatus() {
        return Optional.empty();
    }

    @Override
    public Optional<LicenseListEntity> getActiveLicenseEntity() {
        return Optional.empty();
    }

    @Override
    public boolean isActiveDrawdown() {
        // Reports no active drawdown, consistent with the empty active license status above.
        return false;
    }

    @Override
    public PageListResponse<LicenseListEntity> getLicenseStatusPaginated(String query, List<String> filters, int page, int perPage, String sort, String order) {
        return null;
    }

    @Override
    public Optional<ContractCheckoutInfo> checkoutContractInfo() {
        return Optional.empty();
    }

    @Override
    public Optional<LicenseStatus> findReportLicenseStatus() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getToken(URI subject) {
        return Optional.empty();
    }
}
