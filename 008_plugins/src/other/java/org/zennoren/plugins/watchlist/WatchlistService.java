/*
 * Checks values against, and edits, string lists kept in the lookup table named by WATCHLIST,
 * where each list sits under the key returned by the type's getType(). Every public method first
 * calls checkIfWatchlistExistsAndType. If that yields an error, the method wraps it in its own
 * result type and does no further lookup or change. Otherwise the method builds a fresh lookup
 * function for the table and reads, adds or removes values. checkFields runs checkValues once for
 * each category the request carries and reports the first error, checking categories in hash, ip,
 * user order.
 */
package org.zennoren.plugins.watchlist;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.zennoren.plugins.watchlist.rest.CheckFieldsRequest;
import org.zennoren.plugins.watchlist.rest.CheckFieldsResponse;
import org.zennoren.plugins.watchlist.results.BooleanResult;
import org.zennoren.plugins.watchlist.results.CheckFieldsResult;
import org.zennoren.plugins.watchlist.results.CheckValuesResult;
import org.graylog2.lookup.LookupTableService;

public class WatchlistService {

    /**
     * Name of the one lookup table every method reads and writes; hasTable must find it before any
     * other lookup happens.
     */
    public static final String WATCHLIST = "watchlist";
    private final LookupTableService lookupTableService;

    @Inject
    public WatchlistService(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    /**
     * Returns an empty Optional only when the table exists and the type's key holds a non-null
     * list. The table test comes first, so a missing table reports watchlistNotFound and never
     * typeNotFound.
     */
    private Optional<WatchlistResultError> checkIfWatchlistExistsAndType(WatchlistType type) {
        if(!lookupTableService.hasTable(WATCHLIST)) {
            return Optional.of(WatchlistResultError.watchlistNotFound());
        }
        if(lookupTableService.newBuilder()
                .lookupTable(WATCHLIST)
                .build()
                .lookup(type.getType())
                .stringListValue() == null) {
            return Optional.of(WatchlistResultError.typeNotFound(type));
        }
        return Optional.empty();
    }

    /**
     * Returns the set of map keys whose list holds at least one value in the type's watchlist. For
     * example, {a:[1,9], b:[7]} against a watchlist [9] gives {a}. A key with an empty list never
     * matches, and an empty map gives an empty set.
     */
    public CheckValuesResult checkValues(WatchlistType type, Map<String, List<String>> values) {
        final Optional<WatchlistResultError> check = checkIfWatchlistExistsAndType(type);
        return check.map(CheckValuesResult::ofError)
            .orElseGet(() -> {
                final LookupTableService.Function lookupTable = lookupTableService.newBuilder()
                        .lookupTable(WATCHLIST)
                        .build();
                final List<String> watchlistValues = lookupTable.lookup(type.getType()).stringListValue();
                return CheckValuesResult
                    .ofResult(
                        values.entrySet()
                            .stream()
                            .filter(
                                entry -> entry.getValue()
                                    .stream()
                                    .filter(value -> watchlistValues.contains(value))
                                    .findAny()
                                    .isPresent()
                            )
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toSet())
                    );
                });
    }

    /**
     * The result is true exactly when value is an element of the type's stored list, compared with
     * List.contains.
     */
    public BooleanResult checkValue(WatchlistType type, String value) {
        final Optional<WatchlistResultError> check = checkIfWatchlistExistsAndType(type);
        return check.map(BooleanResult::ofError)
                .orElseGet(() -> {
                    final LookupTableService.Function lookupTable = lookupTableService.newBuilder()
                            .lookupTable(WATCHLIST)
                            .build();
                    final List<String> watchlistValues = lookupTable.lookup(type.getType()).stringListValue();
                    return BooleanResult
                            .ofResult(watchlistValues.contains(value));
                });
    }

    /**
     * Only categories present in the request are checked, and absent ones stay empty Optionals in
     * the response. Note that CheckFieldsResponse.create takes its arguments in ip, user, hash
     * order, which differs from the order of the checks above.
     */
    public CheckFieldsResult checkFields(CheckFieldsRequest request) {
        final Optional<CheckValuesResult> hashesResults = request.hash()
                .map(hashes -> checkValues(WatchlistType.HASH, hashes));
        final Optional<CheckValuesResult> ipsResults = request.ip()
                .map(ips -> checkValues(WatchlistType.IP, ips));
        final Optional<CheckValuesResult> usersResults = request.user()
                .map(users -> checkValues(WatchlistType.USER, users));
        // Every present category has already been looked up by this point. Errors are then taken
        // in hash, ip, user order, so a hash error hides any ip or user error.
        final Optional<WatchlistResultError> error = Stream.of(hashesResults, ipsResults, usersResults)
                .flatMap(r -> r
                        .flatMap(CheckValuesResult::error)
                        .map(Stream::of)
                        .orElse(Stream.empty())
                )
                .findFirst();
        return error
                .map(CheckFieldsResult::ofError)
                .orElseGet(() -> CheckFieldsResult
                        .ofResult(
                                CheckFieldsResponse.create(
                                        ipsResults.map(CheckValuesResult::result),
                                        usersResults.map(CheckValuesResult::result),
                                        hashesResults.map(CheckValuesResult::result)
                                )
                        )
                );
    }

    /**
     * The result is true when the table's addStringList call reports no error. It does not tell
     * whether value was already in the list.
     */
    public BooleanResult add(WatchlistType type, String value) {
        final Optional<WatchlistResultError> error = checkIfWatchlistExistsAndType(type);
        return error.map(BooleanResult::ofError)
                .orElseGet(() ->
                    BooleanResult.ofResult(
                        !lookupTableService.newBuilder()
                                .lookupTable(WATCHLIST)
                                .build()
                                .addStringList(type.getType(), Collections.singletonList(value), false)
                                .hasError()
                        )
                );
    }

    /**
     * Mirrors add. The result is true when removeStringList reports no error, whether or not value
     * was in the list.
     */
    public BooleanResult remove(WatchlistType type, String value) {
        final Optional<WatchlistResultError> error = checkIfWatchlistExistsAndType(type);
        return error.map(BooleanResult::ofError)
                .orElseGet(() ->
                        BooleanResult.ofResult(
                            !lookupTableService.newBuilder()
                                    .lookupTable(WATCHLIST)
                                    .build()
                                    .removeStringList(type.getType(), Collections.singletonList(value))
                                    .hasError()
                        )
                );
    }

}
