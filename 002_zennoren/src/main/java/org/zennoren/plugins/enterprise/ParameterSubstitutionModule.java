package org.zennoren.plugins.enterprise;

import com.google.inject.name.Names;

import org.zennoren.plugins.enterprise.search.elasticsearch.QueryStringParameterSubstitution;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.plugins.views.ViewsModule;

/**
 * Substitutes search parameters ($name$) into query strings; searches with parameters need the
 * enterprise license.
 */
public class ParameterSubstitutionModule extends ViewsModule {
    @Override
    protected void configure() {
        bind(LicenseCheck.class).annotatedWith(Names.named("ViewsLicenseCheck")).to(ViewsLicenseCheck.class);
        registerQueryStringDecorator(QueryStringParameterSubstitution.class);
    }
}
