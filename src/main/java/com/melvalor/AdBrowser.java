/*
 * An Activity that shows the URL from its launching intent in a JavaScript-enabled WebView, with a
 * bottom toolbar of back, forward, refresh and close buttons. The whole layout is built in code: a
 * RelativeLayout holds the WebView above a horizontal LinearLayout toolbar, and the click
 * listeners and WebViewClient find views again later by fixed ids. Every toolbar image comes from
 * bitmapFromJar, which reads an image entry out of the jar that holds the AdAssetController class.
 * Intent extras can hide the back, forward and refresh buttons. Cookie syncing runs between
 * onResume and onPause, and load progress is shown in the window title bar.
 */
package com.melvalor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.util.jar.JarFile;

public class AdBrowser extends Activity {

   /**
    * Fixed ids let the listeners and page callbacks look views up with findViewById after onCreate
    * returns; TOOLBAR_ID also anchors the web view's ABOVE rule.
    */
   private static final int TOOLBAR_ID = 100;
   private static final int WEB_VIEW_ID = 101;
   private static final int FORWARD_BUTTON_ID = 102;
   private static final int BACK_BUTTON_ID = 103;

   /**
    * The three show flags default to true, so a button is hidden only when its extra is explicitly
    * false; EXTRA_URL has no default and goes straight to loadUrl.
    */
   public static final String EXTRA_URL = "extra_url";
   public static final String EXTRA_SHOW_FORWARD = "open_show_forward";
   public static final String EXTRA_SHOW_BACK = "open_show_back";
   public static final String EXTRA_SHOW_REFRESH = "open_show_refresh";

   @SuppressWarnings("deprecation")
@Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      RelativeLayout rl = new RelativeLayout(this);
      WebView webview = new WebView(this);

      // Window features must be requested before setContentView, which is called only further
      // down.
      getWindow().requestFeature(Window.FEATURE_PROGRESS);
      getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

      Intent launcherIntent = getIntent();

      LinearLayout toolbar = new LinearLayout(this);
      toolbar.setOrientation(LinearLayout.HORIZONTAL);
      toolbar.setId(TOOLBAR_ID);
      // With a sum of 100 and four buttons of weight 25, each visible button gets a quarter of the
      // toolbar width.
      toolbar.setWeightSum(100.0f);

      RelativeLayout.LayoutParams webViewLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      // The web view fills the space above the toolbar, which is pinned to the bottom of the
      // parent.
      webViewLp.addRule(RelativeLayout.ABOVE, TOOLBAR_ID);

      toolbar.setBackgroundDrawable(new BitmapDrawable(bitmapFromJar(AdRequest.c(""))));

      rl.addView(webview, webViewLp);

      RelativeLayout.LayoutParams tblp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      tblp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      rl.addView(toolbar, tblp);

      LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
      buttonLp.weight = 25.0f;
      buttonLp.gravity = Gravity.CENTER_VERTICAL;

      ImageButton backButton = new ImageButton(this);
      backButton.setBackgroundColor(Color.TRANSPARENT);
      backButton.setId(BACK_BUTTON_ID);
      toolbar.addView(backButton, buttonLp);
      // Because weightSum stays 100, hiding a button leaves its share empty: with back hidden, the
      // other three take 75% of the width and 25% stays blank.
      if (!launcherIntent.getBooleanExtra(EXTRA_SHOW_BACK, true)) {
         backButton.setVisibility(View.GONE);
      }
      backButton.setImageBitmap(bitmapFromJar(AdEncryption.k("")));
      backButton.setOnClickListener(
         new OnClickListener() {
            @Override
            public void onClick(View v) {
               // Back walks the WebView history first and closes the activity only when there is
               // no earlier page.
               WebView wv = (WebView) findViewById(WEB_VIEW_ID);
               if (wv.canGoBack())
            	   wv.goBack();
               else
            	   finish();
            }
         }
      );

      ImageButton fwdButton = new ImageButton(this);
      fwdButton.setBackgroundColor(Color.TRANSPARENT);
      fwdButton.setId(FORWARD_BUTTON_ID);

      buttonLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
      buttonLp.weight = 25.0f;
      buttonLp.gravity = Gravity.CENTER_VERTICAL;

      toolbar.addView(fwdButton, buttonLp);
      if (!launcherIntent.getBooleanExtra(EXTRA_SHOW_FORWARD, true)) {
         fwdButton.setVisibility(View.GONE);
      }
      // The forward button gets no image here; its image is set by onPageStarted and
      // onPageFinished.
      fwdButton.setOnClickListener(
         new OnClickListener() {
            @Override
            public void onClick(View v) {
               ((WebView) findViewById(WEB_VIEW_ID)).goForward();
            }
         }
      );

      ImageButton refreshButton = new ImageButton(this);
      refreshButton.setImageBitmap(bitmapFromJar(AdRequest.c("")));
      refreshButton.setBackgroundColor(Color.TRANSPARENT);

