package org.zennoren.enterprise.integrations.dataadapters.abusech.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

/**
 * Downloads an abuse.ch feed of one data adapter into a temporary file and streams its lines.
 * Zipped feeds are read from the first entry of the archive. The Last-Modified and ETag of the
 * last download are kept, so a refresh downloads the feed only when it changed.
 */
public class AbuseChDataDownloader {
    private static final Logger LOG = LoggerFactory.getLogger(AbuseChDataDownloader.class);

    /** Gives the stream of a downloaded feed; the caller closes it. */
    @FunctionalInterface
    public interface StreamSupplier<T> {
        Stream<T> stream() throws IOException;
    }

    private final String adapterId;
    private final HttpClient httpClient;
    private final URI baseUri;
    private Path dataFile;
    private String lastModified;
    private String eTag;

    AbuseChDataDownloader(String adapterId, HttpClient httpClient, URI baseUri) {
        this.adapterId = adapterId;
        this.httpClient = httpClient;
        this.baseUri = baseUri;
    }

    /** Downloads the feed and streams its lines. */
    public Stream<String> getData(String url, boolean zipped) throws IOException {
        return download(url, zipped, false).orElseThrow(() -> new IOException("No data received from " + url)).stream();
    }

    /** The feed's lines when it changed since the last download, else empty. */
    public Optional<StreamSupplier<String>> getDataIfModified(String url, boolean zipped) throws IOException {
        return download(url, zipped, true);
    }

    /** Deletes the downloaded file. */
    public void cleanUpData() {
        if (dataFile != null) {
            try {
                Files.deleteIfExists(dataFile);
            } catch (IOException e) {
                LOG.warn("Couldn't delete the downloaded feed {}", dataFile, e);
            }
            dataFile = null;
        }
    }

    private Optional<StreamSupplier<String>> download(String url, boolean zipped, boolean onlyIfModified) throws IOException {
        final URI uri = resolve(URI.create(url));
        final HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(5)).GET();
        if (onlyIfModified) {
            if (lastModified != null) {
                request.header("If-Modified-Since", lastModified);
            }
            if (eTag != null) {
                request.header("If-None-Match", eTag);
            }
        }
        cleanUpData();
        final Path file = Files.createTempFile("abusech-" + adapterId + "-", ".data");
        final HttpResponse<Path> response;
        try {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofFile(file));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Files.deleteIfExists(file);
            throw new IOException("Interrupted while downloading " + uri, e);
        } catch (IOException e) {
            Files.deleteIfExists(file);
            throw e;
        }
        if (response.statusCode() == 304) {
            Files.deleteIfExists(file);
            LOG.debug("Feed {} not modified", uri);
            return Optional.empty();
        }
        if (response.statusCode() != 200) {
            Files.deleteIfExists(file);
            throw new IOException("Downloading " + uri + " failed with HTTP status " + response.statusCode());
        }
        dataFile = file;
        lastModified = response.headers().firstValue("Last-Modified").orElse(null);
        eTag = response.headers().firstValue("ETag").orElse(null);
        return Optional.of(() -> lines(file, zipped));
    }

    /** The feed's address on the configured feed server: its scheme, host and port replace the feed URL's. */
    private URI resolve(URI feedUri) {
        if (baseUri == null) {
            return feedUri;
        }
        final String basePath = baseUri.getPath() == null ? "" : baseUri.getPath().replaceAll("/$", "");
        return baseUri.resolve(basePath + feedUri.getPath());
    }

    private static Stream<String> lines(Path file, boolean zipped) throws IOException {
        if (!zipped) {
            return Files.lines(file, StandardCharsets.UTF_8);
        }
        final ZipInputStream zip = new ZipInputStream(Files.newInputStream(file));
        if (zip.getNextEntry() == null) {
            zip.close();
            throw new IOException("The downloaded archive " + file + " is empty");
        }
        final BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
        return reader.lines().onClose(() -> {
            try {
                reader.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
