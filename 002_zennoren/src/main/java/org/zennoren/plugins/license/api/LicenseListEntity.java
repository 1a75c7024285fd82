/*
 * Turns license data into one row of a license listing, built either from a LicenseStatus or from
 * contract data (contract id, dates, company, entitlements, status and traffic flag). Jackson
 * writes the fields under the FIELD_* names. ATTRIBUTES and DEFAULTS describe the columns and the
 * default ordering for those same names. The nested LicenseViolations and LicenseDetails each have
 * one constructor matching each entity constructor, so both sources fill the same shape.
 * sortEntityList then orders already built rows in memory by one of four fields.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.api.claims.Entitlement;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null fields are left out of the JSON. The contract constructor never sets licenseId, so rows
 * built from a contract carry no license_id key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LicenseListEntity {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseListEntity.class);

    /**
     * These strings are the JSON keys, the attribute ids in ATTRIBUTES and the keys compare
     * switches on. Renaming one changes the API output and the sort key at the same time.
     */
    public static final String FIELD_ENTRY_ID = "id";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_TYPE = "license_type";
    public static final String FIELD_PRODUCTS = "products";
    public static final String FIELD_LICENSED_TO = "licensed_to";
    public static final String FIELD_CONTACT = "contact";
    public static final String FIELD_START_DATE = "start_date";
    public static final String FIELD_END_DATE = "end_date";
    public static final String FIELD_LICENSE_ID = "license_id";
    public static final String FIELD_DETAILS = "details";
    public static final String FIELD_VIOLATIONS = "violations";
    public static final String FIELD_TRAFFIC_PROVISIONED = "traffic_provisioned";

    /**
     * Values for the type field. The LicenseStatus constructor picks one by license kind; the
     * contract constructor always uses TYPE_DRAW_DOWN.
     */
    private static final String TYPE_DAILY = "Daily Usage";
    private static final String TYPE_DAILY_RAW = "Daily Usage Raw";
    private static final String TYPE_DRAW_DOWN = "Draw-Down";

    @JsonProperty(FIELD_ENTRY_ID)
    String id;
    @JsonProperty(FIELD_STATUS)
    EntityStatus status;
    @JsonProperty(FIELD_TYPE)
    String type;
    @JsonProperty(FIELD_PRODUCTS)
    String products;
    @JsonProperty(FIELD_LICENSED_TO)
    String licensedTo;
    @JsonProperty(FIELD_CONTACT)
    String contact;
    @JsonProperty(FIELD_START_DATE)
    ZonedDateTime startDate;
    @JsonProperty(FIELD_END_DATE)
    ZonedDateTime endDate;
    @JsonProperty(FIELD_LICENSE_ID)
    @Nullable String licenseId;
    @JsonProperty(FIELD_DETAILS)
    LicenseDetails details;
    @JsonProperty(FIELD_VIOLATIONS)
    LicenseViolations violations;

    /**
     * Declaration order is the status sort order, because compare uses Enum.compareTo. An
     * ascending sort lists ACTIVE, QUEUED, EXPIRED, INACTIVE, UNDEFINED in that order. getStatus
     * never yields UNDEFINED.
     */
    public enum EntityStatus {
        ACTIVE("active"), QUEUED("queued"),
        EXPIRED("expired"), INACTIVE("inactive"),
        UNDEFINED("undefined");

        public final String label;

        EntityStatus(String label) {
            this.label = label;
        }
    }

    @Nullable
    public String licenseId(){
        return licenseId;
    }

    public EntityStatus getStatus(){
        return status;
    }

    public LicenseDetails details(){
        return details;
    }

    public LicenseViolations getViolations() {
        return violations;
    }

    public ZonedDateTime getStartDate(){
        return startDate;
    }

    public ZonedDateTime getEndDate() {
        return endDate;
    }


    /**
     * Replaces both dates together, discarding the values the constructor derived, including an
     * end date computed from expiresIn.
     */
    public void setLifetime(ZonedDateTime startDate, ZonedDateTime endDate){
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Only status, contact, start_date and end_date are marked sortable, which matches the four
     * cases compare handles. Marking another column sortable without a compare case leaves its
     * order unchanged.
     */
    public static final List<EntityAttribute> ATTRIBUTES = List.of(
            EntityAttribute.builder()
                    .id(FIELD_ENTRY_ID)
                    .title("Id")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(true)
                    .searchable(false)
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_STATUS)
                    .title("Status")
                    .sortable(true)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_TYPE)
                    .title("License Type")
                    .sortable(false)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_PRODUCTS)
                    .title("Products")
                    .sortable(false)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_LICENSED_TO)
                    .title("Licensed To")
                    .sortable(false)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_CONTACT)
                    .title("Contact")
                    .sortable(true)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_START_DATE)
                    .title("Valid from")
                    .type(SearchQueryField.Type.DATE)
                    .sortable(true)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_END_DATE)
                    .title("Expiration date")
                    .type(SearchQueryField.Type.DATE)
                    .sortable(true)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_LICENSE_ID)
                    .title("Id")
                    .sortable(false)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_DETAILS)
                    .title("Details")
                    .sortable(false)
                    .searchable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(FIELD_VIOLATIONS)
                    .title("State")
                    .sortable(false)
                    .searchable(false)
                    .build()
    );

    /**
     * The default ordering is status ascending. Locale.ROOT keeps the upper-casing to "ASC"
     * independent of the JVM's default locale, so valueOf finds the constant.
     */
    public static final EntityDefaults DEFAULTS = EntityDefaults.builder()
            .sort(Sorting.create("status", Sorting.Direction.valueOf("asc".toUpperCase(Locale.ROOT))))
            .build();

    /**
     * Each call draws a fresh random id, so two rows built from the same status never share an id.
     * Status and end date are both measured against the current UTC time at construction.
     */
    public LicenseListEntity(LicenseStatus licenseStatus) {
        var license = licenseStatus.license();

        this.id = UUID.randomUUID().toString();
        this.status = getStatus(licenseStatus, ZonedDateTime.now(ZoneOffset.UTC));

        // The draw-down check runs first, so a draw-down license is labelled Draw-Down even if it
        // is also a LicenseDailyUsageInput. Otherwise LicenseDailyUsageInput gets Daily Usage Raw
        // and anything else gets Daily Usage.
        this.type = license.isDrawDownLicense()
                ? TYPE_DRAW_DOWN
                : (license instanceof LicenseDailyUsageInput
                ? TYPE_DAILY_RAW
                : TYPE_DAILY);

        this.products = formatProducts(license);
        this.licensedTo = licenseStatus.audience().company();
        // Company C, name N and email E give "C N<E>", with no space before the angle bracket.
        this.contact = StringUtils.f("%s %s<%s>",
                licenseStatus.audience().company(),
                licenseStatus.audience().name(),
                licenseStatus.audience().email());

        this.startDate = license.notBeforeDate();
        // A daily license keeps its fixed expiration date. Any other license gets now plus
        // expiresIn, so the value shifts with each construction. With expiresIn at its builder
        // default of zero, it equals the construction time.
        this.endDate = license.isDailyLicense() ? license.expirationDate() : ZonedDateTime.now(ZoneOffset.UTC).plus(licenseStatus.expiresIn());
        this.licenseId = license.id();

        this.details = new LicenseDetails(licenseStatus);
        this.violations = new LicenseViolations(licenseStatus);
    }

    /**
     * Rows built from a contract have the company as both licensedTo and contact, no license id,
     * and always the Draw-Down type.
     */
    public LicenseListEntity(
            String contractId,
            ZonedDateTime startDate,
            ZonedDateTime endDate,
            String company,
            List<Entitlement> entitlements,
            EntityStatus status,
            boolean trafficExceeded
    ) {
        this.id = UUID.randomUUID().toString();
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.products = formatEntitlements(entitlements);
        this.licensedTo = company;
        this.contact = company;
        this.type = TYPE_DRAW_DOWN;
        this.violations = new LicenseViolations(trafficExceeded);
        this.details = new LicenseDetails(entitlements, trafficExceeded, contractId);
    }


    /**
     * The checks run in priority order: expired wins even if active is also set, then active. A
     * license that is neither gives INACTIVE if its not-before date is still ahead (for example,
     * it starts tomorrow) and QUEUED if that date has passed (for example, it started yesterday).
     */
    private static EntityStatus getStatus(LicenseStatus licenseStatus, ZonedDateTime now){
        if (licenseStatus.expired()){
            return EntityStatus.EXPIRED;
        }
        if (licenseStatus.active()){
            return EntityStatus.ACTIVE;
        }
        if (now.isBefore(licenseStatus.license().notBeforeDate())){
            return EntityStatus.INACTIVE;
        }

        return EntityStatus.QUEUED;
    }

    /**
     * A draw-down license lists its entitlement names; every other license returns its subject
     * text unchanged.
     */
    public static String formatProducts(License license){
        if (license instanceof LicenseDrawdown) {
            var licenseDrawDown = (LicenseDrawdown) license;

            return formatEntitlements(licenseDrawDown.entitlements());
        }

        return license.subject();
    }

    /**
     * Known names get display labels and unknown names pass through. The results are joined by
     * commas with no spaces, so ["/license/enterprise", "traffic", "x"] gives
     * "Enterprise,Volume,x". An empty list gives an empty string.
     */
    public static String formatEntitlements(List<Entitlement> entitlements){
        return entitlements.stream()
                .map(Entitlement::name)
                .map(t -> {
                    return switch (t) {
                        case "/license/security" -> "Security";
                        case "/license/enterprise" -> "Enterprise";
                        case "traffic" -> "Volume";
                        default -> t;
                    };
                }).collect(Collectors.joining(","));
    }

    /**
     * "ASC" is matched ignoring case; any other order value sorts descending by swapping the
     * comparator arguments. An unknown sort key compares every pair as equal, so the stable sort
     * returns the input order. A null order throws. The result is an unmodifiable list.
     */
    public static List<LicenseListEntity> sortEntityList(String sort, String order, List<LicenseListEntity> entityList) {
        return entityList.stream()
                .sorted((e1, e2) -> order.equalsIgnoreCase("ASC") ? compare(e1, e2, sort) : compare(e2, e1, sort))
                .toList();
    }

    /**
     * A null sort key throws from the String switch, and a null field in either row makes
     * compareTo throw.
     */
    private static int compare(LicenseListEntity e1, LicenseListEntity e2, String sort) {
        return switch (sort) {
            case FIELD_STATUS -> e1.status.compareTo(e2.status);
            case FIELD_CONTACT -> e1.contact.compareTo(e2.contact);
            case FIELD_START_DATE -> e1.startDate.compareTo(e2.startDate);
            case FIELD_END_DATE -> e1.endDate.compareTo(e2.endDate);
            default -> 0;
        };
    }

    /**
     * Per-license violation flags, serialized under snake_case keys.
     */
    public static class LicenseViolations{

        @JsonProperty("cluster_not_covered")
        boolean clusterNotCovered;
        @JsonProperty("nodes_exceeded")
        boolean nodesExceeded;
        @JsonProperty("traffic_exceeded")
        boolean trafficExceeded;
        @JsonProperty("remote_checks_failed")
        boolean remoteChecksFailed;
        @JsonProperty("expired")
        boolean expired;
        @JsonProperty("violated")
        boolean violated;

        public LicenseViolations(LicenseStatus licenseStatus){
            this.clusterNotCovered = licenseStatus.clusterNotCovered();
            this.nodesExceeded = licenseStatus.nodesExceeded();
            this.trafficExceeded = licenseStatus.trafficExceeded();
            this.remoteChecksFailed = licenseStatus.remoteChecksFailed();
            this.expired = licenseStatus.expired();
            this.violated = licenseStatus.violated();
        }

        /**
         * Rows built from a contract carry only the traffic flag; all other flags, including
         * violated, stay false even when trafficExceeded is true.
         */
        public LicenseViolations(boolean trafficExceeded){
            this.clusterNotCovered = false;
            this.nodesExceeded = false;
            this.trafficExceeded = trafficExceeded;
            this.remoteChecksFailed = false;
            this.expired = false;
            this.violated = false;
        }

        public boolean isTrafficExceeded(){
            return this.trafficExceeded;
        }
    }

    /**
     * Boxed fields left null are dropped from the JSON. Primitive fields are always written, as
     * zero or false when unset.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class LicenseDetails {

        @JsonProperty("trial")
        boolean trial;
        @JsonProperty("version")
        int version;
        @JsonProperty(FIELD_TRAFFIC_PROVISIONED)
        long trafficProvisioned;
        @JsonProperty("traffic_limit")
        long trafficLimit;
        @JsonProperty("number_of_nodes")
        @Nullable Integer numberOfNodes;
        @JsonProperty("require_remote_check")
        @Nullable Boolean requireRemoteCheck;
        @JsonProperty("allowed_remote_check_failures")
        @Nullable Integer allowedRemoteCheckFailures;
        @JsonProperty("traffic_check_range")
        @Nullable Duration trafficCheckRange;
        @JsonProperty("allowed_traffic_violations")
        @Nullable Integer allowedTrafficViolations;
        @JsonProperty("expiration_warning_range")
        @Nullable Duration expirationWarningRange;

        @JsonProperty("contract_id")
        @Nullable String contractId;

        public long trafficProvisioned(){
            return this.trafficProvisioned;
        }

        public long trafficLimit(){
            return this.trafficLimit;
        }

        public String contractId(){
            return this.contractId;
        }

        public int version(){
            return this.version;
        }

        /**
         * Returns 0 when no value was set, as for draw-down, contract or unknown license types.
         */
        public int allowedTrafficViolations(){
            return this.allowedTrafficViolations != null ? this.allowedTrafficViolations : 0;
        }

        /**
         * Copies field by field, so any field added to this class must also be copied here or the
         * copy will hold its default.
         */
        public LicenseDetails(LicenseDetails details){
            this.trial = details.trial;
            this.version = details.version;
            this.trafficProvisioned = details.trafficProvisioned;
            this.trafficLimit = details.trafficLimit;
            this.numberOfNodes = details.numberOfNodes;
            this.requireRemoteCheck = details.requireRemoteCheck;
            this.allowedRemoteCheckFailures = details.allowedRemoteCheckFailures;
            this.allowedTrafficViolations = details.allowedTrafficViolations;
            this.expirationWarningRange = details.expirationWarningRange;
            this.contractId = details.contractId;
            this.trafficCheckRange = details.trafficCheckRange;
        }

        public LicenseDetails(LicenseStatus licenseStatus){
            final License license = licenseStatus.license();
            this.trial = licenseStatus.trial();
            this.version = license.version();
            this.contractId = license.contractId();

            // For daily licenses, limit and provisioned traffic are the same license value. The
            // node count is read only for version 1, so for later versions it stays null and is
            // left out of the JSON.
            if (license instanceof DailyLicense){
                var dailyLicense = (DailyLicense)license;

                if (dailyLicense.version() == 1){
                    this.numberOfNodes = dailyLicense.enterprise().numberOfNodes();
                }

                this.trafficLimit = license.trafficLimit();
                this.trafficProvisioned = license.trafficLimit();
                this.requireRemoteCheck = dailyLicense.enterprise().requireRemoteCheck();
                this.allowedRemoteCheckFailures = dailyLicense.enterprise().allowedRemoteCheckFailures();
                this.trafficCheckRange = dailyLicense.enterprise().trafficCheckRange();
                this.allowedTrafficViolations = dailyLicense.enterprise().allowedTrafficViolations();
                this.expirationWarningRange = dailyLicense.enterprise().expirationWarningRange();
            } else if (license instanceof LicenseDrawdown){
                var licenseDrawDown = (LicenseDrawdown)license;

                this.trafficLimit = licenseStatus.trafficLimit();
                this.trafficProvisioned = licenseDrawDown.trafficLimit();
            } else {
                // For any other type, the traffic fields stay 0 and every boxed field stays null,
                // so the JSON holds only trial, version, the zero traffic values and contract_id
                // if set.
                LOG.warn("Unknown license type {}", license.getClass().getSimpleName());
            }
        }

        /**
         * Provisioned traffic is the sum over the entitlements, and the limit falls to 0 once
         * traffic is exceeded. For a sum of 500, exceeded gives limit 0 with provisioned 500, and
         * not exceeded gives 500 and 500. The version is fixed at 3 and the boxed fields stay
         * null.
         */
        public LicenseDetails(List<Entitlement> entitlements, boolean trafficExceeded, String contractId){
            this.trial = false;
            this.contractId = contractId;
            this.trafficProvisioned = LicenseDrawdown.sumTraffic(entitlements);
            this.trafficLimit = trafficExceeded ? 0 : this.trafficProvisioned;
            this.version = 3;
        }
    }
}
