/*
 * Builds the in-game HUD from the "hud" layout and turns touches into camera panning and
 * mount-point selection. LayoutClassHandler's callbacks create nodes under sgnode and hand the
 * labelled text blocks back to the outer fields. GameUITick then copies the counters into those
 * blocks each tick. OnTouch wraps accepted events in HitListeners. Their Action pans the camera on
 * down and move, and calls Hit on up to select a mount point or open its menu. P_world,
 * originalCameraMatrix, mCurrentSelection and mCursor are shared by every HitListener, so a move
 * depends on what the last down stored.
 */
package com.zalberex.towerraiders.UI;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Game.Tutorial;
import com.zalberex.towerraiders.Loader;
import com.zalberex.towerraiders.R;
import com.zalberex.towerraiders.Tickable;
import com.zalberex.towerraiders.Tower.MountPoint;
import com.zalberex.towerraiders.Tower.Tower;
import com.zalberex.towerraiders.Tower.TowerFactory;
import com.zalberex.towerraiders.render.Camera;
import com.zalberex.towerraiders.render.SGCircle;
import com.zalberex.towerraiders.render.SGDynamicTextBlock;
import com.zalberex.towerraiders.render.SGNode;
import com.zalberex.towerraiders.render.SGRect;
import com.zalberex.towerraiders.render.SGStaticSprite;
import com.zalberex.towerraiders.render.SGTextBlock;
import com.zalberex.towerraiders.render.SGValueTextBlock;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class GameUI extends BaseUI {
	protected SGValueTextBlock mCrystalCountText;
	protected SGValueTextBlock mResourcesText;
	protected SGValueTextBlock mWaveText;
	/**
	 * Created only when the layout has a text block labelled "message"; otherwise it stays null.
	 */
	public MessageBlock mMessageBlock;
	private SGNode mCursor;

	/**
	 * World point under the finger at the last ACTION_DOWN. MOVE events solve for a camera that
	 * keeps this point under the current touch.
	 */
	private float[] P_world = { 0, 0, };
	/**
	 * Camera matrix copied at ACTION_DOWN; while it is null, MOVE events do not pan.
	 */
	private Matrix originalCameraMatrix;
	/**
	 * Set once a DOWN is forwarded, after which UP and MOVE are forwarded too; it is cleared on
	 * focus loss.
	 */
	private boolean mCapture = false;
	private GameState mState;
	protected SGNode sgnode;
	/**
	 * Mount point picked by the previous tap; tapping it again opens its menu.
	 */
	private MountPoint mCurrentSelection;

	public GameUI(GameState state) {
		mState = state;

		mCurrentSelection = null;
		
		sgnode = new SGNode(null, null);

		// Load errors are only printed, so construction continues and any label the layout didn't
		// reach stays null.
		try {
			mState.mLoader.LoadLayoutXML("hud", new LayoutClassHandler());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		sgnode.AttachTo(mState.mUISGNode); // displays the UI
		// Tick dereferences these two blocks unchecked (only the wave block is checked), so the
		// ticker needs both. The ticker is handed mTickableRoot on construction, and no reference
		// to it is kept.
		if (mCrystalCountText != null && mResourcesText != null) {
            new GameUITick();
		}
	}

	@Override
	public void OnFocus() {
		setCursor();
	}

	@Override
	public void OnFocusLost() {
		mCapture = false;
	}

	@Override
	public void OnShow() {
		sgnode.AttachTo(mState.mUISGNode);
	}

	@Override
	public void OnHide() {
		sgnode.DetachFrom();
	}

	class GameUITick extends Tickable {
		GameUITick() {
			super(mState.mTickableRoot);
		}
		
		public void Tick(float elapsedTime) {
			mCrystalCountText.setValue(mState.remainingCrystals());
			mResourcesText.setValue(mState.mResources);
			if (mWaveText != null)
				mWaveText.setValue(mState.mWave);
		}
	}

	protected void addButton(SGNode sprite, String label) {
	}

	/**
	 * Matching ignores case; label must be non-null, so dynamic text blocks need a label in their
	 * metadata.
	 */
	protected void addDynamicText(SGDynamicTextBlock textNode, String label) {
		if (label.compareToIgnoreCase("message") == 0) {
			mMessageBlock = new MessageBlock(textNode);
		}
	}

	protected void addDynamicValueText(SGValueTextBlock textNode, String label) {
		if (label.compareToIgnoreCase("crystal_count") == 0) {
			mCrystalCountText = textNode;
		} else if (label.compareToIgnoreCase("resources") == 0) {
			mResourcesText = textNode;
		} else if (label.compareToIgnoreCase("wave") == 0) {
			mWaveText = textNode;
		}
	}

	/**
	 * Per-axis factors divide the surface size by 854 and 480. For example, 1708 by 960 gives 2 on
	 * both axes, while 1708 by 480 gives 2 and 1, stretching the HUD.
	 */
	public void setUIScale(float width, float height) {
		float uiscale_x = width / 854f;
		float uiscale_y = height / 480f;

		Matrix m = new Matrix();
		m.setScale(uiscale_x, uiscale_y);
		sgnode.SetTransform(m);
	}

	/**
	 * The old highlight is removed first, so a null selection just clears it.
	 */
	protected void setCursor() {
		if (mCursor != null) {
			mCursor.DetachFrom();
			mCursor = null;
		}

		if (mCurrentSelection != null) {
			TowerFactory.TowerDesc desc = null;
			Tower occupier = mCurrentSelection.getTowerRef();
			if (occupier != null) {
				desc = mState.mTowerFactory.getDesc(occupier.getType());
			}
			// Empty mount points, and towers whose type has no positive fire range, get a
			// rectangle the size of the mount point bitmap; armed towers get a range circle.
			if ((desc == null) || (desc.mFireRange <= 0)) {
				Matrix m = new Matrix();
				// preConcat applies the sprite's matrix first and then the inverse camera matrix.
				mState.mCamera.getCameraMatrixRef().invert(m);
				m.preConcat(mCurrentSelection.getSprite().GetMatrixRef());

				Bitmap bm = mState.mLoader.LoadBitmap(R.drawable.mountpoint);
				float[] margins = { 0, 0, bm.getWidth(), bm.getHeight(), };

				mCursor = new SGRect(mState.mCamera.getSGNode(Camera.PASS_STATICS_UI), m,
						0x7F008000, margins);
			} else {
				Matrix m = new Matrix();
				mState.mCamera.getCameraMatrixRef().invert(m);
				m.preConcat(mCurrentSelection.getSprite().GetMatrixRef());

				Bitmap bm = mState.mLoader.LoadBitmap(R.drawable.mountpoint);

				// The circle is centred at half the bitmap size, with radius mFireRange.
				mCursor = new SGCircle(mState.mCamera.getSGNode(Camera.PASS_STATICS_UI), m,
						0x4F008000, bm.getWidth() * 0.5f,
						bm.getHeight() * 0.5f, desc.mFireRange);
			}
		}
	}

	@Override
	public boolean OnTouch(MotionEvent event) {
		int action = event.getAction();

		// A DOWN always starts a gesture. UP and MOVE are forwarded only once a DOWN has been
		// forwarded since focus was last lost.
		if ((action == MotionEvent.ACTION_DOWN)
				|| (mCapture
						&& ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_MOVE)))) {
			mState.mView.submitHit(new HitListener(event.getAction(), event
					.getX(), event.getY()));
			mCapture = true;
		}
		// Every event is reported as consumed, including ignored ones.
		return true;
	}

	public class LayoutClassHandler extends Loader.LayoutClassHandler {
		/**
		 * These are zero until OnWindow runs, and every element constructor receives them, so the
		 * window callback has to come first.
		 */
		int mLayoutWidth = 0;
		int mLayoutHeight = 0;
		int mBackgroundColor = 0;

		LayoutClassHandler() {
		}

		public void OnWindow(int width, int height, int backgroundColor) {
			mLayoutWidth = width;
			mLayoutHeight = height;
			mBackgroundColor = backgroundColor;
		}

		public void OnImage(String Name, String Metadata,
				String ImageFileName, int horizontalAlignment,
				int verticalAlignment, float[] Margin, float height,
				float width, float rotation, float[] renderTransformOrigin,
				float[] scale) {

			Resources res = mState.mContext.getResources();
			int ResourceId = 0;

			// The name is cut at the first dot, so "tower.png" is looked up as drawable "tower";
			// an unknown name leaves ResourceId 0.
			String delims = "[.]";
			String[] tokens = ImageFileName.split(delims);

			if (tokens.length >= 1) {
				ResourceId = res.getIdentifier(tokens[0], "drawable",
						App.Package());
			}

			String className = null;
			String labelName = null;
			// Metadata is class,label. For example, "button,pause" passes the sprite to addButton
			// with label pause.
			if (Metadata != null) {
				delims = "[,]";
				tokens = Metadata.split(delims);
				if (tokens.length >= 1) {
					className = new String(tokens[0]);
					if (tokens.length >= 2) {
						labelName = new String(tokens[1]);
					}
				}
			}

			SGStaticSprite sprite = new SGStaticSprite(sgnode, mState,
					ResourceId, mLayoutWidth, mLayoutHeight, horizontalAlignment,
					verticalAlignment, Margin, height, width, rotation,
					renderTransformOrigin, scale);
			
			if ((className != null) && (className.contains("button"))) {
				addButton(sprite, labelName);
			}
		}

		public void OnRectangle(String Name, String Metadata,
				int horizontalAlignment, int verticalAlignment, float[] Margin,
				float height, float width, float rotation,
				float[] renderTransformOrigin, float[] scale) {
		}

		/**
		 * Metadata here is class,label,textName. Dynamic and value classes are registered by
		 * label, the -button variants also go to addButton, and anything else becomes a fixed text
		 * block.
		 */
		public void OnTextBlock(String Name, String Metadata, String text,
				float fontSize, int color, int horizontalAlignment,
				int verticalAlignment, float[] Margin, float rotation,
				float[] renderTransformOrigin, float[] scale) {
			String className = null;
			String labelName = null;
			String textName = null;

			String delims = "[,]";
			if (Metadata != null) {
				String[] tokens = Metadata.split(delims);
				if (tokens.length >= 1) {
					className = new String(tokens[0]);
					if (tokens.length >= 2) {
						labelName = new String(tokens[1]);
						if (tokens.length >= 3) {
							textName = new String(tokens[2]);
						}
					}
				}
			}

			if ((className != null)
					&& ((className.compareToIgnoreCase("dynamic") == 0) || (className
							.compareToIgnoreCase("dynamicbutton") == 0))) {
				SGDynamicTextBlock textblock = new SGDynamicTextBlock(sgnode,
						mState, text, mLayoutWidth, mLayoutHeight, fontSize,
						color, horizontalAlignment, verticalAlignment, Margin,
						rotation, renderTransformOrigin, scale);
				
				addDynamicText(textblock, labelName);
				if ((textblock != null) && (className.contains("button"))) {
					addButton(textblock, labelName);
				}
			} else if ((className != null)
					&& ((className.compareToIgnoreCase("value") == 0) || (className
							.compareToIgnoreCase("valuebutton") == 0))) {
				SGValueTextBlock textblock = new SGValueTextBlock(sgnode,
						mState, text, mLayoutWidth, mLayoutHeight, fontSize,
						color, horizontalAlignment, verticalAlignment, Margin,
						rotation, renderTransformOrigin, scale);
				
				addDynamicValueText(textblock, labelName);
				if ((textblock != null) && (className.contains("button"))) {
					addButton(textblock, labelName);
				}
			} else {
				// A fixed block can take its text from the string resource named in the third
				// field, e.g. "static,title,app_name". If that name is missing, the layout text is
				// kept and the miss is logged.
				if (textName != null) {
					Resources res = mState.mContext.getResources();
					int ResourceId = res.getIdentifier(textName, "string",
							App.Package());
					if (ResourceId != 0) {
						text = new String(res.getString(ResourceId));
					} else {
						App.Log("String: " + textName
								+ " not found in resources!");
					}
				}

				SGTextBlock textblock = new SGTextBlock(sgnode, mState, text,
						mLayoutWidth, mLayoutHeight, fontSize, color,
						horizontalAlignment, verticalAlignment, Margin,
						rotation, renderTransformOrigin, scale);
				
				if ((textblock != null) && (className != null)
						&& (className.contains("button"))) {
					addButton(textblock, labelName);
				}
			}
		}

		public void OnPath(String Name, String Metadata, float[] Margin,
				float[] points) {
		}
	}
	
	public class HitListener extends BaseUI.HitListener {
		protected float mScreenX, mScreenY;
		protected int mEvent;
		
		class showTowerBuildUI implements Runnable {
			MountPoint mFocus;
			TowerFactory.TowerDesc[] mUnitDescs;
			
			showTowerBuildUI(MountPoint focus) {
				mFocus = focus;
				// The first three slots are always filled, so mMaxUnitButton must be at least 3.
				// Larger counts add towers in a fixed order; for example, 5 gives minigun, cannon,
				// laser, slow and fire. Any slots beyond 8 stay null.
				mUnitDescs = new TowerFactory.TowerDesc[mState.mMaxUnitButton];
				mUnitDescs[0] = mState.mTowerFactory.getDesc(Tower.MINIGUN1);
				mUnitDescs[1] = mState.mTowerFactory.getDesc(Tower.CANNON1);
				mUnitDescs[2] = mState.mTowerFactory.getDesc(Tower.LASER1);
				if (mState.mMaxUnitButton >= 4) {
					mUnitDescs[3] = mState.mTowerFactory
							.getDesc(Tower.SLOW1);
				}
				if (mState.mMaxUnitButton >= 5) {
					mUnitDescs[4] = mState.mTowerFactory
							.getDesc(Tower.FIRE1);
				}
				if (mState.mMaxUnitButton >= 6) {
					mUnitDescs[5] = mState.mTowerFactory
							.getDesc(Tower.MORTAR1);
				}
				if (mState.mMaxUnitButton >= 7) {
					mUnitDescs[6] = mState.mTowerFactory
							.getDesc(Tower.AA1);
				}
				if (mState.mMaxUnitButton >= 8) {
					mUnitDescs[7] = mState.mTowerFactory
							.getDesc(Tower.RESOURCE1);
				}
			}
			
			public void run() {
				mState.mActivity.showTowerBuildUI(mFocus, mUnitDescs);
			}
		}

		class showTowerStatusUI implements Runnable {
			MountPoint mFocus;
			TowerFactory.TowerDesc  mUnitDesc;
			TowerFactory.TowerDesc  mUpgradeDesc;
			
			showTowerStatusUI(MountPoint focus)
			{
				mFocus = focus;
				// A tower must be present; Hit posts this only when getTowerRef is non-null.
				int type = mFocus.getTowerRef().getType();
				mUnitDesc = mState.mTowerFactory.getDesc(type);
				mUpgradeDesc = null;
				// mUpgrade is used as the next tower type; 0 or less leaves mUpgradeDesc null.
				if (mUnitDesc.mUpgrade > 0) {
					int upgradetype = mUnitDesc.mUpgrade;
					mUpgradeDesc = mState.mTowerFactory.getDesc(upgradetype);
				}
			}
			
			public void run() {
				mState.mActivity.showTowerStatusUI(mFocus, mUnitDesc, mUpgradeDesc);
			}
		}

		/**
		 * The action and coordinates are copied, so the listener holds no MotionEvent.
		 */
		public HitListener(int event, float screenX, float screenY) {
			mEvent = event;
			mScreenX = screenX;
			mScreenY = screenY;
		}

		public void Action() {
			if (mEvent == MotionEvent.ACTION_DOWN) {
				float[] P_screen = { mScreenX, mScreenY, };

				originalCameraMatrix = new Matrix(mState.mCamera.getSGNode(Camera.PASS_STATICS)
						.GetMatrixRef());
				Matrix camerainv = new Matrix();

				originalCameraMatrix.invert(camerainv);
				camerainv.mapPoints(P_world, P_screen);

				float[] invcamera = { 0, 0, 0, 0, 0, 0, 0, 0, 0, };
				camerainv.getValues(invcamera);
				App.Log("Down Screen: " + P_screen[0] + "," + P_screen[1]
						+ "  World: " + P_world[0] + "," + P_world[1]
						+ "   Old World: " + invcamera[2] + "," + invcamera[5]);
			} else if (mEvent == MotionEvent.ACTION_UP) {
				Hit(mScreenX, mScreenY);
			} else if ((mEvent == MotionEvent.ACTION_MOVE)
					|| (mEvent == MotionEvent.ACTION_UP)) {
				if (originalCameraMatrix != null) {
					float[] P_screen = { mScreenX, mScreenY, 1, };

					Matrix invCamera = new Matrix();
					originalCameraMatrix.invert(invCamera);

					// Find camera B that has P_world at X,Y

					float[] invcamera = { 0, 0, 0, 0, 0, 0, 0, 0, 0, };
					invCamera.getValues(invcamera);

					// The scale and skew of the inverse camera from the DOWN are kept, and its
					// translation is solved so the current touch maps back to P_world. For
					// example, with unit scale, P_world (100,50) and the finger at (120,50), the
					// translation becomes (-20,0). Inverting that gives a camera shifted by +20,
					// so the map follows the finger.
					float X_world = P_world[0] - invcamera[0] * P_screen[0]
							- invcamera[1] * P_screen[1];
					float Y_world = P_world[1] - invcamera[3] * P_screen[0]
							- invcamera[4] * P_screen[1];

					invcamera[2] = X_world;
					invcamera[5] = Y_world;

					Matrix I = new Matrix();
					I.setValues(invcamera);

					Matrix T = new Matrix();
					I.invert(T);

					mState.mCamera.setFocus(T);
					if (mState.mTutorial != null) {
						mState.mTutorial.trigger(Tutorial.ACTION_WAIT_FOR_MOVEMENT);
					}
				}
			}
		}

		/**
		 * Nothing happens while paused. Tapping a new mount point selects it. Tapping the selected
		 * one opens the build menu if it is empty, or the status screen if occupied. Tapping
		 * elsewhere clears the selection.
		 */
		public void Hit(float X, float Y) {
			if (mState.mView.isPaused()) {
				return;
			}
			MountPoint point = mState.getMountPoint(mScreenX, mScreenY);
			if (point != null) {
				if (point == mCurrentSelection) {
					Tower occupier = mCurrentSelection.getTowerRef();
					if (occupier == null) {
						// The menus are posted to the activity's UI handler, so they run on that
						// handler's thread.
						mState.mActivity.mUIHandler
								.post(new showTowerBuildUI(mCurrentSelection));
						if (mState.mTutorial != null) {
							mState.mTutorial.trigger(Tutorial.ACTION_WAIT_BUILD_MENU);
						}
					} else {
						mState.mActivity.mUIHandler
								.post(new showTowerStatusUI(mCurrentSelection));
						if (mState.mTutorial != null) {
							mState.mTutorial.trigger(Tutorial.ACTION_WAIT_STATUS);
						}
					}
				} else {
					mCurrentSelection = point;
					setCursor();
					if (mState.mTutorial != null) {
						mState.mTutorial.trigger(Tutorial.ACTION_WAIT_SELECTION);
					}
				}
			} else {
				mCurrentSelection = null;
				setCursor();
			}
		}
	}

	/**
	 * Shows one message at a time with a priority and a countdown, staying attached to the
	 * tickable tree only while a message shows.
	 */
	public class MessageBlock extends Tickable {
		SGDynamicTextBlock mTextBlock;
		// current priority and time left to display the message.
		int mPriority;
		float mTimeLeftToDisplay;

		protected MessageBlock(SGDynamicTextBlock textBlock) {
			mTextBlock = textBlock;
			killMessage();
		}

		// display a message with given priority time and message.
		public void setMessage(int priority, float time, String message) {
			// Equal or higher priority replaces the message and restarts its timer. While a
			// priority 2 message shows, a priority 1 message is dropped; once it expires, the
			// priority resets to 0 and anything is accepted.
			if (priority >= mPriority) {
				Attach(mState.mTickableRoot);
				mTextBlock.setText(message);
				mPriority = priority;
				mTimeLeftToDisplay = time;
			}
		}

		// display a message with given priority, time and message resource.
		public void setMessage(int priority, float time, int messageResId) {
			// An id of 0 counts as missing: it is logged and nothing is shown.
			if (messageResId == 0) {
				App.Log("Missing String Resource in setMessage");
			} else {
				String message = mState.mContext.getResources().getString(messageResId);
				setMessage(priority, time, message);
			}
		}

		// display a message for the default time with given priority and
		// message.
		public void setMessage(int messageResId) {
			setMessage(1, 8.0f, messageResId);
		}
		/*
		 * Set the message time remaining to 0 and remove this object from the
		 * tickable list
		 */
		public void killMessage() {
			// Priority 0 lets any next message in and makes Tick skip the countdown.
			mTextBlock.setText("");
			mPriority = 0;
			mTimeLeftToDisplay = 0.0f;
			Detach();
		}

		protected void Tick(float elapsedTime) {
			if (mPriority > 0) {
				mTimeLeftToDisplay -= elapsedTime;
				if (mTimeLeftToDisplay <= 0) {
					killMessage();
				}
			}
		}

		public void setColor(int color) {
			mTextBlock.setColor(color);
		}
	};
}
