/*
 * Serializable category carried between screens in intent extras: its title, its folder path and
 * its images. The id can be set, but nothing here reads it back.
 */
package com.dorratro.standardgallery.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
    private String id;
    private String title;
    private String path;
    /**
     * Stays null until setLstImages is called, and getLstImages returns it as is.
     */
    private ArrayList<Image> lstImages;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<Image> getLstImages() {
        return lstImages;
    }

    public void setLstImages(ArrayList<Image> lstImages) {
        this.lstImages = lstImages;
    }
}
