/*
 * Names the three event streams. Each has a UI label and a relative path without a leading slash,
 * which OnePasswordClient appends to the endpoint base URL.
 */
package org.zennoren.enterprise.integrations.onepassword.external.model;

import java.util.Locale;

public enum OnePasswordContentType {

  //Display String, API String
  AUDIT_EVENTS("Audit Events", "api/v2/auditevents"),
  SIGN_IN_ATTEMPTS("Sign In Attempts", "api/v2/signinattempts"),
  ITEM_USAGES("Item Usages", "api/v2/itemusages");

  private final String displayString;
  private final String apiString;

  OnePasswordContentType(String displayString, final String apiString) {
    this.displayString = displayString;
    this.apiString = apiString;
  }

  public String displayString() {
    return displayString;
  }

  public String apiString() {return apiString;}

  /**
   * The enum does not override toString, so this returns the lowercased constant name, e.g.
   * SIGN_IN_ATTEMPTS gives "sign_in_attempts". Locale.US keeps the result the same under any
   * default locale.
   */
  public String logValue() {
    return toString().toLowerCase(Locale.US);
  }
}
