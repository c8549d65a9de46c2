/*
 * Supplies a module's resource part to PartModules: folder trees of files and documents from a KVV
 * site or a Blackboard course, plus downloads of single files into the public Downloads directory.
 * upgradeKVV fetches one flat listing and nests it by container path. upgradeBB walks Blackboard
 * content recursively through getResourceFolder, joining each level's child-folder and attachment
 * requests with a shared countdown array that onDocumentResult also decrements. file returns an
 * already downloaded copy when one exists; otherwise it dispatches by host to fileUpgradeKVV or
 * fileUpgradeBB, and on 401 or 403 it retries after refreshing the login. Every path written to is
 * checked to stay inside Downloads.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.android.volley.VolleyError;

import de.zaltevel.fuplanner.services.kvv.types.Modules.Module;
import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.tools.Regex;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;
import de.zaltevel.fuplanner.tools.network.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModulesResources extends PartModules<ArrayList<Resource>>{

    ModulesResources(Login login, ModulesList modulesList, Context context) {
        super(login, modulesList, context);
    }

    @Override
    protected ArrayList<Resource> getPart(Module module) {
        return module.resources;
    }

    @Override
    protected boolean setPart(Module module, ArrayList<Resource> value) {
        // Change is judged by hash codes only, so a list whose hash code matches the stored one
        // reports false, even though the new list still replaces it.
        boolean modified = module.resources == null || module.resources.hashCode() != value.hashCode();
        module.resources = value;
        return modified;
    }

    /**
     * Get the resources of a KVV site.
     *
     */
    @Override
    protected void upgradeKVV(final String siteId, final NetworkCallback<ArrayList<Resource>> callback, final NetworkErrorCallback errorCallback) {
        // Without online mode and an available KVV token, nothing is requested and 101604 is
        // reported.
        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenKVV() != null && mLogin.getLoginTokenKVV().isAvailable()) {
            // The site's content is read from this listing's "content_collection" array, in which
            // each entry names its parent through "container".
            String url = String.format("https://mycampus.imp.fu-berlin.de/direct/content/site/%s.json?_validateSession=", siteId);
            get(url, mLogin.getLoginTokenKVV().getCookies(), (Result result) -> {
                String data = result.getParsed();

                if(data == null) {
                    errorCallback.onError(new NetworkError(101601, 403, "No resources retrieved!"));
                    return;
                }

                JSONArray results;
                try {
                    JSONObject joResults = new JSONObject(data);
                    results = joResults.getJSONArray("content_collection");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCallback.onError(new NetworkError(101602, 403, "Cannot parse resources!"));
                    return;
                }

                ArrayList<Resource> allResources = new ArrayList<Resource>();
                for (int i = 0; i < results.length(); i++) {
                    try {
                        JSONObject sakaiResource = results.getJSONObject(i);

                        String author = sakaiResource.getString("author");
                        String title = sakaiResource.getString("title");
                        // Modification dates use a compact pattern with no separators and are
                        // converted to milliseconds.
                        long date = UtilsDate.stringToMillis(sakaiResource.getString("modifiedDate"), "yyyyMMddHHmmssSSS");
                        String resourceUrl = sakaiResource.getString("url");
                        boolean available = sakaiResource.getBoolean("visible");
                        String type = sakaiResource.getString("type");
                        String container = sakaiResource.getString("container");

                        // Type "collection" marks a folder. Every other type becomes a File that
                        // keeps its type string.
                        if (type.equals("collection")) {
                            Resource.Folder res = new Resource.Folder(author, title, date, resourceUrl, available, container);
                            allResources.add(res);
                        } else {
                            Resource.File res = new Resource.File(author, title, date, resourceUrl, available, container, type);
                            allResources.add(res);
                        }
                    } catch (JSONException e) {
                        errorCallback.onError(new NetworkError(101605, 403, "Cannot parse resources!"));
                        e.printStackTrace();
                        this.log.e("ID:", i, "JSON:", results);
                        return;
                    }
                }

                // Nesting runs only after the flat list is complete, so a child is attached
                // whether it appears before or after its folder.
                ArrayList<Resource> orderedResources = new ArrayList<>();
                for (Resource item : allResources) {
                    // Entries whose container is the bare "/content/group/" are left out. Entries
                    // directly in "/content/group/<siteId>/" form the top level.
                    if (!item.getContainer().equals("/content/group/")) {
                        if (item.getContainer().equals("/content/group/" + siteId + "/")) {
                            orderedResources.add(item);
                        } else {
                            // Every other entry is added to each Folder whose percent-decoded URL
                            // ends with the entry's container. For example, container
                            // "/content/group/abc/Slides/" matches a folder whose decoded URL ends
                            // in that path. Nested folders are the same objects, so their children
                            // stay attached when the folders are placed.
                            for (Resource folder : allResources) {
                                try {
                                    String encoding;
                                    // Both branches yield the name "UTF-8"; StandardCharsets
                                    // requires API level 19.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        encoding = StandardCharsets.UTF_8.name();
                                    } else {
                                        encoding = "UTF-8";
                                    }
                                    if (URLDecoder.decode(folder.getUrl(), encoding).endsWith(item.getContainer())) {
                                        if (folder instanceof Resource.Folder) {
                                            ((Resource.Folder) folder).add(item);
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Only top-level entries are returned; deeper entries are reached through their
                // folders.
                callback.onResponse(orderedResources);
            }, (VolleyError error) -> {
                errorCallback.onError(new NetworkError(101603, error.networkResponse.statusCode, "Cannot get resources!"));
            });
        } else {
            errorCallback.onError(new NetworkError(101604, 500, "Currently running in offline mode!"));
        }
    }

    /**
     * Get the resources of a Blackboard course.
     *
     */
    @Override
    protected void upgradeBB(final String courseId, final NetworkCallback<ArrayList<Resource>> callback, final NetworkErrorCallback errorCallback) {
        // The same online and token gate as the KVV path, reporting 101614 when it fails.
        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenBB() != null && mLogin.getLoginTokenBB().isAvailable()) {
            String url = String.format("https://lms.fu-berlin.de/learn/api/public/v1/courses/%s/contents/", courseId);
            // Starts the recursive walk at the course's root contents listing.
            getResourceFolder(url, courseId, false, callback, errorCallback);
        } else {
            errorCallback.onError(new NetworkError(101614, 500, "Currently running in offline mode!"));
        }
    }

    private void getResourceFolder(final String resourcesUrl, final String courseId, final boolean isChild, final NetworkCallback<ArrayList<Resource>> callback, final NetworkErrorCallback errorCallback) {
        // The token is checked again here because recursive calls for child folders do not pass
        // through upgradeBB's gate.
        if(mLogin.getLoginTokenBB() == null) {
            errorCallback.onError(new NetworkError(101610, 500, "Cannot get resources!"));
            return;
        }

        get(resourcesUrl, mLogin.getLoginTokenBB().getCookies(), (Result result) -> {
            String data = result.getParsed();

            if(data == null) {
                errorCallback.onError(new NetworkError(101611, 403, "No resources retrieved!"));
                return;
            }

            JSONArray results;
            try {
                JSONObject joData = new JSONObject(data);
                results = joData.getJSONArray("results");
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.onError(new NetworkError(101612, 400, "Cannot parse resources!"));
                return;
            }

            ArrayList<Resource> allResources = new ArrayList<>();
            // Countdown shared by this level. Each folder counts down when its children request
            // ends, and each document when its attachment list is handled. The level's list is
            // delivered at zero.
            final int[] remain = {results.length()};
            for (int i = 0; i < results.length(); i++) {
                try {
                    JSONObject bbResource = results.getJSONObject(i);

                    String bbId = bbResource.getString("id");
                    String title = bbResource.getString("title");
                    String date = bbResource.getString("created");
                    // The content handler id decides the kind: "resource/x-bb-folder" recurses
                    // into the folder, and anything else becomes a Document.
                    String type = bbResource.getJSONObject("contentHandler").getString("id");
                    long dateLong = UtilsDate.stringToMillis(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                    if(type.equals("resource/x-bb-folder")) {
                        String url = String.format("https://lms.fu-berlin.de/learn/api/public/v1/courses/%s/contents/%s", courseId, bbId);
                        // The folder is added to the list before its children arrive and is filled
                        // in later, so the delivered list holds the same folder object.
                        Resource.Folder res = new Resource.Folder("", title, dateLong, url, true, "");
                        allResources.add(res);

                        String urlChild = String.format("https://lms.fu-berlin.de/learn/api/public/v1/courses/%s/contents/%s/children", courseId, bbId);
                        this.getResourceFolder(urlChild, courseId, true, children -> {
                            for (Resource child : children) {
                                res.add(child);
                            }

                            if (--remain[0] == 0) {
                                callback.onResponse(allResources);
                            }
                        }, error -> {
                            // A 403 child failure, such as the missing-data error 101611, marks
                            // the folder as done and leaves it empty. Any other failure goes
                            // straight to the caller.
                            if (error.getHttpStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                                // Inaccessible folders are skipped
                                if (--remain[0] == 0) {
                                    callback.onResponse(allResources);
                                }
                            } else {
                                errorCallback.onError(error);
                            }
                        });
                    } else {
                        // The HTML body is rendered to text, and a missing body becomes an empty
                        // string.
                        String body = String.valueOf(PartModules.fromHtml(bbResource.optString("body", "")));
                        String url = String.format("https://lms.fu-berlin.de/learn/api/public/v1/courses/%s/contents/%s", courseId, bbId);

                        Resource.Document res = new Resource.Document("", title, dateLong, url, true, "", body);
                        allResources.add(res);

                        String urlAttachments = String.format("https://lms.fu-berlin.de/learn/api/public/v1/courses/%s/contents/%s/attachments", courseId, bbId);
                        // The attachment listing is answered by ModulesResourcesResponseListener,
                        // which is built with this document, the ids, the shared countdown and
                        // this level's list.
                        this.get(urlAttachments, mLogin.getLoginTokenBB().getCookies(), new ModulesResourcesResponseListener(this, errorCallback, res, courseId, bbId, remain, callback, allResources), error -> {
                            errorCallback.onError(new NetworkError(101616, error.networkResponse.statusCode, "Cannot get resource attachments!"));
                        });
                    }
                } catch (JSONException e) {
                    this.log.e(new NetworkError(101615, 400, "Cannot parse resources!"));
                    e.printStackTrace();
                    this.log.e("ID:", i, "JSON:", results);
                }
            }

            // An empty listing has nothing to count down, so it is delivered at once.
            if (results.length() == 0) {
                callback.onResponse(allResources);
            }

        }, (VolleyError error) -> {
            // A 403 on a listing is answered with an empty list, so an inaccessible folder yields
            // no children instead of an error.
            if(error.networkResponse.statusCode != HttpURLConnection.HTTP_FORBIDDEN) {
                errorCallback.onError(new NetworkError(101613, error.networkResponse.statusCode, "Cannot get resources!"));
            } else {
                callback.onResponse(new ArrayList<>());
            }
        });
    }

    /**
     * Handles the attachment list of one Blackboard document found by getResourceFolder.
     */
    void onDocumentResult(NetworkErrorCallback errorCallback, Resource.Document res, String courseId, String bbId, int[] remain, NetworkCallback<ArrayList<Resource>> callback, ArrayList<Resource> allResources, Result result) {
        String data = result.getParsed();

        if(data == null) {
            errorCallback.onError(new NetworkError(101617, 403, "No resource attachments retrieved!"));
            return;
        }

        JSONArray results;
        try {
            JSONObject joData = new JSONObject(data);
            results = joData.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback.onError(new NetworkError(101618, 400, "Cannot parse resource attachments!"));
            return;
        }

        // Each attachment becomes a download URL built from the course, content and attachment
        // ids, paired with its file name. Entries that fail to parse are logged and skipped.
        for (int j = 0; j < results.length(); j++) {
            try {
                JSONObject bbAttachment = results.getJSONObject(j);
                String attachmentId = bbAttachment.getString("id");
                String attachmentName = bbAttachment.getString("fileName");
                String attachmentUrl = String.format("https://lms.fu-berlin.de/learn/api/public/v1/courses/%s/contents/%s/attachments/%s/download", courseId, bbId, attachmentId);
                res.addUrl(attachmentUrl, attachmentName);
            } catch (JSONException e) {
                this.log.e(new NetworkError(101619, 400, "Cannot parse resource attachments!"));
                e.printStackTrace();
                this.log.e("ID:", j, "JSON:", results);
            }
        }

        // The document counts down only after its attachments were added, so the delivered list
        // carries complete documents.
        if (--remain[0] == 0) {
            callback.onResponse(allResources);
        }
    }


    /**
     * Get file from remote
     *
     * @param filename    Name of the file that should be saved locally.
     * @param url         The url of the online storage (Sakai or BB)
     * @param folder      Name of the module. (Creates on the local storage a folder with this name)
     * @param callback    Get file
     * @param errorCallback Handle error
     * @param forceDownload download a file, even if it is already locally stored
     */
    public void file(final String filename, final String url, final String folder, final NetworkCallback<String> callback, final NetworkErrorCallback errorCallback, final boolean forceDownload) {
        // Starts with one retry allowed. Because the private overload tests retries >= 0, this
        // gives up to three attempts.
        file(filename, url, folder, callback, errorCallback, forceDownload, 1);
    }

    /**
     * Get file from remote
     *
     * @param filename    Name of the file that should be saved locally.
     * @param url         The url of the online storage (Sakai or BB)
     * @param folder      Name of the module. (Creates on the local storage a folder with this name)
     * @param callback    Get file
     * @param errorCallback Handle error
     * @param forceDownload download a file, even if it is already locally stored
     * @param retries number of retries on error
     */
    private void file(final String filename, final String url, final String folder, final NetworkCallback<String> callback,
                      final NetworkErrorCallback errorCallback, final boolean forceDownload, final int retries) {
        if (isExternalStorageReadable()) {
            // Local copies live at Downloads/<folder>/<filename>.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + folder + "/" + filename);

            // A path that resolves outside Downloads, for example through a folder containing
            // "..", never counts as a local hit. An existing copy is returned without any request
            // unless forceDownload is set.
            if(isInDownloads(file) && file.exists() && !forceDownload) {
                callback.onResponse(file.getPath());
                return;
            }
        }

        fileUpgrade(filename, url, folder, callback, (NetworkError error) -> {
            // Retry after refreshing the login
            if (retries >= 0 && (error.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED || error.getHttpStatus() == HttpURLConnection.HTTP_FORBIDDEN)) {
                // The refresh targets the system the URL belongs to, Blackboard for its host and
                // KVV otherwise, matching the dispatch in fileUpgrade.
                int logoutFlags = url.contains("lms.fu-berlin.de") ? Login.LOGOUT_BB : Login.LOGOUT_KVV;
                mLogin.refreshLogin(pair -> {
                    file(filename, url, folder, callback, errorCallback, forceDownload, retries - 1); // retry
                }, errorCallback, logoutFlags);
            } else {
                errorCallback.onError(error);
            }
        });
    }

    private void fileUpgrade(final String filename, final String url, final String folder, final NetworkCallback<String> callback, final NetworkErrorCallback errorCallback) {
        // Dispatches on the host string: Blackboard URLs use the redirect chain, and all others
        // use a single KVV request.
        if(url.contains("lms.fu-berlin.de")) {
            fileUpgradeBB(filename, url, folder, callback, errorCallback);
        } else {
            fileUpgradeKVV(filename, url, folder, callback, errorCallback);
        }
    }

    private void fileUpgradeKVV(final String filename, final String url, final String folder, final NetworkCallback<String> callback, final NetworkErrorCallback errorCallback) {
        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenKVV() != null && mLogin.getLoginTokenKVV().isAvailable()) {
            get(url, mLogin.getLoginTokenKVV().getCookies(), (Result result) -> {
                // Matches URLs ending in ".url" in any letter case.
                String MATCHER_FILES_FILTER = "\\.[Uu][Rr][Ll]$"; //Files to filter
                // Return link for an url file
                if(Regex.has(MATCHER_FILES_FILTER, url)) {
                    // For these link files, the response's Location header is returned as the link
                    // itself, or an empty string when the header is missing. Nothing is saved.
                    String redirectUrl = result.getHeaders().get("Location");
                    callback.onResponse(redirectUrl == null ? "" : redirectUrl);
                } else {
                    if(result.getBytes() == null) {
                        errorCallback.onError(new NetworkError(101705, 403, "Cannot get file!"));
                    } else {
                        if (isExternalStorageWritable()) {
                            // The path is empty if saving failed, and it is passed to the callback
                            // anyway.
                            String path = this.saveFileInDownloads(filename, result.getBytes(), folder);
                            callback.onResponse(path);
                        } else {
                            errorCallback.onError(new NetworkError(101704, 400, "External storage not writable!"));
                        }
                    }
                }
            }, (VolleyError error) -> {
                errorCallback.onError(new NetworkError(101702, error.networkResponse.statusCode, "Cannot get file!"));
            });
        } else {
            errorCallback.onError(new NetworkError(101604, 500, "Currently running in offline mode!"));
        }
    }

    private void fileUpgradeBB(final String filename, final String url, final String folder, final NetworkCallback<String> callback, final NetworkErrorCallback errorCallback) {
        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenBB() != null && mLogin.getLoginTokenBB().isAvailable()) {
            // A Blackboard download takes three requests. The first URL must answer with a
            // Location redirect, and that target must redirect again. The second Location is a
            // host-relative path, which is prefixed with the Blackboard origin before the bytes
            // are fetched.
            this.get(url, mLogin.getLoginTokenBB().getCookies(), (Result result) -> {
                if(result.getHeaders().containsKey("Location")) {
                    String redirectUrl = result.getHeaders().get("Location");
                    this.get(redirectUrl == null ? "" : redirectUrl, mLogin.getLoginTokenBB().getCookies(), (Result result1) -> {
                        if(result1.getHeaders().containsKey("Location")) {
                            String redirectUrl1 = result1.getHeaders().get("Location");
                            this.get(redirectUrl1 == null ? "" : "https://lms.fu-berlin.de" + redirectUrl1, mLogin.getLoginTokenBB().getCookies(), (Result result2) -> {
                                if(result2.getBytes() == null) {
                                    errorCallback.onError(new NetworkError(101714, 400, "Cannot get file!"));
                                } else {
                                    if (isExternalStorageWritable()) {
                                        String path = this.saveFileInDownloads(filename, result2.getBytes(), folder);
                                        callback.onResponse(path);
                                    } else {
                                        errorCallback.onError(new NetworkError(101713, 400, "External storage not writable!"));
                                    }
                                }
                            }, (VolleyError error) -> {
                                errorCallback.onError(new NetworkError(101717, error.networkResponse.statusCode, "Cannot get file!"));
                            });
                        } else {
                            // A response without the expected Location header ends the chain:
                            // 101716 here, and 101711 at the first step.
                            errorCallback.onError(new NetworkError(101716, 400, "External storage not writable!"));
                        }
                    }, (VolleyError error) -> {
                        errorCallback.onError(new NetworkError(101712, error.networkResponse.statusCode, "Cannot get file!"));
                    });
                } else {
                    errorCallback.onError(new NetworkError(101711, 400, "External storage not writable!"));
                }
            }, (VolleyError error) -> {
                errorCallback.onError(new NetworkError(101710, error.networkResponse.statusCode, "Cannot get file!"));
            });
        } else {
            errorCallback.onError(new NetworkError(101615, 500, "Currently running in offline mode!"));
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        this.log
                .w("File system: Writing not possible!");
        return false;
    }

    /* Checks if external storage is available to at least read */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        this.log.w("File system: Reading not possible!");
        return false;
    }

    private String saveFileInDownloads(final String filename, final byte[] bytes, final String folder) {
        // The module name becomes a subfolder of the public Downloads directory.
        File externalFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder);
        // The target path must resolve to a location under Downloads. Otherwise nothing is written
        // and an empty path is returned.
        if(!isInDownloads(new File(externalFileDir.getPath() + "/" + filename))) {
            this.log.w("File not saved!");
            return "";
        }
        // mkdirs also returns false when the folder already exists, so this warning can appear on
        // ordinary saves. Writing goes ahead either way.
        if(!externalFileDir.mkdirs()) {
            this.log.w("Directory not created");
        }

        String pathname = "";
        try {
            // Opening the stream replaces any existing file of that name.
            FileOutputStream f = new FileOutputStream(externalFileDir.getPath() + "/" + filename);
            try {
                f.write(bytes);
            } finally {
                f.close();
            }
            // The path is set only after a complete write, so any failure leaves an empty string
            // as the result.
            pathname = externalFileDir.getPath() + "/" + filename;
        } catch (Exception e) {
            this.log.w("File not saved!");
            e.printStackTrace();
        }

        return pathname;
    }

    /* Checks if the given file lies within the public downloads directory */
    private boolean isInDownloads(final File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. Appending the separator stops a
            // sibling such as "Downloads2" from matching the prefix. On IOException the file
            // counts as outside.
            String base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
