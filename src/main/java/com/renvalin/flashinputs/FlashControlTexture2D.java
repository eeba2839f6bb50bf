package com.renvalin.flashinputs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Wraps one Bitmap as an OpenGL ES texture, padded to power-of-two sides, and draws it as a
 * textured quad. The GL texture is created lazily on the first draw.
 */
public class FlashControlTexture2D {
		@SuppressWarnings("unused")
		private static final String LOG_TAG = FlashControlTexture2D.class.getSimpleName();
	
		/**
		 * The FloatBuffer holding the texture vertices
		 */
		private FloatBuffer mVertices;
		
	    /**
	     * The FloatBuffer holding the texture coordinates
	     */
		private FloatBuffer mCoordinates;
		
	    /**                    
	    * The initial vertex definition
	    */
		private float vertices[];
		
		/**
		 * The initial coordinates definition
		 */
		private float coordinates[];
		
		/**
		 * The last values written into the vertex and coordinate buffers
		 */
		private float lastX;
		private float lastY;
		private float lastZ;
		private float lastWidth;
		private float lastHeight;
		private float lastNorHeight;
		private float lastNorWidth;
		
		/**
		 * The cache key of this texture.
		 */
		private String mCacheKey;
		
		/**
		 * The width and height in pixels, as specified in the constructor and 
		 * returned via getWidth and getHeight.
		 */
		private int mWidth;
		private int mHeight;
		
		/**
		 * The number of pixels wide/high this texture will be when loaded into video
		 * memory. This is the power of 2 greater than or equal to the desired width/height.
		 */
		private int mPaddedWidth;
		private int mPaddedHeight;
		
		/**
		 * The ratio of the image width/height to the total texture width/height.
		 * We need this for our texture coordinates.
		 */
		private float mNormalizedWidth;
		private float mNormalizedHeight;
		
		/**
		 * The name of the generated OpenGL texture, assigned via glGenTextures()
		 */
		private int name = 0;
	    
		private Bitmap mBitmap;
		
		/**
		 * Texture parameters. We default the parameters as follows:
		 * -Filter style 		- GL_LINEAR
		 * -X (width) wrapping 	- GL_CLAMP_TO_EDGE
		 * -Y (height) wrapping - GL_CLAMP_TO_EDGE
		 */
		private int _texParamMinFilter = GL10.GL_LINEAR;
		private int _texParamMagFilter = GL10.GL_LINEAR;
		private int _texParamWrapS = GL10.GL_CLAMP_TO_EDGE;
		private int _texParamWrapT = GL10.GL_CLAMP_TO_EDGE;
		
	    public FlashControlTexture2D(String cacheKey, Bitmap image) 
	    {
	    	vertices = new float[12];
	    	coordinates = new float[8];
	    	// -1 marks the cached buffers as not yet filled. The coordinate ratios are always
	    	// above 0, so the first draw always fills the coordinate buffer.
	    	lastX=-1;
	    	lastY=-1;
	    	lastZ=-1;
	    	lastWidth=-1;
	    	lastHeight=-1;
	    	lastNorHeight=-1;
	    	lastNorWidth=-1;

			mCacheKey = cacheKey;
			mWidth = image.getWidth();
			mHeight = image.getHeight();
			
			/**
			 * OpenGL uses power of two textures only, so we need to find the 
			 * width/height that is a power of 2 greater than or equal to the current
			 * width/height if the current width/height is not already a power of 2.
			 * 
			 * The image is then drawn into the top-left portion of a padded bitmap
			 * and the ratio of content size to padded size is kept, so that only
			 * the content part of the texture is mapped onto the quad.
			 * 
			 * |------------Texture--------------|
			 * |                                 |
			 * | (0, 0)                          |
			 * |-----------------                |
			 * |                |                | Padding
			 * | Content        |                |
			 * |                |                |
			 * |----------------|                |
			 * |---------------------------------|
			 *                  Padding
			 *
			 * The texture coordinates themselves are filled in by updateBuffer().
			 */
			if (FlashShared.isPowerOf2(mWidth) && FlashShared.isPowerOf2(mHeight)) {
				mPaddedWidth = mWidth;
				mPaddedHeight = mHeight;
				mNormalizedWidth = 1.0f;
				mNormalizedHeight = 1.0f;
			} else {
				// Example: a 100x60 image pads to 128x64, giving normalized sizes 100/128 =
				// 0.78125 and 60/64 = 0.9375.
				mPaddedWidth = FlashShared.nextPowerOf2(mWidth);
				mPaddedHeight = FlashShared.nextPowerOf2(mHeight);
				// Without alpha, RGB_565 is used, which takes 2 bytes per pixel instead of 4.
				Bitmap paddedImage = Bitmap.createBitmap(mPaddedWidth, mPaddedHeight, image.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				(new Canvas(paddedImage)).drawBitmap(image, 0.0f, 0.0f, null);
				// From here on only the padded copy is kept. The caller's bitmap is not referenced
				// by this object.
				image = paddedImage;		// Point our bitmap to the padded buffer
				mNormalizedWidth = (float) mWidth / (float) mPaddedWidth;
				mNormalizedHeight = (float) mHeight / (float) mPaddedHeight;
			}
			init(image);
	    }
	    
	    private void init( Bitmap image )
	    {
			// Held only until load() uploads it to GL.
			mBitmap = image;

			/**
			 * The buffers passed into gl*Pointer have to be direct buffers
			 * in native byte order.
			 */
			ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4); // a float is 4 bytes 
			vertexByteBuffer.order(ByteOrder.nativeOrder());
			mVertices = vertexByteBuffer.asFloatBuffer();
			
			ByteBuffer coorByteBuffer = ByteBuffer.allocateDirect(coordinates.length * 4); // a float is 4 bytes
			coorByteBuffer.order(ByteOrder.nativeOrder());
			mCoordinates = coorByteBuffer.asFloatBuffer();     

	    }
	    	    
