/*
 * Walks one file download through a confirm dialog, the storage permission, the fetch and the
 * viewer. openDownloadDialog asks the user. requestDownload then either downloads at once or parks
 * the request in mPending and asks for the permission; the listener from
 * getRequestPermissionsResultListener, which the owner must register with MainActivity, resumes
 * it. download passes the request to the KVV module resources, with open as the success callback
 * and a toast as the error callback. Context and activity are fetched again at each step, and each
 * step stops quietly when they are gone.
 */
package de.zaltevel.fuplanner.services.kvv.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.tools.RequestPermissionsResultListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

import java.io.File;
import java.util.Locale;

/**
 * Download of a module file: asks the user, gets the storage permission, saves the file through
 * ModulesResources.file under Downloads/<dir> and opens it.
 */
public class Download {
    private final Logger log = new Logger(this);

    /**
     * Each Download asks with its own request code, since MainActivity hands every permission
     * result to every registered listener.
     */
    private static int sNextRequestCode = 0x4000;
    /**
     * Masked to 16 bits, the range that ActivityCompat.requestPermissions accepts; e.g. a counter
     * value of 0x10005 gives code 5.
     */
    private final int mRequestCode = sNextRequestCode++ & 0xffff;

    /**
     * These are held as suppliers, so each use asks for the current context or activity, which may
     * be null.
     */
    private final ContextInterface mContext;
    private final ActivityInterface mActivity;

    /**
     * The download that waits for the permission: name, link and folder. Null when none waits.
     */
    private String[] mPending = null;

    public interface OnDownloadRequestInterface {
        void request(String name, String link);
    }

    @FunctionalInterface
    public interface ContextInterface {
        Context get();
    }

    @FunctionalInterface
    public interface ActivityInterface {
        MainActivity get();
    }

    public Download(ContextInterface context, ActivityInterface activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * Results for other Download objects are ignored, and so are results that arrive with nothing
     * parked. mPending is cleared before acting, so a repeated result cannot start the download
     * twice. Only the first grant result is read, since requestDownload asks for exactly one
     * permission.
     */
    public RequestPermissionsResultListener getRequestPermissionsResultListener() {
        return (requestCode, permissions, grantResults) -> {
            if (requestCode != mRequestCode || mPending == null)
                return;
            String[] pending = mPending;
            mPending = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                download(pending[0], pending[1], pending[2]);
            else if (mActivity.get() != null)
                mActivity.get().showToast(R.string.permission_storage_denied);
        };
    }

    public void openDownloadDialog(Resource.File file, String dir) {
        openDownloadDialog(file.getTitle(), file.getUrl(), dir);
    }

    /**
     * The positive button only starts the permission step; the download itself runs later.
     */
    public void openDownloadDialog(String name, String link, String dir) {
        Context context = mContext.get();
        if (context == null)
            return;
        new AlertDialog.Builder(context)
                .setTitle(R.string.download)
                .setMessage(context.getString(R.string.download_question, name))
                .setCancelable(true)
                .setPositiveButton(R.string.download, (dialog, id) -> requestDownload(name, link, dir))
                .setNegativeButton(R.string.close, (dialog, id) -> dialog.cancel())
                .create()
                .show();
    }

    private void requestDownload(String name, String link, String dir) {
        MainActivity activity = mActivity.get();
        if (activity == null)
            return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            download(name, link, dir);
        } else {
            // The answer reaches getRequestPermissionsResultListener through MainActivity.
            mPending = new String[]{name, link, dir};
            // A second request made before the answer arrives overwrites mPending, so only the
            // latest parked download resumes.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mRequestCode);
        }
    }

    /**
     * Runs inside MainActivity's KVV callback. A failure is logged and shown as a toast carrying
     * the NetworkError code, not the HTTP status.
     */
    private void download(String name, String link, String dir) {
        MainActivity activity = mActivity.get();
        if (activity == null)
            return;
        activity.getKVV(kvv -> kvv.modules().resources().file(name, link, dir,
                path -> open(path),
                error -> {
                    log.e(error);
                    // The activity is fetched again because this callback may run after the one
                    // captured above has gone.
                    MainActivity a = mActivity.get();
                    if (a != null)
                        a.showToast(a.getString(R.string.network_error_parameter, String.valueOf(error.getCode())));
                }, false));
    }

    /**
     * Opens a saved file, or the target of a link file (path is then a URL), with an app that can
     * view it. An empty path means the file could not be saved.
     */
    private void open(String path) {
        MainActivity activity = mActivity.get();
        if (activity == null)
            return;
        if (TextUtils.isEmpty(path)) {
            activity.showToast(R.string.download_failed);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (path.startsWith("http://") || path.startsWith("https://")) {
            intent.setData(Uri.parse(path));
        } else {
            File file = new File(path);
            // FileProvider wraps the file in a content URI under the authority
            // "<package>.fileprovider", which must match the provider the app declares.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            int dot = file.getName().lastIndexOf('.');
            String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(dot + 1).toLowerCase(Locale.ROOT));
            intent.setDataAndType(uri, mime != null ? mime : "*/*");
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.showToast(R.string.no_app_to_open);
        }
    }
}
