/*
 * Builds one list row per promoted app in the loader's orderedAds list. Each row gets an icon, the
 * localized name and description, and the free and download labels, with every layout and view id
 * resolved by name. A missing icon is downloaded on a worker thread and then shown from the UI
 * thread. The download button starts the download action, notifies the optional callback and logs
 * an analytics event.
 */
package com.jalvazo.houseads;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class AdsAdapter extends ArrayAdapter<AdContainer> {

	private final Activity context;
	private final Loader loader;
	private final ArrayList<AdContainer> orderedAds;
	private final ShowAdEventsCallback callback;
	

	public AdsAdapter(Activity context, ShowAdEventsCallback callback, Loader loader) {
		// The row layout id is resolved by name at runtime from the host app's package, and the
		// adapter is backed by the loader's own list.
		super(context, context.getResources().getIdentifier("single_row", "layout", context.getPackageName()), loader.orderedAds);
		this.context = context;
		this.callback = callback;
		this.loader = loader;
		this.orderedAds = loader.orderedAds;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		final AdContainer ad = orderedAds.get(position);
		// Stays null when the ad or its description is missing, and that null is what getView
		// returns.
		View rowView = null;
		if (ad != null) {
			AdDescriptionContainer adDescription = Loader.getAdDescription(ad);
			if (adDescription != null) {

				//inflating layout
				LayoutInflater inflater = context.getLayoutInflater();
				int id = context.getResources().getIdentifier("single_row", "layout", context.getPackageName());
				// A fresh row is inflated on every call; the view passed in is not reused.
				rowView = inflater.inflate(id, null, true);

				//set icon
				id = context.getResources().getIdentifier("imgIcon", "id", context.getPackageName());
				final ImageView imgIcon = (ImageView) rowView.findViewById(id);
				imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Cached icon path, e.g. package com.example.app gives com.example.app_icon.png in
				// the app's files directory.
				File file = new File(context.getFilesDir(), ad.packageName + "_icon.png");
				// The loading placeholder is shown with CENTER_INSIDE; FIT_CENTER is set again
				// only when a real icon replaces it.
				imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				int loadingID = context.getResources().getIdentifier("loading", "drawable", context.getPackageName());
				imgIcon.setImageResource(loadingID);
				if (file.exists()) {
					imgIcon.setImageURI(Uri.fromFile(file));
					imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					int loadingAnimationID = context.getResources().getIdentifier("loading_animation", "drawable", context.getPackageName());
					final Animation loading_animation = AnimationUtils.loadAnimation(context.getApplicationContext(), loadingAnimationID);
					imgIcon.startAnimation(loading_animation);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Fetches the remote file com.example.app.png into the local name
							// com.example.app_icon.png, blocking this worker thread rather than
							// the UI.
							CrossPromote.loader.downloadFile(CrossPromote.REMOTE_FILE_TYPE_ICON, ad.packageName + ".png", ad.packageName + "_icon.png");
							final File file = new File(context.getFilesDir(), ad.packageName + "_icon.png");
							// Views may only change on the UI thread.
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imgIcon.setAnimation(null);
									// If the download failed the file is absent and the
									// placeholder stays, though its animation has been cleared.
									if (file.exists()) {
										imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
										imgIcon.setImageURI(Uri.fromFile(file));
									}
								}
							});
						}
					}).start();
				}

				//set name
				id = context.getResources().getIdentifier("txtName", "id", context.getPackageName());
				TextView txtName = (TextView) rowView.findViewById(id);
				txtName.setText(adDescription.name);

				//set description
				id = context.getResources().getIdentifier("txtDescription", "id", context.getPackageName());
				TextView txtDescription = (TextView) rowView.findViewById(id);
				txtDescription.setText(adDescription.description);

				//set "free" label
				id = context.getResources().getIdentifier("txtFree", "id", context.getPackageName());
				TextView txtFree = (TextView) rowView.findViewById(id);
				LabelContainer label = loader.getLabel();
				txtFree.setText(label.free);

				//button click
				id = context.getResources().getIdentifier("btnDownload", "id", context.getPackageName());
				Button btnDownload = (Button) rowView.findViewById(id);
				btnDownload.setText(label.download);
				btnDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Order: the download action runs first, then the callback, then the
						// analytics event tagged with the host and promoted package names.
						CrossPromote.callActionDownload(context, ad, false);
						if (callback != null) {
							callback.downloadClicked();
						}
						CrossPromote.sendGoogleAnalyticsView(context.getApplicationContext().getPackageName(), ad.packageName, "Download (AppWall)");
					}
				});
			}
		}
		return rowView;
	}
}
