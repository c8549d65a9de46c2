/*
 * Feeds one day's meals to a RecyclerView as sections, each a heading followed by its meals.
 * setDay groups meal indexes by category, in the fixed order of CATEGORY_KEYS, with unknown
 * categories last under an "others" heading. In the resulting list, Strings are headings (view
 * type 1) and Integers are meal indexes into mDay (view type 0). Each meal row shows the meal's
 * name, its price for the chosen price group, its notes and its diet and certificate icons.
 */
package de.zaltevel.fuplanner.fragments.canteen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.canteen.types.Day;
import de.zaltevel.fuplanner.services.canteen.types.Meal;
import de.zaltevel.fuplanner.tools.Preferences;
import de.zaltevel.fuplanner.tools.ui.MealViewHolder;
import de.zaltevel.fuplanner.tools.ui.StringViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MealAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Parallel to CATEGORY_VALS: the key at index i gets the heading at the same index. The order
     * of this array sets the order of the sections.
     */
    private final String[] CATEGORY_KEYS = {"Essen", "Aktionen", "Beilagen", "Desserts", "Salate", "Suppen", "Vorspeisen"};
    private final int[] CATEGORY_VALS = { R.string.meals, R.string.special_meals, R.string.side_dishes,R.string.desserts, R.string.salads, R.string.soups, R.string.starters };
    private final int CATEGORY_OTHER = R.string.others;

    /**
     * Mixed list of heading Strings and Integer indexes into mDay. The type of each entry decides
     * its view type.
     */
    private final ArrayList<Object> matches = new ArrayList<>();
    private final Context mContext;

    private Day mDay = null;

    public MealAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_canteen_items, parent, false);
            return new MealViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_all_caption, parent, false);
            return new StringViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                MealViewHolder mealVh = (MealViewHolder) holder;
                // Recycled holders keep earlier content, so they are reset before being filled.
                mealVh.reset();
                Meal meal = getMeal(position);
                mealVh.mTitle.setText(meal.getName());
                String prices;
                // A known price group shows one price, with a fallback text when that price is
                // negative. Any other value shows all three prices, with " -/- " in place of each
                // negative one.
                switch(Preferences.getStringArray(mContext, R.array.pref_price_group)) {
                    case "student":
                        prices = meal.getPriceStdnt() < 0 ? mContext.getResources().getString(R.string.no_price_available) : mContext.getString(R.string.price, meal.getPriceStdnt());
                        break;
                    case "employee":
                        prices = meal.getPriceEmply() < 0 ? mContext.getResources().getString(R.string.no_price_available): mContext.getString(R.string.price, meal.getPriceEmply());
                        break;
                    case "other":
                        prices = meal.getPriceOther() < 0 ? mContext.getResources().getString(R.string.no_price_available) : mContext.getString(R.string.price, meal.getPriceOther());
                        break;
                    default:
                        String priceStdnt = meal.getPriceStdnt() < 0 ? " -/- " : mContext.getString(R.string.price, meal.getPriceStdnt());
                        String priceEmply = meal.getPriceEmply() < 0 ? " -/- " : mContext.getString(R.string.price, meal.getPriceEmply());
                        String priceOther = meal.getPriceOther() < 0 ? " -/- " : mContext.getString(R.string.price, meal.getPriceOther());
                        prices = mContext.getString(R.string.prices, priceStdnt, priceEmply, priceOther);
                        break;
                }
                mealVh.mSubTitle.setText(prices);

                StringBuilder sb = new StringBuilder();
                List<String> notes = meal.getNotes();
                // Two notes "a" and "b" become " - a" and " - b" on separate lines.
                for(int i = 0, end = notes.size(); i < end; i++) {
                    if(i != 0) {
                        sb.append("\n");
                    }
                    String note = notes.get(i);
                    sb.append(" - ");
                    sb.append(note);
                }
                mealVh.mNotes.setText(sb.toString());

                // vegan: 2 = vegan, 1 = vegetarian; certificates: bit 1 = organic, bit 2 = MSC
                mealVh.mIconVegan.setVisibility(meal.getVegan() == 2 ? View.VISIBLE : View.GONE);
                mealVh.mIconVegetarian.setVisibility(meal.getVegan() == 1 ? View.VISIBLE : View.GONE);
                // A certificates value of 3 shows both the organic and MSC icons. A vegan value of
                // 0 hides both diet icons.
                mealVh.mIconBio.setVisibility((meal.getCertificates() & 1) != 0 ? View.VISIBLE : View.GONE);
                mealVh.mIconMsc.setVisibility((meal.getCertificates() & 2) != 0 ? View.VISIBLE : View.GONE);
                break;
            case 1:
                StringViewHolder stringVh = (StringViewHolder) holder;
                String heading = getHeading(position);
                stringVh.mCaption.setText(heading);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    @Override
    public int getItemViewType(int position) {
        return matches.get(position) instanceof String ? 1 : 0;
    }

    /**
     * Returns null while no day is set. In that case matches is still empty, so this is never
     * reached.
     */
    private Meal getMeal(int position) {
        if(mDay != null) {
            int mealIndex = (Integer)matches.get(position);
            return mDay.get(mealIndex);
        }
        return null;
    }

    private String getHeading(int position) {
        return (String)matches.get(position);
    }


    public void setDay(Day day) {
        mDay = day;
        setDay();
    }
    /**
     * Regroups the day already held, for example after its meals have changed. mDay must be set
     * before this is called.
     */
    public void setDay() {
        Map<String, ArrayList<Integer>> data = new HashMap<>();
        for(int i = 0; i < mDay.size(); i++) {
            Meal meal = mDay.get(i);

            String cat = meal.getCategory();
            boolean found = false;
            for(String entry : CATEGORY_KEYS) {
                if(entry.equals(cat)) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                // Categories that are not listed, including a null category, are collected under
                // the placeholder key "---".
                cat = "---";
            }
            ArrayList<Integer> list = data.get(cat);
            if(list == null) {
                list = new ArrayList<>();
                data.put(cat, list);
            }
            // Indexes are added in day order, so meals keep their original order within each
            // section.
            list.add(i);
        }
        matches.clear();

        // Meals in Suppen, Essen and an unlisted category become: meals heading, 1, soups heading,
        // 0, others heading, 2. Categories without meals get no heading.
        for(int i = 0, end = CATEGORY_KEYS.length; i < end; i++) {
            String key = CATEGORY_KEYS[i];
            ArrayList<Integer> list = data.get(key);
            if(list != null) {
                matches.add(mContext.getString(CATEGORY_VALS[i])); //heading
                matches.addAll(list);
            }
        }
        List list = data.get("---");
        if(list != null) {
            matches.add(mContext.getString(CATEGORY_OTHER)); //heading
            matches.addAll(list);
        }
        notifyDataSetChanged();
    }

}
