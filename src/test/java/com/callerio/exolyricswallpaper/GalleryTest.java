/*
 * Drives each gallery activity named in GALLERIES through Robolectric and checks its thumbnail
 * grid, full-size viewer, wallpaper copying with its storage-permission flow, and sharing. Before
 * each test the ImageLoader singleton field is cleared and a fresh FilePathMediaStore is
 * installed, so the image cache and media rows start empty. Helpers build an activity and idle the
 * main looper, lay the RecyclerView out at 320x470 so cells exist, and choose context menu entries
 * on a cell. Background image loads are awaited by polling with looper idles. The Empty subclasses
 * blank the first photo entry to check that such an entry is neither set nor shared.
 */
package com.callerio.exolyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The jobs of the three photo galleries, run against each. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Simple class names in this package; folder() builds each one's asset folder from them, and
     * "_Content" appended to each one names its full-size viewer.
     */
    private static final String[] GALLERIES = { "Gallery187849", "Gallery187850", "Gallery187851" };
    /**
     * Requested before a wallpaper copy is written; some tests grant it up front to skip the
     * request.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Used for asset reads, permission grants on its shadow, broadcasts, and as the ImageLoader
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds the rows inserted while a test runs; copiesGetUniqueNamesAndAMediaStoreRow reads and
     * clears them.
     */
    private FilePathMediaStore mediaStore;

    @Before
    public void freshImageCacheAndMediaStore() {
        // Nulls ImageLoader's static "instance" by reflection so a test does not get the loader,
        // and the cached bitmaps, of an earlier test.
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        mediaStore = FilePathMediaStore.install();
    }

    private static Class<? extends AndromoActivity> type(String name) throws Exception {
        // asSubclass throws ClassCastException when the named class does not extend
        // AndromoActivity, and forName throws ClassNotFoundException when it does not exist.
        return Class.forName("com.callerio.exolyricswallpaper." + name).asSubclass(AndromoActivity.class);
    }

    private static String folder(String gallery) {
        // "Gallery187850" has its first seven characters cut, giving
        // "Gallery187850/gallery_902040_548182_187850/"; photo file names are appended to this.
        return gallery + "/gallery_902040_548182_" + gallery.substring("Gallery".length()) + "/";
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where image results and broadcast receivers
        // are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the view has its image from the background loader. */
    private static void awaitImage(ImageView view) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, since the image arrives from another thread
        // through the main looper; the assertion below fails if it never comes.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(view.getDrawable());
    }

    private static View cell(AndromoActivity gallery, int position) {
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        // Lays the grid out at an exact 320x470 so the layout manager creates views for visible
        // positions; findViewByPosition returns null for a position with no laid-out view.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 470);
        return grid.getLayoutManager().findViewByPosition(position);
    }

    private static void pick(AndromoActivity gallery, int position, String title) {
        ContextMenus.pick(gallery, cell(gallery, position), title);
    }

    private AndromoActivity open(String gallery) throws Exception {
        // setup() takes the activity through create, start and resume; the idle then runs any work
        // those steps posted.
        AndromoActivity activity = Robolectric.buildActivity(type(gallery)).setup().get();
        idle();
        return activity;
    }

    private static File pictures() {
        // Copies land in this folder of the public Pictures directory; tests delete them so the
        // next iteration's first copy is again wallpaper.png.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EXO Lyrics Songs");
    }

    @Test
    public void theGridShowsEveryThumbnailInColumnsFittedToTheScreen() throws Exception {
        for (String gallery : GALLERIES) {
            AndromoActivity activity = open(gallery);
            RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler);
            assertEquals(3, grid.getAdapter().getItemCount());
            // a third of the shorter side of 320x470 is 106 px: 4 columns of 80 px
            assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            // Position 2 is the third thumbnail, in the last row-filling cell of four columns.
            ImageView thumbnail = (ImageView) cell(activity, 2).findViewById(R.id.thumbnail);
            // 320 px split into 4 columns gives 80 px per cell.
            assertEquals(80, thumbnail.getLayoutParams().width);
            awaitImage(thumbnail);
            // The drawable keeps the bitmap's own width of 96 px; only the view is sized to the 80
            // px cell.
            assertEquals(96, thumbnail.getDrawable().getIntrinsicWidth());
            // The test expects the view's tag to be cleared once its image is set.
            assertNull(thumbnail.getTag());
        }
    }

    @Test
    public void aCachedImageComesAtOnceAndALateOneSkipsARecycledView() throws Exception {
        ImageView view = new ImageView(app);
        String first = folder("Gallery187849") + "photo1.png";
        // The tag binds the view to this path, as the grid does for a cell.
        view.setTag(first);
        // A cache miss returns null and leaves the decode to the background.
        assertNull(ImageLoader.getInstance(app).load(first, new ImageLoadCallback(view, first)));
        // Retagging stands for the view being recycled to another item before the image arrives.
        view.setTag("rebound");
        // Repeats the load until it returns the cached drawable, at most about 5 seconds.
        for (int i = 0; i < 500 && ImageLoader.getInstance(app).load(first, new ImageLoadCallback(view, first)) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        BitmapDrawable cached = ImageLoader.getInstance(app).load(first, new ImageLoadCallback(view, first));
        assertEquals(64, cached.getBitmap().getHeight());
        // The late result was not applied, since the view's tag no longer matches the path.
        assertNull(view.getDrawable());
        assertEquals("rebound", view.getTag());
    }

    @Test
    public void aPhotoBeyondTheCanvasLimitsIsScaledDown() throws Exception {
        // Lowering both static limits to 48 forces any larger photo to be scaled; the finally
        // block sets them back to 0 so other tests see the limits they started with.
        TextureLimits.maxWidth = 48;
        TextureLimits.maxHeight = 48;
        try {
            String photo = folder("Gallery187850") + "photo1.png";
            ImageView view = new ImageView(app);
            view.setTag(photo);
            ImageLoader.getInstance(app).load(photo, new ImageLoadCallback(view, photo));
            awaitImage(view);
            // The decoded width is cut to the 48 px limit.
            assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        } finally {
            TextureLimits.maxWidth = 0;
            TextureLimits.maxHeight = 0;
        }
    }

    @Test
    public void aTapOpensThatPhotoFullSize() throws Exception {
        for (String gallery : GALLERIES) {
            AndromoActivity activity = open(gallery);
            // Position 1 is the second photo, so the viewer must open index 1.
            cell(activity, 1).performClick();
            Intent content = shadowOf(activity).getNextStartedActivity();
            assertEquals(type(gallery + "_Content").getName(), content.getComponent().getClassName());
            assertEquals(1, content.getIntExtra("index_position", -1));

            // Building the viewer with the intent it was sent carries index_position 1 into it.
            AndromoActivity photo = Robolectric.buildActivity(type(gallery + "_Content"), content).setup().get();
            ImageView image = (ImageView) photo.findViewById(R.id.photo);
            awaitImage(image);
            BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
            BitmapDrawable expected = new BitmapDrawable(app.getResources(), app.getAssets().open(folder(gallery) + "photo2.png"));
            // Comparing one pixel, at (48, 32), against photo2.png shows that index 1 maps to the
            // second file.
            assertEquals(expected.getBitmap().getPixel(48, 32), shown.getBitmap().getPixel(48, 32));
            // The title comes from the string resource named gallery + "_activity_title".
            assertEquals(app.getString(app.getResources().getIdentifier(gallery + "_activity_title", "string", app.getPackageName())), photo.getTitle());
        }
    }

    @Test
    public void settingAWallpaperAsksForStorageFirst() throws Exception {
        for (String gallery : GALLERIES) {
            AndromoActivity activity = open(gallery);
            pick(activity, 0, "Set as wallpaper");
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Request code 2 is the one the result calls below answer.
            assertEquals(2, request.requestCode);
            assertEquals(STORAGE, request.requestedPermissions[0]);
            // The permission request shows up as a started activity; reading it here leaves the
            // queue empty for the checks after each result.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

            // refused: nothing is copied or offered
            activity.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
            assertNull(shadowOf(activity).getNextStartedActivity());
            // With the permission refused, nothing is started and no copy is written.
            assertFalse(new File(pictures(), "wallpaper.png").exists());

            // granted: the copy is offered to "Set as"
            activity.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // The delete returning true proves the copy was written, and it also keeps the next
            // gallery's copy named wallpaper.png.
            assertTrue(new File(pictures(), "wallpaper.png").delete());
        }
    }

    @Test
    public void aRefusedRequestIsExplainedBeforeItIsAskedAgain() throws Exception {
        for (String gallery : GALLERIES) {
            AndromoActivity activity = open(gallery);
            // With a rationale due, the screen must show a dialog rather than request at once.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            pick(activity, 1, "Set as wallpaper");
            assertNull(shadowOf(activity).getLastRequestedPermission());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.file_save_permission_request), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The positive button asks for the permission after the dialog closes, so the request
            // appears only after the looper idles.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        }
    }

    @Test
    public void copiesGetUniqueNamesAndAMediaStoreRow() throws Exception {
        // Granted up front, so each pick copies at once with no request.
        shadowOf(app).grantPermissions(STORAGE);
        for (String gallery : GALLERIES) {
            AndromoActivity activity = open(gallery);
            pick(activity, 2, "Set as wallpaper");
            // The second copy of the same photo gets the name wallpaper1.png, since wallpaper.png
            // already exists.
            pick(activity, 2, "Set as wallpaper");
            File second = new File(pictures(), "wallpaper1.png");
            assertEquals(app.getAssets().openFd(folder(gallery) + "photo3.png").getLength(), second.length());
            Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The second inserted row has id 2, and the attach intent points at that row's content
            // URI.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2", attach.getDataString());
            assertEquals(second.getAbsolutePath(), mediaStore.rows.get(1).getAsString(MediaStore.Images.Media.DATA));
            // Clearing the rows lets the next gallery's second copy again be expected at id 2.
            mediaStore.rows.clear();
            assertEquals("image/*", attach.getType());
            // Both copies are removed so the next gallery starts from wallpaper.png again.
            assertTrue(new File(pictures(), "wallpaper.png").delete() && second.delete());
        }
    }

    @Test
    public void withNoSetAsAppTheSettingsOpenElseTheWallpaperIsSetDirectly() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // branch for no "Set as" app runs.
        shadowOf(app).checkActivities(true);
        for (String gallery : GALLERIES) {
            AndromoActivity activity = open(gallery);
            pick(activity, 0, "Set as wallpaper");
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The wallpaper was set directly with the full bytes of photo1.png.
            assertEquals(app.getAssets().openFd(folder(gallery) + "photo1.png").getLength(), WallpaperShadow.lastImage.length);
            app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            idle();
            // The change broadcast yields one "Wallpaper set." toast.
            assertEquals("Wallpaper set.", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            idle();
            // A second change broadcast yields no toast, so only the first change after setting is
            // reported.
            assertNull(ShadowToast.getLatestToast());

            ComponentName settings = new ComponentName("settings", "settings.Wallpaper");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // A settings activity for ACTION_SET_WALLPAPER with the default category lets that
            // intent resolve, so picking now opens it.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
            pick(activity, 0, "Set as wallpaper");
            assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
            // Removing the activity makes the next gallery start with no resolver again.
            shadowOf(app.getPackageManager()).removeActivity(settings);
            for (File copy : pictures().listFiles()) {
                assertTrue(copy.delete());
            }
        }
    }

    @Test
    public void sharingHandsOutTheProviderLinkOfThePhoto() throws Exception {
        for (String gallery : GALLERIES) {
            AndromoActivity activity = open(gallery);
            pick(activity, 1, "Share");
            // The chooser wraps the ACTION_SEND intent, which is read from its EXTRA_INTENT.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/jpeg", send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is the provider authority followed by the asset path, so no file copy is
            // needed to share.
            assertEquals("content://com.callerio.exolyricswallpaper.provider.FileAssetProvider/" + folder(gallery) + "photo2.png", stream.toString());

            long size = app.getAssets().openFd(folder(gallery) + "photo2.png").getLength();
            // Opening the link through the resolver yields a descriptor the same length as the
            // asset.
            assertEquals(size, app.getContentResolver().openAssetFileDescriptor(stream, "r").getLength());
            Cursor row = app.getContentResolver().query(stream, null, null, null, null);
            assertTrue(row.moveToFirst());
            // The provider's row names the file by its last path segment and gives its size.
            assertEquals("photo2.png", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
            row.close();
        }
    }

    /** Galleries whose first photo entry is empty. */
    public static class Empty49 extends Gallery187849 {
        /**
         * Wraps the activity's resources so its photo_files array comes back with an empty first
         * entry.
         */
        @Override
        public Resources getResources() {
            return emptyFirstPhoto(super.getResources(), R.array.Gallery187849_photo_files);
        }
    }

    /**
     * Same as Empty49, for Gallery187850.
     */
    public static class Empty50 extends Gallery187850 {
        @Override
        public Resources getResources() {
            return emptyFirstPhoto(super.getResources(), R.array.Gallery187850_photo_files);
        }
    }

    /**
     * Same as Empty49, for Gallery187851.
     */
    public static class Empty51 extends Gallery187851 {
        @Override
        public Resources getResources() {
            return emptyFirstPhoto(super.getResources(), R.array.Gallery187851_photo_files);
        }
    }

    @SuppressWarnings("deprecation")
    static Resources emptyFirstPhoto(final Resources base, final int photoFiles) {
        // Builds new Resources over the base's assets, metrics and configuration with a deprecated
        // constructor, hence the suppression; getStringArray passes every id through and changes
        // only the photoFiles array.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] entries = base.getStringArray(id);
                if (id == photoFiles) {
                    // new String("") puts a distinct object equal to "" in place of the literal's
                    // shared instance.
                    entries[0] = new String("");
                }
                return entries;
            }
        };
    }

    @Test
    public void anEmptyPhotoEntryIsNeitherSetNorShared() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Class<?>[] galleries = { Empty49.class, Empty50.class, Empty51.class };
        for (Class<?> gallery : galleries) {
            // The Empty classes are built directly rather than through type(), since they are
            // nested in this test.
            AndromoActivity activity = Robolectric.buildActivity(gallery.asSubclass(AndromoActivity.class)).setup().get();
            pick(activity, 0, "Set as wallpaper");
            pick(activity, 0, "Share");
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The Pictures folder must be missing or empty, meaning no copy was written for the
            // blank entry.
            assertFalse(pictures().exists() && pictures().list().length > 0);
        }
    }
}
