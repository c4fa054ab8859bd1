/*
 * Builds a menu or HUD from a layout XML file and routes touches to its buttons. The constructor
 * hands a LayoutClassHandler to the loader. Its callbacks create sprites and text blocks under the
 * shared sgnode root and group labelled elements into UIButtons in mButtons. The subclass hooks
 * addRect, addDynamicText and addDynamicValueText run during that load, before any subclass
 * constructor body. OnShow and OnHide attach or detach the whole tree, OnFocus and OnFocusLost
 * show or hide the buttons, and a lifted touch becomes a HitListener queued on the view that tries
 * each button while this UI has focus.
 */
package com.zalberex.towerraiders.UI;

import android.content.res.Resources;
import android.view.MotionEvent;

import com.zalberex.towerraiders.App;
import com.zalberex.towerraiders.Game.GameState;
import com.zalberex.towerraiders.Loader;
import com.zalberex.towerraiders.render.SGDynamicTextBlock;
import com.zalberex.towerraiders.render.SGNode;
import com.zalberex.towerraiders.render.SGStaticSprite;
import com.zalberex.towerraiders.render.SGTextBlock;
import com.zalberex.towerraiders.render.SGValueTextBlock;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

//handles loading and building a menu/hud, subclasses have menu specific behaviours
public class TowerBaseUI extends BaseUI {
	protected GameState mState;
	
	/**
	 * Gates HitListener.Action: queued hits are ignored while this is false, and only OnFocus and
	 * OnFocusLost change it.
	 */
	protected boolean hasfocus=false;
	
	/**
	 * Set by OnWindow and passed to every sprite and text block built afterwards; an element
	 * parsed before OnWindow is laid out against 0 by 0.
	 */
	int mLayoutWidth=0;
	int mLayoutHeight=0;
	int mBackgroundColor=0;
	
	
	//each button may have multiple sprites all with the same .Label... name
	//we use these when the switch to focus/lose focus so we can show/hide appropriately
	protected HashMap<String, UIButton> mButtons;
	protected HashMap<String, SGStaticSprite> mSprites;

	/**
	 * Root of every node the layout creates; each button hangs its own node under this root's
	 * enabled or disabled child.
	 */
	protected UISGRoot sgnode=new UISGRoot();
	
	//build the menu from xml file
	public TowerBaseUI(GameState the_state, String menuname)
	{
		// Assigned before loading because the handler callbacks and the subclass hooks read mState
		// while the XML is parsed.
		mState=the_state;
		mButtons=new HashMap<String, UIButton>();
		mSprites=new HashMap<String, SGStaticSprite>();
		// Parse errors are only printed, so a broken layout leaves whatever elements were built
		// before the failure, and later lookups in mButtons or mSprites return null.
		try {
			mState.mLoader.LoadLayoutXML(menuname, new LayoutClassHandler());
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return;
	}
	
	public void OnFocus()
	{
		hasfocus=true;
		
		// Each button disables itself and joins the tickable tree, where its Tick enables it again
		// once its IsEnabled callback allows, or at once if it has none.
		Set<?> s = mButtons.entrySet();
		Iterator<?> it = s.iterator();

	    while ( it.hasNext() )
	    {
	        Map.Entry<String, UIButton> m =(Map.Entry<String, UIButton>)it.next();
	        UIButton value = m.getValue();
	        value.OnShow();
	    }

		
		return;
	}
	
	public void OnFocusLost()
	{
		hasfocus=false;
		// Buttons are disabled and taken out of ticking, so they stop re-evaluating their enabled
		// state while another UI has focus.
		Set<?> s = mButtons.entrySet();
		Iterator<?> it = s.iterator();

	    while ( it.hasNext() )
	    {
	        Map.Entry<String, UIButton> m =(Map.Entry<String, UIButton>)it.next();
	        UIButton value = m.getValue();
	        value.OnHide();
	    }
	    return;
	}
	
	public void OnHide() {
		if (sgnode != null)
		{
			sgnode.DetachFrom();
		}
	}
	
	public void OnShow() {
		if (sgnode != null)
		{
			sgnode.AttachTo(mState.mUISGNode);
		}
	}

	public boolean OnTouch(MotionEvent event) {
		// Only the lift of a finger counts as a press; down and move events are consumed without
		// action.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Hit(event.getX(), event.getY());
		}
		return true;
	}
	
