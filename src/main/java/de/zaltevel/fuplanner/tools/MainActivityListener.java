/*
 * Operations that a host offers to the screens it contains: showing toasts, changing the title,
 * handing out shared service objects, and registering permission-result listeners under a key that
 * removeRequestPermissionsResultListener takes back later. getKVV delivers its result through a
 * callback rather than returning it.
 */
package de.zaltevel.fuplanner.tools;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.services.canteen.CanteenBrowser;
import de.zaltevel.fuplanner.services.news.NewsManager;

public interface MainActivityListener {
    void showToast(String msg);
    void showToast(int resId);

    CanteenBrowser getCanteenBrowser();
    NewsManager getNewsManager();
    void getKVV(MainActivity.KVVCallback callback);

    void addRequestPermissionsResultListener(RequestPermissionsResultListener l, String key);
    void removeRequestPermissionsResultListener(String key);

    void onTitleTextChange(String title);

    void onTitleTextChange(int resId);
}
