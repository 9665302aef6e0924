/*
 * Shows the gallery's bundled asset photos as a scrolling grid of square thumbnails, opens a
 * detail screen on tap, and offers "set as wallpaper" and "share" from a long-press context menu.
 * The context menu stores the adapter position as the item id and the action as the group id, and
 * onContextItemSelected decodes both. The wallpaper action may need storage permission, so
 * selectedPosition carries the chosen position across the permission request until
 * onRequestPermissionsResult resumes it. setAsWallpaper copies the asset to public storage,
 * registers it with MediaStore and offers an ATTACH_DATA chooser, falling back to wallpaper
 * settings or a direct WallpaperManager stream. A WALLPAPER_CHANGED receiver, registered in
 * onCreate, reports success only while wallpaperPending is set.
 */
package com.callerio.exolyricswallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Acts as its own ItemClickListener: the adapter passes this activity to every thumbnail holder,
 * which calls onItemClick on tap.
 */
public class Gallery187851 extends AndromoActivity implements ItemClickListener {

    /**
     * Static so that the nested static ThumbnailHolder can read the feature flags when deciding
     * whether to attach a context menu and which entries to add.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once, when the class is loaded, so a change in CompatChecker's answer later in the
     * process is not seen.
     */
    private static boolean wallpaperEnabled = !CompatChecker.isWallpaperDisabled();
    private static AndromoActivity.PolicyChecker policyChecker = new AndromoActivity.PolicyChecker();
    GalleryAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Set to 2 just before a permission request so that the rationale dialog's listener requests
     * with the same code that onRequestPermissionsResult handles.
     */
    int permissionRequestCode;
    /**
     * Remembers which photo the wallpaper was requested for while the asynchronous permission
     * request is outstanding.
     */
    private int selectedPosition;
    int currentPosition = -1;
    private int pendingPosition = -1;
    /**
     * Set only just before a direct WallpaperManager stream and cleared by the receiver or on
     * failure, so the success toast appears only for wallpapers this screen set itself.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Both derived from the display in onCreate; they stay 0 until then.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects the grid layout and spacing decoration, 0 a single-column list; it is only
     * assigned here, so the grid is always used.
     */
    private int layoutMode = 1;

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Gallery187851_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared policy checker with the key "none" whether ads are shown on this screen.
        return policyChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position stored by onCreateContextMenu; -1 means the holder
        // had no position, so the item is passed to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        selectedPosition = position;

                        // Without the permission the wallpaper is not set here; the request's
                        // result arrives in onRequestPermissionsResult with code 2, which resumes
                        // with selectedPosition.
                        if (ContextCompat.checkSelfPermission(
                            this,
                            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                String message = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Uses permissionRequestCode, which is 2 at this
                                                // point, so the result is routed to the same case as
                                                // the direct request below.
                                                ActivityCompat.requestPermissions(
                                                        Gallery187851.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEUTRAL:
                                            default:
                                                break;
                                        }
                                    }
                                };

