/*
 * Shared string constants: request and response JSON field names, the bearer prefix and fixed
 * messages. VALID_RESULT is the JSON string that checkCredentials returns on success.
 */
package org.zennoren.enterprise.integrations.onepassword.external.model;

public class OnePasswordProperty {

  public static final String VALID_RESULT = "{\"result\":\"valid\"}";

  //*** UI property variables ***
  public static final String CONTENT_TYPE = "log_content_type";

  //*** Request property variables ***
  public static final String BEARER_STRING = "Bearer ";
  public static final String ITEMS = "items";
  public static final String CURSOR = "cursor";
  public static final String START_TIME = "start_time";
  public static final String END_TIME = "end_time";
  public static final String NO_ERRORS = "No Errors Found";
  public static final String HAS_MORE = "has_more";
    public static final String TIMESTAMP = "timestamp";

}
