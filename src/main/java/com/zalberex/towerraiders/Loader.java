/*
 * Loads game data from XML resources in the app package and from bitmap resources. Each Load*XML
 * method looks up a resource, walks it with a pull parser, and reports every element it recognises
 * through an abstract handler that the caller subclasses. The handler receives plain values,
 * strings and arrays and decides what to build from them. Every XML load holds the game state's
 * lock for the whole parse, so all handler callbacks run while that lock is held. Decoded bitmaps
 * are kept in a per-instance cache keyed by resource id, which LoadBitmap guards with the Loader's
 * own monitor rather than the game-state lock.
 */
package com.zalberex.towerraiders;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zalberex.towerraiders.Game.GameState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns XML resources into calls on the nested handler classes and keeps decoded bitmaps. All
 * loaders share the context and lock taken from the game state at construction.
 */
public class Loader
{
	/**
	 * Supplies the lock that every XML load synchronises on, and the context that was copied at
	 * construction.
	 */
	GameState mState;
	Context mContext;
	/**
	 * Maps a drawable resource id to its decoded bitmap. The code here only ever adds entries, so
	 * a bitmap stays referenced for as long as this Loader lives.
	 */
	Map<Integer, Bitmap > mBitmapCache;
	
	/**
	 * The context is read from gameState once, so gameState.mContext must already be set when the
	 * Loader is built.
	 */
	public Loader(GameState gameState)
	{
		mState = gameState;
		mContext = gameState.mContext;
		mBitmapCache = new HashMap<Integer, Bitmap>();
	}
	
