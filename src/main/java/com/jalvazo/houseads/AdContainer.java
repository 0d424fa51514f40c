/*
 * Plain data holder for one promoted app: package name, minimum Android version, width and height,
 * short code, date and a list of per-language descriptions.
 */
package com.jalvazo.houseads;

import java.util.ArrayList;
import java.util.Date;

public class AdContainer {

    public String packageName;
    public int minAndroidVersion;
    public int minWidth;
    public int minHeight;
    public String shortCode;
    public Date date;
    public ArrayList<AdDescriptionContainer> descriptions;

}
