/*
 * Rewrites a search query string by replacing each $name$ parameter reference with the value its
 * binding resolves to. decorate first asks the injected parser which parameters the string uses,
 * and a string with none comes back unchanged without the license being checked. Otherwise a valid
 * license and a declaration for every used name are both required before any value is resolved.
 * Each bound parameter is then matched to a handler by its binding type and substituted into the
 * string in turn.
 */
package org.zennoren.plugins.enterprise.search.elasticsearch;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.ParameterProvider;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryMetadata;
import org.zennoren.plugins.views.search.elasticsearch.QueryParam;
import org.zennoren.plugins.views.search.elasticsearch.QueryStringParser;
import org.zennoren.plugins.views.search.engine.QueryStringDecorator;
import org.zennoren.plugins.views.search.errors.EmptyParameterError;
import org.zennoren.plugins.views.search.errors.MissingEnterpriseLicenseException;
import org.zennoren.plugins.views.search.errors.SearchException;
import org.zennoren.plugins.views.search.errors.UnboundParameterError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryStringParameterSubstitution implements QueryStringDecorator {
    private static final Logger LOG = LoggerFactory.getLogger(QueryStringParameterSubstitution.class);

    private final QueryStringParser queryStringParser;
    /**
     * Handlers keyed by binding type; a handler is obtained from the provider each time a
     * parameter is resolved.
     */
    private final Map<String, Provider<Parameter.BindingHandler>> bindingHandlers;
    private final LicenseCheck viewsLicenseCheck;

    @Inject
    public QueryStringParameterSubstitution(final QueryStringParser queryStringParser,
                                            Map<String, Provider<Parameter.BindingHandler>> bindingHandlers,
                                            @Named("ViewsLicenseCheck") LicenseCheck viewsLicenseCheck) {
        this.queryStringParser = queryStringParser;
        this.bindingHandlers = bindingHandlers;
        this.viewsLicenseCheck = viewsLicenseCheck;
    }

    public String decorate(String queryString, ParameterProvider parameterProvider, Query query) {
        final QueryMetadata metadata = queryStringParser.parse(queryString);

        // The early return means queries without parameters still run when no valid license is
        // present.
        if (metadata.usedParameterNames().isEmpty()) {
            return queryString;
        } else if (!viewsLicenseCheck.isValid()) {
            throw new MissingEnterpriseLicenseException("Unable to execute search containing parameters, no valid Graylog Enterprise license found!",
                    metadata.usedParameters());
        }

        // Must run before the loop, because the loop calls get() on each lookup result and relies
        // on every used name having been found here.
        verifyThatAllParamsAreDeclared(parameterProvider, query, metadata);

        String interpolatedString = queryString;

        for (final String name : metadata.usedParameterNames()) {
            final Parameter parameter = parameterProvider.getParameter(name).get();
            // An optional parameter with no binding is not replaced, so its literal $name$ text
            // stays in the returned string.
            if (parameter.optional() && parameter.binding() == null) {
                LOG.debug("Skipping optional and unbound parameter {}", parameter.name());
            } else {
                final Parameter.BindingHandler bindingHandler = bindingHandlers.get(parameter.binding().type()).get();
                final Object resolvedValue = bindingHandler.resolve(parameter.binding(), parameter);

                LOG.debug("Resolved query parameter value: <{}>", resolvedValue);

                // The check is on the value's text, so a value whose toString is empty fails the
                // same way as null.
                if (resolvedValue == null || resolvedValue.toString().isEmpty()) {
                    throw new SearchException(new EmptyParameterError(query,
                            "Resolved value for parameter <" + parameter.name() + "> is null or empty"));
                }
                // Do not interpret resolvedValue as a regex (favoring string replacement instead)
                interpolatedString = interpolatedString.replaceAll("\\$" + name + "\\$",
                        Matcher.quoteReplacement(resolvedValue.toString()));
            }
        }

        return interpolatedString;
    }

    /**
     * Collects every used parameter the provider cannot find and throws once. The error carries
     * the full set but names a single parameter, taken from an unordered set, so which one is
     * named is not fixed.
     */
    private void verifyThatAllParamsAreDeclared(ParameterProvider parameterProvider, Query query, QueryMetadata metadata) throws SearchException {
        final Set<QueryParam> unknownParameters = metadata.usedParameters().stream()
                .filter(param -> !parameterProvider.getParameter(param.name()).isPresent())
                .collect(Collectors.toSet());

        if (!unknownParameters.isEmpty()) {
            String firstMissingParamName = unknownParameters.iterator().next().name();
            throw new SearchException(new UnboundParameterError(query, firstMissingParamName, unknownParameters));
        }
    }
}
