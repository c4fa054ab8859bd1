/*
 * Loads one animated sprite description and hands out pooled drawable instances that share its
 * bitmaps and timelines. The constructor passes a ClassHandler to the loader's animation XML
 * parser. The handler fills mAnims with one AnimTimeline per named animation and records bitmap
 * resource ids per IK set. The constructor then loads those bitmaps into mIks and takes default
 * margins from the first bitmap it loads. getNewInstance reuses a pooled Instance or makes a new
 * one; each starts on IK set 0 with the default draw mode and the "idle" animation, and destroy
 * returns it to the pool.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.zalberex.towerraiders.AnimTimeline;
import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Loader;
import com.zalberex.towerraiders.Tickable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class SGAnimSprite
{
	/**
	 * Draw mode given to each instance on renew; it starts as DRAW_NORMAL and OnColor can change
	 * it while the file loads.
	 */
	protected int mDefaultDrawMode;
	public final static int DRAW_NORMAL = 0;
	public final static int DRAW_SCREEN = 1;
	public final static int DRAW_AS_YELLOW = 2;
	public final static int DRAW_AS_RED = 3;
	private AnimTimeline mTimeline;
	private GameState mState;
	private HashMap<String, AnimTimeline> mAnims;
	
	/**
	 * Bitmap frames keyed by IK index; renew always starts an instance on set 0, and setIK
	 * switches to another set.
	 */
	private HashMap<Integer, Bitmap[]> mIks;
		
	/**
	 * Left, top, right and bottom in sprite-local units; it stays null if no bitmap loaded, and
	 * getBaseMargins then returns a fresh zeroed array.
	 */
	private float[] mMargins;
	private Matrix mBasisTransform;
	private static final int MAX_POOL_SIZE = 20;
	/**
	 * Holds up to MAX_POOL_SIZE destroyed instances waiting for reuse; a null slot is empty.
	 */
	protected Instance mFreePool[];
	
	class UpdateBitmap extends AnimTimeline.Event
	{
		int mBitmapIndex;
		UpdateBitmap(AnimTimeline a, float time, int bitmapId)
		{
			a.super(time);
			mBitmapIndex = bitmapId;
		}
		
		/**
		 * Wraps the frame number into the instance's current bitmap set, so a frame list written
		 * for a larger set still draws; e.g. frame 5 with 4 bitmaps shows bitmap 1.
		 */
		protected void Fire(Instance i)
		{
			i.mCurrentIndex = mBitmapIndex % i.mBitmaps.length;
		}
	}
	
	class AnimDone extends AnimTimeline.Event
	{
		AnimDone(AnimTimeline a, float time)
		{
			a.super(time);
		}	
		
		protected void Fire(Instance i)
		{

		}
	}
	
	public float[] getBaseMargins()
	{
		if (mMargins == null)
			return new float[4];
		else
			return mMargins;
	}

	/**
	 * Takes the first filled pool slot and clears it so the same instance is not handed out twice,
	 * then renews it under the new parents; with an empty pool a fresh Instance is built.
	 */
	public Instance getNewInstance(Tickable parent, SGNode sgparent)
	{
		Instance newInst;
		for (int i = 0; i < MAX_POOL_SIZE; i++)
			if (mFreePool[i] != null)
			{
				newInst = mFreePool[i];
				mFreePool[i] = null;
				newInst.renew(parent, sgparent);
				return newInst;
			}
		newInst = new Instance(parent, sgparent);
		return newInst;
	}
	
	public class Instance extends SGSprite
	{
		private int mCurrentIndex;
		private Bitmap[] mBitmaps;
		private Paint mPaint;
		private AnimTimeline.Instance mTimelineInstance;
		
		Instance(Tickable parent, SGNode sgparent)
		{
			super(sgparent, App.Constants.IdentityMatrix);
			renew(parent, sgparent);
		}
		
		/**
		 * After detaching and dropping its timeline, parks the instance in the first empty pool
		 * slot; when all 20 slots are full it is not kept.
		 */
		public void destroy()
		{
			DetachFrom();
			if (mTimelineInstance != null)
			{
				mTimelineInstance.destroy();
				mTimelineInstance = null;
			}
			for (int i = 0; i < MAX_POOL_SIZE; i++)
				if (mFreePool[i] == null)
				{
					mFreePool[i] = this;
					break;
				}
		}
				
		/**
		 * Resets a new or pooled instance: it first detaches from any old parent so it is not left
		 * in two trees, then resets frame, IK set and paint and restarts "idle".
		 */
		void renew(Tickable parent, SGNode sgparent)
		{
			if (mParent != null)
			{
				App.Log("SGAnimSprite Instance parent not null in renew??");
				DetachFrom();
			}
			if (sgparent != null)
				AttachTo(sgparent);
			mCurrentIndex = 0;
			mBitmaps = mIks.get(0);
			setSpecialDrawMode(mDefaultDrawMode);
			playAnim(parent, "idle");
		}
		
		@Override
		public float[] getMargins()
		{
			return getBaseMargins();
		}
		
		@Override
		public boolean screenHitTest(float x, float y)
		{
			// Maps the screen point back through the inverse of the node matrix into sprite-local
			// units and tests it strictly inside the margins; e.g. a 64x32 bitmap gives margins 0,
			// 0, 64, 32, so a local point at 10, 40 misses because 40 is not below 32.
			Matrix invertMatrix = new Matrix();
			GetMatrixRef().invert(invertMatrix);
			float[] inVec = { x, y, 1 };
			float[] outVec = { 0, 0, 1 };
			invertMatrix.mapPoints(outVec, inVec);
			if (outVec[0] > mMargins[0] && outVec[0] < mMargins[2])
				if (outVec[1] > mMargins[1] && outVec[1] < mMargins[3])
					return true;
		
			return false;
		}
		public boolean isDone()
		{
			// Needs a timeline instance, which exists only after playAnim has found a named
			// animation.
			return mTimelineInstance.isDone();
		}
		
		/**
		 * An unknown name is ignored and the current animation keeps running; a known one replaces
		 * the old timeline instance, is rewound to 0 and plays under parent.
		 */
		public void playAnim(Tickable parent, String anim)
		{
			AnimTimeline at = mAnims.get(anim);
					
			if (at != null)
			{
				if (mTimelineInstance != null)
					mTimelineInstance.destroy();
				mTimelineInstance = at.getNewInstance(this);
				mTimelineInstance.setPlayPosition(0.f);
				mTimelineInstance.play(parent);
			}
		}
	
		public void setCurrentTimescale(float scale)
		{
			if (mTimelineInstance != null)
				mTimelineInstance.setTimeScale(scale);
		}
		
		public void setLooping(String animName, boolean loop)
		{
			// The timeline is shared, so the change reaches every instance of this sprite.
			setBaseLooping(animName, loop);
		}
		
		public void setIK(int IKIndex)
		{
			Bitmap[] b = null;
			if (mIks != null)
				b = mIks.get(IKIndex);
			if (b != null) 
			{
				mBitmaps = b;
				// A smaller set must not leave the frame index past its end.
				mCurrentIndex %= b.length;
			}
		}
		
		public void Render(Canvas c)
		{
			Matrix m = GetMatrixRef();
			
			if (mCurrentIndex >= 0 && mBitmaps[mCurrentIndex] != null)
			{
				if (m != null)
				{
					// Copies the matrix before adding the basis so the node's own matrix is not
					// altered; preConcat applies the basis to bitmap coordinates before the node
					// transform.
					if (mBasisTransform != null)
					{
						m = new Matrix(m);
						m.preConcat(mBasisTransform);
					}
					c.drawBitmap(mBitmaps[mCurrentIndex], m, mPaint);
				}
			}
			super.Render(c);
		}

		public void lazyRender(Canvas c, Matrix m)
		{
			// Builds the transform from the matrix passed in rather than from the parent, then
			// adds the local and basis transforms; unlike Render it does not go on to
			// super.Render.
			mTotalTransform.set(m);
			mTotalTransform.preConcat(mLocalTransform);
			if (mCurrentIndex >= 0 && mBitmaps[mCurrentIndex] != null)
			{
				if (mBasisTransform != null)
					mTotalTransform.preConcat(mBasisTransform);
				c.drawBitmap(mBitmaps[mCurrentIndex], mTotalTransform, mPaint);
			}
		}
		
		public void setSpecialDrawMode(int specialDrawMode)
		{
			// Any other mode leaves the paint as it was; DRAW_SCREEN makes a Paint of its own,
			// while the other modes share paints from App.Constants.
			if (specialDrawMode == DRAW_SCREEN)
			{
				mPaint = new Paint();
				mPaint.setXfermode(new PorterDuffXfermode (PorterDuff.Mode.SCREEN));
			}
			else if (specialDrawMode == DRAW_NORMAL)
				mPaint = App.Constants.paintRef();
			else if (specialDrawMode == DRAW_AS_RED)
				mPaint = App.Constants.GreenToRedPaint;
			else if (specialDrawMode == DRAW_AS_YELLOW)
				mPaint = App.Constants.GreenToYellowPaint;
		}
		
		public void setBasisTransform(Matrix m)
		{
			// Copies m, so the caller may change its matrix afterwards.
			if (mBasisTransform == null)
				mBasisTransform = new Matrix(m);
			else
				mBasisTransform.set(m);
		}
	}

	public void setBaseLooping(String animName, boolean loop)
	{
		AnimTimeline at = mAnims.get(animName);
		// The timeline is shared by every instance made from this sprite.
		if (at != null)
			at.setLooping(loop ? -1 : 0);
	}

	
	
	/**
	 * Receives the parser's callbacks: a bitmap list arrives as OnBeginBitmapList, then OnBitmap
	 * calls, then OnEndBitmapList, and an animation as OnBeginAnim, then OnFrame calls, then
	 * OnEndAnim.
	 */
	public class ClassHandler extends Loader.AnimClassHandler
	{
		Map<Integer, ArrayList<Integer> > mBitmapResourceMap = new HashMap<Integer, ArrayList<Integer> >();
		ArrayList<Integer> mBitmapIKResourceList;
		
		private String mCurrentAnim;
		private float mCurrentTime = 0;
		

		
		public Integer[] getBitmapResources(int IK)
		{
			// Valid only for an IK returned by getIks; any other key has no list.
			Integer[] list = new Integer[mBitmapResourceMap.get(IK).size()];
			mBitmapResourceMap.get(IK).toArray(list);
			return list;
		}
		
		public Set<Integer> getIks()
		{
			return mBitmapResourceMap.keySet();
		}
		
		
		public void OnBeginBitmapList(int IK)
		{
			mBitmapIKResourceList = new ArrayList<Integer>();
			mBitmapResourceMap.put(IK, mBitmapIKResourceList);
		}

		public void OnBitmap(int resourceId, String name)
		{
			// resourceId is not used; the name is resolved as a drawable in the app package. This
			// must follow OnBeginBitmapList, which creates the list.
			mBitmapIKResourceList.add(mState.mContext.getResources().getIdentifier(name, "drawable", App.Package()));
		}

		public void OnEndBitmapList()
		{
		}

		public void OnFrame(int index, float duration)
		{
			// Frames are laid end to end: each event sits at the running time, which then
			// advances; durations 0.1 and 0.2 give events at 0.0001 and 0.1001 and an end time of
			// 0.3001.
			UpdateBitmap ub = new UpdateBitmap(mTimeline, mCurrentTime, index);			
			mCurrentTime += duration;
		}

		public void OnComplete()
		{
		}

		public void OnBeginAnim(String name)
		{
			mCurrentAnim = name;
			// Sets the outer mTimeline, which OnFrame and OnEndAnim then use; a repeated name
			// replaces the earlier animation in mAnims.
			mTimeline = new AnimTimeline();
			mAnims.put(mCurrentAnim, mTimeline);
			mCurrentTime = .0001f; // small non-zero start time
		}

		public void OnEndAnim()
		{
			
			// The done event sits at the end time, which also becomes the duration; every
			// animation loops until setBaseLooping changes it.
			AnimDone ad = new AnimDone(mTimeline, mCurrentTime);
			mTimeline.setDuration(mCurrentTime);
			mTimeline.setLooping(-1);
		}
		
		// Special colors!
		public void OnColor(String color)
		{
			// Only "yellow" and "red", in any case, change the default mode; any other colour is
			// ignored.
			if (color.equalsIgnoreCase("yellow"))
			{
				mDefaultDrawMode = DRAW_AS_YELLOW;
			}
			else if (color.equalsIgnoreCase("red"))
			{
				mDefaultDrawMode = DRAW_AS_RED;
			}

		}

	}
	
	public SGAnimSprite(GameState state, int resource) 
	{
		mState = state;
		mAnims = new HashMap<String, AnimTimeline>();
		mFreePool = new Instance[MAX_POOL_SIZE];
		mDefaultDrawMode = DRAW_NORMAL;
		ClassHandler ch = new ClassHandler();
		
		
		try
		{
			// Parse errors are caught here, and loading goes on with whatever the handler
			// gathered.
			state.mLoader.LoadAnimXML(resource, ch);
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}
		Set<Integer> Iks = ch.getIks();
		mIks = new HashMap<Integer, Bitmap[]>();
		Iterator<Integer> i = Iks.iterator();
		while (i.hasNext())
		{
			Integer IK = i.next();
			Integer[] resources = ch.getBitmapResources(IK);			
			Bitmap[] bitmaps = new Bitmap[resources.length];
			// Bitmaps keep the order of the resource list, so frame numbers index them directly;
			// margins come from the first non-null bitmap in key-set order.
			for (int j = 0; j < resources.length; j++)
			{
				bitmaps[j] = state.mLoader.LoadBitmap(resources[j]);
				// Use the first loaded bitmap for default margins
				if (mMargins == null)
					if (bitmaps[j] != null)
					{
						mMargins = new float[4];
						mMargins[2] = bitmaps[j].getWidth();
						mMargins[3] = bitmaps[j].getHeight();
					}					
			}
			mIks.put(IK, bitmaps);
		}
	}	
}
