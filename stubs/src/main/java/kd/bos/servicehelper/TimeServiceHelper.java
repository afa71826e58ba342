// Stand-in for the platform API, written from this project's callers: the server's current time.
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    public static Date GetSystemDateTime() {
        return new Date();
    }
}
