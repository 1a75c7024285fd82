// Stand-in for the host server's failure causes: the server that loads the plug-ins is not part of this project.
package org.zennoren.failure;

public enum InputFailureCause {
    INPUT_PARSE
}
