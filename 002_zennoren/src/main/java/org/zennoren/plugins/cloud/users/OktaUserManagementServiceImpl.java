/*
 * Keeps each local user in step with an Okta directory: every change is first sent to Okta through
 * OktaUserClient, and the inherited database-backed service then stores it. On creation the user
 * is registered in Okta. The stored auth backend whose config type is "okta" is then turned into a
 * live backend, and a local record is provisioned whose authServiceUid is the Base64-encoded Okta
 * id. Updates, status changes, password changes and deletes decode that id again to reach the same
 * Okta account. Okta errors are rethrown as BadRequestException before any local write happens.
 */
package org.zennoren.plugins.cloud.users;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.unboundid.util.Base64;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.ServerErrorException;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.ZoneId;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.plugins.cloud.users.okta.api.OktaException;
import org.zennoren.plugins.cloud.users.okta.api.OktaNotFoundException;
import org.zennoren.security.PermissionAndRoleResolver;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.ProvisionerService;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.entities.EntityRegistrar;
import org.graylog2.Configuration;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.database.ValidationException;
import org.graylog2.plugin.database.users.User;
import org.graylog2.security.AccessTokenService;
import org.graylog2.security.InMemoryRolePermissionResolver;
import org.graylog2.shared.users.ChangeUserRequest;
import org.graylog2.shared.users.UserManagementService;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.users.RoleService;
import org.graylog2.users.UserImpl;
import org.graylog2.users.UserManagementServiceImpl;
import org.graylog2.users.UserServiceImpl;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Users made by create() are OktaUserImpl instances, which is the only type doCreate accepts; the
 * other operations take any User but rely on its authServiceUid holding the encoded Okta id.
 */
public class OktaUserManagementServiceImpl extends UserManagementServiceImpl implements UserManagementService {

    private static final Logger LOG = LoggerFactory.getLogger(OktaUserManagementServiceImpl.class);

    private final OktaUserImpl.Factory oktaUserFactory;
    private final ProvisionerService provisionerService;
    private final OktaUserClient oktaUserClient;
    /**
     * Backend factories keyed by backend type; doCreate only reads the "okta" entry.
     */
    private final Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> backendFactories;
    private final DBAuthServiceBackendService backendDbService;

    /**
     * The parent's dependencies are passed straight to super; the last five are kept for the Okta
     * and provisioning calls.
     */
    @Inject
    public OktaUserManagementServiceImpl(MongoConnection mongoConnection,
                                         Configuration configuration,
                                         RoleService roleService,
                                         AccessTokenService accessTokenService,
                                         UserImpl.Factory userFactory,
                                         OktaUserImpl.Factory oktaUserFactory,
                                         InMemoryRolePermissionResolver inMemoryRolePermissionResolver,
                                         EventBus serverEventBus,
                                         GRNRegistry grnRegistry,
                                         PermissionAndRoleResolver permissionAndRoleResolver,
                                         OktaUserClient oktaUserClient,
                                         ProvisionerService provisionerService,
                                         Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> backendFactories,
                                         DBAuthServiceBackendService backendDbService,
                                         EntityRegistrar entityRegistrar) {
        super(mongoConnection, configuration, roleService, accessTokenService, userFactory, inMemoryRolePermissionResolver, serverEventBus, grnRegistry, permissionAndRoleResolver, entityRegistrar);
        this.oktaUserFactory = oktaUserFactory;
        this.oktaUserClient = oktaUserClient;
        this.provisionerService = provisionerService;
        this.backendFactories = backendFactories;
        this.backendDbService = backendDbService;
    }

    /**
     * Seeds an OktaUserImpl with the same initial fields the base user service uses, so users from
     * here pass the type check in doCreate.
     */
    public User create() {
        return oktaUserFactory.create(UserServiceImpl.initialUserFields());
    }

