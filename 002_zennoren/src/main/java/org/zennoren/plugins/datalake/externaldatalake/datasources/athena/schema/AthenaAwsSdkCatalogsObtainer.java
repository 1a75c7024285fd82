/*
 * Lists the names of the Athena data catalogs that one data lake's connection can see.
 * listCatalogs gets a connection from the provider for the given data lake id, sends a
 * list-catalogs request through its client, and maps each returned summary to its catalog name.
 * Any exception is rethrown as SchemaFetchException.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaFetchException;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaConnection;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaConnectionProvider;

import software.amazon.awssdk.services.athena.model.DataCatalogSummary;
import software.amazon.awssdk.services.athena.model.ListDataCatalogsRequest;
import software.amazon.awssdk.services.athena.model.ListDataCatalogsResponse;

public class AthenaAwsSdkCatalogsObtainer {
    private final AthenaConnectionProvider athenaConnectionProvider;

    @Inject
    public AthenaAwsSdkCatalogsObtainer(AthenaConnectionProvider athenaConnectionProvider) {
        this.athenaConnectionProvider = athenaConnectionProvider;
    }

    public List<String> listCatalogs(String dataLakeId) throws SchemaFetchException {
        // Try-with-resources closes the connection whether the call succeeds or fails, so each
        // call opens and releases its own connection.
        try (AthenaConnection athenaConnection = athenaConnectionProvider.getForDataLake(dataLakeId)) {
            // The request is built with no fields set, and only this one response is read, with no
            // follow-up request using a next token.
            final ListDataCatalogsRequest listDataCatalogsRequest = ListDataCatalogsRequest.builder().build();
            final ListDataCatalogsResponse listDataCatalogsResponse = athenaConnection.athenaClient().listDataCatalogs(listDataCatalogsRequest);
            final List<DataCatalogSummary> dataCatalogSummaries = listDataCatalogsResponse.dataCatalogsSummary();
            return dataCatalogSummaries.stream()
                    .map(DataCatalogSummary::catalogName)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Every failure, including one from getting the connection, reaches callers as this
            // single checked exception type.
            throw new SchemaFetchException(e);
        }
    }
}
