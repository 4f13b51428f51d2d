/*
 * Runs the game as a MIDlet with one worker thread. On its first start the thread shows the logo
 * screens and loads the shared UI text from "/res.dat". It then creates the sound manager and
 * initializes resources and the canvas. After that it loops, painting and then processing
 * whichever screen `Canvas3D.gameState` selects, until `Canvas3D.bWantToExit` is set. The public
 * static strings are filled once by `loadStrings` and read elsewhere after that. `startApp` starts
 * the thread once, and `pauseApp` and `startApp` toggle `statePause`, which idles the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DanD extends MIDlet implements Runnable {
	/**
	 * The `SOUND_*` values are indexes into the sound path array passed to `SoundManager` in
	 * `run`, so their order must match that array.
	 */
	public static final int			SOUND_INTRO		= 0;
	public static final int			SOUND_JUMP		= 1;
	public static final int			SOUND_WALK		= 2;
	public static final int			SOUND_BONUS		= 3;

	public static String			LOADING, EXIT, OK, ZONE, BACK, SAVE, NEXT, SKIP;
	public static String[]			MENU;
    public static String[]			DIFF;
    public static String			SCORES, LEVEL, OF, NAME, CLEAR, WELL_DONE;
    public static String			PAUSE;
	public static String			SOUND_ON, SOUND_OFF;
	public static String			VIBRA_ON, VIBRA_OFF;
	
	public static String			CHEAT_ON, CHEAT_OFF;
	
	/**
	 * The array sizes fix which keys are read: `loadStrings` fills every slot from keys with the
	 * index appended, so eight slots read "TRL_0" to "TRL_7".
	 */
	public static String[]			TUTORIAL = new String[8];
    public static String[]			HELP_TITLES = new String[8];
    public static String[]			HELP = new String[8];
	/**
	 * `loadStrings` writes indexes 0 to 16 one by one, so this size and those assignments must
	 * change together.
	 */
	public static String[]			CREDITS = new String[17];
	
	/**
	 * Guards the thread start, because `startApp` is called again on every resume and a `Thread`
	 * can only be started once.
	 */
	private static boolean			started = false;
	private Thread					prThread;
	public static Display			display;
	private static boolean			paused = false;
	
	/**
	 * `lastSecond` is the wall-clock second being counted, and `currentFPS` counts the frames in
	 * it. `FPS` is the finished count of the previous second. `PAINT` and `PROCESS` hold the
	 * milliseconds the last frame spent in each phase.
	 */
	public static long				lastSecond = 0;
	public static int				currentFPS = 0;
	public static long				currentPAINT = 0;
	public static long				currentPROCESS = 0;
	public static int				FPS = 0;
	public static int				PAINT = 0;
	public static int				PROCESS = 0;
	/**
	 * Number of logic passes run per painted frame; with 1, each painted frame gets exactly one
	 * logic step.
	 */
	public static int				numOfProcess = 1;
	
	/**
	 * Set by `pauseApp` and cleared by `startApp`. While it is true, the `run` loop neither paints
	 * nor processes.
	 */
	public static boolean			statePause = false;
	public static boolean			cheatMode = false;
	
	/**
	 * Created at class load so that `startApp` can show it before the worker thread has called
	 * `canvas.init`.
	 */
	public static Canvas3D			canvas = new Canvas3D();
	
	public static SoundManager		soundManager;
    static int 						provColor = 0xffffff;
	
	/**
	 * This default lasts only until `loadStrings` overwrites it with the resource value.
	 */
	public static String 			SOUND_PRIORITY = "MIN_PRIORITY";

	public DanD() {
		display = Display.getDisplay(this);
		// The thread is only created here. `startApp` starts it, so nothing heavy runs before the
		// MIDlet is shown.
		prThread = new Thread(this);
	}

	public void destroyApp(boolean unconditional) {
		// Raising the exit flag ends the `run` loop if this is called from outside it.
		Canvas3D.bWantToExit = true;
		RM.releaseAll();
		// `soundManager` stays null if its creation in `run` failed or never happened. The catch
		// absorbs that `NullPointerException` as well as failures from `destroy`.
		try {
			soundManager.destroy(); // its thread ends before the MIDlet does
		} catch (Exception ex) {
		}
		notifyDestroyed();

		stopSound();
	}

	/**
	 * Must run after `ImageFont.init`, because it measures text width against
	 * `Canvas3D.SCREEN_WIDTH` to lay out the credits.
	 */
	public static void loadStrings() {
		StringLoader pLoader = new StringLoader("/res.dat");
		
        LOADING = pLoader.getProperty("LOADING");
		EXIT = pLoader.getProperty("EXIT");
		OK = pLoader.getProperty("OK");
		ZONE = pLoader.getProperty("ZONE");	
		BACK = pLoader.getProperty("BACK");
		SAVE = pLoader.getProperty("SAVE");
        NEXT = pLoader.getProperty("NEXT");
        SKIP = pLoader.getProperty("SKIP");
        
		MENU = new String[] {	
				pLoader.getProperty("PLAY"),
				pLoader.getProperty("LOAD"),
				pLoader.getProperty("TRAINING"),
				pLoader.getProperty("HISCORES"),
				pLoader.getProperty("OPTIONS"),
				pLoader.getProperty("HELP"),
				pLoader.getProperty("CREDITS"),
				pLoader.getProperty("EXIT")	
		};
		
		// All eight default high-score names come from the same key.
		Canvas3D.strHiscores = new String[] {	
				pLoader.getProperty("DRAGON"),
				pLoader.getProperty("DRAGON"),
				pLoader.getProperty("DRAGON"),
				pLoader.getProperty("DRAGON"),
				pLoader.getProperty("DRAGON"),
				pLoader.getProperty("DRAGON"),
				pLoader.getProperty("DRAGON"),
				pLoader.getProperty("DRAGON")	
		};
		
        PAUSE = pLoader.getProperty("PAUSE");
        SOUND_ON = pLoader.getProperty("SOUND_ON");
		SOUND_OFF = pLoader.getProperty("SOUND_OFF");
		VIBRA_ON = pLoader.getProperty("VIBRA_ON");
		VIBRA_OFF = pLoader.getProperty("VIBRA_OFF");
		
		DIFF = new String[] {	
				pLoader.getProperty("DIFF_EASY"),
				pLoader.getProperty("DIFF_MEDIUM"),
				pLoader.getProperty("DIFF_HARD")	
		};
		
		SCORES = pLoader.getProperty("SCORES");
		LEVEL = pLoader.getProperty("LEVEL");
		OF = pLoader.getProperty("OF");
		NAME = pLoader.getProperty("NAME");
		CLEAR = pLoader.getProperty("CLEAR");
		WELL_DONE = pLoader.getProperty("WELL_DONE");
		
		CHEAT_ON = pLoader.getProperty("CHEAT_ON");
		CHEAT_OFF = pLoader.getProperty("CHEAT_OFF");
		
		for(int i = 0; i < DanD.TUTORIAL.length; i++)
			DanD.TUTORIAL[i] = pLoader.getProperty("TRL_" + i);
		
        for(int i = 0; i < DanD.HELP_TITLES.length; i++)
            DanD.HELP_TITLES[i] = pLoader.getProperty("HT_" + i);
        
        // The bound is `HELP_TITLES.length`, so `HELP` must be at least as long as `HELP_TITLES`;
        // both hold 8 here.
        for(int i = 0; i < DanD.HELP_TITLES.length; i++)
            DanD.HELP[i] = pLoader.getProperty("HELP_" + i);
        
        String[] herocraft = new String[] {
            "WWW.GAMESTUDIO.EXAMPLE",
            ""
        };
        // If the first credit line is wider than the screen, it is split across two lines;
        // otherwise the second line keeps its initial value.
        if(ImageFont.stringWidth(herocraft[0]) > Canvas3D.SCREEN_WIDTH) {
            herocraft[0] = "WWW.GAMESTUDIO";
            herocraft[1] = ".EXAMPLE"; 
        }
        
		DanD.CREDITS[0] = pLoader.getProperty("CS_0");
		DanD.CREDITS[1] = "GAMESTUDIO";
		DanD.CREDITS[2] = herocraft[0];
		DanD.CREDITS[3] = herocraft[1];
		DanD.CREDITS[4] = " ";
		DanD.CREDITS[5] = pLoader.getProperty("CS_1");
		DanD.CREDITS[6] = pLoader.getProperty("CS_2");
		DanD.CREDITS[7] = pLoader.getProperty("CS_3");
		DanD.CREDITS[8] = " ";
		DanD.CREDITS[9] = pLoader.getProperty("CS_4");
		DanD.CREDITS[10] = pLoader.getProperty("CS_5");
		DanD.CREDITS[11] = " ";
		DanD.CREDITS[12] = pLoader.getProperty("CS_6");
		DanD.CREDITS[13] = pLoader.getProperty("CS_7");
		DanD.CREDITS[14] = pLoader.getProperty("CS_8");
		DanD.CREDITS[15] = " ";
		DanD.CREDITS[16] = pLoader.getProperty("CS_9");
		
        // The second argument is the value used as the fallback, so the logo background is white
        // unless the resource sets it.
        provColor = pLoader.getProperty("ProvColor", 0xffffff);
		
		SOUND_PRIORITY = pLoader.getProperty("SOUND_PRIORITY");
        
        // Soft-key codes can be overridden from the resource file, with the current `Keyboard`
        // values passed in as fallbacks.
        Keyboard.KEY_LEFT_SOFT1 = pLoader.getProperty("LSK_1", Keyboard.KEY_LEFT_SOFT1);
        Keyboard.KEY_LEFT_SOFT2 = pLoader.getProperty("LSK_2", Keyboard.KEY_LEFT_SOFT2);
        Keyboard.KEY_RIGHT_SOFT1 = pLoader.getProperty("RSK_1", Keyboard.KEY_RIGHT_SOFT1);
        Keyboard.KEY_RIGHT_SOFT2 = pLoader.getProperty("RSK_2", Keyboard.KEY_RIGHT_SOFT2);
        
        // Dropping the loader and requesting collection frees the parsed text before the logos and
        // game resources are loaded.
        pLoader = null;
        System.gc();
	}

	public void pauseApp() {
		statePause = true;
		canvas.hideNotify();
	}
    
    /**
     * Swallows every failure, including a null `soundManager`, so sound problems never interrupt
     * gameplay.
     */
    public static void playSound(int sound, int loop) {
        try {
            soundManager.play(sound, loop);
        } catch (Exception ex) {
        }
    }

	/**
	 * The order matters: fonts before strings (which measure text), strings before the logos, and
	 * `unloadLogos` before `RM.init`. The provider logo is shown only if it loaded, and each logo
	 * stays for 3000 ms.
	 */
	public void run() {
		RM.loadLogos();
		ImageFont.init(this,"/fonts/");
		loadStrings();
		
        if(RM.logoProv != null) {
            canvas.paintLogo(RM.logoProv, provColor);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
        }
        
		canvas.paintLogo(RM.logoHerocraft, 0xffffff);
		try { Thread.sleep(3000); } catch (InterruptedException e) { }
		
		canvas.paintLogo(RM.logoMobilecats, 0xffffff);
		try { Thread.sleep(3000); } catch (InterruptedException e) { }
		
		RM.unloadLogos();
        
        // If `SoundManager` creation throws, `soundManager` stays null, and `playSound`,
        // `stopSound` and `destroyApp` tolerate that.
        try {
        	String snds[] = new String[] {
					"/snd/intro",
					"/snd/jump",
					"/snd/walk",
					"/snd/bonus"
			};
            soundManager = new SoundManager(this, canvas, snds);
            soundManager.setPriority(SOUND_PRIORITY);
        } catch (Exception e) {
        }
		
		RM.init();
		canvas.init();
		
		while (!Canvas3D.bWantToExit) {
			// Paused, the thread spins with `yield` instead of waiting, so it resumes as soon as
			// `startApp` clears the flag.
			if(statePause) {
				Thread.yield();
				continue;
			}
			
			// FPS counter
			if (lastSecond == System.currentTimeMillis() / 1000) {
				currentFPS++;
			} else {
				lastSecond = System.currentTimeMillis() / 1000;
				FPS = currentFPS;
				currentFPS = 1;
			}

			// PAINT
			currentPAINT = System.currentTimeMillis();
			if (!paused) {
				switch (Canvas3D.gameState) {
					case Canvas3D.GAME_STATE_INTRO:
						canvas.paintIntro();
						break;
					case Canvas3D.GAME_STATE_GAME:
					case Canvas3D.GAME_STATE_FINAL_FIGHT:
						canvas.paint();
						break;
					case Canvas3D.GAME_STATE_ABOUT:
						canvas.paintAbout();
						break;
	                case Canvas3D.GAME_STATE_TUTORIAL:
	                    canvas.paintTutorial();
	                    break;
	                case Canvas3D.GAME_STATE_STATISTICS:
	                    canvas.paintStatistics();
	                    break;
					case Canvas3D.GAME_STATE_HISCORES:
	                    canvas.paintHiscores();
	                    break;
	                case Canvas3D.GAME_STATE_OPTIONS:
	                case Canvas3D.GAME_STATE_PAUSE:
	                    // Options and pause share one painter; the flag tells it which variant to
	                    // draw.
	                    canvas.paintOptions(Canvas3D.gameState == Canvas3D.GAME_STATE_PAUSE);
	                    break;
	                case Canvas3D.GAME_STATE_INPUTNAME:
	                    canvas.paintInputname();
	                    break;
                    case Canvas3D.GAME_STATE_HELP:
                        canvas.paintHelp();
                        break;
	                case Canvas3D.GAME_STATE_LOADING:
                        try {
                            canvas.paintLoading();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;    
	                case Canvas3D.GAME_STATE_CHEAT_MESSAGE:
	                    canvas.paintCheatMessage();
	                default:
						break;
				}
			}
			// Paint time in milliseconds for this frame, excluding the sleep below.
			PAINT = (int) (System.currentTimeMillis() - currentPAINT);

			// PROCESS
			try {
				// A 5 ms sleep every frame gives other threads time to run.
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
			currentPROCESS = System.currentTimeMillis();
			// Each check reads `gameState` again, so a state change made by one call in this pass
			// can also trigger the new state's processing in the same pass.
			for (int i = 0; (i < numOfProcess) ; i++) {
				if (Canvas3D.gameState == Canvas3D.GAME_STATE_GAME
						|| Canvas3D.gameState == Canvas3D.GAME_STATE_FINAL_FIGHT) {
					canvas.process();
				}

				if (Canvas3D.gameState == Canvas3D.GAME_STATE_INTRO) {
					canvas.processIntro();
				} else if (Canvas3D.gameState == Canvas3D.GAME_STATE_HISCORES) {
					canvas.processHiscores();
				} else if (Canvas3D.gameState == Canvas3D.GAME_STATE_OPTIONS 
						|| Canvas3D.gameState == Canvas3D.GAME_STATE_PAUSE) {
					canvas.processOptions();
				} else if (Canvas3D.gameState == Canvas3D.GAME_STATE_ABOUT) {
					canvas.processAbout();
				} else if (Canvas3D.gameState == Canvas3D.GAME_STATE_STATISTICS) {
					canvas.processStatistics();
				} else if (Canvas3D.gameState == Canvas3D.GAME_STATE_INPUTNAME) {
					canvas.processInputname();
				}
                try{
	                // Tutorial processing errors are printed rather than propagated, so the loop
	                // keeps running.
	                if (Canvas3D.gameState == Canvas3D.GAME_STATE_TUTORIAL) {
	                    canvas.processTutorial();
	                }
                }catch(Exception e){
                    e.printStackTrace();
                }
                if (Canvas3D.gameState == Canvas3D.GAME_STATE_HELP) {
                    canvas.processHelp();
                }
                // The locations-map state is the one that drives `processLoading`.
                if (Canvas3D.gameState == Canvas3D.GAME_STATE_LOCATIONS_MAP) {
                    canvas.processLoading();
                }
			}
			PROCESS = (int) (System.currentTimeMillis() - currentPROCESS);
		}
		// Reached once the exit flag is set; releases resources and ends the MIDlet from the
		// worker thread.
		destroyApp(true);
	}

	/**
	 * Called on first launch and on each resume: clears the pause flag, shows the canvas again,
	 * and starts the worker thread only the first time.
	 */
	public void startApp() {
		statePause = false;
		display.setCurrent(canvas);
		if (!started) {
			prThread.start();
			started = true;
		}
	}

	public static void stopSound() {
		try {
			soundManager.stop();
		} catch (Exception ex) {
		}
	}
}
