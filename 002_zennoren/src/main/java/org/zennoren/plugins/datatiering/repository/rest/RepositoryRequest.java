package org.zennoren.plugins.datatiering.repository.rest;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.zennoren.plugins.datatiering.repository.Repository;

/**
 * A request to create a warm tier repository; "type" names the kind (fs, s3) as the module
 * registers them.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface RepositoryRequest {
    String name();

    Repository toRepository();
}
