/*
 * One value read for a text field, held as plain text.
 */
package model;

public class TextValue {
    /** Where the value was read from. */
    public int source;
    public String value;
}
