/*
 * Loads a set of promoted apps through a Loader and shows one of them in a modal dialog with its
 * image, name, description and a store link, at most once per calendar day unless the loader is in
 * debug mode. All state lives in static fields, so preLoadAds must run first: it sets mContext,
 * display, tracker and loader, which the show, precache and refresh paths read. The last show day
 * is kept as a "yyyy-MM-dd" string under "LastDayAd" in Loader.prefs; saveLastDayAd writes it
 * after a successful show and isAlreadyShowedToday compares against it. finish sets a pause flag
 * that stops new dialogs and dismisses the tracked one.
 */
package com.jalvazo.houseads;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrossPromote {
	static final String LOG_TAG = "com.telbeno.houseads.CrossPromote"; 
	  
	// Dialogs
	private static Dialog dialog = null;
	/**
	 * View references taken from the most recently built dialog by showModal and filled in by
	 * refreshModalAd; building a new dialog replaces them.
	 */
	private static TextView tvFree;
	private static TextView tvDescription;
	private static TextView txtName;
	private static TextView txtTitle;
	private static Button btnDownload;
	private static ImageButton btnPrev;
	private static ImageButton btnNext;
	/**
	 * Context from preLoadAds, used to look up layouts, ids and drawables by name through
	 * getIdentifier.
	 */
	private static Context mContext;
	static ImageView imgImage;

	// Screen metrics
	static DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Kept so showModal can re-read the metrics at show time instead of relying on the values
	 * taken at load time.
	 */
	private static Display display;

	// Events
	private static PreLoadAdsEventsCallback preLoadAdsEventsCallback;

	// Google Analytics
	private static Tracker tracker = null;

	/**
	 * Set by finish and cleared by preLoadAds; while true, showModal and showAppWall return false
	 * without building a dialog.
	 */
	private static boolean appInPause = false;

	// Remote file types
	static int REMOTE_FILE_TYPE_JSON = 0;
	/**
	 * Type codes passed to loader.downloadFile; every per-app ".jpg" download here uses the image
	 * type.
	 */
	static int REMOTE_FILE_TYPE_IMAGE = 1;
	static int REMOTE_FILE_TYPE_ICON = 2;
	
	static int tier1;
	static int tier2;
	static int tier3;

	/**
	 * Appended to the screen name sent by sendGoogleAnalyticsView, e.g. "com.some.app (SDK 1.6)".
	 */
	private static String SDK_VERSION = "1.6";

	// Additional data
	static Loader loader;

	// Init all ads
	public static void preLoadAds(Context context, String[] jsonUrls, boolean debugMode, PreLoadAdsEventsCallback callback) {
		// Captures the screen metrics at load time; showModal reads them again before sizing the
		// image.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		
		mContext = context;
		// The "&sc" start value is set on the tracker for later hits, and finish sets "end".
		tracker = GoogleAnalytics.getInstance(context).getTracker("UA-XXXXXXXX-X");
		// Session control: start
		if (tracker != null) tracker.set("&sc", "start");
		preLoadAdsEventsCallback = callback;
		// Clears the pause from an earlier finish so dialogs can be shown again after a reload.
		appInPause = false;
		// Each call replaces any earlier loader, and the caller's callback is passed straight
		// through so load success or failure reaches it.
		loader = new Loader(context, jsonUrls, debugMode, preLoadAdsEventsCallback);
		loader.start();
	}
	
	// Reset last day ad showing
	public static void resetLastDayAd() {
		// If the preferences are not created yet there is nothing to remove; once the key is gone,
		// isAlreadyShowedToday compares today against "" and returns false.
		if (Loader.prefs != null) {
			 SharedPreferences.Editor editor = Loader.prefs.edit();
	         editor.remove("LastDayAd");
	         editor.commit();
		}		
	}

	// GA tracking
	static void sendGoogleAnalyticsView(String sourcePackageName, String targetPackageName, String action) {
		// Sends two hits: an app view whose screen name is the host package plus SDK version, then
		// an event using the target package as category, the given action, and the loader's
		// installed apps as label.
		tracker.send(
			MapBuilder.createAppView()
			.set("&cd", sourcePackageName + " (SDK " + SDK_VERSION + ")")
		.build());
		
		// Stays empty when no loader exists, so the event is still sent with a blank label.
		String installedApps = "";
		if (loader != null) installedApps = loader.getInstalledApps();
		tracker.send(
			MapBuilder.createEvent(targetPackageName, action, installedApps, null)
		.build());
	}

	// ================================================================================================================
	// Getters / Setters
	// ================================================================================================================

	// Get the current ads loaded
	public static boolean areAdsLoaded() {
		// False until a loader exists and has set adsLoaded.
		return (loader != null) ? loader.adsLoaded : false;
	}
	
	// Is add available?
	public static boolean isAdAvailable() {
		// True only when a loader exists and its orderedAds list is non-null and non-empty;
		// adsLoaded is not checked here.
		boolean retVal;
		
		if (loader != null) {
			if (loader.orderedAds != null) {
				retVal = (loader.orderedAds.size() > 0);
			} else {
				retVal = false;
			}
		}
		else {
			retVal = false;
		}
		
		return retVal;
	}
	
	// Show the modal to the user, once a day unless in debug mode
	public static boolean showAd(Activity activity, ShowAdEventsCallback callback) {
		boolean retVal = false;
		  
		// Every condition must hold: loader set, activity given, ads loaded, and either not shown
		// today or debug mode. Example: debug off and "LastDayAd" equal to today gives false with
		// no dialog and no date change.
		if (loader != null)
			if (activity != null)
				if (loader.adsLoaded)
					if (!CrossPromote.isAlreadyShowedToday() || loader.isDebugMode()) {
						retVal = showModal(activity, callback);
					}

		// The date is saved only after a successful show, so a failed attempt leaves the day's
		// show available.
		if (retVal) saveLastDayAd();

		return retVal;
	}
	
	// Shows the AppWall of the ads
	@SuppressWarnings("unused")
	private static boolean showAppWall(Activity activity, final ShowAdEventsCallback callback) {
		// Builds a full-screen dialog listing all ordered ads through AdsAdapter; each failed
		// guard in the nested checks falls through to false.
		boolean retVal;
				
		if (!appInPause) {
			if (loader != null) {
				if (activity != null) {
					if (loader.orderedAds != null) {
						if (loader.orderedAds.size() > 0) {
							dialog = new Dialog(activity, android.R.style.Theme_Light );					
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							int id = mContext.getResources().getIdentifier("appwall", "layout", mContext.getPackageName());
							dialog.setContentView(id);
							
					    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					    		@Override
					    	    public boolean onKey(DialogInterface dialog,    int keyCode, KeyEvent event) {
					    			// Back dismisses and reports a close; returning true consumes
					    			// every key, so other keys do nothing while the dialog is up.
					    			if (keyCode== KeyEvent.KEYCODE_BACK) {
					    				if (dialog != null) try { dialog.dismiss(); } catch (Exception e) {}
					    				if (callback != null) callback.closeClicked();
					    			}
					    			return true;
					    		}
					    	});
					    	
							LabelContainer label = loader.getLabel();
							
							id = mContext.getResources().getIdentifier("txtTitle", "id", mContext.getPackageName());
							txtTitle = (TextView) dialog.findViewById(id);
							txtTitle.setText(label.freeAppsAndGames);
							
					    	id = mContext.getResources().getIdentifier("btnClose", "id", mContext.getPackageName());
							ImageView btnClose = (ImageView) dialog.findViewById(id);
							btnClose.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
						    		try { if (dialog != null) dialog.dismiss(); } catch (Exception e) {}
						    		if (callback != null) callback.closeClicked();
								}
							});
				    	
							id = mContext.getResources().getIdentifier("lstAds", "id", mContext.getPackageName());
							ListView lstAds = (ListView) dialog.findViewById(id);
							AdsAdapter adapter = new AdsAdapter(activity, callback, loader);
							lstAds.setAdapter(adapter);
			    	        						    	
					    	try {
					    		dialog.show();

					    		// The analytics event names the first ordered ad as the target,
					    		// whichever ad the user looks at.
					    		AdContainer ad = loader.orderedAds.get(0);
					    		sendGoogleAnalyticsView(activity.getApplicationContext().getPackageName(), ad.packageName, "Show AppWall");
					    		
							    retVal = true;
					    	} catch (Exception e) {
					    		retVal = false;
					    	}					
						}
						else {
							retVal = false;
						}
					}
					else {
						retVal = false;
					}
				}
				else {
					retVal = false;
				}
			}
			else {
				retVal = false;
			}
		}
		else {
			retVal = false;
		}
				
	    return retVal;		
	}
	
	// Whether the given file name resolves directly inside the app files directory
	private static boolean isInsideFilesDir(Context context, String name) {
		// Canonicalizes both paths and requires the file's parent to be exactly the files
		// directory. Example: "com.a.b.jpg" gives parent equal to base and true; "sub/x.jpg" gives
		// parent base/sub and false. An IOException while resolving gives false.
		try {
			File base = context.getFilesDir().getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			return base.equals(file.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	// Get today result in Ymd format
	private static String getTodayStr() {
		// Locale.US keeps ASCII digits whatever the device locale, so the stored and current
		// strings stay comparable.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    	return sdf.format(new Date());
	}
	
	// Save last day ad showing
	private static void saveLastDayAd() {
		if (Loader.prefs != null) {
			String strToday = getTodayStr();
			 SharedPreferences.Editor editor = Loader.prefs.edit();
	         editor.putString("LastDayAd", strToday);
	         editor.commit();
		}
	}

	// If ad already shown today
	public static boolean isAlreadyShowedToday() {
		boolean retVal = false;
		
		if (Loader.prefs != null) {						
			String strToday = getTodayStr();
			String lastDayAd = Loader.prefs.getString("LastDayAd", "");			
			// Plain string equality; a missing key reads as "" and so never matches today.
			retVal = (strToday.compareTo(lastDayAd) == 0);			
		}
		
		return retVal;
	}	
	
	// Precache ad at given index
	public static void precacheIndexAd(final Activity activity, int index, final PreLoadAdsEventsCallback callback) { 
		// Needs preLoadAds to have set loader and index to be inside orderedAds, or get throws. A
		// null entry triggers no callback at all. An existing file reports adsLoaded at once on
		// the caller's thread.
		final AdContainer ad = loader.orderedAds.get(index);
		if (ad != null && !isInsideFilesDir(activity, ad.packageName + ".jpg")) {
			callback.loadingFailed();
		}
		else if (ad != null) {
			File file = new File(activity.getFilesDir(), ad.packageName +".jpg");				
			if (file.exists()) {
				callback.adsLoaded();
			}
			else {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {								
						// The callback runs on this worker thread, not the UI thread.
						if (loader.downloadFile(REMOTE_FILE_TYPE_IMAGE, ad.packageName + ".jpg", ad.packageName +".jpg")) callback.adsLoaded();
						else callback.loadingFailed();
					}
				});
				thread.start();
			}			
		}			
	}
	
	// Shows modal to the user ( Description, with image, and Download/Close buttons)
	private static boolean showModal(Activity activity, final ShowAdEventsCallback callback) {
		// Builds the single-ad modal, sizes its image, loads the first ad into it and shows it;
		// returns true only if show and the analytics send complete without throwing.
		boolean retVal;
				
		if (!appInPause) {
			if (loader != null) {
				if (activity != null) {
					if (loader.orderedAds != null) {
						if (loader.orderedAds.size() > 0) {
																	
							dialog = new Dialog(activity, android.R.style.Theme_Light_Panel);		
							int modalID = mContext.getResources().getIdentifier("modal", "layout", mContext.getPackageName());
						 	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog .setContentView(modalID);
					    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					    	    @Override
					    	    public boolean onKey(DialogInterface dialog,    int keyCode, KeyEvent event) {
					    	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
					    	    		if (dialog != null) try { dialog.dismiss(); } catch (Exception e) {}
					    	    		if (callback != null) callback.closeClicked();
					    	    	}
					    	    	return true;
					    	    } // onKey
					    	});
							
							int txtNameID = mContext.getResources().getIdentifier("txtName", "id", mContext.getPackageName());
							txtName = (TextView) dialog.findViewById(txtNameID);
							
						    int btnCloseID = mContext.getResources().getIdentifier("btnClose", "id", mContext.getPackageName());
							ImageView btnClose = (ImageView) dialog.findViewById(btnCloseID);
							btnClose.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
						    		try { if (dialog != null) dialog.dismiss(); } catch (Exception e) {}
						    		if (callback != null) callback.closeClicked();
								}
							});
							
							int id = mContext.getResources().getIdentifier("txtFree", "id", mContext.getPackageName());
							tvFree = (TextView) dialog.findViewById(id);
							
							id = mContext.getResources().getIdentifier("txtDescription", "id", mContext.getPackageName());
							tvDescription = (TextView) dialog.findViewById(id);
						  
							id = mContext.getResources().getIdentifier("imgImage", "id", mContext.getPackageName());
							imgImage  = (ImageView) dialog.findViewById(id);
							
							// Resize
							display.getMetrics(metrics); // the screen may have turned since preLoadAds
							// The image box keeps a 700:450 ratio. Landscape: heightPixels 720 at
							// density 2 gives 720-300=420 high and 420/450*700=653 wide. Portrait:
							// widthPixels 720 at density 2 gives 660 wide and 660/700*450=424
							// high.
							int width;
							int height;
							if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								height = (int) (metrics.heightPixels - 150 * metrics.density);
								width = (int) (((float)height / 450) * 700);								
							}
							else {
								width = (int) (metrics.widthPixels - 30 * metrics.density);
								height = (int) (((float)width / 700) * 450);								
							}
																					
							LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(width, height);
							// 10dp top and side margins, converted with the screen density.
							paramsImage.topMargin = (int) (10*metrics.density);
							paramsImage.leftMargin = (int) (10*metrics.density);
							paramsImage.rightMargin = (int) (10*metrics.density);							
							imgImage.setLayoutParams(paramsImage);
							
							// The modal always opens on the first ad; refreshModalAd reads
							// loader.indexAd to pick the ad.
							loader.indexAd = 0;
							refreshModalAd(activity, callback);
							
						  	// Display
							try {
								dialog.show();
								
								AdContainer ad = loader.orderedAds.get(0);
								// Like the app wall, reports the first ordered ad as the target.
								sendGoogleAnalyticsView(activity.getApplicationContext().getPackageName(), ad.packageName, "Show Modal");
								
								retVal = true;
							} catch (Exception e) {
								retVal = false;
							}				
						}
						else {
							retVal = false;
						}
					}
					else {
						retVal = false;
					}
				}
				else {
					retVal = false;
				}
			}
			else {
				retVal = false;
			}
		}		
		else {
			retVal = false;
		}
		
		return retVal;
	} // showModal

	// Call for Google Play to download the given ad
	static void callActionDownload(Activity activity, final AdContainer ad, boolean isModal) {


		String strModalOrAppWall;
		// Goes into utm_content of the referrer so the two entry points can be told apart.
		if (isModal) strModalOrAppWall = "Modal"; else strModalOrAppWall = "AppWall";
		
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    // NEW_TASK lets the store open as its own task.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // The referrer is URL-encoded and decodes to
	    // utm_source=CrossPromoting&utm_medium=referral&utm_content=Modal or
	    // AppWall&utm_campaign=host package.
	    intent.setData( Uri.parse( "market://details?id=" + ad.packageName + "&referrer=utm_source%3DCrossPromoting%26utm_medium%3Dreferral%26utm_content%3D"+ strModalOrAppWall + "%26utm_campaign%3D" + activity.getApplicationContext().getPackageName()));
	    try {
	        activity.startActivity(intent);
	    } catch(ActivityNotFoundException e) {
		    // Falls back to the web store page when no app handles market URIs; if that also fails
		    // nothing opens, but the dialog is still dismissed below.
		    intent.setData( Uri.parse( "https://play.google.com/store/apps/details?id=" + ad.packageName + "&referrer=utm_source%3DCrossPromoting%26utm_medium%3Dreferral%26utm_content%3D"+ strModalOrAppWall + "%26utm_campaign%3D" + activity.getApplicationContext().getPackageName()));
			try { activity.startActivity(intent); } catch (ActivityNotFoundException e2) {}
	    }		

	    // Close the dialog
    	try { if (dialog != null) dialog.dismiss(); } catch (Exception e) {}		
	}
	
	// Refresh ad information/graphics by given AdContainer
	@SuppressWarnings("deprecation")
	private static void refreshModalAd(final Activity activity, final ShowAdEventsCallback callback) {
		
		// Reads the ad at loader.indexAd and writes into the views showModal found, so it must run
		// after those views are set; a null ad or null description leaves the views unchanged.
		final AdContainer ad = loader.orderedAds.get(loader.indexAd);
		if (ad != null) {

			AdDescriptionContainer adDescription = Loader.getAdDescription(ad);
			if (adDescription != null) {
				txtName.setText(adDescription.name);
				tvDescription.setText(adDescription.description);
				
				// Update Labels in correct language
				LabelContainer label;
				// Uses the device language's labels when present, else the "en" entry.
				if (loader.labels.containsKey(Locale.getDefault().getLanguage())) label = loader.labels.get(Locale.getDefault().getLanguage());
				else label = loader.labels.get("en");								
				tvFree.setText(label.free);
											
				// Opens the store, notifies the caller and sends a "Download (Modal)" event; it is
				// attached to the image only in the branches below that set it.
				final View.OnClickListener  downloadListener = new View.OnClickListener () {
					@Override
					public void onClick(View v) {
						callActionDownload(activity, ad, true);
						if (callback != null) callback.downloadClicked();
						
						sendGoogleAnalyticsView(activity.getApplicationContext().getPackageName(), ad.packageName, "Download (Modal)");
					}
				};		
				
				// Image
				File file = new File(activity.getFilesDir(), ad.packageName +".jpg");				
				// The loading drawable is shown first, centered inside, until a real image
				// replaces it.
				imgImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				int id = mContext.getResources().getIdentifier("loading", "drawable", mContext.getPackageName());
				imgImage.setImageResource(id);
				// A name that would resolve outside the files directory is never read; the loading
				// image stays but is still clickable.
				if (!isInsideFilesDir(activity, ad.packageName + ".jpg")) {
					imgImage.setOnClickListener(downloadListener);
				}
				else if (file.exists()) {
					// Clears any animation left from an earlier load before showing the cached
					// file.
					imgImage.setAnimation(null);
					imgImage.setImageURI(Uri.fromFile(file));
					imgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgImage.setOnClickListener(downloadListener);
				}
				else {				
					int loadingAnimationID =  mContext.getResources().getIdentifier("loading_animation", "drawable", mContext.getPackageName());
					Animation loading_animation = AnimationUtils.loadAnimation(mContext.getApplicationContext(), loadingAnimationID);
					imgImage.startAnimation(loading_animation);					 				
					// Downloads off the UI thread and posts the view changes back with
					// runOnUiThread. If the file is still absent afterwards, the animation stops,
					// the loading image stays and no click listener is set.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {								
							loader.downloadFile(REMOTE_FILE_TYPE_IMAGE, ad.packageName + ".jpg", ad.packageName +".jpg");
							final File file = new File(activity.getFilesDir(), ad.packageName +".jpg");
							activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									imgImage.setAnimation(null);
									if (file.exists()) {
										imgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
										imgImage.setImageURI(Uri.fromFile(file));
										imgImage.setOnClickListener(downloadListener);
									}							
								}
							});
						}
					});
					thread.start();
				}							
			}
		}
	}

	/**
	 * Marks the app as paused so no new dialog opens, dismisses the current one and ends the
	 * analytics session.
	 */
	public static void finish() {
		// Close all opened windows
		appInPause = true;
		
		try { if (dialog != null) dialog.dismiss(); } catch (Exception e) {}
		// Session control: end
		if (tracker != null) tracker.set("&sc", "end");
	}

} // class