	public void Hit(float ScreenX, float ScreenY) {
		// The hit is queued on the view instead of resolved here; HitListener.Action checks focus
		// when it runs, not when the touch arrived.
		mState.mView.submitHit(new HitListener(ScreenX, ScreenY));
	}
	
	public class HitListener extends BaseUI.HitListener {
		
		protected float mScreenX;
		protected float mScreenY;
		
		public HitListener(float ScreenX, float ScreenY) {
			mScreenX = ScreenX;
			mScreenY = ScreenY;
		}
		
		@Override
		public void Action() {
			if (hasfocus) {
				boolean found = false;
				
				Set<?> s = mButtons.entrySet();
				Iterator<?> it = s.iterator();

			    // Stops at the first button whose Hit returns true; HashMap iteration order is
			    // unspecified, so overlapping buttons have no defined priority.
			    while ( !found && it.hasNext() )
			    {
			        Map.Entry<String, UIButton> m =(Map.Entry<String, UIButton>)it.next();
			        UIButton button = m.getValue();
			        
			        found = button.Hit(mScreenX, mScreenY);
			        
			    }
			}
		}
	}
	
	protected void addRect(String Name, String Metadata, 
			int horizontalAlignment, int verticalAlignment, float[] Margin,
			float height, float width,
			float rotation, float[] renderTransformOrigin, float[] scale) {
		
	}
	
	/**
	 * Hook for each dynamic text block, labelled by the third metadata token or null; it runs
	 * inside this constructor, so a subclass field it assigns must have no initializer, or that
	 * initializer would reset it after super() returns.
	 */
	protected void addDynamicText(SGDynamicTextBlock textNode, String label) {
		
	}
	
	protected void addDynamicValueText(SGValueTextBlock textNode, String label) {
		
	}
	
	protected void addButton(SGNode node, String label) {
		
		// Several layout elements may share a label: the first creates the UIButton, which starts
		// disabled, and later ones attach to that button's node so they all enable, disable and
		// hit-test together.
		if (mButtons.containsKey(label)) {
			mButtons.get(label).addSprite(node);
		}
		else {
			mButtons.put(label, new UIButton(mState.mTickableRoot, node, sgnode));
		}
	}
	
	public class LayoutClassHandler extends Loader.LayoutClassHandler {

		LayoutClassHandler() {
		}
		
		public void OnWindow(int Width, int Height, int Color)
		{
			// The background colour is only stored here; the sizes feed every element built after
			// this call.
			mLayoutWidth = Width;
			mLayoutHeight = Height;
			mBackgroundColor = Color;
		}
		
		public void OnImage(
				String Name, String Metadata, String ImageFileName, 
				int horizontalAlignment, int verticalAlignment, float[] Margin,
				float height, float width,
				float rotation, float[] renderTransformOrigin, float[] scale)
		{
			Resources res=mState.mContext.getResources();
			
			int ResourceId=0;
			
			//remove the .png from the image filename
			String delims = "[.]";
			// Example: "tower_icon.png" splits into "tower_icon" and "png"; getIdentifier returns
			// 0 when no drawable has that name.
			String[] tokens = ImageFileName.split(delims);
			if (tokens.length >= 1) {
				ResourceId = res.getIdentifier(tokens[0], "drawable", App.Package());
			}
			
			String className=null;
			String labelName=null;
			String spriteName=null;
			
			// Metadata is comma separated as class,label,name; e.g. "button,Cancel,cancel_img"
			// gives class "button", label "Cancel" and sprite handle "cancel_img", and missing
			// trailing parts stay null.
			if(Metadata != null) {
				delims="[,]";
				tokens=Metadata.split(delims);
				if (tokens.length >= 1) {
					className=new String(tokens[0]);
					
					if (tokens.length >=2) {
						labelName=new String(tokens[1]);
						
						if (tokens.length >= 3) {
							spriteName=new String(tokens[2]);
						}
					}
				}
			}

			SGStaticSprite sprite = new SGStaticSprite(sgnode, mState, ResourceId, 
													   mLayoutWidth, mLayoutHeight,
													   horizontalAlignment, verticalAlignment, Margin,
													   height, width,
													   rotation, renderTransformOrigin, scale);
			//if we have a spritename, we can keep a handle to the sprite
			if (spriteName != null) {
				// A later image with the same name replaces the earlier handle.
				mSprites.put(spriteName, sprite);
			}
			
			if (className != null) {
				// Any class containing "button" joins the button for labelName; with no second
				// metadata token that label is null, which HashMap accepts as a key.
				if (className.contains("button")) {
					addButton(sprite, labelName);
				}
			}
		}

