package com.renvalin.flashinputs;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * This view renders all the virtual keypad buttons
 */
public class FlashInputView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Throttle state for onTouchEvent. The constructor sets lastaction to -1 so the first event
	 * always passes.
	 */
	public long lastupdate;
	public int lastaction;
	public int lastkeycode;
	
	
	static long time = 0; 

	static int count = 0;

	public FlashVirtualKeypad mVKeypad;

	/** The context the view was created with */
	private Context mCtx;

	private static GL11 mGL = null;

	private FlashTouchListener mFlashTouchListener;

	
	private static final int MSG_SEND_KEYEVENT = 2;
	/**
	 * Minimum gap in ms before a repeated identical touch action is processed again.
	 */
	private final int DISPATCHKEY_INTERVAL = 100;
	private volatile boolean mScanKeyEventThread = true;
	/** The sender of this resume; one left from an earlier resume sees it is not this and ends. */
	private volatile KeyEventSender mKeyEventSender;
	
	
	/**
	 * Key codes now held down, newest first. Guarded by its own monitor because the touch thread
	 * and KeyEventSender both use it.
	 */
	private final Vector<Integer> mPressedKeyValues = new Vector<Integer>();
	/**
	 * Bound to the thread that builds the view, so repeated key downs from KeyEventSender reach
	 * the listener on that thread.
	 */
	private final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_KEYEVENT:
				mFlashTouchListener.onKeyToWebView((KeyEvent) msg.obj);
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	/**
	 * Constructor, Initializes the OpenGL ES environment
	 */
	public FlashInputView(Context context, AttributeSet attrs) {
		super(context, attrs);

		lastaction = -1;
		lastkeycode = -1;

		mFlashTouchListener = null;

		mCtx = context;

		mGL = null;

		// we need this for processing the touch stream
		
		setFocusable(true);
		setFocusableInTouchMode(true);

		setZOrderOnTop(true);
		// 8 bits each for RGBA give the alpha channel translucency needs, with a 16-bit depth
		// buffer and no stencil.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0); // Needed for translucency to
												// work

		// get the holder and set the surface's format to transparent
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		getHolder().setKeepScreenOn(true);

		// and as a last step we set the renderer to our class
		this.setRenderer(this);

		mVKeypad = new FlashVirtualKeypad(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The mask drops the pointer index bits. For example, 0x0105 (pointer-down of pointer 1)
		// becomes 5, which compares to the ACTION_* constants. lastaction still stores the
		// unmasked value. Up, pointer-up and cancel always pass. Other events pass only if the
		// action changed or 100 ms have gone by.
		int action = event.getAction()&MotionEvent.ACTION_MASK;
		// repeated identical actions are dropped if they come within the interval
		if (action == MotionEvent.ACTION_CANCEL  || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ||  
				lastaction != event.getAction() || 
				System.currentTimeMillis() - lastupdate >= DISPATCHKEY_INTERVAL)	{
			
			lastaction = event.getAction();
			lastupdate = System.currentTimeMillis();
		
			// events not handled by the virtual keypad go to the web view
			if(!mVKeypad.onTouchEvent(event)) {

				if (mFlashTouchListener != null) {
					mFlashTouchListener.onTouchToWebView(event);
				}
				// The keypad did not use the touch, so it is passed on and not consumed.
				return false;
	
			}
	
			mVKeypad.handleKeyEvents();
			CopyOnWriteArraySet<KeyEvent> keys = mVKeypad.getKeyEvents();
			
			for (Iterator<KeyEvent> iterator = keys.iterator(); iterator
					.hasNext();) {
				KeyEvent keyEvent = iterator.next();
				int keyVal = keyEvent.getKeyCode();
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					mFlashTouchListener.onKeyToWebView(keyEvent);
					
					synchronized (mPressedKeyValues) {
						if (mPressedKeyValues.contains(keyVal)) {
							// Boxing selects Vector.remove(Object). A bare int would remove by
							// index.
							mPressedKeyValues.remove(new Integer(keyVal));
						}
	
						// Drops every queued repeat message, including those for keys still held.
						mHandler.removeMessages(MSG_SEND_KEYEVENT);
					}
	
				} else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){
					
					Log.i("ZZCS", " on key down ****** " + keyVal);
	
					synchronized (mPressedKeyValues) {
						
						// A key already held is not added twice.
						if (!mPressedKeyValues.contains(keyVal)) {
							// Inserted at the front so KeyEventSender sends the newest key first.
							mPressedKeyValues.add(0, keyVal);
						}
					}
				}
	
			}
			return true;
		}
		Log.i("touch", " disable touch event ******** " + action);
		// Throttled events are consumed, so they reach neither the keypad nor the listener.
		return true;

	}

	public FlashVirtualKeypad getVKeypad() {

		return mVKeypad;

	}

	public void handleKeyStates() {

		mVKeypad.handleKeyStates();

	}
	
	/**
	 * Logs frames per second about every 100 ms. For example, 12 frames in 120 ms gives 100.0.
	 */
	private void calcFPS() {
		
		count++;
		if(time == 0) time = System.currentTimeMillis();
		if( (System.currentTimeMillis() - time)> 100) {

			float t = (float)(System.currentTimeMillis() - time);
			float fps = count/t*1000;

			Log.i("glsurface", String.format("FPS=%.1f", fps));
			time = System.currentTimeMillis();
			count = 0;
		}
		
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		// clear our screen buffer to transparent black and depth to max
		gl.glClearColor(0f,0f,0f,0f);
	
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		drawInputs(gl);
		// Key states advance once per frame on the GL thread, after drawing.
		handleKeyStates();
	}

	/**
	 * Draws the input controls
	 * 
	 * @param gl
	 *            the object for drawing
	 */
	public void drawInputs(GL10 gl) {

		mVKeypad.drawGL(gl);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Controls are laid out for the new size before GLSurfaceView handles the change.
		mVKeypad.initControls(mCtx, w, h);
	
		
		super.surfaceChanged(holder, format, w, h);
	
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}

	@Override
	public void onSurfaceChanged(GL10 gl10, int w, int h) {
		GL11 gl = (GL11) gl10;
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float ratio = (float) w / h;
		
		// Origin sits at the screen centre, in pixel units. For example, 480x800 gives x from -240
		// to 240 and y from -400 to 400. Integer halves drop a pixel on odd sizes.
		GLU.gluOrtho2D(gl, -w/2, w/2,-h/2, h/2);
		gl.glMatrixMode(GL10.GL_MODELVIEW);

	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
		// save the gl object to the main class
		GL11 gl = (GL11) gl10;
		if (mGL == null) {
			// mGL is static, so the newest context is shared by every instance.
			mGL = gl;
	
		} else {
			mGL = gl;
		}
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		 
		gl.glEnable(GL10.GL_DITHER);
		
		gl.glDisable (GL10.GL_LIGHTING);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		
		// we need these capabilities for our drawings
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Enables the texture coordinate array for unit 1 as well. Unit 0 is made active again so
		// later glTexCoordPointer calls target it.
		gl.glClientActiveTexture(GL10.GL_TEXTURE1);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glClientActiveTexture(GL10.GL_TEXTURE0);
	     
		// -------------- render settings ----------------
		// disable the z-buffer (we're only rendering in 2D)

		gl.glDisable(GL10.GL_DEPTH_TEST);

		// enable transparency
		gl.glEnable(GL10.GL_BLEND);
		// Standard alpha blending over the translucent surface.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glClearColor(0, 0, 0, 0.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

	}

	@Override
	public void onResume() {
		mVKeypad.reload(mGL);
		mVKeypad.startDraw();
		// The flag must be true before start, or the new sender loop exits at once. Each resume
		// starts a new thread.
		mScanKeyEventThread = true;
		mKeyEventSender = new KeyEventSender();
		mKeyEventSender.start();
		
		super.onResume();
	}

	@Override
	public void onPause() {
		mVKeypad.stopDraw();
		mVKeypad.clear(mGL);
		// Ends the sender loop after its current sleep. The thread is not joined.
		mScanKeyEventThread = false;
		super.onPause();
	}

	public void setFlashTouchListener(FlashTouchListener listener) {

		mFlashTouchListener = listener;

	}
	
	
