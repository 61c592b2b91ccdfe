/*
 * Shows the purchasable items as a swipeable pager and drives purchases through the billing helper
 * inherited from BillingBaseActivity. onCreate records how many SKUs are owned, wires the help and
 * update buttons, then runs verifyBillingSetup on the UI thread. The base class's callbacks
 * (onSetupSucceeded, onInventoryLoaded, refreshPurchases, onInventoryFailed) each rebuild the
 * pager through setupPager, which takes its pages from buildSkuList and its side padding from
 * computePagePadding. onItemSelected, the DialogHelper selection callback, either starts a
 * purchase through startPurchase or re-queries the inventory, and static helpers let other screens
 * open this activity.
 */
package org.zaldeno.ebookpal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.billing.BillingBaseActivity;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.fragment.InAppItemFragment;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.hermes.json.model.SonConfig;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.trdrivesample.util.MarketPackages;
import org.zaldeno.trdrivesample.util.IabResult;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.json.Sku;

public class InAppActivity extends BillingBaseActivity implements DialogHelper.ItemSelectListener, View.OnClickListener 
                                                {
	/**
	 * Read in onCreate before super.onCreate, so it holds the owned-SKU count from before any
	 * billing query; refreshPurchases compares against it to decide on the thank-you toast.
	 */
	private int initialPurchaseCount;
	/**
	 * Assigned on the first setupPager call and null before it, which is why the catch block there
	 * checks it before touching the adapter.
	 */
	ViewPager pager;


	/**
	 * Confirms with the user and then re-runs the inventory query through refreshPurchases2; the
	 * listener in the dismiss slot is the only action wired here.
	 */
	private void showPurchaseHintDialog() {
		DialogHelper.showConfirmDialog(this, null, getString(R.string.hint_before_query_market_purchase), getString(R.string.continue_), getString(R.string.cancel), new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshPurchases2();
			}
		}, null);
	}

	private void showOldDeviceWarning(){
		// Shows at most once: on devices older than Jelly Bean, while the "p92" preference reads
		// true (its default), the flag is cleared before the alert so later visits skip it.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN && UserPrefs.getBoolPref("p92", true)) {
			UserPrefs.setPref("p92", "false");
			DialogHelper.showAlert(this, null, getString(R.string.msg_device_too_old_will_terminate_in_future_1)+"\n"+getString(R.string.msg_device_too_old_will_terminate_in_future_2)+"\n\n"+getString(R.string.msg_device_too_old_will_terminate_in_future_3));
		}
	
	}

	/**
	 * Chooses the pages: if the premium SKU is validly owned, it is the only page. Otherwise only
	 * "inapp"-type market SKUs are considered; the four default packs appear only when already
	 * validly purchased, and every other inapp SKU appears whether bought or not. Example: market
	 * SKUs [elementary (unowned), extraX, extraY] yield [extraX, extraY].
	 */
	private Sku[] buildSkuList() {
		
		List<Sku> actives = new ArrayList<>();
		
		Sku[] allmarketSkus = org.zaldeno.hermes.util.PremiumSkus.getMarketSkus();
		if(org.zaldeno.hermes.util.PremiumSkus.isPurchaseValid(org.zaldeno.hermes.util.PremiumSkus.premiumSku.getSku())){
			actives.add(org.zaldeno.hermes.util.PremiumSkus.premiumSku);
		}
		else{
		for (Sku sku : allmarketSkus) {
			if(!org.zaldeno.hermes.util.PremiumSkus.getSkuType(sku.getSku()).equalsIgnoreCase("inapp"))
				continue;
			if(sku.getSku().equals(org.zaldeno.hermes.util.PremiumSkus.advancedSku.getSku())
					||sku.getSku().equals(org.zaldeno.hermes.util.PremiumSkus.elementarySku.getSku())
					||sku.getSku().equals(org.zaldeno.hermes.util.PremiumSkus.intermediateSku.getSku())
					||sku.getSku().equals(org.zaldeno.hermes.util.PremiumSkus.originalSku.getSku())
					)
			{
				if(org.zaldeno.hermes.util.PremiumSkus.isPurchaseValid(sku.getSku()))
					actives.add(sku);
			}
			else
			{
				actives.add(sku);
			}
		}
		// For the matching store type, the active premium SKU is inserted at index 1, so [extraX,
		// extraY] becomes [extraX, premium, extraY]; this needs at least one SKU already in the
		// list, otherwise the IndexOutOfBoundsException ends up in setupPager's catch.
		if(getString(org.zaldeno.evillage.R.string.type).equalsIgnoreCase("bazaar"))
						actives.add(1,org.zaldeno.hermes.util.PremiumSkus.getActivePremiumSku());
		}
		
		Sku[] skus = actives.toArray(new Sku[0]);
		
		
		return skus;
	}

	/**
	 * Shows a progress dialog whose cancel closes the whole activity, then starts the async
	 * inventory query; results come back through the base class's inventoryListener.
	 */
	private void refreshPurchases2() {
		DialogHelper.showProgressDialog(this, null, getString(R.string.refreshing_purchases_from)+" "+AppUtils.getStoreNameFa()+"...", false, true, new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				InAppActivity.this.finish();
			}
		}, null);
		this.billingHelper.queryInventoryAsync(inventoryListener);
	}

    /**
     * Rebuilds the pager and a fresh adapter on every call; it runs after setup, after each
     * inventory load, after purchase refreshes and after a long-press clear. Any exception is
     * printed, sent to Crashlytics and swallowed.
     */
    private void setupPager() {
    	
		
    	try {
    		
    		final Sku[] skus = buildSkuList();
    		
    	pager = (ViewPager) findViewById(R.id.pager);
    	
    	pager.setClipToPadding(false);
    	
    	// Side padding plus setClipToPadding(false) lets neighbouring pages peek in at the edges
    	// while the current page stays centred.
    	final int padding1 = computePagePadding(skus.length);
    	
    	pager.setPadding(padding1, 0, padding1, 0);
    	
    	// Pages get a 5dp gap on screens wider than 335dp and a 1dp gap on narrower ones.
    	pager.setPageMargin(getResources().getDisplayMetrics().widthPixels>AppUtils.dpToPx(335f)?AppUtils.dpToPx(5f):AppUtils.dpToPx(1f));
    	
    	// Behavior flag 1 is the AndroidX resume-only-current-fragment mode; the adapter closes
    	// over this call's skus array, so a later rebuild is needed to reflect new purchases.
    	pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), 1) {
    	
    		@Override
    		public Fragment getItem(int position) {
    			return InAppItemFragment.newInstance(skus[position]);
    		}
    		
    		@Override
    		public int getCount() {
    			return skus.length;
    		}
    		
    	});
    	
    	int currentItem = 0;
    	
    	// Opens on page 1 only for the matching store type, with more than one page, and when the
    	// remote config prioritises the subscription; this lines up with buildSkuList putting the
    	// active premium SKU at index 1.
    	if(this.getString(org.zaldeno.evillage.R.string.type).equalsIgnoreCase("bazaar")&&pager.getAdapter().getCount()>1&&SyncClient.ConfigHolder.getConfig().getPrioritizeSub()){
    		currentItem = 1;
    	}
    	
    	pager.setCurrentItem(currentItem); 
    	
    	} catch (Exception e) {
			e.printStackTrace();
			try {
				FirebaseCrashlytics.getInstance().recordException(e);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// After a failure, an adapter left from an earlier run is told to refresh so the pager
			// still shows its previous pages.
			if(pager!=null&&pager.getAdapter()!=null)
				pager.getAdapter().notifyDataSetChanged();
		}
    	
    }

	
	@Override
	protected void onInventoryLoaded() {
		// Skipped while finishing so no dialogs or views are touched on a closing activity.
		if(isFinishing())
			return;
		DialogHelper.dismissCurrentDialogDelayed(this);
		// runOnUiThread keeps the pager work on the main thread whatever thread the billing
		// callback arrives on.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setupPager();			}
		});
	}
	
	/**
	 * Runs once billing setup succeeds: hides the progress indicator, shows the remote activation
	 * message if any, sets up the refresh icon according to premium ownership, shows the
	 * old-device warning, then builds the pager.
	 */
	@Override
	protected void onSetupSucceeded() {
		if(isFinishing())
			return;
		setProgressVisible(false);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String msg = SyncClient.ConfigHolder.getConfig().getActivationPageMsg();
				if(!TextUtils.isEmpty(msg)){
					// 1*24*60*60*1000 is 86,400,000 ms, so the popup appears at most once a day;
					// the "p104" timestamp records the last showing. The title warning button is
					// shown whenever a message exists, so the message stays reachable between
					// popups.
					if(AppUtils.millisSince(UserPrefs.getLongPrefOr("p104", 0L))>1 * 24 * 60 * 60 * 1000){
					DialogHelper.showAlert(InAppActivity.this, null, msg);
					UserPrefs.setLongPref("p104", System.currentTimeMillis());
					}
					findViewById(R.id.btnTitleWarning).setVisibility(View.VISIBLE);
					findViewById(R.id.btnTitleWarning).setOnClickListener(InAppActivity.this);
				}
				// The refresh icon only appears while premium is not owned: a tap offers to
				// re-query purchases, and a long press clears all stored purchases and rebuilds
				// the pager.
				if(!org.zaldeno.hermes.util.PremiumSkus.isPurchaseValid(org.zaldeno.hermes.util.PremiumSkus.premiumSku.getSku())){
					findViewById(R.id.imgRefresh).setVisibility(View.VISIBLE);
					findViewById(R.id.imgRefresh).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showPurchaseHintDialog();
						}
					});
					findViewById(R.id.imgRefresh).setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							org.zaldeno.hermes.util.PremiumSkus.clearAllPurchases();
							setupPager();
							return false;
						}
					});
				}else{
					findViewById(R.id.imgRefresh).setVisibility(View.GONE);
				}
				showOldDeviceWarning();
				setupPager();			}
		});
	}

	/**
	 * Called by the base class after purchases change; the pending dialog is dismissed even if the
	 * activity is finishing.
	 */
	@Override
	protected void refreshPurchases() {
		DialogHelper.dismissCurrentDialogDelayed(this);
		
		if(isFinishing())
			return;
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The toast shows only when nothing was owned on entry and something is owned now;
				// 0 to 1 shows it, 1 to 2 does not.
				if(org.zaldeno.hermes.util.PremiumSkus.getOwnedSkus().size()>initialPurchaseCount&&initialPurchaseCount==0){
					String msg = getString(R.string.purchase_applied_thank_you);
					org.zaldeno.evillage.NotificationUtils.showToast(findViewById(R.id.linToastContainer), (TextView)findViewById(R.id.textToast), msg, 2000);
				}
				setupPager();			}
		});
		
		
		
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		
		super.onActivityResult(arg0, arg1, arg2);
	}

	@Override
	public void onClick(View v) {
		// The warning button re-shows the activation message, or hides itself if the config no
		// longer has one; the update button confirms before opening the store.
		switch (v.getId()) {
		case R.id.btnTitleWarning:
			SonConfig config = SyncClient.ConfigHolder.getConfig();
			if (!TextUtils.isEmpty(config.getActivationPageMsg())) {
				DialogHelper.showAlert(this,null,config.getActivationPageMsg());
			}else{
				v.setVisibility(View.GONE);
			}
			break;
		case  R.id.imgUpdateMarket:
			DialogHelper.showConfirmDialog(this,null,getString(R.string.ask_update_bazaar),getString(R.string.update),getString(R.string.cancel),new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Opens the market page of the store app with market id 2.
					AppUtils.openMarketForPackage(InAppActivity.this,
							MarketPackages.getMarketPackageName(2), true);
				}
			},null);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		
		// Sampled before super.onCreate so it reflects ownership before the base class can start
		// any billing work.
		initialPurchaseCount = org.zaldeno.hermes.util.PremiumSkus.getOwnedSkus().size();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp_activity);
		((TextView)findViewById(R.id.textTitle)).setText("");
		
		// Play builds get a notice and close when it is dismissed; the early return means billing
		// setup is never attempted.
		if (AppUtils.isGooglePlayBuild()) {
			DialogHelper.showMessageDialog(this, "Not Supported yet", "Google play payment is not supported yet.", new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			return;
		}
		
		// Forces a config refresh only when a purchase credit is pending, the config does not ask
		// for lower pressure, and premium is not yet owned.
		if(AppUtils.hasPendingPurchaseCredit()&&!SyncClient.ConfigHolder.getConfig().getLowerPressure()&&!org.zaldeno.hermes.util.PremiumSkus.hasPremium()){
			SyncClient.ConfigHolder.refreshConfig(true,true);			
		}

		findViewById(R.id.imgUpdateMarket).setOnClickListener(this);
		
		findViewById(R.id.imgAboutLeitner).setVisibility(View.VISIBLE);
		
		findViewById(R.id.imgAboutLeitner).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The help list has two entries: where purchases are saved, and already purchased.
				// Each opens a guide whose second button, through the cancel listener, opens the
				// report dialog.
				DialogHelper.showListDialog(InAppActivity.this, new String[]{getString(R.string.inapp_option_where_are_purhcases_saved),getString(R.string.inapp_option_already_purchased)}, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (position==0) {
							DialogHelper.showConfirmDialog(InAppActivity.this, "", getString(R.string.guide_inapp_failed_1)+"\n\n"+getString(R.string.guide_inapp_failed_2)+"\n\n"+getString(R.string.guide_inapp_failed_3), getString(R.string.close),getString(R.string.contact_us), null, new OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									DialogHelper.showReportDialog(InAppActivity.this, (Transcript)null, (String)null, (DialogHelper.ReportCallback)null);
								}
							});
						}else if (position==1) {
							DialogHelper.showConfirmDialog(InAppActivity.this, "", getString(R.string.guide_inapp_reactivate_1)+"\n\n"+getString(R.string.guide_inapp_reactivate_2)+"\n\n"+getString(R.string.guide_inapp_reactivate_3), getString(R.string.close),getString(R.string.contact_us), null, new OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									DialogHelper.showReportDialog(InAppActivity.this, (Transcript)null, (String)null, (DialogHelper.ReportCallback)null);
								}
							});
							
						}
						else if (position==2) {
							DialogHelper.showConfirmDialog(InAppActivity.this, "", getString(R.string.guide_inapp_paid_not_activated_1)+"\n\n"+getString(R.string.guide_inapp_paid_not_activated_2), getString(R.string.close),getString(R.string.contact_us), null, new OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									DialogHelper.showReportDialog(InAppActivity.this, (Transcript)null, (String)null, (DialogHelper.ReportCallback)null);
								}
							});
							
						}
					}
				}, null, true, false);
			}
		});
		
		// Stays visible until onSetupSucceeded hides it.
		setProgressVisible(true);
		
	
		
		// Runs billing setup on the UI thread. A SecurityException leads to a dialog that opens
		// this app's details settings, falling back to the general manage-applications screen if
		// that intent fails, and then finishes. Any other exception is logged to CrashLogger and
		// Crashlytics and leads to an error dialog with a contact option.
		Runnable r1 = new Runnable() {

			@Override
			public void run() {
			
				try {
					
		
					verifyBillingSetup();
		
				} catch (SecurityException e) {
					if (isFinishing()) {
						return;
					}
					e.printStackTrace();
		
					runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							DialogHelper.showConfirmDialog(InAppActivity.this, getString(R.string.error),  getString(R.string.error_no_inapp_permission_1), getString(R.string.remove_app), getString(R.string.cancel), new OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									
									try {
										Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										// The "package:" URI points the settings screen at this
										// app rather than the app list.
										intent.setData(Uri.parse("package:" + getPackageName()));
										startActivity(intent);
									} catch (Throwable t) {
										Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
										startActivity(intent);
									}

									finish();
								}
							}, new OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();						
								}
							});
						}
					});
					return;
				} catch (Exception e) {
					CrashLogger.logCrash(e);
					try {
						FirebaseCrashlytics.getInstance().recordException(e);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					if (isFinishing()) {
						return;
					}
					DialogHelper.showConfirmDialog(InAppActivity.this,
							getString(R.string.error),
							getString(R.string.error_inapp_setup_failed_general)+"\n"
									+ getString(R.string.guide_inapp_failed_3),
							getString(R.string.contact_us),
							getString(R.string.close),
							new OnDismissListener() {
		
								@Override
								public void onDismiss(DialogInterface dialog) {
									DialogHelper.showReportDialog(
											InAppActivity.this,(Transcript)null, (String)null, (DialogHelper.ReportCallback)null);
								}
		
							}, new OnCancelListener() {
		
								@Override
								public void onCancel(DialogInterface dialog) {
									InAppActivity.this.finish();
								}
							});
					return;
				}
		
			
			
			}
		};
		
		
		runOnUiThread(r1);
		
		// Analytics logging runs on its own thread; failures are printed and recorded, never shown
		// to the user.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Bundle params= new Bundle();
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "InAppActivity");
					FirebaseAnalytics.getInstance(InAppActivity.this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
				} catch (Throwable t) {
					t.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(t);
				}}
		}).start();
		
		
		
		
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 400 is handled. When granted, the activity restarts itself so billing
		// setup runs again with the permission. When denied, or when the arrays are empty, it
		// offers the same settings dialog as the setup SecurityException path; all other codes are
		// ignored.
		switch (requestCode) {
		case 400:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		
				finish();
				startActivity(new Intent(this, InAppActivity.class));
		
			    } else {
		    	DialogHelper.showConfirmDialog(this, getString(R.string.error),  getString(R.string.error_no_inapp_permission_1), getString(R.string.app_settings), getString(R.string.cancel), new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						
						try {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						} catch (Exception e) {
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
							startActivity(intent);
						}

						finish();
					}
				}, new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();						
					}
				});
		    }
		    return;
		}
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The update button is hidden by default and shown only when market id is 2 and the store
		// app's version code is positive but below the threshold.
		findViewById(R.id.imgUpdateMarket).setVisibility(View.GONE);
		if (PremiumSkus.getMarketId() == 2) {
			int trdrivePackageVersionCode = AppUtils
					.getMarketAppVersionCode();
			if (trdrivePackageVersionCode > 0 && trdrivePackageVersionCode < 2100100) {
				findViewById(R.id.imgUpdateMarket).setVisibility(View.VISIBLE);
			}
		}
	}
    
    /**
     * Returns half the screen width left over after the page width. Example at density 1 with
     * dialog_width 300px, a 360px screen and 3 SKUs: width = 300 - 15 - 0 = 285, so padding = (360
     * - 285) / 2 = 37. If the page width reaches the screen width, it falls back to 10dp.
     */
    private int computePagePadding(int count){
    	final int defPadding = AppUtils.dpToPx(10f);
    	
    	int screenWidthPx = getResources().getDisplayMetrics().widthPixels;
    	
    	// Page width is dialog_width minus 15dp with several pages or 5dp with one, minus another
    	// 15dp on screens no wider than 330dp.
    	float width = getResources().getDimension(R.dimen.dialog_width) - (count>1?AppUtils.dpToPx(15f):AppUtils.dpToPx(5f)) - (screenWidthPx>AppUtils.dpToPx(330f)?0:AppUtils.dpToPx(15f));
    	
    	if (screenWidthPx > width) {
			return (int)((screenWidthPx - width)/2f);
		}
    	else
    		return defPadding;
    }

	@Override
	protected void setProgressVisible2(boolean visible) {
		// Lets the base class drive the progress indicator through this activity's
		// setProgressVisible.
		setProgressVisible(visible);
	}

	@Override
	protected void onInventoryFailed(IabResult result) {
		if (isFinishing()) {
			return;
		}
		DialogHelper.dismissCurrentDialogDelayed(this);
		// The dialog is always dismissed, but the app-level failure handling runs only for
		// response codes other than 1 and 6.
		if(result.getResponse()!=1&&result.getResponse()!=6){
			App.handleBillingFailure();
		}
	}

	/**
	 * Gates a purchase in order: already-active SKUs get a toast, an annual subscription is
	 * refused when everything is already accessible, and a default pack or premium is refused once
	 * full access exists. Anything else launches the purchase flow with request code 10001, after
	 * the remote activation message is confirmed if one exists.
	 */
	private void startPurchase(final Sku sku){
		if(org.zaldeno.hermes.util.PremiumSkus.isSkuActive(sku.getSku())){//already active, no need to purchase again
			org.zaldeno.evillage.NotificationUtils.showToast(findViewById(R.id.linToastContainer), (TextView)findViewById(R.id.textToast), this.getString(org.zaldeno.hermes.util.PremiumSkus.getSkuType(sku.getSku()).equalsIgnoreCase("inapp")?org.zaldeno.evillage.R.string.already_bought:org.zaldeno.evillage.R.string.sku_still_active), 1000);
			return;
		}
		// && binds tighter than ||, so this is true when all four default packs are valid or when
		// premium alone is valid. With three packs valid, intermediate missing and no premium, it
		// is false.
		boolean hasAllDefaultPacks = org.zaldeno.hermes.util.PremiumSkus.isPurchaseValid(org.zaldeno.hermes.util.PremiumSkus.elementarySku.getSku())
								&&org.zaldeno.hermes.util.PremiumSkus.isPurchaseValid(org.zaldeno.hermes.util.PremiumSkus.advancedSku.getSku())
								&&org.zaldeno.hermes.util.PremiumSkus.isPurchaseValid(org.zaldeno.hermes.util.PremiumSkus.originalSku.getSku())
								&&org.zaldeno.hermes.util.PremiumSkus.isPurchaseValid(org.zaldeno.hermes.util.PremiumSkus.intermediateSku.getSku())
								||org.zaldeno.hermes.util.PremiumSkus.isPurchaseValid(org.zaldeno.hermes.util.PremiumSkus.premiumSku.getSku());
		if(org.zaldeno.hermes.util.PremiumSkus.isAnnualSubSku(sku.getSku())&&hasAllDefaultPacks){
			org.zaldeno.evillage.NotificationUtils.showToast(findViewById(R.id.linToastContainer), (TextView)findViewById(R.id.textToast), this.getString(org.zaldeno.evillage.R.string.already_accessable), 1000);
			return;
		}
		// Non-pack SKUs always proceed; premium and the four default packs proceed only until full
		// access exists. Buying intermediate while premium is owned shows the already-accessible
		// toast instead.
		if(!(sku.getSku().equalsIgnoreCase(org.zaldeno.hermes.util.PremiumSkus.premiumSku.getSku())
		||sku.getSku().equalsIgnoreCase(org.zaldeno.hermes.util.PremiumSkus.elementarySku.getSku())
		||sku.getSku().equalsIgnoreCase(org.zaldeno.hermes.util.PremiumSkus.intermediateSku.getSku())
		||sku.getSku().equalsIgnoreCase(org.zaldeno.hermes.util.PremiumSkus.advancedSku.getSku())
		||sku.getSku().equalsIgnoreCase(org.zaldeno.hermes.util.PremiumSkus.originalSku.getSku()))||!hasAllDefaultPacks){//this is either not a pack or the default packs are not all bought
		try {
			if(TextUtils.isEmpty(SyncClient.ConfigHolder.getConfig().getActivationPageMsg())){
				billingHelper.launchPurchaseFlow(this, sku.getSku(), 10001, purchaseListener, getPayload());
			}else{
				DialogHelper.showConfirmDialog(this, null, SyncClient.ConfigHolder.getConfig().getActivationPageMsg(), getString(R.string.continue_), getString(R.string.cancel), new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							billingHelper.launchPurchaseFlow(InAppActivity.this, sku.getSku(), 10001, purchaseListener, getPayload());
						} catch (Exception e) {
							e.printStackTrace();
							handlePurchaseError(e);
						}
					}
				}, null);
			}

		} catch (Throwable t) {
			t.printStackTrace();
			handlePurchaseError(t);
		}}else{
			org.zaldeno.evillage.NotificationUtils.showToast(findViewById(R.id.linToastContainer), (TextView)findViewById(R.id.textToast), this.getString(org.zaldeno.evillage.R.string.already_accessable), 1000);
		}
	}

	/**
	 * Notifies the app-level billing failure handling, shows the exception message, and reports to
	 * SyncClient only within 5 * 60 * 1000 = 300,000 ms of first launch.
	 */
	private void handlePurchaseError(Throwable t){
		App.handleBillingFailure();
		DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.error_launcing_purchase_flow)+"\r\n"+t.getMessage());
		if(AppUtils.millisSinceFirstLaunch()<5 * 60 * 1000)
			SyncClient.reportException(new ImpException3("purchase launch failed", t));
	}

	public static void showActivationPrompt(final Context context,
			String msg) {
		// Opens this activity without a transition only through the dismiss-slot listener; the
		// cancel slot is null, so the other choice only closes the dialog.
		DialogHelper.showConfirmDialog(context, null, msg, context.getString(R.string.activate), context.getString(R.string.cancel), new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent intent = new Intent(context, InAppActivity.class);
				AppUtils.startActivityNoTransition(context, intent, (View) null);
			}
		}, null);
		
	}

	/**
	 * The series extra is attached only when non-null. startActivityForResult is used only for a
	 * positive request code from an Activity; a code of 0 or a non-Activity context falls back to
	 * a plain startActivity.
	 */
	public static void start2(Context context, int requestCode,
			TranscriptSeries elementarySeries) {
		Intent intent = new Intent(context,InAppActivity.class);
		if(elementarySeries!=null)
			intent.putExtra("series", elementarySeries);
		if(requestCode>0&&(context instanceof Activity))
			((Activity)context).startActivityForResult(intent, requestCode);
		else
			context.startActivity(intent);
	}

	@Override
	public void onItemSelected(Object item, Dialog dialog, int itemPosition) {
		final Sku sku = (Sku) item;
		// A null item re-queries purchases, position 0 starts the purchase, and any other position
		// goes through the hint dialog before re-querying.
		if(sku==null){
			 refreshPurchases2();
		}
		else if(itemPosition==0){
			startPurchase(sku);
		}
		else{
			showPurchaseHintDialog();
		}
	}

	
	/**
	 * Every purchase launch passes this same fixed payload string.
	 */
	private String getPayload() {
		return "payload";
	}

}
