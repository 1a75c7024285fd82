/*
 * Stores a prebuilt search and a dashboard view for data node metrics, both read from JSON
 * resources bundled beside this class. upgrade reads the search and saves it first, then reads the
 * view and saves it with the id that the search save returned, so the view refers to the stored
 * search. Any read failure surfaces from upgrade as an unchecked exception.
 */
package org.zennoren.plugins.datanode.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URL;
import java.time.ZonedDateTime;

import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.zennoren.plugins.views.search.rest.SearchDTO;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.graylog2.cluster.nodes.DataNodeDto;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.migrations.Migration;

public class V20240126081000_InstallDatanodeDashboard extends Migration {

    private final NodeService<DataNodeDto> dataNodeService;
    private final SearchDbService searchDbService;
    private final ViewService viewService;
    private final ObjectMapper objectMapper;

    @Inject
    public V20240126081000_InstallDatanodeDashboard(NodeService<DataNodeDto> nodeService,
                                                    SearchDbService searchDbService,
                                                    ViewService viewService,
                                                    ObjectMapper objectMapper) {
        this.dataNodeService = nodeService;
        this.searchDbService = searchDbService;
        this.viewService = viewService;
        this.objectMapper = objectMapper;
    }

    @Override
    public ZonedDateTime createdAt() {
        // A fixed UTC instant that does not change with the time the migration runs.
        return ZonedDateTime.parse("2024-01-26T08:10:00Z");
    }

    @Override
    public void upgrade() {
        // Both are resolved relative to this class's package on the classpath.
        final URL searchUrl = V20240126081000_InstallDatanodeDashboard.class.getResource("metrics-search.json");
        final URL viewUrl = V20240126081000_InstallDatanodeDashboard.class.getResource("metrics-view.json");
        try {
            final SearchDTO search = objectMapper.readValue(searchUrl, SearchDTO.class);
            // The search is stored before the view resource is even read, so a failure in the view
            // steps leaves this search saved with no dashboard pointing to it.
            final Search savedSearch = searchDbService.save(search.toSearch());
            // The dashboard shows the stored search, so it takes that search's id.
            final ViewDTO view = objectMapper.readValue(viewUrl, ViewDTO.class);
            viewService.save(view.toBuilder().searchId(savedSearch.id()).build());
        } catch (IOException e) {
            // An IOException from either readValue is rethrown unchecked, since upgrade declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
