/*
 * Downloads an audio ad from a URL on a background thread into a private app file and reports an
 * integer result code to the AdController. doInBackground reads the URL from its first parameter
 * and streams an HTTP 200 body into the file. It maps 404, any other status, a malformed URL and
 * every caught exception to separate codes. onPostExecute then hands that code to
 * controller.audioAdRetrieved on the UI thread, so the controller and context must be given to the
 * constructor before execute is called.
 */
package com.melvalor;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// Class that will download the ad in a separate thread so we don't 
// block the UI.
public class AdAudioTask extends AsyncTask<String, Integer, Integer> {

   // values for the returned integer
   private final int RESULT_OK = 0;
   /**
    * Failure codes passed to the controller; RESULT_OK (0) means the file was written and closed.
    */
   private final int RESULT_MALFORMED_URL = 2;
   private final int RESULT_FAILED = 3;
   private final int RESULT_NOT_FOUND = 4;
   
   // reference to the controller
   private AdController controller;
   private Context context;
   
   /**
    * openFileOutput with MODE_PRIVATE truncates this same file on each successful download, so
    * only the most recent audio ad is kept.
    */
   private final String audioFileName = "audioads.mp3";

   public AdAudioTask(AdController controller, Context context) {
      this.controller = controller;
      this.context = context;
   }

   @Override
   protected void onPreExecute() { }

   @Override
   protected void onProgressUpdate(Integer... values) { }

   @Override
   protected Integer doInBackground(String... params) {
	   
      // Stays RESULT_OK only if the response is 200 and the file flushes and closes without error.
      Integer returnVal = RESULT_OK;

      HttpURLConnection urlc = null;
      FileOutputStream fos = null;

      try {
         // Only params[0] is read; an empty params array throws inside this try and ends in the
         // generic catch as RESULT_FAILED.
         URL url = new URL(params[0]);

         urlc = (HttpURLConnection) url.openConnection();
         urlc.setRequestMethod(AdJSInterface.c("")); // Set the request method
         // Limits only the connect phase to 5000 ms.
         urlc.setConnectTimeout(5 * 1000); // Timeout is 5 seconds

         urlc.connect();

         switch (urlc.getResponseCode()) {
            case HttpURLConnection.HTTP_OK: {
               // The request was successfully served
               // Write the data to the static file (audioads.mp3)
               InputStream in = urlc.getInputStream();
               
               fos = context.openFileOutput(audioFileName,  Context.MODE_PRIVATE);
                  
               byte[] buffer = new byte[128];
               
               // Keep reading from the stream until it's done
               while (true) {
                   int nRead = in.read(buffer);
                   // read returns -1 at end of stream, and a 0 also ends the loop, so only
                   // positive counts are written.
                   if (0 < nRead) {
                       fos.write(buffer, 0, nRead);
                   } else {
                       break;
                   }
               }
               
               try {
            	   in.close();
               }
               catch (IOException e) { }
               finally {
                   // A flush or close failure marks the download failed even though bytes were
                   // already written.
                   try { fos.flush(); fos.close(); }
                   catch (IOException e) {
                      returnVal = RESULT_FAILED;
                   }
               }
               
               break;
            }

            // A 404 is reported separately from other non-200 statuses so the controller can tell
            // a missing ad from a failed request.
            case HttpURLConnection.HTTP_NOT_FOUND: {
               returnVal = RESULT_NOT_FOUND;
               break;
            }

            default: {
               returnVal = RESULT_FAILED;
               break;
            }
         }
      }
      catch (MalformedURLException e) {
         returnVal = RESULT_MALFORMED_URL;
      }
      catch(IOException e) {
         returnVal = RESULT_FAILED;
      }
      catch (Exception e) {
         // Any other exception also becomes RESULT_FAILED, so onPostExecute always receives one of
         // the defined codes.
         returnVal = RESULT_FAILED;
      }
      finally {
         // The connection and file stream are released on every path, including after an
         // exception.
         if (urlc != null)
        	 urlc.disconnect();
         try { if (fos != null) fos.close(); }
         catch (IOException e) { }
      }

      return returnVal;
   }

   @Override
   protected void onCancelled() {
      AdLog.d("LBAdController", AdEncryption.k(""));
      super.onCancelled();
   }

   @Override
   protected void onPostExecute(Integer result) {
	   
      // Runs on the UI thread; if the task was cancelled, AsyncTask calls onCancelled instead and
      // the controller is not notified.
      controller.audioAdRetrieved(result);
   }
}
