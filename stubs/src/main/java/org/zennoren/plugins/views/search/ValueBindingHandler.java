// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

/** Resolves a fixed-value binding to its value. */
public class ValueBindingHandler implements Parameter.BindingHandler {
    @Override
    public Object resolve(Parameter.Binding binding, Parameter parameter) {
        return ((Parameter.ValueBinding) binding).value();
    }
}
