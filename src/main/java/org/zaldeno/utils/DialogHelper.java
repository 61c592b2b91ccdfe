/*
 * Static helpers that build the app's themed dialogs: alerts, confirmations, progress, plain
 * lists, filterable pickers, bottom hints, and the comment, report and edit-value forms. Each
 * public method posts its work through a Handler on the context's main looper. Callers can
 * therefore use any thread, and dialogs are built later on the UI thread in the order they were
 * posted. The progress dialog is the one shared state. showProgressDialog stores it in
 * currentDialog together with its title and message, and the update and dismiss methods act on
 * whatever that field holds when they run.
 */
package org.zaldeno.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.activity.DicListActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;

public class DialogHelper {

	/**
	 * Receives a picker or adapter-dialog selection and the open dialog, so the caller decides
	 * whether to close it. The item is null from showAdapterDialog. The position is the clicked
	 * row there, but the first visible row in the series and grammar pickers.
	 */
	public static interface ItemSelectListener{
		public void onItemSelected(Object selectedItem, Dialog dialog, int visibleItemWhileScroll);
	}

	@Deprecated
	public static interface ReportCallback{
		public void onCancelled();
		public void onSent();
	}
	
	/**
	 * Public because AddCommentTask, ReportTask and SearchDialogTask wrap their dialogs with this
	 * same theme.
	 */
	public static int dialogTheme = R.style.dialogpal_theme;
	private static int alertLayout = R.layout.dialogpal_alert;
	private static int askLayout = R.layout.dialogpal_ask;
	private static int progressHorizontalLayout = R.layout.dialogpal_progress_horizontal;
	private static int selectLayout = R.layout.dialogpal_select;
	private static int progressCircularLayout = R.layout.dialogpal_progress_circular;
	
	/**
	 * The progress dialog created by showProgressDialog. It is written on the UI thread by posted
	 * runnables, except in dismissCurrentDialog, which touches it on the caller's thread.
	 */
	private static Dialog currentDialog;
	/**
	 * Last progress title and message. updateProgressValue sends them again so that a
	 * percentage-only update keeps the text.
	 */
	private static String titleText;
	private static String messageText;
	
	
	
