/*
 * Runs a minimal SMTP server on a loopback socket in a daemon thread and starts a host whose
 * e-mail transport points at it, so deliveries can be read as plain text. renderedReport sets up
 * what the delivery job expects to find: a saved report, a stored CSV asset, and a history moved
 * to generated. The first test lets the background scheduler run a delivery scheduled through
 * ReportGenerationService, then waits for the mail and a SUCCESS history. The second runs
 * hand-made triggers at attempts 1 and 3 with no receivers, following the retry path and then the
 * final delivery failure.
 */
package org.zennoren.plugins.report.scheduler;

import org.bson.types.ObjectId;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.history.AttemptDeliveryFailure;
import org.zennoren.plugins.report.history.AttemptFailure;
import org.zennoren.plugins.report.history.ReportHistory;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportGenerationService;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobSchedulerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Delivery of a rendered report by e-mail: the job that the render job schedules, run by the host's job scheduler,
 * sends the stored asset to the report's receivers through the mail server of the e-mail settings (played on
 * 127.0.0.1). Rendering before it is refused without a licence (see ReportSchedulingTest); delivery starts behind it.
 */
class ReportDeliveryTest {
    @TempDir
    static Path dataDir;

    /**
     * Bound in start to a free loopback port; its address and port become the host's mail
     * settings.
     */
    private static ServerSocket smtp;
    /**
     * Each element is one conversation up to the end of DATA, with the commands before it, so a
     * test can check envelope and content in one string.
     */
    private static final BlockingQueue<String> mails = new LinkedBlockingQueue<>();
    private static HostInjector host;

    /** The mail server's side: accepts every message and keeps its envelope and content. */
    private static void serveSmtp() {
        // Loops until stop closes the socket. accept then throws, the catch swallows it, and the
        // loop condition ends the thread.
        while (!smtp.isClosed()) {
            try (Socket socket = smtp.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                // The client waits for this greeting before sending its first command.
                out.print("220 localhost\r\n");
                out.flush();
                final StringBuilder mail = new StringBuilder();
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Uppercased only for matching; the original line is what gets recorded.
                    final String command = line.toUpperCase();
                    if (command.startsWith("DATA")) {
                        out.print("354 go ahead\r\n");
                        out.flush();
                        // Reads message lines until the lone dot that ends DATA; dot-stuffed lines
                        // are kept exactly as sent.
                        for (String data = in.readLine(); data != null && !data.equals("."); data = in.readLine()) {
                            mail.append(data).append('\n');
                        }
                        // The text holds the earlier MAIL FROM and RCPT TO lines followed by the
                        // message, which is why the test can assert on both.
                        mails.add(mail.toString());
                    } else if (command.startsWith("QUIT")) {
                        out.print("221 bye\r\n");
                        out.flush();
                        break;
                    } else {
                        // Any other command is recorded and then accepted with the 250 below.
                        mail.append(line).append('\n');
                    }
                    // After DATA this 250 confirms the message; after any other command except
                    // QUIT it accepts that command.
                    if (!command.startsWith("QUIT")) {
                        out.print("250 OK\r\n");
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // closed with the test
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, and binding to the loopback address keeps the server local to
        // this machine.
        smtp = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        final Thread server = new Thread(ReportDeliveryTest::serveSmtp, "smtp-replacement");
        // Daemon, so a thread blocked in accept cannot keep the JVM running.
        server.setDaemon(true);
        server.start();
        // Mail transport is enabled and pointed at the socket's address and port. The from address
        // reappears in the MAIL FROM line that the test checks.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "transport_email_enabled", "true",
                "transport_email_hostname", smtp.getInetAddress().getHostAddress(),
                "transport_email_port", String.valueOf(smtp.getLocalPort()),
                "transport_email_from_email", "reports@example.org")),
                List.of(new LicensePluginModule(), new FilesModule(), new ReportModule()));
        host.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The host, with its scheduler, is closed before the mail server socket.
        host.close();
        smtp.close();
    }

    /** A report with a rendered asset, as the render job leaves it: history GENERATED, the file stored. */
    private static String[] renderedReport(List<String> receivers) {
        // Delivery is inactive, so saving creates no render trigger; only deliveries that the
        // tests schedule themselves will run.
        final ReportConfiguration report = host.getInstance(ReportService.class).save(ReportConfiguration.builder()
                .id(new ObjectId().toHexString())
                .title("Weekly")
                .widgets(List.of())
                .positions(new ArrayList<>())
                .parameterValues(Map.of())
                .delivery(ReportDelivery.builder().active(false).emailSubject("Weekly logins").emailBody("See attached.")
                        .emailReceivers(receivers).userReceivers(List.of()).build())
                .build());
        final String jobId = new ObjectId().toHexString();
        // The metadata ties the file to the report and the job. Its name and bytes come back in
        // the mail as the attachment filename and content.
        final String assetId = host.getInstance(FileService.class).save(
                new ByteArrayInputStream("source,count\nweb-1,3\n".getBytes(StandardCharsets.UTF_8)),
                "Weekly.csv", "text/csv", Map.of("report_id", report.id(), "job_id", jobId));
        final ReportHistoryService history = host.getInstance(ReportHistoryService.class);
        // starting and then generated, in that order, move the job's history to the state a
        // finished render leaves it in.
        history.starting(jobId, report.id());
        history.generated(jobId, assetId, 1);
        // The order is report id, render job id, asset id, and the tests index the array by these
        // positions.
        return new String[]{report.id(), jobId, assetId};
    }

