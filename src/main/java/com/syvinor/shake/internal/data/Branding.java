/*
 * Gson-mapped look-and-feel settings: an id, colour strings for background, text, highlighted text
 * and placeholders, a logo URL, a slogan, and created and updated timestamps. Every field is a
 * String, so colours and times are kept exactly as received, and any parsing is left to the code
 * that reads them. The class has only plain field accessors and does not implement Serializable.
 */
package com.syvinor.shake.internal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Branding {

    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("background")
    public String background;
    /**
     * Colour values are plain strings with no format check; whatever text the JSON holds comes
     * back unchanged from getTextColor and the other colour getters.
     */
    @Expose
    @SerializedName("text_color")
    public String textColor;
    @Expose
    @SerializedName("highlighted_text_color")
    public String highlightedTextColor;
    @Expose
    @SerializedName("placeholder_color")
    public String placeholderColor;
    /**
     * Stored as a string only; nothing in this class fetches, resolves or validates the URL.
     */
    @Expose
    @SerializedName("logo_url")
    public String logoUrl;
    @Expose
    @SerializedName("slogan")
    public String slogan;
    /**
     * Both timestamps stay raw strings, so ordering updated against created needs the caller to
     * parse them first.
     */
    @Expose
    @SerializedName("updated")
    public String updated;
    @Expose
    @SerializedName("created")
    public String created;

    public String getBackground() {
        return background;
    }

    public String getCreated() {
        return created;
    }

    public String getHighlightedTextColor() {
        return highlightedTextColor;
    }

    public String getId() {
        return id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getPlaceholderColor() {
        return placeholderColor;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getUpdated() {
        return updated;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setHighlightedTextColor(String highlightedTextColor) {
        this.highlightedTextColor = highlightedTextColor;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setPlaceholderColor(String placeholderColor) {
        this.placeholderColor = placeholderColor;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
