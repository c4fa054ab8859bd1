/*
 * Overrides GetMatrixRef to build a total transform that counters the rotation inherited from the
 * parent once the camera projection is taken off. The result is cached until the dirty flag is set
 * again.
 */
package com.zalberex.towerraiders.render;

import android.graphics.Matrix;

import com.zalberex.towerraiders.Game.GameState;

public class SGBillboard extends SGNode
{
	private GameState mState;
	
	public SGBillboard(SGNode parent, Matrix localTransformMatrix, GameState state) 
	{
		super(parent, localTransformMatrix);
		mState = state;
	}
	    
	public Matrix GetMatrixRef()
	{
		if(mTotalTransform == null)
			return null;
		
		if(mTotalTransformDirty == true)
		{
			if(mParent != null)
			{
				Matrix Rotator = new Matrix(mParent.GetMatrixRef());
		
				Matrix projectionInv = new Matrix();
				// Multiplying by the inverse projection removes the camera's part, so only the
				// parent's own rotation is countered.
				mState.mCamera.getProjectionMatrixRef().invert(projectionInv);
				Rotator.postConcat(projectionInv);
						
				// Keep only the transposed 2x2 part so the node faces the camera
				float [] values_in = new float[9];
				float [] values_out = new float[9];
			
				Rotator.getValues(values_in);
				// Entries 0, 1, 3 and 4 form the 2x2 linear part, and swapping 1 and 3 transposes
				// it; for a pure rotation by θ this gives a rotation by −θ, and the translation
				// entries are zeroed.
				values_out[0] = values_in[0];
				values_out[1] = values_in[3];
				values_out[2] = 0;
				values_out[3] = values_in[1];
				values_out[4] = values_in[4];
				values_out[5] = 0;
				values_out[6] = 0;
				values_out[7] = 0;
				values_out[8] = 1;				
				Rotator.setValues(values_out);
						
				mTotalTransform.set(mParent.GetMatrixRef());
				mTotalTransform.preConcat(mLocalTransform);
				mTotalTransform.preConcat(Rotator);
			}
			else
			{
				// With no parent there is nothing to counter, so the local transform is used
				// alone.
				mTotalTransform.set(mLocalTransform);
			}

			mTotalTransformDirty = false;
		}
		return mTotalTransform;
	}
	
}
