/*
 * Turns drawdown activation tokens into stored contracts and keeps a license checked out for them
 * against a remote license manager. Drawdown activation tokens are JWTs carrying an "entitlements"
 * claim. handleLicense validates a new token and builds a contract. It checks that contract out at
 * once when its start has passed and no usable contract exists; otherwise it only saves it.
 * checkout reports collected traffic for the current contract and, when the manager answers with
 * no traffic left, refreshes status and moves to a follow-on contract. Both paths go through
 * signAndCheckout: get the contract's key pair and certificate, sign the token claims with the
 * private key, then store the returned license, remaining entitlements and remaining traffic.
 */
package org.zennoren.plugins.license.drawdown;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Hex;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseDrawdown;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.api.Licensee;
import org.zennoren.plugins.license.drawdown.contract.ContractDbService;
import org.zennoren.plugins.license.drawdown.contract.ContractDto;
import org.zennoren.plugins.license.drawdown.contract.ContractKeyStore;
import org.zennoren.plugins.license.drawdown.entitlement.EntitlementFactory;
import org.zennoren.plugins.license.drawdown.licensemanager.client.LicenseManagerCheckoutRequest;
import org.zennoren.plugins.license.drawdown.licensemanager.client.LicenseManagerCheckoutResponse;
import org.zennoren.plugins.license.drawdown.licensemanager.client.LicenseManagerClient;
import org.zennoren.plugins.license.drawdown.licensemanager.client.LicenseManagerSignRequest;
import org.zennoren.plugins.license.drawdown.licensemanager.client.LicenseManagerSignResponse;
import org.zennoren.plugins.license.drawdown.traffic.DrawdownLicenseTrafficService;
import org.zennoren.plugins.license.jwt.JwtLicenseParser;
import org.zennoren.plugins.license.token.LicenseToken;
import org.zennoren.security.certutil.ca.exceptions.KeyStoreStorageException;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.shared.system.activities.Activity;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.notifications.Notification.Severity.NORMAL;
import static org.graylog2.notifications.Notification.Type.DRAWDOWN_LICENSE_ERROR;
import static org.graylog2.shared.utilities.StringUtils.f;

public class DrawdownLicenseService {
    private final static Logger LOG = LoggerFactory.getLogger(DrawdownLicenseService.class);

    /**
     * Put in front of the hex SHA-256 fingerprint of the public key to form the JWT key id header
     * sent at checkout.
     */
    private final static String PREFIX_PUBSHA_256 = "pubsha256:";
    private final JwtLicenseParser jwtLicenseParser;
    private final ContractDbService contractDbService;
    private final LicenseService licenseService;
    private final LicenseManagerClient licenseManagerClient;
    private final ContractKeyStore contractKeyStore;
    private final DrawdownLicenseTrafficService trafficService;
    private final LicenseManager licenseManager;
    private final NotificationService notificationService;
    private final ActivityWriter activityWriter;
    /**
     * Time source for now(), defaulting to system UTC; it is neither final nor private, so code in
     * the same package can swap in a fixed clock.
     */
    Clock clock = Clock.systemUTC();

    @Inject
    public DrawdownLicenseService(JwtLicenseParser jwtLicenseParser,
                                  ContractDbService contractDbService,
                                  LicenseService licenseService,
                                  LicenseManagerClient licenseManagerClient,
                                  ContractKeyStore contractKeyStore,
                                  DrawdownLicenseTrafficService trafficService,
                                  LicenseManager licenseManager,
                                  NotificationService notificationService,
                                  ActivityWriter activityWriter) {
        this.jwtLicenseParser = jwtLicenseParser;
        this.contractKeyStore = contractKeyStore;
        this.contractDbService = contractDbService;
        this.licenseService = licenseService;
        this.licenseManagerClient = licenseManagerClient;
        this.trafficService = trafficService;
        this.licenseManager = licenseManager;
        this.notificationService = notificationService;
        this.activityWriter = activityWriter;
    }

