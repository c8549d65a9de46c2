/*
 * Robolectric tests of the news page and NewsManager, compared with the raw news resource the app
 * ships. pastTitles reads that JSON, keeps entries dated before now and returns their titles
 * newest first, using an optional field suffix for a language. One test checks that the badge
 * counts those entries, that the page lists them in that order and that opening the page clears
 * the badge. The other switches the default locale and checks which title fields NewsManager
 * picks.
 */
package de.zaltevel.fuplanner;

import de.zaltevel.fuplanner.services.news.NewsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The news page and its unread badge, with the news rules. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /** The titles (field "title" + suffix) of the shipped news dated before now, newest first. */
    private static List<String> pastTitles(MainActivity activity, String suffix) throws Exception {
        try (InputStream in = activity.getResources().openRawResource(R.raw.news)) {
            // The resource is a JSON object whose "news" array holds the entries.
            JSONArray news = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("news");
            TreeMap<Long, String> byDate = new TreeMap<>();
            for (int i = 0; i < news.length(); i++) {
                // The date string is read as day.month.year at midnight in the default time zone,
                // and entries dated at or after now are left out.
                long date = new SimpleDateFormat("dd.MM.yyyy").parse(news.getJSONObject(i).getString("date")).getTime();
                // The TreeMap is keyed by date, so among entries sharing a date only the last one
                // in the array is kept.
                if (date < System.currentTimeMillis())
                    byDate.put(date, news.getJSONObject(i).getString("title" + suffix));
            }
            // descendingMap puts the newest date first.
            return new ArrayList<>(byDate.descendingMap().values());
        }
    }

    @Test
    public void navNewsShowsThePastNewsAndClearsTheBadge() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        List<String> titles = pastTitles(activity, "");
        // everything shown is unread at first; the news dated later is not shown yet
        assertEquals(String.valueOf(titles.size()), TestSupport.badge(activity));

        TestSupport.select(activity, R.id.nav_news);

        assertEquals("News", activity.getTitle().toString());
        List<String> shown = new ArrayList<>();
        // Only the part of each row before the first " | " is taken as its title.
        for (String row : TestSupport.joinedRows(activity.findViewById(R.id.list)))
            shown.add(row.substring(0, row.indexOf(" | ")));
        assertEquals(titles, shown);
        // Opening the news page removes the badge.
        assertNull(TestSupport.badge(activity));
    }

    @Test
    public void newsTakeTheFieldsOfTheDeviceLanguageElseThePlainOnes() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        Locale locale = Locale.getDefault();
        try {
            // German has its own fields, ending in "_de", while French has none, so NewsManager
            // must fall back to the plain fields.
            for (Locale language : new Locale[]{Locale.GERMANY, Locale.FRANCE}) {
                Locale.setDefault(language);
                List<String> titles = new ArrayList<>();
                new NewsManager(activity).recv(list -> {
                    for (int i = 0; i < list.sizePast(); i++)
                        titles.add(list.getPast(i).getTitle());
                }, error -> {
                    // An error from NewsManager fails the test.
                    throw new AssertionError(error);
                });
                assertEquals(pastTitles(activity, language == Locale.GERMANY ? "_de" : ""), titles);
            }
        } finally {
            // Puts back the default locale so other tests are not run under German or French.
            Locale.setDefault(locale);
        }
    }
}
