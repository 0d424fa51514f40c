// Stand-in for the MobFox banner SDK's AdListener (an ad service, not served as a jar).
package com.adsdk.sdk;

public interface AdListener {

	public void adClicked();

	public void adClosed(Ad ad, boolean completed);

	public void adLoadSucceeded(Ad ad);

	public void adShown(Ad ad, boolean succeeded);

	public void noAdFound();
}
