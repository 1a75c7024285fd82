/*
 * Guards Illuminate installs with a 15-minute window measured from the stored status's createdAt.
 * submitInstallTask refuses a new task while an in-progress status is younger than that window.
 * getStatus deletes any stored status older than the window and returns a fresh default instead.
 * Both read the latest status through loadStatus, which supplies a default when nothing is stored.
 */
package org.zennoren.plugins.illuminate.installation.status;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.plugins.illuminate.installation.MultipleInstallationException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class IlluminateInstallerService {
  private static final int ILLUMINATE_INSTALL_TIMEOUT_MINUTES = 15;
  private final Logger LOG = LoggerFactory.getLogger(this.getClass());
  private final ScheduledExecutorService executor;
  private final DBIlluminateInstallationStatusService dbStatusService;

  @Inject
  public IlluminateInstallerService(@Named("illuminate-installer") ScheduledExecutorService executor, DBIlluminateInstallationStatusService dbStatusService) {
    this.executor = executor;
    this.dbStatusService = dbStatusService;
  }

  public Future<InstallTask> submitInstallTask(final InstallTask task) {

    // is another installation currently in progress
    final var status = loadStatus();
    // Example: a status created at 10:00 is still in progress. At 10:10 the deadline of 10:15 is
    // later than now, so the call throws. At 10:20 the check passes and the task is submitted, and
    // at exactly 10:15 compareTo returns 0, so submission also proceeds.
    if (status.installInProgress() && status.createdAt().plusMinutes(ILLUMINATE_INSTALL_TIMEOUT_MINUTES).compareTo(DateTime.now(DateTimeZone.UTC)) > 0) {
      throw new MultipleInstallationException();
    }

    try {
      return (Future<InstallTask>) executor.submit(task);
    } catch (Exception e) {
      // A failed submission is only logged, and the method then returns null instead of a Future.
      LOG.error("Failed to submit Illuminate installation task.", e);
    }

    return null;
  }

  public IlluminateInstallationStatus getStatus() {

    final var status = loadStatus();

    // a stale in-progress install or an expired status is cleared and an empty initial status is returned
    if (status.installInProgress() && status.createdAt().plusMinutes(ILLUMINATE_INSTALL_TIMEOUT_MINUTES).compareTo(DateTime.now(DateTimeZone.UTC)) < 0) {
      LOG.warn("A stale Illuminate installation from more than [{}] minutes ago [{}] was detected and ignored.",
              ILLUMINATE_INSTALL_TIMEOUT_MINUTES,
              status.createdAt()
      );
      dbStatusService.deleteAllStatuses();
      return IlluminateInstallationStatus.builder().build();
    } else if (status.createdAt().plusMinutes(ILLUMINATE_INSTALL_TIMEOUT_MINUTES).compareTo(DateTime.now(DateTimeZone.UTC)) < 0) {
      LOG.trace("Previous Illuminate installation status has expired. Clearing now...");
      dbStatusService.deleteAllStatuses();
      return IlluminateInstallationStatus.builder().build();
    } else {
      return status;
    }
  }

  private IlluminateInstallationStatus loadStatus() {
    // With an empty collection the default has installInProgress false and a createdAt of now, so
    // neither timeout check is triggered.
    return dbStatusService.getStatus().orElseGet(() -> IlluminateInstallationStatus.builder().build());
  }
}
