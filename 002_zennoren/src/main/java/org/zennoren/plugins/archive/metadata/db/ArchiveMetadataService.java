/*
 * Declares the catalog-entry operations: lookup by object id, by filter or by the backend id and
 * archive id pair, full or paged listings, saving, and deletion by that same pair.
 */
package org.zennoren.plugins.archive.metadata.db;

import java.util.List;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;

public interface ArchiveMetadataService {
    Optional<CatalogEntryDTO> get(ObjectId id);
    Optional<CatalogEntryDTO> get(String id);
    Optional<CatalogEntryDTO> findOne(Bson query);
    List<CatalogEntryDTO> findAll();
    List<CatalogEntryDTO> findByQuery(Bson query);
    PaginatedList<CatalogEntryDTO> findPaginated(Bson query, Bson sort, int page, int perPage);
    CatalogEntryDTO save(CatalogEntryDTO archiveMetadata);
    int deleteByBackendAndArchiveId(String backendId, String archiveId);
    Optional<CatalogEntryDTO> findByBackendAndArchiveId(String backendId, String archiveId);
}
