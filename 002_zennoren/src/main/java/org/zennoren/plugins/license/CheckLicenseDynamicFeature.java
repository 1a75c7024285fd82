/*
 * Attaches the license-checking request filter only to resource methods that carry RequiresLicense
 * themselves or belong to a class that does. Unannotated endpoints therefore run with no license
 * check. This is decided once per resource method when the application is set up, not per request.
 */
package org.zennoren.plugins.license;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;

import java.lang.reflect.Method;

import org.zennoren.plugins.license.api.annotation.RequiresLicense;

public class CheckLicenseDynamicFeature implements DynamicFeature {
    @Override
    public void configure(final ResourceInfo resourceInfo,
                          final FeatureContext context) {
        final Method resourceMethod = resourceInfo.getResourceMethod();
        final Class<?> resourceClass = resourceInfo.getResourceClass();
        if ((resourceMethod != null && resourceMethod.isAnnotationPresent(RequiresLicense.class)) ||
                (resourceClass != null && resourceClass.isAnnotationPresent(RequiresLicense.class))) {
            context.register(CheckLicenseFilter.class);
        }
    }
}