      // Refresh and close wrap their height, while back and forward fill the toolbar height.
      buttonLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      buttonLp.weight = 25.0f;
      buttonLp.gravity = Gravity.CENTER_VERTICAL;
      toolbar.addView(refreshButton, buttonLp);
      if (!launcherIntent.getBooleanExtra(EXTRA_SHOW_REFRESH, true)) {
         refreshButton.setVisibility(View.GONE);
      }
      refreshButton.setOnClickListener(
         new OnClickListener() {
            @Override
            public void onClick(View v) {
               ((WebView) findViewById(WEB_VIEW_ID)).reload();
            }
         }
      );

      ImageButton closeButton = new ImageButton(this);
      closeButton.setImageBitmap(bitmapFromJar(AdEncryption.k("")));
      closeButton.setBackgroundColor(Color.TRANSPARENT);

      buttonLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      buttonLp.weight = 25.0f;
      buttonLp.gravity = Gravity.CENTER_VERTICAL;

      toolbar.addView(closeButton, buttonLp);
      closeButton.setOnClickListener(
         new OnClickListener() {
            @Override
            public void onClick(View v) {
               // Close always ends the activity regardless of history, and no extra can hide it.
               finish();
            }
         }
      );

      getWindow().requestFeature(Window.FEATURE_PROGRESS);

      // The instance must be created here before onPause and onResume call getInstance.
      CookieSyncManager.createInstance(this);
      CookieSyncManager.getInstance().startSync();
      webview.getSettings().setJavaScriptEnabled(true);

      webview.loadUrl(launcherIntent.getStringExtra(EXTRA_URL));
      webview.setId(WEB_VIEW_ID);
      webview.setWebViewClient(new WebViewClient() {
         @Override
         public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // After each page finishes, the forward image is set again in a branch chosen by
            // whether forward history exists.
            ImageButton forwardButton = ((ImageButton) findViewById(FORWARD_BUTTON_ID));
            if (view.canGoForward()) {
               forwardButton.setImageBitmap(bitmapFromJar(AdDefines.c("")));
            }
            else {
               forwardButton.setImageBitmap(bitmapFromJar(AdDefines.c("")));
            }
         }

         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            ImageButton fwdButton = ((ImageButton) findViewById(FORWARD_BUTTON_ID));
            // Each new page load resets the forward image before the page finishes.
            fwdButton.setImageBitmap(bitmapFromJar(AdDefines.c("")));
         }

         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The cast holds because the WebView was created with this activity as its context.
            final Activity activity = (Activity) view.getContext();
            Toast.makeText(activity, AdDefines.c("") + description, Toast.LENGTH_SHORT).show();
         }

         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
           // Every link loads in this same view, and returning true keeps the system from handing
           // it to another app.
           view.loadUrl(url);
            return true;
         }
      });

      setContentView(rl);

      webview.setWebChromeClient(new WebChromeClient() {

         @Override
         public void onProgressChanged(WebView view, int newProgress) {
            final Activity activity = (Activity) view.getContext();
            activity.setTitle(AdEncryption.k(""));
            // Window progress runs from 0 to 10000, so WebView's 0–100 percentage is scaled by
            // 100; for example, 50% becomes 5000.
            activity.setProgress(newProgress * 100);

            // When loading completes, the title is replaced by the current URL.
            if(newProgress == 100)
               activity.setTitle(view.getUrl());
         }
      });
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Cookie syncing stops while the activity is paused and restarts in onResume.
      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   protected void onResume() {
      super.onResume();
      CookieSyncManager.getInstance().startSync();
   }

   /**
    * Finds the resource through AdAssetController's class loader, reduces the returned path to the
    * jar's own path, opens that jar and decodes the named entry. Any failure, such as a missing
    * resource (getResource returning null) or a path that is not a jar, is caught and printed, and
    * the method returns null.
    */
   public Bitmap bitmapFromJar(String resourceName) {
      Bitmap bitmap = null;
      JarFile jarFile = null;
      InputStream fin = null;

      try {
         String resource = AdAssetController.class.getClassLoader().getResource(resourceName).getFile();
         if (resource.startsWith(AdRequest.c(""))) {
            // Drops the first five characters when the path starts with the string from
            // AdRequest.c.
            resource = resource.substring(5);
         }

         int startParam = resource.indexOf(AdEncryption.k(""));
         // The path is cut at the separator only when it appears after the first character; a
         // match at index 0 is left in place.
         if (startParam > 0) {
            resource = resource.substring(0, startParam);
         }

         jarFile = new JarFile(resource);
         fin = jarFile.getInputStream(jarFile.getJarEntry(resourceName));

         // decodeStream returns null if the entry's bytes are not a decodable image.
         bitmap = BitmapFactory.decodeStream(fin);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         if (jarFile != null) {
            try { jarFile.close(); }
            catch (Exception e) {}
         }

         if (fin != null) {
            try { fin.close(); }
            catch (Exception e) {}
         }
      }

      return bitmap;
   }
}
