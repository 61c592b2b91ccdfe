/*
 * A compound view for choosing a card group (box) from a spinner, with add, edit and delete
 * buttons. The shared groups list backs the spinner adapter. reloadGroups rebuilds that list,
 * selectGroup turns a title and package into selectedIndex, and refreshSpinner pushes both to the
 * UI. Callers normally use restoreLastSelection or refresh, which run these three in order. The
 * chosen group is saved as "title;package" under a preference key. Each selection is passed to the
 * optional listener, and the edit and delete buttons appear only for editable groups.
 */
package org.zaldeno.anki;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.Placeholder;

public class AnkiGroupComplexView extends LinearLayout {

	private Spinner groupSpinner;
	private ImageView addGroupButton;
	private ImageView deleteGroupButton;
	private ImageView editGroupButton;

	/**
	 * Stays -1 until selectGroup runs; getCurrentGroup and updateButtonVisibility index groups
	 * with it, so they need a valid position first.
	 */
	private int selectedIndex = -1;
	/**
	 * The adapter is built directly on this list, so reloadGroups changes what the spinner shows;
	 * notifyDataSetChanged in refreshSpinner makes the change visible.
	 */
	private final List<WordBox> groups = new ArrayList<WordBox>();

	private GroupSelectionListener listener;
	private boolean editable = true;
	private boolean showAddButton = true;
	private String[] suggestValues;
	private boolean rememberSelection = true;
	/**
	 * When false, reloadGroups keeps only the boxes that AnkiCardRouter.isOwnBox accepts.
	 */
	private boolean filterEnabled = true;
	private GroupSpinnerAdapter adapter;
	/**
	 * Read from the un-namespaced XML attribute displayMode, and defaults to "anki_facade" when
	 * absent.
	 */
	private String displayMode;

	public interface GroupSelectionListener {
		void onGroupSelected(AnkiCardBox group);
	}

	/**
	 * Throws if selectedIndex is -1 or past the end of groups, for example when the list is empty.
	 */
	public AnkiCardBox getCurrentGroup() {
		return groups.get(selectedIndex).box;
	}

	private void initViews(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// The null namespace means the attribute is written without a prefix in the layout
			// XML.
			displayMode = attrs.getAttributeValue(null, "displayMode");
		}
		if (displayMode == null) {
			displayMode = "anki_facade";
		}

