/*
 * Shows a grid of image assets bundled with the app and lets the user open, share or set one as
 * wallpaper. onCreate sizes the grid columns from the display and gives a PhotoAdapter that column
 * width; its view holders report taps to onItemClick and build a long-press menu whose item id is
 * the adapter position. onContextItemSelected turns that id back into a position, then shares the
 * asset through a content URI or, once the storage permission is granted, passes it to
 * setWallpaper. setWallpaper either streams the asset straight to WallpaperManager or copies it to
 * the public Pictures folder, registers it with the MediaStore and offers a Set-as chooser. The
 * wallpaperPending flag links those calls to WallpaperChangeReceiver, which shows a success toast
 * for the next wallpaper-changed broadcast.
 */
package com.callerio.exolyricswallpaper;

import android.Manifest;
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

public class Gallery187849 extends AndromoActivity implements ItemClickListener
{
	/**
	 * Shared by all instances and used only by isAdEnabled.
	 */
	private static AndromoActivity.PolicyChecker helper = new AndromoActivity.PolicyChecker();
	/**
	 * Read once when the class is loaded. Both the holders, when they attach the long-press
	 * listener, and the menu code read this static value.
	 */
	private static boolean wallpaperEnabled = !CompatChecker.isWallpaperDisabled();
	private static boolean shareEnabled = true;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	int selectedIndex = -1;
	private int previousIndex = -1;
	/**
	 * Raised just before a wallpaper is written through WallpaperManager. It is cleared by the
	 * receiver after its toast or by the IOException handlers, so a wallpaper change from
	 * elsewhere while it is false shows nothing.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Position kept across the asynchronous permission request and read back in
	 * onRequestPermissionsResult.
	 */
	private int pendingPosition;
	/**
	 * Request code that the rationale dialog passes to requestPermissions; it is set to
	 * WALLPAPER_PERMISSION_REQUEST_CODE before the dialog is shown.
	 */
	int permissionRequestCode;
	
	private static final int WALLPAPER_PERMISSION_REQUEST_CODE = 2;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	private int columnWidth = 0;
	private int spanCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value selects a single-column list.
	 */
	private int layoutMode = 1;

