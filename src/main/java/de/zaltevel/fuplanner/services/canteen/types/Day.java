package de.zaltevel.fuplanner.services.canteen.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The meals of one canteen on one date.
 */
public class Day implements Serializable {
    private final int canteenId;
    private final Calendar calendar;
    private final ArrayList<Meal> meals = new ArrayList<>();

    Day(int canteenId, Calendar calendar) {
        this.canteenId = canteenId;
        this.calendar = calendar;
    }

    public int getCanteenId() {
        return canteenId;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public int size() {
        return meals.size();
    }

    public Meal get(int index) {
        return meals.get(index);
    }

    /**
     * Takes over the meals of another copy of this day.
     */
    public void update(Day day) {
        for (Meal meal : day.meals)
            putMeal(meal);
    }

    /**
     * A meal with a known id replaces the old one, so loading a day again adds no duplicates.
     */
    public void addMeal(int id, String name, String category, double students, double employees, double others, String[] notes) {
        putMeal(new Meal(id, name, category, students, employees, others, notes));
    }

    private void putMeal(Meal meal) {
        for (int i = 0; i < meals.size(); i++) {
            if (meals.get(i).getId() == meal.getId()) {
                meals.set(i, meal);
                return;
            }
        }
        meals.add(meal);
    }
}
