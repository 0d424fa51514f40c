/*
 * Holds an ad's name and description text for one language.
 */
package com.jalvazo.houseads;

public class AdDescriptionContainer {

    public String language;
    public String name;
    public String description;

}
