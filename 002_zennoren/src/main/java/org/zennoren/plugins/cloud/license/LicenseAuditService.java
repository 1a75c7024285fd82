package org.zennoren.plugins.cloud.license;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import jakarta.inject.Inject;

import java.util.Optional;

import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseService;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.system.NodeId;

/**
 * Thin wrapper over LicenseService. Only persist emits an audit event; lookups and removals are
 * not audited.
 */
public class LicenseAuditService {
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    private final LicenseService licenseService;

    @Inject
    public LicenseAuditService(AuditEventSender auditEventSender,
                               NodeId nodeId,
                               LicenseService licenseService) {
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.licenseService = licenseService;
    }

    public void persist(License license, String licenseJwt) {
        // Save license via the license service
        licenseService.saveLicense(licenseJwt);

        auditEventSender.success(AuditActor.system(nodeId), "license:license:create", ImmutableMap.of("licenseId", license.id()));
    }

    public Optional<License> findByLicenseId(String licenseId) {
        return licenseService.getLicense(licenseId);
    }

    public ImmutableMultimap<String, License> getLicensesBySubject() {
        return licenseService.getLicensesBySubject();
    }

    public void removeLicense(String licenseId) {
        licenseService.removeLicense(licenseId);
    }
}
