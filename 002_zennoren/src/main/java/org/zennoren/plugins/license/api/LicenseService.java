/*
 * Declares the storage side of licenses. Licenses can be read all at once, page by page with a
 * filter and sort, or grouped by subject. A single license or its token can be found by subject or
 * by stored object id. Encoded licenses and contracts can be parsed, saved and removed.
 * validSubjects turns a subject URI into a list of subject strings.
 */
package org.zennoren.plugins.license.api;

import com.google.common.collect.ImmutableMultimap;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.graylog2.database.PaginatedList;

public interface LicenseService {

    Collection<License> getLicenses();

    PaginatedList<License> getPaginatedLicenses(String filterQuery, List<String> filters, int page, int perPage, String sort, String order);

    ImmutableMultimap<String, License> getLicensesBySubject();

    Optional<License> getLicense(String subject);

    Optional<License> getLicenseByObjectId(String objectId);

    Optional<String> getToken(String subject);

    Optional<String> getTokenByObjectId(String objectId);

    @Deprecated
    Optional<License> getActiveLicense(URI subject);

    License parseLicense(String encodedGLC);

    License saveLicense(String encodedGLC);

    License saveLicense(String encodedGLC, String id, boolean sanitize);

    void removeLicense(String subject);

    void removeContract(String contractId);

    List<String> validSubjects(URI subject);
}