    /**
     * Parses the token with the JWT parser and checks only for the entitlements claim.
     */
    public boolean isDrawdownActivationToken(String token) {
        return isDrawdownActivationToken(getClaims(token));
    }

    public LicenseToken parseToken(String token) {
        return toLicenseToken(getClaims(token));
    }

    /**
     * Returns a message when a contract with the token's subject is already stored, empty
     * otherwise, so callers can report a duplicate without the exception handleLicense throws.
     */
    public Optional<String> tokenExists(String token) {
        final Claims claims = getClaims(token);
        if (tokenExists(claims)) {
            return Optional.of(f("License activation token with subject %s already exists!", claims.getSubject()));
        }
        return Optional.empty();
    }

    private boolean tokenExists(Claims claims) {
        return contractDbService.contractWithTokenSubjectExists(claims.getSubject());
    }

    /**
     * Checks run in order: a non-drawdown token gives IllegalArgumentException, then an expired
     * token or an already stored subject give RuntimeException, all before anything is saved.
     */
    public LicenseToken handleLicense(final String token) {
        final Claims claims = getClaims(token);

        if (!isDrawdownActivationToken(claims)) {
            throw new IllegalArgumentException("The provided token is not a drawdown license token!");
        }

        if (isContractExpired(claims)) {
            throw new RuntimeException(f("License activation token is expired!", claims.getSubject()));
        }

        if (tokenExists(claims)) {
            throw new RuntimeException(f("License activation token with subject %s already exists!", claims.getSubject()));
        }

        // The new contract has no id, keystore, licenses or entitlements yet; the company name is
        // the first audience value, or empty when there is none.
        final ContractDto contract = ContractDto.builder()
                .startDate(toUtcZonedDate(claims.getNotBefore()))
                .endDate(toUtcZonedDate(claims.getExpiration()))
                .tokenSubject(claims.getSubject())
                .activationToken(token)
                .entitlementsRemaining(List.of())
                .companyName(claims.getAudience().stream().findFirst().orElse(""))
                .licenseIds(List.of())
                .build();

        final Optional<LicenseManager.ContractCheckoutInfo> contractCheckoutInfo = licenseManager.checkoutContractInfo();
        // No valid contract means the manager reports no current contract, or the current one has
        // run out of traffic.
        final boolean noValidContractExists = contractCheckoutInfo.isEmpty() || contractCheckoutInfo.get().trafficExceeded();
        // Checks out now only if the not-before time has passed and no valid contract exists; for
        // example, a token starting tomorrow is just saved.
        if (isContractStartDateReached(claims) && noValidContractExists) {
            try {
                // First checkout reports zero used traffic and needs no hook; signAndCheckout
                // saves the contract when it stores the new keystore, so save is not called here.
                signAndCheckout(contract, 0L, () -> {});
            } catch (Exception e) {
                LOG.error("Could not sign certificate and checkout license for contract {}!", contract.id(), e);
                // Rethrown after logging so the caller sees that activation failed.
                throw e;
            }
        } else {
            contractDbService.save(contract);
        }

        return toLicenseToken(claims);
    }

