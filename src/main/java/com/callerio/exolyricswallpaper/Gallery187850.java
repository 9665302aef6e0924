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

public class Gallery187850 extends AndromoActivity implements ItemClickListener {
	/** Whether the user is allowed to share photos. */
	private static boolean shareEnabled = true;

	/** Whether the user is allowed to set photos as wallpaper. */
	private static boolean wallpaperEnabled = !CompatChecker.isWallpaperDisabled();

	private static AndromoActivity.PolicyChecker featureHelper = new AndromoActivity.PolicyChecker();

	int selectedPosition = -1;

	private int highlightPosition = -1;

	int permissionRequestCode;

	private int pendingPosition;

	public static final class PhotoAdapter extends RecyclerView.Adapter {

		private final LayoutInflater inflater;

		private ImageLoader imageLoader = null;

		/** Width and height of each square thumbnail. */
		private int thumbnailSize;

		/** Resource id of the array holding the thumbnail file names. */
		int layoutResId = R.array.Gallery187850_photo_index_files;

		String[] photoFiles;

		public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			this.resources = context.getResources();

			photoFiles = this.resources.getStringArray(layoutResId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}

		/** Holds the thumbnail view of a single cell of the photo index. */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements
		View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			private ItemClickListener clickListener;

			public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
				super(itemView);

				this.clickListener = clickListener;
				itemView.setOnClickListener(this);

