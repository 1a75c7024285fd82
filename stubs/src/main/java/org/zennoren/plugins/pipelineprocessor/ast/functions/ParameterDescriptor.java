// Stand-in for the host server's pipeline processor (function API): the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.ast.functions;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;

import java.util.Optional;

/**
 * A parameter of a pipeline function: its name, the type of the argument (T) and the type that the
 * function reads after the optional transform (R).
 */
public class ParameterDescriptor<T, R> {
    private final String name;
    private final Class<? extends T> type;
    private final Class<? extends R> transformedType;
    private final boolean optional;
    private final String description;
    private final boolean ruleBuilderVariable;
    private final java.util.function.Function<T, R> transform;

    private ParameterDescriptor(Builder<T, R> builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.transformedType = builder.transformedType;
        this.optional = builder.optional;
        this.description = builder.description;
        this.ruleBuilderVariable = builder.ruleBuilderVariable;
        this.transform = builder.transform;
    }

    public static Builder<String, String> string(String name) {
        return type(name, String.class);
    }

    public static Builder<Object, Object> object(String name) {
        return type(name, Object.class);
    }

    public static <R> Builder<Object, R> object(String name, Class<? extends R> transformedClass) {
        return new Builder<>(name, Object.class, transformedClass);
    }

    public static <T> Builder<T, T> type(String name, Class<? extends T> typeClass) {
        return new Builder<>(name, typeClass, typeClass);
    }

    public String name() {
        return name;
    }

    public Class<? extends T> type() {
        return type;
    }

    public Class<? extends R> transformedType() {
        return transformedType;
    }

    public boolean optional() {
        return optional;
    }

    public String description() {
        return description;
    }

    public boolean ruleBuilderVariable() {
        return ruleBuilderVariable;
    }

    /** The argument's value after the transform, or null when the call gives none. */
    public R required(FunctionArgs args, EvaluationContext context) {
        return optional(args, context).orElse(null);
    }

    /** The argument's value after the transform, if the call gives one. */
    public Optional<R> optional(FunctionArgs args, EvaluationContext context) {
        return args.value(name).map(value -> transformedType.cast(transform.apply(type.cast(value))));
    }

    public static class Builder<T, R> {
        private final String name;
        private final Class<? extends T> type;
        private final Class<? extends R> transformedType;
        private boolean optional;
        private String description;
        private boolean ruleBuilderVariable;
        private java.util.function.Function<T, R> transform;

        private Builder(String name, Class<? extends T> type, Class<? extends R> transformedType) {
            this.name = name;
            this.type = type;
            this.transformedType = transformedType;
            // without a transform, the argument must already be of the type the function reads
            this.transform = transformedType::cast;
        }

        public Builder<T, R> optional() {
            this.optional = true;
            return this;
        }

        public Builder<T, R> description(String description) {
            this.description = description;
            return this;
        }

        public Builder<T, R> ruleBuilderVariable() {
            this.ruleBuilderVariable = true;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder<T, R> transform(java.util.function.Function<T, ? extends R> transform) {
            this.transform = (java.util.function.Function<T, R>) transform;
            return this;
        }

        public ParameterDescriptor<T, R> build() {
            return new ParameterDescriptor<>(this);
        }
    }
}
