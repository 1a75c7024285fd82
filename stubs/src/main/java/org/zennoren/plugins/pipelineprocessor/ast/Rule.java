// Stand-in for the host server's parsed pipeline rule: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.ast;

/** A parsed rule: its name and the source of its condition and actions. */
public record Rule(String name, String when, String then) {
}
