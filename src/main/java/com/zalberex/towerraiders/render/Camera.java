/*
 * Positions the game view and animates its zoom. Nodes under the game's graph root hold the view:
 * the nav node carries pan (X_nav, Y_nav), a 0.75 vertical squash and zoom, the camera node undoes
 * the world layout transform, and six pass nodes beneath it take the scene by draw pass. Each pan
 * or zoom change rebuilds the nav matrix, clamps it so the device rectangle stays inside the world
 * rectangle, and copies it into mProjection. Both margin setters must run before the clamp acts.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Game.TowerGame;
import com.zalberex.towerraiders.Persistant;
import com.zalberex.towerraiders.Tickable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Camera extends Tickable implements Persistant {
	public static final int PASS_STATICS = 0;
	public static final int PASS_STATICS_UI = 1;
	public static final int PASS_CHARACTERS = 2;
	public static final int PASS_STATICS_ELEVATED = 3;
	public static final int PASS_CHARACTERS_ELEVATED = 4;
	public static final int PASS_AERIAL = 5;
	public static final int PASS_COUNT = 6; //There are 6 total passes.
	
	public static final float ZOOM_SPEED = 0.3f; //Zoom change per unit of elapsed time.
	public static final float ZOOM_MIN = 0.7f;
	public static final float ZOOM_MAX = 1.7f;
	public static final float ZOOM_START = 1.0f; //100%
	
	/**
	 * The constructor builds this as its own copy of the nav node's matrix, so it changes only
	 * through the explicit set calls after each pan or zoom.
	 */
	private Matrix mProjection;
	private float[] mWorldMargins;
	private float[] mDeviceMargins;
	private float[] mNavMargins;
	private float X_nav,Y_nav;
	private SGNode mSGNav; //Navigation node
	private SGNode mSGCamera; //Camera node
	private SGNode[] mSGPasses;
	private float m_zoom;
	private float m_zoomTarget;
	/**
	 * Lowest target zoomOut allows; it starts at ZOOM_MIN and computeNavMargins only ever raises
	 * it.
	 */
	private float mZoomMin;

	private GameState mState;
	
	@Override
	public boolean Store(DataOutputStream stream) {
		// Writes four floats in the order Load reads them back; an IOException returns false after
		// a partial write.
		try {
			stream.writeFloat(X_nav);
			stream.writeFloat(Y_nav);
			stream.writeFloat(m_zoom);
			stream.writeFloat(m_zoomTarget);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean Load(DataInputStream stream) {
		boolean everythingOkay = true;
		try {
			X_nav= stream.readFloat();
			Y_nav= stream.readFloat();
			m_zoom= stream.readFloat();
			m_zoomTarget = stream.readFloat();
		} catch (IOException e) {
			everythingOkay = false;
		}
		// Runs even after a failed read, so whatever was read still rebuilds and clamps the nav
		// matrix.
		setFocus(X_nav, Y_nav);
		return everythingOkay;
	}
	
	/**
	 * Constructor simply performs all necessary hierarchical bindings and instantiates initial values.
	 * @param state
	 */
	public Camera(GameState state) {
		mState=state;
		
		mSGNav = new SGNode(state.mGraphRoot, new Matrix());
		mSGCamera = new SGNode(mSGNav, new Matrix());
		mSGPasses = new SGNode[PASS_COUNT];
		for(int i=0; i<PASS_COUNT; i++) {
			mSGPasses[i] = new SGNode(mSGCamera, null);
		}
		Attach(state.mTickableRoot);
		
		X_nav = 0;
		Y_nav = 0;
		m_zoom = ZOOM_START;
		m_zoomTarget = ZOOM_START;
		mZoomMin = ZOOM_MIN;
		Matrix m = new Matrix();
		m.preScale(1, 0.75f);
		m.preScale(m_zoom, m_zoom);
		mSGNav.SetTransform(m);
		mProjection = new Matrix(mSGNav.GetMatrixRef());
		setFocus(X_nav,Y_nav);
	}
	
	/**
	 * Set the world dimensions this camera bases its NAV constraints on.
	 * @param worldMargins
	 */
	public void setWorldMargins(float[] worldMargins){
		mWorldMargins = worldMargins.clone();
		computeNavMargins();
	}
	
	/**
	 * Set the presentation device dimensions this camera bases its NAV constraints on.
	 * @param deviceMargins
	 */
	public void setDeviceMargins(float[] deviceMargins){
		mDeviceMargins = deviceMargins.clone();
		computeNavMargins();
	}
	
	/**
	 * Helper for setDevice/WorldMargins; computes the nav margins and the minimum zoom.
	 */
	public void computeNavMargins(){
		if(mDeviceMargins != null && mWorldMargins != null) {
			mNavMargins = new float[4];
			float[] camera = new float[9];
			Matrix Inv = new Matrix();
			// Entries 0, 1, 3 and 4 of the inverse nav matrix are its scale and skew terms in
			// Android Matrix order, mapping device edges without translation.
			mSGNav.GetMatrixRef().invert(Inv);
			Inv.getValues(camera);
			mNavMargins[0] = mWorldMargins[0] - camera[0] * mDeviceMargins[0] - camera[1] * mDeviceMargins[1];
			mNavMargins[1] = mWorldMargins[1] - camera[3] * mDeviceMargins[0] - camera[4] * mDeviceMargins[1];
			mNavMargins[2] = mWorldMargins[2] - camera[0] * mDeviceMargins[2] - camera[1] * mDeviceMargins[3];
			mNavMargins[3] = mWorldMargins[3] - camera[3] * mDeviceMargins[2] - camera[4] * mDeviceMargins[3];
			
			// Example: an 800-wide device over a 1000-wide world gives 0.8; the 1.3333 offsets the
			// 0.75 squash, so 480 over 1200 gives about 0.53.
			float zoomConstraintX = (mDeviceMargins[2]-mDeviceMargins[0])/(mWorldMargins[2]-mWorldMargins[0]);//width_device/width_world
			float zoomConstraintY = (mDeviceMargins[3]-mDeviceMargins[1])/(mWorldMargins[3]-mWorldMargins[1])*1.3333f;//height_device/height_world
			
			// mZoomMin takes the largest of its value and both constraints, 0.8 in the example,
			// and never drops back.
			mZoomMin = mZoomMin<zoomConstraintX ? zoomConstraintX : mZoomMin;
			mZoomMin = mZoomMin<zoomConstraintY ? zoomConstraintY : mZoomMin;
			
			setFocus(X_nav, Y_nav); //Make sure we're not currently misplaced. (if so, applyNavigationConstraint will fix it).
		}
	}
	
	/**
	 * Moves the camera to point directly at the passed in matrix... almost as if the matrix is
	 * the world origin.
	 * @param proposedNewTotalMatrix
	 */
	public void setFocus(Matrix proposedNewTotalMatrix) {
		Matrix invParent = new Matrix();
		// Strips the parent's matrix from the left and the camera node's local matrix from the
		// right, leaving the nav-local transform; only its translation is kept, and the passed
		// matrix is changed in place.
		mSGNav.getParentRef().GetMatrixRef().invert(invParent);
		proposedNewTotalMatrix.postConcat(invParent);
		Matrix invCamera = new Matrix();
		mSGCamera.GetLocalMatrixRef().invert(invCamera);
		proposedNewTotalMatrix.preConcat(invCamera);
		float[] values = new float[9];
		proposedNewTotalMatrix.getValues(values);
		X_nav = values[2];
		Y_nav = values[5];
		setFocus(X_nav,Y_nav);
	}
	
	public void setFocus(float X, float Y) {
		X_nav = X;
		Y_nav = Y;
		// The matrix is rebuilt before the clamp because applyNavigationConstraint measures
		// through the nav node's current matrix.
		remakeNavMatrix();
		applyNavigationConstraint();
		mProjection.set(mSGNav.GetMatrixRef());
	}
	
	@Override
	public void Tick(float elapsedTime) {
		if(m_zoom != m_zoomTarget) {
			float delta = m_zoomTarget - m_zoom;

			//Clamp velocity.
			if(delta < - ZOOM_SPEED * elapsedTime) {
				delta = - ZOOM_SPEED * elapsedTime;
			}
			else if(delta > ZOOM_SPEED * elapsedTime) {
				delta = ZOOM_SPEED * elapsedTime;
			}
			
			m_zoom += delta;
			
			// mDeviceMargins is read without a null check, so it must be set before any zoom
			// change.
			float[] center = {
					(mDeviceMargins[0] + mDeviceMargins[2])*.5f,
					(mDeviceMargins[1] + mDeviceMargins[3])*.5f };
			// The world point under the screen center is read with the old zoom, then the view is
			// panned so it sits under the center again, making zoom pivot on the screen middle.
			float[] stay_centered_on = getWorldPositionFromScreen(center);
			remakeNavMatrix();
			moveScreenPositionToWorld(center, stay_centered_on);
			mProjection.set(mSGNav.GetMatrixRef());
		}
	}
	
	public float[] getWorldPositionFromScreen(float[] screen) {
		float[] result = new float[2];
		Matrix invCamera = new Matrix();
		mSGCamera.GetMatrixRef().invert(invCamera);
		invCamera.mapPoints(result,screen);
		return result;
	}
	
	/**
	 * Both points are brought into the nav node's parent space, where the nav translation adds
	 * directly, so their difference is added to X_nav and Y_nav; a screen point at (400,300) and
	 * world point at (380,310) pan by (+20,-10).
	 */
	public void moveScreenPositionToWorld(float[] screenPoint, float[] worldPoint){
		float[] screenPoint_navSpace = new float[2];
		Matrix invProj = new Matrix();
		mSGNav.getParentRef().GetMatrixRef().invert(invProj);
		invProj.mapPoints(screenPoint_navSpace, screenPoint);
		
		float[] worldPoint_navSpace = new float[2];
		Matrix worldToNav = new Matrix(mSGCamera.GetMatrixRef());
		worldToNav.postConcat(invProj);
		worldToNav.mapPoints(worldPoint_navSpace, worldPoint);
		
		X_nav = X_nav + screenPoint_navSpace[0] - worldPoint_navSpace[0];
		Y_nav = Y_nav + screenPoint_navSpace[1] - worldPoint_navSpace[1];
		
		applyNavigationConstraint();
		remakeNavMatrix();
	}
	
	public void remakeNavMatrix() {
		//X&Y pan, Y-axis squash and zoom
		Matrix newNavLocalTransform = new Matrix();
		// A point is zoomed first, squashed next and panned last.
		newNavLocalTransform.setTranslate(X_nav, Y_nav);
		newNavLocalTransform.preScale(1, 0.75f);
		newNavLocalTransform.preScale(m_zoom, m_zoom);
		mSGNav.SetTransform(newNavLocalTransform);
	}
	
	public void applyNavigationConstraint() {
		if(mDeviceMargins != null && mWorldMargins != null) {
			boolean matrixDirty = false;
			// Margins are read as the two points (left, top) and (right, bottom), for both device
			// and world, then mapped into the nav node's parent space.
			float[] screenPoint_screenSpace = {mDeviceMargins[0],mDeviceMargins[1],mDeviceMargins[2],mDeviceMargins[3]};
			float[] screenPoint_navSpace = new float[4];
			Matrix invProj = new Matrix();
			mSGNav.getParentRef().GetMatrixRef().invert(invProj);
			invProj.mapPoints(screenPoint_navSpace, screenPoint_screenSpace);
			
			float[] worldPoint_navSpace = new float[4];
			float[] worldPoint_camSpace = {mWorldMargins[0],mWorldMargins[1],mWorldMargins[2],mWorldMargins[3]};
			Matrix cameraToNav = new Matrix(mSGNav.GetMatrixRef());
			cameraToNav.postConcat(invProj);
			cameraToNav.mapPoints(worldPoint_navSpace, worldPoint_camSpace);
			
			// Each edge check shifts the pan by the gap; a world left edge at 50 against a screen
			// left edge at 0 lowers X_nav by 50, moving the world edge to 0.
			if(screenPoint_navSpace[0]<worldPoint_navSpace[0])  {
				matrixDirty=true;
				X_nav -= worldPoint_navSpace[0] - screenPoint_navSpace[0];
			}
			
			if(screenPoint_navSpace[2]>worldPoint_navSpace[2])  {
				matrixDirty=true;
				X_nav -= worldPoint_navSpace[2] - screenPoint_navSpace[2];
			}
			
			if(screenPoint_navSpace[1]<worldPoint_navSpace[1])  {
				matrixDirty=true;
				Y_nav -= worldPoint_navSpace[1] - screenPoint_navSpace[1];
			}
			
			if(screenPoint_navSpace[3]>worldPoint_navSpace[3])  {
				matrixDirty=true;
				Y_nav -= worldPoint_navSpace[3] - screenPoint_navSpace[3];
			}
			
			if(matrixDirty) {
				remakeNavMatrix();
			}
		}
	}
	
	public SGNode getSGNode(int pass) {
		return mSGPasses[pass];
	}
	public Matrix getProjectionMatrixRef() {
		return mProjection;
	}
	public Matrix getCameraMatrixRef() {
		return mSGCamera.GetMatrixRef();
	}
	public Matrix getCameraLocalMatrixRef() {
		return mSGCamera.GetLocalMatrixRef();
	}
	public void setWorldMargins(int layoutWidth, int layoutHeight,
			int horizontalAlignment, int verticalAlignment, float[] Margin,
			float height, float width, float rotation,
			float[] renderTransformOrigin, float[] scale) {
		// ComputeBounds fills m and bounds from the layout values; the camera node gets m's
		// inverse and bounds become the world margins.
		Matrix m = new Matrix();
		float[] bounds = new float[4];
		SGNode.ComputeBounds(m, bounds, layoutWidth, layoutHeight, horizontalAlignment, verticalAlignment, 
				Margin, height, width, rotation, renderTransformOrigin, scale);
		Matrix c = new Matrix();
		m.invert(c);
		mSGCamera.SetTransform(c);
		setWorldMargins(bounds);
	}
	public void zoomIn(){
		// Raises the target by 0.2, clamped at ZOOM_MAX, and Tick moves the zoom toward it; 1.6
		// becomes 1.8, clamped to 1.7.
		m_zoomTarget += 0.2f;
		if(m_zoomTarget > ZOOM_MAX) {
			m_zoomTarget = ZOOM_MAX;
			// The zoom state is posted through mUIHandler so the activity field is written on that
			// handler's thread.
			mState.mActivity.mUIHandler.post(new Runnable(){
				public void run() {
					mState.mActivity.mZoomState=TowerGame.state_zoom_max; //At maximum zoom.
				}
			});
		}
		else {
			mState.mActivity.mUIHandler.post(new Runnable(){
				public void run() {
					mState.mActivity.mZoomState=TowerGame.state_zoom_neutral;
				}
			});
		}
	}
	public void zoomOut(){
		// Clamped at mZoomMin rather than ZOOM_MIN, so the margin-derived minimum limits zooming
		// out.
		m_zoomTarget -= 0.2f;
		if(m_zoomTarget < mZoomMin) {
			m_zoomTarget = mZoomMin;
			mState.mActivity.mUIHandler.post(new Runnable(){
				public void run() {
					mState.mActivity.mZoomState=TowerGame.state_zoom_min; //At minimum zoom.
				}
			});
		}
		else {
			mState.mActivity.mUIHandler.post(new Runnable(){
				public void run() {
					mState.mActivity.mZoomState=TowerGame.state_zoom_neutral;
				}
			});
		}
	}
}
