package de.zaltevel.fuplanner.stubs;

import android.text.format.DateFormat;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for a part of Android's host (STANDINS.md, last section). Android's own
 * java.text.SimpleDateFormat takes ICU's stand-alone letters 'c' (weekday) and 'L' (month), which
 * DateFormat.getBestDateTimePattern gives (e.g. "ccc" for "E"); the JVM's one under Robolectric
 * throws on them. This hands out the JVM's letters of the same meaning instead. Registered for the
 * app's tests by the robolectric.properties beside the stand-in data.
 */
@Implements(DateFormat.class)
public class StubDateFormat {

    @Implementation
    protected static String getBestDateTimePattern(Locale locale, String skeleton) {
        return reflector(DateFormatReflector.class).getBestDateTimePattern(locale, skeleton)
                .replace('c', 'E').replace('L', 'M');
    }

    @ForType(DateFormat.class)
    interface DateFormatReflector {
        @Static
        @Direct
        String getBestDateTimePattern(Locale locale, String skeleton);
    }
}
