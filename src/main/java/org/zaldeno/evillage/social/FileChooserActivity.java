package org.zaldeno.evillage.social;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.ShowcaseHelper;

/**
 * Lets the user browse local folders for .txt files and hands the chosen file to the registered
 * listeners. On API 19 and later it also offers the system document picker.
 */
public class FileChooserActivity extends SocialEventActivity {

	/**
	 * Holds the first visible list positions. A position is pushed on entering a folder and popped
	 * on leaving it through the back entry, so the list returns to where it was.
	 */
	Stack<Integer> history = new Stack<Integer>();
	enum DisplayMode {
		FILE_ONLY, FOLDER_ONLY, FILE_AND_FOLDER
	}

	private String currentPath = "";
	/**
	 * Browsing stays under the parent of primary external storage. For example, storage at
	 * /storage/emulated/0 gives a rootPath of /storage/emulated.
	 */
	private String rootPath = Environment.getExternalStorageDirectory().getParentFile().getAbsolutePath();

	/**
	 * overridePendingTransition must follow finish() directly for the exit animation to apply.
	 */
	private void closeWithAnimation() {
		finish();
		overridePendingTransition(0, R.anim.slide_out_down_alpha);
	}

	/**
	 * ACTION_OPEN_DOCUMENT exists only from KITKAT (API 19).
	 */
	private boolean isSafAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Both tests must pass before navigation may go up one level. A readable path prefix alone is
	 * not enough; the folder must also be readable.
	 */
	private boolean isUnderRoot(File folder) {
		return folder.getAbsolutePath().startsWith(rootPath) && folder.canRead();
	}

	ListView getListView() {
		return (ListView) findViewById(R.id.list);
	}

