/*
 * Listens for broadcasts whose action equals the string from AdRequest.c and tells the
 * AdDisplayController when its orientation differs from the last one seen. The constructor
 * captures the starting orientation, so the first broadcast is compared against the value at
 * construction.
 */
package com.melvalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdConfigurationBroadcastReceiver extends BroadcastReceiver {
   private AdDisplayController displayController;
   private int orientation;

   public AdConfigurationBroadcastReceiver(AdDisplayController displayController) {
      this.displayController = displayController;
      this.orientation = this.displayController.getOrientation();
   }

   @Override
   public void onReceive(Context context, Intent intent) {

      String CONFIG_CHANGE_ACTION = AdRequest.c("");
      if (intent.getAction().equals(CONFIG_CHANGE_ACTION)) {

         int newOrientation = this.displayController.getOrientation();

         // Broadcasts that bring no change are ignored; the stored value is updated before the
         // callback runs.
         if (newOrientation != this.orientation) {
            this.orientation = newOrientation;
            this.displayController.onOrientationChanged(this.orientation);
         }
      }
   }
}
