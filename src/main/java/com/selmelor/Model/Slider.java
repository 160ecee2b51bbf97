/*
 * Four text fields with only a no-argument constructor and a getter and setter each, the shape
 * DataSnapshot.getValue mapping needs; key and id are separate fields and are set independently.
 */
package com.selmelor.Model;

/**
 * A dashboard banner image under DashBoard/Banner_Slider/Slider_Content.
 */
public class Slider {
    private String key;
    private String image;
    private String id;
    private String url;

    public Slider() {

    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
