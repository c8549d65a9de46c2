// A small stand-in for the com.cunoraz:tagview library, which no registry here serves.
// Only the members the app calls: a labelled tag with an id and a background colour.
package com.cunoraz.tagview;

import android.graphics.Color;

public class Tag {
    public int id;
    public String text;
    public int layoutColor = Color.DKGRAY;

    public Tag(String text) {
        this.text = text;
    }
}
