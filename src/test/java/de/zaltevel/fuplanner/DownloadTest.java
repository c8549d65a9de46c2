/*
 * Robolectric tests for downloading a file from a module tab: a tap opens a confirm dialog, its
 * positive button starts a storage permission request, and the test answers that request and then
 * checks the saved file and the viewer intent. find locates an entry by its text, download
 * confirms the dialog, answerPermission sends the user's answer back to the activity, and
 * assertSavedAndOpened checks the file under Downloads and the ACTION_VIEW intent. mountStorage
 * runs before each test and points external and public storage at one temporary folder shared by
 * the whole run.
 */
package de.zaltevel.fuplanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A file of a module tab, from the tap through the dialog and the permission to the saved, opened file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Static because JUnit makes a new instance for every test, and the folder must stay the same
     * for the whole run.
     */
    private static Path sStorage;

    @Before
    public void mountStorage() throws IOException {
        // Robolectric reports the external storage as removed and keeps the public folders apart from it;
        // on a device they lie in it. One storage serves the run, as the app's FileProvider keeps the
        // folders it found first for the process.
        if (sStorage == null)
            sStorage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sStorage);
        // Public and external storage are set to the same folder, so Downloads lies inside the
        // external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(sStorage);
    }

    /**
     * Depth-first search that returns the first TextView whose text is exactly equal, or null; a
     * view that is not a ViewGroup ends the loop at once.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the view and answers the download dialog with its download button. */
    private static void download(View view, String name) {
        view.performClick();
        // Waiting here lets the dialog appear before it is read.
        TestSupport.idleUntilQuiet();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Download " + name + "?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting here lets the work started by the button run before the test goes on.
        TestSupport.idleUntilQuiet();
    }

    /** Answers the storage permission request as the user would, Android handing the answer back to the activity. */
    private static void answerPermission(MainActivity activity, boolean grant) {
        // The permission request shows up as a started activity, so it is taken from there; it
        // must ask only for write access to external storage.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(permissions));
        // The permission is granted before the result is delivered, so the app's check after the
        // answer sees it; a refusal still comes back as RESULT_OK, and the refusal is in the
        // results array.
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        TestSupport.idleUntilQuiet();
    }

    /** The file is saved with the stand-in's bytes and handed to a viewer through the app's file provider. */
    private static void assertSavedAndOpened(MainActivity activity, String path, String content) throws IOException {
        // The path is relative to the public Downloads folder, which mountStorage pointed at the
        // temporary folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path);
        assertEquals(content, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The URI must come from the app's file provider with this authority, not from a plain
        // file URI.
        assertEquals(FileProvider.getUriForFile(activity, "de.zaltevel.fuplanner.fileprovider", file), open.getData());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void attachmentTagAndTreeFileAreSavedUnderDownloadsAndOpened() throws IOException {
        MainActivity activity = TestSupport.launchSignedIn().get();
        TestSupport.openModule(activity, 1);

        // Tab 1 holds the attachment; once granted, the file is saved under the module's folder
        // and Announcement.
        download(find(TestSupport.tab(activity, 1), "blatt1.pdf"), "blatt1.pdf");
        answerPermission(activity, true);
        assertSavedAndOpened(activity, "FU-Algorithmen und Programmierung I/Announcement/blatt1.pdf",
                "Stand-in file blatt1.pdf of Algorithmen und Programmierung I\n");

        RecyclerView tree = TestSupport.tab(activity, 4).findViewById(R.id.list);
        // Tapping the first row and waiting shows the entries below it, among them vl01.pdf.
        tree.getChildAt(0).performClick();
        TestSupport.settle(activity);
        // The click goes to the label's parent row. No permission answer follows, because this
        // test already granted it.
        download((View) find(tree, "vl01.pdf").getParent(), "vl01.pdf");
        assertSavedAndOpened(activity, "FU-Algorithmen und Programmierung I/vl01.pdf",
                "Stand-in file vl01.pdf of Algorithmen und Programmierung I\n");
    }

    @Test
    public void blackboardAttachmentWaitsForThePermissionAndFollowsTheRedirects() throws IOException {
        MainActivity activity = TestSupport.launchSignedIn().get();
        TestSupport.openModule(activity, 2);
        RecyclerView tree = TestSupport.tab(activity, 4).findViewById(R.id.list);
        tree.getChildAt(0).performClick();
        TestSupport.settle(activity);

        download(find(tree, "dbs-w1.pdf"), "dbs-w1.pdf");
        // After a refusal a toast appears, and not even the module's folder is created.
        answerPermission(activity, false);
        assertEquals(activity.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FU-Datenbanksysteme").exists());

        // A second attempt asks for the permission again, and granting it saves the file.
        download(find(tree, "dbs-w1.pdf"), "dbs-w1.pdf");
        answerPermission(activity, true);
        assertSavedAndOpened(activity, "FU-Datenbanksysteme/Announcement/dbs-w1.pdf", "Stand-in file dbs-w1.pdf of Datenbanksysteme\n");
    }
}