/**
 * While running, queues a key down for each held key, 60 ms apart when more than one is held, then
 * waits 60 ms. The lock is let go during those waits, so touch handling does not block. For example,
 * with 3 keys each key repeats about every 240 ms; with 1 key, about every 60 ms.
 */
private class KeyEventSender extends Thread {
	    
	    @Override
		public void run() {
	    	
	    	while (mScanKeyEventThread && mKeyEventSender == this) {
	    		
	    		synchronized (mPressedKeyValues) {
					int size = mPressedKeyValues.size();

					if (size > 0) {
						// A copy, as the touch thread may change the held keys while this one waits.
						Iterator<Integer> iterator = new Vector<Integer>(mPressedKeyValues).iterator();
						while (iterator.hasNext()) {
							int keyCode = iterator.next();
							if (!mPressedKeyValues.contains(keyCode)) {
								continue; // released meanwhile
							}

							Log.e("ZZCS", "KeyEventSender -> sending key down event: "
									+ keyCode);
							// Built without event times, with repeat count 0.
							KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
							Message msg = Message.obtain();
							msg.what = MSG_SEND_KEYEVENT;
							msg.obj = keyEvent;
							mHandler.sendMessage(msg);

							if (size > 1) {
								try {
									mPressedKeyValues.wait(60);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
	    		}
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    }

	}

	/**
	 * Receives key events made by the virtual keypad and touches it did not consume.
	 */
	public interface FlashTouchListener {

		public void onKeyToWebView(KeyEvent event);

		public void onTouchToWebView(MotionEvent event);

	}

}
