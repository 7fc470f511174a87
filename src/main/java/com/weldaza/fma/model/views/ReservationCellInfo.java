package com.weldaza.fma.model.views;

/**
 * One row of a reservation's details: a label, its value and whether a tap opens a picker.
 */
public class ReservationCellInfo {

    private String title;
    private String text;
    private boolean showArrow;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }
}
