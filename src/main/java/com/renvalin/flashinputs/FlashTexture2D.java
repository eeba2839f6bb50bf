/*
 * Turns a bitmap or an int pixel array into an OpenGL ES texture and draws it as a textured quad.
 * Sources whose sides FlashShared.isPowerOf2 does not accept are drawn into a larger bitmap of
 * nextPowerOf2 size, and the fraction of it they cover becomes the far texture coordinates. A
 * constructor or update must run first, because it creates the direct buffers that drawAtPoint
 * fills. drawAtPoint calls load on every draw, so the current bitmap is uploaded each time. clear
 * frees the GL texture, and destroy recycles the reusable canvas bitmap.
 */
package com.renvalin.flashinputs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class FlashTexture2D {

    /**
     * GL texture name. 0 means none is held, so load generates a name only then, and clear resets
     * it to 0.
     */
    private int name = 0;

    /**
     * Bitmap that load uploads. The first constructor sets it through init(Bitmap); update points
     * it at mCanvasBitmap.
     */
    private Bitmap mBitmap;

    /**
     * Source size, and the drawn size used by the short drawAtPoint overloads.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Size of the bitmap actually uploaded, which is the padded one when padding happened.
     */
    private int mPaddedWidth;
    private int mPaddedHeight;

    /**
     * Share of the padded texture that the source covers. A 100-wide source padded to 128 gives
     * 100/128 = 0.78125.
     */
    private float mNormalizedWidth;
    private float mNormalizedHeight;

    /**
     * Applied by applyTexParameters on every load. drawAtPoint then replaces both wrap modes with
     * GL_REPEAT.
     */
    private int _texParamMinFilter =  GL10.GL_LINEAR;
    private int _texParamMagFilter = GL10.GL_LINEAR;
    private int _texParamWrapS = GL10.GL_CLAMP_TO_EDGE;
    private int _texParamWrapT = GL10.GL_CLAMP_TO_EDGE;

	private String mCacheKey;
	
	private FloatBuffer mVertices;
	private FloatBuffer mCoordinates;

	/**
	 * Staging arrays copied into the direct buffers: four x,y,z corners and four u,v pairs.
	 */
	private float vertices[] = new float[12];
	private float coordinates[] = new float[8];
	
	/**
	 * Drawing target shared by both update methods. It is recreated only when the padded size
	 * changes.
	 */
	private Bitmap mCanvasBitmap = null;

    private static final String LOG_TAG = FlashTexture2D.class.getSimpleName();
    
    
    /**
     * Keeps the given bitmap as is when both sides pass isPowerOf2; otherwise it uploads a padded
     * copy instead.
     */
    public FlashTexture2D(String key, Bitmap bitmap) {
    	// Save the image key 
    	mCacheKey = key;
    	
    	// Save the original width
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        
        if (FlashShared.isPowerOf2(mWidth)
                && FlashShared.isPowerOf2(mHeight)) {
            mPaddedWidth = mWidth;
            mPaddedHeight = mHeight;
            mNormalizedWidth = 1.0f;
            mNormalizedHeight = 1.0f;            
        } else {
            mPaddedWidth = FlashShared.nextPowerOf2(mWidth);
            mPaddedHeight = FlashShared.nextPowerOf2(mHeight);
            
            // The copy keeps an alpha channel only if the source has one. The source is drawn at
            // the top-left, so the added right and bottom space lies outside the normalized area.
            Bitmap paddedBitmap = Bitmap.createBitmap(
            		mPaddedWidth, mPaddedHeight, 
            		(bitmap.hasAlpha()) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(paddedBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = paddedBitmap;

            mNormalizedWidth = ((float) mWidth) / mPaddedWidth;
            mNormalizedHeight = ((float) mHeight) / mPaddedHeight;
        }

        init(bitmap);
    }
    /**
     * Delegates to update; mCanvasBitmap is still null here, so update creates it and the buffers.
     */
    public FlashTexture2D(int[] pixels, int width, int height) {
    	update(pixels, width, height);    
    }

    /**
     * Draws the pixels into the reused RGB_565 canvas bitmap, so alpha is not kept. The two
     * branches differ only in padded size and normalized fraction.
     */
    public void update(int[] pixels, int width, int height) {

    	// Save the original width
        mWidth = width;
        mHeight = height;
        
        if (FlashShared.isPowerOf2(mWidth)	&& FlashShared.isPowerOf2(mHeight)) {

            mPaddedWidth = mWidth;
            mPaddedHeight = mHeight;
            
            // A new or resized canvas goes through init(), which makes fresh buffers and resets
            // the draw cache.
            if (mCanvasBitmap == null) {
            	mCanvasBitmap = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, Bitmap.Config.RGB_565);
            	init();
            } else if (mCanvasBitmap.getWidth() != mPaddedWidth 
            		|| mCanvasBitmap.getHeight() != mPaddedHeight) {
            	mCanvasBitmap.recycle();
            	mCanvasBitmap = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, Bitmap.Config.RGB_565);
            	init();
            }

            
            Canvas canvas = new Canvas(mCanvasBitmap);
            // The row stride is width and hasAlpha is false, so pixels must hold at least
            // width*height colours.
            canvas.drawBitmap(pixels, 0, width,0,0,width,height,false, null);
            mBitmap = mCanvasBitmap;

            mNormalizedWidth = 1.0f;
            mNormalizedHeight = 1.0f;
            
        } else {
        	
            mPaddedWidth = FlashShared.nextPowerOf2(mWidth);
            mPaddedHeight = FlashShared.nextPowerOf2(mHeight);
            
            if (mCanvasBitmap == null) {
            	mCanvasBitmap = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, Bitmap.Config.RGB_565);
            	init();
            } else if (mCanvasBitmap.getWidth() != mPaddedWidth 
            		|| mCanvasBitmap.getHeight() != mPaddedHeight) {
            	mCanvasBitmap.recycle();
            	mCanvasBitmap = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, Bitmap.Config.RGB_565);
            	init();
            }

            Canvas canvas = new Canvas(mCanvasBitmap);
            canvas.drawBitmap(pixels, 0, width,0,0,width,height,false, null);
            mBitmap = mCanvasBitmap;

            mNormalizedWidth = ((float) mWidth) / mPaddedWidth;
            mNormalizedHeight = ((float) mHeight) / mPaddedHeight;

        }
        
     }

    /**
     * Same flow as the pixel update, but copies a Bitmap. The target is RGB_565, so the source's
     * alpha is dropped.
     */
    public void update(Bitmap bitmap) {

    	// Save the original width
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        
        if (FlashShared.isPowerOf2(mWidth)
                && FlashShared.isPowerOf2(mHeight)) {

            mPaddedWidth = mWidth;
            mPaddedHeight = mHeight;
            
            if (mCanvasBitmap == null) {
            	mCanvasBitmap = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, Bitmap.Config.RGB_565);
            	init();
            } else if (mCanvasBitmap.getWidth() != mPaddedWidth 
            		|| mCanvasBitmap.getHeight() != mPaddedHeight) {
            	mCanvasBitmap.recycle();
            	mCanvasBitmap = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, Bitmap.Config.RGB_565);
            	init();
            }
            Canvas canvas = new Canvas(mCanvasBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            mBitmap = mCanvasBitmap;
            mNormalizedWidth = 1.0f;
            mNormalizedHeight = 1.0f;
            
        } else {
        	
            mPaddedWidth = FlashShared.nextPowerOf2(mWidth);
            mPaddedHeight = FlashShared.nextPowerOf2(mHeight);
            
            if (mCanvasBitmap == null) {
            	mCanvasBitmap = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, Bitmap.Config.RGB_565);
            	init();
            } else if (mCanvasBitmap.getWidth() != mPaddedWidth 
            		|| mCanvasBitmap.getHeight() != mPaddedHeight) {
            	mCanvasBitmap.recycle();
            	mCanvasBitmap = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, Bitmap.Config.RGB_565);
            	init();
            }

            Canvas canvas = new Canvas(mCanvasBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            mBitmap = mCanvasBitmap;
            
            mNormalizedWidth = ((float) mWidth) / mPaddedWidth;
            mNormalizedHeight = ((float) mHeight) / mPaddedHeight;        
        }
        
     }
    /**
     * Buffers must be direct and in native byte order because GL reads them outside the Java heap.
     */
    private void init() {
    	// 4 bytes per float
    	ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertices = vbb.asFloatBuffer();

        ByteBuffer tbb = ByteBuffer.allocateDirect(coordinates.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mCoordinates = tbb.asFloatBuffer();
        
        // the new buffers are empty, so the next draw fills them whatever it was last given
        lastWidth = -1;
        lastNorWidth = -1;
    }    

    /**
     * Does not reset the draw cache; at construction the cache fields already hold their starting
     * value of -1.
     */
    private void init(Bitmap bitmap) {
    	mBitmap = bitmap;

    	// 4 bytes per float
    	ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertices = vbb.asFloatBuffer();

        ByteBuffer tbb = ByteBuffer.allocateDirect(coordinates.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mCoordinates = tbb.asFloatBuffer();
        
        
    }

    /**
     * Deletes the GL texture if one exists. The next load then generates a new name and uploads
     * again.
     */
    public void clear(GL10 gl) {

        if (name != 0) {
            int[] textures = new int[] {name};
            gl.glDeleteTextures(1, textures, 0);
            name = 0;
        }            
    }

    /**
     * Needs a current GL context. The texture is bound when this returns, and drawAtPoint relies
     * on that.
     */
    public void load(GL10 gl) {

		if (this.name == 0) {

			final int[] textures = new int[1];
			
			gl.glGenTextures(1, textures, 0);
			this.name = textures[0];
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, this.name);

		this.applyTexParameters(gl);
		
		// Uploads the whole of mBitmap as mip level 0 on each call, so the contents of the latest
		// update appear at the next draw.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.mBitmap, 0);

    }

    public void applyTexParameters(GL10 gl) {

        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, this._texParamMinFilter);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, this._texParamMagFilter);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, this._texParamWrapS);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, this._texParamWrapT);

    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Changes only the default drawn size and the getters' results, not the bitmap or texture
     * coordinates.
     */
    public void setSize(int width, int height) {

    	mWidth = width;
    	mHeight = height;

    }

    public void drawAtPoint(GL11 gl, float x, float y) {

        drawAtPoint(gl, x, y, 0, mWidth, mHeight);

    }
    public void drawAtPoint(GL11 gl, float x, float y, float z) {
        drawAtPoint(gl, x, y, z, mWidth, mHeight);
    }
    
   private float lastX = -1;
   private float lastY = -1;
   private float lastZ = -1;
   
   private float lastWidth = -1;
   private float lastHeight = -1;
   
   private float lastNorHeight = -1;
   private float lastNorWidth = -1;

   /**
    * Refills each buffer only when its inputs differ from the last ones, cutting copies when the
    * same quad is drawn every frame.
    */
   private void updateBuffer(float x, float y, float z, float width, float height) {

		// only refill the vertex buffer when the geometry changed
	   if (lastX != x || lastY != y || lastZ != z || lastWidth != width || lastHeight != height) {

			vertices[0] = x;
			vertices[1] = y;
			vertices[2] = z;
			
			// Corners in strip order: bottom-left, bottom-right, top-left, top-right.
			vertices[3] = x + width;
			vertices[4] = y;
			vertices[5] = z;
			
			vertices[6] = x;
			vertices[7] = y + height;
			vertices[8] = z;
			
			vertices[9] = x + width;
			vertices[10] = y + height;
			vertices[11] = z;
			mVertices.put(vertices);
			
			// Rewinds so GL reads from index 0 and the next put does not run past the 12-float
			// capacity.
			mVertices.position(0);
			lastX = x;
			lastY = y;
			lastZ = z;
			
			lastWidth = width;
			lastHeight = height;
		}
		
		// The bottom vertices get v = mNormalizedHeight and the top ones v = 0, because the
		// bitmap's first row sits at v = 0. In a y-up projection this keeps the image upright.
		if (lastNorHeight != mNormalizedHeight || lastNorWidth != mNormalizedWidth) {

			coordinates[0] = 0.0f; 
			coordinates[1] = mNormalizedHeight;
			
			coordinates[2] = mNormalizedWidth; 
			coordinates[3] = mNormalizedHeight;
			
			coordinates[4] = 0.0f; 
			coordinates[5] = 0.0f;
			
			coordinates[6] = mNormalizedWidth; 
			coordinates[7] = 0.0f;
			mCoordinates.put(coordinates);

			mCoordinates.position(0);
			lastNorHeight = mNormalizedHeight;
			lastNorWidth = mNormalizedWidth;
		
		}
		
		
		
    }
    /**
     * Order matters: load binds and uploads, updateBuffer fills the buffers, then the pointers are
     * set and four strip vertices draw the quad.
     */
    public void drawAtPoint(GL11 gl, float x, float y, float z, float width, float height) {
		
		gl.glEnable (GL10.GL_TEXTURE_2D);
		this.load(gl);

		updateBuffer(x, y, z, width, height);

        // Point to our buffers
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Bind the texture and set it to repeat
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.name);
        // Overrides the CLAMP_TO_EDGE that load just applied, so drawing samples with GL_REPEAT.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
        //set the mVertices array in the buffer for vertices of xyz
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
        
        //set the mCoordinates array in the buffer for uv coordinates
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCoordinates);

        // Draw the vertices as triangle strip
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
    }


    /**
     * Recycles only the canvas bitmap. The GL texture is freed by clear, which needs a GL object.
     */
    public void destroy() {
    	
        if (mCanvasBitmap != null) {
        	mCanvasBitmap.recycle();
        	mCanvasBitmap = null;
        }
       
    }
}
