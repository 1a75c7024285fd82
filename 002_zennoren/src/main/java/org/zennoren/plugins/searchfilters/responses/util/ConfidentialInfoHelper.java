/*
 * Rewrites a page of search filter usages so that each entry shows only what the given user is
 * allowed to see. pageListWithHiddenConfidentialInfo sends every element through
 * hideConfidentialDataIfNeeded and copies the page metadata unchanged. A view-typed usage the user
 * cannot read, or one whose check throws IllegalArgumentException, is replaced by a copy with
 * placeholder text. Any other usage is rebuilt with a capability name from retrieveCapability.
 * That name comes from testing delete, then update or edit, then read permission, and taking the
 * first one granted.
 */
package org.zennoren.plugins.searchfilters.responses.util;

import java.util.Locale;
import java.util.stream.Collectors;

import org.zennoren.plugins.searchfilters.model.usage.EventDefinitionUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsage;
import org.zennoren.plugins.searchfilters.model.usage.SigmaRuleUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.ViewUsingSearchFilter;
import org.zennoren.plugins.searchfilters.model.usage.WidgetUsingSearchFilter;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewLike;
import org.graylog2.rest.models.tools.responses.PageListResponse;

public class ConfidentialInfoHelper {

    /**
     * Levels are listed from most to least access and match the order in which retrieveCapability
     * tests permissions.
     */
    enum Capability {
        OWNER,
        MANAGER,
        VIEWER,
        NONE;

