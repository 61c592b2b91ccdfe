/*
 * RecyclerView adapter over a user list that the caller supplies and that it keeps and changes in
 * place. addUsers appends rows and reports the inserted range, and clearUsers empties the list.
 * Each user is one row of view type 1, inflated from row_social_user_list and bound by
 * SocialUserViewHolder. The row click goes to UserProfileClickListener with the user's id and
 * avatar URL.
 */
package org.zaldeno.evillage.social;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.comp.UserProfileClickListener;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.model.SocialUser;

public class SocialUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final List<SocialUser> users;
    protected Handler handler;

    protected Context context;

    /**
     * The no-argument Handler binds to the constructing thread's looper, so build the adapter on a
     * thread that has one, such as the UI thread.
     */
    public SocialUserAdapter(Context context, String target, List<SocialUser> users) {
        if (handler == null) {
            handler = new Handler();
        }
        this.context = context;
        this.users = users;
    }

    /**
     * Example: with 3 users held, adding 2 reports an insertion of 2 rows at position 3.
     */
    public void addUsers(List<SocialUser> newUsers) {
        if (newUsers == null || newUsers.size() <= 0) {
            return;
        }

        // Locking the list keeps the size read and the append together against a concurrent clear;
        // RecyclerView still needs the notify calls on the UI thread, which the fragments shown
        // use.
        synchronized (users) {
            int beforeInsert = users.size();
            users.addAll(newUsers);
            notifyItemRangeInserted(beforeInsert, newUsers.size());
        }
    }

    public void clearUsers() {
        synchronized (users) {
            users.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry falls to the default type, which onCreateViewHolder rejects.
        if ((users.get(position) instanceof SocialUser)) {
            return 1;

        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SocialUserViewHolder) {
            SocialUserViewHolder pH = (SocialUserViewHolder) holder;
            pH.bind(users.get(position), position);
            // A new listener is set on every bind because recycled holders move between positions.
            pH.itemView.setOnClickListener(new UserProfileClickListener(context, pH.itemView,
                    users.get(position).getId(),
                    SocialSession.getAvatarUrl(context, users.get(position))));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate your layout and pass it to view holder
        switch (viewType) {
            case 1:
                View layoutView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_social_user_list, parent, false);
                return new SocialUserViewHolder(context, layoutView, handler);

            default:
                throw new IllegalArgumentException("invalid view type " + viewType);
        }
    }
}
