// Stand-in for the host server's pipeline processor (function API): the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.ast.functions;

import com.google.common.collect.ImmutableList;
import org.zennoren.plugins.pipelineprocessor.rulebuilder.RuleBuilderFunctionGroup;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** What a pipeline function is: its name, parameters, return type and how the rule builder shows it. */
public final class FunctionDescriptor<T> {
    private final String name;
    private final Class<? extends T> returnType;
    private final ImmutableList<ParameterDescriptor> params;
    private final String description;
    private final boolean ruleBuilderEnabled;
    private final String ruleBuilderName;
    private final String ruleBuilderTitle;
    private final RuleBuilderFunctionGroup ruleBuilderFunctionGroup;

    private FunctionDescriptor(Builder<T> builder) {
        this.name = builder.name;
        this.returnType = builder.returnType;
        this.params = builder.params;
        this.description = builder.description;
        this.ruleBuilderEnabled = builder.ruleBuilderEnabled;
        this.ruleBuilderName = builder.ruleBuilderName;
        this.ruleBuilderTitle = builder.ruleBuilderTitle;
        this.ruleBuilderFunctionGroup = builder.ruleBuilderFunctionGroup;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public String name() {
        return name;
    }

    public Class<? extends T> returnType() {
        return returnType;
    }

    public ImmutableList<ParameterDescriptor> params() {
        return params;
    }

    public Optional<ParameterDescriptor> param(String name) {
        return params.stream().filter(p -> p.name().equals(name)).findFirst();
    }

    public String description() {
        return description;
    }

    public boolean ruleBuilderEnabled() {
        return ruleBuilderEnabled;
    }

    public String ruleBuilderName() {
        return ruleBuilderName;
    }

    public String ruleBuilderTitle() {
        return ruleBuilderTitle;
    }

    public RuleBuilderFunctionGroup ruleBuilderFunctionGroup() {
        return ruleBuilderFunctionGroup;
    }

    public static final class Builder<T> {
        private String name;
        private Class<? extends T> returnType;
        private ImmutableList<ParameterDescriptor> params = ImmutableList.of();
        private String description;
        private boolean ruleBuilderEnabled;
        private String ruleBuilderName;
        private String ruleBuilderTitle;
        private RuleBuilderFunctionGroup ruleBuilderFunctionGroup;

        private Builder() {
        }

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> returnType(Class<? extends T> returnType) {
            this.returnType = returnType;
            return this;
        }

        public Builder<T> params(List<? extends ParameterDescriptor> params) {
            this.params = ImmutableList.copyOf(params);
            return this;
        }

        public Builder<T> params(ParameterDescriptor... params) {
            return params(Arrays.asList(params));
        }

        public Builder<T> description(String description) {
            this.description = description;
            return this;
        }

        public Builder<T> ruleBuilderEnabled() {
            this.ruleBuilderEnabled = true;
            return this;
        }

        public Builder<T> ruleBuilderName(String ruleBuilderName) {
            this.ruleBuilderName = ruleBuilderName;
            return this;
        }

        public Builder<T> ruleBuilderTitle(String ruleBuilderTitle) {
            this.ruleBuilderTitle = ruleBuilderTitle;
            return this;
        }

        public Builder<T> ruleBuilderFunctionGroup(RuleBuilderFunctionGroup ruleBuilderFunctionGroup) {
            this.ruleBuilderFunctionGroup = ruleBuilderFunctionGroup;
            return this;
        }

        public FunctionDescriptor<T> build() {
            Objects.requireNonNull(name, "A function needs a name");
            Objects.requireNonNull(returnType, "Function " + name + " needs a return type");
            return new FunctionDescriptor<>(this);
        }
    }
}
