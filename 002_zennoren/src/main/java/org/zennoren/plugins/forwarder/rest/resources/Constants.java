/*
 * Holds the error texts shared by the forwarder REST resources, which use them as the descriptions
 * of their documented 404 and 400 responses.
 */
package org.zennoren.plugins.forwarder.rest.resources;

public class Constants {
    public static final String INPUT_PROFILE_NOT_FOUND = "Could not find Input Profile";
    public static final String INPUT_PROFILE_IN_USE = "Can not delete input profile, because it is still in use by at least one Forwarder.";
    public static final String FORWARDER_NOT_FOUND = "Could not find Forwarder";
    public static final String FORWARDER_DUPLICATE = "A Forwarder already exists with node_id";
    public static final String FORWARDER_INPUT_NOT_FOUND = "Could not find Forwarder Input";

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private Constants(){}
}
