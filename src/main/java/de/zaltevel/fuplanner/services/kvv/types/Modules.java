/*
 * Keeps one user's course modules in a SortedListModule and persists the whole object with Java
 * serialization to an app-private file. The save time goes to a second file. load reads the object
 * and then the timestamp. isNewerVersionInStorage compares the loaded time with the stored one, so
 * a later save by another instance can be detected. updateList swaps in a newly built list and
 * moves each module's announcements, assignments, events, grades and resources over from the old
 * entry with the same ID. It reports whether anything changed.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import android.content.Context;

import com.google.android.gms.common.internal.Objects;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class Modules implements Iterable<Modules.Module>, Serializable {
    private static final String FILE_NAME = "ModuleListSaving";
    private static final String FILE_NAME_TIMESTAMP = "ModuleListSavingTimestamp";

    public static final int TYPE_KVV = 1;
    public static final int TYPE_BB = 2;

    private final String mUsername;
    private SortedListModule list;
    /**
     * Transient, so it is not written with the object. load restores it from the timestamp file. A
     * new instance has 0, so any stored timestamp counts as newer.
     */
    private transient long mLastTimestamp = 0;

    public Modules(String username) {
        this.mUsername = username;
        this.list = new SortedListModule();
    }

    public Module addModule(Semester semester, Set<String> lvNumber, String title, Set<Lecturer> lecturers, String type, String description, String id, int moduleType) {
        // The sets are copied, so later changes to the caller's sets do not reach the module. The
        // lecturer set keeps its insertion order.
        Module module = new Module(semester, new HashSet<>(lvNumber), title, new LinkedHashSet<>(lecturers), type, description, id, moduleType);
        list.add(module);
        return module;
    }

    public void addModule(Module module) {
        list.add(module);
    }

    public String toString() {
        return list.toString();
    }



    public Iterator<Module> iterator() {
        return list.iterator();
    }

    public Iterator<Module> latestSemesterIterator() {
        return list.filteredIterator(list.getLatestSemester());
    }



    public Semester getLatestSemester() {
        return list.getLatestSemester();
    }



    public int size() {
        return list.size();
    }



    public Module get(String ID) {
        return list.getById(ID);
    }

    public Module getByIndex(int index) {
        return list.get(index);
    }




    public static Modules load(Context context) throws IOException, ClassNotFoundException {
        Modules list;
        // openFileInput throws when the file does not exist, so a first run reaches the caller as
        // an IOException. A file holding some other type yields null.
        try (FileInputStream fileIn = context.openFileInput(FILE_NAME); ObjectInputStream in = new ObjectInputStream(fileIn)) {
            Object o = in.readObject();
            if(!(o instanceof Modules)) {
                return null;
            }
            list = (Modules)o;
        }

        try (FileInputStream fileIn = context.openFileInput(FILE_NAME_TIMESTAMP); ObjectInputStream in = new ObjectInputStream(fileIn)) {
            list.mLastTimestamp = in.readLong();
        }

        return list;
    }

    public boolean isNewerVersionInStorage(Context context) throws IOException {
        FileInputStream fileIn = context.openFileInput(FILE_NAME_TIMESTAMP);
        ObjectInputStream in = new ObjectInputStream(fileIn);
        long lastTimestamp = in.readLong();
        in.close();
        fileIn.close();

        // Example: a list loaded with timestamp 1000, while storage now holds 2000, returns true.
        return mLastTimestamp < lastTimestamp;
    }

    public void save(Context context) throws IOException {
        FileOutputStream fileOut = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        out.writeObject(this);
        out.close();
        fileOut.close();

        fileOut = context.openFileOutput(FILE_NAME_TIMESTAMP, Context.MODE_PRIVATE);
        out = new ObjectOutputStream(fileOut);
        // The timestamp is taken after the object is written and is kept in memory as well. A
        // later isNewerVersionInStorage on this instance therefore returns false until another
        // save happens.
        mLastTimestamp = System.currentTimeMillis();
        out.writeLong(mLastTimestamp);
        out.close();
        fileOut.close();
    }

    public void delete(Context context) {
        context.deleteFile(FILE_NAME);
        context.deleteFile(FILE_NAME_TIMESTAMP);
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean updateList(Modules list) {
        SortedListModule oldList = this.list;
        // From here this object uses the argument's SortedListModule itself, so both Modules
        // objects share one list.
        this.list = list.list;

        boolean updatedSomething = false;
        for(Module oldModule: oldList) {
            Module newModule = this.list.getById(oldModule.getID());
            if(newModule != null) {
                // hashEquals compares only hashCode values. Module.hashCode covers the metadata
                // fields and not the fetched details, so only metadata changes count here.
                if(!updatedSomething && !hashEquals(oldModule, newModule))
                    updatedSomething = true;

                // The old module's details replace whatever the new module holds, so data already
                // loaded survives a list refresh.
                newModule.announcements = oldModule.announcements;
                newModule.assignments = oldModule.assignments;
                newModule.events = oldModule.events;
                newModule.gradebook = oldModule.gradebook;
                newModule.resources = oldModule.resources;
            } else {
                updatedSomething = true;
            }
        }

        // The size check catches modules that exist only in the new list. Example: old {A, B} and
        // unchanged new {A, B, C} give false from the loop but 2 != 3, so the result is true.
        return updatedSomething  || this.list.size() != oldList.size();
    }

    private boolean hashEquals(Module a, Module b) {
        if(a == null && b == null) return true;
        if(a == null || b == null) return false;
        if(a.hashCode() != b.hashCode()) return false;
        return true;
    }

    public class Module implements Serializable {
        public final Semester semester;
        public final HashSet<String> lvNumber;
        public final String title;
        public ArrayList<Lecturer> lecturer;
        public final String type;
        public final String description;
        private final String ID;
        private final int moduleType;

        public ArrayList<Announcement> announcements;
        public AssignmentList assignments;
        public EventList events;
        public ArrayList<Grade> gradebook;
        public ArrayList<Resource> resources;

        private Module(Semester semester, HashSet<String> lvNumber, String title, LinkedHashSet<Lecturer> lecturer, String type, String description, String ID, int moduleType) {
            // Removes a semester suffix after a space: "Analysis I S19" becomes "Analysis I" and
            // "Algorithmen W19/20" becomes "Algorithmen". W takes exactly five digits or slashes.
            title = title.replaceAll("(.*?) (S[0-9]{2}|W[0-9/]{5})", "$1");

            this.semester = semester;
            this.lvNumber = lvNumber;
            this.title = title;
            this.lecturer = new ArrayList<>(lecturer);
            this.type = type;
            this.description = description;
            this.ID = ID;
            this.moduleType = moduleType;
        }

        public void setLecturers(LinkedHashSet<Lecturer> lecturers) {
            this.lecturer = new ArrayList<>(lecturers);
        }

        public String getID() {
            return ID;
        }

        public String toString() {
            return "Semester: " + semester + "\n" +
                    "lvNumber: " + lvNumber.toString() + "\n" +
                    "title: " + title + "\n" +
                    "lecturer: " + lecturer.toString() + "\n" +
                    "type: " + type + "\n" +
                    "ID: " + ID;
        }

        public int hashCode() {
            // Covers only the metadata fields. The lists filled in later are excluded, which
            // updateList relies on for change detection.
            return Objects.hashCode(semester, lvNumber, title, lecturer, type, description, ID, moduleType);
        }

        public int getModuleType() {
            return moduleType;
        }

        public Module clone() {
            // The semester and the lvNumber set are shared with the clone; the lecturer list is
            // copied. Announcements, assignments, events, grades and resources start as null in
            // the clone.
            return new Module(semester, lvNumber, title, new LinkedHashSet<>(lecturer), type, description, ID, moduleType );
        }

        /**
         * Returns the achieved points as a fraction of the maximum. For example 15 of 20 points
         * gives 0.75. Returns 0 when there is no gradebook or the maximum is 0.
         */
        public float getGradebookFraction() {
            float achievedPoints = 0;
            float maxPoints = 0;
            if(gradebook != null)
                for (Grade grade : gradebook) {
                    maxPoints += grade.getMaxPoints();
                    achievedPoints += grade.getPoints();
                }
            return maxPoints == 0 ? 0 : achievedPoints / maxPoints;

        }
    }
}