                                // OK and Cancel share one listener; Cancel reports
                                // BUTTON_NEGATIVE, which reaches the default branch and does
                                // nothing.
                                new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                                    .create().show();
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    2);
                            }
                            // The item is consumed even though the wallpaper is set only later,
                            // after the permission is granted.
                            return true;
                        } else {
                            setAsWallpaper(position);
                        }
                    }
                    break;
                // No menu entry in this class is added with group 2, so this case only consumes
                // the item.
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        if (shareEnabled) {
                            // Shares the photo as a content URI under the app's FileAssetProvider
                            // authority, wrapped in a chooser; for a blank array entry no intent
                            // is built and the item is still consumed below.
                            Intent file = new Intent("android.intent.action.SEND");
                            file.setType("image/jpeg");
                            String assetPath = getPhotoPath(position);
                            if (assetPath != "") {
                                file.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.callerio.exolyricswallpaper.provider.FileAssetProvider/" + assetPath));
                                file = Intent.createChooser(file, getString(R.string.share_using));
                            } else {
                                file = null;
                            }
                            if (file != null) {
                                startActivity(file);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group, including the wallpaper and share cases that did nothing,
            // reports the item as consumed.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IntentFilter wallpaperFilter;
        Display display;
        super.onCreate(savedInstanceState);
        wallpaperFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy; both must stay, or the receiver leaks or
        // the unregister call finds nothing registered.
        registerReceiver(this.wallpaperReceiver, wallpaperFilter);
        setActivityTitle(R.string.Gallery187851_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();

            // A thumbnail starts at a third of the shorter side, then the column count is rounded
            // up and the width is split evenly. Example: 1920x1080 gives min(640, 360) = 360, 1920
            // / 360 = 5, 5 < 5.33 so 6 columns, and 1920 / 6 = 320 px thumbnails.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // Compares the truncated integer quotient with the exact quotient, which rounds
            // columnCount up whenever the width is not a whole multiple of the thumbnail size.
            if (columnCount < (double) display.getWidth() / thumbnailSize){
                columnCount = columnCount + 1;
            }
            thumbnailSize = display.getWidth() / columnCount;

            // Item sizes do not depend on content, since every thumbnail is the same square size.
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case 0: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                }
                default:
                {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }
            recyclerView.setLayoutManager(layoutManager);

            // The final thumbnailSize reaches every holder, which sizes its image view as a square
            // of that side.
            adapter = new GalleryAdapter(this, thumbnailSize, this);

            if (layoutMode == 1) {
                // Spacing is added only in grid mode; the list layout has no decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
        }
        // The banner is loaded here as well as in loadAds, into the same contentAdLayout.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Only one permission is requested, so only the first result is checked; on denial
                // nothing happens and selectedPosition keeps its value.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Copies an asset into a file in 8 KB chunks; an IOException while copying or closing is
     * printed and then rethrown to the caller.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File dest)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int read;

            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            // read returns -1 at end of stream, and only the bytes actually read are written,
            // since the last chunk is usually shorter than the buffer.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Supplies one square thumbnail per entry of the photo index array, loading images through the
     * shared ImageLoader.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter  {

        private final LayoutInflater inflater;
        private ImageLoader imageLoader = null;
        /**
         * Positions in this array are also used as indexes into the separate photo file array read
         * by getPhotoPath.
         */
        int photoIndexArrayId = R.array.Gallery187851_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private int thumbSize;
        private ItemClickListener clickListener;


        public GalleryAdapter(Context context, int thumbSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbSize = thumbSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ThumbnailHolder holder = (ThumbnailHolder) viewHolder;
            if (holder != null && holder.thumbnail != null) {
                // The tag holds the asset path while the load may still be pending and is cleared
                // when load returns a drawable at once.
                String assetPath = "Gallery187851/gallery_902040_548182_187851/" + photoFiles[position];
                ImageView temp = holder.thumbnail;
                ImageLoadCallback callback = new ImageLoadCallback(temp, assetPath);
                holder.thumbnail.setTag(assetPath);
                BitmapDrawable thumbnail = imageLoader.load(assetPath, callback);
                if (thumbnail != null) {
                    holder.thumbnail.setImageDrawable(thumbnail);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(view, thumbSize, clickListener);
        }

        /**
         * Forwards taps to the listener and builds the context menu for its own position.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private ItemClickListener listener;

            public ThumbnailHolder(View itemView, int thumbSize, ItemClickListener itemClickListener) {
                super(itemView);
                listener = itemClickListener;
                itemView.setOnClickListener(this);
                // With both features off, no context menu listener is set and a long press shows
                // no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Makes the image a square of the side computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition returns -1 when the holder has no current position; that
                    // value is passed on unchanged.
                    int position = getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes the menu item id and the group id names the action, which
                // is how onContextItemSelected recovers both.
                int position = (int) getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }

        }


    }

    @Override
    public final void onItemClick(int position) {
        try {
            // The detail activity is looked up by name at run time; if the class is absent the
            // exception is swallowed and the tap does nothing.
            Class<?> c = Class.forName("com.callerio.exolyricswallpaper.Gallery187851_Content");
            Intent intent = new Intent(this, c);
            // CLEAR_TOP removes activities above an existing instance of the detail screen, and
            // index_position tells it which photo to show.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Reacts to WALLPAPER_CHANGED broadcasts; wallpaper changes from other sources arrive here too
     * but show no toast, since wallpaperPending is false then.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery187851.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery187851.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Uses a direct WallpaperManager stream on old platforms without "set as" support; otherwise
     * it copies the photo to public storage and lets the user pick an app.
     */
    private void setAsWallpaper(int currentPosition) {
        if (wallpaperEnabled) {
            // On API levels below 9, unless SettingsHelper reports "set as" support, the asset is
            // streamed straight into WallpaperManager and no file is written.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !SettingsHelper.isSetAsSupported()) {
                String assetPath = getPhotoPath(currentPosition);
                if (assetPath != "") {
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast that follows
                        // shows the success toast; reset if opening or streaming the asset fails.
                        Gallery187851.this.wallpaperPending = true;
                        InputStream is = Gallery187851.this.getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(Gallery187851.this).setStream(is);
                        } finally {
                            // Closed in finally so the asset stream is released even when
                            // setStream throws.
                            is.close();
                        }
                        getString(R.string.Gallery187851_activity_title);
                    } catch (IOException e) {
                        Gallery187851.this.wallpaperPending = false;
                        Toast.makeText(Gallery187851.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String assetPath = getPhotoPath(currentPosition);
                if (assetPath != "") {
                    Uri dest = prepareImageUri(currentPosition, wallpaperEnabled);
                    File destFile = new File(dest.getPath());
                    Uri uri = null;
                    String filePath = destFile.getAbsolutePath();
                    // Looks for an existing MediaStore row with this file path; if found, its _ID
                    // is appended to the images URI, e.g. id 42 gives the images content URI
                    // ending in /42.
                    Cursor cursor = Gallery187851.this.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                    BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=? ",
                            new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int idCol = cursor.getColumnIndex(BaseColumns._ID);
                        int id = cursor.getInt(idCol);
                        uri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (destFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, filePath);
                        uri = Gallery187851.this.getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (uri != null) {
                        Intent setWallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                        setWallpaperIntent.setDataAndType(uri, "image/*");
                        setWallpaperIntent.putExtra("mimeType", "image/*");
                        setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        setWallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(setWallpaperIntent,
                                getString(R.string.set_as_chooser_title));
                        // NEW_TASK on the chooser lets it start as its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getString(R.string.Gallery187851_activity_title);
                        try {
                            startActivity(chooserIntent);
                            return;
                        } catch (ActivityNotFoundException e) {
                            // Without a handler for the chooser, wallpaper settings are opened if
                            // SettingsHelper allows it; only otherwise is the asset streamed
                            // directly.
                            if (SettingsHelper.canOpenWallpaperSettings()) {
                                SettingsHelper.openWallpaperSettings(Gallery187851.this);
                                return;
                            }

                            // No app handles the chooser: set the wallpaper directly
                            try {
                                if (assetPath != "") {
                                    try {
                                        // As in the legacy path, the flag is raised before
                                        // streaming so the broadcast shows the success toast.
                                        Gallery187851.this.wallpaperPending = true;
                                        InputStream is = Gallery187851.this.getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(Gallery187851.this).setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getString(R.string.Gallery187851_activity_title);
                                    } catch (IOException e1) {
                                        Gallery187851.this.wallpaperPending = false;
                                        Toast.makeText(Gallery187851.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {

                            }
                        }
                    } else {
                        // The copy failed, so there is nothing to offer
                        Toast.makeText(Gallery187851.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * For a wallpaper the base name becomes "wallpaper" and the asset's extension is kept, so
     * "photo12.png" becomes "wallpaper.png". Otherwise the asset's own name is kept. A failed copy
     * is logged and deleted, and dest is still returned, so callers check that the file exists.
     */
    private Uri prepareImageUri(int currentPosition, boolean isWallpaperUri) {
        // An empty path, from a blank array entry, makes the method return null without copying
        // anything.
        String asset = getPhotoPath(currentPosition);
        if (asset != "") {
            Uri assetUri = Uri.parse(asset);
            String fileName = null;
            String extension = null;
            if (assetUri != null) {
                fileName = assetUri.getLastPathSegment();
                extension = fileName.substring(fileName.lastIndexOf("."));
                if (isWallpaperUri) {
                    if (fileName != null && !"".equals(fileName)) {
                        int dotIndex = fileName.lastIndexOf(".");
                        extension = fileName.substring(dotIndex);
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }
                File dir;
                // From FROYO on, the public Pictures directory comes from the platform; older
                // builds build the same path from the storage root, and both use the same fixed
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "EXO Lyrics Songs");
                else
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "EXO Lyrics Songs");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String dirPath = dir.getAbsolutePath();
                if (dirPath != null) {
                    // Picks a file name not yet taken in the folder, so an earlier copy is never
                    // overwritten.
                    dirPath = uniqueFileUrl(dirPath, fileName, extension);
                }
                Uri dest = null;
                if (dirPath != null) {
                    dest = Uri.parse(dirPath);
                }
                File destFile = null;
                if (dest != null) {
                    destFile = new File(dest.getPath());
                }
                if (destFile != null) {
                    AssetFileDescriptor assetFileDescriptor = null;
                    try {
                        assetFileDescriptor = Gallery187851.this.getResources().getAssets().openFd(asset);
                        Gallery187851.copyAsset(assetFileDescriptor, destFile);
                        // Asks the media scanner to index the new file so other apps can see it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dest);
                        Gallery187851.this.sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes a partial copy; dest is still returned, so setAsWallpaper checks
                        // for the file before inserting it into MediaStore.
                        destFile.delete();
                    }
                }
                return dest;
            }
        }
        return null;
    }

    /**
     * Tries name plus extension first, then appends 1, 2 and so on until a name is free. Example:
     * if wallpaper.png and wallpaper1.png exist, the result ends in wallpaper2.png.
     */
    private static String uniqueFileUrl(String baseUrl, String fileName, String fileExtension) {
        String result;
        File newFile;
        String url;
        url = fileName + fileExtension;
        newFile = new File(baseUrl, url);
        // i starts at 0 but the suffix is i + 1, so numbering begins at 1 and the bare name is
        // never retried.
        for (int i = 0; newFile.exists(); i = i + 1) {
            url = fileName + (i + 1) + fileExtension;
            newFile = new File(baseUrl, url);
        }

        result = "file://" + baseUrl + File.separator + url;
        return result;
    }

    /**
     * Reads the photo file array on every call; position must be a valid index into it, and a
     * blank entry yields an empty path that callers treat as no photo.
     */
    private String getPhotoPath(int currentPosition) {
        String[] files = getResources().getStringArray(R.array.Gallery187851_photo_files);
        String assetPath = "";
        if (!files[currentPosition].equals("")) {
            assetPath = "Gallery187851/gallery_902040_548182_187851/" + files[currentPosition];
        }
        return assetPath;
    }

}
