// A replacement written for this project: no registry serves de.codecrafters.tableview. The arrows that
// a sortable header cell shows, drawn in code.
package de.codecrafters.tableview.toolkit;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import java.util.function.IntFunction;

public final class SortStateViewProviders {

    private SortStateViewProviders() {
    }

    /** White arrows for dark headers: up when sorted ascending (1), down when descending (-1), both faint when not sorted (0). */
    public static IntFunction<Drawable> brightArrows() {
        return sortState -> {
            final Path path = new Path();
            if (sortState >= 0) {
                path.moveTo(0, 4);
                path.lineTo(4, 0);
                path.lineTo(8, 4);
                path.close();
            }
            if (sortState <= 0) {
                path.moveTo(0, 6);
                path.lineTo(8, 6);
                path.lineTo(4, 10);
                path.close();
            }
            final ShapeDrawable arrows = new ShapeDrawable(new PathShape(path, 8, 10));
            arrows.getPaint().setColor(sortState == 0 ? 0x80FFFFFF : Color.WHITE);
            arrows.setIntrinsicWidth(24);
            arrows.setIntrinsicHeight(30);
            return arrows;
        };
    }
}