	/** Creates a publicly accessible copy of an image file from an application
	 *  asset.
	 *  @param position The position in the index of the file within the asset
	 *  folder
	 *  @param wallpaper Indicates whether the copy should be named "wallpaper"
	 *  instead of keeping the name of the original photo
	 *  @return null if no target file could be determined, otherwise the URI
	 *  of the image file
	 */
	private Uri saveImageToPictures(int position, boolean wallpaper)
	{
		Uri result = null;

		// An empty path means the photo_files entry for this position is blank, and the method
		// then returns null.
		String photoPath = getPhotoPath(position);
		if (photoPath != "")
		{
			Uri originalImageUri = Uri.parse(photoPath);
			if (originalImageUri != null)
			{
				File photoFile = null;
				String originalFileName = originalImageUri.getLastPathSegment();
				// Extension including the dot, e.g. sunset.png gives .png.
				String fileNameSuffix = originalFileName.substring(originalFileName.lastIndexOf("."));
				String fileNameRoot;
				// Wallpaper copies are named wallpaper plus the original extension, so repeated
				// saves yield wallpaper.png, wallpaper1.png and so on through uniqueFileUri.
				if (wallpaper == true)
				{
					if ((originalFileName != null) && (originalFileName.equals("") == false))
					{
						fileNameSuffix = originalFileName.substring(originalFileName.lastIndexOf("."));
					}
					else
					{
						fileNameSuffix = ".jpg";
					}
					fileNameRoot = "wallpaper";
				}
				else
				{
					if ((originalFileName != null) && (originalFileName.equals("") == false))
					{
						fileNameRoot = originalFileName;
					}
					else
					{
						fileNameRoot = "image";
						fileNameSuffix = ".jpg";
					}
				}
			    File tempDir;

				// Below API 8 the public Pictures directory lookup does not exist, so the path is
				// built by hand from the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					tempDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "EXO Lyrics Songs");
				}
				else
				{
					tempDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "EXO Lyrics Songs");
				}
				
				// Creates any missing parent folders too; a folder that still does not exist
				// surfaces later as an IOException from copyStream.
				if (tempDir.exists() == false)
				{
					tempDir.mkdirs();
				}

				String tempFilePath = tempDir.getAbsolutePath();

				//Get a unique file URI since it is possible that the standard
				//directory contains a file with even the same name already
				String tempFileURI = tempFilePath;
				if (tempFileURI != null)
				{ 
					tempFileURI = uniqueFileUri(tempFilePath, fileNameRoot, fileNameSuffix);
				}
				
				//Create the actual Uri object based on the generated file URI 
				Uri tempFileUri = null;			
				if (tempFileURI != null)
				{
					tempFileUri = Uri.parse(tempFileURI);
					if (tempFileUri != null) { photoFile = new File(tempFileUri.getPath()); }
				}

				if (photoFile != null)
				{
					//Copy the image file to the unique location
					try
					{
						// openFd works only on assets stored uncompressed in the package; a
						// compressed asset makes it throw an IOException, which is caught below.
						AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(photoPath);
						copyStream(fileDescriptor, photoFile);
						
						//Scan the image file so that it can be accessed from
						//other applications
	            		Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", tempFileUri);
	            		// The scan broadcast asks the media scanner to index the new file, so
	            		// other apps and the MediaStore query in setWallpaper can find it by path.
	            		sendBroadcast(intent);
	            		
	         			result = tempFileUri;
					}
					catch (IOException e)
					{
						// A partial copy is removed, so that the caller finds no file to offer
						e.printStackTrace();
						photoFile.delete();
						result = tempFileUri;
					}
				}
			}
		}
		return result;
	}

	private static String uniqueFileUri(String directory, String filename, String extension)
	{
		String result = filename+ extension;
		File f = new File(directory, result);
		int i = 0;
		while (f.exists())
		{
			i++;
			result = filename + i + extension;
			f = new File(directory, result);
		}
		return "file://" + directory + File.separator + result;
	}

	/**
	 * Copies the whole asset into target in 8 KB chunks and overwrites any existing file. I/O
	 * errors are logged and rethrown so that the caller's catch can react.
	 */
	private static void copyStream(AssetFileDescriptor source, File target) throws IOException
	{
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		try
		{
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(source.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(target));
			for (;;)
			{
				int count = input.read(buffer);
				// -1 marks the end of the stream; any shorter count still writes exactly the bytes
				// that were read.
				if (count == -1) { break; }
				output.write(buffer, 0, count);
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Closing the buffered output flushes its last partial chunk, so the file is complete
			// only once this close succeeds.
			try
			{
				if (input != null) { input.close(); }
				if (output != null) { output.close(); }
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Maps a list position to the asset path of an entry in photo_files, while the adapter's grid
	 * reads photo_index_files. Both arrays are indexed by the same position, so they must list the
	 * photos in the same order. A position past the array end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getPhotoPath(int position)
	{
		Resources res = getResources();
		String[] photoFiles = res.getStringArray(R.array.Gallery187849_photo_files);
		String result = "";
		if (!photoFiles[position].equals(""))
		{
			result = "Gallery187849/gallery_902040_548182_187849/" + photoFiles[position];
		}
		return result;
	}

	//
	// Wallpaper / set as dialog
	//
	
	private void setWallpaper(int position)
	{
		// Does nothing when wallpaper support was disabled at class load.
		if (wallpaperEnabled)
		{
			String photoPath;
			
    		// The direct asset-to-WallpaperManager path runs only on pre-Gingerbread devices where
    		// Set-as is unsupported; every other device goes through a public copy and a chooser.
    		if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!SettingsHelper.isSetAsSupported()) )
    		{
        		//Set the wallpaper directly from the asset
        		photoPath = getPhotoPath(position);
        		if (photoPath != "")
        		{
        			try
        			{
        				//Inform the receiver that it should show
        				//the wallpaper set success info
        				wallpaperPending = true;
        				// The flag is already raised here because the wallpaper-changed broadcast
        				// follows setStream, and the receiver must see the flag when it arrives.
        				InputStream stream = getResources().getAssets().open(photoPath);
        				WallpaperManager wpManager = WallpaperManager.getInstance(this);
        				try
        				{
        					wpManager.setStream(stream);
        				}
        				finally
        				{
        					// Closed in finally so the asset stream is released even when
        					// setStream throws.
        					stream.close();
        				}
        				
        				getString(R.string.Gallery187849_activity_title);

        			}
        			catch(IOException e)
        			{
        				//Wallpaper change failed
        				wallpaperPending = false;
        				Toast toast = Toast.makeText(Gallery187849.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
        				toast.show();
        			}
        		}

    		}
    		else if (wallpaperEnabled)
    		{
        		photoPath = getPhotoPath(position);
        		if (photoPath != "")
        		{
        			// The copy is always named wallpaper here, since wallpaperEnabled is true on
        			// this branch.
        			Uri copiedFileUri = saveImageToPictures(position, wallpaperEnabled);
        			File photoFile = new File(copiedFileUri.getPath());
        			Uri localUri = null;
        			String absoluteFilePath = photoFile.getAbsolutePath();

        			//Look up the copied image in the MediaStore, or add it there
        		    Cursor cursor = getContentResolver().query(
        		            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        		            new String[] { MediaStore.Images.Media._ID },
        		            MediaStore.Images.Media.DATA + "=? ",
        		            new String[] { absoluteFilePath }, null);
        		    
        		    Uri mediaStoreUri = null;
        		    
        		    // An existing MediaStore row for this exact file path is reused. Otherwise a
        		    // new row pointing at the file is inserted, which happens only when the copy
        		    // exists on disk.
        		    if (cursor != null && cursor.moveToFirst())
        		    {
        		        int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        		        mediaStoreUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        		        localUri = mediaStoreUri;
        		    }
        		    else if (photoFile.exists()) //Add image to file system
        		    {
        		        ContentValues values = new ContentValues();
        		        values.put(MediaStore.Images.Media.DATA, absoluteFilePath);
        		        localUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        		    }
        		    // Closed on both branches, after the id has been read.
        		    if (cursor != null)
        		    {
        		        cursor.close();
        		    }
        			
        			// localUri is null when the file is missing or the MediaStore insert returns
        			// null; the user then sees the failure toast.
        			if (localUri != null)
        			{
        				// ACTION_ATTACH_DATA with a content URI lets other apps offer to use the
        				// image, and the grant flags give the chosen app access to that URI.
        				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        				intent.setDataAndType(localUri, "image/*");
        				intent.putExtra("mimeType", "image/*");
        				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        	
        				Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				getString(R.string.Gallery187849_activity_title);
        				// When no activity can take the chooser, the code falls back first to the
        				// system wallpaper settings and then to writing the asset directly, as in
        				// the pre-Gingerbread branch.
        				try
        				{
        					startActivity(chooserIntent);
        				}
        				catch (ActivityNotFoundException ex)
        				{
        					//See if opening the system wallpaper settings is possible
        					if (SettingsHelper.canOpenWallpaperSettings())
        					{
        						//Launch system wallpaper settings
        						SettingsHelper.openWallpaperSettings(this);
        					}
        					else
        					{
        						//Handle failure to launch activity by setting
        						//the wallpaper directly
        						try
        						{
        							if (photoPath != "")
        							{
        								try
        								{
        									//Inform the receiver that it should show
        									//the wallpaper set success info
        									wallpaperPending = true;
        									InputStream stream = getResources().getAssets().open(photoPath);
        									WallpaperManager wpManager = WallpaperManager.getInstance(this);
        									try
        									{
        										wpManager.setStream(stream);
        									}
        									finally
        									{
        										stream.close();
        									}
        									getString(R.string.Gallery187849_activity_title);
        								}
        								catch(IOException e)
        								{
        									//Wallpaper change failed
        									wallpaperPending = false;
        									Toast toast = Toast.makeText(Gallery187849.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
        									toast.show();
        								}
        							}
        						}
        						catch (NullPointerException npe)
        						{
        							//Ignored
        						}
        					}
        				}
        			}
        			else
        			{
        				//The copy failed, so there is nothing to offer
        				Toast.makeText(Gallery187849.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        			}
        		}
    		}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// The detail activity is looked up by name at run time; if the class is absent, a tap
		// opens nothing.
		Class<?> target = null;
		try
		{
			target = Class.forName("com.callerio.exolyricswallpaper.Gallery187849_Content");
		}
		catch (ClassNotFoundException e)
		{
			//Content activity not available, nothing is opened
		}

		if (target != null)
		{
			Intent intent = new Intent(this, target);
			// CLEAR_TOP brings an existing detail activity forward instead of stacking a new one,
			// and index_position carries the tapped position.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		}
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}
	
	//
	// Menu / AndromoActivity
	//

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected final String getActivityTitle()
    {
		return getString(R.string.Gallery187849_activity_title);
    }
	
    @Override
    protected final boolean isAdEnabled()
    {
    	// Whether ads show is decided by the shared policy helper.
    	return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
		setContentView(R.layout.photo_index_main);
    }

	@Override
    public final void loadAds()
    {
		// Loads the superclass ads first and then the banner into this layout's contentAdLayout.
		super.loadAds();
	    AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	//
	// Photo adapter for supporting the index
	//

	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
        private final LayoutInflater inflater;
		private ImageLoader imageLoader = null;
		private int thumbnailSize;
		private ItemClickListener clickListener;
		
		Resources resources;
        String[] photoFiles;
		int photoIndexArrayId = R.array.Gallery187849_photo_index_files;

		/**
		 * size is the square edge, in pixels, given to every thumbnail, and listener receives taps
		 * from every holder.
		 */
		public PhotoAdapter(Context context, int size, ItemClickListener listener)
		{
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
        	// Grid entries come from photo_index_files, and getItemCount follows its length.
        	photoFiles = resources.getStringArray(photoIndexArrayId);
            thumbnailSize = size;
            clickListener = listener;
		}

		@Override
		public int getItemCount()
		{
			return photoFiles.length;
		}

	    @Override 
	    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position)
	    {
	    	final PhotoViewHolder holder = (PhotoViewHolder) rvHolder;
	    	
	        // A cell layout without a thumbnail view gets nothing bound.
	        if ( (holder != null) && (holder.thumbnail != null) )
            {
    			String photoFile = "Gallery187849/gallery_902040_548182_187849/" + photoFiles[position];
                ImageLoadCallback callback = new ImageLoadCallback(holder.thumbnail, photoFile);
                // The tag records which asset this recycled view is waiting for while the loader
                // works; it is cleared when the loader returns a drawable at once.
                holder.thumbnail.setTag(photoFile);
      			BitmapDrawable image = imageLoader.load(photoFile, callback);
      			if (image != null)
      			{
      				holder.thumbnail.setImageDrawable(image);
      				holder.thumbnail.setTag(null);
      			}
            }
	    }

	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
	    {
	        View view = LayoutInflater.from(viewGroup.getContext())
	            .inflate(R.layout.index_grid_entry, viewGroup, false);
	        // attachToRoot is false because RecyclerView adds the inflated view to its parent
	        // itself.
	        return new PhotoViewHolder(view, thumbnailSize, clickListener);
	    }
	    
	    /**
	     * Holds one grid cell and forwards taps and long-press menu creation, using the cell's
	     * current adapter position.
	     */
	    public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	    {
	    	ImageView thumbnail = null;
	    	private ItemClickListener listener;

	        public PhotoViewHolder(View view, int size, ItemClickListener listener)
	        {
	            super(view);
	            this.listener = listener;
	            view.setOnClickListener(this);
                // The long-press menu is attached only if at least one of its two actions is
                // enabled.
                if ( (wallpaperEnabled) || (shareEnabled) ) { view.setOnCreateContextMenuListener(this); }

                //Load thumbnail if image set has been defined in resources
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
	            if (thumbnail != null)
	            {
	            	// Forces a size-by-size cell, using the column width computed in onCreate.
	            	thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
	            }
	        }

	        @Override
	        public void onClick(View view)
	        {
	            if (listener != null)
	            {
	                // The position may be -1 (RecyclerView.NO_POSITION) during layout changes and
	                // is passed on as it is.
	                final int position = getAdapterPosition();
	                listener.onItemClick(position);
	            }
	        }

	        @Override
	        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	        {
	        	// The position is stored as each item's id so that onContextItemSelected can
	        	// recover it from getItemId; a -1 here is the value that method checks for.
	        	int position = getAdapterPosition();

	        	menu.setHeaderTitle(R.string.photo_context_menu_title);
	        	if (wallpaperEnabled)
                {
                    // Group 1 means wallpaper and group 3 means share; onContextItemSelected
                    // switches on these group ids.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled)
                {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
	        }
	    }
	}

	//
	// Menu / Options
	//

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are adapter positions set in onCreateContextMenu. A -1 means the holder had no
		// position, and the event then goes to the superclass.
		final int position = item.getItemId();
		if (position != -1)
		{
			int group = item.getGroupId();
			
			switch (group)
			{
    			case 1: //Set as dialog
    			{
                    if (wallpaperEnabled)
                    {
						int permissionCheck;
						// Position and request code are saved before asking, because the answer
						// arrives later in onRequestPermissionsResult, possibly after the
						// rationale dialog.
						permissionRequestCode = WALLPAPER_PERMISSION_REQUEST_CODE;
						pendingPosition = position;

						permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

						// If the permission isn't granted yet, ask for permission
						if (permissionCheck != PackageManager.PERMISSION_GRANTED)
						{
							// If the permission has been denied previously, show information about
							// why permission is needed
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								// Only OK requests the permission; Cancel just closes the dialog
								// and leaves pendingPosition unused.
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery187849.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
												break;

											case DialogInterface.BUTTON_NEGATIVE:
												break;
										}
									}
								};

	                			String alertMessage = getString(R.string.file_save_permission_request);
								new AlertDialog.Builder(this).setMessage(alertMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
								// Returning true consumes the menu event; the wallpaper is set
								// later, and only if the permission is granted.
								return true;
							}

							// Request the permission, a permission request 
							//  dialog is displayed automatically now.
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WALLPAPER_PERMISSION_REQUEST_CODE);
							return true;
						}
						else
						{
							// Permission already granted
							setWallpaper(position);
						}
                    }
                    break;
    			}
    			// The holder's menu never adds group 2, so this case consumes the event without
    			// acting.
    			case 2:
    			{
                    break;
    			}
    			case 3: //Share
    			{
                    if (shareEnabled == true)
                    {
                        Intent intent = null;
                        if (shareEnabled == true)
                        {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");

                            String photoPath = getPhotoPath(position);
                            if (photoPath != "")
                            {
                                // The share stream is a content URI made from the app's provider
                                // authority plus the asset path, so no copy is written to external
                                // storage.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.callerio.exolyricswallpaper.provider.FileAssetProvider/" + photoPath));

                                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.share_using));
                                intent = chooserIntent;
                            }
                            else
                            {
                                // A blank photo entry leaves nothing to share, so no activity is
                                // started.
                                intent = null;
                            }
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
    			}
				// Unknown groups go to the superclass and its result is returned; handled groups
				// return true below.
				default: { return super.onContextItemSelected(item); }
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Register receiver for handling
        //the wallpaper change confirmation messages
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper can be set from this activity, so a change made here is
        // never missed.
        registerReceiver(wallpaperReceiver, filter);

        setActivityTitle(R.string.Gallery187849_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        if (recyclerView != null)
        {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			// A third of the shorter screen side is the smallest allowed column width, e.g. 1080
			// by 1920 gives min(360, 640) = 360.
			final int minDim = Math.min(display.getWidth() / 3, display.getHeight() / 3); //Minimum thumbnail size
			double pixelCount = 0;
			
			columnWidth = minDim;
			pixelCount = (double) display.getWidth() / (double) columnWidth;
			spanCount = display.getWidth() / columnWidth;
			// Rounds the column count up when the width does not divide evenly, and the next line
			// then shrinks columnWidth so the columns fill the width. Width 1000 and height 1800
			// give minDim 333, 3.003 columns, spanCount 4 and columnWidth 250, while 1080 by 1920
			// stays at 3 columns of 360.
			if (spanCount < pixelCount) { spanCount++; }
			columnWidth = display.getWidth() / spanCount;

			// Declares that adapter changes do not alter the RecyclerView's own size, so it can
			// skip measuring itself again.
			recyclerView.setHasFixedSize(true);
			switch (layoutMode)
			{
				case 0:
				{
					layoutManager = new LinearLayoutManager(this);
					break;
				}
				case 1:
				{
					layoutManager = new GridLayoutManager(this, spanCount);
					break;
				}
				default:
				{
					layoutManager = new LinearLayoutManager(this);
					break;
				}
			}

			recyclerView.setLayoutManager(layoutManager);
			// columnWidth becomes the thumbnail edge, so the square cells span the full width.
			adapter = new PhotoAdapter(this, columnWidth, this);
			// Spacing decoration is added only to the grid layout.
			if (layoutMode == 1) { recyclerView.addItemDecoration(new GridSpacingDecoration(this)); }
			recyclerView.setAdapter(adapter);
        }

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
 		return super.onCreateOptionsMenu(menu);
 	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
 		switch (item.getItemId())
 		{
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults)
    {
    	if (requestCode == WALLPAPER_PERMISSION_REQUEST_CODE)
    	{
        	// An empty result array means the request was interrupted. Only an explicit grant sets
        	// the wallpaper, for the position saved in pendingPosition.
        	if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        	{
				// Permission granted
				setWallpaper(pendingPosition);
        	}
    	}
    	else
    	{
			// Defer finding the correct requestCode handler to the superclass
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }

    @Override
	protected void onResume()
	{
    	super.onResume();
	}

	@Override
    protected void onStart()
    {
        super.onStart();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * An inner class, so it can read and clear the activity's wallpaperPending, and the toast
	 * appears only for changes this activity started.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{
	    @Override
	    public final void onReceive(Context context, Intent intent)
	    {
	    	// Clearing the flag after the toast shows it once per set, even if more broadcasts
	    	// follow.
	    	if (wallpaperPending == true)
	    	{
				Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
				toast.show();
				wallpaperPending = false;
	    	}
	    }
	}
}