	/**
	 * Walks a layout resource and calls the handler once per Window or UserControl tag and once
	 * per Image, TextBlock, Rectangle or Path element. Width, height, margin, alignment, rotation,
	 * scale and colour are read as attributes, and transforms are read from nested tags. The whole
	 * subtree of each drawable element is consumed before its callback fires. Parse errors from
	 * Float.parseFloat or Color.parseColor propagate out and end the load, but callbacks already
	 * made are not undone.
	 */
	public void LoadLayoutXML(String resourcename, LayoutClassHandler handler) throws XmlPullParserException, IOException
	{
		// Holding the game-state lock keeps the game from touching shared state while the handler
		// builds objects during the parse.
		synchronized(mState.getLock())
		{
			Resources res = mContext.getResources();
			
			// getIdentifier returns 0 when no xml resource of that name exists in the package, and
			// getXml then fails with a not-found exception.
			int id = res.getIdentifier(resourcename, "xml", App.Package());
			XmlResourceParser parser = res.getXml(id);

			int eventType;
			eventType = parser.getEventType();

			// These are declared outside the loop, so a second Window or UserControl tag starts
			// from the first tag's values. For example, a second tag without Width keeps the
			// earlier width.
			int window_width=0;
			int window_height=0;
			int window_background=0;
			
			// Loop through the XML file.
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				if (eventType == XmlResourceParser.START_TAG)
				{
					String nodename = parser.getName();
			
					// Both root kinds are handled the same way. Width/DesignWidth and
					// Height/DesignHeight are treated as synonyms.
					if (nodename.equalsIgnoreCase("Window")||nodename.equalsIgnoreCase("UserControl"))
					{
						for (int i=0;i<parser.getAttributeCount();i++)
						{
							String name = parser.getAttributeName(i);
							
							if (name.equalsIgnoreCase("Width")|| name.equalsIgnoreCase("DesignWidth"))
							{
								// The current width is passed as the default, so a value that
								// cannot be read as an int leaves it unchanged.
								window_width = parser.getAttributeIntValue(i, window_width);
							}
							else if (name.equalsIgnoreCase("Height") || name.equalsIgnoreCase("DesignHeight"))
							{
								window_height = parser.getAttributeIntValue(i, window_height);
							}
							else if (name.equalsIgnoreCase("Background"))
							{
								// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"
								// and throws IllegalArgumentException for other text, which aborts
								// the whole load.
								window_background = Color.parseColor(parser.getAttributeValue(i));
							}
						}

						// Fires for every such tag, even one with no size or background
						// attributes; in that case it passes the values carried from earlier tags
						// or the zero defaults.
						handler.OnWindow(window_width,window_height,window_background);
					}
					else if (nodename.equalsIgnoreCase("Image")||nodename.equalsIgnoreCase("TextBlock")||nodename.equalsIgnoreCase("Rectangle")||
							 nodename.equalsIgnoreCase("Path"))
					{
						// Per-element defaults. An alignment of 0 means none was given. The origin
						// of 0.5,0.5 is the element's middle, and the scale of 1,1 means no
						// scaling.
						int VerticalAlignment = 0;
						int HorizontalAlignment = 0;
						float[] Margin = {0,0,0,0};
						float[] RenderTransformOrigin = {0.5f,0.5f};
						float[] Scale = {1.0f,1.0f};
						float Rotation = 0.0f;
						float Height = 0.0f;
						float Width  = 0.0f;
						String Metadata = null;
						String Name = null;
						String ImageFileName = null;
						String text = null;
						float fontSize = 8.0f;
						int color = Color.BLACK;
						String Data = null;
						
						for (int i=0;i<parser.getAttributeCount();i++)
						{
							String name = parser.getAttributeName(i);						
			
							// Margin is split on commas. One value sets all four sides: "8" gives
							// {8,8,8,8}. Otherwise values fill slots in order and any missing
							// slots stay 0: "10,20" gives {10,20,0,0}. Extra values beyond four
							// are ignored.
							if (name.equalsIgnoreCase("Margin"))
							{
								String margin = parser.getAttributeValue(i);
								
								String delims = "[,]";
							    String[] tokens = margin.split(delims);
							
							    if (tokens.length==1)
							    {
							    	float parseFloat = Float.parseFloat(tokens[0]);
							    	Margin[0] = Margin[1] = Margin[2] = Margin[3] = parseFloat;
							    }
							    else
							    {
							    	for (int mi = 0; mi < tokens.length && mi < Margin.length;mi++)
							    		Margin[mi] = Float.parseFloat(tokens[mi]);
							    }							    
							}
							else if (name.equalsIgnoreCase("x:Name") || name.equalsIgnoreCase("Name"))
							{
								Name = new String(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("Height"))
							{
								Height = Float.parseFloat(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("Width"))
							{
								Width = Float.parseFloat(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("ToolTip") || name.equalsIgnoreCase("ToolTipService.ToolTip") )
							{
								Metadata = new String(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("RenderTransformOrigin"))
							{
								String origin = parser.getAttributeValue(i);
							
								String delims = "[,]";
							    String[] tokens = origin.split(delims);
							
							    // With fewer than two comma-separated values the default origin
							    // 0.5,0.5 is kept unchanged.
							    if (tokens.length>=2)
							    {
							    	RenderTransformOrigin[0] = Float.parseFloat(tokens[0]);
							    	RenderTransformOrigin[1] = Float.parseFloat(tokens[1]);
							    }	
							}
							else if (name.equalsIgnoreCase("Source"))
							{
								ImageFileName = new String(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("Text"))
							{
								text = new String(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("FontSize"))
							{
								fontSize = Float.parseFloat(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("Foreground"))
							{
								color = Color.parseColor(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("Data"))
							{
								Data = new String(parser.getAttributeValue(i));
							}
							else if (name.equalsIgnoreCase("HorizontalAlignment"))
							{
								// 1 = left, 2 = center, 3 = right
								if (parser.getAttributeValue(i).equalsIgnoreCase("Left"))
								{
									// Any value other than Left, Right or Center leaves
									// HorizontalAlignment at 0, the same as when the attribute is
									// absent.
									HorizontalAlignment = 1;
								}
								else if (parser.getAttributeValue(i).equalsIgnoreCase("Right"))
								{
									HorizontalAlignment = 3;
								}
								else if (parser.getAttributeValue(i).equalsIgnoreCase("Center"))
								{
									HorizontalAlignment = 2;
								}
							}
							else if (name.equalsIgnoreCase("VerticalAlignment"))
							{
								// 1 = top, 2 = center, 3 = bottom
								if (parser.getAttributeValue(i).equalsIgnoreCase("Top"))
								{
									// Any value other than Top, Bottom or Center leaves
									// VerticalAlignment at 0.
									VerticalAlignment = 1;
								}
								else if (parser.getAttributeValue(i).equalsIgnoreCase("Bottom"))
								{
									VerticalAlignment = 3;
								}
								else if (parser.getAttributeValue(i).equalsIgnoreCase("Center"))
								{
									VerticalAlignment = 2;
								}
							}							
						}
						
						// Read nested tags up to the matching closing tag
						int nest=1;
						// nest counts open tags inside this element. It starts at 1 for the
						// element itself, each start tag adds one and each end tag subtracts one,
						// so it reaches 0 exactly on the element's own end tag. A self-closing
						// element reports its end tag at once, so the loop runs a single time. The
						// END_DOCUMENT branch stops the loop on a truncated document.
						while (nest!=0)
						{
							eventType = parser.next( );
							
							if (eventType==XmlResourceParser.START_TAG)
							{
								nest++;
								
								// A transform tag is matched at any depth under the element. If
								// there are several, later tags overwrite earlier values.
								if (parser.getName().equalsIgnoreCase("ScaleTransform"))
								{
									for (int si=0;si<parser.getAttributeCount();si++)
									{
										String sname = parser.getAttributeName(si);
									
										if (sname.equalsIgnoreCase("ScaleX"))
										{
											Scale[0] = Float.parseFloat(parser.getAttributeValue(si));
										}
										else if (sname.equalsIgnoreCase("ScaleY"))
										{
											Scale[1] = Float.parseFloat(parser.getAttributeValue(si));
										}
									}
								}
								else if (parser.getName().equalsIgnoreCase("RotateTransform"))
								{
									for (int ri=0;ri<parser.getAttributeCount();ri++)
									{
										String rname = parser.getAttributeName(ri);
									
										if (rname.equalsIgnoreCase("Angle"))
										{
											// Angle is taken as given, with no unit conversion.
											// The last RotateTransform seen wins.
											Rotation = Float.parseFloat(parser.getAttributeValue(ri));
										}
									}
								}
							}
							else if (eventType==XmlResourceParser.END_TAG)
								nest--;
							else if (eventType==XmlResourceParser.END_DOCUMENT)
								nest=0;
						}

						// The subtree is already consumed, so the callback sees the final
						// transform values. OnImage receives Height before Width, while
						// OnRectangle receives Width before Height.
						if (nodename.equalsIgnoreCase("Image"))
						{
							handler.OnImage(Name, Metadata, ImageFileName, HorizontalAlignment, VerticalAlignment, Margin, Height, Width, Rotation, RenderTransformOrigin, Scale);
						}
						else if (nodename.equalsIgnoreCase("TextBlock"))
						{
							handler.OnTextBlock(Name, Metadata, text, fontSize, color, HorizontalAlignment, VerticalAlignment, Margin, Rotation, RenderTransformOrigin, Scale);						
						}
						else if (nodename.equalsIgnoreCase("Rectangle"))
						{
							// Argument order here is width then height, the reverse of OnImage.
							handler.OnRectangle(Name, Metadata, HorizontalAlignment, VerticalAlignment, Margin, Width, Height, Rotation, RenderTransformOrigin, Scale);						
						}
						else if (nodename.equalsIgnoreCase("Path"))
						{
							// Strip the path commands and read the rest as "x,y" point pairs
							if (Data!=null)
							{
								// The letters M, L and C are removed wherever they occur, leaving
								// only coordinates. For example, "M 0,0 L 10,5" becomes " 0,0
								// 10,5".
								Data = Data.replace("M", "");
								Data = Data.replace("L", "");
								Data = Data.replace("C", "");
								
								String delims_pts = "[ ]";
								String delims_coords = "[,]";
								
								// Splitting on single spaces keeps empty tokens for leading or
								// doubled spaces. " 0,0  10,5" splits into "", "0,0", "", "10,5",
								// so the array is sized for 4 points although only 2 are real.
								String[] tokens = Data.split(delims_pts);
								// Two floats per space-separated token; a token that fails to
								// parse is left out.
								float[] points = new float[tokens.length*2];
								// count holds the number of points stored so far. Because failed
								// tokens are skipped, points stay packed at the front of the
								// array.
								int count = 0;
								
								for (int point=0;point<tokens.length;point++)
								{
									String[] ptstrings = tokens[point].split(delims_coords);
								
									try
									{
										// An empty token throws NumberFormatException, and a token
										// without a comma throws ArrayIndexOutOfBoundsException on
										// ptstrings[1]. In both cases count is not advanced. If
										// the second coordinate fails, the first coordinate is
										// overwritten by the next good point.
										points[count*2] = Float.parseFloat(ptstrings[0]);
										points[count*2+1] = Float.parseFloat(ptstrings[1]);
										count++;
									}
									catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
									{
										App.Log("Crappy path...");
									}
								}
								
								// The array is trimmed to the points that parsed, so the traced
								// example passes {0,0,10,5}. A Path with no Data attribute
								// produces no callback at all.
								handler.OnPath(Name, Metadata, Margin, Arrays.copyOf(points, count*2));
							}
						}
					}
				}

				// Moves past the current event. After a drawable element this step moves past its
				// already-consumed end tag.
				eventType = parser.next();
			}
		}
	}
	
	/**
	 * Reads tower definitions from the children of a root tag. It calls OnTower once per Tower
	 * tag, after that tag's Sprite, MenuSprite and ThumbSprite children have been read, so sprite
	 * details are complete when the handler sees them.
	 */
	public void LoadTowerXML(String resourcename, TowerClassHandler handler) throws XmlPullParserException, IOException
	{
		synchronized(mState.getLock())
		{
			Resources res = mContext.getResources();
			
			int id = res.getIdentifier(resourcename, "xml", App.Package());
			XmlResourceParser parser = res.getXml(id);

			int eventType;
			eventType = parser.getEventType();

			// Loop through the XML file.
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				if (eventType == XmlResourceParser.START_TAG)
				{
					String nodename = parser.getName();
			
					// Only tags inside a root element are read, and tags outside it are skipped.
					if (nodename.equalsIgnoreCase("root"))
					{
						// Read nested tags up to the matching closing tag
						int nest=1;
						while (nest!=0)
						{
							eventType = parser.next( );
							
							if (eventType==XmlResourceParser.START_TAG)
							{
								nest++;
								
								// Each attribute not listed below is ignored. Missing numeric
								// attributes stay 0 and missing strings stay null.
								if (parser.getName().equalsIgnoreCase("Tower"))
								{
									int identifier = 0;
									String nameResource = null;
									String className = null;
									int cost = 0;
									String SpriteFile = null;
									boolean isAnim = false;
									float[] spriteCenter = null;
									float[] centerOfFire = null;
									String MenuImageFile = null;
									String ThumbImageFile = null;
									String Desc1Resource = null;
									String StrongResource = null;
									String WeakResource = null;
									int upgrade = 0;
									float firePeriod = 0.0f;
									float fireRange = 0.0f;
									float fireDamage = 0.0f;
									float areaDamage = 0.0f;
									float shieldDamage = 0.0f;
									
									for (int i=0;i<parser.getAttributeCount();i++)
									{
										String sname = parser.getAttributeName(i);
									
										if (sname.equalsIgnoreCase("id"))
										{
											// getAttributeIntValue with default 0 yields 0 when id
											// is present but cannot be read as an int.
											identifier = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("NameResource"))
										{
											nameResource = new String(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("cost"))
										{
											cost = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("upgrade"))
										{
											upgrade = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("fireperiod"))
										{
											firePeriod = Float.parseFloat(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("firerange"))
										{
											fireRange = Float.parseFloat(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("firedamage"))
										{
											fireDamage = Float.parseFloat(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("areadamage"))
										{
											areaDamage = Float.parseFloat(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("shielddamage"))
										{
											shieldDamage = Float.parseFloat(parser.getAttributeValue(i));
										}										
										else if (sname.equalsIgnoreCase("Class"))
										{
											className = new String(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("desc1Resource"))
										{
											Desc1Resource = new String(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("strongResource"))
										{
											StrongResource = new String(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("weakResource"))
										{
											WeakResource = new String(parser.getAttributeValue(i));
										}
									}
									
									// Read nested tags up to the matching closing tag
									int innernest=1;
									// Reads this Tower's subtree until its own end tag, using the
									// same counting as the outer loop. Sprite tags are matched at
									// any depth inside it.
									while (innernest!=0)
									{
										eventType = parser.next( );
										
										if (eventType==XmlResourceParser.START_TAG)
										{
											innernest++;
											
											if (parser.getName().equalsIgnoreCase("Sprite"))
											{
												for (int i=0;i<parser.getAttributeCount();i++)
												{
													String sname = parser.getAttributeName(i);
												
													if (sname.equalsIgnoreCase("ImageResource"))
													{
														SpriteFile = new String(parser.getAttributeValue(i));
														// ImageResource marks a static image and
														// AnimResource an animation resource. Both write
														// SpriteFile, so whichever comes last decides the
														// file and isAnim.
														isAnim = false;
													}
													else if (sname.equalsIgnoreCase("AnimResource"))
													{
														SpriteFile = new String(parser.getAttributeValue(i));
														isAnim = true;
													}
													else if (sname.equalsIgnoreCase("center"))
													{
														// The array is created as soon as the attribute
														// exists. A value with fewer than two parts leaves
														// it as {0,0} rather than null.
														spriteCenter = new float[2];
														String origin = parser.getAttributeValue(i);
													
														String delims = "[,]";
													    String[] tokens = origin.split(delims);
													
													    if (tokens.length>=2)
													    {
													    	spriteCenter[0] = Float.parseFloat(tokens[0]);
													    	spriteCenter[1] = Float.parseFloat(tokens[1]);
													    }																				
													}
													else if (sname.equalsIgnoreCase("centerOfFire"))
													{
														// Same parsing as center. It stays null when the
														// Sprite has no centerOfFire attribute.
														centerOfFire = new float[2];
														String origin = parser.getAttributeValue(i);
													
														String delims = "[,]";
													    String[] tokens = origin.split(delims);
													
													    if (tokens.length>=2)
													    {
													    	centerOfFire[0] = Float.parseFloat(tokens[0]);
													    	centerOfFire[1] = Float.parseFloat(tokens[1]);
													    }																				
													}
												}
											}
											else if (parser.getName().equalsIgnoreCase("MenuSprite"))
											{
												for (int i=0;i<parser.getAttributeCount();i++)
												{
													String sname = parser.getAttributeName(i);
												
													if (sname.equalsIgnoreCase("ImageResource"))
													{
														MenuImageFile = new String(parser.getAttributeValue(i));
													}
												}
											}
											else if (parser.getName().equalsIgnoreCase("ThumbSprite"))
											{
												for (int i=0;i<parser.getAttributeCount();i++)
												{
													String sname = parser.getAttributeName(i);
												
													if (sname.equalsIgnoreCase("ImageResource"))
													{
														ThumbImageFile = new String(parser.getAttributeValue(i));
													}
												}
											}
										}
										else if (eventType==XmlResourceParser.END_TAG)
										{
											innernest--;
										}
										else if (eventType==XmlResourceParser.END_DOCUMENT)
										{
											innernest=0;
										}
									}
									
									// spriteCenter and centerOfFire arrive as null when no Sprite
									// gave them, so the handler must accept nulls for those and
									// for any string not present.
									handler.OnTower(identifier,
													nameResource,Desc1Resource,StrongResource,WeakResource,
													className,cost,upgrade,
													SpriteFile,isAnim,spriteCenter,centerOfFire,
													MenuImageFile,ThumbImageFile,firePeriod,fireRange,fireDamage,areaDamage,shieldDamage);
								}
							}
							else if (eventType==XmlResourceParser.END_TAG)
								nest--;
							else if (eventType==XmlResourceParser.END_DOCUMENT)
								nest=0;
						}						
					}
				}

				eventType = parser.next();
			}
		}
	}
	
	/**
	 * Reads level settings from the children of a root tag. Statics, int, float, string and
	 * tutorial each produce one callback. Spawnpoint and Damage read their own children and report
	 * them as arrays after the subtree ends.
	 */
	public void LoadLevelXML(String resourcename, LevelClassHandler handler) throws XmlPullParserException, IOException
	{
		synchronized(mState.getLock())
		{
			Resources res = mContext.getResources();
			
			int id = res.getIdentifier(resourcename, "xml", App.Package());
			XmlResourceParser parser = res.getXml(id);

			int eventType;
			eventType = parser.getEventType();

			// Loop through the XML file.
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				if (eventType == XmlResourceParser.START_TAG)
				{
					String nodename = parser.getName();

					if (nodename.equalsIgnoreCase("root"))
					{
						// Read nested tags up to the matching closing tag
						int nest=1;
						while (nest!=0)
						{
							eventType = parser.next( );
							
							if (eventType==XmlResourceParser.START_TAG)
							{
								nest++;
								
								
								// Passes the LayoutResource attribute, or null when it is missing.
								if (parser.getName().equalsIgnoreCase("Statics"))
								{
									String ResourceName = null;

									for (int i=0;i<parser.getAttributeCount();i++)
									{
										String sname = parser.getAttributeName(i);
									
										if (sname.equalsIgnoreCase("LayoutResource"))
										{
											ResourceName = new String(parser.getAttributeValue(i));
										}
									}
									
									handler.OnStatics(ResourceName);
								}
								else if (parser.getName().equalsIgnoreCase("int"))
								{
									String valueName = null;
									int value = 0;

									// The first attribute's name becomes the value name. For
									// example, <int lives="20"/> gives OnInt("lives", 20). A tag
									// without attributes reports null and 0.
									if (parser.getAttributeCount()>0)
									{
										valueName = new String(parser.getAttributeName(0));
										value = parser.getAttributeIntValue(0, value);
									}

									handler.OnInt(valueName,value);
								}
								else if (parser.getName().equalsIgnoreCase("float"))
								{
									String valueName = null;
									float value = 0.0f;

									if (parser.getAttributeCount()>0)
									{
										valueName = new String(parser.getAttributeName(0));
										// Float.parseFloat throws on text that is not a number,
										// which aborts the load.
										value = Float.parseFloat(parser.getAttributeValue(0));
									}

									handler.OnFloat(valueName,value);
								}
								else if (parser.getName().equalsIgnoreCase("string"))
								{
									String valueName = null;
									String value = null;

									if (parser.getAttributeCount()>0)
									{
										valueName = new String(parser.getAttributeName(0));
										// The raw attribute text is passed on without conversion.
										value = parser.getAttributeValue(0);
									}

									handler.OnString(valueName,value);
								}
								else if (parser.getName().equalsIgnoreCase("tutorial"))
								{
									// The tag carries no data, so the callback only signals that
									// the level has a tutorial.
									handler.OnTutorial();
								}
								else if (parser.getName().equalsIgnoreCase("Spawnpoint"))
								{
									String labelName = null;
									
									// Spawn names collect in document order. A Wave without a
									// Spawn attribute adds null, so positions still match the
									// order of the Wave tags.
									ArrayList<String> spawns = new ArrayList<String>();

									for (int i=0;i<parser.getAttributeCount();i++)
									{
										String sname = parser.getAttributeName(i);
									
										if (sname.equalsIgnoreCase("label"))
										{
											labelName = new String(parser.getAttributeValue(i));
										}
									}

									{
										// Read nested tags up to the matching closing tag
										int innernest=1;
										while (innernest!=0)
										{
											eventType = parser.next( );
										
											if (eventType==XmlResourceParser.START_TAG)
											{
												innernest++;
											
												if (parser.getName().equalsIgnoreCase("Wave"))
												{
													int ident = 0;
													String spawn = null;
												
													for (int i=0;i<parser.getAttributeCount();i++)
													{
														String sname = parser.getAttributeName(i);
												
														if (sname.equalsIgnoreCase("id"))
														{
															// ident is read here but is not passed on, so each
															// Wave's position in the list comes only from
															// document order.
															ident = parser.getAttributeIntValue(i, ident);
														}
														else if (sname.equalsIgnoreCase("Spawn"))
														{
															spawn = new String(parser.getAttributeValue(i));
														}														
													}
												
													spawns.add(spawn);
												}
											}
											else if (eventType==XmlResourceParser.END_TAG)
											{
												innernest--;
											}
											else if (eventType==XmlResourceParser.END_DOCUMENT)
											{
												innernest=0;
											}
										}
									}

									// The array keeps document order, so index 0 is the first Wave
									// under this Spawnpoint.
									String[] s = new String[spawns.size()];
									spawns.toArray(s);

									handler.OnSpawnpoint(labelName,s);
								}
								else if (parser.getName().equalsIgnoreCase("Damage"))
								{	
									// float tags under Damage are read here and are never reported
									// through OnFloat, because this loop consumes the whole Damage
									// subtree first.
									ArrayList<Float> damages = new ArrayList<Float>();

									// Read nested tags up to the matching closing tag
									int innernest=1;
									while (innernest!=0)
									{
										eventType = parser.next( );
										
										if (eventType==XmlResourceParser.START_TAG)
										{
											innernest++;
											
											if (parser.getName().equalsIgnoreCase("float"))
											{
												int ident = 0;
												// A float tag without a value attribute counts as 1.
												// For example, children with value="0.5" and no
												// value give {0.5, 1}.
												float damage = 1;
												
												for (int i=0;i<parser.getAttributeCount();i++)
												{
													String sname = parser.getAttributeName(i);
												
													if (sname.equalsIgnoreCase("id"))
													{
														ident = parser.getAttributeIntValue(i, ident);
													}
													else if (sname.equalsIgnoreCase("value"))
													{
														damage = Float.parseFloat(parser.getAttributeValue(i));
													}
												}
												
												damages.add(damage);
											}
										}
										else if (eventType==XmlResourceParser.END_TAG)
										{
											innernest--;
										}
										else if (eventType==XmlResourceParser.END_DOCUMENT)
										{
											innernest=0;
										}
									}

									// Unboxes into a primitive array in list order. An empty
									// Damage tag yields a zero-length array.
									float[] d = new float[damages.size()];

									for (int damageint = 0; damageint < damages.size(); damageint++)
									{
										d[damageint] = damages.get(damageint);
									}
									
									handler.OnDamage(d);
								}
							}
							else if (eventType==XmlResourceParser.END_TAG)
								nest--;
							else if (eventType==XmlResourceParser.END_DOCUMENT)
								nest=0;
						}
					}
				}

				eventType = parser.next();
			}	
		}
	}
	
	/**
	 * Reads enemy definitions from the children of a root tag. It calls OnEnemy once per Enemy
	 * tag, after that tag's Sprite or Animation children have supplied the file and centre.
	 */
	public void LoadEnemyXML(String resourcename, EnemyClassHandler handler) throws XmlPullParserException, IOException
	{
		synchronized(mState.getLock())
		{
			Resources res = mContext.getResources();
			
			int id = res.getIdentifier(resourcename, "xml", App.Package());
			XmlResourceParser parser = res.getXml(id);

			int eventType;
			eventType = parser.getEventType();

			// Loop through the XML file.
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				if (eventType == XmlResourceParser.START_TAG)
				{
					String nodename = parser.getName();

					if (nodename.equalsIgnoreCase("root"))
					{
						// Read nested tags up to the matching closing tag
						int nest=1;
						while (nest!=0)
						{
							eventType = parser.next( );
							
							if (eventType==XmlResourceParser.START_TAG)
							{
								nest++;
								
								if (parser.getName().equalsIgnoreCase("Enemy"))
								{
									int identifier = 0;
									String ResourceName = null;
									String ClassName = null;
									float[] spriteCenter = null;
									String SpriteFile = null;
									int Hitpoints = 0;
									int resourceValue = 0;
									float maxSpeed = 0.0f;
									float maxShields = 0.0f;
									int maxCrystals = 0;
									boolean isAnim = false;
									
									for (int i=0;i<parser.getAttributeCount();i++)
									{
										String sname = parser.getAttributeName(i);
									
										if (sname.equalsIgnoreCase("id"))
										{
											// A missing or unreadable id gives 0, so two such
											// enemies share the same identifier.
											identifier = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("NameResource"))
										{
											ResourceName = new String(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("Class"))
										{
											ClassName = new String(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("MaxHitpoints"))
										{
											Hitpoints = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("ResourceValue"))
										{
											resourceValue = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("MaxSpeed"))
										{
											maxSpeed = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("MaxShields"))
										{
											maxShields = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("MaxCrystals"))
										{
											maxCrystals = parser.getAttributeIntValue(i, 0);
										}										
									}

									// Read nested tags up to the matching closing tag
									int innernest=1;
									while (innernest!=0)
									{
										eventType = parser.next( );
										
										if (eventType==XmlResourceParser.START_TAG)
										{
											innernest++;
											
											// Sprite and Animation tags use the same attributes.
											// Only the tag name tells them apart, through isAnim
											// below.
											if (parser.getName().equalsIgnoreCase("Sprite")||parser.getName().equalsIgnoreCase("Animation"))
											{
												for (int i=0;i<parser.getAttributeCount();i++)
												{
													String sname = parser.getAttributeName(i);
												
													if (sname.equalsIgnoreCase("ImageResource")||sname.equalsIgnoreCase("AnimResource"))
													{
														SpriteFile = new String(parser.getAttributeValue(i));
													}
													else if (sname.equalsIgnoreCase("center"))
													{
														spriteCenter = new float[2];
														String origin = parser.getAttributeValue(i);
													
														String delims = "[,]";
													    String[] tokens = origin.split(delims);
													
													    if (tokens.length>=2)
													    {
													    	spriteCenter[0] = Float.parseFloat(tokens[0]);
													    	spriteCenter[1] = Float.parseFloat(tokens[1]);
													    }																				
													}
													
													// Set inside the attribute loop, so a Sprite or
													// Animation tag with no attributes leaves isAnim
													// unchanged. Otherwise isAnim follows the name of
													// the last such tag that has attributes.
													isAnim = parser.getName().equalsIgnoreCase("Animation");
												}
											}
										}
										else if (eventType==XmlResourceParser.END_TAG)
										{
											innernest--;
										}
										else if (eventType==XmlResourceParser.END_DOCUMENT)
										{
											innernest=0;
										}
									}

									// Hitpoints is an int that widens to the float parameter.
									// spriteCenter is null unless a center attribute was seen.
									handler.OnEnemy(identifier,ResourceName,ClassName,Hitpoints,SpriteFile,isAnim,spriteCenter,resourceValue,maxSpeed,maxShields,maxCrystals);
								}
							}
							else if (eventType==XmlResourceParser.END_TAG)
								nest--;
							else if (eventType==XmlResourceParser.END_DOCUMENT)
								nest=0;
						}							
					}
				}

				eventType = parser.next();
			}	
		}
	}

	/**
	 * Reads spawn entries from the children of a root tag. It calls OnSpawn once per Spawn tag
	 * with the enemy id, start time, count and separation; any missing attribute is 0.
	 */
	public void LoadSpawnXML(String resourcename, SpawnClassHandler handler) throws XmlPullParserException, IOException
	{
		synchronized(mState.getLock())
		{
			Resources res = mContext.getResources();
			
			int id = res.getIdentifier(resourcename, "xml", App.Package());
			XmlResourceParser parser = res.getXml(id);

			int eventType;
			eventType = parser.getEventType();

			// Loop through the XML file.
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				if (eventType == XmlResourceParser.START_TAG)
				{
					String nodename = parser.getName();

					if (nodename.equalsIgnoreCase("root"))
					{
						// Read nested tags up to the matching closing tag
						int nest=1;
						while (nest!=0)
						{
							eventType = parser.next( );
							
							if (eventType==XmlResourceParser.START_TAG)
							{
								nest++;
								
								if (parser.getName().equalsIgnoreCase("Spawn"))
								{
									int enemyId = 0;
									float time = 0;
									int count = 0;
									float timeSeparation = 0;
									
									for (int i=0;i<parser.getAttributeCount();i++)
									{
										String sname = parser.getAttributeName(i);
									
										// This check is independent of the else-if chain below.
										// Because the names differ, each attribute still matches
										// at most one branch.
										if (sname.equalsIgnoreCase("EnemyId"))
										{
											enemyId = parser.getAttributeIntValue(i, 0);
										}
										if (sname.equalsIgnoreCase("Time"))
										{
											time = Float.parseFloat(parser.getAttributeValue(i));
										}
										else if (sname.equalsIgnoreCase("Count"))
										{
											count = parser.getAttributeIntValue(i, 0);
										}
										else if (sname.equalsIgnoreCase("TimeSeparation"))
										{
											timeSeparation = Float.parseFloat(parser.getAttributeValue(i));
										}										
									}
									
									// The values go out exactly as parsed; no range is checked
									// here.
									handler.OnSpawn(enemyId,  time,  count,  timeSeparation);
								}
							}
							else if (eventType==XmlResourceParser.END_TAG)
								nest--;
							else if (eventType==XmlResourceParser.END_DOCUMENT)
								nest=0;
						}							
					}
				}

				eventType = parser.next();
			}	
		}
	}

	/**
	 * Resolves the name to an xml resource id, then delegates to the id overload, which takes the
	 * lock.
	 */
	public void LoadAnimXML(String resourcename, AnimClassHandler handler) throws XmlPullParserException, IOException
	{
		Resources res = mContext.getResources();
		int resourceId = res.getIdentifier(resourcename, "xml", App.Package());
		
		LoadAnimXML(resourceId,handler);
	}

	/**
	 * Reads an animation resource. OnColor fires per color tag. Each Bitmaps tag produces
	 * OnBeginBitmapList, one OnBitmap per Bitmap child and then OnEndBitmapList. Each Frames tag
	 * produces OnBeginAnim, one OnFrame per Frame child and then OnEndAnim. OnComplete follows
	 * after the whole document.
	 */
	public void LoadAnimXML(int resourceId, AnimClassHandler handler) throws XmlPullParserException, IOException
	{
		synchronized(mState.getLock())
		{
			Resources res = mContext.getResources();
			XmlResourceParser parser = res.getXml(resourceId);
	
			int eventType;
			eventType = parser.getEventType();
	
			// Loop through the XML file.
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				if (eventType == XmlResourceParser.START_TAG)
				{
					String nodename = parser.getName();
	
					if (nodename.equalsIgnoreCase("root"))
					{
						// Read nested tags up to the matching closing tag
						int nest=1;
						while (nest!=0)
						{
							eventType = parser.next( );
								
							if (eventType==XmlResourceParser.START_TAG)
							{
								nest++;
									
								if (parser.getName().equalsIgnoreCase("color"))
								{
									// Passes the first attribute's raw text, whatever its name,
									// without parsing it as a colour.
									handler.OnColor(parser.getAttributeValue(0));
								}
								else if (parser.getName().equalsIgnoreCase("Bitmaps"))
								{
									// IK defaults to 0 when absent and is passed as read.
									int Ik = 0;
									
									for (int i=0;i<parser.getAttributeCount();i++)
									{
										String sname = parser.getAttributeName(i);
										
										if (sname.equalsIgnoreCase("IK"))
											Ik = parser.getAttributeIntValue(i, Ik);
									}

									// Begin and end bracket the OnBitmap calls, so the handler can
									// collect one list per Bitmaps tag.
									handler.OnBeginBitmapList(Ik);

									// Read nested tags up to the matching closing tag
									int innernest=1;

									while (innernest!=0)
									{
										eventType = parser.next( );
											
										if (eventType==XmlResourceParser.START_TAG)
										{
											innernest++;
												
											if (parser.getName().equalsIgnoreCase("Bitmap"))
											{
												int bitmapIndex = 0;
												String sourceFile = null;
													
												for (int i=0;i<parser.getAttributeCount();i++)
												{
													String sname = parser.getAttributeName(i);
														
													if (sname.equalsIgnoreCase("id"))
														bitmapIndex = parser.getAttributeIntValue(i, bitmapIndex);
													else if (sname.equalsIgnoreCase("ImageFile"))
														sourceFile = new String(parser.getAttributeValue(i));
												}
													
												// A missing id gives index 0 and a missing ImageFile
												// gives null, and both reach the handler unchanged.
												handler.OnBitmap(bitmapIndex, sourceFile);
											}
										}
										else if (eventType==XmlResourceParser.END_TAG)
										{
											innernest--;
										}
										else if (eventType==XmlResourceParser.END_DOCUMENT)
										{
											innernest=0;
										}
									}

									handler.OnEndBitmapList();
								}
								else if (parser.getName().equalsIgnoreCase("Frames"))
								{
									// A Frames tag without an anim attribute is reported under the
									// name "idle".
									String animName = "idle";
										
									for (int i=0;i<parser.getAttributeCount();i++)
									{
										String sname = parser.getAttributeName(i);
											
										if (sname.equalsIgnoreCase("anim"))
											animName = new String(parser.getAttributeValue(i));
									}
										
									handler.OnBeginAnim(animName);
										
									// Read nested tags up to the matching closing tag
									int innernest=1;
										
									while (innernest!=0)
									{
										eventType = parser.next( );
											
										if (eventType==XmlResourceParser.START_TAG)
										{
											innernest++;
												
											if (parser.getName().equalsIgnoreCase("Frame"))
											{
												int bitmapIndex = 0;
												float timeInterval = 0.0f;
													
												for (int i=0;i<parser.getAttributeCount();i++)
												{
													String sname = parser.getAttributeName(i);
														
													if (sname.equalsIgnoreCase("bitmapIndex"))
														bitmapIndex = parser.getAttributeIntValue(i, bitmapIndex);
													else if (sname.equalsIgnoreCase("timeInterval"))
														timeInterval = Float.parseFloat(parser.getAttributeValue(i));
												}
												
												// bitmapIndex is passed through without checking it
												// against the bitmaps listed earlier. A missing
												// timeInterval gives 0.
												handler.OnFrame(bitmapIndex,timeInterval);
											}
										}
										else if (eventType==XmlResourceParser.END_TAG)
										{
											innernest--;
										}
										else if (eventType==XmlResourceParser.END_DOCUMENT)
										{
											innernest=0;
										}
									}
											
									handler.OnEndAnim();
								}
							}
							else if (eventType==XmlResourceParser.END_TAG)
								nest--;
							else if (eventType==XmlResourceParser.END_DOCUMENT)
								nest=0;
						}
					}
				}

				eventType = parser.next();
			}	
		}
		
		// Runs after the lock is released, and only when parsing finished without throwing. This
		// makes it the point where the handler can act on everything it collected.
		handler.OnComplete();
	}
	
	/**
	 * Returns the bitmap for a drawable resource id, decoding it at most once while the decode
	 * succeeds. This method synchronises on the Loader itself, not on the game-state lock.
	 */
	synchronized public Bitmap LoadBitmap(int resource)
	{
		Bitmap obj = null;

		// A cached null counts as a miss, so a resource whose decode returned null is tried again
		// on the next call.
		if (mBitmapCache.containsKey(resource))
			obj = mBitmapCache.get(resource);
		
		// Decode unscaled and cache the result
		if (obj==null)
		{
			Resources res = mContext.getResources();
			
			BitmapFactory.Options options = new BitmapFactory.Options();       
			// inScaled=false keeps the bitmap at the pixel size stored in the resource instead of
			// scaling it to the screen density.
			options.inScaled = false;
		
			try
			{
				obj = BitmapFactory.decodeResource(res, resource, options);
				mBitmapCache.put(resource, obj);
			}
			catch (OutOfMemoryError e)
			{
				// On out-of-memory nothing is cached and null is returned, so callers must handle
				// null and a later call tries the decode again.
				App.Log("OOM!");
			}
		}
		
		return obj;
	}
	
	/**
	 * Receives layout elements from LoadLayoutXML in document order. All calls happen while the
	 * game-state lock is held.
	 */
	abstract static public class LayoutClassHandler 
	{
		abstract public void OnWindow(	int width,
										int height,
										int background); 

		abstract public void OnImage(		String name,
											String metadata,
											String imageFileName,
											int horizontalAlignment,
											int verticalAlignment,
											float[] margin,
											float height,
											float width,
											float rotation,
											float[] renderTransformOrigin,
											float[] scale); 

		abstract public void OnTextBlock(	String name,
											String metadata,
											String text,
											float fontSize,
											int color,
											int horizontalAlignment,
											int verticalAlignment,
											float[] margin,
											float rotation,
											float[] renderTransformOrigin,
											float[] scale); 

		/**
		 * points holds x,y pairs, so its length is always even.
		 */
		abstract public void OnPath(	String name,
										String metadata,
										float[] margin,
										float[] points); 

		abstract public void OnRectangle(	String name,
											String metadata,
											int horizontalAlignment,
											int verticalAlignment,
											float[] margin,
											float width,
											float height,
											float rotation,
											float[] renderTransformOrigin,
											float[] scale); 
	};
	
	/**
	 * Receives one call per Tower tag from LoadTowerXML, made under the game-state lock.
	 */
	abstract static public class TowerClassHandler 
	{
		abstract public void OnTower(	int identifier,
										String nameResource,
										String desc1Resource,
										String strongResource,
										String weakResource,
										String className, 
										int cost, 
										int upgrade, 
										String spriteFile, 
										boolean isAnim, 
										float[] spriteCenter,
										float[] centerOfFire,
										String menuImageFile, 
										String thumbImageFile, 
										float firePeriod, 
										float fireRange, 
										float fireDamage,
										float areaDamage,
										float shieldDamage); 
	};
	
	/**
	 * Receives level data from LoadLevelXML in document order. Spawnpoint and Damage arrive as
	 * whole arrays after their subtrees end.
	 */
	abstract static public class LevelClassHandler 
	{
		abstract public void OnStatics(String resourceName);
		abstract public void OnInt(String valueName, int value);
		abstract public void OnFloat(String valueName, float value);
		abstract public void OnString(String valueName, String value);
		abstract public void OnTutorial();
		/**
		 * spawns lists each Wave's Spawn attribute in document order and may contain nulls.
		 */
		abstract public void OnSpawnpoint(String labelName, String[] spawns);
		abstract public void OnDamage(float[] damages);
	};
	
	/**
	 * Receives one call per Enemy tag from LoadEnemyXML, made under the game-state lock.
	 */
	abstract static public class EnemyClassHandler 
	{
		abstract public void OnEnemy(	int identifier,
										String resourceName, 
										String className, 
										float hitpoints, 
										String spriteFile, 
										boolean isAnim, 
										float[] spriteCenter,
										int resourceValue,
										float maxSpeed,
										float maxShields,
										int maxCrystals);
	};
	
	/**
	 * Receives one call per Spawn tag from LoadSpawnXML.
	 */
	abstract static public class SpawnClassHandler 
	{
		abstract public void OnSpawn(	int enemyId, 
										float time, 
										int count,
										float timeSeparation);
	};
	
	/**
	 * Receives animation data from LoadAnimXML. Begin and end calls always come in pairs, and
	 * OnComplete comes last, outside the lock.
	 */
	abstract static public class AnimClassHandler 
	{
		abstract public void OnColor(String color);
		abstract public void OnBeginBitmapList(int Ik);
		abstract public void OnBitmap(int bitmapIndex, String sourceFile);
		abstract public void OnEndBitmapList();
		abstract public void OnBeginAnim(String anim);
		abstract public void OnFrame(int bitmapIndex, float timeInterval);
		abstract public void OnEndAnim();
		abstract public void OnComplete();
	};
}
