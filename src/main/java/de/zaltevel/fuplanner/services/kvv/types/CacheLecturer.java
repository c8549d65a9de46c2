package de.zaltevel.fuplanner.services.kvv.types;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class chaches all lecturers per course and the lecturers' data
 */

public class CacheLecturer implements Serializable {

    private static final String FILE_NAME = "LecturerStorageSaving";
    private static final String FILE_NAME_TIMESTAMP = FILE_NAME + "Timestamp";
    /**
     * 30 days expressed in ms, which is 2,592,000,000. The multiplication is done in long to avoid
     * int overflow.
     */
    private static final transient long RESAVE_TIMER = 1000L * 60L * 60L * 24L * 30L;
    //We have to use transient here, since we don't want to read this from the file of another Object
    private transient long mLastTimestamp = 0;

    /**
     * Two independent caches, each with its own per-key refresh time. A course list can be fresh
     * while some of its lecturers have already expired.
     */
    private HashMap<String, ArrayList<String>> mLecturersPerCourse = new HashMap<>();
    private HashMap<String, Long> mLecturersPerCourseRefresh = new HashMap<>();

    private HashMap<String, Lecturer> mLecturers = new HashMap<>();
    private HashMap<String, Long> mLecturersRefresh = new HashMap<>();

    /**
     * Loads CacheLecturer from the given file, (Deserialization) else returns null
     *
     * @param c Context
     * @return CacheLecturer
     * @throws IOException            Thrown by File Read Exception
     * @throws ClassNotFoundException Thrown by File Read Exception
     */
    public static CacheLecturer load(Context c) throws IOException, ClassNotFoundException {
        // Deserialization of just this object
        CacheLecturer cache;
        try (FileInputStream fis = c.openFileInput(FILE_NAME); ObjectInputStream in = new ObjectInputStream(fis)) {
            Object o = in.readObject();
            if (!(o instanceof CacheLecturer)) {
                return null;
            }
            cache = (CacheLecturer) o;
        }

        // Load Timestamp
        try (FileInputStream fis = c.openFileInput(FILE_NAME_TIMESTAMP); ObjectInputStream in = new ObjectInputStream(fis)) {
            // Restores the transient timestamp from its own file. Left at 0, every stored version
            // would look newer.
            cache.mLastTimestamp = in.readLong();
        }

        return cache;
    }

    /**
     * Checks if there is an newer version of the CacheLecturer in storage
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

        // True only when someone saved after this instance last loaded or saved.
        return mLastTimestamp < ts;
    }

    /**
     * Saves CacheLecturer to the given file, (Serialization)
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
        // Recorded after the object file is written, so readers never see a timestamp ahead of the
        // stored data.
        mLastTimestamp = System.currentTimeMillis();
        out.writeLong(mLastTimestamp);
        out.close();
        fos.close();
    }

    /**
     * Add courselecturers to the cache
     *
     * @param courseId  The KVV number of the course
     * @param userIds   list of the lecturers' user ids
     */
    public void setLecturersPerCourse(String courseId, ArrayList<String> userIds) {
        // The list is stored as given, and setting it again refreshes the 30-day age of the
        // course.
        mLecturersPerCourse.put(courseId, userIds);
        mLecturersPerCourseRefresh.put(courseId, System.currentTimeMillis());
    }

    /**
     * Add lecturer to the cache
     *
     * @param userId   user id
     * @param lecturer Lecturer data
     */
    public void setLecturer(String userId, Lecturer lecturer) {
        mLecturers.put(userId, lecturer);
        mLecturersRefresh.put(userId, System.currentTimeMillis());
    }

    /**
     * Gets Course-Lecturer-List from cache
     *
     * @param courseId The KVV number of the course
     * @return List of Lecturers emails per course
     */
    public ArrayList<String> getLecturersPerCourse(String courseId) {
        if (!mLecturersPerCourseRefresh.containsKey(courseId)) {
            return null;
        }
        // Expired lists return null like missing ones, but they stay in the map until replaced.
        if (mLecturersPerCourseRefresh.get(courseId) + RESAVE_TIMER < System.currentTimeMillis()) {
            return null;
        }
        return mLecturersPerCourse.get(courseId);
    }

    /**
     * Get lecturers from cache
     *
     * @param userId user id
     * @return Lecturer
     */
    public Lecturer getLecturer(String userId) {
        if (!mLecturersRefresh.containsKey(userId)) {
            return null;
        }
        // Each userId expires 30 days after its own last setLecturer call.
        if (mLecturersRefresh.get(userId) + RESAVE_TIMER < System.currentTimeMillis()) {
            return null;
        }
        return mLecturers.get(userId);
    }
}
