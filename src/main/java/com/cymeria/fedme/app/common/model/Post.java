package com.cymeria.fedme.app.common.model;

/**
 * Base for Alert, GR, Know, Lap, Poi and Trail.
 */
public class Post {

    public String id;
    public String title;
    public String description;
    /**
     * Both dates are filled from JSON longs.
     */
    public long postDate;
    public long postModified;
}
