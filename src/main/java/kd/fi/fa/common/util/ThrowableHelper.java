/*
 * Turns a throwable's printed stack trace, including its cause chain, into a String by printing
 * into an in-memory writer. t must not be null.
 */
package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ThrowableHelper {

    /**
     * 异常的完整堆栈文本
     */
    public static String toString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
