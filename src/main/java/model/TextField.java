/*
 * One recognised field: its type code and the values read for it.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class TextField {
    public int fieldType;
    public List<TextValue> values = new ArrayList<>();
}
