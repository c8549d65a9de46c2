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
 * This class chaches all the Course ID of Events needed in BlackBoard
 */

public class CacheBBEventNumber implements Serializable {

    private static final String FILE_NAME = "BBEventNumberStorageSaving";
    private static final String FILE_NAME_TIMESTAMP = FILE_NAME + "Timestamp";
    /**
     * 30 days in ms (2,592,000,000), kept in long arithmetic because the value does not fit in an
     * int.
     */
    private static final transient long RESAVE_TIMER = 1000L * 60L * 60L * 24L * 30L;
    //We have to use transient here, since we don't want to read this from the file of another Object
    private transient long mLastTimestamp = 0;

    /**
     * Each key has its own refresh time in the second map, so entries expire one by one.
     */
    private HashMap<String, String> mBBEventNumbers = new HashMap<>();
    private HashMap<String, Long> mBBEventNumbersRefresh = new HashMap<>();

    /**
     * Loads CacheBBEventNumber from the given file, (Deserialization) else returns null
     *
     * @param c Context
     * @return CacheBBEventNumber
     * @throws IOException            Thrown by File Read Exception
     * @throws ClassNotFoundException Thrown by File Read Exception
     */
    public static CacheBBEventNumber load(Context c) throws IOException, ClassNotFoundException {
        // Deserialization of just this object
        CacheBBEventNumber cache;
        try (FileInputStream fis = c.openFileInput(FILE_NAME); ObjectInputStream in = new ObjectInputStream(fis)) {
            Object o = in.readObject();
            if (!(o instanceof CacheBBEventNumber)) {
                return null;
            }
            cache = (CacheBBEventNumber) o;
        }

        // Load Timestamp
        try (FileInputStream fis = c.openFileInput(FILE_NAME_TIMESTAMP); ObjectInputStream in = new ObjectInputStream(fis)) {
            // The timestamp lives in its own file because the field is transient. Reading it here lets
            // isNewerVersionInStorage compare against what was on disk at load time.
            cache.mLastTimestamp = in.readLong();
        }

        return cache;
    }

    /**
     * Checks if there is an newer version of the CacheBBEventNumber in storage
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

        // A fresh instance (timestamp 0) treats any stored copy as newer.
        return mLastTimestamp < ts;
    }

    /**
     * Saves CacheBBEventNumber to the given file, (Serialization)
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
        // Set only after the object file is written, so the timestamp never announces data that is
        // not stored yet.
        mLastTimestamp = System.currentTimeMillis();
        out.writeLong(mLastTimestamp);
        out.close();
        fos.close();
    }

    public void setVVNumber(String lvNumber, String vvNumber) {
        mBBEventNumbers.put(lvNumber, vvNumber);
        mBBEventNumbersRefresh.put(lvNumber, System.currentTimeMillis());
    }

    public String getVVNumber(String lvNumber) {
        // Missing and expired numbers both return null. Stale entries are not removed.
        if(!mBBEventNumbersRefresh.containsKey(lvNumber)) {
            return null;
        }
        if(mBBEventNumbersRefresh.get(lvNumber) + RESAVE_TIMER < System.currentTimeMillis()) {
            return null;
        }
        return mBBEventNumbers.get(lvNumber);
    }

}
