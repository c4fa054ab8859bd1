/*
 * A single animated sprite that is itself a scene node, loading the same animation XML format as
 * SGAnimSprite but keeping one ListTimeline per animation. The constructor parses the named sprite
 * with a ClassHandler, loads bitmaps for each IK set, takes margins from the first bitmap loaded
 * and starts "idle". Timeline events write mCurrentIndex directly, and Render and lazyRender draw
 * the bitmap at that index in mBitmaps with mPaint and the optional basis transform. playAnim
 * switches between the stored timelines and pauses the previous one.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.ListTimeline;
import com.zalberex.towerraiders.Loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class SGAnimSprite2 extends SGSprite
{
	public final static int DRAW_NORMAL = 0;
	public final static int DRAW_SCREEN = 1;
	public final static int DRAW_AS_YELLOW = 2;
	public final static int DRAW_AS_RED = 3;
	private ListTimeline mTimeline;
	private GameState mState;
	private HashMap<String, ListTimeline> mAnims;
	
	private HashMap<Integer, Bitmap[]> mIks;
	private Bitmap[] mBitmaps;
	/**
	 * Frame index into mBitmaps; UpdateBitmap events set it, and it is reset to 0 after each
	 * parsed animation.
	 */
	private int mCurrentIndex;
	private float[] mMargins;
	private Paint mPaint;
	private Matrix mBasisTransform;
	
	class UpdateBitmap extends ListTimeline.Event
	{
		int mBitmapIndex;
		UpdateBitmap(ListTimeline a, float time, int bitmapId)
		{
			a.super(time);
			mBitmapIndex = bitmapId;
		}
		
		protected void Fire()
		{
			// Wraps into the current bitmap set; e.g. frame 6 with 4 bitmaps shows bitmap 2.
			mCurrentIndex = mBitmapIndex % mBitmaps.length;
		}
	}
	
	class AnimDone extends ListTimeline.Event
	{
		AnimDone(ListTimeline a, float time)
		{
			a.super(time);
		}	
		
		protected void Fire()
		{

		}
	}
	
	public class ClassHandler extends Loader.AnimClassHandler
	{
		Map<Integer, ArrayList<Integer> > mBitmapResourceMap = new HashMap<Integer, ArrayList<Integer> >();
		ArrayList<Integer> mBitmapIKResourceList;
		
		private String mCurrentAnim;
		private float mCurrentTime = 0;
		

		
		public Integer[] getBitmapResources(int IK)
		{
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
			// resourceId is not used; the name is resolved as a drawable in the app package, and
			// this must follow OnBeginBitmapList.
			mBitmapIKResourceList.add(mState.mContext.getResources().getIdentifier(name, "drawable", App.Package()));
		}

		public void OnEndBitmapList()
		{
		}

		public void OnFrame(int index, float duration)
		{
			// Same timing as SGAnimSprite: the first event sits at 0.0001 and each later one
			// follows the previous frame's duration.
			UpdateBitmap ub = new UpdateBitmap(mTimeline, mCurrentTime, index);			
			mCurrentTime += duration;
		}

		public void OnComplete()
		{
		}

		public void OnBeginAnim(String name)
		{
			mCurrentAnim = name;
			// Also leaves mTimeline on the animation being parsed, so after loading it holds the
			// last one parsed.
			mTimeline = new ListTimeline();
			mAnims.put(mCurrentAnim, mTimeline);
			mCurrentTime = .0001f; // small non-zero start time
		}

		public void OnEndAnim()
		{
			
			AnimDone ad = new AnimDone(mTimeline, mCurrentTime);
			// The duration is the running end time, and each animation loops unless setLooping
			// changes it.
			mTimeline.setDuration(mCurrentTime);
			mTimeline.setLooping(-1);
			mCurrentIndex = 0;
		}
		
		// Special colors!
		public void OnColor(String color)
		{
			if (color.equalsIgnoreCase("yellow"))
			{
				// Called on this sprite directly, so a colour in the file overrides the
				// DRAW_NORMAL set before loading.
				setSpecialDrawMode(DRAW_AS_YELLOW);
			}
			else if (color.equalsIgnoreCase("red"))
			{
				setSpecialDrawMode(DRAW_AS_RED);
			}

		}

	}
	
	public SGAnimSprite2(SGNode parent, GameState state, String spriteName) {
		super(parent, null);
		mState = state;
		mAnims = new HashMap<String, ListTimeline>();
		setSpecialDrawMode(DRAW_NORMAL);
		ClassHandler ch = new ClassHandler();
		
		
		try
		{
			state.mLoader.LoadAnimXML(spriteName, ch);
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}
		Set<Integer> Iks = ch.getIks();
		// With a single IK set mIks stays null, so setIK does nothing and only mBitmaps holds the
		// frames.
		if (Iks.size() > 1)
			mIks = new HashMap<Integer, Bitmap[]>();
		Iterator<Integer> i = Iks.iterator();
		while (i.hasNext())
		{
			Integer IK = i.next();
			Integer[] resources = ch.getBitmapResources(IK);			
			// Each pass replaces mBitmaps, so after the loop it holds the last set in key-set
			// order.
			mBitmaps = new Bitmap[resources.length];
			for (int j = 0; j < resources.length; j++)				
			{
				mBitmaps[j] = state.mLoader.LoadBitmap(resources[j]);
				// Use the first loaded bitmap for default margins
				if (mMargins == null)
					if (mBitmaps[j] != null)
					{
						mMargins = new float[4];
						mMargins[2] = mBitmaps[j].getWidth();
						mMargins[3] = mBitmaps[j].getHeight();
					}					
			}
			if (mIks != null)
				mIks.put(IK, mBitmaps);
		}
		// Without an "idle" animation nothing is started here, and mTimeline stays on the last
		// parsed timeline.
		playAnim("idle");
	}
	
	public void playAnim(String anim)
	{
		ListTimeline lt = mAnims.get(anim);
		if (lt != null)
		{
			if (mTimeline != null)
				mTimeline.pause();
			mTimeline = lt;
			mTimeline.setPlayPosition(0.f);
			mTimeline.play(mState);
		}
	}

	public void setCurrentTimescale(float scale)
	{
		if (mTimeline != null)
			mTimeline.setTimeScale(scale);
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
	
	@Override
	public float[] getMargins()
	{
		if (mMargins == null)
			return new float[4];
		else
			return mMargins;
	}
	
	@Override
	public boolean screenHitTest(float x, float y)
	{
		Matrix invertMatrix = new Matrix();
		// Brings the screen point into sprite-local units and tests it strictly inside the margins
		// taken from the first bitmap.
		GetMatrixRef().invert(invertMatrix);
		float[] inVec = { x, y, 1 };
		float[] outVec = { 0, 0, 1 };
		invertMatrix.mapPoints(outVec, inVec);
		if (outVec[0] > mMargins[0] && outVec[0] < mMargins[2])
			if (outVec[1] > mMargins[1] && outVec[1] < mMargins[3])
				return true;
	
		return false;
	}
	
	public void Render(Canvas c)
	{
		Matrix m = GetMatrixRef();
		
		if (mCurrentIndex >= 0 && mBitmaps[mCurrentIndex] != null)
		{
			if (m != null)
			{
				if (mBasisTransform != null)
				{
					// Copied so the basis does not alter the node's own matrix.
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
		// Builds the transform from the matrix passed in rather than from the parent, and draws no
		// children.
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
		// Any other mode leaves the paint unchanged.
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
		if (mBasisTransform == null)
			mBasisTransform = new Matrix(m);
		else
			mBasisTransform.set(m);
	}

	public void setLooping(String animName, boolean loop)
	{
		ListTimeline lt = mAnims.get(animName);
		if (lt != null)
			lt.setLooping(loop ? -1 : 0);
	}
	
	public boolean isDone()
	{
		// Relies on mTimeline, which after construction holds the last parsed or played timeline.
		return mTimeline.isDone();
	}

}
