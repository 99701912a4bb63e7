/*
 * Plain mutable holder for one list row: its position, the position of the section it belongs to,
 * and that section's header text. It has no logic, and nothing checks that the values agree.
 */
package com.app.rcn.dataModel;

public class SectionModel {

    private int position;
    private int sectionPosition;
    private String sectionHeader;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSectionPosition() {
        return sectionPosition;
    }

    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }


}
