/*
 * Renders the plain-text body of an investigation assignment email. buildEmail fills a fixed
 * text-block template by gathering one display value per placeholder: it resolves the assignee
 * through the user and team services and the priority number through the priority service. It then
 * hands the template and the values to TextTemplateMerger. Lookups that find nothing fall back to
 * the NONE marker, so a body is still produced.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.investigations.model.DBPriorityService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.Note;
import org.graylog2.configuration.HttpConfiguration;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.web.customization.CustomizationConfig;

public class EmailTemplateBuilder {

    /**
     * Shown for a status, assignee or priority that is missing or whose lookup finds no match.
     */
    private final static String NONE = "<none>";

    private final HttpConfiguration httpConfiguration;
    private final DBPriorityService dbPriorityService;
    private final UserService userService;
    private final TeamsService teamsService;
    /**
     * When true, links point to the local development address instead of the configured external
     * URI.
     */
    private final Boolean isDevelopmentServer;
    private final CustomizationConfig customizationConfig;

    @Inject
    public EmailTemplateBuilder(HttpConfiguration httpConfiguration,
                                DBPriorityService dbPriorityService,
                                UserService userService,
                                TeamsService teamsService,
                                @Named("isDevelopmentServer") Boolean isDevelopmentServer,
                                CustomizationConfig customizationConfig) {
        this.httpConfiguration = httpConfiguration;
        this.dbPriorityService = dbPriorityService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.isDevelopmentServer = isDevelopmentServer;
        this.customizationConfig = customizationConfig;
    }

    public String buildEmail(Investigation investigation) {

        // The \s escape keeps the trailing space on the first line, which a text block would
        // otherwise strip.
        String templateString = """
            The following investigation has been assigned to you in ${productName}.\s
    
            Investigation Details
            
            Name: ${name}
            Assigned To: ${assignedTo}
            Priority: ${priority}
            Status: ${status}
            Created: ${created}
            ${notesSection}
            
            Click here to view the investigation:
            ${investigationLink}
            """;

        String notesSection = "";
        List<Note> notes = investigation.notes();
        // Only the last note in the list is shown; with no notes the placeholder becomes an empty
        // string and leaves a blank line.
        if (!notes.isEmpty()) {
            Note latestNote = notes.get(notes.size() - 1);
            notesSection = StringUtils.f("Latest note: %s", latestNote.content());
        }

        // Map.of rejects null values, which is why a null status is mapped to NONE and the label
        // helpers return NONE rather than null.
        Map<String, String> valuesMap = Map.of(
            "name", investigation.name(),
            "assignedTo", getAssignmentLabel(investigation),
            "priority", getPriorityLabel(investigation),
            "status", investigation.status() == null ? NONE : investigation.status(),
            "created", investigation.createdAt().toString(),
            "notesSection", notesSection,
            "investigationLink", buildInvestigationLink(investigation),
            "productName", customizationConfig.productName()
        );

        return TextTemplateMerger.substitute(templateString, valuesMap);
    }

    protected String buildInvestigationLink(Investigation investigation) {
        URI baseUri = isDevelopmentServer ? URI.create("http://localhost:8080/") : httpConfiguration.getHttpExternalUri();
        return StringUtils.f("%ssecurity/investigations/%s", baseUri, investigation.id());
    }

    private String getAssignmentLabel(Investigation investigation) {
        // The assignee id is tried first as a user and only then as a team, so a user match wins;
        // the label is the full name followed by "(user)" or the team name followed by "(team)".
        User user = userService.loadById(investigation.assignedTo());
        if (user != null) {
            return StringUtils.f("%s (user)", user.getFullName());
        }
        Optional<TeamDTO> team = teamsService.get(investigation.assignedTo());
        if (team.isPresent()) {
            return StringUtils.f("%s (team)", team.get().name());
        }
        return NONE;
    }

    private String getPriorityLabel(Investigation investigation) {
        Integer priority = investigation.priority();
        if (priority == null) {
            return NONE;
        }
        // The stored number is mapped to its configured text; a number with no matching priority
        // yields NONE.
        Optional<Priority> optionalPriority = dbPriorityService.getByValue(priority);
        if (optionalPriority.isPresent()) {
            return optionalPriority.get().text();
        }
        return NONE;
    }
}
