/*
 * Defines the contract behind the forwarder input overview table. One call lists the entity
 * attributes that describe which columns can be searched, sorted or filtered, and the other
 * returns a page of overview rows. Guice binds the interface to ForwarderInputOverviewServiceImpl
 * by default through @ImplementedBy.
 */
package org.zennoren.plugins.forwarder.rest.service;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.function.Predicate;

import org.zennoren.plugins.forwarder.rest.responses.ForwarderInputOverviewDto;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderInputOverviewServiceImpl;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.resources.entities.EntityAttribute;

@ImplementedBy(ForwarderInputOverviewServiceImpl.class)
public interface ForwarderInputOverviewService {
    List<EntityAttribute> getOverviewAttributes();

    /**
     * The shown implementation treats null filters as an empty list and hands the permission
     * predicate to the pagination step.
     */
    PaginatedList<ForwarderInputOverviewDto> getPaginatedOverview(String query,
                                                                  List<String> filters,
                                                                  int page,
                                                                  int perPage,
                                                                  String sortField,
                                                                  SortOrder order,
                                                                  Predicate<ForwarderInputOverviewDto> permissionCheck);
}
