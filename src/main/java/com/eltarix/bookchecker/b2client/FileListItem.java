/*
 * One saved-file row; Checked starts false and tracks selection.
 */
package com.eltarix.bookchecker.b2client;

public class FileListItem {
    public String Name;
    public String Qty;
    public String Date;
    public String Time;
    public boolean Checked = false;
}