    /**
     * Runs all local validation before the first remote call, so a bad username or missing name
     * never reaches Okta.
     */
    public String doCreate(User user) {
        if (!(user instanceof OktaUserImpl oktaUserImpl)) {
            throw new RuntimeException("Expected an OktaUserImpl instance. This is a bug");
        }

        validateUsername(oktaUserImpl.getName());
        validateUsernameEmailMatch(oktaUserImpl.getName(), oktaUserImpl.getEmail());

        LOG.debug("Creating user [{}] in Okta", oktaUserImpl.getId());
        // Both names are required by the Okta call; a missing one fails here with
        // IllegalStateException, before Okta is contacted.
        final String firstName = oktaUserImpl.getFirstName().orElseThrow(() -> new IllegalStateException("A firstName is required"));
        final String lastName = oktaUserImpl.getLastName().orElseThrow(() -> new IllegalStateException("A lastName is required"));

        final String oktaUserId;
        try {
            // The returned Okta id is what ties the local and remote accounts together; it is
            // stored encoded as the authServiceUid below.
            oktaUserId = oktaUserClient.createUser(oktaUserImpl.getName(), firstName, lastName,
                    oktaUserImpl.getEmail(), oktaUserImpl.getOriginalPassword());
        } catch (OktaException e) {
            throw new BadRequestException(f("Failed to create new Okta user [%s]: %s", oktaUserImpl.getName(), ExceptionUtils.formatMessageCause(e)), e);
        }

        LOG.debug("Preparing to provision user [{}]", oktaUserImpl.getName());
        final String oktaAuthBackendType = "okta";

        final AuthServiceBackendDTO oktaAuthDto;

        // Try-with-resources closes the database stream. If several backends have type "okta", the
        // first one in stream order is used.
        try (final Stream<AuthServiceBackendDTO> stream = backendDbService.streamAll()) {
            oktaAuthDto = stream.filter(b -> b.config().type().equals(oktaAuthBackendType))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("The Okta auth service does not exist. This is a bug."));
        }

        // The same "okta" key selects the factory, which builds a backend from the stored DTO; its
        // type and id are then recorded on the provisioned user.
        final AuthServiceBackend.Factory<? extends AuthServiceBackend> oktaAuthFactory = backendFactories.get(oktaAuthBackendType);
        final AuthServiceBackend authServiceBackend = oktaAuthFactory.create(oktaAuthDto);

        LOG.debug("Provisioning user [{}]", oktaUserImpl.getName());
        // decodeOktaUserId reverses the Base64 step, so every later Okta call finds this account;
        // the user's role ids become its default roles.
        final UserDetails.Builder detailsBuilder = provisionerService.newDetails(authServiceBackend)
                .authServiceType(authServiceBackend.backendType())
                .authServiceId(authServiceBackend.backendId())
                .accountIsEnabled(true)
                .base64AuthServiceUid(Base64.encode(oktaUserId)) // using the provider id as the GL authServiceUid
                .username(oktaUserImpl.getName())
                .firstName(firstName)
                .lastName(lastName)
                .email(oktaUserImpl.getEmail())
                .isExternal(false)
                .defaultRoles(oktaUserImpl.getRoleIds());
        // The timezone is optional; the Joda zone is converted through its string id, e.g.
        // "Europe/Berlin" becomes ZoneId.of("Europe/Berlin").
        final DateTimeZone userTimezone = oktaUserImpl.getTimeZone();
        if (userTimezone != null) {
            detailsBuilder.timezone(ZoneId.of(userTimezone.getID()));
        }
        final UserDetails provisionedUserDetails = provisionerService.provision(detailsBuilder.build());