	/**
	 * Posting puts the dismissal behind any work queued earlier on the main looper. A
	 * showProgressDialog called just before has therefore already run, and its dialog is the one
	 * dismissed.
	 */
	public static void dismissCurrentDialogDelayed(Context context) {
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Exceptions are swallowed. Because currentDialog is cleared only after dismiss
				// returns, a failed dismiss leaves the field set.
				if (currentDialog != null){
					try {
						currentDialog.dismiss();
						currentDialog = null;
					} catch (Exception e) {
					}
				}
			}
		});
	}
	
	/**
	 * Runs at once on the caller's thread, unlike the delayed variant. If showProgressDialog's
	 * posted runnable has not run yet, currentDialog still holds the older value or null, and the
	 * new dialog stays up.
	 */
	public static void dismissCurrentDialog(Context context) {
		if (currentDialog != null && currentDialog.isShowing()){
			try {
				currentDialog.dismiss();
				currentDialog = null;
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Shows a bottom hint panel carrying a date taken from the split preference pair. The panel
	 * can be closed by its close button or by back.
	 */
	public static void showBonusActivatedHint(Context context) {
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(context,R.style.DialogSlideAnim));
				dialog.setContentView(R.layout.dialogpal_hint_bonus_activated);
				try {
					dialog.show();
				} catch (Throwable ee) {
					ee.printStackTrace();
					return;
				}
				
				dialog.findViewById(R.id.btnCloseHint).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				// Element 1 of the pair must parse as a long. Any failure hides the already-shown
				// dialog and stops, including a null array, a missing element or a formatting
				// error.
				String[] prefPair = UserPrefs.getSplitPrefPair();
				String dateStr = null;
				try {
					dateStr = AppUtils.formatPersianDate(Long.parseLong(prefPair[1]),false);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						dialog.hide();
					} catch (Throwable t2) {
						t2.printStackTrace();
					}
					return;
				}
				((TextView)dialog.findViewById(R.id.textDate)).setText(dateStr);
				
				// Copies the window's current attributes, then overrides them so the dialog
				// becomes a full-width panel pinned to the bottom edge with its own animation.
				WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
				Window window = dialog.getWindow();
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				layout.copyFrom(window.getAttributes());
				layout.width = WindowManager.LayoutParams.MATCH_PARENT;
				layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
				layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				layout.windowAnimations = R.style.DialogAnimation;
				window.setAttributes(layout);
				dialog.setCancelable(true);
			}
		});
	}
	
	/**
	 * Shows how the premium price splits between two parties, using the off-price from the remote
	 * config.
	 */
	public static void showPriceShare(final Activity activity) {
		Handler handler = createHandler(activity);
		handler.post(new Runnable() {

			@Override
			public void run() {
				Integer amount = null;
				try {
					// The whole body sits inside this try. A failure in the config lookup or at
					// any later step only prints a stack trace, and no dialog is shown if it
					// happens before show.
					amount = SyncClient.ConfigHolder.getConfig().getSonSkuPrices().getSkuPremiumOffPrice();
					final Dialog dialog = new Dialog(new ContextThemeWrapper(activity,dialogTheme));
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					try {
						dialog.show();
					} catch (Throwable ee) {
						return;
					}
					
					dialog.setContentView(R.layout.dialogpal_price_share);
					dialog.setCancelable(true);
					TextView textViewMe = (TextView) dialog.findViewById(R.id.textPriceShareMe);
					TextView textViewMarket = (TextView) dialog.findViewById(R.id.textPriceShareMarket);
					// A missing price is shown as 0 for both figures.
					if (amount == null)
						amount = 0;
					// The share is 78% of the amount, truncated to an int and rounded down to a
					// multiple of 50. For example, 12345 gives 9629.1, then 9629, then 9600.
					int moneshaPardakhti = ((int)(amount*0.78f))/50*50;
					String moneshaPardakhtiStr = AppUtils.formatThousands(moneshaPardakhti) + " " + activity.getString(R.string.toman);
					textViewMe.setText(moneshaPardakhtiStr);
					// The second figure is the remainder (12345 - 9600 = 2745 in the example), so
					// the two figures always add up to the amount.
					textViewMarket.setText(AppUtils.formatThousands(amount - moneshaPardakhti) + " " + activity.getString(R.string.toman));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * A null context returns quietly. Otherwise this is a message dialog with no dismiss listener.
	 */
	public static void showAlert(Context context,String title,String message) {
		if (context == null)
			return;
		showMessageDialog(context,title,message, null);
	}
	
	/**
	 * Opens a single-field text dialog through SearchDialogTask. The callback gets reject with the
	 * trimmed text on OK, and reset on cancel.
	 */
	public static void showEditValueDialog(Context context,String initialText,String hint,String btnText,boolean keepKeyBoard, Placeholder callback) {
		Handler handler = createHandler(context);
		handler.post(new SearchDialogTask(context, hint, btnText, initialText, callback, keepKeyBoard));
	}
	
	/**
	 * Binds to the main looper whatever the calling thread. A null context throws a
	 * NullPointerException here.
	 */
	public static Handler createHandler(final Context context) {
		return new Handler(context.getMainLooper());
	}

    /**
     * Shows a horizontally scrolling series picker as a bottom panel, with a filter field above
     * it. Selection is reported through the listener, which also receives the dialog.
     */
    public static void showSeriesPicker(Context context, String title, List<TranscriptSeries> items, ItemSelectListener listener, boolean focusFilter, int scrollToPosition, DialogInterface.OnCancelListener onCancelListener) {
        Handler handler = createHandler(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context, R.style.DialogSlideAnim));
                dialog.setContentView(R.layout.dialogpal_select_with_filter_horizontal_recycler);
                try {
                    dialog.show();
                } catch (Throwable ee) {
                    ee.printStackTrace();
                    return;
                }

                WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                layout.copyFrom(window.getAttributes());
                layout.width = WindowManager.LayoutParams.MATCH_PARENT;
                layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                layout.windowAnimations = R.style.DialogAnimation;
                window.setAttributes(layout);
                dialog.setCancelable(true);
                if (onCancelListener != null)
                    dialog.setOnCancelListener(onCancelListener);

                final TextView textView = (TextView) dialog.findViewById(R.id.dialogpal_title);
                // A null or empty title hides the whole title section.
                if (TextUtils.isEmpty(title)) {
                    dialog.findViewById(R.id.dialogpal_title_section).setVisibility(View.GONE);
                } else {
                    textView.setText(title);
                    dialog.findViewById(R.id.dialogpal_title_section).setVisibility(View.VISIBLE);
                }

                RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.dialogpal_grid);
                // A one-row grid laid out horizontally, so the items scroll sideways.
                recyclerView.setLayoutManager(new GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false));
                recyclerView.setAdapter(new SeriesAdapter(context, recyclerView, dialog, items, listener));

                // The scroll runs 50 ms later so the RecyclerView can lay out first. new Handler()
                // binds to the main looper here because this runnable runs on it.
                // GridLayoutManager extends LinearLayoutManager, so the cast holds.
                if (scrollToPosition >= 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollToPosition, 0);
                        }
                    }, 50);
                }
                final View btnClearFilter = dialog.findViewById(R.id.btnClearFilter);
                final EditText editFilter = (EditText) dialog.findViewById(R.id.editFilter);
                editFilter.setHint(R.string.search_fa_book_or_author_hint);
                btnClearFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Works in two stages: the first tap clears any filter text, and a tap on
                        // an empty filter hides the keyboard and closes the dialog.
                        if (editFilter.getText().length() > 0) {
                            editFilter.setText("");
                        } else {
                            AppUtils.hideKeyboard(context, editFilter);
                            dialog.dismiss();
                        }
                    }
                });
                if (focusFilter)
                    AppUtils.focusEditTextWithTouch(editFilter);

                editFilter.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every text change filters again from the full list, not from the current
                        // result.
                        String name = editFilter.getText().toString();
                        ((SeriesAdapter) recyclerView.getAdapter()).getFilter().filter(name);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            // allSeries is a private copy of every item and never changes after construction.
            // visibleSeries is what the RecyclerView shows. It starts as the caller's own list and
            // is replaced by a new list after each filter run.
            class SeriesAdapter extends RecyclerView.Adapter  implements Filterable {

                protected List<TranscriptSeries> allSeries = new ArrayList<TranscriptSeries>();

                private Context context;
                private List<TranscriptSeries> visibleSeries;
                private ItemSelectListener listener;
                private Dialog dialog;
                private RecyclerView recyclerView;

                public SeriesAdapter(Context context, RecyclerView recyclerView, Dialog dialog, List<TranscriptSeries> items, ItemSelectListener listener) {
                    super();
                    this.context = context;
                    this.recyclerView = recyclerView;
                    this.dialog = dialog;
                    this.visibleSeries = items;
                    this.listener = listener;
                    allSeries = new ArrayList<TranscriptSeries>();
                    allSeries.addAll(visibleSeries);
                }

                @Override
                public Filter getFilter() {
                    return new Filter() {
                        @Override
                        protected FilterResults performFiltering(CharSequence constraint) {
                            FilterResults oReturn = new FilterResults();
                            ArrayList<TranscriptSeries> results = new ArrayList<TranscriptSeries>();
                            constraint = constraint.toString().toLowerCase().trim();
                            for (int i = 0; i < allSeries.size(); i++) {
                                if (constraint.length() == 0 || (allSeries.get(i).getTitle() != null && AppUtils.stripArabicHarakat(allSeries.get(i).getTitle()).toLowerCase().contains(constraint))
                                || (allSeries.get(i).getTitleFa() != null && AppUtils.stripArabicHarakat(allSeries.get(i).getTitleFa()).toLowerCase().contains(constraint))
                                || (allSeries.get(i).getAuthor() != null && AppUtils.stripArabicHarakat(allSeries.get(i).getAuthor()).toLowerCase().contains(constraint))
                                || (allSeries.get(i).getAuthorFa() != null && AppUtils.stripArabicHarakat(allSeries.get(i).getAuthorFa()).toLowerCase().contains(constraint))) {
                                    results.add(allSeries.get(i));
                                }
                            }
                            oReturn.count = results.size();
                            oReturn.values = results;
                            return oReturn;
                        }

                        @Override
                        protected void publishResults(CharSequence constraint,
                                                      FilterResults results) {
                            // publishResults runs on the UI thread, so the list swap and
                            // notifyDataSetChanged happen there.
                            visibleSeries = (ArrayList<TranscriptSeries>) results.values;
                            notifyDataSetChanged();
                        }
                    };
                }

                @Override
                public int getItemCount() {
                    return visibleSeries.size();
                }

                class SeriesViewHolder extends RecyclerView.ViewHolder {
                    SeriesViewHolder(View v) {
                        super(v);
                    }
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View gridView = inflater.inflate(R.layout.dialogpal_row_select_series_sized_small, parent, false);
                    return new SeriesViewHolder(gridView);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    View convertView = ((SeriesViewHolder) holder).itemView;
                    TextView tv = (TextView) convertView.findViewById(R.id.text1fa);
                    TextView tv2 = (TextView) convertView.findViewById(R.id.text1);
                    TextView tvLevelFa = (TextView) convertView.findViewById(R.id.text1LevelFa);
                    TextView tvLevelEn = (TextView) convertView.findViewById(R.id.text1LevelEn);
                    TextView tvArchiveState = (TextView) convertView.findViewById(R.id.textSeriesArchiveStatus);
                    ImageView img = (ImageView) convertView.findViewById(R.id.img);
                    final View viewA = convertView.findViewById(R.id.textAmericanAudio);

                    // Shows the archive-status label only when TranscriptSeriesRepository.hasFlag
                    // reports flag 2.
                    final TranscriptSeries s = visibleSeries.get(position);
                    if (TranscriptSeriesRepository.hasFlag(s, 2)){
                        tvArchiveState.setVisibility(View.VISIBLE);
                    } else {
                        tvArchiveState.setVisibility(View.GONE);
                    }
                    // The Persian title is used when present, with its level from levelStringRes.
                    // Otherwise the English title and the raw level string are shown. Both
                    // branches set every view's visibility because holders are reused for other
                    // rows.
                    if (!TextUtils.isEmpty(s.getTitleFa())) {
                        tv.setText(s.getTitleFa());
                        tv.setVisibility(View.VISIBLE);
                        tv2.setVisibility(View.GONE);
                        tvLevelFa.setText(AppUtils.levelStringRes(s.getLevel()));
                        tvLevelFa.setVisibility(View.VISIBLE);
                        tvLevelEn.setVisibility(View.GONE);
                    } else {
                        tv2.setText(s.getTitle());
                        tv2.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.GONE);
                        tvLevelEn.setText(s.getLevel());
                        tvLevelFa.setVisibility(View.GONE);
                        tvLevelEn.setVisibility(View.VISIBLE);
                    }

                    // The textAmericanAudio view is shown only when getBritish() is false.
                    if (s.getBritish()) {
                        viewA.setVisibility(View.GONE);
                    } else {
                        viewA.setVisibility(View.VISIBLE);
                    }

                    GlideImages.loadImage(context, ServerUrls.getThemeImageUrl(s.getCoverName()), img);

                    // With a null listener the rows get no click handler. The position reported is
                    // the first visible item, not the clicked one, which fits the scrollToPosition
                    // parameter of this picker.
                    if (listener != null) {
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onItemSelected(s, dialog, AppUtils.findFirstVisibleItem(recyclerView));
                            }
                        });
                    }
                }

            }

        });
    }

	/**
	 * Shows the privacy-policy text with one closing button. Unlike the other helpers, the window
	 * setup here also sits inside the try, so any failure there aborts quietly.
	 */
	public static void showPrivacyPolicy(final Context context) {
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(context,dialogTheme));
				try {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					dialog.show();
				} catch (Throwable ee) {
					return;
				}

				dialog.setContentView(R.layout.dialogpal_alert_privacy_policy);
				dialog.setCancelable(true);
				Button btn1 = (Button) dialog.findViewById(android.R.id.button1);
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null)
							dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Shows a title and message with a single button. A null or empty title hides the title view.
	 */
	public static void showMessageDialog(final Context context,final String title,final String message, final OnDismissListener onDismissListener) {
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(context,dialogTheme));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				try {
					dialog.show();
				} catch (Throwable ee) {
					return;
				}
				
				dialog.setContentView(alertLayout);
				// The dialog cannot be cancelled, so back and outside touches do nothing and
				// button1 is the only way out. The listener is called directly before the dismiss
				// and is never registered on the dialog.
				dialog.setCancelable(false);
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
				if (TextUtils.isEmpty(title)) {
					txtTitle.setVisibility(View.GONE);
				} else {
					txtTitle.setText(title);
					txtTitle.setVisibility(View.VISIBLE);
				}

				TextView messageText = (TextView) dialog.findViewById(R.id.dialogpal_message);
				messageText.setText(message);
				Button btn1 = (Button) dialog.findViewById(android.R.id.button1);
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onDismissListener != null) {
							onDismissListener.onDismiss(dialog);
						}
						if (dialog != null)
							dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Two-button confirmation. A null context returns before anything is posted.
	 */
	public static void showConfirmDialog(final Context context, final String title, final String message, final String positiveLabel, final String negativeLabel,final OnDismissListener onPositiveClicked,final DialogInterface.OnCancelListener onCancelListener) {
        if (context == null)
            return;
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(context,dialogTheme));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				try {
					dialog.show();
				} catch (Throwable ee) {
					return;
				}
				
				dialog.setContentView(askLayout);
				// The dialog is cancellable only when no cancel listener is given. With a
				// listener, back and outside touches do nothing, and the buttons are the only
				// exits.
				dialog.setCancelable(onCancelListener == null);

				TextView titleText = (TextView) dialog.findViewById(R.id.dialogpal_title);
				if (TextUtils.isEmpty(title)) {
					titleText.setVisibility(View.GONE);
				} else {
					titleText.setVisibility(View.VISIBLE);
					titleText.setText(title);
				}
				TextView messageText = (TextView) dialog.findViewById(R.id.dialogpal_message);
				messageText.setText(message);
				Button btn1 = (Button) dialog.findViewById(android.R.id.button1);
				if (positiveLabel != null) {
					btn1.setText(positiveLabel);
				}
				// The dialog is dismissed first, then onPositiveClicked receives the
				// already-dismissed dialog.
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null)
							dialog.dismiss();
						if (onPositiveClicked != null)
							onPositiveClicked.onDismiss(dialog);
					}
				});

				Button btn2 = (Button) dialog.findViewById(android.R.id.button2);
				if (negativeLabel != null) {
					btn2.setText(negativeLabel);
				}
				// The listener runs before cancel(). Since it is never set as the dialog's
				// OnCancelListener, cancel() does not call it a second time.
				btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onCancelListener != null) {
							onCancelListener.onCancel(dialog);
						}
						if (dialog != null)
							dialog.cancel();
					}
				});
			}
		});
	}

	/**
	 * Queues AddCommentTask on the main looper to build the comment form.
	 */
	public static void showAddCommentDialog(final Activity activity, final Transcript transcript, final VideoTranscript videoTranscript, final Grammar grammar,final ReportCallback callback) {
		Handler handler = createHandler(activity);
		handler.post(new AddCommentTask(activity, transcript, videoTranscript, grammar, callback));
	}
	
	@Deprecated
	public static void showReportDialog(final Activity activity,final Transcript transcript,final String initialText,final ReportCallback callback) {
		Handler handler = createHandler(activity);
		final long now = System.currentTimeMillis();
		// minimum interval between two reports; zero means no limit
		final long minFreq = 0;
		if (Math.abs(now - UserPrefs.getLongPref("PREFS_LAST_REPORT_SENT_AT")) < minFreq) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, R.string.min_interval_not_passed_for_report_sending, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			handler.post(new ReportTask(activity, callback, transcript, initialText));
		}
	}

	/**
	 * Lets the user report a problem with a sub-transcript. onSent or onCancelled goes to the
	 * callback.
	 */
	public static void showReportForSubDialog(final Activity activity, final Transcript transcript, final SubTranscript subTranscript, final ReportCallback callback) {
		Handler handler = createHandler(activity);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(activity,dialogTheme));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				try {
					dialog.show();
				} catch (Throwable ee) {
					return;
				}

				dialog.setContentView(R.layout.dialogpal_report_for_sub);
				// Outside touches close the dialog only when a sub-transcript is given. Back
				// cancels it in both cases.
				if (subTranscript == null)
					dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (callback != null)
							callback.onCancelled();
					}
				});
				final TextView messageText = (TextView) dialog.findViewById(R.id.dialogpal_message);
				final Button sendButton = (Button) dialog.findViewById(android.R.id.button1);
				final Button btn2 = (Button) dialog.findViewById(android.R.id.button2);
				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
								WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

				sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String message = messageText.getText().toString().trim();
						AppUtils.hideKeyboard(activity, dialog.getWindow().getDecorView());
						// The report is sent on a new thread and its result is not read. The
						// dialog closes and onSent is called right away, whatever the outcome.
						new Thread(new Runnable() {
							@Override
							public void run() {
								SyncClient.reportIssue(subTranscript, message);
							}
						}).start();
						dialog.dismiss();
						if (callback != null)
							callback.onSent();
					}
				});

				btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // dismiss, not cancel, is used so the OnCancelListener above does not fire
                        // and onCancelled is called only once.
                        dialog.dismiss();
                        AppUtils.hideKeyboard(activity, dialog.getWindow().getDecorView());
                        if (callback != null)
                            callback.onCancelled();
                    }
				});
			}
		});
	}
	
	/**
	 * Shows a horizontal or circular progress dialog and stores it in currentDialog for the update
	 * and dismiss methods.
	 */
	public static void showProgressDialog(final Context context,
			final String title,final String message,final boolean horizontal,final boolean isCancelable,final DialogInterface.OnCancelListener onCancelListener,final String negateButtonLabel) {
		Handler handler = createHandler(context);
		// Stored at once on the caller's thread, before the dialog exists, so a later
		// updateProgressValue resends this text.
		titleText = title;
		messageText = message;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Replaces currentDialog. A progress dialog already held there is not dismissed by
				// this method.
				currentDialog = new Dialog(new ContextThemeWrapper(context,dialogTheme));
				currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				currentDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				try {
					currentDialog.show();
				} catch (Exception ee) {
					return;
				}
				
				currentDialog.setContentView(horizontal ? progressHorizontalLayout : progressCircularLayout);
				// Back cannot cancel it. onCancelListener fires only if something calls cancel()
				// on this dialog.
				currentDialog.setCancelable(false);
				currentDialog.setOnCancelListener(onCancelListener);
				TextView txtTitle = (TextView) currentDialog.findViewById(R.id.dialogpal_title);
				// Either layout may lack the title section, hence the null checks. txtTitle itself
				// is expected to exist when a title is given.
				if (TextUtils.isEmpty(title)) {
					if (currentDialog.findViewById(R.id.dialogpal_title_section) != null)
						currentDialog.findViewById(R.id.dialogpal_title_section).setVisibility(View.GONE);
				} else {
					if (currentDialog.findViewById(R.id.dialogpal_title_section) != null)
						currentDialog.findViewById(R.id.dialogpal_title_section).setVisibility(View.VISIBLE);
					txtTitle.setText(title);
				}
				TextView messageText = (TextView) currentDialog.findViewById(R.id.dialogpal_message);
				messageText.setText(message);
				Button btn = (Button) currentDialog.findViewById(android.R.id.button2);
				if (negateButtonLabel != null)
					btn.setText(negateButtonLabel);
				else
					btn.setText(R.string.cancel);
				// With a listener, the listener decides what happens and the dialog is not
				// dismissed here. Without one, currentDialog is dismissed as read at click time.
				// The button is then disabled, so it acts only once.
				if (isCancelable) {
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (onCancelListener != null)
								onCancelListener.onCancel(currentDialog);
							else
								currentDialog.dismiss();
							btn.setEnabled(false);
						}
					});
				} else {
					// A non-cancellable dialog hides the cancel button row completely.
					currentDialog.findViewById(R.id.linCancelButton).setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Refreshes the progress dialog's bar, title, message and optional second line.
	 */
	public static void updateProgressDialog(final Context context,
			final String title,final String message,final String message2,final int progressInPercentage) {
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Does nothing when no progress dialog is held, whether it was never shown or was
				// already dismissed.
				if (currentDialog == null)
					return;
				if (title != null)
					titleText = title;
				if (message != null)
					messageText = message;
				ProgressBar progressCircular = (ProgressBar) currentDialog.findViewById(android.R.id.progress);
				if (progressCircular != null) {
					// -1 switches the bar to indeterminate. Any other value is set directly as the
					// bar's progress.
					if (progressInPercentage != -1) {
						progressCircular.setIndeterminate(false);
						progressCircular.setProgress(progressInPercentage);
					} else {
						progressCircular.setIndeterminate(true);
					}
				}
				TextView txtTitle = (TextView) currentDialog.findViewById(R.id.dialogpal_title);
				// Title and message are always rewritten from the stored fields, so a null
				// argument keeps the previous text.
				txtTitle.setText(titleText);
				TextView messageTextTv = (TextView) currentDialog.findViewById(R.id.dialogpal_message);
				messageTextTv.setText(messageText);
				TextView messageText2 = (TextView) currentDialog.findViewById(R.id.dialogpal_message2);
				// A null message2 hides the second line. updateProgressValue always passes null,
				// so it always hides that line.
				if (messageText2 != null) {
					if (message2 != null) {
						messageText2.setVisibility(View.VISIBLE);
						messageText2.setText(message2);
					} else {
						messageText2.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	public static void updateProgressValue(final Context context,final int progressInPercentage) {
		updateProgressDialog(context, titleText, messageText, null, progressInPercentage);
	}

	/**
	 * textAlignStart: true aligns rows left, false aligns them right.
	 * These are absolute LEFT and RIGHT, so RTL layouts do not mirror them.
	 */
	static class AlignedArrayAdapter extends ArrayAdapter<String> {

		private boolean textAlignStart;
		public AlignedArrayAdapter(Context context, String[] items, boolean textAlignStart) {
			super(context, R.layout.dialogpal_row_select, R.id.textName, items);
			this.textAlignStart = textAlignStart;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView tv = ((TextView) view.findViewById(R.id.textName));
			// Gravity is set on every call because convertView may come from a row aligned the
			// other way.
			tv.setGravity(textAlignStart ? (Gravity.LEFT | Gravity.CENTER_VERTICAL) : (Gravity.RIGHT | Gravity.CENTER_VERTICAL));
			return view;
		}
	}
	
	/**
	 * Shows a plain list of strings. A tap closes the dialog and forwards the click to the
	 * listener.
	 */
	public static void showListDialog(final Context context,final String[] items,
			final OnItemClickListener listener,final OnCancelListener cancelListener,final boolean canceledOnTouchOutside, final boolean textAlignStart) {
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(context,DialogHelper.dialogTheme));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				try {
					// The lighter dim is set on the window before show so it applies from the
					// start.
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					lp.dimAmount = 0.15f;
					dialog.getWindow().setAttributes(lp);
					dialog.show();
				} catch (Throwable ee) {
					return;
				}
				
				dialog.setContentView(selectLayout);
				dialog.setCancelable(true);
				if (cancelListener != null)
					dialog.setOnCancelListener(cancelListener);
				dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
				final GridView list = ((GridView) dialog.findViewById(R.id.dialogpal_grid));
				list.setAdapter(new AlignedArrayAdapter(context, items, textAlignStart));
				
				list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The dialog closes before the listener runs. The listener is called
						// without a null check, so it must be given.
						dialog.dismiss();
						listener.onItemClick(parent, view, position, id);
					}
				});
			}
		});
	}

	/**
	 * Shows a caller-supplied adapter in a grid and can pre-select a row. Clicks are reported but
	 * do not close the dialog.
	 */
	public static void showAdapterDialog(final Context context,final String title,
			final ItemSelectListener listener, final OnCancelListener cancelListener, final ArrayAdapter adapter, final Integer selectItemAtPosition) {
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(context,DialogHelper.dialogTheme));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				try {
					dialog.show();
				} catch (Throwable ee) {
					return;
				}
				
				dialog.setContentView(R.layout.dialogpal_select_abstract);
				dialog.setCancelable(true);

				// Only a null title hides the title section. An empty string shows an empty title.
				dialog.findViewById(R.id.dialogpal_title_section).setVisibility(title == null ? View.GONE : View.VISIBLE);
				if (cancelListener != null)
					dialog.setOnCancelListener(cancelListener);
				TextView txtTitle = (TextView) dialog.findViewById(R.id.dialogpal_title);
				txtTitle.setText(title);
				final GridView list = (GridView) dialog.findViewById(R.id.dialogpal_grid);
				
				list.setAdapter(adapter);
				// The selection is set now and again 20 ms later, each time only if the position
				// is below the adapter's count. Position 5 with 3 items is ignored.
				if (selectItemAtPosition != null) {
					if (selectItemAtPosition<list.getAdapter().getCount()) {
						list.setSelection(selectItemAtPosition);
					}
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (selectItemAtPosition<list.getAdapter().getCount()) {
								list.setSelection(selectItemAtPosition);
							}
						}
					}, 20);
				}
					
				list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The item argument is always null. The listener gets the clicked position
						// and the dialog, and must close the dialog itself.
						if (listener != null)
							listener.onItemSelected(null, dialog, position);
					}
				});
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
	}

	/**
	 * Error prompt whose positive button opens DicListActivity after the dialog is dismissed. The
	 * null cancel listener leaves the prompt cancellable.
	 */
	public static void showNoDicFound(final Activity activity) {
		DialogHelper.showConfirmDialog(activity, activity.getString(R.string.error), activity.getString(R.string.no_installed_dic_found_full_prompt), activity.getString(R.string.dics),
				activity.getString(R.string.cancel), new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						activity.startActivity(new Intent(activity, DicListActivity.class));
					}
				}, null);
	}
	
	/**
	 * Bottom hint panel with cancel and read buttons. The read button closes the hint and then
	 * forwards the click to the listener.
	 */
	public static void showHogeGuide(Context context, final View.OnClickListener listener) {
		Handler handler = createHandler(context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(context,R.style.DialogSlideAnim));
				dialog.setContentView(R.layout.dialogpal_hint_read_hoge_guide);
				try {
					dialog.show();
				} catch (Throwable ee) {
					ee.printStackTrace();
					return;
				}

				dialog.findViewById(R.id.btnCancelHogeGuide).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.findViewById(R.id.btnReadHogeGuide).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Called with the clicked button and no null check, so listener must be
						// given.
						listener.onClick(v);
					}
				});

				WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
				Window window = dialog.getWindow();
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				layout.copyFrom(window.getAttributes());
				layout.width = WindowManager.LayoutParams.MATCH_PARENT;
				layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
				layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				layout.windowAnimations = R.style.DialogAnimation;
				window.setAttributes(layout);
				dialog.setCancelable(true);
			}
		});
	}

    /**
     * Same bottom-panel picker as showSeriesPicker, but for grammar items. Rows show only a title
     * and cover, and the filter matches the title or the identifier.
     */
    public static void showGrammarPicker(Context context, String title, List<Grammar> items, ItemSelectListener listener, boolean focusFilter, int scrollToPosition, DialogInterface.OnCancelListener onCancelListener) {
        Handler handler = createHandler(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(context,R.style.DialogSlideAnim));
                dialog.setContentView(R.layout.dialogpal_select_with_filter_horizontal_recycler);
                try {
                    dialog.show();
                } catch (Throwable ee) {
                    ee.printStackTrace();
                    return;
                }

                WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                layout.copyFrom(window.getAttributes());
                layout.width = WindowManager.LayoutParams.MATCH_PARENT;
                layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                layout.windowAnimations = R.style.DialogAnimation;
                window.setAttributes(layout);
                dialog.setCancelable(true);
                if (onCancelListener != null)
                    dialog.setOnCancelListener(onCancelListener);

                final TextView textView = (TextView) dialog.findViewById(R.id.dialogpal_title);
                if (TextUtils.isEmpty(title)) {
                    dialog.findViewById(R.id.dialogpal_title_section).setVisibility(View.GONE);
                } else {
                    textView.setText(title);
                    dialog.findViewById(R.id.dialogpal_title_section).setVisibility(View.VISIBLE);
                }

                RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.dialogpal_grid);
                recyclerView.setLayoutManager(new GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false));
                recyclerView.setAdapter(new GrammarAdapter(context, recyclerView, dialog, items, listener));

                // Delayed by 50 ms, as in showSeriesPicker, so the RecyclerView can lay out before
                // it scrolls.
                if (scrollToPosition >= 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollToPosition, 0);
                        }
                    }, 50);
                }
                final View btnClearFilter = dialog.findViewById(R.id.btnClearFilter);
                final EditText editFilter = (EditText) dialog.findViewById(R.id.editFilter);
                editFilter.setHint(R.string.search_grammar);
                btnClearFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editFilter.getText().length() > 0) {
                            editFilter.setText("");
                        } else {
                            AppUtils.hideKeyboard(context, editFilter);
                            dialog.dismiss();
                        }
                    }
                });
                if (focusFilter)
                    AppUtils.focusEditTextWithTouch(editFilter);

                editFilter.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String name = editFilter.getText().toString();
                        ((GrammarAdapter) recyclerView.getAdapter()).getFilter().filter(name);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            // allGrammars is a private copy of every item that filtering reads. visibleGrammars
            // starts as the caller's list and is replaced after each filter run.
            class GrammarAdapter extends RecyclerView.Adapter  implements Filterable {

                protected List<Grammar> allGrammars = new ArrayList<Grammar>();

                private Context context;
                private List<Grammar> visibleGrammars;
                private ItemSelectListener listener;
                private Dialog dialog;
                private RecyclerView recyclerView;

                GrammarAdapter(Context context, RecyclerView recyclerView, Dialog dialog, List<Grammar> items, ItemSelectListener listener) {
                    super();
                    this.context = context;
                    this.recyclerView = recyclerView;
                    this.dialog = dialog;
                    this.visibleGrammars = items;
                    this.listener = listener;
                    allGrammars = new ArrayList<Grammar>();
                    allGrammars.addAll(visibleGrammars);
                }

                @Override
                public Filter getFilter() {
                    return new Filter() {
                        @Override
                        protected FilterResults performFiltering(CharSequence constraint) {
                            FilterResults oReturn = new FilterResults();
                            ArrayList<Grammar> results = new ArrayList<Grammar>();
                            // Example: "Past" becomes "past" and keeps items whose title or
                            // identifier contains it after harakat are stripped and the text is
                            // lowercased. An empty constraint keeps every item.
                            constraint = constraint.toString().toLowerCase().trim();
                            for (int i = 0; i < allGrammars.size(); i++) {
                                Grammar grammar = allGrammars.get(i);
                                if (constraint.length() == 0 || ((grammar.getTitle() != null && AppUtils.stripArabicHarakat(grammar.getTitle()).toLowerCase().contains(constraint)))
                                        || (grammar.getIdentifier() != null && AppUtils.stripArabicHarakat(grammar.getIdentifier()).toLowerCase().contains(constraint))){
                                    results.add(grammar);
                                }
                            }
                            oReturn.count = results.size();
                            oReturn.values = results;
                            return oReturn;
                        }

                        @Override
                        protected void publishResults(CharSequence constraint,
                                                      FilterResults results) {
                            visibleGrammars = (ArrayList<Grammar>) results.values;
                            notifyDataSetChanged();
                        }
                    };
                }

                @Override
                public int getItemCount() {
                    return visibleGrammars.size();
                }

                class GrammarViewHolder extends RecyclerView.ViewHolder {
                    GrammarViewHolder(View v) {
                        super(v);
                    }
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View gridView = inflater.inflate(R.layout.dialogpal_row_select_grammar_sized_small, parent, false);
                    return new GrammarViewHolder(gridView);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    View convertView = ((GrammarViewHolder) holder).itemView;
                    TextView tv = (TextView) convertView.findViewById(R.id.text1fa);
                    ImageView img = (ImageView) convertView.findViewById(R.id.img);

                    final Grammar grammar = visibleGrammars.get(position);
                    tv.setText(grammar.getTitle());
                    tv.setVisibility(View.VISIBLE);

                    GlideImages.loadImage(context, ServerUrls.getThemeImageUrl(grammar.getCoverName()), img);

                    if (listener != null) {
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reports the first visible position, not the clicked one, as the
                                // series picker does.
                                listener.onItemSelected(grammar, dialog, AppUtils.findFirstVisibleItem(recyclerView));
                            }
                        });
                    }
                }

            }

        });
    }
}
