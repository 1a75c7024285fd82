// Stand-in for the host server's GRN type provider: the server that loads the plug-ins is not part of this project.
package org.zennoren.grn;

import java.util.Set;

public interface GRNTypeProvider {
    Set<GRNType> getTypes();
}