        // The result is the local database id of the provisioned user; an empty id is treated as a
        // failed provisioning.
        return provisionedUserDetails.databaseId().orElseThrow(() -> new RuntimeException("User could not be provisioned."));
    }

    /**
     * Okta is called only when the user belongs to an Okta backend and the request sets a first or
     * last name, and even then only if the user holds both names. In every path that does not
     * throw, the user is still saved locally.
     */
    public String update(User user, ChangeUserRequest changeUserRequest) throws ValidationException {
        validateUsernameEmailMatch(user.getName(), user.getEmail());

        if (isOktaUser(user) && hasOktaManagedChanges(changeUserRequest)) {
            final String oktaUserId = decodeOktaUserId(user);
            LOG.debug("Updating user [{}/{}] in Okta.", user.getId(), oktaUserId);

            try {
                final Optional<String> firstNameOptional = user.getFirstName();
                final Optional<String> lastNameOptional = user.getLastName();
                if (firstNameOptional.isPresent() && lastNameOptional.isPresent()) {
                    oktaUserClient.updateUser(oktaUserId, firstNameOptional.get(), lastNameOptional.get());
                } else {
                    LOG.debug("A first/last name were not provided for user [{}] with this update call. No changes will be made in Okta, but the user will still be saved to the database.", user.getId());
                }

            } catch (OktaException e) {
                throw new BadRequestException(f("Failed to update Okta user [%s/%s]: %s",
                        user.getId(), oktaUserId, ExceptionUtils.formatMessageCause(e)), e);
            }
        } else {
            LOG.debug("User [{}] is not an Okta user. Only updating locally.", user.getId());
        }

        return super.save(user);
    }

    /**
     * Only the two name fields count as Okta-managed; for example, a request changing just the
     * timezone skips Okta.
     */
    private boolean hasOktaManagedChanges(ChangeUserRequest changeUserRequest) {
        return changeUserRequest.firstName() != null || changeUserRequest.lastName() != null;
    }

    private void validateUsername(final String username) {
        if (!EmailValidator.getInstance().isValid(username)) {
            throw new BadRequestException(f("[%s] is an invalid Username. The Username must be an email address.", username));
        }
    }

    /**
     * Both values must be non-null, since trim is called on each before the case-insensitive
     * comparison.
     */
    private void validateUsernameEmailMatch(final String username, final String email) {
        if (!StringUtils.equalsIgnoreCase(username.trim(), email.trim())) {
            throw new BadRequestException("The Username and Email must match.");
        }
    }

    /**
     * Reads the current Okta status first so a redundant suspend or unsuspend is skipped:
     * disabling a user already "SUSPENDED", or enabling one already "ACTIVE", only changes the
     * local status. A status other than DISABLED or ENABLED makes no Okta change beyond the status
     * read. Unlike update, there is no isOktaUser check, so the user must have an encoded Okta id.
     */
    @Override
    public void setUserStatus(User user, User.AccountStatus newStatus) throws ValidationException {
        final String oktaUserId = decodeOktaUserId(user);

        final String currentOktaStatus;
        try {
            currentOktaStatus = oktaUserClient.getStatus(oktaUserId);
        } catch (OktaException e) {
            throw new BadRequestException(f("Failed to retrieve Okta status. error [%s]", ExceptionUtils.formatMessageCause(e)), e);
        }

        if (newStatus == User.AccountStatus.DISABLED) {
            try {
                if (currentOktaStatus.equals("SUSPENDED")) {
                    LOG.warn("User [{}] is already suspended in Okta. Only disabling locally.", user.getId());
                } else {
                    oktaUserClient.suspendUser(oktaUserId);
                }
            } catch (OktaException e) {
                throw new BadRequestException(f("Failed to deactivate user with status in Okta. Current user status [%s] error [%s]", currentOktaStatus, ExceptionUtils.formatMessageCause(e)), e);
            }
        } else if (newStatus == User.AccountStatus.ENABLED) {
            try {
                if (currentOktaStatus.equals("ACTIVE")) {
                    LOG.warn("User [{}] is already active in Okta. Only enabling locally.", user.getId());
                } else {
                    oktaUserClient.unsuspendUser(oktaUserId);
                }
            } catch (OktaException e) {
                throw new BadRequestException(f("Failed to activate user with status in Okta. Current user status [%s] error [%s]", currentOktaStatus, ExceptionUtils.formatMessageCause(e)), e);
            }
        }

        super.setUserStatus(user, newStatus);
    }

    /**
     * Returns true for every user and every password.
     */
    public boolean isUserPassword(User user, String password) {
        // The password is not checked locally.
        return true;
    }

    /**
     * Sets a new password in Okta without the old one; nothing is stored locally, and a blank new
     * password is rejected before any remote call.
     */
    public void changePassword(User user, String newPassword) {
        if (isBlank(newPassword)) {
            throw new BadRequestException("Please provide both the old password, an the new password.");
        }
        try {
            oktaUserClient.setUserPassword(decodeOktaUserId(user), newPassword);
        } catch (OktaException e) {
            throw new BadRequestException(f("Failed to change user password in Okta. [%s]", ExceptionUtils.formatMessageCause(e)), e);
        }
    }

    /**
     * Both passwords must be non-blank; the old password is passed to Okta with the new one, and
     * again nothing is written locally.
     */
    public void changePassword(User user, String oldPassword, String newPassword) {
        if (isBlank(oldPassword) || isBlank(newPassword)) {
            throw new BadRequestException("Please provide both the old password, an the new password.");
        }

        try {
            oktaUserClient.changeUserPassword(decodeOktaUserId(user), oldPassword, newPassword);
        } catch (OktaException e) {
            throw new BadRequestException(f("Failed to change user password in Okta. [%s]", ExceptionUtils.formatMessageCause(e)), e);
        }
    }

    /**
     * Loads the user first so an unknown name gives 404 instead of reaching Okta. The Okta delete
     * runs before the local one, so an Okta error stops the local delete. The count returned is
     * the parent's.
     */
    @Override
    public int delete(String username) {
        final User user = super.load(username);
        if (user == null) {
            throw new NotFoundException("Could not find user [" + username + "]");
        }
        deleteUserInOkta(user);

        return super.delete(username);
    }

    @Override
    public int deleteById(String userId) {
        // Same order as delete(String), looked up by id instead of name.
        final User user = super.loadById(userId);
        if (user == null) {
            throw new NotFoundException("Could not find user [" + userId + "]");
        }
        deleteUserInOkta(user);

        return super.deleteById(userId);
    }

    /**
     * Users not backed by Okta are skipped. A user already missing in Okta is only logged, so the
     * local delete still proceeds; any other Okta error aborts with 400.
     */
    private void deleteUserInOkta(User user) {
        if (isOktaUser(user)) {
            final String oktaUserId = decodeOktaUserId(user);

            LOG.debug("Deleting user [{}] in Okta.", user.getId());
            try {
                oktaUserClient.deleteUser(oktaUserId);
            } catch (OktaNotFoundException e) {
                LOG.warn("Could not find user in Okta [{}/{}]. User will only be deleted locally.", user.getId(), oktaUserId);
            } catch (OktaException e) {
                LOG.error("Could not delete user in Okta [{}/{}]", user.getId(), oktaUserId);
                throw new BadRequestException(f("Failed to delete user [%s]: %s", user.getId(), ExceptionUtils.formatMessageCause(e)), e);
            }
        }
    }

    /**
     * Reverses the encoding from doCreate: the authServiceUid is Base64-decoded and read as UTF-8.
     * A null uid fails in requireNonNull, and malformed Base64 becomes a 500 error.
     */
    private String decodeOktaUserId(User user) {
        try {
            return new String(Base64.decode(Objects.requireNonNull(user.getAuthServiceUid())), StandardCharsets.UTF_8);
        } catch (ParseException e) {
            throw new ServerErrorException("Could node decode user's Okta Id.", 500, e);
        }
    }

    /**
     * A null backend id means not Okta, and the literal id "Okta" is accepted without a lookup.
     * Any other id is looked up in the stored backends and counts only if its config type is
     * lowercase "okta"; an unknown id gives false.
     */
    private boolean isOktaUser(User user) {
        final String authServiceId = user.getAuthServiceId();

        if (authServiceId == null) {
            return false;
        } else if (authServiceId.equals("Okta")) {
            return true;
        }

        try(final Stream<AuthServiceBackendDTO> stream = backendDbService.streamByIds(ImmutableSet.of(authServiceId))) {
            final Optional<AuthServiceBackendDTO> backendDTO = stream.findFirst();
            return backendDTO.map(authServiceBackendDTO -> authServiceBackendDTO.config().type().equals("okta")).orElse(false);
        }
    }
}
