// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import java.util.Optional;

/** Gives the parameters a search declares, by name. */
public interface ParameterProvider {
    Optional<Parameter> getParameter(String name);
}
