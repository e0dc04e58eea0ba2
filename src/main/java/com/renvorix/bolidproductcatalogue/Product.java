/*
 * Holds one product's fields as immutable values and builds its photo as a data URI on demand.
 * Each getPhotoUrl call reads and encodes the file anew through ImageEncoder; nothing is cached.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;

/**
 * One product from products2.xml. The text fields hold HTML; a null field leaves its section out
 * of the product page.
 */
public class Product {
    private final int id;
    private final String title;
    private final String brief;
    private final String description;
    private final String firmwares;
    private final String photo;
    private final String parameters;

    /**
     * Unchecked, and carries no message or cause.
     */
    public static class ProductParseException extends RuntimeException {
    }

    /**
     * fullname is accepted but not stored.
     */
    public Product(int id, String title, String fullname, String brief, String description, String firmwares, String photo, String parameters) {
        this.id = id;
        this.title = title;
        this.brief = brief;
        this.description = description;
        this.firmwares = firmwares;
        this.photo = photo;
        this.parameters = parameters;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return title;
    }

    public String getBrief() {
        return brief;
    }

    public String getDescription() {
        return description;
    }

    public String getParameters() {
        return parameters;
    }

    public String getFirmwares() {
        return firmwares;
    }

    /**
     * The photo lies in "extra/" under the files directory and is given as a data URI, because the
     * page may not load files. Null when there is no photo or it can't be read.
     */
    public String getPhotoUrl(Context context) {
        if (photo == null)
            return null;
        // Example: photo "p1.jpg" is read from the files directory plus "extra/p1.jpg", and the
        // type guessed from its name leads the data URI before the base64 bytes.
        return ImageEncoder.encodeFileToBase64(Catalogueapp.getFilesDirectory() + "extra/" + photo, context);
    }
}
