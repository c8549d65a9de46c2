package de.zaltevel.fuplanner.services.kvv.types;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class chaches all BB Courses
 */

public class CacheBBCourse implements Serializable {

    private static final String FILE_NAME = "BBCourseStorageSaving";
    private static final String FILE_NAME_TIMESTAMP = FILE_NAME + "Timestamp";
    /**
     * 1000*60*60*24*30 = 2,592,000,000 ms, which is 30 days. The L suffixes keep this in long,
     * since it is above the int maximum of 2,147,483,647.
     */
    private static final transient long RESAVE_TIMER = 1000L * 60L * 60L * 24L * 30L;
    //We have to use transient here, since we don't want to read this from the file of another Object
    private transient long mLastTimestamp = 0;

    /**
     * A single refresh time covers the whole set, so every add renews the age of all IDs.
     */
    private HashSet<String> mKVVCourseList = new HashSet<>();
    private long mKVVCourseListRefresh = 0;

    private HashMap<String, Modules.Module> mBBCourseList = new HashMap<>();
    private HashMap<String, Long> mBBCourseListRefresh = new HashMap<>();

    /**
     * Loads CacheBBCourse from the given file, (Deserialization) else returns null
     *
     * @param c Context
     * @return CacheBBCourse
     * @throws IOException            Thrown by File Read Exception
     * @throws ClassNotFoundException Thrown by File Read Exception
     */
    public static CacheBBCourse load(Context c) throws IOException, ClassNotFoundException {
        // Deserialization of just this object
        CacheBBCourse cache;
        try (FileInputStream fis = c.openFileInput(FILE_NAME); ObjectInputStream in = new ObjectInputStream(fis)) {
            Object o = in.readObject();
            if (!(o instanceof CacheBBCourse)) {
                return null;
            }
            cache = (CacheBBCourse) o;
        }

        // Load Timestamp
        try (FileInputStream fis = c.openFileInput(FILE_NAME_TIMESTAMP); ObjectInputStream in = new ObjectInputStream(fis)) {
            // mLastTimestamp is transient, so it comes only from the separate timestamp file. Without
            // this read it stays 0, and isNewerVersionInStorage would report any stored copy as newer.
            cache.mLastTimestamp = in.readLong();
        }

        return cache;
    }

    /**
     * Checks if there is an newer version of the CacheBBCourse in storage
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

        // True when a later save wrote a newer time than this instance last loaded or saved.
        return mLastTimestamp < ts;
    }

    /**
     * Saves CacheBBCourse to the given file, (Serialization)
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
        // The time is taken after the object file is fully written, so a reader that sees the new
        // timestamp finds the matching object already stored.
        mLastTimestamp = System.currentTimeMillis();
        out.writeLong(mLastTimestamp);
        out.close();
        fos.close();
    }

    public void addKVVCourseID(String courseID) {
        mKVVCourseList.add(courseID);
        mKVVCourseListRefresh = System.currentTimeMillis();
    }

    public boolean hasKVVCourseID(String courseID) {
        // Once 30 days pass without any add, every ID reports false, although the set itself is
        // not cleared.
        if (mKVVCourseListRefresh + RESAVE_TIMER < System.currentTimeMillis()) {
            return false;
        }
        return mKVVCourseList.contains(courseID);
    }

    public void setBBCourse(String bbCourseID, Modules.Module module) {
        mBBCourseList.put(bbCourseID, module);
        mBBCourseListRefresh.put(bbCourseID, System.currentTimeMillis());
    }

    public Modules.Module getBBCourse(String bbCourseID) {
        // Unknown and expired IDs both give null. Expired entries stay in both maps until they are
        // overwritten.
        if (!mBBCourseListRefresh.containsKey(bbCourseID)) {
            return null;
        }
        if (mBBCourseListRefresh.get(bbCourseID) + RESAVE_TIMER < System.currentTimeMillis()) {
            return null;
        }
        return mBBCourseList.get(bbCourseID);
    }
}
