/*
 * Pairs a ChromeDriverService with the in-memory buffer its output is sent to. Code that starts
 * the service can then reset the buffer and read from it. The class holds no logic of its own.
 */
package org.zennoren.plugins.report.render;

import java.io.ByteArrayOutputStream;

import org.openqa.selenium.chrome.ChromeDriverService;

class LoggingChromeDriverService {

    private final ChromeDriverService chromeDriverService;
    private final ByteArrayOutputStream logFile;

    LoggingChromeDriverService(ChromeDriverService chromeDriverService, ByteArrayOutputStream logFile) {
        this.chromeDriverService = chromeDriverService;
        this.logFile = logFile;
    }

    ChromeDriverService getChromeDriverService() {
        return chromeDriverService;
    }

    ByteArrayOutputStream getLogFile() {
        return logFile;
    }
}
