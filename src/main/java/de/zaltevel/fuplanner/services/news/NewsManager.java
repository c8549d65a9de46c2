/*
 * Reads a bundled raw JSON resource of news entries, builds a NewsList from it and caches that
 * list in the instance. Later recv calls hand out the cached list unless force is set. For each
 * entry the title and text come from keys suffixed with the device language when present,
 * otherwise from the plain keys. An entry with a missing or malformed field is skipped, while a
 * missing top-level array fails the whole load. Loading and parsing run on the calling thread, so
 * a callback has already run by the time recv returns.
 */
package de.zaltevel.fuplanner.services.news;

import android.content.Context;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;
import de.zaltevel.fuplanner.tools.types.News;
import de.zaltevel.fuplanner.tools.types.NewsList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsManager {

    /**
     * Cached result: null until the first successful parse, and replaced only when a reload is
     * forced.
     */
    private NewsList mNewsList;
    private Context mContext;

    public NewsManager(Context context) {
        this.mContext = context;
    }

    /**
     * Does not force a reload, so an already parsed list is reused.
     */
    public void recv(NetworkCallback<NewsList> success, NetworkErrorCallback error) {
        recv(success, error, false);
    }
    public void recv(NetworkCallback<NewsList> success, NetworkErrorCallback error, boolean force) {
        if(force || mNewsList == null) {
            String json = loadJSONFromAsset();
            // If the resource cannot be read, neither callback is called.
            if(json == null)return;

            // Two-letter language code; for example "de" makes the lookups below try "title_de"
            // and "text_de" before the plain keys.
            String lang = Locale.getDefault().getLanguage();
            JSONArray news;
            NewsList newsList = new NewsList();
            try {
                news = new JSONObject(json).getJSONArray("news");
            }catch (JSONException e) {
                e.printStackTrace();
                // Only a missing or invalid "news" array reaches this error path, and mNewsList
                // keeps whatever it held before.
                error.onError(new NetworkError(300100, 500, "Parsing news list failed!"));
                return;
            }
            // Walks the array from its last entry to its first, so the list receives the entries
            // in reverse file order.
            for(int i = news.length() - 1; i >= 0; i--) {
                try {
                    String title = news.getJSONObject(i).optString("title_"+lang, null);
                    if(title == null)
                        title = news.getJSONObject(i).getString("title");
                    int category;
                    // Only "CATEGORY_TRICKS" yields 0; "CATEGORY_COOPERATION" and any unknown
                    // value share the default branch and yield 1.
                    switch (news.getJSONObject(i).getString("category")) {
                        case "CATEGORY_TRICKS":
                            category = 0;
                            break;
                        default:
                        case "CATEGORY_COOPERATION":
                            category = 1;
                            break;
                    }
                    // The date string must follow the day.month.four-digit-year pattern; a missing
                    // "date" key throws and drops the entry.
                    long date = UtilsDate.stringToMillis(news.getJSONObject(i).getString("date"), "dd.MM.yyyy");
                    String text = news.getJSONObject(i).optString("text_"+lang, null);
                    if(text == null)
                        text = news.getJSONObject(i).getString("text");
                    newsList.add(new News(title, category, date, text));
                } catch (JSONException e) {
                    // A bad entry is only logged and skipped, so the remaining entries are still
                    // added.
                    e.printStackTrace();
                }
            }
            mNewsList = newsList;
        }
        success.onResponse(mNewsList);
    }

    /**
     * Reads the whole resource as UTF-8 text, trusting available() for its size and a single
     * read() to fill the buffer, and returns null on any IOException.
     */
    private String loadJSONFromAsset() {
        String json;
        try {
            InputStream is = mContext.getResources().openRawResource(R.raw.news);
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

}
