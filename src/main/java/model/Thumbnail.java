/*
 * Plain holder for one flipbook page, filled through setters; only its url can be read back,
 * through getUrl.
 */
package model;

/**
 * One page of a flipbook asset: the picture's url, its timestamp and its name.
 */
public class Thumbnail {
    private String url;
    private String timestamp;
    private String name;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }
}
