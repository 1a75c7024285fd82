// Stand-in for the host server's OpenSearch 2 storage module: the server that loads the plug-ins is not part of this project.
package org.zennoren.storage.opensearch2;

/** A call of the search server client that may throw. */
@FunctionalInterface
public interface ThrowingFunction<A, R> {
    R apply(A a) throws Exception;
}
