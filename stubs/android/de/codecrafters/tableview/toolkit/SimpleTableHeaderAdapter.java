// A replacement written for this project: no registry serves de.codecrafters.tableview. The header row's
// cells: one bold text a column, from the given string resources.
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SimpleTableHeaderAdapter {

    private final Context context;
    private final int[] headerStringResources;
    private int textColor = Color.BLACK;

    public SimpleTableHeaderAdapter(Context context, int[] headerStringResources) {
        this.context = context;
        this.headerStringResources = headerStringResources;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public View getHeaderView(int columnIndex, ViewGroup parentView) {
        final TextView textView = new TextView(context);
        textView.setText(headerStringResources[columnIndex]);
        textView.setTextColor(textColor);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setPadding(20, 30, 20, 30);
        return textView;
    }
}
