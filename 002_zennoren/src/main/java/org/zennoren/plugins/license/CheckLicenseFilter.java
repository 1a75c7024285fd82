/*
 * Rejects requests to licensed endpoints with 402 Payment Required unless the license manager
 * reports a valid license for the subject named in RequiresLicense. A method-level annotation
 * takes precedence over a class-level one. The annotation must name exactly one of a single
 * subject or a list of alternative subjects.
 */
package org.zennoren.plugins.license;

import jakarta.inject.Inject;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class CheckLicenseFilter implements ContainerRequestFilter {

    private final Logger LOG = LoggerFactory.getLogger(CheckLicenseFilter.class);
    private final ResourceInfo resourceInfo;
    private final LicenseManager licenseManager;

    @Inject
    public CheckLicenseFilter(@Context ResourceInfo resourceInfo, LicenseManager licenseManager) {
        this.resourceInfo = resourceInfo;
        this.licenseManager = licenseManager;
    }

    private void checkLicense(RequiresLicense annotation) {
        final boolean hasSubject = !annotation.subject().isEmpty();
        final boolean hasAnySubject = annotation.anySubject().length > 0;
        // Setting both, or leaving both empty, is a misconfigured annotation; it fails with
        // IllegalStateException instead of either granting or denying access.
        if (hasSubject == hasAnySubject) {
            throw new IllegalStateException("@RequiresLicense must specify exactly one of 'subject' or 'anySubject'");
        }
        final String message = annotation.message();
        if (hasSubject) {
            if (!licenseManager.hasValidLicense(URI.create(annotation.subject()))) {
                LOG.error(message);
                throw new ClientErrorException(message, Response.Status.PAYMENT_REQUIRED);
            }
        } else {
            // Any one valid license suffices: for subjects A and B, a missing A with a valid B
            // passes, and anyMatch stops checking at the first valid one.
            final boolean anyLicensed = Arrays.stream(annotation.anySubject())
                    .map(URI::create)
                    .anyMatch(licenseManager::hasValidLicense);
            if (!anyLicensed) {
                LOG.error(message);
                throw new ClientErrorException(message, Response.Status.PAYMENT_REQUIRED);
            }
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // The method is checked before the class, so a method annotation overrides its class's
        // annotation, for example with a different subject or message.
        if (resourceInfo.getResourceMethod().isAnnotationPresent(RequiresLicense.class)) {
            checkLicense(resourceInfo.getResourceMethod().getAnnotation(RequiresLicense.class));
        } else if (resourceInfo.getResourceClass().isAnnotationPresent(RequiresLicense.class)) {
            checkLicense(resourceInfo.getResourceClass().getAnnotation(RequiresLicense.class));
        }
    }
}
