// Stand-in for the host server's parsed pipeline: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.ast;

import java.util.List;
import java.util.SortedMap;

/** A parsed pipeline: its name and, by stage number, the names of the rules of each stage. */
public record Pipeline(String name, SortedMap<Integer, List<String>> stages) {
}
