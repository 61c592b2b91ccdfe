/*
 * Shows one transcript series as an expandable tree of groups and lessons, built from the
 * "|"-separated hierarchy strings of its published transcripts, with a header row first.
 * loadSeriesFromIntent reads the series from the intent and reloads it from the repository. If
 * published transcripts are stored it builds the tree; otherwise it starts a SeriesLoader thread
 * that downloads the series and then calls loadSeriesFromIntent again on the UI thread. Tapping a
 * lesson stores its hierarchy as the selected one and opens PodcastModeActivityExtended with that
 * prefix. On pause the scroll position and the expanded groups are saved per series, and setupTree
 * restores them.
 */
package org.zaldeno.evillage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tellh.com.recyclertreeview_lib.LayoutItemType;
import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewAdapter;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.activity.HelpActivity;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class HogeExpandableActivity extends AppBaseActivity implements View.OnClickListener {


    /**
     * Created before anything else in onCreate; restoreRecyclerState uses it to post the delayed
     * scroll.
     */
    public Handler handler;
    private TranscriptSeries series;
    private SeriesLoader loader;

    /**
     * Path of the last opened lesson. LeafBinder highlights the leaf whose hierarchy equals it.
     */
    private String selectedHierarchy = null;
    private List<Transcript> transcripts;


    /**
     * Number of distinct hierarchies found by the last childNames call with an empty prefix; the
     * header subtitle shows it.
     */
    private int lessonCount = 0;

    private RecyclerView recyclerView;
    /**
     * Set by a SeriesLoader run whose download produced published transcripts. Any later loader
     * run sees it and finishes the activity.
     */
    private boolean seriesLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hoge_activity_expanded);


        recyclerView = findViewById(R.id.recycler_view);


        loadSeriesFromIntent();

        // loadBackground reads series, so it must run after loadSeriesFromIntent. Any failure
        // there, including a null series, is caught and printed.
        loadBackground();
    }

    private void restartSeriesLoader() {
        // The old loader is only flagged, not stopped. Its download still finishes, but the flag
        // makes it drop its result.
        if (loader != null)
            loader.cancelled = true;

        loader = new SeriesLoader(series);
        loader.start();
    }

    private void showGuideOnce() {
        // p88 works as a one-time flag: it is set to "false" before the guide dialog opens, so the
        // guide shows only while the flag reads true.
        if (UserPrefs.getBoolPrefRaw("p88")) {
            UserPrefs.setPref("p88", "false");
            DialogHelper.showHogeGuide(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpActivity.start(HogeExpandableActivity.this, "hoge_guide.html");
                }
            });
        }
    }

    private boolean loadSeriesFromIntent() {

        // Cancelling also hides the progress indicator before the screen reloads.
        if (loader != null)
            loader.cancel();

        NotificationUtils.hideRetry(this);

        if (!getIntent().hasExtra("transcriptSeries")) {
            AppLogger.logInfo("no sereis sent!");
            finish();
            return false;
        }

        // The serialized series supplies only its id. The stored copy replaces it, and series
        // becomes null if the repository no longer has it.
        series = (TranscriptSeries) getIntent().getSerializableExtra("transcriptSeries");
        if (series != null) series = TranscriptSeriesRepository.findById(series.getId());

        String hierarchyPrefix = getIntent().getStringExtra("hierarchyPrefix");
        if (hierarchyPrefix == null) hierarchyPrefix = "";

        // Podcast series are reported and synced, and a non-podcast series closes the screen. A
        // null series passes this check and is caught by the deleted check below.
        if (AppUtils.isAnyPodcastSeries(series)) {
            SyncClient.reportStat(this, null, null, null, series, null, null, null);
            SyncClient.maybeSyncSeries(series);
        } else if (series != null) {
            AppLogger.logInfo("not a podcast!");
            finish();
            return false;
        }

        findViewById(R.id.btnSignoutGoogle).setVisibility(View.GONE);
        final TextView textTitle = findViewById(R.id.textTitleLeft);

        if (series == null) {
            AppLogger.logInfo("deleted series!");
            Toast.makeText(HogeExpandableActivity.this, R.string.item_deleted, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        // The tree needs at least one published transcript. With none, the series is downloaded
        // first, and this method runs again once the loader succeeds.
        this.transcripts = TranscriptCatalog.findPublishedPage(series.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true);
        if (this.transcripts.size() == 0) {
            restartSeriesLoader();
            return false;
        }

        textTitle.setText(series.getTitle());
        textTitle.setVisibility(View.VISIBLE);

        findViewById(R.id.imgRightHelpIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.imgRightHelpIcon).setOnClickListener(this);

        findViewById(R.id.imgRightReportBug).setOnClickListener(this);


        if (TextUtils.isEmpty(hierarchyPrefix)) {

            //last played history of the series
            History h = HistoryRepo.findLatestHistory(series.getId(), TranscriptSeries.class.getSimpleName(), History.WHAT.PLAYING, null);
            if (h != null && h.getProgress() != null) {
                Transcript transcript = TranscriptCatalog.findById(h.getProgress());
                if (transcript != null) {
                    AppUtils.trimLastPipeSegment(transcript.getHierarchy());
                }
            }
        }

        setupTree();
        return true;
    }

    private void setupTree() {


        // The root has an empty name, which hierarchyOf treats as its stop mark, so no path
        // includes it.
        TreeNode<TreeItem> rootItem = new TreeNode<>(new TreeItem("", ""));
        buildChildren(rootItem, "");


        // Only the root's children go to the adapter; deeper nodes are added as groups expand.
        TreeViewAdapter adapter = new TreeViewAdapter(rootItem.getChildList(),
                Arrays.asList(
                        new HeaderBinder(),
                        new GroupBinder(),
                        new LeafBinder()
                ));

        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter.setOnTreeNodeListener(new TreeViewAdapter.OnTreeNodeListener() {

            @Override
            public boolean onClick(TreeNode treeNode, RecyclerView.ViewHolder holder) {
                // Only LeafItem leaves open a lesson. Other leaves, such as the header, return
                // true at once, and groups return false, leaving the click to the adapter.
                if (treeNode.isLeaf()) {
                    if (!(treeNode.getContent() instanceof LeafItem))
                        return true;

                    selectedHierarchy = hierarchyOf(treeNode);
                    // p82 plus the series id remembers the selected lesson per series; setupTree
                    // reads it back on the next build.
                    UserPrefs.setPref("p82" + series.getId(), selectedHierarchy);

                    Intent intent = new Intent(HogeExpandableActivity.this, PodcastModeActivityExtended.class);
                    intent.putExtra("transcriptSeries", series);
                    intent.putExtra("hierarchyPrefix", selectedHierarchy);

                    startActivity(intent);

                    return true;
                }

                return false;
            }

            @Override
            public void onToggle(boolean b, RecyclerView.ViewHolder holder) {

            }
        });

        // Read before the adapter is attached, so the first bind already highlights the stored
        // lesson.
        selectedHierarchy = UserPrefs.getPref("p82" + (series.getId()));

        AppUtils.disableChangeAnimations(recyclerView);

        recyclerView.setAdapter(adapter);
        // Restoring needs the adapter attached, because restoreExpandedNodes asks it for display
        // positions and inserts rows into it.
        restoreRecyclerState(rootItem);

        showGuideOnce();
    }

    private void loadBackground() {
        try {
            findViewById(R.id.linBackgroundThemeForSong).setVisibility(View.VISIBLE);
            GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(series.getImageName()), (ImageView) findViewById(R.id.bgTheme));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void saveRecyclerState() {

        if (recyclerView == null || recyclerView.getAdapter() == null) return;

        // Only the rows currently displayed are scanned. Leaves and collapsed groups are skipped,
        // so only expanded group paths are recorded.
        List<TreeNode> children = ((TreeViewAdapter) recyclerView.getAdapter()).getDisplayNodes();


        // expanded group hierarchies, joined by ";;"
        String expandedGroups = "";
        for (TreeNode c : children) {
            if (c.isLeaf() || !c.isExpand())
                continue;

            if (expandedGroups.length() > 0)
                expandedGroups = expandedGroups + ";;";

            expandedGroups += hierarchyOf(c);
        }

        // stored as the scroll position followed by the expanded groups
        int firstVisible = AppUtils.findLastFullyVisibleItem(recyclerView);
        // The value is AppUtils.findLastFullyVisibleItem's result, which restoreRecyclerState
        // scrolls back to. E.g. position 7 with "Unit 1" and "Unit 1|Part A" expanded gives
        // "7;;Unit 1;;Unit 1|Part A", and with nothing expanded gives "7;;".
        String all = firstVisible + ";;" + expandedGroups;

        UserPrefs.setPref("p81" + series.getId(), all);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.imgRightHelpIcon:
                HelpActivity.start(HogeExpandableActivity.this, "hoge_guide.html");
                break;
            case R.id.imgRightReportBug:
                // The first report tap, while p89 reads true, shows an explanation that opens the
                // report dialog when dismissed and clears the flag. Later taps open the report
                // dialog directly.
                if (UserPrefs.getBoolPrefRaw("p89")) {
                    UserPrefs.setPref("p89", "false");
                    DialogHelper.showConfirmDialog(this, null, getString(R.string.report_hoge_bug), getString(R.string.report_issue_shorter), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DialogHelper.showReportDialog(HogeExpandableActivity.this, null, null, null);
                        }
                    }, null);
                } else {
                    DialogHelper.showReportDialog(HogeExpandableActivity.this, null, null, null);
                }
                break;
        }
    }

    /**
     * A new intent reruns the whole load from getIntent(), including the series checks and the
     * tree build.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadSeriesFromIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
        saveRecyclerState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row on return, so the leaf highlight follows a selectedHierarchy changed
        // by a tap before leaving.
        if (recyclerView != null && recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }


    private void restoreRecyclerState(TreeNode<TreeItem> root) {

        try {
            String all = UserPrefs.getPref("p81" + series.getId());

            if (!TextUtils.isEmpty(all)) {

                // The first entry is the scroll position and the rest are expanded paths. "7;;"
                // splits to just ["7"], since String.split drops trailing empty strings, so no
                // group expands.
                List<String> sp = AppUtils.toList(all.split(";;"));
                List<TreeNode<TreeItem>> children = root.getChildList();
                final int position = Integer.parseInt(sp.remove(0).toString());

                // Top-level nodes are handled in tree order, and each expansion inserts rows
                // before its subgroups look up their own display positions.
                for (int i = 0; i < children.size(); i++) {
                    restoreExpandedNodes(children.get(i), sp);
                }


                // The list stays hidden until the scroll runs 20 ms later, so the jump to the
                // saved position is not seen. The scroll is skipped if the activity is finishing.
                recyclerView.setVisibility(View.INVISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            recyclerView.setVisibility(View.VISIBLE);
                            recyclerView.scrollToPosition(position);
                        }
                    }
                }, 20);

            }
        } catch (Throwable ex) {
            // A bad stored value, such as a non-numeric position, is reported silently, and the
            // tree stays as built with nothing expanded.
            ex.printStackTrace();

            SyncClient.reportSilently("loadRecyclerState failed: " + ex.getMessage() + " -> " + CrashLogger.stackTraceToString(ex, true));
        }

    }

    /**
     * Gives a 1-based number among sibling names, skipping HeaderItem entries. E.g. header,
     * "Intro", "Greetings" numbers "Greetings" as 2. Returns 0 if getParent() is null or no name matches.
     */
    private int lessonNumber(TreeNode<TreeItem> item) {
        if (item.getParent() == null) return 0;

        int res = 0;
        List<TreeNode<TreeItem>> children = item.getParent().getChildList();
        TreeItem itemContent = item.getContent();
        for (TreeNode<TreeItem> c : children) {
            TreeItem siblingContent = c.getContent();
            if (siblingContent instanceof HeaderItem) {
                continue;
            }

            // Matches by name, not by node, so two siblings with the same name both get the number
            // of the first one.
            if (itemContent.name.equals(siblingContent.name)) {
                res += 1;
                return res;
            }

            res += 1;
        }

        return 0;
    }


    private void restoreExpandedNodes(TreeNode<TreeItem> node, List<String> expandedHierarchies) {
        if (node.isLeaf()) return;

        // A node expands only if its full path was saved, and its children are checked only after
        // that. A saved nested group therefore opens only under an expanded parent.
        if (expandedHierarchies.contains(hierarchyOf(node))) {


            TreeViewAdapter adapter = (TreeViewAdapter) recyclerView.getAdapter();
            // Rows are inserted right after the node's own adapter position, using the count
            // returned by adapter.addChildNodes(node, position).
            int position = adapter.displayIndexOf(node) + 1;
            int count = adapter.addChildNodes(node, position);
            adapter.notifyItemRangeInserted(position, count);

            if (node.getChildList() != null) {
                for (TreeNode<TreeItem> c : node.getChildList()) {
                    restoreExpandedNodes(c, expandedHierarchies);
                }
            }

        }

    }

    /**
     * Returns the distinct next segments below prefix in first-seen order, among hierarchies that
     * isInHierarchy accepts. E.g. for prefix "Unit 1", "Unit 1|Part A" is cut to "|Part A", the
     * leading "|" is dropped, and "Part A" is added.
     */
    private List<String> childNames(String prefix) {

        List<String> res = new ArrayList<String>();
        List<String> allHiers = new ArrayList<>();
        for (Transcript t : transcripts) {
            if (AppUtils.isInHierarchy(t, prefix) && !allHiers.contains(t.getHierarchy())) {
                allHiers.add(t.getHierarchy());
            }
        }

        // Counts distinct full hierarchies, including empty ones that the loop below skips.
        if (TextUtils.isEmpty(prefix))
            lessonCount = allHiers.size();

        for (String s : allHiers) {
            if (TextUtils.isEmpty(s) || s.trim().length() == 0) {
                AppLogger.logInfo("empty hierarchy found!! warning ");
                continue;
            }
            // Relies on every accepted hierarchy starting with prefix, since the first
            // prefix.length() characters are cut without checking them.
            String t = s.substring(prefix.length());
            if (t.startsWith("|"))
                t = t.substring(1);

            String[] split = t.split("\\|");
            String next = split[0].replace("|", "").trim();
            if (next.length() > 0 && !res.contains(next))
                res.add(next);
        }

        return res;
    }

    private String hierarchyOf(TreeNode<TreeItem> item) {
        String h = "";
        // Joins names with "|", outermost first, following getParent() until it is null or its name is
        // empty. E.g. "Part A" below "Unit 1" gives "Unit 1|Part A".
        do {
            if (h.length() == 0)
                h = item.getContent().name;
            else
                h = item.getContent().name + "|" + h;

            if (item.getParent() == null || ((TreeItem) item.getParent().getContent()).name.length() == 0)
                break;

            item = item.getParent();
        } while (true);
        return h;
    }

    private void buildChildren(TreeNode<TreeItem> root, String prefix) {

        // The header row is added only at the top level, so it is always the root's first child.
        if (TextUtils.isEmpty(prefix))
            root.addChild(new TreeNode(new HeaderItem("-header-", "-header-", series)));

        List<String> children = childNames(prefix);
        if (children.size() > 0) {
            for (String s : children) {
                String fixedPrefix;
                if (TextUtils.isEmpty(prefix))
                    fixedPrefix = s;
                else
                    fixedPrefix = prefix + "|" + s;

                // A name with further segments below it becomes a group and is filled recursively;
                // otherwise it becomes a LeafItem. E.g. "Unit 1" over "Unit 1|Part A" is a group,
                // and a lone "Unit 2" is a leaf. Each childNames call scans every transcript
                // again.
                if (childNames(fixedPrefix).size() != 0) {
                    // The stored hierarchy equals what hierarchyOf gives for the new node: just s
                    // under the root, or the parent's path plus "|" and s.
                    TreeNode<TreeItem> grp = new TreeNode<>(new TreeItem(s, root.isRoot() ? s : hierarchyOf(root) + "|" + s));
                    root.addChild(grp);
                    buildChildren(grp, fixedPrefix);
                } else {
                    root.addChild(new TreeNode(new LeafItem(s, root.isRoot() ? s : hierarchyOf(root) + "|" + s)));
                }
            }

        }


    }


    /**
     * Downloads the series on a background thread when no published transcripts are stored. A
     * successful run reloads the screen, a failed download shows a retry notice, and a download
     * with nothing published shows a toast.
     */
    class SeriesLoader extends Thread {
        private TranscriptSeries series;

        /**
         * Set from the UI thread and checked once, after the download returns.
         */
        boolean cancelled = false;

        void cancel() {
            cancelled = true;
            setProgressVisible(false);
        }

        public SeriesLoader(TranscriptSeries series) {
            this.series = series;
        }

        @Override
        public void run() {
            // A repeat run after a successful load is reported and closes the activity instead of
            // downloading again.
            if (seriesLoaded) {
                AppLogger.logInfo("wrong call to download trs again. already gotten! finishing it.");
                SyncClient.reportSilently("podcastmode: wrong call to download trs again. already gotten! finishing it.");
                finish();
                return;
            }

            Long sid = series.getId();

            boolean allGood = true;
            setProgressVisible(true);
            List<TranscriptSeries> l = new ArrayList<>();
            l.add(series);
            boolean success = SyncClient.downloadTranscriptSeries(l, null);
            if (success) {
                if (
                        TranscriptCatalog.findPublishedPage(series.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true).size() == 0
                ) {
                    allGood = false;
                } else {
                    HogeExpandableActivity.this.seriesLoaded = true;
                }
            } else allGood = false;

            // A cancelled loader stops here, leaving the progress indicator and screen to cancel()
            // or to the newer loader.
            if (
                    cancelled || !sid.equals(series.getId())) {
                AppLogger.logInfo("id changed, skipping series load");
                return;
            }

            if (isFinishing()) {
                return;
            }

            setProgressVisible(false);

            // Reloads on the UI thread, since loadSeriesFromIntent changes views. The transcripts
            // this run stored make that call build the tree.
            if (success && allGood) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSeriesFromIntent();
                    }
                });

            } else {
                // The retry notice starts a fresh loader, which flags this one as cancelled first.
                if (!success)
                    NotificationUtils.showRetry(HogeExpandableActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            restartSeriesLoader();
                        }
                    });
                else if (success && !allGood) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), getString(R.string.transcript_is_not_published_yet), 1600);
                        }
                    });
                }

            }


        }

    }

    /**
     * Node content: a display name and the full "|"-joined path. equals compares only the path, so
     * same-named nodes in different groups stay distinct.
     */
    public class TreeItem implements LayoutItemType {

        public String name;
        public String hierarchy;

        public TreeItem(String name, String hierarchy) {
            this.name = name;
            this.hierarchy = hierarchy;
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_hoge_item_group;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof TreeItem && hierarchy.equals(((TreeItem) obj).hierarchy);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Uses the header layout. The series argument is not kept, and HeaderBinder reads the
     * activity's series instead.
     */
    public class HeaderItem extends TreeItem {

        public HeaderItem(String name, String hierarchy, TranscriptSeries series) {
            super(name, hierarchy);
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_hoge_item_header;
        }
    }

    public class LeafItem extends TreeItem {
        public LeafItem(String name, String hierarchy) {
            super(name, hierarchy);
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_hoge_item_leaf;
        }
    }


    /**
     * Binds the single header row from activity state: cover, title and lessonCount from the last
     * top-level childNames call.
     */
    public class HeaderBinder extends TreeViewBinder<HeaderBinder.HeaderHolder> {

        @Override
        public HeaderHolder provideViewHolder(View v) {
            return new HeaderHolder(v);
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_hoge_item_header;
        }

        @Override
        public void bindView(HeaderHolder holder, int position, TreeNode item) {

            GlideImages.loadImage(HogeExpandableActivity.this, ServerUrls.getThemeImageUrl(series.getCoverName()), holder.image);
            holder.title.setText(series.getTitle());
            holder.subtitle.setText(lessonCount + " " + getString(R.string.lessons_en));
        }


        public class HeaderHolder extends TreeViewBinder.ViewHolder {
            public ImageView image;
            public TextView title;
            public TextView subtitle;

            public HeaderHolder(View itemView) {
                super(itemView);
                this.image = (ImageView) itemView.findViewById(R.id.img);
                this.title = itemView.findViewById(R.id.textHogeHeaderTitle);
                this.subtitle = itemView.findViewById(R.id.textHogeHeaderSubtitle);
            }
        }
    }


    /**
     * The icon follows the node's expand state each time the row is bound.
     */
    public class GroupBinder extends TreeViewBinder<GroupBinder.GroupHolder> {

        @Override
        public GroupHolder provideViewHolder(View v) {
            return new GroupHolder(v);
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_hoge_item_group;
        }

        @Override
        public void bindView(GroupHolder holder, int position, TreeNode item) {
            holder.title.setText(((TreeItem) item.getContent()).name);

            if (item.isExpand())
                holder.icon.setImageResource(R.drawable.ic_remove_white);
            else
                holder.icon.setImageResource(R.drawable.ic_add_box_white);
        }

        public class GroupHolder extends TreeViewBinder.ViewHolder {
            public TextView title;
            public ImageView icon;

            public GroupHolder(View itemView) {
                super(itemView);
                this.title = (TextView) itemView.findViewById(R.id.text1En);
                this.icon = itemView.findViewById(R.id.imgPlusOrMinusTreeIcon);
            }
        }
    }

    public class LeafBinder extends TreeViewBinder<LeafBinder.LeafHolder> {

        @Override
        public LeafHolder provideViewHolder(View v) {
            return new LeafHolder(v);
        }

        @Override
        public int getLayoutId() {
            return R.layout.row_hoge_item_leaf;
        }

        @Override
        public void bindView(LeafHolder holder, int position, TreeNode item) {
            // Numbered by position among siblings, header excluded, e.g. "2. Greetings".
            holder.title.setText(lessonNumber(item) + ". " + ((TreeItem) item.getContent()).name);

            // selectedHierarchy may be null; equals then returns false and the row shows as not
            // selected.
            if (((TreeItem) item.getContent()).hierarchy.equals(selectedHierarchy)) {
                holder.title.setTextColor(HogeExpandableActivity.this.getResources().getColor(R.color.colored));
                holder.title.setTypeface(UserPrefs.getIranSansTypeface(true));

                holder.continueButton.setVisibility(View.VISIBLE);
            } else {
                holder.title.setTextColor(getResources().getColor(R.color.text_color_second));
                holder.title.setTypeface(UserPrefs.getIranSansTypeface(false));

                holder.continueButton.setVisibility(View.GONE);
            }
        }

        public class LeafHolder extends TreeViewBinder.ViewHolder {
            public TextView title;
            public View continueButton;

            public LeafHolder(View itemView) {
                super(itemView);
                this.title = (TextView) itemView.findViewById(R.id.text1En);
                this.continueButton = itemView.findViewById(R.id.btnContinueHogeItem);
            }
        }
    }
}
