// Stand-in for the host server's event source product marker: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs;

public interface DefinesEventSourceProduct {
    String getEventSourceProduct();
}
