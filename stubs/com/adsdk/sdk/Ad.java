// Stand-in for the MobFox banner SDK's Ad (an ad service, not served as a jar): a loaded ad.
package com.adsdk.sdk;

public class Ad {
}
