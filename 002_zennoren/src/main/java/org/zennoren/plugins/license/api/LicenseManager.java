/*
 * Declares the license operations other code relies on: validity checks and status lookup by
 * subject URI, reading, parsing, saving and removing licenses and contracts, paged list rows and
 * contract checkout details. The one-argument getLicenseStatus passes isDrawDown as false.
 * isActiveDrawdown is true only when an active status exists and its license is draw-down, and
 * false when there is no active status. ContractCheckoutInfo pairs a contract id with a
 * traffic-exceeded flag.
 */
package org.zennoren.plugins.license.api;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.graylog2.rest.models.tools.responses.PageListResponse;

public interface LicenseManager {

    boolean hasValidLicense(URI subject);

    Optional<LicenseStatus> getLicenseStatus(URI subject, boolean isDrawDown);

    default Optional<LicenseStatus> getLicenseStatus(URI subject) {
        return getLicenseStatus(subject, false);
    }

    void checkStatus();

    Optional<License> getLicense(String licenseId);

    Collection<License> getLicenses();

    License saveLicense(String encodedGLC);

    License parseLicense(String encodedGLC);

    void removeLicense(String licenseId);

    void removeContract(String contractId);

    Collection<LicenseStatus> getLicenseStatuses();

    Optional<LicenseStatus> getActiveLicenseStatus();

    Optional<LicenseListEntity> getActiveLicenseEntity();

    default boolean isActiveDrawdown() {
        return getActiveLicenseStatus().map(licenseStatus -> licenseStatus.license().isDrawDownLicense())
                .orElse(false);
    };

    PageListResponse<LicenseListEntity> getLicenseStatusPaginated(String searchQuery, List<String> filters, int page, int perPage, String sort, String order);

    Optional<ContractCheckoutInfo> checkoutContractInfo();

    Optional<LicenseStatus> findReportLicenseStatus();

    Optional<String> getToken(URI subject);

    record ContractCheckoutInfo(String contractId, boolean trafficExceeded) {}
}