		public void clear(GL10 gl) 
		{
			// 0 is never a generated texture name, so it marks "no texture".
			if (name != 0) {
				int[] textureNames = {name};
				gl.glDeleteTextures(1, textureNames, 0);
				name = 0;
			}
			
		}
		
		public void load(GL10 gl) 
		{
			// Uploads only once. mBitmap is dropped afterwards, so this object cannot upload the
			// image again.
			if (name == 0) {
				int[] textures = new int[1];
				gl.glGenTextures(1, textures, 0);
				name = textures[0];
				gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
				applyTexParameters(gl);
				// This is the padded bitmap, so the GL texture always has power-of-two sides.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
				mBitmap = null;			// We don't need a reference to this anymore.
			}
		}
		
		public void reload() 
		{
		}
		

		
		/**
		 * Sets the texture parameters to the stored settings.
		 */
		public void applyTexParameters( GL10 gl ) 
		{
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, _texParamMinFilter);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, _texParamMagFilter);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, _texParamWrapS);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, _texParamWrapT);
		}
	
		
		public int getWidth() 
		{
			return mWidth;
		}

		public int getHeight() 
		{
			return mHeight;
		}
		
		/**
		 * Sets the point (anchor) size of this texture.
		 */
		public void setSize(int width, int height) 
		{
			// Changes only the default draw size. The padded size and normalized ratios are
			// untouched, so the whole content is stretched to this size.
			mWidth = width;
			mHeight = height;
		}
		
		public void drawAtPoint(GL11 glCall, float x, float y)
		{
			drawAtPoint(glCall, x, y, 0.0f, mWidth, mHeight);
		}
		
		public void drawAtPoint(GL11 glCall, float x, float y, float z)
		{
			drawAtPoint(glCall, x, y, z, mWidth, mHeight);
		}
	
		/**
		 * Corners are written in triangle-strip order: (x,y), (x+w,y), (x,y+h), (x+w,y+h). For
		 * example, x=10, y=20, w=64, h=32 gives (10,20), (74,20), (10,52), (74,52). The buffers
		 * are rewritten only when an input differs from the last call.
		 */
		private void updateBuffer( float x, float y, float z, float width, float height )
		{

			if(lastX != x
				|| lastY != y
				|| lastZ != z
				|| lastWidth != width
				|| lastHeight != height)
			{
				vertices[0]=x;
				vertices[1]=y;
				vertices[2]=z;
				vertices[3]=width+x;
				vertices[4]=y;
				vertices[5]=z;
				vertices[6]=x;
				vertices[7]=height+y;
				vertices[8]=z;
				vertices[9]=width+x;
				vertices[10]=height+y;
				vertices[11]=z;
				// put() advances the position to 12, so it is reset to 0 right after. gl*Pointer
				// reads from the buffer's current position.
				mVertices.put(vertices);
				((Buffer) mVertices).position(0);
				lastX=x;
				lastY=y;
				lastZ=z;
				lastWidth=width;
				lastHeight=height;
			}
			// The ratios are fixed after construction, so in practice this runs once. t=0 goes to
			// the y+h edge, which flips the image so its top row lands at the larger y.
			if(lastNorHeight != mNormalizedHeight
				|| lastNorWidth != mNormalizedWidth)
			{
				coordinates[0]=0.0f;
				coordinates[1]=mNormalizedHeight;
				coordinates[2]=mNormalizedWidth;
				coordinates[3]=mNormalizedHeight;
				coordinates[4]=0.0f;
				coordinates[5]=0.0f;
				coordinates[6]=mNormalizedWidth;
				coordinates[7]=0.0f;
				mCoordinates.put(coordinates);
				((Buffer) mCoordinates).position(0);
				lastNorHeight=mNormalizedHeight;
				lastNorWidth=mNormalizedWidth;
			}
		}
		
		/**
		 * Draws this texture at the specified coordinates.
		 */
		public void drawAtPoint(GL11 glCall, float x, float y, float z, float width, float height)
		{
			// load() binds and uploads on the first draw, so this must run with the GL context
			// current.
			glCall.glEnable(GL10.GL_TEXTURE_2D);			// Enable texture
			this.load(glCall);

			updateBuffer(x,y,z,width,height);
	
			/**
			 * Enable the vertex and texture state
			 */
			glCall.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			glCall.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			// Bind the texture
			glCall.glBindTexture(GL10.GL_TEXTURE_2D, name);
			
			// Update the texture wrap.
			glCall.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			// Together with the S wrap above, this replaces the clamp-to-edge wrap set in load(),
			// on every draw.
			glCall.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			
			glCall.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
			glCall.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCoordinates);
			// 4 strip vertices make two triangles covering the quad.
			glCall.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
	}
