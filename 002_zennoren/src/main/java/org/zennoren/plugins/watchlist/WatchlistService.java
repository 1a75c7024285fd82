/*
 * Reads and edits watchlist entries stored in one lookup table named "watchlist". Each entry is
 * keyed by a WatchlistType's lowercase key, and its value is a list of strings. Every public
 * method first calls checkIfWatchlistExists and returns an error result if the table is missing.
 * Otherwise it builds a fresh handle to the table and looks up, adds to or removes from the list
 * under the type's key. No state is kept between calls apart from the injected LookupTableService.
 */
package org.zennoren.plugins.watchlist;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.watchlist.rest.CheckFieldsRequest;
import org.zennoren.plugins.watchlist.rest.CheckFieldsResponse;
import org.zennoren.plugins.watchlist.results.BooleanResult;
import org.zennoren.plugins.watchlist.results.CheckFieldsResult;
import org.zennoren.plugins.watchlist.results.CheckValuesResult;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;

public class WatchlistService {

    public static final String WATCHLIST = "watchlist";

    private final LookupTableService lookupTableService;

    @Inject
    public WatchlistService(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    /**
     * Only checks that the shared table exists. The type is used only to label the error, so this
     * result is the same for all three types.
     */
    private Optional<WatchlistResultError> checkIfWatchlistExists(final WatchlistType type) {
        if (!lookupTableService.hasTable(WATCHLIST)) {
            return Optional.of(WatchlistResultError.watchlistNotFound(type));
        }
        return Optional.empty();
    }

    public CheckValuesResult checkValues(WatchlistType type, Map<String, List<String>> values) {
        var check = checkIfWatchlistExists(type);
        return check.map(CheckValuesResult::ofError)
                .orElseGet(() -> {
                    var lookupTable = lookupTableService.newBuilder().lookupTable(WATCHLIST).build();
                    LookupResult lookupResult = lookupTable.lookup(type.getType());

                    // A type with no entry in the table counts as an empty list, giving an empty
                    // set rather than a TYPE_NOT_FOUND error.
                    if(lookupResult.isEmpty()) {
                        return CheckValuesResult.ofResult(new HashSet<>());
                    } else {
                        return CheckValuesResult.ofResult(values.entrySet().stream().filter(valuesEntry ->
                                valuesEntry.getValue().stream()
                                        .filter(value -> lookupResult.stringListValue().contains(value))
                                        .findAny().isPresent())
                                .map(Map.Entry::getKey).collect(Collectors.toSet()));
                    }
        });
    }

    /**
     * Single-value form of checkValues. A missing key gives false, and otherwise the result is
     * whether the list contains the value exactly.
     */
    public BooleanResult checkValue(WatchlistType type, String value) {
        var check = checkIfWatchlistExists(type);
        return check.map(BooleanResult::ofError)
                .orElseGet(() -> {
                    var lookupTable = lookupTableService.newBuilder()
                            .lookupTable(WATCHLIST)
                            .build();
                    var lookupResult = lookupTable.lookup(type.getType());
                    if (lookupResult.isEmpty()) {
                        return BooleanResult.ofResult(Boolean.FALSE);
                    }
                    return BooleanResult.ofResult(lookupResult.stringListValue().contains(value));
                });
    }

    public CheckFieldsResult checkFields(CheckFieldsRequest request) {
        // Each of the three request fields is optional. An absent field is never looked up and
        // stays empty in the response.
        var hashesResults = request.hash().map(value -> checkValues(WatchlistType.HASH, value));
        var ipsResults = request.ip().map(value -> checkValues(WatchlistType.IP, value));
        var usersResults = request.user().map(value -> checkValues(WatchlistType.USER, value));

        // Keeps only the first error, checked in the order hash, ip, user. Any later errors are
        // dropped, and with no error at all the result is empty.
        var error = Stream.of(hashesResults, ipsResults, usersResults)
            .flatMap(r -> r.flatMap(CheckValuesResult::error)
                  .map(Stream::of)
                  .orElse(Stream.empty()))
            .findFirst();
        return error.map(CheckFieldsResult::ofError)
                .orElseGet(() -> CheckFieldsResult
                        .ofResult(CheckFieldsResponse
                                .create(ipsResults.map(CheckValuesResult::result),
                                        usersResults.map(CheckValuesResult::result),
                                        hashesResults.map(CheckValuesResult::result))));
    }

    /**
     * The result is true when addStringList reports no error. The new value is wrapped as a
     * one-element list under the type's key.
     */
    public BooleanResult add(WatchlistType type, String value) {
        var error = checkIfWatchlistExists(type);
        return error.map(BooleanResult::ofError)
                .orElseGet(() -> BooleanResult.ofResult(
                        !lookupTableService.newBuilder().lookupTable(WATCHLIST)
                                .build().addStringList(type.getType(), Collections.singletonList(value), false)
                                .hasError()));
    }

    /**
     * Mirrors add. The result is true when removeStringList reports no error for the one-element
     * list.
     */
    public BooleanResult remove(WatchlistType type, String value) {
        var error = checkIfWatchlistExists(type);
        return error.map(BooleanResult::ofError)
                .orElseGet(() -> BooleanResult.ofResult(!lookupTableService.newBuilder().lookupTable(WATCHLIST)
                        .build().removeStringList(type.getType(), Collections.singletonList(value)).hasError()));
    }

}
