// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.clock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/** The scheduler's clock; the system clock unless a test sets another. */
public interface JobSchedulerClock {
    DateTime nowUTC();

    static JobSchedulerClock system() {
        return () -> DateTime.now(DateTimeZone.UTC);
    }
}
