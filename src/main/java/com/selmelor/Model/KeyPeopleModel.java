/*
 * Five text fields with only a no-argument constructor, so objects are filled through setters or
 * by DataSnapshot.getValue mapping; phone and image stay as text, not parsed numbers or loaded
 * pictures.
 */
package com.selmelor.Model;

/**
 * A key person of the school profile; key is its node key.
 */
public class KeyPeopleModel {
    private String postTitle;
    private String name;
    private String phone;
    private String image;
    /**
     * Mapping fills fields from a node's child values, and the node's own key is not one of them,
     * so this field is set separately.
     */
    private String key;

    public KeyPeopleModel() {

    }

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
