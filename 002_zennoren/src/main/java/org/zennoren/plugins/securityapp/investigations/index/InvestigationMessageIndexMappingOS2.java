/*
 * Inherits all mapping behaviour unchanged; the template provider instantiates this subclass.
 */
package org.zennoren.plugins.securityapp.investigations.index;

public class InvestigationMessageIndexMappingOS2 extends InvestigationMessageIndexMapping {
}
