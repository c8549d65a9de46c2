/*
 * Lists a module's announcements in a RecyclerView, with one placeholder row when the module has
 * none. setModule stores the module and redraws the whole list, and getItemCount and
 * getItemViewType choose between announcement rows and the placeholder. Each announcement row
 * shows the title, the creation time, the body and one tag per attached URL. Tapping a tag hands
 * the decoded file name and the URL to the OnDownloadRequestInterface given at construction.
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
import de.zaltevel.fuplanner.services.kvv.types.Announcement;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.ui.Download;
import de.zaltevel.fuplanner.tools.Regex;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.ui.AnnouncementViewHolder;
import de.zaltevel.fuplanner.tools.ui.CustomViewHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

class ModDetailAnnounceAdapter extends RecyclerView.Adapter<CustomViewHolder> {
    private final Download.OnDownloadRequestInterface requestInterface;
    /**
     * Null until setModule is called, which keeps the list at zero rows.
     */
    private Modules.Module mModule = null;

    ModDetailAnnounceAdapter(Download.OnDownloadRequestInterface requestInterface){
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
        // Type 0 inflates an announcement row; any other type gets the placeholder layout.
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
            // Holders are recycled, so reset and the removeAll below clear what an earlier row
            // left behind.
            h.reset();
            Announcement a = getAnnouncement(position);
            h.mTitle.setText(a.getTitle());
            h.mSubTitle.setText(UtilsDate.getModifiedDateTime(h.mView.getContext(), a.getCreatedOn()));
            h.mTagGroup.removeAll();
            List<String> urls = a.getUrls();
            if(!urls.isEmpty()) {
                h.mTagGroup.setVisibility(View.VISIBLE);
                // Each tag's id is the index of its URL, and a URL that yields no name is labelled
                // by that index.
                for (int i = 0, urlsSize = urls.size(); i < urlsSize; i++) {
                    String name = urlToName(urls.get(i), i, h.mView.getResources());
                    Tag tag = new Tag(name);
                    tag.id = i;
                    tag.layoutColor = ContextCompat.getColor(h.mView.getContext(), R.color.colorFUBlue);
                    h.mTagGroup.addTag(tag);
                }
                // The listener looks up the URL by the clicked position in this row's list and
                // rebuilds the same name as the label, so the tag order must match urls.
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
            h.mNotes.setText(a.getBody());
        }
    }

    /**
     * Takes the text after the last slash and URL-decodes it as UTF-8, e.g.
     * ".../files/Sheet%201.pdf" gives "Sheet 1.pdf". If Regex.regex throws NoSuchFieldException,
     * the attachment_nr string formatted with pos is used instead.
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
        // A list that is present but empty still counts as one row. For example, 0 announcements
        // give 1 placeholder row and 3 give 3 rows; a missing module or list gives 0 rows.
        if(mModule != null && mModule.announcements != null)
            return Math.max(mModule.announcements.size(), 1);
        else return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1, the placeholder, is chosen only when the list exists and is empty.
        return mModule != null && mModule.announcements != null && mModule.announcements.size() == 0 ? 1 : 0;
    }

    private Announcement getAnnouncement(int position) {
        if(mModule != null && mModule.announcements != null)
            return mModule.announcements.get(position);
        else return null;
    }
}
