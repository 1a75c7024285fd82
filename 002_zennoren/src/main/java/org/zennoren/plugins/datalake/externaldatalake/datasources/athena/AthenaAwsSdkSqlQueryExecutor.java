/*
 * Executes one SQL statement on Athena in three stages: submit it, poll its status until it
 * finishes, then page through the results. A connection is obtained from the provider for the
 * given data lake and closed when execute returns or throws. Result pages go to the consumer one
 * at a time as they are fetched, with the page size taken from the injected named integer. The
 * QueryTimer is checked between status polls, and interrupting the polling thread stops the remote
 * query.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.datalake.common.timeout.QueryTimer;
import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaConnection;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaConnectionProvider;

import software.amazon.awssdk.services.athena.model.GetQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.GetQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.QueryExecutionContext;
import software.amazon.awssdk.services.athena.model.QueryExecutionState;
import software.amazon.awssdk.services.athena.model.QueryExecutionStatus;
import software.amazon.awssdk.services.athena.model.ResultConfiguration;
import software.amazon.awssdk.services.athena.model.ResultSet;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionRequest;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionResponse;
import software.amazon.awssdk.services.athena.model.StopQueryExecutionRequest;

public class AthenaAwsSdkSqlQueryExecutor {

    private final AthenaConnectionProvider athenaConnectionProvider;
    /**
     * Bound to 1000 by AthenaModule under the name "athena_results_per_page"; sent as maxResults
     * on every results request.
     */
    private final Integer resultsPerPage;

    @Inject
    public AthenaAwsSdkSqlQueryExecutor(
            AthenaConnectionProvider athenaConnectionProvider,
            @Named("athena_results_per_page") Integer resultsPerPage
    ) {
        this.athenaConnectionProvider = athenaConnectionProvider;
        this.resultsPerPage = resultsPerPage;
    }

    /**
     * The order matters: results are requested only after waitForQueryToComplete has seen
     * SUCCEEDED, since polling is what turns FAILED, CANCELLED and timeout into exceptions. A
     * QueryTimeoutException reaches the caller unchanged, while every other failure is wrapped.
     */
    public void execute(String dataLakeId, String catalog, String sql, QueryTimer queryTimer,
                        Consumer<ResultSet> resultSetConsumer) throws QueryTimeoutException {
        try (AthenaConnection athenaConnection = athenaConnectionProvider.getForDataLake(dataLakeId)) {
            String queryExecutionId = submitAthenaSqlQuery(athenaConnection, catalog, sql);
            waitForQueryToComplete(athenaConnection, queryExecutionId, queryTimer);
            // The same request, differing only in its next token, is reused for every page.
            GetQueryResultsRequest getQueryResultsRequest = GetQueryResultsRequest.builder()
                    .queryExecutionId(queryExecutionId)
                    .maxResults(resultsPerPage)
                    .build();
            GetQueryResultsResponse getQueryResultsResponse = athenaConnection.athenaClient().getQueryResults(getQueryResultsRequest);
            resultSetConsumer.accept(getQueryResultsResponse.resultSet());
            // Keeps fetching while the last response carried a non-blank token; for example, if
            // the first two responses have a token and the third has none, the consumer receives
            // three pages.
            while (StringUtils.isNotBlank(getQueryResultsResponse.nextToken())) {
                getQueryResultsRequest = getQueryResultsRequest.toBuilder().nextToken(getQueryResultsResponse.nextToken()).build();
                getQueryResultsResponse = athenaConnection.athenaClient().getQueryResults(getQueryResultsRequest);
                resultSetConsumer.accept(getQueryResultsResponse.resultSet());
            }
        } catch (QueryTimeoutException e) {
            // Rethrown before the general catch below so that timeouts keep their own type instead
            // of becoming a RuntimeException.
            throw e;
        } catch (Exception e) {
            // Every other failure leaves here wrapped in a RuntimeException, including a
            // CancellationException from polling.
            throw new RuntimeException(e);
        }
    }

    /**
     * The catalog passed to execute is used as the Athena database of the execution context, and
     * results are written to the connection's S3 output location; the returned execution id is
     * what polling, result fetching and stopping all refer to.
     */
    private String submitAthenaSqlQuery(AthenaConnection athenaConnection, String database, String sql) {
        QueryExecutionContext queryExecutionContext = QueryExecutionContext.builder().database(database).build();
        ResultConfiguration resultConfiguration = ResultConfiguration.builder().outputLocation(athenaConnection.s3OutputBucket()).build();

        StartQueryExecutionRequest startQueryExecutionRequest = StartQueryExecutionRequest.builder()
                .queryString(sql)
                .queryExecutionContext(queryExecutionContext)
                .resultConfiguration(resultConfiguration)
                .build();

        StartQueryExecutionResponse startQueryExecutionResponse = athenaConnection.athenaClient()
                .startQueryExecution(startQueryExecutionRequest);
        return startQueryExecutionResponse.queryExecutionId();
    }

    /**
     * Polls every 500 ms: FAILED raises a RuntimeException carrying the state-change reason,
     * CANCELLED raises one as well, SUCCEEDED ends the loop, and any other state waits and polls
     * again.
     */
    private void waitForQueryToComplete(AthenaConnection athenaConnection, String queryExecutionId,
                                        QueryTimer timeoutChecker) throws QueryTimeoutException {
        GetQueryExecutionRequest getQueryExecutionRequest = GetQueryExecutionRequest.builder()
                .queryExecutionId(queryExecutionId)
                .build();

        while (true) {
            GetQueryExecutionResponse getQueryExecutionResponse =
                    athenaConnection.athenaClient().getQueryExecution(getQueryExecutionRequest);
            QueryExecutionStatus queryExecutionStatus = getQueryExecutionResponse.queryExecution().status();
            QueryExecutionState queryState = queryExecutionStatus.state();

            if (queryState.equals(QueryExecutionState.FAILED)) {
                throw new RuntimeException("The Amazon Athena query failed to run with error message: " + queryExecutionStatus.stateChangeReason());
            } else if (queryState.equals(QueryExecutionState.CANCELLED)) {
                throw new RuntimeException("The Amazon Athena query was cancelled.");
            } else if (queryState.equals(QueryExecutionState.SUCCEEDED)) {
                break;
            }
            // Reached only for a non-terminal state, so a query seen as finished is never reported
            // as timed out; this call is the only source of the QueryTimeoutException the method
            // declares.
            timeoutChecker.checkIfTimeoutExceeded();
            try {
                // on interruption the running Athena query is stopped as well
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                stopQueryExecution(athenaConnection, queryExecutionId);
                // The CancellationException is caught and wrapped in a RuntimeException by the
                // general catch in execute.
                throw new CancellationException(ex.getMessage());
            }
        }
    }

    private void stopQueryExecution(AthenaConnection athenaConnection, String queryExecutionId) {
        StopQueryExecutionRequest stopQueryExecutionRequest =
                StopQueryExecutionRequest.builder().queryExecutionId(queryExecutionId).build();
        athenaConnection.athenaClient().stopQueryExecution(stopQueryExecutionRequest);
    }
}