		inflate(context, R.layout.anki_group_complex_view, this);
		groupSpinner = (Spinner) findViewById(R.id.spinnerGroups);
		addGroupButton = (ImageView) findViewById(R.id.btnAddGroup);
		deleteGroupButton = (ImageView) findViewById(R.id.btnDeleteGroup);
		editGroupButton = (ImageView) findViewById(R.id.btnEditGroup);

	}

	public void setListener(GroupSelectionListener listener) {
		this.listener = listener;
	}

	public void setSuggestValues(String[] suggestValues) {
		this.suggestValues = suggestValues;
	}

	/**
	 * The check is case-insensitive and looks for a substring, so any mode containing
	 * "anki_facade" counts.
	 */
	private boolean isFacadeMode() {
		return displayMode.toLowerCase().contains("anki_facade");
	}

	class GroupSpinnerAdapter extends ArrayAdapter<WordBox> {
        /**
         * Card counts are keyed by the WordBox hashCode; refreshSpinner clears this cache so
         * reloaded groups are counted again.
         */
        Map<Integer, CachedValue> cache = new HashMap<Integer, CachedValue>();

        public class CachedValue {
            Object value;
            long timestamp;

            public CachedValue(Object value) {
                this.value = value;
                timestamp = System.currentTimeMillis();
            }

            /**
             * Example: with seconds = 2 the limit is 2000 ms, so an entry 1999 ms old is fresh and
             * one 2000 ms old is not.
             */
            public boolean isFresh(int seconds) {
                if (System.currentTimeMillis() - timestamp < seconds * 1000)
                    return true;
                return false;
            }
        }

		public GroupSpinnerAdapter(Context context) {
			// The resource id is -1 because both view methods inflate their own layouts, so the
			// default inflation is never used.
			super(context, -1, groups);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Recycled rows are reused and only their text, icon and count are rebound.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.row_spinner_anki_group_complex_dropdown_item,
						parent, false);
			}

			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			TextView textCardCount = (TextView) convertView
					.findViewById(R.id.textCardCount);

			WordBox group = getItem(position);
			text1.setText(group.label);
			// The right-hand drawable is the icon of the app that owns the box.
			text1.setCompoundDrawablesWithIntrinsicBounds(0, 0, AnkiCardRouter
					.getAppIcon(group.box.getPackageName()), 0);
            long cardCount = 0;

            // card counts are reused for two seconds before being queried again
            CachedValue cachedValue = cache.get(group.hashCode());
            if (cachedValue == null || !cachedValue.isFresh(2)) {
                // Counts with no upper limit (Long.MAX_VALUE) and marks whether the box belongs to
                // this app.
                cardCount = AnkiCardRouter.countCards(group.box.getTitle(),
                        Long.MAX_VALUE, null, AnkiCardRouter.isOwnBox(group.getBox()));
                cache.put(group.hashCode(), new CachedValue(cardCount));
            } else
                cardCount = (Long) cachedValue.value;
			textCardCount.setText(AppUtils.formatCompactCount(cardCount));
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.row_spinner_anki_group_complex_view, parent,
						false);
			}

			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			text1.setText(getItem(position).label);
			text1.setCompoundDrawablesWithIntrinsicBounds(0, 0, AnkiCardRouter
					.getAppIcon(getItem(position).box.getPackageName()), 0);

			return convertView;
		}
	}


	private void reloadGroups() {
		// Locked on the list itself because the adapter reads the same list.
		synchronized (groups) {
			groups.clear();

			List<WordBox> allGroups = AnkiCardRouter.getBoxItems();

			if (!filterEnabled) {
				List<WordBox> list = new ArrayList<WordBox>();
				for (WordBox wordBox : allGroups) {
					if (AnkiCardRouter.isOwnBox(wordBox.box))
						list.add(wordBox);
				}
				allGroups = list;
			}

			// Outside facade mode the catch-all ALL box is dropped, matched by title with case
			// ignored.
			if (!isFacadeMode()) {
				for (WordBox wordBox : allGroups) {
					if (wordBox.box.getTitle().equalsIgnoreCase(
							AnkiCardBox.ALL.getTitle()))
						continue;
					groups.add(wordBox);
				}
			} else
				groups.addAll(allGroups);
		}

	}

	/**
	 * Passed to the add/edit box dialog; reject receives the group title and reselects it under
	 * the stored package.
	 */
	class GroupNameCallback extends Placeholder {

		private String packageName;

		public GroupNameCallback(String packageName) {
			super();
			this.packageName = packageName;
		}

		@Override
		public void reject(String value) {
            // The order matters: the list is rebuilt first so the new or renamed group can be
            // found, then the spinner is refreshed with the new index.
            reloadGroups();
            selectGroup(value, packageName);
            refreshSpinner();

		}
	}

	/**
	 * Keeps the current selectedIndex, so after a reload that index may now point to a different
	 * group.
	 */
	public void refresh() {
		reloadGroups();
		refreshSpinner();
	}

	private void refreshSpinner() {
        // The adapter is created once; later refreshes only clear the count cache and notify the
        // adapter.
        if(adapter == null) {
            adapter = new GroupSpinnerAdapter(getContext());
            groupSpinner.setAdapter(adapter);
        } else {
            adapter.cache.clear();
            adapter.notifyDataSetChanged();
        }

		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedIndex = position;
				updateButtonVisibility();
				// Saved as "title;package", the form restoreLastSelection splits on ';'.
				if (rememberSelection)
					UserPrefs
							.setPref("PREFS_LAST_SELECTED_ANKI_GROUP_TITLE_AND_PACKAGE",
									getCurrentGroup().getTitle()
											+ ";"
											+ getCurrentGroup()
													.getPackageName());
				WordBox wordBox = (WordBox) parent.getItemAtPosition(position);
				if (listener != null) {
					listener.onGroupSelected(wordBox.box);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		addGroupButton.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
		addGroupButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Raw boolean preference P11 gates a one-time hint: it is cleared before the hint
				// is shown, and the add dialog opens when the hint is dismissed.
				if (UserPrefs.getBoolPrefRaw("P11")) {
					UserPrefs.setPref("P11", "false");

                    DialogHelper.showConfirmDialog(getContext(), null, getContext().getString(R.string.hint_anki_group_goal), getContext().getString(R.string.continue_), getContext().getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showAddGroupDialog();
                        }
                    }, null);


				} else
					showAddGroupDialog();
			}
		});

		editGroupButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // The edit callback keeps the edited box's own package, so a renamed group from
                // another app is reselected under that package.
                AnkiCardBox cardBox = getCurrentGroup();
				AnkiCardHelper.showAddBoxDialog(getContext(), suggestValues,
						cardBox, new GroupNameCallback(
                                cardBox.getPackageName()));
            }
		});

		deleteGroupButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHelper.showConfirmDialog(getContext(), getContext()
						.getString(R.string.delete), getContext()
						.getString(R.string.ask_delete_box_with_cards),
						getContext().getString(R.string.delete), getContext()
								.getString(R.string.cancel),
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// After deletion, selectGroup(null, null) finds no title match
								// (equalsIgnoreCase(null) is false), so the selection falls back
								// to index 0.
								AnkiCardRouter.deleteBox(getCurrentGroup()
										.getTitle(), AnkiCardRouter
										.isOwnBox(getCurrentGroup()));
								reloadGroups();
                                selectGroup(null, null);
                                refreshSpinner();
							}
						}, null);
			}
		});

		// The selection is set now and again 10 ms later on a Handler, with button visibility
		// updated at that later point.
		groupSpinner.setSelection(selectedIndex);
		new Handler().postDelayed(new Runnable() {
            @Override
			public void run() {
				groupSpinner.setSelection(selectedIndex);
				updateButtonVisibility();
			}
		}, 10);

	}

	public void setRememberSelection(boolean rememberSelection) {
		this.rememberSelection = rememberSelection;
	}

	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	private void showAddGroupDialog() {
		AnkiCardHelper.showAddBoxDialog(getContext(), suggestValues, null,
				new GroupNameCallback(getContext().getPackageName()));

	}

	public void updateButtonVisibility() {
        // Edit and delete appear only when the view is editable and the current group allows it.
        if (editable && getCurrentGroup().canEditOrDelete()){
            deleteGroupButton.setVisibility(VISIBLE);
            editGroupButton.setVisibility(VISIBLE);
        } else {
            deleteGroupButton.setVisibility(GONE);
            editGroupButton.setVisibility(GONE);
        }
    }

	public void restoreLastSelection() {
		reloadGroups();
		// With rememberSelection off, nothing is read, and selectGroup gets nulls.
		String lastSelectedGroupIdentifier = rememberSelection ? UserPrefs
				.getPref("PREFS_LAST_SELECTED_ANKI_GROUP_TITLE_AND_PACKAGE")
				: null;
		// Example: a stored "Verbs;com.x" selects the group titled Verbs from package com.x.
		selectGroup(lastSelectedGroupIdentifier == null ? null
                : lastSelectedGroupIdentifier.split(";")[0],
				lastSelectedGroupIdentifier == null ? null
                        : lastSelectedGroupIdentifier.split(";")[1]);
		refreshSpinner();

    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    /**
     * Every constructor ends in initViews, which inflates the layout and looks up the child views.
     */
    public AnkiGroupComplexView(Context context) {
        super(context);
        initViews(context, null);
    }


    public AnkiGroupComplexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    @TargetApi(11)
    public AnkiGroupComplexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    @TargetApi(21)
    public AnkiGroupComplexView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    private void selectGroup(String title, String groupPackageName) {

        // On the first selection with no title, the first group is chosen and nothing is saved.
        if (selectedIndex == -1 && title == null){
            selectedIndex = 0;
            return;
        }

        // A missing package means this app's own package.
        if (groupPackageName == null){
            groupPackageName = getContext().getPackageName();
        }
        // findGroupIndex returns 0 both for a match at position 0 and for no match.
        int index = findGroupIndex(title, groupPackageName, groups);

        selectedIndex =  index;
        // Because of that, a group at position 0 is never written back to preferences here.
        if (index != 0) {
            if (groupPackageName == null)
                groupPackageName = getContext().getPackageName();
            if (rememberSelection)
                UserPrefs.setPref("PREFS_LAST_SELECTED_ANKI_GROUP_TITLE_AND_PACKAGE",
                        title + ";" + groupPackageName);
        }
    }

    /**
     * A box with a null package name matches only when the requested package is this app's own.
     * Example: a null-package box titled "Verbs" matches ("verbs", getPackageName()). The title
     * comparison ignores case, and groupPackageName must not be null.
     */
    private int findGroupIndex(String groupTitle, String groupPackageName, List<WordBox> groups) {
        for(int i = 0; i < groups.size(); i++) {
            AnkiCardBox box = groups.get(i).box;
            if (box.getTitle().equalsIgnoreCase(groupTitle) && ((box.getPackageName() == null && getContext().getPackageName().equals(groupPackageName)) || groupPackageName.equals(box.getPackageName())) ) {
                return i;
            }
        }
        return 0;
    }

}
