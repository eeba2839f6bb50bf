/*
 * Resolves an image by its local file path in three tiers: a shared soft-reference memory cache,
 * the file on disk, then a background download saved to that path. The four-argument loadDrawable
 * returns a drawable at once when it can. Otherwise it leaves a null placeholder in the cache,
 * downloads on a new thread and delivers the result through a Handler to an ImageCallback. The
 * download path and the four-argument loader scale decoded images by the display density relative
 * to 240 dpi.
 */
package info.selnorex.appcenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import info.selnorex.GameConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {
    /**
     * Static cache shared by every caller and keyed by local file path. Soft references let the GC
     * drop drawables under memory pressure. Synchronized, as the download threads write it.
     */
    static private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    /**
     * Also drops pending-download placeholders, so a request made while such a download runs
     * starts a second one.
     */
    public static void clearCache(){
    	imageCache.clear();
    }
    
    /**
     * Looks only in the cache and on disk, with no download and no density scaling, and returns
     * null if the file is missing or empty. It shares the cache with the scaling loader, so
     * whichever method decodes a path first decides the size both return.
     */
    public static Drawable loadDrawable(String imageLocalPath) {
    	  if (imageCache.containsKey(imageLocalPath)) {
              SoftReference<Drawable> softReference = imageCache.get(imageLocalPath);
              Drawable drawable = softReference != null ? softReference.get() : null;
              if (drawable != null) {
                  return drawable;
              }
          }
    	File localFile = new File(imageLocalPath); 
        if( localFile.exists() && localFile.length() > 0){
    	  Bitmap bitmap = BitmapFactory.decodeFile(imageLocalPath);
    	  Drawable drawable = new BitmapDrawable(bitmap);
    	  imageCache.put(imageLocalPath, new SoftReference<Drawable>(drawable));
    	  return drawable;
        }
    	return null;
    }

    // Returns a cached or local drawable at once; otherwise starts a download and reports it through the callback
    public static Drawable loadDrawable(final String localFile, final String imageUrl,
    		final String tag,final ImageCallback imageCallback) {
        if (imageCache.containsKey(localFile)) {
            SoftReference<Drawable> softReference = imageCache.get(localFile);
            Drawable drawable = softReference != null ? softReference.get() : null;
            if (drawable != null) {
                return drawable;
            }
        }
        File local = new File(localFile); 
        // A zero-length file counts as absent. If decoding fails, the code falls through to the
        // download, which rewrites the file.
        if( local.exists() && local.length() > 0){
      	  Bitmap bitmap = BitmapFactory.decodeFile(localFile);
      	  Drawable drawable = null;
      	  if( bitmap != null ){
      		  if( GameConfig.mDpi != 240.0f ){
      			  // For example, mDpi 160 gives a scale of 0.667, so a 240x120 image becomes
      			  // 160x80. The original bitmap is recycled because only the scaled copy is kept.
      			  float scale = GameConfig.mDpi / 240.0f ;
       			  int h = (int)(bitmap.getHeight()* scale);
       			  int w = (int)(bitmap.getWidth()* scale);
      		      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w,h, false);
      		      bitmap.recycle();
      	    	  drawable = new BitmapDrawable(scaled);
      	      }else{
  		          drawable = new BitmapDrawable(bitmap);       	  	  
      	      }
      		  imageCache.put(localFile, new SoftReference<Drawable>(drawable));
        	  return drawable;
      	  }
        }

        // Created on the calling thread, which must have a Looper; the callback later runs on that
        // thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, tag);
            }
        };
        
        // imageUrl must not be null. With an empty URL nothing is downloaded, null is returned and
        // the callback never fires.
        if( imageUrl.length()>0){
        SoftReference<Drawable> softReference = imageCache.get(localFile);
        // Any existing entry, whether a pending placeholder or a reference the GC cleared, starts
        // no download; that caller gets null and no callback.
        if ( softReference ==null ){
        	// placeholder entry so the same image is not downloaded twice at once
        	imageCache.put(localFile, new SoftReference<Drawable>(null));
        new Thread() {
            @Override
            public void run() {
                Drawable drawable = loadImageFromUrlAndSaveAsLocalFile(imageUrl, localFile);
                // Replaces the placeholder with the result in one step. A failed download only
                // drops it, so a later request tries again, and delivers null.
                synchronized (imageCache) {
                    imageCache.remove(localFile);
                    if (drawable != null) imageCache.put(localFile, new SoftReference<Drawable>(drawable));
                }
                // The callback receives null when the download or the decoding failed.
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start(); 
        }
    }
        return null;
    }

    /**
     * Decodes the response directly into an unscaled drawable, without saving it to disk.
     */
    public static Drawable loadImageFromUrl(String url) {
    	Drawable res = null;
    	InputStream in = null;
    	try {
			URL address = new URL(url);
			if( address == null ) return res;
			in = (InputStream)address.getContent();
			if( in == null) return res;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        res = Drawable.createFromStream(in, "src");
        if (in != null) try { in.close(); } catch (IOException e) { }
        return res;
    }

    
    /**
     * Saves the response to localpath in 4 KB chunks, then decodes the saved file with the same
     * density scaling as loadDrawable. Returns null on a bad URL, a connection error, or a file
     * that is missing, empty or undecodable.
     */
    public static Drawable loadImageFromUrlAndSaveAsLocalFile(String url, String localpath) {
    	InputStream in = null;
    	try {
			URL address = new URL(url);
			if( address == null ) return null;
			in = (InputStream)address.getContent();
			if( in == null) return null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			File localFile = new File(localpath);
			FileOutputStream fs = new FileOutputStream(localFile);
			try {
				byte[] bb = new byte[4096];
				int rc;
				// read returns -1 only at the end of the stream, so a zero-byte read just loops
				// again.
				while ((rc = in.read(bb)) >= 0) {
					fs.write(bb, 0, rc);
				}
				fs.close();
			} catch (Exception e) {
				fs.close();
				// a partial file would later pass for the image
				localFile.delete();
			}
		} catch (Exception e){
		}
		try { in.close(); } catch (IOException e) { }
    	
		File localFile = new File(localpath); 
      if( localFile.exists() && localFile.length() > 0){
        	  Bitmap bitmap = BitmapFactory.decodeFile(localpath);
        	  if( bitmap != null ){
        		  if( GameConfig.mDpi != 240.0f ){
        			  float scale = GameConfig.mDpi / 240.0f ;
     			       int h = (int)(bitmap.getHeight()* scale);
     			       int w = (int)(bitmap.getWidth()* scale);
        		      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w,h, false);
        		      bitmap.recycle();
        		      return new BitmapDrawable(scaled);
        	      }
        		  return new BitmapDrawable(bitmap);
        	  }
          }
		return null;
    }
    
    /**
     * imageTag is the tag passed to loadDrawable, and imageDrawable is null after a failed
     * download.
     */
    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageTag);
    }
    
}