		public void OnTextBlock(
				String Name, String Metadata, String text, float fontSize, int color,
				int horizontalAlignment, int verticalAlignment, float[] Margin,
				float rotation, float[] renderTransformOrigin, float[] scale) 
		{
			String className=null;
			String labelName=null;
			String textName=null;
			
			String delims = "[,]";
			
			if (Metadata != null) {
				String[] tokens;
				tokens=Metadata.split(delims);
				if (tokens.length >=1) {
					className = new String(tokens[0]);
					
					if (tokens.length >= 2) {
						labelName = new String(tokens[1]);
				
						if (tokens.length >= 3) {
							textName = new String(tokens[2]);
						}
					}
				}
			}
			
			// Only the exact classes dynamic and dynamicbutton, in any case, make text the
			// subclass can change later; the third token names it for addDynamicText.
			if ((className != null) && (className.compareToIgnoreCase("dynamic") == 0 || className.compareToIgnoreCase("dynamicbutton") == 0)) {
				SGDynamicTextBlock textblock = new SGDynamicTextBlock(sgnode, mState, text, 
						  mLayoutWidth, mLayoutHeight, fontSize, color,
						  horizontalAlignment, verticalAlignment, Margin,
						  rotation, renderTransformOrigin, scale);
				addDynamicText(textblock, textName);
				
				if (textblock != null) {
					if (className.contains("button")) {
						addButton(textblock, labelName);
					}
				}
			}
			else if ((className != null) && (className.compareToIgnoreCase("value") == 0 || className.compareToIgnoreCase("valuebutton") == 0)) {
				// The value and valuebutton classes make a numeric text block, handed to
				// addDynamicValueText under the third token.
				SGValueTextBlock textblock = new SGValueTextBlock(sgnode, mState, text, 
						  mLayoutWidth, mLayoutHeight, fontSize, color,
						  horizontalAlignment, verticalAlignment, Margin,
						  rotation, renderTransformOrigin, scale);
				addDynamicValueText(textblock, textName);
				
				if (textblock != null) {
					if (className.contains("button")) {
						addButton(textblock, labelName);
					}
				}
			}
			else {
			
				// For plain text the third token names a string resource that replaces the XML
				// text; if no such resource exists, the XML text is kept and a message is logged.
				if (textName != null) {
					Resources res=mState.mContext.getResources();
					int ResourceId = res.getIdentifier(textName, "string", App.Package());
					if (ResourceId != 0) {
						text=new String(res.getString(ResourceId));
					}
					else
					{
						App.Log("String: " + textName + " not found in resources!");
					}
				}
				
				
				SGTextBlock textblock = new SGTextBlock(sgnode, mState, text, 
												  mLayoutWidth, mLayoutHeight, fontSize, color,
												  horizontalAlignment, verticalAlignment, Margin,
												  rotation, renderTransformOrigin, scale);
				
				if (textblock != null) {
					// Here className may be null when there was no metadata, so it is checked
					// before the button test.
					if (className != null && className.contains("button")) {
						addButton(textblock, labelName);
					}
				}
			}
		}
		
		public void OnRectangle(
				String Name, String Metadata,
				int horizontalAlignment, int verticalAlignment, float[] Margin,
				float height, float width,
				float rotation, float[] renderTransformOrigin, float[] scale) {
			
			// Rectangles draw nothing by themselves here; they reach only the addRect hook, which
			// may build its own nodes.
			addRect(Name, Metadata, horizontalAlignment, verticalAlignment, Margin, height, width, rotation, renderTransformOrigin, scale);
			
		}

		public void OnPath(String Name, String Metadata,
				float[] Margin, float[] points) {
			// we're ignoring paths
		}
	}
}