	public void openDocumentPicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*"});
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		startActivityForResult(intent, 700);
	}


	/**
	 * Returns folders and .txt files (case-insensitive), sorted by name ignoring case. If
	 * listFiles returns null (unreadable or not a folder), the list is empty.
	 */
	public ArrayList<FileEntry> listEntries(File path) {
		ArrayList<FileEntry> filesAndFolders = new ArrayList<FileEntry>();

		File[] listFile = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if(f.isDirectory()) return true;
				return f.getName().toLowerCase().endsWith(".txt");
			}
		});

		if(listFile != null && listFile.length > 0) {
			try {
				// Sort errors are swallowed, leaving the order listFiles returned.
				Arrays.sort(listFile, new Comparator<File>() {
					public int compare(File a, File b) {
						try {
							return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
						} catch (Throwable e) {
							return 0;
						}
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}


		if (listFile != null) {
			for (File file : listFile) {
				switch (displayMode) {
					case FILE_ONLY:
						filesAndFolders.add(new FileEntry(file));
						break;
					case FOLDER_ONLY:
						// FOLDER_ONLY drops plain files.
						if (!file.isFile())
							filesAndFolders.add(new FileEntry(file));
						break;
					case FILE_AND_FOLDER:
						filesAndFolders.add(new FileEntry(file));
						break;
				}

			}
		}

		return filesAndFolders;
	}

	@TargetApi(16)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Only the first chosen document is streamed, even when several come back.
		if (requestCode == 700 && resultCode == RESULT_OK) {
			List<Uri> filesChosen = new ArrayList<Uri>();
			if (resultData != null) {
				//not empty, at least one file is chosen
				Uri uri = resultData.getData();
				if (uri == null) {
					// multiple files are chosen
					ClipData clipData = resultData.getClipData();
					for (int i = 0; i < clipData.getItemCount(); i++) {
						Uri fileUri = clipData.getItemAt(i).getUri();
						filesChosen.add(fileUri);
					}
				} else {
					filesChosen.add(uri);
				}
			}

			if (filesChosen.size() > 0) {
				try {
					// The activity closes only when the stream opened. On failure the user stays
					// here with a toast.
					notifyStreamListeners(getContentResolver().openInputStream(filesChosen.get(0)));
					closeWithAnimation();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.error_reading_file, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back climbs one folder while the parent is under rootPath and readable. At the top, the
		// current folder is saved so the next launch resumes there.
		File currentFolder = new File(currentPath);
		if (currentFolder.getParentFile() != null && isUnderRoot(currentFolder.getParentFile()))
			browseTo(currentFolder.getParent());
		else {
			UserPrefs.setPref("PREFS_LAST_BROWSED_PATH", currentPath);
			closeWithAnimation();
		}
	}
	DisplayMode displayMode = DisplayMode.FILE_AND_FOLDER;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filechooser_activity);

		currentPath = UserPrefs.getPref("PREFS_LAST_BROWSED_PATH");
		// Falls back to primary external storage when the saved path is missing, not a folder, or
		// unreadable.
		if (!new File(currentPath).exists() || !new File(currentPath).isDirectory() || !new File(currentPath).canRead()) {
			currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		((TextView) findViewById(R.id.textTitle)).setText(R.string.choose_text_file_to_import);
		this.findViewById(R.id.linTitleMenu).setVisibility(View.VISIBLE);

		displayMode = DisplayMode.FILE_ONLY;
		// valueOf throws IllegalArgumentException if DISPLAY_MODE names no DisplayMode constant.
		if (getIntent().hasExtra("DISPLAY_MODE"))
			displayMode = DisplayMode.valueOf(getIntent().getExtras().getString("DISPLAY_MODE"));

		browseTo(currentPath);

		View btnSaf = findViewById(R.id.btnSafMode);
		btnSaf.setVisibility(isSafAvailable() ? View.VISIBLE : View.GONE);
		btnSaf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pref "p70" shows the hint dialog before the picker. Dismissing it clears the
				// flag, so later taps open the picker directly.
				if (UserPrefs.getBoolPrefRaw("p70")) {
					DialogHelper.showConfirmDialog(FileChooserActivity.this,
							"", getString(R.string.hint_saf_button), getString(R.string.ok),
							getString(R.string.cancel), new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									UserPrefs.setPref("p70", "false");
									openDocumentPicker();
								}
							}, null);
				} else {
					openDocumentPicker();
				}
			}
		});

		if (isSafAvailable()) {
			ShowcaseHelper.showShowcase(this,
					new int[]{R.id.btnSafMode},
					new int[]{R.string.sh_choose_file_from_memory_or_cloud},
					new int[]{R.string.sh_choose_file_from_memory_or_cloud_desc},
					"MShowcaseHelper.p6");
		}
	}

	/**
	 * The listener is registered before launch so it is in place when the chooser reports.
	 */
	public static void start(Activity startingContext, SocialFileListener listener, int requestCode) {
		if (listener != null)
			SocialEventActivity.addListener(listener);
		startingContext.startActivityForResult(new Intent(startingContext, FileChooserActivity.class), requestCode);
		startingContext.overridePendingTransition(R.anim.slide_in_bottom, 0);
	}

	/**
	 * A file path is ignored. currentPath changes only after the new listing is set.
	 */
	public void browseTo(String directory) {
		File path = new File(directory);
		if(path.isFile())
			return;
		getListView().scheduleLayoutAnimation();
		ArrayList<FileEntry> filesAndFolders = listEntries(path);
		FileEntry fileExtSdCeard = null;
		FileEntry fileStdSdCard = null;
		for (FileEntry fileEntry : filesAndFolders) {
			if (fileEntry.file.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				fileStdSdCard = fileEntry;
				fileEntry.isStorageRoot = true;
				continue;
			}
			if (fileEntry.file.getAbsolutePath().equalsIgnoreCase("/mnt/extSdCard")
					|| fileEntry.file.getAbsolutePath().equalsIgnoreCase("/mnt/ext_card")) {
				fileEntry.isExtSdCardRoot = true;
				fileExtSdCeard = fileEntry;
			}
		}
		// Primary storage is inserted at 0 last, so it sits above the external card. The back
		// entry is added afterwards and ends up first.
		if (fileExtSdCeard != null) {
			filesAndFolders.remove(fileExtSdCeard);
			filesAndFolders.add(0, fileExtSdCeard);
		}
		if (fileStdSdCard != null) {
			filesAndFolders.remove(fileStdSdCard);
			filesAndFolders.add(0, fileStdSdCard);
		}

		if (path.getParentFile() != null && isUnderRoot(path.getParentFile())) {
			// The back entry points to the parent and appears only when that parent passes
			// isUnderRoot.
			FileEntry backEntry = new FileEntry(path.getParentFile(), "[پوشه بالا]");
			backEntry.isBackEntry = true;
			filesAndFolders.add(0, backEntry);
		}


		FileAdapter adapter = new FileAdapter(this, filesAndFolders);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(itemClickListener);
		currentPath = directory;
		((TextView) findViewById(R.id.path)).setText(currentPath);
	}


	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View view, int position, long id) {
			FileEntry file = (FileEntry) l.getItemAtPosition(position);
			if (file.file.isFile()) {
				UserPrefs.setPref("PREFS_LAST_BROWSED_PATH", currentPath);
				notifyFileListeners(file.file);

				closeWithAnimation();
				return;
			}
			if(file.isBackEntry) {
				browseTo(file.file.getAbsolutePath());
				// The pop is guarded because history may be empty, for example after starting from
				// a saved path.
				if (history.size() > 0) runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getListView().setSelection(history.pop());
					}
				});
			}
			else {
				// Saves the scroll position before leaving so the back entry can restore it.
				history.push(getListView().getFirstVisiblePosition());
				browseTo(file.file.getAbsolutePath());
			}
		}
	};

	class FileAdapter extends ArrayAdapter<FileEntry> {
		public FileAdapter(Context context, ArrayList<FileEntry> items) {
			// The -1 ids work because getView inflates its own row layout.
			super(context, -1, -1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_filechooser, parent, false);
			}

			TextView fileText = (TextView) convertView.findViewById(R.id.textFile);
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgFileIcon);
			FileEntry file = getItem(position);
			fileText.setText(file.displayName);
			// In FILE_ONLY mode, folders get the plain typeface and no icon, which sets files
			// apart.
			if(file.file.isDirectory() && displayMode == DisplayMode.FILE_ONLY) {
				fileText.setTypeface(UserPrefs.getIranSansTypeface(false));
				imgIcon.setVisibility(View.GONE);
			} else {
				fileText.setTypeface(UserPrefs.getIranSansTypeface(true));
				imgIcon.setVisibility(View.VISIBLE);
			}

			return convertView;

		}

	}

	class FileEntry {
		File file;
		String displayName;
		public boolean isExtSdCardRoot, isBackEntry = false, isStorageRoot;

		public FileEntry(File file) {
			this.file = file;
			displayName = file.getName();
		}

		public FileEntry(File file, String customName) {
			this.file = file;
			displayName = customName;
		}
	}
}
