package org.zennoren.plugins.securityapp.common.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.common.model.Priority;

/**
 * The new order of all priorities: every stored priority once, each with its new rank.
 */
public record PrioritizeRequest(@JsonProperty("priorities") List<Priority> priorities) {
}
