// Stand-in for the host server's system jobs: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.system;

/** How a system job run ended. */
public record SystemJobResult(boolean successful) {
    public static SystemJobResult success() {
        return new SystemJobResult(true);
    }

    public static SystemJobResult withError() {
        return new SystemJobResult(false);
    }
}
