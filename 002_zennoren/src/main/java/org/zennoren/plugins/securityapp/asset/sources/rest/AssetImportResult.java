/*
 * Immutable result of an import or test import, serialized with the fields success, message,
 * result and errors. create copies both lists, and createSuccess and the two createFailure
 * variants fill in the flag and supply empty lists where none are given.
 */
package org.zennoren.plugins.securityapp.asset.sources.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * Outcome of an import (or test import): whether it ran, a message, the assets it produced and the
 * errors met on the way. A failure carries no assets.
 */
@AutoValue
public abstract class AssetImportResult {
    private static final String FIELD_SUCCESS = "success";
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_RESULT = "result";
    private static final String FIELD_ERRORS = "errors";

    @JsonProperty(FIELD_SUCCESS)
    public abstract boolean isSuccess();

    @JsonProperty(FIELD_MESSAGE)
    public abstract String message();

    @JsonProperty(FIELD_RESULT)
    public abstract List<AssetDto> result();

    @JsonProperty(FIELD_ERRORS)
    public abstract List<String> errors();

    @JsonCreator
    public static AssetImportResult create(@JsonProperty(FIELD_SUCCESS) boolean success,
                                           @JsonProperty(FIELD_MESSAGE) String message,
                                           @JsonProperty(FIELD_RESULT) List<AssetDto> result,
                                           @JsonProperty(FIELD_ERRORS) List<String> errors) {
        // List.copyOf returns unmodifiable copies and throws NullPointerException for a null list
        // or a null element, so callers and JSON input must supply lists, even empty ones.
        return new AutoValue_AssetImportResult(success, message, List.copyOf(result), List.copyOf(errors));
    }

    public static AssetImportResult createSuccess(String message, List<AssetDto> result, List<String> errors) {
        return create(true, message, result, errors);
    }

    public static AssetImportResult createFailure(String message, List<String> errors) {
        // A failure always carries an empty asset list.
        return create(false, message, List.of(), errors);
    }

    public static AssetImportResult createFailure(String message) {
        return createFailure(message, List.of());
    }

    @JsonIgnore
    public boolean success() {
        return isSuccess();
    }
}
