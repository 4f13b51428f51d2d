/*
 * Central registry for the 3D scene resources: parallel arrays of resource paths and loaded
 * objects, addressed by the public int constants, hold every figure, texture, action table and
 * image. init sets up the progress count and calls load. load fills the persistent slots in the
 * order images, actions, textures, figures, so each figure can take textures that are already
 * loaded, and repaints the startup screen after each item. load then frees the scenery, the
 * FIGURE_DRACULA pair and the backgrounds; loadEnv, loadFinal and loadBackgrounds bring these back
 * on demand, and the matching unload methods free them. Textures are built by converting a PNG
 * into an in-memory 8-bit BMP.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Image;

public class RM {
	/**
	 * Indices into strTextures and allTextures; each value has to equal the position of its path
	 * in strTextures, so adding a texture means appending both a path and a constant.
	 */
	public static final int TEXTURE_PLATFORM 		=  0;
	public static final int TEXTURE_ZOMBIE  		=  1;
	public static final int TEXTURE_KNIGHT  		=  2;
	public static final int TEXTURE_HORSE   		=  3;
	public static final int TEXTURE_BAT     		=  4;
	public static final int TEXTURE_DRAGON  		=  5;
	public static final int TEXTURE_GRAVE_CLOSED  	=  6;
	public static final int TEXTURE_CASTLE  		=  7;
	public static final int TEXTURE_LAND    		=  8;
	public static final int TEXTURE_CLOUD    		=  9;
	public static final int TEXTURE_GATES   		= 10;
	public static final int TEXTURE_SHADOW   		= 11;
	public static final int TEXTURE_ICEPLATFORM		= 12;
	public static final int TEXTURE_OAK				= 13;
	public static final int TEXTURE_DRACULA 		= 14;
	public static final int TEXTURE_PRINCESS  		= 15;
	public static final int TEXTURE_CHECKPOINT 		= 16;
	public static final int TEXTURE_STUFF 			= 17;
	
	/**
	 * Indices into strActions and allActions, in the same order as the paths.
	 */
	public static final int ACTION_BAT_FLY 			= 0;
	public static final int ACTION_ZOMBIE_WALK 		= 1;
	public static final int ACTION_KNIGHT_WALK 		= 2;
	public static final int ACTION_GATES_OPEN 		= 3;
	public static final int ACTION_DRAGON_WALK 		= 4;
	public static final int ACTION_DRAGON_JUMP 		= 5;
	public static final int ACTION_DRAGON_DEATH 	= 6;
	public static final int ACTION_DRAGON_FLY 		= 7;
	public static final int ACTION_SMALL_DRAGON_WALK = 8;
	public static final int ACTION_SMALL_DRAGON_JUMP = 9;

	/**
	 * Indices into strFigures and allFigures. FIGURE_PLATFORM, FIGURE_ICEPLATFORM and
	 * FIGURE_CHECKPOINT point at the same mesh file and differ only in the texture load attaches
	 * to each.
	 */
	public static final int FIGURE_RING 			= 0;
	public static final int FIGURE_HEART 			= 1;
	public static final int FIGURE_PLATFORM 		= 2;
	public static final int FIGURE_ZOMBIE 			= 3;
	public static final int FIGURE_KNIGHT 			= 4;
	public static final int FIGURE_BAT 				= 5;
	public static final int FIGURE_DRAGON 			= 6;
	public static final int FIGURE_SMALL_DRAGON 	= 7;
	public static final int FIGURE_CASTLE 			= 8;
	public static final int FIGURE_FLOWER 			= 9;
	public static final int FIGURE_CLOUD 			= 10;
	public static final int FIGURE_GATES 			= 11;
	public static final int FIGURE_CRYSTAL 			= 12;
	public static final int FIGURE_HAM 				= 13;
	public static final int FIGURE_GOLDBRICK 		= 14;
	public static final int FIGURE_ICEPLATFORM 		= 15;
	public static final int FIGURE_OAK 				= 16;
	public static final int FIGURE_VOLCANO 			= 17;
	public static final int FIGURE_GRAVE_CLOSED 	= 18;
	public static final int FIGURE_DRACULA 			= 19;
	public static final int FIGURE_PRINCESS 		= 20;
	public static final int FIGURE_CHECKPOINT 		= 21;
	public static final int FIGURE_FIREBALL 		= 22;
	
	/**
	 * Indices into strImages and allImages. The IMAGE_BACK_* values also serve as location ids,
	 * because loadBackgrounds stores the index it is given in Canvas3D.iCurrentLocation.
	 */
	public static final int IMAGE_LOGO 				=  0;
	public static final int IMAGE_HEART				=  1;
	public static final int IMAGE_FONT_SMALL 		=  2;
	public static final int IMAGE_FONT_LARGE 		=  3;
	public static final int IMAGE_BACK_FOREST 		=  4;
	public static final int IMAGE_BACK_VOLCANOS 	=  5;
	public static final int IMAGE_BACK_CEMETERY 	=  6;
	public static final int IMAGE_MAP 				=  7;
	
	public static final int IMAGE_MAP_FOREST_COLOR 		=  8;
	public static final int IMAGE_MAP_FOREST_SEPIA 		=  9;
	public static final int IMAGE_MAP_VOLCANOS_COLOR 	= 10;
	public static final int IMAGE_MAP_VOLCANOS_SEPIA	= 11;
	public static final int IMAGE_MAP_CEMETERY_COLOR 	= 12;
	public static final int IMAGE_MAP_CEMETERY_SEPIA	= 13;
	public static final int IMAGE_MAP_CASTLE_COLOR	= 14;
	public static final int IMAGE_MAP_CASTLE_SEPIA	= 15;
	public static final int IMAGE_MAP_N				= 16;
	public static final int IMAGE_MAP_BAR			= 17;
	public static final int IMAGE_3D				= 18;
	public static final int IMAGE_ARROW_RIGHT		= 19;
	public static final int IMAGE_ARROW_LEFT		= 20;
	public static final int IMAGE_STAR				= 21;
	public static final int IMAGE_PATH1				= 22;
	public static final int IMAGE_PATH2				= 23;
	public static final int IMAGE_PATH3				= 24;
	
	/**
	 * Mesh paths in FIGURE_* order; a path may appear more than once, and each slot still gets its
	 * own Figure object.
	 */
	private static String [] strFigures = {
		"/figures/ring.mbac"         ,
		"/figures/heart.mbac"        ,
		"/figures/platform.mbac"     ,
		"/figures/zombie.mbac"       ,
		"/figures/knight.mbac"      ,
		"/figures/bat.mbac"          ,
		"/figures/dragon.mbac"       ,
		"/figures/small_dragon.mbac" ,
		"/figures/castle.mbac"       ,
		"/figures/flower.mbac"	    ,
		"/figures/cloud.mbac"	    ,
		"/figures/gates.mbac"	    ,
		"/figures/crystal.mbac"    ,
		"/figures/ham.mbac"         ,
		"/figures/goldbrick.mbac"  ,
		"/figures/platform.mbac" ,
		"/figures/derevo.mbac",
		"/figures/vulcan.mbac",
		"/figures/krest.mbac",
		"/figures/dracula.mbac",
		"/figures/princess.mbac",
		"/figures/platform.mbac",
		"/figures/fireball.mbac"
	};

	/**
	 * Loaded figures; a slot is null until loaded and null again after releaseAll or an unload
	 * method disposes it.
	 */
	public static Figure [] allFigures = new Figure [strFigures.length];

	private static String [] strTextures = {
		"/textures/platform.png",
		"/textures/zombie.png",
		"/textures/knight.png",
		"/textures/horse.png",
		"/textures/bat.png",
		"/textures/dragon.png",
		"/textures/krest.png",
		"/textures/castle.png",
		"/textures/land.png",
		"/textures/cloud.png",
		"/textures/gates.png",
		"/textures/shadow.png",
		"/textures/iceplatform.png",
		"/textures/derevo.png",
		"/textures/dracula.png",
		"/textures/princess.png",
		"/textures/checkpoint.png",
		"/textures/stuff.png"
	};
	
	/**
	 * Textures built by getTextureFromPng. TEXTURE_DRACULA and TEXTURE_PRINCESS stay null after
	 * load, and the scenery textures are nulled again at its end until loadEnv runs.
	 */
	public static Texture [] allTextures = new Texture [strTextures.length];
	
	public static Texture pT = null;

	private static String [] strActions = {
		"/actions/batFly.mtra",
		"/actions/zombieWalk.mtra",
		"/actions/knightWalk.mtra",
		"/actions/gatesOpen.mtra",
		"/actions/dragonWalk.mtra",
		"/actions/dragonJump.mtra",
		"/actions/dragonDeath.mtra",
		"/actions/dragonFly.mtra",
		"/actions/small_walk.mtra",
		"/actions/small_jump.mtra"
	};
	
	public static ActionTable [] allActions = new ActionTable [strActions.length];
	
	/**
	 * Image paths in IMAGE_* order; the three background paths are loaded only through
	 * loadBackgrounds, never by load.
	 */
	public static String [] strImages = {
		"/logo.png",
		"/images/heart.png",
		"/images/smallFontEng.png",
		"/images/largeFontEng.png",
		"/images/backgrounds/forest.png",
		"/images/backgrounds/volcano.png",
		"/images/backgrounds/cemetery.png",
		"/back.png",
		"/forest.png",
		"/sepia_forest.png",
		"/volcanos.png",
		"/sepia_volcanos.png",
		"/cemetery.png",
		"/sepia_cemetery.png",
		"/castle.png",
		"/sepia_castle.png",
		"/N.png",
		"/bar.png",
		"/3d.png",
		"/images/arrow_right.png",
		"/images/arrow_left.png",
		"/star.png",
		"/path1.png",
		"/path2.png",
		"/path3.png"
	};

	public static Image [] allImages = new Image [strImages.length];
	
	/**
	 * Logo images kept outside allImages: loadLogos sets them, unloadLogos clears them, and
	 * releaseAll does not touch them.
	 */
	public static Image logoHerocraft;	
	public static Image logoMobilecats;
	public static Image logoProv;
	
	/**
	 * Startup progress counters read while painting the loading screen: itemsLoaded grows by one
	 * for each attempted item, whether it succeeded or not, and itemsNumber is the sum of the four
	 * array lengths.
	 */
	public static int itemsLoaded = 0;
	public static int itemsNumber = 0;

	/**
	 * Converts a PNG resource into an uncompressed 8-bit palettized BMP byte array and returns
	 * null if the image can't be loaded. Each distinct ARGB color gets a palette index in the
	 * order it is first met while scanning rows from bottom to top.
	 */
	private static byte[] createBMPFromPNG(String filename) {
		byte[] result = null;
		int[] palette = new int[256];
		int colorsInPalette = 0;

		Image im = null;
		try {
			im = Image.createImage(filename);

			int width = im.getWidth();
			int height = im.getHeight();
			int[] image = new int[width*height];
			im.getRGB(image, 0, width, 0, 0, width, height);
			im = null;

			byte[] bmpImage = new byte[width*height];
			// Rows are read from the bottom up and written from the start of bmpImage, which
			// matches BMP bottom-up row order for a positive height; for height 3, source row 2
			// becomes output row 0.
			for ( int y = height-1; y >= 0; y--)
			for ( int x = 0; x < width; x++)
			{
				int currColor = image[y*width + x];
				int currPaletteIndex;
				// Linear search of the palette built so far. If the color is absent, the loop ends
				// with currPaletteIndex equal to colorsInPalette, and that value becomes the index
				// of the new entry.
				for(currPaletteIndex = 0; currPaletteIndex < colorsInPalette; currPaletteIndex++)
				{
					if(currColor == palette[currPaletteIndex])
						break;
				}
				// Reached only when all 256 entries are used: the new color is then drawn with
				// whatever color sits in entry 255 and is not added to the palette.
				if(currPaletteIndex >= palette.length)
					currPaletteIndex = palette.length - 1;

				bmpImage[(height-1-y)*width + x] = (byte)(currPaletteIndex);
				if(currPaletteIndex >= colorsInPalette)
				{
					palette[colorsInPalette] = currColor;
					colorsInPalette++;
				}
			}
			image = null;

			// 1078 = 14 (file header) + 40 (info header) + 256 * 4 (palette). Pixels follow
			// directly at one byte each, so a 16x16 image gives 1078 + 256 = 1334 bytes.
			result = new byte[1078 + width*height];
			int arrayIndex = 0;
			// BMP signature bytes 'B' and 'M'.
			result[0] = 0x42;
			result[1] = 0x4d;
			arrayIndex += 2;
			// Header fields in order: file size, reserved, pixel data offset, info header size,
			// width, height, 1 plane, 8 bits per pixel, no compression, pixel data size, then the
			// two resolution fields and the two color-count fields left at 0.
			arrayIndex = writeIntToArray(1078 + width*height, result, arrayIndex);
			arrayIndex = writeIntToArray(0, result, arrayIndex);
			arrayIndex = writeIntToArray(1078, result, arrayIndex);
			arrayIndex = writeIntToArray(40, result, arrayIndex);
			arrayIndex = writeIntToArray(width, result, arrayIndex);
			arrayIndex = writeIntToArray(height, result, arrayIndex);
			arrayIndex = writeShortToArray((short)1, result, arrayIndex);
			arrayIndex = writeShortToArray((short)8, result, arrayIndex);
			arrayIndex = writeIntToArray(0, result, arrayIndex);
			arrayIndex = writeIntToArray(width*height, result, arrayIndex);
			arrayIndex = writeIntToArray(0, result, arrayIndex);
			arrayIndex = writeIntToArray(0, result, arrayIndex);
			arrayIndex = writeIntToArray(0, result, arrayIndex);
			arrayIndex = writeIntToArray(0, result, arrayIndex);

			// All 256 palette entries are written even when fewer colors were used. Each is stored
			// as blue, green, red, zero, taken from the low three bytes of the ARGB int, so alpha
			// is dropped.
			for(int i = 0; i < palette.length; i++)
			{
				result[arrayIndex + 0] = (byte)(palette[i] & 0xff);
				result[arrayIndex + 1] = (byte)((palette[i] >>> 8) & 0xff);
				result[arrayIndex + 2] = (byte)((palette[i] >>> 16) & 0xff);
				result[arrayIndex + 3] = 0;
				arrayIndex += 4;
			}

			for(int i = 0; i < bmpImage.length; i++)
				result[arrayIndex + i] = bmpImage[i];
			bmpImage = null;
		}
		catch (Exception e) {
			// Failures are shown on the debug screen rather than thrown; the caller gets result as
			// it stood.
			String[] debugStrings = { 
					"createBMP",
					"" + filename,
					"" + e
			};
			DanD.canvas.drawDebugs(debugStrings);
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Wraps createBMPFromPNG into a Micro3D Texture and passes isForModel straight to the Texture
	 * constructor. Any exception yields null after a garbage collection and a debug screen showing
	 * the file, the exception and the free memory, so callers get a null slot instead of an
	 * exception.
	 */
	public static Texture getTextureFromPng(String filename, boolean isForModel){
		Texture texture = null;

		try {
			texture = new Texture(createBMPFromPNG(filename), isForModel);
		} catch (Exception e) {
			System.gc();
			String[] str = {
					"TEXTURE",
					"" + filename,
					"" + texture,
					"" + e,
					"" + Runtime.getRuntime().freeMemory()};
			DanD.canvas.drawDebugs(str);
			texture = null;
		}

		return texture;
	}

	/**
	 * Startup entry point: it loads the map image first, presets the progress count, computes the
	 * total and runs load. Here itemsNumber is 10 actions + 23 figures + 25 images + 18 textures =
	 * 76.
	 */
	public static void init() {
		try {
			// Loaded ahead of load; the image loop then skips this slot because it is no longer
			// null.
			allImages[IMAGE_MAP] = Image.createImage(strImages[IMAGE_MAP]);
			itemsLoaded = 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		itemsNumber = 
			allActions.length
			+ allFigures.length
			+ allImages.length
			+ allTextures.length;
		load();
	}
	
	
	/**
	 * Fills every null slot except the two fonts, the three backgrounds and the DRACULA and
	 * PRINCESS figure and texture slots. Each item has its own catch, so one missing file does not
	 * stop the rest. Only null slots are attempted, so a second call retries only what is missing.
	 * It always returns true.
	 */
	public static boolean load(){
		
		try {
			
			for (int i = 0; i < allImages.length; i++) {

				// Fonts and backgrounds are excluded here; the backgrounds come from
				// loadBackgrounds.
				if (i != IMAGE_FONT_SMALL && i != IMAGE_FONT_LARGE && i != IMAGE_BACK_FOREST && i != IMAGE_BACK_VOLCANOS && i != IMAGE_BACK_CEMETERY) {
					if (allImages[i] == null) {
						try {
							allImages[i] = Image.createImage(strImages[i]);
						} catch (Exception e) {
							DanD.canvas.drawDebugs("e = " + e , strImages[i]);
						}

						itemsLoaded ++;
						DanD.canvas.paintStartuping();
					}
				}
			}

			// Each attempt counts toward itemsLoaded and repaints the startup screen, even when it
			// fails.
			for (int i = 0; i < allActions.length; i++) {
				if(allActions[i] == null){
					try {
						allActions[i] = new ActionTable(strActions[i]);
					} catch (Exception e) {
						DanD.canvas.drawDebugs("e = " + e , strActions[i]);
					}
					itemsLoaded ++;
					DanD.canvas.paintStartuping();
				}
			}
			
			// Textures have to be ready before the figure loop below attaches them.
			// getTextureFromPng catches its own exceptions and returns null, so a failed texture
			// leaves the slot null rather than reaching this catch.
			for (int i = 0; i < allTextures.length; i++) {

				if(allTextures[i] == null){
					if (i != TEXTURE_DRACULA && i != TEXTURE_PRINCESS) {
						try {
							allTextures[i] = getTextureFromPng(strTextures[i], true);
						} catch (Exception e) {
							DanD.canvas.drawDebugs("e = " + e , strTextures[i]);
						}
						itemsLoaded ++;
						DanD.canvas.paintStartuping();
					}
				}
			}


			// Each figure gets its texture right after construction; the knight and castle meshes
			// take two textures each, passed as an array. FIGURE_CLOUD, FIGURE_OAK and
			// FIGURE_GRAVE_CLOSED fall to default without a texture, and unloadEnv disposes them
			// again at the end of this method.
			for (int i = 0; i < allFigures.length; i++) {
				if(allFigures[i] == null) {
					if (i != FIGURE_DRACULA && i != FIGURE_PRINCESS) {
						try {
							allFigures[i] = new Figure(strFigures[i]);
							switch (i) {
							case FIGURE_RING:
								allFigures[FIGURE_RING].setTexture(allTextures[TEXTURE_STUFF]);
								break;
							case FIGURE_HEART:
								allFigures[FIGURE_HEART].setTexture(allTextures[TEXTURE_STUFF]);
								break;
							case FIGURE_PLATFORM:
								allFigures[FIGURE_PLATFORM].setTexture(allTextures[TEXTURE_PLATFORM]);
								break;
							case FIGURE_ZOMBIE:
								allFigures[FIGURE_ZOMBIE].setTexture(allTextures[TEXTURE_ZOMBIE]);
								break;
							case FIGURE_KNIGHT:
								allFigures[FIGURE_KNIGHT].setTexture(new Texture [] {allTextures[TEXTURE_KNIGHT], allTextures[TEXTURE_HORSE]});
								break;
							case FIGURE_BAT:
								allFigures[FIGURE_BAT].setTexture(allTextures[TEXTURE_BAT]);
								break;
							case FIGURE_DRAGON:
								allFigures[FIGURE_DRAGON].setTexture(allTextures[TEXTURE_DRAGON]);
								break;
							case FIGURE_SMALL_DRAGON:
								allFigures[FIGURE_SMALL_DRAGON].setTexture(allTextures[TEXTURE_DRAGON]);
								break;
							case FIGURE_CASTLE:
								allFigures[FIGURE_CASTLE].setTexture(new Texture [] {allTextures[TEXTURE_CASTLE], allTextures[TEXTURE_LAND]});
								break;
							case FIGURE_FLOWER:
								allFigures[FIGURE_FLOWER].setTexture(allTextures[TEXTURE_STUFF]);
								break;
							case FIGURE_GATES:
								allFigures[FIGURE_GATES].setTexture(allTextures[TEXTURE_GATES]);
								break;
							case FIGURE_CRYSTAL:
								allFigures[FIGURE_CRYSTAL].setTexture(allTextures[TEXTURE_STUFF]);
								break;
							case FIGURE_HAM:
								allFigures[FIGURE_HAM].setTexture(allTextures[TEXTURE_STUFF]);
								break;
							case FIGURE_GOLDBRICK:
								allFigures[FIGURE_GOLDBRICK].setTexture(allTextures[TEXTURE_STUFF]);
								break;
							case FIGURE_ICEPLATFORM:
								allFigures[FIGURE_ICEPLATFORM].setTexture(allTextures[TEXTURE_ICEPLATFORM]);
								break;
							case FIGURE_CHECKPOINT:
								allFigures[FIGURE_CHECKPOINT].setTexture(allTextures[TEXTURE_CHECKPOINT]);
								break;
							case FIGURE_VOLCANO:
								allFigures[FIGURE_VOLCANO].setTexture(allTextures[TEXTURE_STUFF]);
								break;
							case FIGURE_FIREBALL:
								allFigures[FIGURE_FIREBALL].setTexture(allTextures[TEXTURE_STUFF]);
								break;
							default:
								break;
							}								
						}
						catch (Exception e) {

							String [] debugStrings = { 
									"" + i,
									"" + allFigures.length,
									"" +strFigures[i],
									"" + allFigures[i], 
									"" + (i < allTextures.length ? allTextures[i] : null),
									"" + e
							};
							DanD.canvas.drawDebugs(debugStrings);
						}
						itemsLoaded ++;
						DanD.canvas.paintStartuping();
					}
				}
			}
		} catch (Exception e) {
			DanD.canvas.drawDebugs("RM.load", "e = " + e);
			e.printStackTrace();
		}

		// Diagnostic output of the background slots, which the image loop above never fills.
		System.out.println(allImages[IMAGE_BACK_FOREST]);
		System.out.println(allImages[IMAGE_BACK_VOLCANOS]);
		System.out.println(allImages[IMAGE_BACK_CEMETERY]);

		// After this cleanup the scenery figures and textures, the FIGURE_DRACULA pair and the
		// backgrounds are null, so loadEnv, loadFinal and loadBackgrounds have to run before these
		// are drawn.
		unloadEnv();
		unloadFinal();
		unloadBackgrounds();
		return true;
	}

	/**
	 * newLocation is used directly as an allImages index, for example IMAGE_BACK_FOREST = 4, and
	 * is stored as the current location. Nothing is reloaded when the location is unchanged and
	 * its image is present; otherwise every background is dropped and only the requested one is
	 * created.
	 */
	public static void loadBackgrounds(int newLocation) {
		try
		{
			if (Canvas3D.iCurrentLocation != newLocation || allImages[newLocation]==null) {
				// Dropping all backgrounds before creating the new one keeps at most one
				// background image referenced.
				unloadBackgrounds();		

				Canvas3D.iCurrentLocation = newLocation;

				allImages[newLocation] = Image.createImage(strImages[newLocation]);				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Replaces the scenery for a level type: 0 loads cloud and flower, 1 loads oak and volcano, 2
	 * loads oak and closed grave, and any other value only unloads. Flower and volcano reuse
	 * TEXTURE_STUFF, which load creates and unloadEnv does not free, so load has to have run
	 * first.
	 */
	public static void loadEnv(int levelType){
		unloadEnv();
		try
		{
			switch (levelType) {
			case 0: // forest
				allFigures[FIGURE_CLOUD] = new Figure(strFigures[FIGURE_CLOUD]);
				allFigures[FIGURE_FLOWER] = new Figure(strFigures[FIGURE_FLOWER]);
				allTextures[TEXTURE_CLOUD] = getTextureFromPng(strTextures[TEXTURE_CLOUD], true);
				allFigures[FIGURE_CLOUD].setTexture(allTextures[TEXTURE_CLOUD]);
				allFigures[FIGURE_FLOWER].setTexture(allTextures[TEXTURE_STUFF]);
				break;
			case 1: // volcanos
				allFigures[FIGURE_OAK] = new Figure(strFigures[FIGURE_OAK]);
				allFigures[FIGURE_VOLCANO] = new Figure(strFigures[FIGURE_VOLCANO]);
				allTextures[TEXTURE_OAK] = getTextureFromPng(strTextures[TEXTURE_OAK], true);
				allFigures[FIGURE_OAK].setTexture(allTextures[TEXTURE_OAK]);
				allFigures[FIGURE_VOLCANO].setTexture(allTextures[TEXTURE_STUFF]);
				break;
			case 2: // cemetery
				allFigures[FIGURE_OAK] = new Figure(strFigures[FIGURE_OAK]);				
				allFigures[FIGURE_GRAVE_CLOSED] = new Figure(strFigures[FIGURE_GRAVE_CLOSED]);
				allTextures[TEXTURE_OAK] = getTextureFromPng(strTextures[TEXTURE_OAK], true);
				allTextures[TEXTURE_GRAVE_CLOSED] = getTextureFromPng(strTextures[TEXTURE_GRAVE_CLOSED], true);
				allFigures[FIGURE_OAK].setTexture(allTextures[TEXTURE_OAK]);
				allFigures[FIGURE_GRAVE_CLOSED].setTexture(allTextures[TEXTURE_GRAVE_CLOSED]);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Loads texture iTexture and, unless iFigure is -1, a fresh figure for iFigure with that
	 * texture attached. Objects already in those slots are overwritten without being disposed.
	 */
	public static void loadFigure(int iFigure, int iTexture){
		allTextures[iTexture] = getTextureFromPng(strTextures[iTexture], true);
		if (iFigure != (-1)) {
			try {
				allFigures[iFigure] = new Figure(strFigures[iFigure]);
			} catch (Exception e) {
				System.out.println("ERROR: loadFigure()");
			}
			allFigures[iFigure].setTexture(allTextures[iTexture]);
		}
	}
	
	/**
	 * Brings back the FIGURE_DRACULA mesh and texture that load frees at its end; unloadFinal
	 * undoes this.
	 */
	public static void loadFinal() {
		loadFigure(FIGURE_DRACULA, TEXTURE_DRACULA);
	}

	/**
	 * Exceptions are swallowed, so a missing logo leaves its field, and any logo after it in this
	 * block, unchanged.
	 */
	public static void loadLogos() {
		try {
			logoHerocraft = Image.createImage("/images/herocraft.png");				
			logoMobilecats = Image.createImage("/images/mobilecats.png");
			logoProv = Image.createImage("/prov.png");
		} catch (Exception e) {
		}
	}
	
	public static void loadMonsters() {
		
	}

	/**
	 * Empties all four arrays: figures, textures and action tables are disposed and nulled, while
	 * images are only nulled because the MIDP Image class has no dispose. Figures are disposed
	 * before the textures they use. Logos are left alone.
	 */
	public static void releaseAll(){
		for (int i = 0; i < allFigures.length; i++) {
			if (allFigures[i] != null){
				allFigures[i].dispose();																	
				allFigures[i] = null;
			}
		}

		for (int i = 0; i < allTextures.length; i++) {
			if (allTextures[i] != null) {
				allTextures[i].dispose();									
				allTextures[i] = null;
			}
		}

		for (int i = 0; i < allActions.length; i++) {
			if (allActions[i] != null) {
				allActions[i].dispose();
				allActions[i] = null;
			}
		}
		
		for (int i = 0; i < allImages.length; i++) {
			allImages[i] = null;
		}		
		
		System.gc();
	}

	public static void unloadBackgrounds() {
		// The chained assignment nulls all three background slots; the gc call lets their memory
		// be reclaimed before another background is created.
		allImages[IMAGE_BACK_FOREST] = allImages[IMAGE_BACK_CEMETERY] = allImages[IMAGE_BACK_VOLCANOS] = null;
		System.gc();
	}	

	/**
	 * Disposes every scenery figure and texture that loadEnv can create, then nulls the slots.
	 * Each dispose is null-guarded, so calling it with nothing loaded does no harm. The shared
	 * TEXTURE_STUFF is left alone.
	 */
	public static void unloadEnv(){
		if (allTextures[TEXTURE_GRAVE_CLOSED] != null) 
			allTextures[TEXTURE_GRAVE_CLOSED].dispose();		
		if (allTextures[TEXTURE_OAK] != null)
			allTextures[TEXTURE_OAK].dispose();
		if (allTextures[TEXTURE_CLOUD] != null) 
			allTextures[TEXTURE_CLOUD].dispose();
		if (allFigures[FIGURE_GRAVE_CLOSED] != null)
			allFigures[FIGURE_GRAVE_CLOSED].dispose();
		if (allFigures[FIGURE_OAK] != null) 
			allFigures[FIGURE_OAK].dispose();
		if (allFigures[FIGURE_CLOUD] != null)
			allFigures[FIGURE_CLOUD].dispose();
		if (allFigures[FIGURE_FLOWER] != null)
			allFigures[FIGURE_FLOWER].dispose();
		if (allFigures[FIGURE_VOLCANO] != null)
			allFigures[FIGURE_VOLCANO].dispose();

		allTextures[TEXTURE_GRAVE_CLOSED] = allTextures[TEXTURE_OAK] = allTextures[TEXTURE_CLOUD] = null;		
		allFigures[FIGURE_FLOWER] = allFigures[FIGURE_VOLCANO] = allFigures[FIGURE_GRAVE_CLOSED] = allFigures[FIGURE_OAK] = allFigures[FIGURE_CLOUD] = null;
		System.gc();
	}
	
	/**
	 * Inverse of loadFigure: it disposes and nulls the figure slot unless iFigure is -1, then does
	 * the same for the texture slot. Null slots are skipped, so repeated calls do nothing more.
	 */
	public static void unloadFigure(int iFigure, int iTexture) {
		if (iFigure != (-1)) {
			if (allFigures[iFigure] != null)
				allFigures[iFigure].dispose();
			allFigures[iFigure] = null;
		}
		if (allTextures[iTexture] != null)
				allTextures[iTexture].dispose();
		allTextures[iTexture] = null;
		System.gc();
	}	
	
	public static void unloadFinal() {
		unloadFigure(FIGURE_DRACULA, TEXTURE_DRACULA);
	}
	
	public static void unloadLogos() {
		logoHerocraft = null;				
		logoMobilecats = null;
		logoProv = null;
		System.gc();
	}

	/**
	 * Writes number little-endian into four bytes at offset and returns the next free offset, so
	 * header writes can chain; 1078 (0x436) becomes 0x36, 0x04, 0x00, 0x00.
	 */
	private static int writeIntToArray(int number, byte[] array, int offset)
	{
		for(int i = 0; i < 4; i++)
			array[i + offset] = (byte)((number >>> (8*i)) & 0xff);
		return offset + 4;
	}
	
	/**
	 * Two-byte little-endian variant. The short is sign-extended before shifting, but only the low
	 * two bytes are stored, so 8 becomes 0x08, 0x00.
	 */
	private static int writeShortToArray(short number, byte[] array, int offset)
	{
		for(int i = 0; i < 2; i++)
			array[i + offset] = (byte)((number >>> (8*i)) & 0xff);
		return offset + 2;
	}
}