        /**
         * Capitalizes only the first letter, for example MANAGER gives "Manager" and NONE gives
         * "None".
         */
        String prettyName() {
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Put in place of ids, titles and widget details that the user may not see.
     */
    static final String CONFIDENTIAL_DATA_REPLACEMENT = "<confidential>";

    public PageListResponse<SearchFilterUsage> pageListWithHiddenConfidentialInfo(final PageListResponse<? extends SearchFilterUsage> original, final SearchUser searchUser) {

        if (original.elements().isEmpty()) {
            // If the original list is empty, there's no way with which we could hide something. It is strange but safe to cast in this situation.
            return (PageListResponse<SearchFilterUsage>) original;
        }

        // Builds a new response that keeps query, pagination, total, sort, order, attributes and
        // defaults from the original and replaces only the elements.
        return PageListResponse.create(
                original.query(),
                original.paginationInfo(),
                original.total(),
                original.sort(),
                original.order(),
                original.elements().stream()
                        .map(element -> hideConfidentialDataIfNeeded(element, searchUser))
                        .collect(Collectors.toList()),
                original.attributes(),
                original.defaults()
        );
    }

    private SearchFilterUsage hideConfidentialDataIfNeeded(final SearchFilterUsage usage, final SearchUser searchUser) {
        try {
            // Only usages whose type maps to a view type are tested for read access here. Other
            // types skip this test and always go to withCapability, where they can still end up
            // with the capability None.
            if (usage.type().asViewType() != null && !searchUser.canReadView(usage.asViewLike())) {
                return withHiddenConfidentialData(usage);
            }
            return withCapability(usage, searchUser);
        } catch (IllegalArgumentException e) {
            // A failure while resolving the view type or checking access counts as not readable.
            // The entry is masked instead of the whole page failing.
            return withHiddenConfidentialData(usage);
        }
    }

    /**
     * @return element with the confidential data information replaced with a placeholder
     */
    private SearchFilterUsage withHiddenConfidentialData(final SearchFilterUsage usage) {
        // For a view, type and owner are kept, id and title become the placeholder, and the
        // capability is None.
        if (usage instanceof ViewUsingSearchFilter) {
            return ViewUsingSearchFilter.create(
                    CONFIDENTIAL_DATA_REPLACEMENT,
                    usage.type(),
                    CONFIDENTIAL_DATA_REPLACEMENT,
                    usage.owner(),
                    Capability.NONE.prettyName()
            );
        } else if (usage instanceof WidgetUsingSearchFilter) {
            // For a widget, the query id, widget id and widget title are masked as well as id and
            // title; type and owner are kept.
            final WidgetUsingSearchFilter w = ((WidgetUsingSearchFilter) usage);
            return WidgetUsingSearchFilter.create(
                    CONFIDENTIAL_DATA_REPLACEMENT,
                    w.type(),
                    CONFIDENTIAL_DATA_REPLACEMENT,
                    w.owner(),
                    CONFIDENTIAL_DATA_REPLACEMENT,
                    CONFIDENTIAL_DATA_REPLACEMENT,
                    CONFIDENTIAL_DATA_REPLACEMENT,
                    Capability.NONE.prettyName()
            );
        }

        return null;
    }

    /**
     * @return the same element with capability information added, for view, widget, event definition and Sigma rule usages
     */
    private SearchFilterUsage withCapability(final SearchFilterUsage view, final SearchUser searchUser) {
        try {
            // Views and widgets are checked through their ViewLike permissions. Event definitions
            // and Sigma rules are checked against permission strings built from their ids.
            if (view instanceof ViewUsingSearchFilter) {
                return ViewUsingSearchFilter.create(
                        view.id(),
                        view.type(),
                        view.title(),
                        view.owner(),
                        retrieveCapability(searchUser, view.asViewLike()).prettyName()
                );
            } else if (view instanceof WidgetUsingSearchFilter) {
                final WidgetUsingSearchFilter w = ((WidgetUsingSearchFilter) view);
                return WidgetUsingSearchFilter.create(
                        w.id(),
                        w.type(),
                        w.title(),
                        w.owner(),
                        w.queryId(),
                        w.widgetId(),
                        w.widgetTitle(),
                        retrieveCapability(searchUser, view.asViewLike()).prettyName()
                );
            } else if (view instanceof EventDefinitionUsingSearchFilter) {
                final EventDefinitionUsingSearchFilter eventDefinition = ((EventDefinitionUsingSearchFilter) view);
                return new EventDefinitionUsingSearchFilter(
                        view.id(),
                        view.type(),
                        view.title(),
                        view.owner(),
                        retrieveCapability(searchUser, eventDefinition).prettyName()
                );
            } else if (view instanceof SigmaRuleUsingSearchFilter) {
                final SigmaRuleUsingSearchFilter rule = ((SigmaRuleUsingSearchFilter) view);
                return new SigmaRuleUsingSearchFilter(
                        view.id(),
                        view.type(),
                        view.title(),
                        view.owner(),
                        retrieveCapability(searchUser, rule).prettyName()
                );
            }
        } catch (IllegalArgumentException e) {
            // If capability lookup fails, the usage is returned as it came in, without a
            // capability.
            return view;
        }
        return null;
    }

    /**
     * Retrieves capabilities by enumerating them from most permissive to least permissive and checking if the user has those permissions.
     *
     * @param searchUser the user for whom to retrieve permissions
     * @param view       the view or object for which permissions will be checked
     * @return most permissive capability
     */
    private Capability retrieveCapability(final SearchUser searchUser, final ViewLike view) {
        // The first granted permission wins, so a user who can update and read but not delete gets
        // MANAGER, which prettyName turns into "Manager".
        if (searchUser.canDeleteView(view)) {
            return Capability.OWNER;
        } else if (searchUser.canUpdateView(view)) {
            return Capability.MANAGER;
        } else if (searchUser.canReadView(view)) {
            return Capability.VIEWER;
        } else {
            return Capability.NONE;
        }
    }
    private Capability retrieveCapability(final SearchUser searchUser, final EventDefinitionUsingSearchFilter usage) {
        // Uses the same delete, edit, read order as for views, with permissions scoped to this
        // event definition's id.
        if (searchUser.isPermitted("eventdefinitions:delete", usage.id())) {
            return Capability.OWNER;
        } else if (searchUser.isPermitted("eventdefinitions:edit", usage.id())) {
            return Capability.MANAGER;
        } else if (searchUser.isPermitted("eventdefinitions:read", usage.id())) {
            return Capability.VIEWER;
        } else {
            return Capability.NONE;
        }
    }
    /**
     * Uses the same order for Sigma rules, scoped to the rule's id.
     */
    private Capability retrieveCapability(final SearchUser searchUser, final SigmaRuleUsingSearchFilter usage) {
        if (searchUser.isPermitted("sigma_rules:delete", usage.id())) {
            return Capability.OWNER;
        } else if (searchUser.isPermitted("sigma_rules:edit", usage.id())) {
            return Capability.MANAGER;
        } else if (searchUser.isPermitted("sigma_rules:read", usage.id())) {
            return Capability.VIEWER;
        } else {
            return Capability.NONE;
        }
    }
}
