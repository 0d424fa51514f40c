/*
 * Loads house-ad data on a background thread and orders the ads for display. On the first load it
 * reads a cached ads.json from internal storage, or downloads it from one of the base URLs tried
 * in random order. It then parses the tier percentages, localized labels and the ads that fit the
 * screen and SDK level. It draws a weighted random order of the ads whose apps are not installed
 * and reports through PreLoadAdsEventsCallback. If the cache was used, the JSON is fetched again
 * afterwards for the next load. Static CrossPromote fields (tier1-3, metrics, loader) and the
 * "Preferences" store are shared state.
 */
package com.jalvazo.houseads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loader extends Thread {
	/**
	 * Serves as both the local file name and the remote file name under each base URL.
	 */
	private static String ADS_JSON_FILENAME = "ads.json";

	/**
	 * Static, so the URLs from the most recently constructed Loader apply to every instance.
	 */
	private static String[] mBaseUrls;

	/**
	 * Static copy of the first-run flag, read once per construction before the stored flag is
	 * cleared.
	 */
	private static boolean isFirstRun;

	static SharedPreferences prefs;

	/**
	 * Keyed by language code; a later label with the same language replaces an earlier one.
	 */
	public Hashtable<String, LabelContainer> labels;

	/**
	 * Holds only ads whose size and SDK requirements the device meets; installed apps are filtered
	 * later.
	 */
	public ArrayList<AdContainer> ads;

	public ArrayList<AdContainer> orderedAds;
	public int indexAd;

	public Random random;
	boolean adsLoaded;
	/**
	 * Volatile because another thread may clear it through setLoadingEnabled to stop a copy in
	 * progress.
	 */
	private volatile boolean isLoadingEnabled = true;
	private Context context;

	private boolean mDebugMode;
	private PreLoadAdsEventsCallback preloadAdsEventsCallback;

	public Loader(Context context, String[] baseUrls, boolean debugMode,
			PreLoadAdsEventsCallback preloadAdsEventsCallback) {
		this.context = context;
		this.preloadAdsEventsCallback = preloadAdsEventsCallback;

		this.random = new Random();

		Loader.prefs = this.context.getSharedPreferences("Preferences",
				Context.MODE_PRIVATE);
		mBaseUrls = baseUrls;
		mDebugMode = debugMode;

		// Reading and then writing false means only the first construction after install sees
		// true. That run reports loadingFailed unless debug mode is on.
		isFirstRun = prefs.getBoolean("isFirstRun", true);

		Log.d("HouseAds", "isFirstRun = " + isFirstRun);
		Editor editor = prefs.edit();
		editor.putBoolean("isFirstRun", false);
		editor.commit();
	}

	/**
	 * Reads the labels of CrossPromote.loader, not this instance, and falls back to "en". Returns
	 * null if neither language is present.
	 */
	LabelContainer getLabel() {
		LabelContainer label;
		if (CrossPromote.loader.labels.containsKey(Locale.getDefault()
				.getLanguage())) {
			label = CrossPromote.loader.labels.get(Locale.getDefault()
					.getLanguage());
		} else {
			label = CrossPromote.loader.labels.get("en");
		}
		return label;
	}

	/**
	 * The loop does not break, so the last matching description wins; e.g. [en, es, en] with
	 * language en returns the third. Without a match the first is used, and null results when the
	 * list is null or empty.
	 */
	static AdDescriptionContainer getAdDescription(AdContainer ad) {
		AdDescriptionContainer retVal = null;

		String language = Locale.getDefault().getLanguage();
		if (ad.descriptions != null) {
			for (int i = 0; i < ad.descriptions.size(); i++) {
				AdDescriptionContainer descr = ad.descriptions.get(i);
				if (descr.language.compareTo(language) == 0) {
					retVal = descr;
				}
			}

			if (retVal == null) {
				if (ad.descriptions.size() > 0) {
					retVal = ad.descriptions.get(0);
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the Content-Length header value, which is -1 when the server sends none, or 0 on any
	 * exception. setFollowRedirects is static and affects every HttpURLConnection in the process.
	 */
	public static long getRemoteFileSize(String url) {
		long size = 0;
		HttpURLConnection.setFollowRedirects(true);
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url)
					.openConnection();
			con.connect();
			size = con.getContentLength();
			con.disconnect();
		} catch (Exception e) {
		}
		return size;
	}

	/**
	 * Builds a weighted shuffle by drawing one ad at a time without replacement until no
	 * uninstalled ad remains. Example: tiers 50/30/10 give ends 50, 80 and 90. A roll of 0-49
	 * picks tier 1, 50-79 tier 2, 80-89 tier 3 and 90-99 tier 4.
	 */
	private void fillOrderedAds() {
		orderedAds = new ArrayList<AdContainer>();
		AdContainer ad = null;

		ArrayList<AdContainer> availableAds = getAvailableAds();
		int end1 = CrossPromote.tier1;
		int end2 = end1 + CrossPromote.tier2;
		int end3 = end2 + CrossPromote.tier3;
		while (availableAds.size() > 0) {
			// A roll reaches only the tiers whose range overlaps 0-99. If none of those has ads
			// left, the next ad is drawn from all the remaining ones.
			if (!((end1 > 0 && getAdsInTier(availableAds, 1).size() > 0)
					|| (end1 < end2 && end1 < 100 && getAdsInTier(availableAds, 2).size() > 0)
					|| (end2 < end3 && end2 < 100 && getAdsInTier(availableAds, 3).size() > 0)
					|| (end3 < 100 && getAdsInTier(availableAds, 4).size() > 0))) {
				ad = availableAds.get(this.random.nextInt(availableAds.size()));
			}
			// Re-rolls whenever the rolled tier has no ads left. The guard above ensures some
			// reachable tier is non-empty, so this loop ends.
			while (ad == null) {
				int roll = this.random.nextInt(100);
				if (roll < CrossPromote.tier1) {
					ArrayList<AdContainer> adsTier1 = getAdsInTier(
							availableAds, 1);
					if (adsTier1.size() > 0) {
						int index = this.random.nextInt(adsTier1.size());
						ad = adsTier1.get(index);
					}
				} else if (roll >= CrossPromote.tier1
						&& roll < (CrossPromote.tier1 + CrossPromote.tier2)) {
					ArrayList<AdContainer> adsTier2 = getAdsInTier(
							availableAds, 2);
					if (adsTier2.size() > 0) {
						int index = this.random.nextInt(adsTier2.size());
						ad = adsTier2.get(index);
					}
				} else if (roll >= (CrossPromote.tier1 + CrossPromote.tier2)
						&& roll < (CrossPromote.tier1 + CrossPromote.tier2 + CrossPromote.tier3)) {
					ArrayList<AdContainer> adsTier3 = getAdsInTier(
							availableAds, 3);
					if (adsTier3.size() > 0) {
						int index = this.random.nextInt(adsTier3.size());
						ad = adsTier3.get(index);
					}
				} else {
					if (roll >= (CrossPromote.tier1 + CrossPromote.tier2 + CrossPromote.tier3)) {
						ArrayList<AdContainer> adsNoTier = getAdsInTier(
								availableAds, 4);
						if (adsNoTier.size() > 0) {
							int index = this.random.nextInt(adsNoTier.size());
							ad = adsNoTier.get(index);
						}
					}
				}
			}
			orderedAds.add(ad);
			availableAds.remove(ad);
			ad = null;
		}
	}

	private boolean isAppInstalled(String packageName) {
		boolean retVal = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for a package that is absent, leaving
			// the result false.
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			if (info != null) {
				retVal = true;
			}
		} catch (NameNotFoundException exc) {
		}
		return retVal;
	}

	// Tiers 1-3 cover ads up to 10, 20 and 30 days old; tier 4 the older ones
	private ArrayList<AdContainer> getAdsInTier(ArrayList<AdContainer> ads,
			int tier) {
		ArrayList<AdContainer> retVal = new ArrayList<AdContainer>();
		for (int i = 0; i < ads.size(); i++) {
			AdContainer ad = ads.get(i);
			// Age is measured from now on each call, so an ad moves to older tiers over time. An
			// ad dated 15 days ago is in tier 2, and a future date gives zero or negative days,
			// which is tier 1.
			long days = getDaysFromDate(ad.date);
			if ((tier == 1 && days <= 10)
					|| (tier == 2 && days > 10 && days <= 20)
					|| (tier == 3 && days > 20 && days <= 30)
					|| (tier == 4 && days > 30)) {
				retVal.add(ad);
			}
		}
		return retVal;
	}

	private long getDaysFromDate(Date date) {
		Date today = new Date();

		// Integer division truncates, so 36 hours gives 1 day.
		long diff = (today.getTime() - date.getTime()) / 1000;
		return diff / 60 / 60 / 24;
	}

	private ArrayList<AdContainer> getAvailableAds() {
		ArrayList<AdContainer> retVal = new ArrayList<AdContainer>();
		if (ads != null) {
			for (int i = 0; i < ads.size(); i++) {
				AdContainer ad = ads.get(i);
				if (!isAppInstalled(ad.packageName)) {
					retVal.add(ad);
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the shortCodes of installed advertised apps joined by commas, such as "a,b". Returns
	 * an empty string when none are installed or ads is null.
	 */
	String getInstalledApps() {
		StringBuilder sb = new StringBuilder();
		if (ads != null) {
			for (int i = 0; i < ads.size(); i++) {
				AdContainer ad = ads.get(i);
				if (isAppInstalled(ad.packageName)) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(ad.shortCode);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void run() {
		// A later call with adsLoaded already true skips all file work and only reshuffles the
		// parsed ads.
		if (!adsLoaded) {
			boolean filesOk = false;
			boolean jsonDownloaded = false;

			File file = new File(context.getFilesDir(), ADS_JSON_FILENAME);
			if (file.exists()) {
				filesOk = true;
				// A cached file is shown at once, and jsonDownloaded stays false so a fresh copy
				// is fetched after the callback.
				jsonDownloaded = false;
			} else {
				filesOk = downloadFile(CrossPromote.REMOTE_FILE_TYPE_JSON,
						ADS_JSON_FILENAME, ADS_JSON_FILENAME);
				if (filesOk) {
					jsonDownloaded = true;
				}
			}
			if (filesOk) {
				String json = getJSONTextFromInternalStorage();
				System.out.println("json: '" + json + "'");
				if (json != null) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd", Locale.US);

						JSONObject root = new JSONObject(json);
						// The tiers are read as percentages of a 0-99 roll; their sum beyond the
						// three is the tier 4 share.
						CrossPromote.tier1 = root.getInt("tier1");
						CrossPromote.tier2 = root.getInt("tier2");
						CrossPromote.tier3 = root.getInt("tier3");

						labels = new Hashtable<String, LabelContainer>();
						JSONArray labelsList = root.getJSONArray("labels");
						for (int i = 0; i < labelsList.length(); i++) {
							JSONObject labelRoot = labelsList.getJSONObject(i);

							LabelContainer label = new LabelContainer();
							label.language = labelRoot.getString("language");
							label.free = labelRoot.getString("free");
							label.download = labelRoot.getString("download");
							label.freeAppsAndGames = labelRoot
									.getString("freeAppsAndGames");

							labels.put(label.language, label);
						}

						ads = new ArrayList<AdContainer>();
						JSONArray adList = root.getJSONArray("ads");
						for (int i = 0; i < adList.length(); i++) {
							JSONObject adRoot = adList.getJSONObject(i);

							AdContainer ad = new AdContainer();
							// An unparseable date throws ParseException, which abandons the whole
							// parse and reports loadingFailed.
							ad.date = sdf.parse(adRoot.getString("date"));
							ad.packageName = adRoot.getString("packageName");
							ad.shortCode = adRoot.getString("shortCode");
							ad.minWidth = adRoot.getInt("minWidth");
							ad.minHeight = adRoot.getInt("minHeight");
							ad.minAndroidVersion = adRoot
									.getInt("minAndroidVersion");

							if (CrossPromote.metrics.widthPixels >= ad.minWidth
									&& CrossPromote.metrics.heightPixels >= ad.minHeight
									&& Build.VERSION.SDK_INT >= ad.minAndroidVersion) {
								// Descriptions are read only for accepted ads, so a rejected ad is
								// never checked for that array.
								ad.descriptions = new ArrayList<AdDescriptionContainer>();

								JSONArray adDescrList = adRoot
										.getJSONArray("descriptions");
								for (int j = 0; j < adDescrList.length(); j++) {
									JSONObject adDescrRoot = adDescrList
											.getJSONObject(j);

									AdDescriptionContainer descr = new AdDescriptionContainer();
									descr.language = adDescrRoot
											.getString("language");
									descr.name = adDescrRoot.getString("name");
									descr.description = adDescrRoot
											.getString("description");

									ad.descriptions.add(descr);
								}

								ads.add(ad);
							}
						}

						adsLoaded = true;
						fillOrderedAds();
						if (ads.size() > 0
								&& preloadAdsEventsCallback != null) {
							// Ads that parsed but are all installed leave orderedAds empty, which
							// also reports a failure.
							if (!isFirstRun || mDebugMode) {
								if (this.orderedAds.size() > 0) {
									this.preloadAdsEventsCallback.adsLoaded();
								} else {
									this.preloadAdsEventsCallback
											.loadingFailed();
								}
							} else {
								this.preloadAdsEventsCallback.loadingFailed();
							}
						} else if (preloadAdsEventsCallback != null) {
							this.preloadAdsEventsCallback.loadingFailed();
						}
						Log.d("CrossPromote", "Ads Loaded!");
					} catch (JSONException e) {
						e.printStackTrace();
						if (preloadAdsEventsCallback != null) {
							preloadAdsEventsCallback.loadingFailed();
						}
					} catch (ParseException e) {
						e.printStackTrace();
						if (preloadAdsEventsCallback != null) {
							preloadAdsEventsCallback.loadingFailed();
						}
					}
				}
			}

			// Download file if not downloaded
			if (!jsonDownloaded) {
				// The result is not used; a refreshed file only takes effect on the next load.
				downloadFile(CrossPromote.REMOTE_FILE_TYPE_JSON,
						ADS_JSON_FILENAME, ADS_JSON_FILENAME);
			}
		} else {
			this.fillOrderedAds();
			if (preloadAdsEventsCallback != null) {
				preloadAdsEventsCallback.adsLoaded();
			}
			Log.d("CrossPromote", "Ads Loaded!");
		}
	}

	/**
	 * Returns true when no local copy exists. Otherwise it compares the size stored at the last
	 * check with the current remote size and stores the remote size before any download. Example:
	 * a stored 4096 against a remote 5120 means changed.
	 */
	private boolean fileHasChanged(String localFilename, String remoteUrl) {
		boolean retVal = true;

		File file = new File(context.getFilesDir(), localFilename);
		if (file.exists()) {
			long localFileSize = prefs.getLong("FileSize_" + localFilename, 0);
			long remoteFileSize = getRemoteFileSize(remoteUrl);

			Editor editor = prefs.edit();
			editor.putLong("FileSize_" + localFilename, remoteFileSize);
			editor.commit();

			if (localFileSize == remoteFileSize) {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Builds a random permutation of 0..max-1 by rejection, marking taken slots with -1; e.g. max
	 * 3 may give [2, 0, 1]. A max of 0 returns an empty list.
	 */
	private ArrayList<Integer> getRandomIndex(int max) {
		ArrayList<Integer> retVal = new ArrayList<Integer>();

		ArrayList<Integer> sourceIndexes = new ArrayList<Integer>();
		for (int i = 0; i < max; i++) {
			sourceIndexes.add(i);
		}

		while (retVal.size() < max) {
			int index = this.random.nextInt(max);
			if (sourceIndexes.get(index) != -1) {
				retVal.add(sourceIndexes.get(index));
				sourceIndexes.set(index, -1);
			}
		}
		return retVal;
	}

	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only networks whose type name is WIFI or MOBILE count as a connection.
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Tries each base URL in random order, with fileType choosing the root, Images or Icons
	 * folder. It stops at the first saved or unchanged file, or on an abort. It returns true only
	 * for those first two; a non-200 status moves on to the next URL.
	 */
	boolean downloadFile(int fileType, String sourceFilename,
			String targetFilename) {
		boolean retVal = false;

		// Resetting here means an earlier setLoadingEnabled(false) only stops a copy already
		// running.
		isLoadingEnabled = true;

		if (haveNetworkConnection()) {
			ArrayList<Integer> indexes = getRandomIndex(mBaseUrls.length);

			for (int i = 0; i < indexes.size(); i++) {
				String remotePath = null;
				if (fileType == CrossPromote.REMOTE_FILE_TYPE_JSON) {
					remotePath = mBaseUrls[indexes.get(i)] + "/"
							+ sourceFilename;
				} else if (fileType == CrossPromote.REMOTE_FILE_TYPE_IMAGE) {
					remotePath = mBaseUrls[indexes.get(i)] + "/Images/"
							+ sourceFilename;
				} else if (fileType == CrossPromote.REMOTE_FILE_TYPE_ICON) {
					remotePath = mBaseUrls[indexes.get(i)] + "/Icons/"
							+ sourceFilename;
				}

				if (fileHasChanged(sourceFilename, remotePath)) {
					InputStream is = null;
					FileOutputStream os = null;
					try {
						File file = new File(context.getFilesDir(),
								targetFilename);
						// The old copy is deleted before the request, so a failed fetch leaves no
						// stale file behind.
						file.delete();

						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(remotePath);
						HttpResponse httpResponse = httpClient
								.execute(httpPost);

						int statusCode = httpResponse.getStatusLine()
								.getStatusCode();
						if (statusCode == 200) {
							is = httpResponse.getEntity()
									.getContent();

							os = context.openFileOutput(
									targetFilename, Context.MODE_PRIVATE);
							byte[] buffer = new byte[1024];
							int len;
							// The flag is checked per 1 KB chunk, so an abort takes effect after
							// the current chunk.
							while ((len = is.read(buffer)) > 0
									&& isLoadingEnabled) {
								os.write(buffer, 0, len);
							}
							os.close();

							if (isLoadingEnabled) {
								Log.d(CrossPromote.LOG_TAG,
										String.format("File %s saved!",
												targetFilename));
								retVal = true;
								break;
							} else {
								Log.d(CrossPromote.LOG_TAG,
										String.format(
												"File %s loading aborted!",
												targetFilename));
								// An aborted partial copy is removed and no other URL is tried, so
								// the method returns false.
								context.deleteFile(targetFilename);
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A copy cut short is removed, or the size saved above would pass it as current.
						context.deleteFile(targetFilename);
					} finally {
						try {
							if (os != null) os.close();
							if (is != null) is.close();
						} catch (Exception e) {
						}
					}
				} else {
					// An unchanged remote file counts as success without any transfer.
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}

	private String getJSONTextFromInternalStorage() {
		String retVal = null;

		try {
			InputStream is = context.openFileInput(ADS_JSON_FILENAME);
			// Decodes as ISO-8859-1 with an 8-character buffer and ends every line with a newline.
			// Any error, such as a missing file, returns null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			retVal = sb.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		return retVal;
	}

	public boolean isLoadingEnabled() {
		return isLoadingEnabled;
	}

	/**
	 * Setting false while downloadFile is copying stops the copy and deletes the partial file.
	 */
	public void setLoadingEnabled(boolean isLoadingEnabled) {
		this.isLoadingEnabled = isLoadingEnabled;
	}

	public boolean isDebugMode() {
		return mDebugMode;
	}
}
