/*
 * Wraps android.util.Log with a fixed tag, joining any number of arguments into one message and
 * splitting long messages into pieces of at most 4000 characters. The tag is taken at
 * construction: a String argument is used as is, and any other object gives its runtime class's
 * simple name.
 */
package de.zaltevel.fuplanner.tools.logging;

import android.util.Log;

public class Logger {
    final private String tag;

    public static Logger n(Object o) {
        return new Logger(o);
    }

    public Logger(Object object) {
        tag = getClassName(object);
    }

    private static String getClassName(Object object) {
        if (object instanceof String) {
            return (String) object;
        }
        return object.getClass().getSimpleName();
    }

    public void d(Object... args) {
        longLog(concat(args), Log::d);
    }

    public void w(Object... args) {
        longLog(concat(args), Log::w);
    }

    public void e(Object... args) {
        longLog(concat(args), Log::e);
    }

    /**
     * Logs at error level, then prints the stack trace of a freshly created Error so the calling
     * path appears in the output.
     */
    public void t(Object... args) {
        longLog(concat(args), Log::e);
        new Error().printStackTrace();
    }

    /**
     * Recursive split: a 9,500-character text goes out as 4000, 4000 and 1500 characters, all with
     * the same tag and level.
     */
    private void longLog(String text, LogInterface logInterface) {
        if(text.length() > 4000) {
            logInterface.run(tag, text.substring(0, 4000));
            longLog(text.substring(4000), logInterface);
        } else {
            logInterface.run(tag, text);
        }
    }

    /**
     * Each argument, a null one included as "null", is followed by one space, so any non-empty
     * result ends with a space; no arguments give an empty string.
     */
    private String concat(Object[] objects) {
        StringBuilder sb = new StringBuilder();
        for (Object obj: objects) {
            if (obj != null) {
                sb.append(obj.toString());
                sb.append(" ");
            }
            else sb.append("null ");
        }
        return sb.toString();
    }

    interface LogInterface {
        void run(String tag, String msg);
    }
}
