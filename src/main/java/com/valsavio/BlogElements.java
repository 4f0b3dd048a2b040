package com.valsavio;

/**
 * One post of the blog list: picture URL, title, text, date and id on the blog server.
 */
public class BlogElements {

    private String image;
    private String name;
    private String text;
    private String date;
    private String id;

    /**
     * Any value may be null. BlogAdapter calls getImage().isEmpty(), so a row needs a non-null
     * image ("" means no picture).
     */
    public BlogElements(String image, String name, String text, String date, String id) {
        this.image = image;
        this.name = name;
        this.text = text;
        this.date = date;
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }
}
