package de.zaltevel.fuplanner.services.kvv.types;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class chaches all the KVV courses
 */

public class CacheKVVCourse implements Serializable {

    private static final String FILE_NAME = "KVVCourseStorageSaving";
    private static final String FILE_NAME_TIMESTAMP = FILE_NAME + "Timestamp";
    /**
     * 2,592,000,000 ms equals 30 days. The long suffixes prevent the int overflow this product
     * would otherwise cause.
     */
    private static final transient long RESAVE_TIMER = 1000L * 60L * 60L * 24L * 30L;
    //We have to use transient here, since we don't want to read this from the file of another Object
    private transient long mLastTimestamp = 0;

    /**
     * The parallel refresh map records when each vvnumber was last set. Only keys present there
     * are served.
     */
    private HashMap<String, Modules.Module> mKVVCourseList = new HashMap<>();
    private HashMap<String, Long> mKVVCourseListRefresh = new HashMap<>();

    /**
     * Loads CacheKVVCourse from the given file, (Deserialization) else returns null
     *
     * @param c Context
     * @return CacheKVVCourse
     * @throws IOException            Thrown by File Read Exception
     * @throws ClassNotFoundException Thrown by File Read Exception
     */
    public static CacheKVVCourse load(Context c) throws IOException, ClassNotFoundException {
        // Deserialization of just this object
        CacheKVVCourse cache;
        try (FileInputStream fis = c.openFileInput(FILE_NAME); ObjectInputStream in = new ObjectInputStream(fis)) {
            Object o = in.readObject();
            if (!(o instanceof CacheKVVCourse)) {
                return null;
            }
            cache = (CacheKVVCourse) o;
        }

        // Load Timestamp
        try (FileInputStream fis = c.openFileInput(FILE_NAME_TIMESTAMP); ObjectInputStream in = new ObjectInputStream(fis)) {
            // The transient timestamp is restored from its own file, so a later
            // isNewerVersionInStorage can detect saves made elsewhere.
            cache.mLastTimestamp = in.readLong();
        }

        return cache;
    }

    /**
     * Checks if there is an newer version of the CacheKVVCourse in storage
     *
     * @param c Context
     *
     * @return True if Cache in storage is newer
     *
     * @throws IOException Thrown by File Read Exception
     */
    public boolean isNewerVersionInStorage(Context c) throws IOException {
        FileInputStream fis = c.openFileInput(FILE_NAME_TIMESTAMP);
        ObjectInputStream in = new ObjectInputStream(fis);
        long ts = in.readLong();
        in.close();
        fis.close();

        // Strictly greater: a stored timestamp equal to our own means nothing new.
        return mLastTimestamp < ts;
    }

    /**
     * Saves CacheKVVCourse to the given file, (Serialization)
     *
     * @param c Context
     * @throws IOException Thrown by File Write Exception
     */
    public void save(Context c) throws IOException {
        // Serialization of just this object
        FileOutputStream fos = c.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
        ObjectOutputStream out = new ObjectOutputStream(fos);
        out.writeObject(this);
        out.close();
        fos.close();

        // Save own timestamp
        fos = c.openFileOutput(FILE_NAME_TIMESTAMP, Context.MODE_PRIVATE);
        out = new ObjectOutputStream(fos);
        // Taken after writing the object, so the timestamp on disk never runs ahead of the stored
        // data.
        mLastTimestamp = System.currentTimeMillis();
        out.writeLong(mLastTimestamp);
        out.close();
        fos.close();
    }

    public void setKVVCourse(String siteId, Modules.Module module) {
        mKVVCourseList.put(siteId, module);
        mKVVCourseListRefresh.put(siteId, System.currentTimeMillis());
    }

    public Modules.Module getKVVCourse(String siteId) {
        if (!mKVVCourseListRefresh.containsKey(siteId)) {
            return null;
        }
        // After 30 days the entry reads as absent but stays in the maps until setKVVCourse
        // replaces it.
        if (mKVVCourseListRefresh.get(siteId) + RESAVE_TIMER < System.currentTimeMillis()) {
            return null;
        }
        return mKVVCourseList.get(siteId);
    }
}
