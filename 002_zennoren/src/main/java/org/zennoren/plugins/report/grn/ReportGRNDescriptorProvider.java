package org.zennoren.plugins.report.grn;

import jakarta.inject.Inject;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNDescriptor;
import org.zennoren.grn.GRNDescriptorProvider;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;

/** Describes a report GRN by the report's title; an unknown report keeps its id as title. */
public class ReportGRNDescriptorProvider implements GRNDescriptorProvider {
    private final ReportService reportService;

    @Inject
    public ReportGRNDescriptorProvider(ReportService reportService) {
        this.reportService = reportService;
    }

    @Override
    public GRNDescriptor get(GRN grn) {
        final ReportConfiguration report = reportService.load(grn.entity());
        return GRNDescriptor.create(grn, report == null ? grn.entity() : report.title());
    }
}
