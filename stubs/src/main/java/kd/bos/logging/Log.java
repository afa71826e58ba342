// Stand-in for the platform API, written from this project's callers: a named logger writing to standard error.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Fixed at false in this stub, so debug() never writes anything; the platform logger instead
     * answers by the configured log level.
     */
    public boolean isDebugEnabled() {
        return false;
    }

    public void debug(String msg, Object... args) {
        if (isDebugEnabled()) {
            write("DEBUG", fill(msg, args), null);
        }
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String msg, Object... args) {
        write("INFO", fill(msg, args), null);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    public void error(String msg, Object... args) {
        write("ERROR", fill(msg, args), null);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), t);
    }

    /** Puts the arguments in the {} places, in order. */
    private static String fill(String msg, Object[] args) {
        if (msg == null || args == null) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    private void write(String level, String msg, Throwable t) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        synchronized (System.err) {
            System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }
}
