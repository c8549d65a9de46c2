package de.zaltevel.fuplanner.services.canteen.types;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The canteens the app shows, in the order the API listed them. Saved to one file in the app's
 * storage.
 */
public class Canteens implements Iterable<Canteen>, Serializable {
    private static final String FILE_NAME = "CanteenListSaving";

    /**
     * The openmensa ids of the university's canteens; the API's other canteens nearby are dropped.
     */
    public static final int[] availableCanteens = {28, 29, 30, 31, 32};

    private ArrayList<Canteen> canteens = new ArrayList<>();

    /**
     * Returns null if the file holds something other than a Canteens. Throws if the file is
     * missing or unreadable.
     */
    public static Canteens load(Context context) throws IOException, ClassNotFoundException {
        FileInputStream fileIn = context.openFileInput(FILE_NAME);
        ObjectInputStream in = new ObjectInputStream(fileIn);
        Object o = in.readObject();
        in.close();
        fileIn.close();
        return o instanceof Canteens ? (Canteens) o : null;
    }

    public void save(Context context) throws IOException {
        FileOutputStream fileOut = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        out.writeObject(this);
        out.close();
        fileOut.close();
    }

    /**
     * Takes over the list of a fresh load. A canteen known before stays the same object, with its
     * days and meals.
     */
    public void update(Canteens fetched) {
        ArrayList<Canteen> list = new ArrayList<>();
        for (Canteen canteen : fetched) {
            Canteen known = getCanteen(canteen.getId());
            if (known != null) {
                known.update(canteen);
                list.add(known);
            } else {
                list.add(canteen);
            }
        }
        canteens = list;
    }

    /**
     * The coordinates are not kept: the app shows no map.
     */
    public void addCanteen(int id, String name, String city, String address, double latitude, double longitude) {
        canteens.add(new Canteen(id, name, city, address));
    }

    /**
     * Returns null when no canteen has the id.
     */
    public Canteen getCanteen(int id) {
        for (Canteen canteen : canteens) {
            if (canteen.getId() == id)
                return canteen;
        }
        return null;
    }

    public Canteen get(int index) {
        return canteens.get(index);
    }

    public int size() {
        return canteens.size();
    }

    @Override
    public Iterator<Canteen> iterator() {
        return canteens.iterator();
    }
}
