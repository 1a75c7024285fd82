// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.conditions;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A condition over the values of an aggregation result (series values by id). */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "expr")
@JsonSubTypes({
        @JsonSubTypes.Type(value = Expr.Lesser.class, name = "<"),
        @JsonSubTypes.Type(value = Expr.LesserEqual.class, name = "<="),
        @JsonSubTypes.Type(value = Expr.Greater.class, name = ">"),
        @JsonSubTypes.Type(value = Expr.GreaterEqual.class, name = ">="),
        @JsonSubTypes.Type(value = Expr.Equal.class, name = "=="),
        @JsonSubTypes.Type(value = Expr.And.class, name = "&&")})
public interface BooleanExpression {
    boolean accept(Expr.Values values);
}
