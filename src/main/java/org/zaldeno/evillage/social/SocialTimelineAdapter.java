/*
 * Backs a RecyclerView timeline whose rows are either posts or follow-suggestion lists, kept
 * together in one mixed list. Callers append rows with addItems, addPosts or addPost. Each of
 * these records the old size first, so the insert notice starts at the first new row. Binding the
 * last row asks the LoadMoreListener for more. Post cells report deletions back through
 * onPostDeleted, which removes the matching row.
 */
package org.zaldeno.evillage.social;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.comp.PostDeleteListener;
import org.zaldeno.evillage.social.comp.SocialFollowSuggestionListCell;
import org.zaldeno.evillage.social.comp.SocialPostCell;
import org.zaldeno.evillage.social.json.SonSocialUserList;
import org.zaldeno.evillage.social.model.SocialPost;

/**
 * Implements PostDeleteListener so each bound post cell can hand deletions back; onBindViewHolder
 * passes the adapter itself as that listener.
 */
public class SocialTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PostDeleteListener {

    /**
     * Called when the final row is bound, so the owner can fetch the next page; it fires on every
     * bind of that row, not just once.
     */
    public interface LoadMoreListener {
        void onNearEnd();
    }

    class PostViewHolder extends RecyclerView.ViewHolder{
        private final SocialPostCell postCell;
        public PostViewHolder(View itemView) {
            super(itemView);
            // The cell is looked up once per holder, so binding does not search the view tree
            // again.
            postCell = itemView.findViewById(R.id.socialPost);
        }
    }

    class FollowSuggestionViewHolder extends RecyclerView.ViewHolder{
        private final SocialFollowSuggestionListCell suggestionList;
        public FollowSuggestionViewHolder(View itemView) {
            super(itemView);
            suggestionList = itemView.findViewById(R.id.socialFollowSuggestionList);
        }
    }

    /**
     * Mixed row list: SocialPost entries render as post rows and SonSocialUserList entries as
     * suggestion rows. Any other object has no row type and fails when a holder is created for it.
     * The add and clear methods lock on this list while changing it and notifying.
     */
    final List<Object> items;
    LoadMoreListener loadMoreListener;
    /**
     * Passed with each position to SocialPostCell.modeFor to choose how a post is shown; both
     * fragments here pass -1.
     */
    private Integer highlightIndex = -1;

    public SocialTimelineAdapter(LoadMoreListener loadMoreListener, Integer highlightIndex) {
        this.loadMoreListener = loadMoreListener;
        this.highlightIndex = highlightIndex;
        this.items = new ArrayList<>();
    }

    public void addPosts(List<SocialPost> posts){
        // Null or empty input is ignored, so no zero-length insert is announced.
        if(posts!=null && posts.size()>0) {
            synchronized(items) {
                // Size is read before adding so the range starts at the first new row: with 5
                // items and 3 new posts, notifyItemRangeInserted(5, 3) reports rows 5 to 7.
                int insertAt = items.size();
                items.addAll(posts);
                notifyItemRangeInserted(insertAt, posts.size());
            }
        }
    }

    /**
     * Same as addPosts but takes any row objects, such as a suggestion list followed by a page of
     * posts.
     */
    public  void addItems(List<Object> newItems){
        if(newItems!=null && newItems.size()>0) {
            synchronized(items) {
                int insertAt = items.size();
                items.addAll(newItems);
                notifyItemRangeInserted(insertAt, newItems.size());
            }
        }
    }

    public boolean containsPost() {
        for (int i = 0; i < items.size(); i++) {
            // A row counts as a post when getItemViewType returns 2; an empty list returns false.
            if(getItemViewType(i)==2){
                return true;
            }
        }
        return false;
    }

    public void clearItems() {
        synchronized(items) {
            // The whole list changes, so it uses notifyDataSetChanged rather than a range notice.
            items.clear();
            notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    // view type 2 is a post row, 3 is a follow suggestion row
    @Override
    public int getItemViewType(int position) {
        // Objects that are neither posts nor suggestion lists fall to the base value 0, which
        // onCreateViewHolder rejects.
        if(items.get(position) instanceof SocialPost){
            return 2;
        } else if(items.get(position) instanceof SonSocialUserList){
            return 3;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof PostViewHolder){
            // The mode depends on both the row position and highlightIndex.
            SocialPostCell.PostMode postMode = SocialPostCell.modeFor(position, highlightIndex);
            ((PostViewHolder) holder).postCell.bind((SocialPost) items.get(position), postMode, true, this);
        } else if(holder instanceof FollowSuggestionViewHolder){
            ((FollowSuggestionViewHolder) holder).suggestionList.bindUsers((SonSocialUserList)items.get(position), true);
        } else{
            throw new IllegalArgumentException("onBindViewHolder not implemented for this type");
        }

        // Only the last position triggers loading: with 20 rows, binding position 19 calls
        // onNearEnd, while binding positions 0 to 18 returns here.
        if(position!=getItemCount()-1){
            return;
        }
        if(loadMoreListener!=null) {
            loadMoreListener.onNearEnd();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType){
            case 2:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_social_post_timeline, parent, false);
                PostViewHolder viewHolder = new PostViewHolder(view);
                holder = viewHolder;
                break;
            }
            case 3:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_social_follow_suggestion, parent, false);
                FollowSuggestionViewHolder viewHolder = new FollowSuggestionViewHolder(view);
                holder = viewHolder;
                break;
            }
            default:{
                // Any type other than 2 or 3 ends here, including the base type 0 from
                // getItemViewType.
                throw new IllegalArgumentException("invalid view type "+viewType);
            }
        }
        return holder;
    }

    @Override
    public void onPostDeleted(SocialPost post) {
        // index counts every row, suggestion lists included, so it stays equal to the adapter
        // position of the row being checked.
        int index = 0;
        for(Object obj: items){
            if(obj instanceof SocialPost){
                // Posts are matched by id, not by reference, and only the first match is removed;
                // the deleted post's id must not be null.
                if(post.getId().equals(((SocialPost)obj).getId())){
                    removeItemAt(index);
                    return;
                }
            }
            index++;
        }
    }

    public void addPost(SocialPost item) {
        // Appends one post at the end; insertAt is the old size, so with 4 rows, row 4 is reported
        // as inserted.
        synchronized (items) {
            int insertAt = items.size();
            items.add(item);
            notifyItemRangeInserted(insertAt, 1);
        }
    }

    private void removeItemAt(int index){
        // Out-of-range indexes are ignored. The item leaves the list before notifyItemRemoved, so
        // the adapter count already reflects the removal.
        if(index>=0 && index<items.size()){
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

}
