/*
 * Thin helpers over java.util.regex that compile every pattern with DOTALL, so "." also matches
 * line breaks. A failed search is signalled with NoSuchFieldException, which `has` turns into
 * false. allMatches instead returns a lazy Iterable over every match. Each call compiles its
 * pattern again.
 */
package de.zaltevel.fuplanner.tools;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {


    /**
     * Asks for group 0, the whole match, so any successful find counts as a hit.
     */
    public static boolean has(String regex, String input) {
        try{
            regex(regex, input, 0);
            return true;
        }catch (NoSuchFieldException e) {
            return false;
        }
    }
    /**
     * Returns the first capture group of the first match; Matcher.group throws
     * IndexOutOfBoundsException if the pattern has no group.
     */
    public static String regex(String regex, String input) throws NoSuchFieldException {
        return regex(regex, input, 1);
    }
    public static String regex(String regex, String input, int index) throws NoSuchFieldException {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(input);
        if(m.find()) {
            return m.group(index);
        }else{
            throw new NoSuchFieldException(String.format("Pattern: %s - String: %s", regex, input));
        }
    }
    /**
     * Returns the matcher already positioned on the first match, so its groups can be read at once
     * and find() can continue to later matches.
     */
    public static Matcher match(String regex, String input) throws NoSuchFieldException {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(input);
        if(m.find()) {
            return m;
        }else{
            throw new NoSuchFieldException(String.format("Pattern: %s - String: %s", regex, input));
        }
    }

    public static Iterable<MatchResult> allMatches(final String regex, final CharSequence input) {
        final Pattern compiled = Pattern.compile(regex, Pattern.DOTALL);
        // Each iterator() call creates a new Matcher, so the Iterable can be looped over more than
        // once.
        return () -> new Iterator<MatchResult>() {
            final Matcher matcher = compiled.matcher(input);
            MatchResult pending;

            @Override
            public boolean hasNext() {
                // hasNext looks ahead at most one match and keeps it in pending, so repeated
                // hasNext calls do not skip any match.
                if (pending == null && matcher.find()) {
                    // toMatchResult takes a snapshot that stays valid after the matcher moves on
                    // to the next match.
                    pending = matcher.toMatchResult();
                }
                return pending != null;
            }

            @Override
            public MatchResult next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                MatchResult next = pending;
                pending = null;
                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

}
