/*
 * Lists a module's assignments in a RecyclerView and falls back to one placeholder row when the
 * module has none. setModule stores the module and redraws the whole list, and getItemCount and
 * getItemViewType pick between assignment rows and the placeholder. Each assignment row reuses the
 * announcement row layout to show the title, the due date, the instructions and one tag per
 * attached URL. Tapping a tag passes the decoded file name and the URL to the
 * OnDownloadRequestInterface given at construction.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cunoraz.tagview.Tag;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Assignment;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.ui.Download;
import de.zaltevel.fuplanner.tools.Regex;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.ui.AnnouncementViewHolder;
import de.zaltevel.fuplanner.tools.ui.CustomViewHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

class ModDetailAssignmentAdapter extends RecyclerView.Adapter<CustomViewHolder> {
    private final Download.OnDownloadRequestInterface requestInterface;
    /**
     * Stays null until setModule runs; until then the list has zero rows.
     */
    private Modules.Module mModule = null;

    ModDetailAssignmentAdapter(Download.OnDownloadRequestInterface requestInterface){
        this.requestInterface = requestInterface;
    }

    public void setModule(Modules.Module module) {
        mModule = module;
        setModule();
    }

    private void setModule() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup p, int viewType) {
        // Type 0 gets the announcement row layout; every other type gets the placeholder layout.
        if(viewType == 0){
            View convertView = LayoutInflater.from(p.getContext()).inflate(R.layout.list_announcement_items, p, false);
            return new AnnouncementViewHolder(convertView);
        }else{
            View convertView = LayoutInflater.from(p.getContext()).inflate(R.layout.list_all_no_items, p, false);
            return new CustomViewHolder(convertView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, final int position) {
        if(holder instanceof AnnouncementViewHolder){
            AnnouncementViewHolder h = (AnnouncementViewHolder) holder;
            // A recycled holder may still carry an earlier row's content, so reset and the
            // removeAll below clear it first.
            h.reset();
            Assignment a = getAssignment(position);
            h.mTitle.setText(a.getTitle());
            h.mSubTitle.setText(UtilsDate.getModifiedDateTime(h.mView.getContext(), a.getDueDate()));
            h.mTagGroup.removeAll();
            List<String> urls = a.getUrls();
            if(!urls.isEmpty()) {
                h.mTagGroup.setVisibility(View.VISIBLE);
                // Tag ids follow the index in urls, and that index also numbers the fallback name
                // of a URL that cannot be decoded.
                for(int i = 0, urlsSize = urls.size(); i < urlsSize; i++) {
                    String name = urlToName(urls.get(i), i, h.mView.getResources());
                    Tag tag = new Tag(name);
                    tag.id = i;
                    tag.layoutColor = ContextCompat.getColor(h.mView.getContext(), R.color.colorFUBlue);
                    h.mTagGroup.addTag(tag);
                }
                // The clicked position indexes this row's urls list and the name is rebuilt
                // exactly as for the label, so tags must stay in the order of urls.
                h.mTagGroup.setOnTagClickListener((tag, pos) -> {
                    String url = urls.get(pos);
                    if(url != null) {
                        String name = urlToName(url, pos, h.mView.getResources());
                        requestInterface.request(name, url);
                    }
                });
            }else{
                h.mTagGroup.setVisibility(View.GONE);
            }
            h.mNotes.setText(a.getInstructions());
        }
    }

    /**
     * Extracts the part after the last slash and URL-decodes it as UTF-8, e.g.
     * ".../a/Blatt%2003.pdf" becomes "Blatt 03.pdf". On NoSuchFieldException from Regex.regex, the
     * attachment_nr string formatted with pos is returned instead.
     */
    private String urlToName(String url, int pos, Resources resources){
        try {
            return URLDecoder.decode(Regex.regex("/([^/]*)$", url), "UTF-8");
        } catch(NoSuchFieldException e){
            e.printStackTrace();
            return resources.getString(R.string.attachment_nr, pos);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return resources.getString(R.string.attachment_nr, pos);
        }
    }

    @Override
    public int getItemCount() {
        // An empty assignment list still yields one row for the placeholder. For example, 0
        // assignments give 1 row and 4 give 4 rows; without a module or list there are 0 rows.
        if(mModule != null && mModule.assignments != null)
            return Math.max(mModule.assignments.size(), 1);
        else return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only an existing but empty list switches rows to type 1.
        return mModule != null && mModule.assignments != null && mModule.assignments.size() == 0 ? 1 : 0;
    }

    private Assignment getAssignment(int position) {
        if(mModule != null && mModule.assignments != null)
            return mModule.assignments.get(position);
        else return null;
    }
}
