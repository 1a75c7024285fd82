// Stand-in for the host server's pipeline processor (function API): the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.rulebuilder;

/** The group a function is listed under in the rule builder. */
public enum RuleBuilderFunctionGroup {
    BOOLEAN,
    ASSET
}