				// The context menu offers the wallpaper and share actions
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}

				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Keep the thumbnail square
					LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
					thumbnail.setLayoutParams(imageLayout);
				}
			}

			@Override
			public final void onClick(View v) {
				if (clickListener != null) {
					// During layout changes this can be RecyclerView.NO_POSITION (-1). It is
					// passed on unchanged.
					int position = getAdapterPosition();
					clickListener.onItemClick(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (wallpaperEnabled) {
					// The group id carries the action and the item id the gallery position; the
					// groups 1 and 3 must match WALLPAPER_SUB_MENU and SHARE_SUB_MENU in
					// onContextItemSelected.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(view, this.thumbnailSize, this.clickListener);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
			if (holder == null || holder.thumbnail == null) {
				return;
			}

			String artFile = "Gallery187850/gallery_902040_548182_187850/" + photoFiles[position];

			// The tag marks which image the view still expects, so a recycled
			// view does not receive a stale thumbnail
			ImageLoadCallback callback = new ImageLoadCallback(holder.thumbnail, artFile);
			holder.thumbnail.setTag(artFile);

			// A cached drawable is set at once; otherwise the callback sets it later
			BitmapDrawable recyclerDrawable = imageLoader.load(artFile, callback);
			if (recyclerDrawable != null) {
				holder.thumbnail.setImageDrawable(recyclerDrawable);
				// The view already shows its image, so it no longer expects a pending load.
				holder.thumbnail.setTag(null);
			}
		}

		/** Return the total number of photos in the gallery. */
		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		Resources resources;

		private ItemClickListener clickListener;
	}

	/** 0 for a linear list, 1 for a grid. */
	private int layoutType = 1;

	protected RecyclerView recyclerView;

	protected RecyclerView.LayoutManager layoutManager;

	PhotoAdapter adapter;

	/** Width of each column. */
	private int columnWidth = 0;

	/** Total column count for the index grid. */
	private int columnCount = 0;

	/**
	 * True if the user is waiting for their wallpaper to finish setting;
	 * otherwise false.
	 */
	private boolean awaitingWallpaperChange = false;

	/** Broadcast receiver for when wallpaper changes */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

	@Override
	public final void loadAds() {
		super.loadAds();

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy. The two must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		this.registerReceiver(wallpaperChangeReceiver, filter);

		setActivityTitle(R.string.Gallery187850_activity_title);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();

			// Column width is a third of the shorter side. For example, 1920x1080 gives min(640,
			// 360) = 360, so 1920 / 360 = 5 columns, rounded up to 6, and the final width is 1920
			// / 6 = 320. At 1080x1920 it is 360, giving exactly 3 columns of 360.
			this.columnWidth = Math.min(d.getWidth() / 3, d.getHeight() / 3);

			this.columnCount = (d.getWidth() / columnWidth);

			// Round up if necessary
			if (columnCount < (double) d.getWidth() / columnWidth) {
				columnCount++;
			}

			// Shrinks each column so that they use up the full viewport.
			this.columnWidth = d.getWidth() / columnCount;

			// The RecyclerView's own size does not depend on its items.
			recyclerView.setHasFixedSize(true);

			switch (layoutType) {
			case 0:
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1:
				layoutManager = new GridLayoutManager(this, columnCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;
			}

			recyclerView.setLayoutManager(layoutManager);

			adapter = new PhotoAdapter(this, columnWidth, this);

			if (layoutType == 1) {
				// Spacing is only added to the grid layout.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}

			recyclerView.setAdapter(this.adapter);
		}

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onItemClick(int position) {
		// Opens the photo content activity at the clicked position
		try {
			// The content activity is looked up by name. If the class is absent, the click does
			// nothing.
			Class<?> contentClass = Class.forName("com.callerio.exolyricswallpaper.Gallery187850_Content");

			Intent contentIntent = new Intent(this, contentClass);

			// An existing content activity above this one in the task is cleared, not stacked
			// again.
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			contentIntent.putExtra("index_position", position);
			ActivityLauncher.launch(this, contentIntent);
		} catch (ClassNotFoundException e) {
			// Content activity not available
		}
	}

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only the direct stream path raises this flag, so wallpaper changes made through the
			// "set as" chooser or by other apps show no toast.
			if (awaitingWallpaperChange) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				awaitingWallpaperChange = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean toReturn = true;

		final int TUTORIAL_ITEM_ID = -1;
		final int WALLPAPER_SUB_MENU = 1;
		final int CAPTION_SUB_MENU = 2;
		final int SHARE_SUB_MENU = 3;

		// The item id holds the gallery position, the group id the chosen action
		int selectedIndex = item.getItemId();
		// Items with id -1 are not gallery positions, so they go to the base class.
		if (selectedIndex == TUTORIAL_ITEM_ID) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case WALLPAPER_SUB_MENU:
			if (wallpaperEnabled) {
				// This request code must match case 2 in onRequestPermissionsResult, and so must
				// the literal 2 used below. The position is stored first because the permission
				// result arrives in a later callback.
				permissionRequestCode = 2;
				pendingPosition = selectedIndex;

				final String REQUIRED_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

				if (ContextCompat.checkSelfPermission(this, REQUIRED_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSION)) {
						String message = getString(R.string.file_save_permission_request);
						DialogInterface.OnClickListener dialogueClickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Gallery187850.this,
											new String[] { REQUIRED_PERMISSION }, permissionRequestCode);
								}
								return;
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, dialogueClickListener);
						builder.setNegativeButton(android.R.string.cancel, dialogueClickListener);

						AlertDialog dialog = builder.create();
						dialog.show();

					} else {
						ActivityCompat.requestPermissions(Gallery187850.this, new String[] { REQUIRED_PERMISSION },
								2);
					}

				} else {
					// Permission already granted
					setAsWallpaper(pendingPosition);
				}
			}

			toReturn = true;
			break;

		case CAPTION_SUB_MENU:
			break;

		case SHARE_SUB_MENU:
			if (shareEnabled) {
				Intent chooser = null;

				if (shareEnabled) {
					// The asset is served through the app's file asset provider
					Intent shareAction = new Intent(Intent.ACTION_SEND);
					shareAction.setType("image/jpeg");
					String photoPath = getPhotoPath(selectedIndex);
					if (photoPath != "") {
						shareAction.putExtra(Intent.EXTRA_STREAM,
								Uri.parse("content://com.callerio.exolyricswallpaper.provider.FileAssetProvider/"
										+ photoPath));

						chooser = Intent.createChooser(shareAction, getString(R.string.share_using));
					}
				}

				if (chooser != null) {
					startActivity(chooser);

					toReturn = true;
				}
			}
			// toReturn starts true, so the share case reports the item as handled even when no
			// chooser was started.
			break;

		default:
			toReturn = super.onContextItemSelected(item);
		}

		return toReturn;
	}

	/**
	 * Sets the photo at the given index as wallpaper, either through a "set as"
	 * chooser on a copy in the pictures folder or directly from the asset stream.
	 * 
	 * @param selectedIndex the index of the photo in the gallery
	 */
	private void setAsWallpaper(final int selectedIndex) {
		if (wallpaperEnabled) {
			// The chooser path runs on SDK 9 and above, or when SettingsHelper reports "set as"
			// support. Otherwise the wallpaper is set straight from the asset stream.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || SettingsHelper.isSetAsSupported()) {
				if (wallpaperEnabled) {
					String photoPath = getPhotoPath(selectedIndex);
					if (photoPath != "") {
						Uri uri = copyAssetToPictures(selectedIndex, wallpaperEnabled);
						File file = new File(uri.getPath());
						String imagePath = file.getAbsolutePath();
						// The MediaStore is searched by file path so that an earlier entry is
						// reused. Otherwise a new row is inserted for the file. A content Uri is
						// handed to the "set as" apps together with read and write grants.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
								new String[] { imagePath }, null);

						if (cursor != null && cursor.moveToFirst()) {
							int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
							Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							uri = Uri.withAppendedPath(baseUri, "" + imageId);

						} else if (file.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, imagePath);

							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						} else {
							// With no row and no file, the uri stays null and no chooser is shown.
							uri = null;
						}
						if (cursor != null) {
							cursor.close();
						}

						if (uri != null) {
							Intent outIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							outIntent.setDataAndType(uri, "image/*");
							outIntent.putExtra("mimeType", "image/*");
							outIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooserIntent = Intent.createChooser(outIntent,
									getString(R.string.set_as_chooser_title));
							// Needed so the chooser can start even when it is not launched from an
							// activity task stack.
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getString(R.string.Gallery187850_activity_title);

							try {
								startActivity(chooserIntent);

							} catch (ActivityNotFoundException e) {
								// No app handles "set as"
								if (SettingsHelper.canOpenWallpaperSettings()) {
									SettingsHelper.openWallpaperSettings(this);
									return;
								}

								try {
									// Used when no app accepts ACTION_ATTACH_DATA and no fallback
									// handler exists. In that case the wallpaper is written
									// directly from the asset stream.
									setWallpaperFromOutputStream(selectedIndex);
								} catch (NullPointerException e1) {
									// Wallpaper could not be set
								}
							}
						} else {
							// The copy failed, so there is nothing to offer
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}

			} else {
				setWallpaperFromOutputStream(selectedIndex);
			}
		}
	}

	/**
	 * Sets the wallpaper directly from the asset's input stream.
	 */
	private void setWallpaperFromOutputStream(int selectedIndex) {
		String photoPath = getPhotoPath(selectedIndex);
		if (photoPath != "") {
			try {
				// The flag is raised before setStream so that the ACTION_WALLPAPER_CHANGED
				// broadcast caused by this call finds it set and shows the success toast. It is
				// cleared again if the asset cannot be read.
				awaitingWallpaperChange = true;

				InputStream is = getResources().getAssets().open(photoPath);
				try {
					WallpaperManager.getInstance(this).setStream(is);
				} finally {
					is.close();
				}

				getString(R.string.Gallery187850_activity_title);

			} catch (IOException e) {
				awaitingWallpaperChange = false;

				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Copies the photo asset at the given index into the public pictures folder.
	 * 
	 * @param selectedIndex the index of the photo to save
	 * @param forWallpaper whether the copy is named "wallpaper" instead of keeping the asset's name
	 * @return The Uri of the saved file, or null if the photo has no path.
	 */
	private Uri copyAssetToPictures(int selectedIndex, boolean forWallpaper) {
		File file = null;
		String sourceFilename = getPhotoPath(selectedIndex);

		if (sourceFilename != "") {
			Uri uri = Uri.parse(sourceFilename);
			if (uri != null) {
				String name = uri.getLastPathSegment();
				// The asset name must contain a dot. The extension keeps it, so "a.png" gives
				// ".png". For wallpaper the copy becomes "wallpaper.png".
				String ext = name.substring(name.lastIndexOf("."));
				if (forWallpaper) {
					if (name != null && !"".equals(name)) {
						ext = name.substring(name.lastIndexOf("."));
						name = "wallpaper";

					} else {
						name = "wallpaper";
						ext = ".jpg";
					}

				} else if (name == null || "".equals(name)) {
					name = "image";
					ext = ".jpg";
				}

				File picturesDir;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "EXO Lyrics Songs");
				} else {
					picturesDir = new File(
							Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator
									+ "EXO Lyrics Songs");
				}

				if (!picturesDir.exists()) {
					picturesDir.mkdirs();
				}

				String destinationPath = picturesDir.getAbsolutePath();
				if (destinationPath != null) {
					// Pick a name that does not overwrite an earlier copy
					destinationPath = uniqueFilePath(destinationPath, name, ext);
				}

				Uri assetUri;
				if (destinationPath != null) {
					assetUri = Uri.parse(destinationPath);
					if (assetUri != null) {
						file = new File(assetUri.getPath());
					}
				} else {
					assetUri = null;
				}

				if (file != null) {
					try {
						// openFd only works for assets stored uncompressed in the APK. A failure
						// here is caught below, any partial copy is deleted and the Uri is still
						// returned. The caller then finds no MediaStore row and no file, and says
						// that the wallpaper was not set.
						copyAssetToFile(getResources().getAssets().openFd(sourceFilename), file);

						// Let the media scanner pick up the new file
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, assetUri));
					} catch (IOException e) {
						e.printStackTrace();
						file.delete();
					}
				}

				return assetUri;
			}
		}

		return null;
	}

	/**
	 * Gets a file URI in the given directory that does not point to an existing
	 * file, numbering the name if needed.
	 */
	private static String uniqueFilePath(String dir, String name, String ext) {
		int count = 0;
		String fileName = name + ext;
		File f = new File(dir, fileName);
		while (f.exists()) {
			// Numbering starts at 1. If wallpaper.jpg exists, the result is wallpaper1.jpg, then
			// wallpaper2.jpg, and so on.
			fileName = name + (++count) + ext;
			f = new File(dir, fileName);

		}

		return "file://" + dir + File.separator + fileName;
	}

	/**
	 * Copies an asset to the given file.
	 * 
	 * @param afd the file descriptor of the source asset
	 * @param destination the target file
	 * @throws IOException if reading, writing or closing fails
	 */
	private static void copyAssetToFile(android.content.res.AssetFileDescriptor afd, File destination)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The copy uses an 8 KiB buffer. Any read, write or close error is printed and
			// rethrown to the caller.
			byte[] buffer = new byte[8 * 1024];
			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destination));

			// read returns -1 at end of stream. Each pass writes only the bytes actually read.
			for (int read = 0; (read = in.read(buffer)) != -1;) {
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

			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}

		}
	}

	/**
	 * Returns the asset path of the photo at the given index.
	 * 
	 * @param i the index of the photo
	 * @return The path to the photo in the assets folder, or an empty string
	 */
	private String getPhotoPath(int i) {
		// Gallery positions index this array and the thumbnail array
		// R.array.Gallery187850_photo_index_files together. Both must list the same photos in the
		// same order, or a tap opens a different photo than the one shown. A position past the end
		// throws ArrayIndexOutOfBoundsException.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery187850_photo_files);
		if (!photoFiles[i].equals("")) {
			return "Gallery187850/gallery_902040_548182_187850/" + photoFiles[i];
		} else {
			return "";
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Gallery187850_activity_title);
	}

	@Override
	protected final boolean isAdEnabled() {
		return featureHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * Sets the pending wallpaper once the storage permission is granted.
	 * 
	 * @param requestCode The request code passed in requestPermissions.
	 * @param permissions The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 2: {
			// An empty result array means the request was cancelled. In that case no wallpaper is
			// set and the pending position stays unused.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(pendingPosition);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
