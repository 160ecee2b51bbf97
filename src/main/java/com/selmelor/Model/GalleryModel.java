/*
 * Two text fields, key and image, with only a no-argument constructor, so each object is filled
 * through its setters or by mapping.
 */
package com.selmelor.Model;

/**
 * A gallery image; key is its node key.
 */
public class GalleryModel {
    private String key;
    private String image;

    public GalleryModel() {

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
}
