/*
 * Holds one email field as a type label, an integer position and a text value that can be
 * replaced, and orders fields by ascending position so sorting yields position order.
 */
package com.ixdalio.spkit;

public class emailFields implements Comparable<emailFields>{

    String type;
    int position;
    String textValue;

    public emailFields(String type, int position, String textValue) {
        this.type = type;
        this.position = position;
        this.textValue = textValue;
    }

    public String getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String txt) {
        textValue = txt;
    }

    /**
     * Integer.compare avoids the overflow that subtracting positions could cause; fields with
     * equal positions compare as 0.
     */
    public int compareTo(emailFields ef) {
        return Integer.compare(this.position, ef.getPosition());
    }
}
