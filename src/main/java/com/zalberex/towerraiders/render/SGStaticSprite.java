package com.zalberex.towerraiders.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;

/**
 * A class to render bitmap as a sprite
 */
public class SGStaticSprite extends SGSprite
{
	/**
	 * The basis is pre-concatenated, so it acts in bitmap pixel space before the node's local and
	 * parent transforms.
	 */
	private Matrix mBasisTransform;
	private Bitmap mBitmap;
	private float[] mMargins;

	/**
	 * Constructor
	 * @param parent Parent node
	 * @param state
	 * @param resource Resource id
	 * @param m Initial transform
	 */
	public SGStaticSprite(SGNode parent, GameState state, int resource, Matrix m)
	{
		super(parent, m);
		
		// A null bitmap is tolerated here. Right and bottom stay 0, so screenHitTest never hits
		// and Render draws nothing.
		mBitmap = state.mLoader.LoadBitmap(resource);

		mMargins = new float[4];
		mMargins[0] = 0;
		mMargins[1] = 0;

		if (mBitmap != null) {
			mMargins[2] = mBitmap.getWidth();
			mMargins[3] = mBitmap.getHeight();
		}
	}

	/**
	 * Constructor
	 * @param parent Parent node
	 * @param state
	 * @param resource Resource id
	 * @param canvasWidth Initial layout width
	 * @param canvasHeight Initial layout height
	 * @param horizontalAlignment Horizontal alignment
	 * @param verticalAlignment Vertical alignment
	 * @param Margin Absolute margins
	 * @param height Initial height or 0 if auto
	 * @param width Initial width or 0 if auto
	 * @param rotation Rotation angle
	 * @param renderTransformOrigin Rotation point
	 * @param scale Scaling factor
	 */
	public SGStaticSprite(SGNode parent, GameState state, int resource,
			int canvasWidth, int canvasHeight,
			int horizontalAlignment, int verticalAlignment,
			float[] Margin,
			float height, float width,

			float rotation,
			float[] renderTransformOrigin,
			float[] scale)
	{
		super(parent, null);
		
		mBitmap = state.mLoader.LoadBitmap(resource);

		// A width or height of 0 means the bitmap's own size.
		if (width == 0) width = mBitmap.getWidth();

		if (height == 0) height = mBitmap.getHeight();

		float xoffset=0, yoffset=0;
		float xscaler=1, yscaler=1;
		
		
		if (horizontalAlignment == ALIGN_LEFT) {
			xoffset = Margin[0];
		}
		else if (horizontalAlignment == ALIGN_RIGHT) {
			xoffset = canvasWidth - Margin[2] - width;
		}
		else if (horizontalAlignment == ALIGN_CENTER) {
			xoffset = (canvasWidth - width + Margin[0]-Margin[2])/2;
		}
		else {
			xoffset = Margin[0];
			xscaler = (canvasWidth - Margin[2] - Margin[0])/width;
		}
		
		if (verticalAlignment == ALIGN_TOP) {
			yoffset = Margin[1];
		}
		else if (verticalAlignment == ALIGN_BOTTOM) {
			yoffset = canvasHeight - Margin[3] - height;
		}
		else if (verticalAlignment == ALIGN_CENTER) {
			yoffset = (canvasHeight - height + Margin[1]-Margin[3])/2;
		}
		else {
			yoffset = Margin[1];
			yscaler = (canvasHeight - Margin[3] - Margin[1])/height;
		}
	
		
		Matrix m = new Matrix();
		
		m.postTranslate(-renderTransformOrigin[0]*width, -renderTransformOrigin[1]*height); 	// move center to origin of bitmap
		m.postScale(scale[0], scale[1]); 			// scale
		m.postRotate(rotation);						// rotate
		m.postTranslate(renderTransformOrigin[0]*width, renderTransformOrigin[1]*height);	// move center back to origin
		m.postScale(xscaler, yscaler);				// additional scaling
		m.postTranslate(xoffset, yoffset);			// final translation

		SetTransform(m);

		// The hit rectangle is the bitmap's pixel size, matching what is drawn. Width and height
		// only steer the placement and do not resize the bitmap.
		mMargins = new float[4];
		mMargins[0] = 0;
		mMargins[1] = 0;
		mMargins[2] = mBitmap.getWidth();
		mMargins[3] = mBitmap.getHeight();
	}

	/**
	 * This bitmap has to render itself
	 * @param c Canvas to draw into
	 */
	public void Render(Canvas c)
	{
		Matrix total = GetMatrixRef();
		if (mBitmap != null && total != null) {
			//Get total transform
			Matrix m;
			
			//If a basis transform is set up
			if (mBasisTransform != null)
			{
				//Pre concate current transform with basis
				m = new Matrix(total);
				// The cached total is copied before the basis is applied, so the node's total
				// stays free of the basis.
				m.preConcat(mBasisTransform);
			} else
				//Use default
				m = total;
			
			// A NullPointerException while drawing is swallowed. Children below still render.
			try {
				//Draw bitmap
				c.drawBitmap(mBitmap, m, App.Constants.paintRef());
			} catch (NullPointerException e) {	
				// drawing failures are ignored
			}
		}

		super.Render(c);
	}

	/** 
	 * Render operation without drawing bitmap
	 * @param c Canvas to draw into
	 * @param m Transform
	 */
	public void lazyRender(Canvas c, Matrix m)
	{
		// concatenate incomming matrix with current
		mTotalTransform.set(m);
		// This overwrites the cached total, basis included when set. GetMatrixRef returns this
		// value until the node is next marked dirty. Children are not drawn here.
		mTotalTransform.preConcat(mLocalTransform);

		if (mBitmap != null) {
			// if a basis transform is set up, preconcate with basis
			if (mBasisTransform != null)
				mTotalTransform.preConcat(mBasisTransform);

			// use draw bitmap with matrix to render
			c.drawBitmap(mBitmap, mTotalTransform, App.Constants.paintRef());
		}
	}

	/**
	 * Pre concatenate this transform by given matrix
	 * @param m Other matrix
	 */
	public void setBasisTransform(Matrix m)
	{
		// The matrix is copied, so the caller may reuse it.
		mBasisTransform = new Matrix(m);
	}

	/** Perform a hit test against this bitmap
	 * @param screenX Screen X coordinate
	 * @param screenY Screen Y coordinate
	 * @return If screen coordinate match any of the current coordinates
	 */
	public boolean screenHitTest(float screenX, float screenY)
	{
		// If the total cannot be inverted, m stays identity and screen coordinates are compared
		// directly. The basis transform is not part of this inverse.
		Matrix m = new Matrix();
		GetMatrixRef().invert(m);
		
		float[] in = { screenX, screenY, 1};
		float[] pt = {0, 0, 1};
		
		m.mapPoints(pt, in);
		
		if (pt[0] > mMargins[0] &&
				pt[0] < mMargins[2] &&
				pt[1] > mMargins[1] &&
				pt[1] < mMargins[3])
			return true;
		
		return false;
	}
	
	public float[] getMargins() { return mMargins; };

    /**
     * The margins and transform keep the old bitmap's size, so a bitmap of a different size keeps
     * the old hit area.
     */
    public void reloadBitmap(GameState state, int resource) {
        mBitmap = state.mLoader.LoadBitmap(resource);
    }
}