    @Test
    void theScheduledDeliverySendsTheAssetToEachReceiver() throws Exception {
        final String[] rendered = renderedReport(List.of("ops@example.org"));
        // Built from the saved report id, so the delivery uses that report's subject, body and
        // receivers.
        final RenderReportRequest request = host.getInstance(RenderReportRequest.Factory.class).create(rendered[0]);

        // Only creates the trigger; the host's scheduler runs it in the background, so the test
        // waits on the mail queue.
        host.getInstance(ReportGenerationService.class).scheduleReportDelivery(request, rendered[1], rendered[2], 1);

        // Waits up to 20 seconds; null means no mail arrived, and isNotNull then fails.
        final String mail = mails.poll(20, TimeUnit.SECONDS);
        assertThat(mail).isNotNull()
                .contains("MAIL FROM:<reports@example.org>")
                .contains("RCPT TO:<ops@example.org>")
                .contains("Subject: Weekly logins")
                .contains("See attached.")
                .contains("filename=Weekly.csv")
                .contains("source,count");
        // The history is updated after sending, so it is polled for up to about five seconds
        // rather than read once.
        final ReportHistory history = awaitStatus(rendered[1], ReportStatus.SUCCESS);
        assertThat(history.status()).isEqualTo(ReportStatus.SUCCESS);
    }

    @Test
    void aFailedDeliveryIsRetriedAndAfterTheThirdAttemptRecordedWithItsAsset() {
        // No receivers, so every attempt fails and no mail is sent.
        final String[] rendered = renderedReport(List.of());
        final JobSchedulerService scheduler = host.getInstance(JobSchedulerService.class);
        // Due an hour from now, so the background scheduler does not pick it up; runTrigger runs
        // it synchronously instead.
        final JobTriggerDto first = laterTrigger(rendered, 1);

        // Attempt 1 fails. The returned trigger carries attempt 2 and a next time about 60 seconds
        // ahead, matching the retry message.
        final JobTriggerDto retry = scheduler.runTrigger(first);

        assertThat(((ReportDeliveryJob.Data) retry.data().orElseThrow()).attempt()).isEqualTo(2);
        // 50 seconds leaves room below the 60-second retry delay for the time the run itself
        // takes.
        assertThat(retry.nextTime().isAfter(DateTime.now(DateTimeZone.UTC).plusSeconds(50))).isTrue();
        final ReportHistoryService histories = host.getInstance(ReportHistoryService.class);
        assertThat(histories.load(rendered[1]).status()).isEqualTo(ReportStatus.RETRYING_DELIVERY);
        assertThat(histories.load(rendered[1]).attempts()).singleElement().isInstanceOfSatisfying(AttemptFailure.class,
                failure -> assertThat(failure.message()).startsWith("Unable to deliver report, retrying in 60s (Attempt #1)"));

        // A new trigger at attempt 3 runs the last try; its failure ends retrying and turns the
        // history into DELIVERY_FAILURE.
        scheduler.runTrigger(laterTrigger(rendered, 3));

        final ReportHistory history = histories.load(rendered[1]);
        assertThat(history.status()).isEqualTo(ReportStatus.DELIVERY_FAILURE);
        // Only one attempt remains after the final try, and it is the delivery failure, which
        // keeps the asset id.
        assertThat(history.attempts()).singleElement().isInstanceOfSatisfying(AttemptDeliveryFailure.class, failure -> {
            assertThat(failure.message()).startsWith("Could not deliver report after 3 attempts.");
            assertThat(failure.asset()).isEqualTo(rendered[2]);
        });
        // Neither attempt reached the mail server.
        assertThat(mails).isEmpty();
    }

    /** A delivery trigger of the rendered report at the given attempt, due later (so only this test runs it). */
    private static JobTriggerDto laterTrigger(String[] rendered, int attempt) {
        // Each call saves a new job definition holding only the report id, so every trigger made
        // here has its own definition.
        final JobDefinitionDto definition = host.getInstance(DBJobDefinitionService.class).save(JobDefinitionDto.builder()
                .title("Weekly").description("delivery")
                .config(ReportDeliveryJob.Config.builder().reportId(rendered[0]).build()).build());
        final DateTime later = DateTime.now(DateTimeZone.UTC).plusHours(1);
        return host.getInstance(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionId(definition.id())
                .jobDefinitionType(ReportDeliveryJob.TYPE_NAME)
                .schedule(OnceJobSchedule.create())
                .startTime(later).nextTime(later)
                .data(ReportDeliveryJob.Data.builder().renderJobId(rendered[1]).assetId(rendered[2]).attemptLogging(1)
                        .attempt(attempt).build())
                .build());
    }

    /**
     * Polls up to 50 times with 100 ms pauses, about five seconds. It returns the last history
     * read even if the status never arrived, and the caller's assertion then fails.
     */
    private static ReportHistory awaitStatus(String jobId, ReportStatus status) throws InterruptedException {
        ReportHistory history = host.getInstance(ReportHistoryService.class).load(jobId);
        for (int i = 0; i < 50 && history.status() != status; i++) {
            Thread.sleep(100);
            history = host.getInstance(ReportHistoryService.class).load(jobId);
        }
        return history;
    }
}
