/*
 * Binds each comment in the list to a reused row view, filling in the nickname, the formatted
 * time, the comment text and the rating, plus an optional label naming the transcript the comment
 * is about. Whenever the last row is bound, it calls LoadMoreListener. addComments appends to the
 * list given at construction and then refreshes the rows.
 */
package app.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import org.zaldeno.ebookpal.comp.LimitedArrayAdapter;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptComment;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.utils.AppUtils;

public class CommentAdapter extends LimitedArrayAdapter<TranscriptComment> {

    /**
     * The same list object that the constructor passes to the superclass; addComments appends to
     * it directly.
     */
    private List<TranscriptComment> comments;
    /**
     * May be null, in which case reaching the end of the list does nothing.
     */
    private LoadMoreListener listener;

    public CommentAdapter(Context context, List<TranscriptComment> comments, LoadMoreListener listener) {
        super(context, -1, comments);
        this.comments = comments;
        this.listener = listener;
    }

    public void addComments(List<TranscriptComment> comments) {
        // A null batch is ignored, and no refresh is requested.
        if (comments != null) {
            this.comments.addAll(comments);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is set on each bind, even when the value is
        // empty.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.row_comment, parent, false);
        }

        // This fires each time the last position is bound, so scrolling back and forth can call
        // onLoadMore more than once. The listener has to handle repeat calls.
        if (position == getCount() - 1 && listener != null) {
            listener.onLoadMore();
        }

        TextView tnickname = ((TextView) convertView.findViewById(R.id.text1));
        TextView tdate = ((TextView) convertView.findViewById(R.id.text2));
        TextView ttranscriptFa = ((TextView) convertView.findViewById(R.id.textTranscriptFa));
        TextView ttranscriptEn = ((TextView) convertView.findViewById(R.id.textTranscriptEn));
        TextView tcomment = ((TextView) convertView.findViewById(R.id.textFa));
        RatingBar rate = (RatingBar) convertView.findViewById(R.id.rate);

        tnickname.setText(getItem(position).getNickname());
        // The stored timestamp is multiplied by 1000L before it is formatted, so it is read as
        // seconds. For example, 90 becomes 90000 ms, and the long literal keeps the product in
        // long range.
        tdate.setText(AppUtils.formatPersianDateTime(getItem(position).getTimeStamp() * 1000L));
        tcomment.setText(getItem(position).getComment());
        rate.setVisibility(View.VISIBLE);
        // A null rating sets progress to 0, so a recycled row never keeps the previous comment's
        // stars.
        if (getItem(position).getRate() != null)
            rate.setProgress(getItem(position).getRate());
        else
            rate.setProgress(0);
        Transcript transcript = getItem(position).getTranscript();
        VideoTranscript videoTranscript = getItem(position).getVideoTranscript();
        // Both labels are hidden first, so a recycled row that showed a label before does not keep
        // it.
        ttranscriptEn.setVisibility(View.GONE);
        ttranscriptFa.setVisibility(View.GONE);
        if (transcript != null) {
            TranscriptSeries tseries = transcript.getTranscriptSeries();
            if (tseries != null) {
                // The series type "stream" is compared ignoring case, and it returns early with
                // both labels left hidden.
                if (tseries.getSeriesType().equalsIgnoreCase("stream"))
                    return convertView;
                // A multi-language series that is not IELTS shows the Persian title and returns.
                // All other series fall through to the English title.
                if (tseries.getMultiLang()) {
                    if (!AppUtils.isIeltsSeries(tseries)) {
                        String prefix = "";
                        // Only the first row gets the "comment on" prefix. For example, it shows
                        // "(Comment on Title)", while the rows after it show "(Title)".
                        if (position == 0)
                            prefix = getContext().getString(R.string.comment_on_fa_) + " ";
                        ttranscriptFa.setText("(" + prefix + transcript.getTitleFa() + ")");
                        ttranscriptFa.setVisibility(View.VISIBLE);
                        return convertView;
                    }
                }
                String prefix = "";
                if (position == 0) prefix = "Comment on ";
                ttranscriptEn.setText("(" + prefix + transcript.getTitle() + ")");
                ttranscriptEn.setVisibility(View.VISIBLE);
            }
        } else if (videoTranscript != null) {
            videoTranscript.getVideoSeries();
        }

        return convertView;
    }

    /**
     * Callback the adapter calls when the last row is bound, used to fetch the next batch of
     * comments.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }

}
