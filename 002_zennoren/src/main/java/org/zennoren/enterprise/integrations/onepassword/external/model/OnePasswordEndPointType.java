/*
 * Regional event hosts, each paired with a UI label. Every URL ends with "/", so appending a
 * content type path yields a complete endpoint URL.
 */
package org.zennoren.enterprise.integrations.onepassword.external.model;

public enum OnePasswordEndPointType {

  //Label, Host URL
  BUSINESS("1Password Business", "https://events.1password.com/"),
  ENTERPRISE("1Password Enterprise", "https://events.ent.1password.com/"),
  EU("1Password EU", "https://events.1password.eu/"),
  CA("1Password CA", "https://events.1password.ca/");

  private final String label;
  private final String url;

  OnePasswordEndPointType(String label, final String url) {
    this.label = label;
    this.url = url;
  }

  public String label() {
    return label;
  }

  public String url() {
    return url;
  }

}
