/*
 * Checks the asset provider and AspectRatioImageView. The provider is queried for a bundled
 * asset's display name, type and size column, and asked for a missing asset to check the exception
 * text. The view's ratio attributes come from a built attribute set, and it is measured once under
 * a sized parent with the target id and once in an activity window with no such ancestor.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

/** The asset provider and the views the screens lay out. */
@RunWith(RobolectricTestRunner.class)
public class ProviderAndViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base content URI of the provider; the asset path inside the app's assets is appended to it.
     */
    private static final String ASSETS = "content://com.callerio.exolyricswallpaper.provider.FileAssetProvider/";

    @Test
    public void theProviderDescribesAnAssetAndRefusesAMissingOne() throws Exception {
        // a compressed asset has no descriptor, so its row has no size
        Uri page = Uri.parse(ASSETS + "Html122508/index.html");
        Cursor row = app.getContentResolver().query(page, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("index.html", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // getColumnIndex gives -1 when the cursor has no such column.
        assertEquals(-1, row.getColumnIndex(OpenableColumns.SIZE));
        assertEquals("image/jpeg", app.getContentResolver().getType(page));
        row.close();

        try {
            app.getContentResolver().openAssetFileDescriptor(Uri.parse(ASSETS + "missing.jpg"), "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message holds the full URI that was asked for.
            assertEquals("Unable to open " + ASSETS + "missing.jpg", e.getMessage());
        }
    }

    @Test
    public void anAspectRatioViewKeepsTheRatioWithinItsTarget() {
        // The parent gets the id that ratioTarget names, and a 400 by 400 size for the ratios to
        // apply to.
        FrameLayout target = new FrameLayout(app);
        target.setId(R.id.recycler);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustRatio, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.2")
                .addAttribute(R.attr.ratioTarget, "@id/recycler")
                .build());
        target.addView(view);
        // A 100 by 50 bitmap gives the drawable a 2:1 shape.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The expected size fits caps of 0.5 × 400 = 200 wide and 0.2 × 400 = 80 high with the 2:1
        // shape: 80 high and so 160 wide.
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());

        // in a window where no ancestor is the target, the walk ends at the root: no cap
        Activity window = Robolectric.setupActivity(Activity.class);
        // A view can have only one parent, so it is removed before it becomes the activity's
        // content.
        target.removeView(view);
        window.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Uncapped, the width takes the whole 1000 offered and the 2:1 shape makes the height 500.
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }
}
