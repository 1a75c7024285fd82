/*
 * Declares the AI operations on an investigation, each taking the caller's Subject and SearchUser
 * where the investigation is loaded. It offers a deprecated summary built from a rendered prompt
 * template, a report built from the investigation's logs and events, and a deprecated lookup of a
 * template by relative path.
 */
package org.zennoren.plugins.securityapp.investigations.ai.service;

import freemarker.template.Template;

import java.io.IOException;

import org.apache.shiro.subject.Subject;
import org.zennoren.plugins.securityapp.investigations.ai.response.InvestigationReportResponse;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationSummary;
import org.zennoren.plugins.securityapp.investigations.rest.SummaryRequestParameters;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public interface InvestigationSummaryService {
    @Deprecated
    InvestigationSummary getSummaryFor(String investigationId, SummaryRequestParameters summaryRequestParameters, Subject subject, SearchUser searchUser);

    InvestigationReportResponse getInvestigationReport(String investigationId, Subject subject, SearchUser searchUser);

    @Deprecated
    Template getTemplate(String requestParameters) throws IOException;
}
