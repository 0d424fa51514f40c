// Stand-in for the ad SDK's AdAssetController: AdBrowser only takes its class loader to find its images.
package com.melvalor;

public class AdAssetController {
}
