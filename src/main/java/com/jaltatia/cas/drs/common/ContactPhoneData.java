/*
 * Mutable bean with no validation: fields start as null or false until their setters run. The
 * fixed serialVersionUID lets serialized copies be read back across compatible field changes.
 */
package com.jaltatia.cas.drs.common;

import java.io.Serializable;

/**
 * A phone number entry of a PPM contact: its labels, speed-dial flag and category.
 */
public class ContactPhoneData implements Serializable {

    /**
     * Fields added later read back as null or false from forms written before them.
     */
    private static final long serialVersionUID = 1L;

    private String label1;
    private String label2;
    /**
     * A primitive, so an unset entry reads as false rather than null.
     */
    private boolean speedDialEnabled;
    private String category;

    public String getLabel1() {
        return label1;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public String getLabel2() {
        return label2;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    public boolean isSpeedDialEnabled() {
        return speedDialEnabled;
    }

    public void setSpeedDialEnabled(boolean speedDialEnabled) {
        this.speedDialEnabled = speedDialEnabled;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        // Unset strings print as the text null.
        return "ContactPhoneData [label1=" + label1 + ", label2=" + label2 + ", speedDialEnabled=" + speedDialEnabled
                + ", category=" + category + "]";
    }
}
