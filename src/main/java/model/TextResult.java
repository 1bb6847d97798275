/*
 * The recognised text fields, in the order they were added.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class TextResult {
    public List<TextField> fields = new ArrayList<>();
}
