/*
 * Decodes images into memory-limited bitmaps and shows them in image views. getMmsImage reads an
 * MMS part's bytes from the content resolver and decodes them, while decodeSampledBitmap decodes
 * in two passes: it reads only the bounds, asks calculateBitmapSampleSize for a power-of-two
 * reduction, then decodes in RGB_565. BitmapWorkerTask runs that decode off the main thread and,
 * in onPostExecute, puts the result either in a view registered in Cache's icon cache or in its
 * own weakly held view, storing thumbnails in Cache unless a full image was requested. Results
 * outside the chat branch that exceed 2048 on a side are halved, and landscape ones rotated; a
 * null decode falls back to Glide loading the raw bytes.
 */
package com.belvivio.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belvivio.Cache;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Set;

public class BitmapUtils{

	/***
	 * <h1>getMmsImage</h1><br>
	 * This method is used to grab the bitmap from an MMS message
	 */
	public static Bitmap getMmsImage(Context c, String _id) {
        // The id is appended to the MMS part URI; if opening or decoding throws, the exception is
        // caught and the method returns null.
        Uri partURI = Uri.parse("content://mms/part/" + _id);
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = c.getContentResolver().openInputStream(partURI);
            // decodeStream returns null when the bytes are not a decodable image, so callers must
            // handle a null result in that case too.
            bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
        } 
        catch (Exception e) {e.printStackTrace();}
        finally {
            // The stream is closed in finally so it is released even when decoding fails; it is
            // still null only if opening failed.
            if (is != null) {
                try {is.close();} 
                catch (Exception e) {e.printStackTrace();}
            }
        }
        return bitmap;
    }
	
	/***
	 * <h1>decodeSampledBitmap</h1><br>
	 * This method is used to down scale a bitmap to allocate less memory
	 */
	public static Bitmap decodeSampledBitmap(byte[] res, int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // A bounds-only decode allocates no pixels; it just fills outWidth and outHeight, which
	    // calculateBitmapSampleSize reads next.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(res, 0, res.length, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateBitmapSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    options.inScaled = true;
	    // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of the default 4-byte
	    // ARGB_8888.
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    Bitmap decodedBitmap = null;
	    try{
		    // An OutOfMemoryError here is caught so the method returns null, which
		    // BitmapWorkerTask handles by falling back to Glide.
		    decodedBitmap = BitmapFactory.decodeByteArray(res, 0, res.length, options);
	    }
	    catch(OutOfMemoryError e){
	    	e.printStackTrace();
	    }
	    return decodedBitmap;
	}
	
	/**
	 * Expects options already filled by a bounds-only decode; the result is the inSampleSize for
	 * the real decode.
	 */
	public static int calculateBitmapSampleSize( BitmapFactory.Options options,	int reqWidth, int reqHeight) {

	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // When the image fits the requested size on both sides, 1 is returned and the image
	    // decodes at full resolution.
	    if (height > reqHeight || width > reqWidth ) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) >= reqHeight
	                && (halfWidth / inSampleSize) >= reqWidth) {
	            // Example: a 4000x3000 image with 500x500 requested gives halves 2000 and 1500;
	            // sizes 1 and 2 pass (1500, 750 are at least 500), 4 gives 375 and stops, so 4 is
	            // returned and the decode is 1000x750, still at least the requested size.
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Executed with two Integer arguments, width then height, which serve as the decode target
	 * and, in the chat branch, as the exact output size.
	 */
	public static class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		
	    /**
	     * Holding the view weakly lets it be collected while the task runs, so every use re-checks
	     * get() for null.
	     */
	    private final WeakReference<ImageView> imageViewReference;
	    /**
	     * The raw bytes are kept after decoding because thumbnail storage and the Glide fallback
	     * both reuse them.
	     */
	    private byte[] decodedImage = new byte[0];
	    private int imageWidth, imageHeight;
	    private boolean chatImage = false, loadFullImage;
	    private String cacheContentID;
	    private Context context;

	    public BitmapWorkerTask(Context context, ImageView imageView, byte[] decodedImage, boolean chatImage, String contentID,
	    		boolean loadFullImage){
	    	this.chatImage = chatImage;
	    	this.decodedImage = decodedImage;
	    	this.cacheContentID = contentID;
	    	this.context = context;
	    	this.loadFullImage = loadFullImage;
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(Integer... params) {

	    	// Fewer than two arguments makes these reads throw ArrayIndexOutOfBoundsException.
	    	this.imageWidth = params[0];
	    	this.imageHeight = params[1];
	    	
	    	Log.i("Bitmap Info", "Width: "+imageWidth);
	    	Log.i("Bitmap Info", "Height: "+imageHeight);
	    	Log.i("Bitmap Info", "Size: "+decodedImage.length);
	        return decodeSampledBitmap(decodedImage, imageWidth, imageHeight);
	    }

	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	// The key snapshot is taken once and used to skip work when a thumbnail for this
	    	// content id already exists, unless a full image was requested.
	    	Set<String> set = Cache.getThumbnailCache().snapshot().keySet();
	    	try{
	    		if (bitmap != null && imageViewReference != null){
			    	// === Chat image with a registered icon view ===
			        if(chatImage && (!set.contains(cacheContentID) || loadFullImage) && Cache.getIconCache().get(cacheContentID) != null){
			        	final Bitmap bm = bitmap;
			        	Bitmap tempBitmap = null;
			            tempBitmap = Bitmap.createScaledBitmap(bm, this.imageWidth, this.imageHeight, true);
			            Drawable localBitmap = new BitmapDrawable(context.getResources(), tempBitmap);
			            // === Add image to local cache ===
			            if(!this.loadFullImage){
			            	// Thumbnails go both to the in-memory cache and, with the original
			            	// bytes, through createThumbnailInCache; full images are not cached.
			            	Cache.addToLocalThumbnailCache(this.cacheContentID, localBitmap);
			            	Cache.createThumbnailInCache(this.context, this.cacheContentID, decodedImage);
			            }
			            Cache.getIconCache().get(cacheContentID).setImageDrawable(localBitmap);
			        }
			        else if(bitmap.getHeight() <= 2048 && bitmap.getWidth() <= 2048){

				        if (imageViewReference != null && bitmap != null) {
				            final ImageView imageView = imageViewReference.get();
				            if (imageView != null && context != null) {
				            	// This check reads a fresh snapshot of the thumbnail keys instead
				            	// of the one taken at the start.
				            	if(!Cache.getThumbnailCache().snapshot().keySet().contains(cacheContentID) || loadFullImage){
				            		// === Create the drawable and cache it ===
							        Drawable localBitmap = new BitmapDrawable(context.getResources(), bitmap);
							        if(!this.loadFullImage){
							        	Cache.addToLocalThumbnailCache(this.cacheContentID, localBitmap);
							        	Cache.createThumbnailInCache(this.context, this.cacheContentID, decodedImage);
							        }
							        // A full image goes to the task's own view; a thumbnail is
							        // shown only in the view registered for the id, and nowhere if
							        // none is registered.
							        if(this.loadFullImage){
							        	imageView.setImageDrawable(localBitmap);
							        }
							        else if(Cache.getIconCache().get(cacheContentID) != null){
							        	Cache.getIconCache().get(cacheContentID).setImageDrawable(localBitmap);
							        }
				            	}
				            }
				        }
			        }
			        else{
			        	Log.i("Bitmap Info", "Scaling down bitmap");
			        	Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, 
			        			(int)(bitmap.getWidth()*0.5), (int)(bitmap.getHeight()*0.5), true);
			        	// The original is recycled once the half-size copy exists, so only
			        	// tempBitmap or its rotated copy may be used afterwards.
			        	bitmap.recycle();
			        	// Landscape results are turned 90 degrees; for example a 5000x3000 decode
			        	// halves to 2500x1500 and becomes 1500x2500.
			        	if(tempBitmap.getWidth() > tempBitmap.getHeight()){
			        		int w = tempBitmap.getWidth();
			        	    int h = tempBitmap.getHeight();
			        	    // Setting post rotate to 90
			        	    Matrix mtx = new Matrix();
			        	    mtx.postRotate(90);
			        	    // Rotating Bitmap
			        	    Bitmap rotatedBMP = Bitmap.createBitmap(tempBitmap, 0, 0, w, h, mtx, true);
			        	    tempBitmap.recycle();
			        	    if(!set.contains(cacheContentID) || loadFullImage){
				        		// === Create the drawable and cache it ===
						        Drawable smallBitmap = new BitmapDrawable(context.getResources(), rotatedBMP);
						        if(!this.loadFullImage){
						        	Cache.addToLocalThumbnailCache(this.cacheContentID, smallBitmap);
						        	Cache.createThumbnailInCache(this.context, this.cacheContentID, decodedImage);
						        }
						        // A thumbnail goes to the registered icon view when there is one,
						        // otherwise to the task's own view; a full image always goes to
						        // the task's own view.
						        if(!this.loadFullImage && Cache.getIconCache().get(cacheContentID) != null){
						        	Cache.getIconCache().get(cacheContentID).setImageDrawable(smallBitmap);
						        }
						        else{
						        	final ImageView target = imageViewReference.get();
						        	if(target != null) target.setImageDrawable(smallBitmap);
						        }
			        		}
			        	}
			        	else{
							if(!set.contains(cacheContentID) || loadFullImage){
				        		// === Create the drawable and cache it ===
						        Drawable smallBitmap = new BitmapDrawable(context.getResources(), tempBitmap);
						        if(!this.loadFullImage){
						        	Cache.addToLocalThumbnailCache(this.cacheContentID, smallBitmap);
						        	Cache.createThumbnailInCache(this.context, this.cacheContentID, decodedImage);
						        }
						        if(!this.loadFullImage && Cache.getIconCache().get(cacheContentID) != null){
						        	Cache.getIconCache().get(cacheContentID).setImageDrawable(smallBitmap);
						        }
						        else{
						        	final ImageView target = imageViewReference.get();
						        	if(target != null) target.setImageDrawable(smallBitmap);
						        }
			        		}
			        	}
				    }
					
			    }
		        else{
		        	// With no bitmap, Glide decodes the same raw bytes into the view, bypassing
		        	// its memory cache.
		        	if(imageViewReference != null){
		        		Log.e("Bitmap Error", "Encountered null bitmap");
		        		final ImageView target = imageViewReference.get();
		        		if(target != null){
		        			Glide.with(this.context).load(decodedImage)
		        			.skipMemoryCache( true ).into(target);
		        		}
		        	}
		        }
	    	}
	    	catch(OutOfMemoryError e){
	    		e.printStackTrace();
	    		bitmap.recycle();
	    	}
	    }
	}
	
	/**
	 * Multiplies by densityDpi over the 160 dpi baseline, so 16dp at 480 dpi gives 48 pixels; the
	 * system display metrics are used, and the rounded result is still returned as a float.
	 */
	public static float convertDpToPixel(float dp) {

	    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	    float px = dp * (metrics.densityDpi/160f);
	    return Math.round(px);        
	}
}
