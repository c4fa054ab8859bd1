package com.zalberex.towerraiders.Game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.PerfTimer;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.UI.BaseUI;
import com.zalberex.towerraiders.render.SGNode;

import java.util.LinkedList;
import java.util.Queue;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	/** Handle to the surface manager object we interact with */
	private SurfaceHolder mSurfaceHolder;

	// Current game state; its scene graph and tickable roots are bound to the thread
	private GameState mState;

	private GameThread thread;
	private Context mContext;
	private float mDeviceWidth = 0;
	private float mDeviceHeight = 0;
	// 1 = playing, 2 = paused, 3 = fast forward
	private int mPlayState = TowerGame.state_play;

	// The Margin Listener is surrogate for our state object.
	private MarginListener mMarginListener;
	
	public void submitHit(BaseUI.HitListener hit) {
		if (null != thread) thread.submitHit(hit);
	}
	
	/**
	 * Returns a new array on each call. Width and height are 0 until the first surfaceChanged.
	 */
	public float[] getDeviceMargins() {
		float[] margins = new float[4];
		margins[0] = 0f;
		margins[1] = 0f;
		margins[2] = mDeviceWidth;
		margins[3] = mDeviceHeight;
		return margins;
		
	}

	public Object getLock() {
		// With no thread, a fresh Object is returned and locking it excludes nothing. With a
		// thread, it is the SurfaceHolder the loop locks each frame.
		return (null != thread) ? thread.getLock() : new Object();
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// register our interest in hearing about changes to our surface
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);

		// Context is set
		mContext = context;
		setFocusable(true);
		mMarginListener = null;
		mState = null;
		App.Log("view created (paused)");
	}

	/**
	 * mPlayState lives in the view so it outlives each thread. Every new thread starts paused and
	 * needs this state applied again.
	 */
	public void setThreadPlayState() {
		if (mPlayState == TowerGame.state_paused) {
			if (null != thread) thread.pause();
		} else if (mPlayState == TowerGame.state_play) {
			if (null != thread) thread.unpause();
		} else if (mPlayState == TowerGame.state_fast_forward) {
			if (null != thread) thread.fast_forward();
		}
	}

	public void pause()
	{
		mPlayState = TowerGame.state_paused;
		setThreadPlayState();
	}
	
	public void play() {
		mPlayState = TowerGame.state_play;
		setThreadPlayState();
	}

	public void fast_forward() {
		mPlayState = TowerGame.state_fast_forward;
		setThreadPlayState();
	}

	/**
	 * Unbinds the roots first so the loop draws and ticks nothing while the state is swapped.
	 * newStateEnd must follow.
	 */
	public void newStateBegin()
	{
		mMarginListener = null;
		setOnTouchListener(null);
		if (thread != null) thread.bindResources(null, null);
		mState = null;
	}
	
	public void newStateEnd(GameState newState, MarginListener listener) {
		mState = newState;
		mMarginListener = listener;
		// Margins are pushed at once only when a size is already known; otherwise the next
		// surfaceChanged pushes them.
		if (null != mMarginListener && mDeviceWidth != 0 && mDeviceHeight != 0) {
			mMarginListener.OnMarginChanged(mDeviceWidth, mDeviceHeight);
		}
		
		if (null != thread) {
			// newState must not be null here while a thread exists. With no thread yet,
			// surfaceCreated binds mState when it creates one.
			thread.bindResources(newState.mGraphRoot, newState.mTickableRoot);

		}
	}

	// Callback for when the surface changes
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mDeviceWidth = width;
		mDeviceHeight = height;
		if (thread != null) thread.setSurfaceSize(width, height);
		if (null != mMarginListener) mMarginListener.OnMarginChanged(mDeviceWidth, mDeviceHeight);
	}

	// Callback for when the surface is created
	public void surfaceCreated(SurfaceHolder holder) {
		// thread is cleared in surfaceDestroyed, so each new surface gets a new thread. A Thread
		// object can only be started once.
		if (thread == null) {
			// Create new Thread
			thread = new GameThread(mSurfaceHolder, mContext,
					new Handler() {
			});
			if (mState != null)
				thread.bindResources(mState.mGraphRoot, mState.mTickableRoot);


			// Start Thread
			thread.setRunning(true);
			thread.start();
			// Applied after start because the new thread begins paused.
			setThreadPlayState();
		}
	}

	abstract public class MarginListener {
		abstract public void OnMarginChanged(float width, float height);
	}

	class MarginChanged extends BaseUI.HitListener {
		private MarginChanged(GameState state, float width, float height) { mState = state; mWidth = width; mHeight = height;}
		public void Action() {
			float[] margins = new float[4];
			margins[0] = 0f;
			margins[1] = 0f;
			margins[2] = mWidth;
			margins[3] = mHeight;
			// mState is the state given to StateMarginListener, even if a new state has begun
			// before the hit runs on the game thread.
			mState.setDeviceMargins(margins);
		}
		private GameState mState;
		private float mWidth;
		private float mHeight;
		
	}
	
	public class StateMarginListener extends MarginListener {
		private GameState mState;
		public StateMarginListener(GameState state) {super(); mState = state;}
		@Override
		public void OnMarginChanged(float width, float height) {
			MarginChanged listener = new MarginChanged(mState, width, height);
			// Queued rather than applied here, so setDeviceMargins only runs on the game thread
			// between frames.
			submitHit(listener);
		}
	}

	// Callback for when the surface is destroyed
	public void surfaceDestroyed(SurfaceHolder holder) {
		// We have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		if (thread != null) {
			boolean retry = true;
			// clean up thread
			thread.setRunning(false);
			// Interrupts are ignored and the join repeats until the thread has exited, so nothing
			// touches the surface after this returns.
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			thread = null;
		}
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}

	public boolean isPaused() {
		return thread == null || thread.isPaused();
	}


	class GameThread extends Thread {
		private SurfaceHolder mSurfaceHolder;

		private long lasttick;

		/** True while the game loop should keep running */
		private boolean mRun = false;
		/**
		 * mPause is 0 while running, otherwise the time in ms when the pause began. mFastForward
		 * scales tick time: 1 is normal, 4 is fast.
		 */
		private long mPause = 0;
		private int mFastForward = 1;
		public Object pauseLock;

		/** Hits waiting to be processed on the game thread */
		private Queue<BaseUI.HitListener> mHitQueue;

		private float[] mDeviceMargins;
		private Tickable mRoot;
		private SGNode mGraphRoot;

		/** Constructor with references to context and surface view objects */
		public GameThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {
			mSurfaceHolder = surfaceHolder;
			pauseLock = new Object();
			lasttick = System.currentTimeMillis();
			mPause = lasttick; // Start paused
			mRoot = null; // Sanity
			mGraphRoot = null;
			App.Log("Game Thread Created(paused)");
			// Setup Draw Resources
			mHitQueue = new LinkedList<BaseUI.HitListener>();
		}

		public void bindResources(SGNode graphRoot, Tickable tickableRoot) {
			synchronized (mSurfaceHolder) {
				mGraphRoot = graphRoot;
				mRoot = tickableRoot;
				computeRootTransform();
			}
		}

		public void submitHit(BaseUI.HitListener hit) {
			synchronized (mHitQueue) {
				mHitQueue.add(hit);
			}
		}
		public void pause() {
			synchronized(pauseLock) {
				// Repeated pause calls keep the first timestamp.
				if (0 == mPause) mPause = System.currentTimeMillis();
			}
		}
		public void unpause() {
			synchronized(pauseLock) {
				mFastForward = 1;
				if (0 != mPause)
				{
					long thistick = System.currentTimeMillis();
					long paused = thistick - mPause;
					// Moves lasttick forward by the paused span so the pause is not counted as
					// game time. A pause of 3000 ms adds 3000 to lasttick.
					lasttick += paused;
					mPause = 0;
				}
			}
		}

		public void fast_forward() {
			// unpause resets mFastForward to 1, so the speed is set after it. Taking pauseLock
			// again inside unpause works because Java monitors are reentrant.
			synchronized(pauseLock) {
				// un-pause
				unpause();

				// and up the speed
				mFastForward = 4;
			}
		}

		public boolean isPaused() {
			return (0 != mPause);
		}
		public void setRunning(boolean b) {
			mRun = b;

		}

		public Object getLock() {
			return mSurfaceHolder;
		}

		public float[] getDeviceMargins() {
			if (null == mDeviceMargins) return null;
			return mDeviceMargins.clone();
		}

		private void computeRootTransform() {
			if ((null != mGraphRoot) && (null != mDeviceMargins))
			{
				Matrix m = new Matrix();
				float mult;
				// Smaller of the two device dimensions; not applied to the transform
				if (mDeviceMargins[2] < mDeviceMargins[3]) mult = mDeviceMargins[2];
				else mult = mDeviceMargins[3];
				mGraphRoot.SetTransform(m);
			}
		}

		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
				// A new array is built on every resize, so a clone taken by getDeviceMargins is
				// never half-written.
				mDeviceMargins = new float[4];
				mDeviceMargins[0] = 0f;
				mDeviceMargins[1] = 0f;
				mDeviceMargins[2] = width;
				mDeviceMargins[3] = height;
				computeRootTransform();	
			}
		}

		private void doDraw(Canvas canvas) {
			// Draw Game Objects
			// If there is no object to draw, don't bother
			if (null != mGraphRoot) mGraphRoot.Render(canvas);
			if (App.IsDebug()) {
				Paint paint = new Paint();
				paint.setTextSize(30);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setColor(Color.RED);
				canvas.drawText("FPS=" + FPS, 0, 20, paint);
			}
		}

		private Queue<Float> times;
		private float timeInQueue;
		private float FPS;
		private void doPhysics() {
			// Physics (May need to use Handler if we get lots of events)
			// If there is nothing to Tick, don't bother
			float elapsedTime;
			int physTicks;
			boolean paused;
			synchronized (pauseLock) {
				long thistick = System.currentTimeMillis();
				elapsedTime = (thistick - lasttick) * .001f;
				// Don't consider more than 0.2 sec given a low frame rate or the pause state
				// will cause trouble with large time intervals
				if (elapsedTime < .01f) elapsedTime = .01f;
				// Clamped to 0.01–0.2 s, so a 500 ms frame counts as 0.2 s. Without fair FF the
				// clamped time is scaled, so fast forward at 4 steps 0.8 s in one tick. With fair
				// FF it runs three ticks of the unscaled time instead.
				if (elapsedTime > .2f) elapsedTime = .2f;
				if (TowerGame.mFairFF) {
					if (mFastForward > 1) physTicks = 3;
					else physTicks = 1;
				} else {
					physTicks = 1;
					elapsedTime *= mFastForward;
				}
				lasttick = thistick;
				paused = (0 != mPause);
			}
			
			if ((mRoot != null) && ! paused) {
				for (int i = 0; i < physTicks; i++)
				{
					mRoot.TickAll(elapsedTime); // Goes out to others
				}
			}
			
			if (App.IsDebug()) {
				if (times == null) times = new LinkedList<Float>();
				timeInQueue += elapsedTime;
				times.add(elapsedTime);
				if (times.size() > 20) {
					timeInQueue -= times.remove();
				}
				// This is a rolling rate over the last 20 intervals: 20 intervals of 0.05 s give
				// 20 / 1.0 = 20. It uses clamped, speed-scaled time, so plain fast forward at 4
				// reads a quarter of the true rate.
				FPS = times.size() / timeInQueue;
			}
		}

		/** The actual game loop! */
		@Override
		public void run() {
			PerfTimer timer = new PerfTimer("ThreadLoop", false);
			while (mRun) {
				timer.Stop();
				Canvas c = null;
				try {
					c = mSurfaceHolder.lockCanvas(null);
					// Hits, physics and drawing all run under the SurfaceHolder lock, so
					// bindResources and setSurfaceSize only land between frames. Locks are taken
					// holder first, then hit queue; submitHit takes only the queue, so it never
					// waits on a frame.
					synchronized (mSurfaceHolder) {
						timer.Mark("lock acquire");
						// Process the outstanding hits
						synchronized (mHitQueue) {
							while (!mHitQueue.isEmpty()) {
								BaseUI.HitListener hit = mHitQueue.remove();
								if (null != hit) hit.Action();
							}
						}
						doPhysics();
						timer.Mark("begin draw");
						doDraw(c);
					}
				} finally {
					if (c != null)
						mSurfaceHolder.unlockCanvasAndPost(c);
				}
				// Now if we're paused, sleep (but not in a synchronized block!) to
				// give engine time to do it's work.
				if (mPause != 0)
					try {
						// The sleep happens outside every lock, so other threads can take the
						// holder and pause locks meanwhile.
						sleep(50); // Not going to need more than 20fps when paused
					} catch (InterruptedException e) {
					}
			}
		}
	}
}
