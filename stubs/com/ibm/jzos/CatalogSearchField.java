package com.ibm.jzos;

/**
 * Stand-in for JZOS {@code CatalogSearchField}, one field of a {@link CatalogSearch.Entry}.
 */
public class CatalogSearchField {

    private final Object value;

    CatalogSearchField(Object value) {
        this.value = value;
    }

    /** The text value, or null if the field has none (e.g. no volume). */
    public String getFString() {
        return value == null ? null : value.toString();
    }

    /** The numeric value, or -1 if the field has none. */
    public int getInt() {
        return value instanceof Integer ? (Integer) value : -1;
    }

    /** The character value, or a blank if the field has none. */
    public char getChar() {
        return value instanceof Character ? (Character) value : ' ';
    }
}
