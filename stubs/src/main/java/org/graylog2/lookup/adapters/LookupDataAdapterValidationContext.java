// Stand-in for the host server's data adapter validation context: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.adapters;

/** What a data adapter configuration may consult while it is validated (nothing in the host example). */
public class LookupDataAdapterValidationContext {
}
