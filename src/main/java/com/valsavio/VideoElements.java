/*
 * Plain data holder for one video list entry: thumbnail URL, title, date, series, id, video URL
 * and embed markup. All values come from the constructor, and every field except videoURL and
 * frame_rt also has a setter.
 */
package com.valsavio;

public class VideoElements {

    private String image;
    private String title;
    private String date;
    private String series;
    private String id;
    private String videoURL;
    private String frame_rt;

    public VideoElements(String image, String title, String date, String series, String id, String videoURL, String frame_rt) {
        this.image = image;
        this.title = title;
        this.date = date;
        this.series = series;
        this.id = id;
        this.videoURL = videoURL;
        this.frame_rt = frame_rt;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitel(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
    public String getSeries() {
        return series;
    }
    public void setSeries(String series) {
        this.series = series;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getVideoURL() {
        return videoURL;
    }
    /**
     * Returns the embed markup as given. VideoElementActivity reads a value under the same name
     * and takes the src attribute from it.
     */
    public String getFrameRT() {
        return frame_rt;
    }
}