    public void checkout() {
        // Destroy most recent error notifications, so that errors show only once in the UI.
        // The most recent error will be re-created in notify()
        notificationService.destroyAllByType(DRAWDOWN_LICENSE_ERROR);

        // Acts only when the manager names a current contract and that id is found in the
        // database; otherwise only the notification clearing happens.
        licenseManager.checkoutContractInfo()
                .map(LicenseManager.ContractCheckoutInfo::contractId)
                .flatMap(contractDbService::get)
                .ifPresent(contractDto -> {
                    try {
                        // Sends the traffic collected so far; deleteInactive runs as the hook only
                        // after the manager has answered, so a failed request leaves the collected
                        // data in place.
                        final CheckoutResult checkoutResult = signAndCheckout(contractDto, trafficService.collectTraffic(), trafficService::deleteInactive);
                        if (CheckoutResult.NO_TRAFFIC.equals(checkoutResult)) {
                            // Current contract has exceeded its traffic, try to fetch new license for follow-on contract
                            licenseManager.checkStatus(); // Must check latest license status from Enterprise manager and update LicenseManager, otherwise plugin will use outdated information
                            // The filter drops the case where the manager still points at the
                            // exhausted contract, so it is not checked out a second time.
                            licenseManager.checkoutContractInfo()
                                    .map(LicenseManager.ContractCheckoutInfo::contractId)
                                    .filter(contractDtoId -> !contractDtoId.equals(contractDto.id()))
                                    .flatMap(contractDbService::get)
                                    .ifPresent(nextContractDto -> {
                                        if (CheckoutResult.SUCCESSFUL == signAndCheckout(nextContractDto, 0, () -> {})) {
                                            activityWriter.write(new Activity("Switched to follow-on contract", DrawdownLicenseService.class));
                                            licenseManager.checkStatus(); // Now check Enterprise status again, as we now have a new license
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        // Failures from either the current or the follow-on contract end up here
                        // and are reported against the current contract.
                        LOG.error("Error occurred during license checkout for contract {}!", contractDto.id(), e);
                        notify(contractDto, e);
                    }
                });
    }

    /**
     * Reuses the key pair from the stored encrypted keystore when there is one, else makes a new
     * RSA pair, then checks out and returns whether traffic was granted.
     */
    private CheckoutResult signAndCheckout(final ContractDto contractDto, final long traffic, final Runnable checkoutHook) {
        ContractDto newContractDto = contractDto;

        final KeyPair pair = Optional.ofNullable(contractDto.encryptedKeystoreValue())
                .map(s -> decryptKeyPair(contractDto))
                .orElseGet(this::generateKeyPair);

        // Only a contract without a keystore needs a certificate; the pair and certificate are
        // stored encrypted before checkout, so later calls decrypt and reuse the same key.
        if (contractDto.encryptedKeystoreValue() == null) {
            try {
                final EncryptedValue encryptedKeystore = sign(contractDto.activationToken(), pair);
                newContractDto = saveContract(contractDto.toBuilder()
                        .encryptedKeystoreValue(encryptedKeystore.value())
                        .encryptedKeystoreSalt(encryptedKeystore.salt())
                        .build());
            } catch (Exception e) {
                throw new RuntimeException("Failed to sign contract [id:%s, tokenSubject:%s]".formatted(contractDto.id(), contractDto.tokenSubject()), e);
            }
        }

        try {
            // Claims are parsed again from the stored activation token; any failure is wrapped
            // with the contract id and token subject.
            return checkout(getClaims(newContractDto.activationToken()), pair, newContractDto, traffic, checkoutHook);
        } catch (Exception e) {
            throw new RuntimeException("Failed to checkout contract [id:%s, tokenSubject:%s]".formatted(contractDto.id(), contractDto.tokenSubject()), e);
        }
    }

    /**
     * A contract without id is inserted and the returned copy carries the new id; one with an id
     * is updated in place, and a failed update throws.
     */
    private ContractDto saveContract(ContractDto contractDto) {
        if (contractDto.id() == null) {
            return contractDbService.save(contractDto);
        } else if (contractDbService.update(contractDto)) {
            return contractDto;
        } else {
            throw new RuntimeException(f("Failed to update contract %s", contractDto.id()));
        }
    }

    /**
     * Builds a certificate signing request from the token and pair and sends it with the
     * activation token; the returned certificate and the pair go into an encrypted keystore.
     */
    private EncryptedValue sign(final String token, final KeyPair pair)
            throws IOException, OperatorCreationException, KeyStoreStorageException {
        final LicenseManagerSignRequest request = new LicenseManagerSignRequest(
                contractKeyStore.createCertificateSigningRequest(token, pair)
        );
        final LicenseManagerSignResponse certificateResponse = licenseManagerClient.sign(request, token);

        return contractKeyStore.createEncryptedKeystore(certificateResponse.certificate(), pair);
    }

    private CheckoutResult checkout(final Claims claims,
                                    final KeyPair pair,
                                    final ContractDto contractDto,
                                    final long usedTraffic,
                                    final Runnable hook) {
        // Create token, which will be validated by License Manager. The public key of the key pair will be extracted from the token header.
        final byte[] digest = sha256DigestOf(pair.getPublic().getEncoded());
        // The SHA-256 digest is 32 bytes, giving 64 lowercase hex characters; the manager reads
        // the key id "pubsha256:" plus those characters from the header.
        final String fingerPrint = Hex.toHexString(digest).toLowerCase(Locale.ROOT);
        // Carries the same claims as the activation token, now signed with the contract's private
        // key, so the manager can match the signature to the fingerprint.
        final String graylogSignedToken = Jwts.builder()
                .claims(claims)
                .signWith(pair.getPrivate())
                .header().keyId(PREFIX_PUBSHA_256 + fingerPrint).and()
                .compact();

        // Reports the used traffic as a single traffic entitlement.
        final LicenseManagerCheckoutRequest payload = new LicenseManagerCheckoutRequest(List.of(EntitlementFactory.createTrafficEntitlement(usedTraffic)));
        final LicenseManagerCheckoutResponse checkoutResponse = licenseManagerClient.checkout(payload, graylogSignedToken);

        // Runs once a response has arrived, whether it grants traffic or not; it does not run if
        // the client call throws.
        hook.run();

        // Stays zero unless the response grants traffic, so a no-traffic response records zero
        // remaining.
        long remainingTraffic = 0L;

        // Collect the old drawdown license IDs before processing the response, as the active license might change once the newly saved license is processed.
        var oldDrawdownLicenseIds = licenseService.getLicenses().stream()
                .filter(License::isDrawDownLicense)
                .map(License::id)
                .toList();

        if (checkoutResponse instanceof LicenseManagerCheckoutResponse.SuccessfulCheckoutResponse successfulCheckoutResponse) {
            // Remaining traffic is the sum over all entitlements the manager returns.
            remainingTraffic = LicenseDrawdown.sumTraffic(successfulCheckoutResponse.entitlementsRemaining());

            // Only the first license in the response is saved, linked to the contract; the
            // contract then holds that one license id and the remaining entitlements. An empty
            // license list leaves the contract unchanged.
            final boolean isFirstActivation = contractDto.licenseIds().isEmpty();
            successfulCheckoutResponse.licenses().stream()
                    .findFirst()
                    .map(licenseToken -> licenseService.saveLicense(licenseToken.jwt(), contractDto.id(), isFirstActivation))
                    .map(License::id)
                    .ifPresent(licenseId -> contractDbService.update(contractDto.toBuilder()
                            .licenseIds(List.of(licenseId))
                            .entitlementsRemaining(successfulCheckoutResponse.entitlementsRemaining())
                            .build()));
        } else if (checkoutResponse instanceof LicenseManagerCheckoutResponse.FailedEntitlementsCheckoutResponse) {
            // No traffic left: the contract's license ids are cleared and its remaining
            // entitlement set to zero traffic.
            contractDbService.update(contractDto.toBuilder()
                    .licenseIds(List.of())
                    .entitlementsRemaining(List.of(EntitlementFactory.createTrafficEntitlement(remainingTraffic)))
                    .build());
        } else {
            // Any other response type aborts before old licenses are removed or traffic is
            // recorded.
            throw new IllegalStateException(f("%s response is not handled", checkoutResponse.getClass()));
        }

        // The snapshot was taken before saving, so only drawdown licenses present before this
        // checkout are targeted.
        oldDrawdownLicenseIds.forEach(licenseService::removeLicense);

        // Stores the remaining traffic with the current time for this contract.
        trafficService.updateRemainingTraffic(remainingTraffic, now(), contractDto.id());
        return checkoutResponse instanceof LicenseManagerCheckoutResponse.SuccessfulCheckoutResponse? CheckoutResult.SUCCESSFUL : CheckoutResult.NO_TRAFFIC;
    }

    private KeyPair decryptKeyPair(final ContractDto contractDto) {
        try {
            // Rebuilds the encrypted value from the contract's stored value and salt; a keystore
            // failure is rethrown unchecked with the contract id.
            return contractKeyStore.decryptKeyPair(encryptedKeystore(contractDto));
        } catch (KeyStoreStorageException e) {
            throw new RuntimeException(f("Failed to decrypt keystore for contract %s", contractDto.id()), e);
        }
    }

    private void notify(final ContractDto c, final Exception e) {
        final Notification notification = notificationService.buildNow();
        notification.addType(DRAWDOWN_LICENSE_ERROR);
        notification.addSeverity(NORMAL);
        // Identifies the error by the contract's first license id, or by the contract id when it
        // has no license.
        notification.addDetail("id", c.licenseIds().stream().findFirst().orElse(c.id()));
        String message = e.getMessage();
        // Failures from signAndCheckout arrive wrapped twice, so the innermost cause is appended,
        // giving e.g. "Failed to checkout contract [...]. " followed by the client's own message.
        if (e.getCause() != null && e.getCause().getCause() != null) {
            message += ". " + e.getCause().getCause().getMessage();
        }
        notification.addDetail("error_message", message);
        // Also recorded as an activity and a warning log line, independent of whether the
        // notification was published.
        notificationService.publishIfFirst(notification);
        activityWriter.write(new Activity(message, DrawdownLicenseService.class));
        LOG.warn(message);
    }

    private KeyPair generateKeyPair() {
        try {
            // Uses the JDK provider's default RSA parameters.
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to create licensing key pair!", e);
        }
    }

    private boolean isContractStartDateReached(Claims claims) {
        // Strictly before now: a not-before equal to the current instant does not count as
        // started.
        return toUtcZonedDate(claims.getNotBefore()).isBefore(now());
    }

    private boolean isContractExpired(Claims claims) {
        // Strictly after: at the exact expiration instant the token is not yet expired.
        return now().isAfter(toUtcZonedDate(claims.getExpiration()));
    }

    private EncryptedValue encryptedKeystore(final ContractDto contractDto) {
        // Both flags are false, so the value is used as-is for decryption rather than marking a
        // delete or keep.
        return EncryptedValue.builder()
                .value(contractDto.encryptedKeystoreValue())
                .salt(contractDto.encryptedKeystoreSalt())
                .isDeleteValue(false)
                .isKeepValue(false)
                .build();
    }

    /**
     * Uses the BouncyCastle digest directly; the result array is sized from getDigestSize, 32
     * bytes for SHA-256.
     */
    private static byte[] sha256DigestOf(byte[] input) {
        final SHA256Digest d = new SHA256Digest();
        d.update(input, 0, input.length);
        final byte[] result = new byte[d.getDigestSize()];
        d.doFinal(result, 0);
        return result;
    }

    private boolean isDrawdownActivationToken(Claims claims) {
        // Only whether the key is present with a non-null value matters, not its content.
        return claims.get("entitlements") != null;
    }

    private Claims getClaims(String token) {
        return jwtLicenseParser.parseToken(token);
    }

    private LicenseToken toLicenseToken(Claims claims) {
        final Date issuedAt = claims.getIssuedAt();
        // Id and the licensee's extra fields are left empty; the licensee name is any one audience
        // value, or empty.
        return LicenseToken.builder()
                .id("")
                .issuer(claims.getIssuer())
                .subject(claims.getSubject())
                .audience(Licensee.create(claims.getAudience().stream().findAny().orElse(""), "", ""))
                .issueDate(toUtcZonedDate(issuedAt))
                .notBeforeDate(toUtcZonedDate(claims.getNotBefore()))
                .expirationDate(toUtcZonedDate(claims.getExpiration()))
                .build();
    }

    private ZonedDateTime toUtcZonedDate(Date date) {
        // Keeps the same instant and only fixes the zone to UTC.
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC"));
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(clock);
    }

    /**
     * NO_TRAFFIC stands for a failed-entitlements response; SUCCESSFUL for a response that granted
     * traffic.
     */
    private enum CheckoutResult {
        SUCCESSFUL, NO_TRAFFIC
    }
}
