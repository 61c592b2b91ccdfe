/*
 * Wires a DrawerLayout that opens from the right to a ListView of chapter entries supplied through
 * Callbacks. setup must run first: it looks up the drawer and list, hooks the close button, adds
 * an optional header and starts loadChapters. loadChapters fetches entries on a background thread
 * and binds them on the UI thread. The controller's items list is shared with the adapter, so
 * reloads change it in place and then notify. Selecting a chapter closes the drawer first and
 * reports the choice only once it has finished closing, except for dimmed entries, which are
 * reported at once.
 */
package app.drawer;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.UserPrefs;

public class DrawerMenuController {
    Activity activity;
    private DrawerLayout drawerLayout;
    private ListView listView;
    private DrawerMenuAdapter adapter;
    /**
     * -1 means no highlighted row; the value is also passed to ListView.setSelection as a
     * position.
     */
    private int selectedIndex = -1;
    /**
     * The same list instance backs the adapter, so it is cleared and refilled rather than
     * replaced.
     */
    private List<MenuItem2> items = new ArrayList<>();
    private Callbacks callbacks;



    public DrawerMenuController(Activity activity,
                                Callbacks callbacks) {
        this.activity = activity;
        View activityView = activity.getWindow().getDecorView().getRootView();
        this.callbacks = callbacks;
    }

    /**
     * The open state is read for the list view, while opening and closing act on the right-edge
     * drawer.
     */
    private void toggleDrawer(){
        if(drawerLayout.isDrawerOpen(listView)){
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }else{
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
    }
    public boolean isDrawerOpen(){
        // Returns false before setup has assigned drawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    /**
     * setup must already have set drawerLayout and listView, since the UI-thread part uses
     * listView without a null check.
     */
    public void loadChapters(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MenuItem2> chapters = callbacks.getChapters();
                // Skips binding if the activity went away while getChapters ran; getChapters
                // itself runs off the main thread.
                if(activity == null || activity.isFinishing()){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ArrayAdapter holds this same list, so clearing and refilling it followed
                        // by notifyDataSetChanged is enough to refresh the rows.
                        items.clear();
                        items.addAll(chapters);
                        if(adapter == null){
                            adapter = new DrawerMenuAdapter(activity, items, callbacks.isChapterListMode());
                            adapter.setSelectedIndex(selectedIndex);
                            listView.setAdapter(adapter);
                        }else {
                            adapter.setSelectedIndex(selectedIndex);
                            adapter.notifyDataSetChanged();
                        }
                        listView.setSelection(selectedIndex);
                        // With a header, getItemAtPosition returns the header's data, which is
                        // null when it was added via addHeaderView(View). selectChapter ignores
                        // null, so header taps do nothing.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                MenuItem2 r = (MenuItem2) parent.getItemAtPosition(position);
                                selectChapter(r);
                            }
                        });
                    }
                });
            }
        }).start();


    }

    public void reloadChapters(){
        loadChapters();
    }
    /**
     * Returns true only when an open drawer was closed, letting the caller know whether anything
     * happened.
     */
    public boolean closeDrawer(){
        if(drawerLayout.isDrawerOpen(Gravity.RIGHT)){
            drawerLayout.closeDrawer(Gravity.RIGHT);
            return true;
        }
        return false;
    }

    public void setDrawerEnabled(boolean enabled){
        if(enabled){
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }else{
            // LOCK_MODE_LOCKED_CLOSED closes the drawer if it is open and blocks opening it by
            // swipe.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if(adapter != null){
            adapter.setSelectedIndex(selectedIndex);
            listView.setSelection(selectedIndex);
            // invalidateViews rebinds the visible rows so the new highlight appears without a data
            // change.
            listView.invalidateViews();
        }
    }


    public interface Callbacks {
        boolean isChapterListMode();
        List<MenuItem2> getChapters();
        void onChapterSelected(MenuItem2 menuItem);
    }

    public void setup(int drawerLayoutIn, int listViewIn, int buttonClose, View headerView){
        listView = activity.findViewById(listViewIn);
        drawerLayout = activity.findViewById(drawerLayoutIn);
        drawerLayout.setScrimColor(Color.parseColor("#50000000"));

        View v = activity.findViewById(buttonClose);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping close also records that the chapter hint has been acted on.
                UserPrefs.setPref("PREFS_HINT_DRAWER_MENU_CHAPTERS", "false");
                toggleDrawer();
            }
        });
        v.setVisibility(View.VISIBLE);
        // The header is added only once and only before an adapter is attached, so calling setup
        // again does not stack headers.
        if(headerView != null && listView.getHeaderViewsCount() == 0 && listView.getAdapter() == null){
            listView.addHeaderView(headerView);
        }

        loadChapters();
    }
    public void selectChapter(MenuItem2 item){
        if(item == null){
            return;
        }
        UserPrefs.setPref("PREFS_HINT_DRAWER_MENU_CHAPTERS", "false");
        // Counts up to 10 and then stops: the tenth selection leaves it at 10, and later
        // selections no longer change it.
        if(CounterPrefs.getCounter("COUNTER_TRANSCRIPT_CHAPTER_SELECTED_FROM_DRAWER") < 10){
            CounterPrefs.incrementCounter("COUNTER_TRANSCRIPT_CHAPTER_SELECTED_FROM_DRAWER");
        }
        // Dimmed entries are handed over at once, with the drawer left as it is.
        if(item.dimmed){
            callbacks.onChapterSelected(item);
        }else {

            // One-shot listener: it removes itself and then reports the choice after the close
            // animation ends, so the callback's work does not run under a sliding drawer.
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerLayout.removeDrawerListener(this);
                    callbacks.onChapterSelected(item);
                }
            });
            // Expects the drawer to be open, as it is when a row was tapped. If it were closed,
            // toggleDrawer would open it and the callback would wait for a later close.
            toggleDrawer();
        }
    }
}
