/*
 * Runs a wave-based fighting game as a phase state machine driven by Base. For each phase,
 * callBackInit prepares it, callBackRun turns pending key bits into changes of phaseNext,
 * callBackPaint draws it, and callBackClose frees what it loaded. Almost all state is static and
 * shared between phases (textString, animationTimer, menuStrings, scrollY), so each phase must
 * fill these in init before run or paint reads them. Progress lives in two record stores: a save
 * record with level and score, written when each level loads and after game over, and a
 * three-entry high score table. During play, runGame spawns enemies from ENEMY_WAVES, simulates
 * characters and particles, and handles drops and pickups on a two-row takeable grid. It then
 * moves on to the next level or to game over.
 */
package com.dalnevia.png;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base calls the callBack methods below; since the fields are static, a process holds one game
 * state.
 */
public class Game extends Base
{
    /**
     * The single instance returned by createInstance.
     */
    private static Game game;
	/**
	 * Builds the instance only on the first call. The constructor lowers the static MAIN_*
	 * indexes, so a second construction would lower them again and break main menu selection.
	 */
	public static Game createInstance(Main _main)
	{
        if(game == null)
            game = new Game(_main);
        
        return game;
    }
    
    /**
     * Reads the WAP-LINK application property to decide whether the main menu keeps its third
     * entry. With no property, that entry is marked -1 and MAIN_OPTIONS, MAIN_HELP and MAIN_QUIT
     * each drop by one: options goes from 2 to 1, which equals MAIN_GMG. callBackRun tests
     * MAIN_OPTIONS first, so selection 1 then opens the options.
     */
    protected Game(Main _main)
    {
        super(_main);

           GMGURL = _main.getAppProperty("WAP-LINK");

           if (GMGURL==null ) {
               MAIN_OPTIONS--;
               MAIN_HELP--;
               MAIN_QUIT--;
               // Index 2 of menu row 0 is the link entry; callBackInit skips -1 entries and
               // shortens the menu by one.
               menuItems[0][2]=-1;
           }
           // An empty or "NO" link keeps the item, whose page then shows the no-link image.
           else if ("".equals(GMGURL) || "NO".equals(GMGURL)) {
               GMGURL = GMG_NO_WAP;
               // The link page row in SKIndex is all -1 by default; here both side keys are
               // labelled as back.
               SKIndex[PHASE_GMG][SK_RIGHT]=SK_BACK;
               SKIndex[PHASE_GMG][SK_LEFT]=SK_BACK;
           }
           else {
                   // Any other value is kept with a scheme prefix added.
                   GMGURL = "http://"+GMGURL;
           }

    }
    
	protected static void exit()
	{
		baseExit();
	}
    
    /**
     * After a resume during play, the next phase becomes the pause menu, so the game does not
     * continue unattended.
     */
    protected static void resume()
    {
        baseResume();
        
        if(phaseCurrent == PHASE_GAME)
            phaseNext = PHASE_MENUPAUSE;
    }
    
	/**
	 * Returns the shared row itself, not a copy; rows are indexed by phase id, so a change made by
	 * a caller persists.
	 */
	protected byte[] getSKIndex(int _phase)
	{
		return SKIndex[_phase];
	}
	
        /**
         * Runs at install: it seeds random from the clock, reads the options record and the save
         * game, and lays out the install screen. A missing options record sets flagFirstInstall
         * and uses a zeroed array, so display mode and language both read as 0. For a 176 px wide
         * screen, the bar starts at x 44 and is 88 px wide.
         */
        protected void callBackInstallGame()
	{
		random = new Random(System.currentTimeMillis());
                barProgressCurrent = 0;
                
                // Start loading of game options to set display mode
                arrayGameOptions = loadRecord(GAMEOPTIONS_RECORD_STORE);
                loadGame();
                
                phaseNext = PHASE_INSTALL;
                
                // The assignment inside the condition records whether this is a first install
                // before the default options array replaces the null.
                if (flagFirstInstall = (arrayGameOptions==null) ) {
                    arrayGameOptions = new byte[NB_GAMEOPTIONS];
                }
                
                setDisplayMode(arrayGameOptions[GAMEOPTIONS_DISPLAY]);

                fontCurrent = Font.getFont(FONT_FACE, FONT_STYLE, FONT_SIZE);
                fontCurrentHeight = fontCurrent.getHeight();
                
                imgInstall = loadDirImg(LOGO_DIR_INSTALL, 0, LOGO_NB_INSTALL);
                
                imgSK = loadDirImg(IMG_DIR_SK, 0, IMG_NB_SK);
                
                // The bar sits above the soft key image, leaving room for its own 5 px outline and
                // the two text lines drawn under it.
                yInstallBar = screenHeight - (imgSK[0].getHeight() + INSTALL_BAR_TOTAL_HEIGHT + 2 * fontCurrentHeight);
                
                // The logo is centred in the space above the bar and clamped to 0 when it is
                // taller than that space.
                yLogo = Math.max( ( yInstallBar - imgInstall[0].getHeight() ) >> 1, 0);
                xInstallBar = screenWidth>>2;
                wInstallBar = screenWidth>>1;
                
                // callBackPaint draws entries 0 and 1 of this result under the install bar.
                arrayStringBaseText = loadTxt(TEXT_LANG+arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0002_BASETEXT_INSTALLATION, NB_BASETEXT);
	}

	/**
	 * Key handling while the auxiliary task runs; only the install phase reacts, exiting on the
	 * left soft key.
	 */
	protected void callBackAuxRun(byte _phase)
	{
        switch(_phase)
        {
            case PHASE_INSTALL:
                if((keyEvent&IKEY_SOFT1)!=0)
                {
                    exit();
                }
                break;
            case PHASE_SPLASHSCREEN:
                break;
            case PHASE_GAME:
                break;
            default:
                break;
        }
	}
    
	private static boolean gameLoaded = false;
    
    /**
     * Set when the loading phase is entered, so the next callBackRun returns once before
     * runLoading does its work.
     */
    private static boolean skipRun = false;
    
	/**
	 * Line buffer shared by the loading, game over, score, help, credits, confirm and
	 * level-complete texts; each phase fills it on entry and clears it when left.
	 */
	private static ImageString[] textString;
    /**
     * Index of the first shown line on the scrolling text pages, kept between 0 and scrollYMax.
     */
    private static byte scrollY;
    private static byte scrollYMax;
	private static final String textCR = "\n";
    /**
     * Device-font lines for the splash legal text and the about page; both are cut to screen width
     * by cutSystemString.
     */
    private static Vector systemStr;
    
    /**
     * Selection indexes in the options menu, matching the order of menuItems row 1 after its
     * title.
     */
    private static final byte OPTION_HIGH_SCORES = 0;
    private static final byte OPTION_CREDITS = 1;
    private static final byte OPTION_ABOUT = 2;
    
    /**
     * Pause menu index that opens the quit menu; index 0 returns to play.
     */
    private static final byte PAUSE_MENU = 1;
    
    /**
     * Main menu selection indexes that never shift; the others are the non-final MAIN_* fields.
     */
    private static final byte MAIN_GAME = 0;
    private static final byte MAIN_GMG = 1;
    
	/**
	 * Prepares the phase being entered; _oldPhase is read only to remember where the quit menu
	 * returns to.
	 */
	protected void callBackInit(byte _oldPhase, byte _phase)
	{
		switch(_phase)
		{
            case PHASE_SPLASHSCREEN:
                
                // Load splashscreen
                imgSplash = loadDirImg(IMG_DIR_SPLASH, 0, IMG_NB_SPLASH);
                
                // Start timer for splashscreen
                animationTimer = WB_LOGO_DISPLAY_TIME;
	
                // Loading system string (legal line)
                systemStr= new Vector();
                cutSystemString( loadTxt(TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0199_LEGAL_LINE, 1)[0] , systemStr, screenWidth);
                
                break;
                
            case PHASE_MENUQUIT:
                // Stores the caller in the quit row of menuPhaseBack, then falls through into the
                // menu setup shared by all menu phases.
                menuPhaseBack[MENU_QUIT] = _oldPhase;
            case PHASE_MENUMAIN:
            case PHASE_MENUOPTIONS:
            case PHASE_MENUPAUSE: //creating pause menu
            case PHASE_MENUGAME: //creating game menu
            	
            	// Menu phases 3 to 7 map to rows 0 to 4 of menuItems and menuPhaseBack.
            	int _menu = _phase - PHASE_FIRST_MENU;
            	
            	menuSelection = 0;
            	
            	menuHeightLine = ImageString.getBaselinePosition() + MENU_ITEM_ADDED_HEIGHT;
            	
            	int nb_Menu_Items = menuItems[_menu].length;
                
                // Only slot 2 is checked, so at most one hidden entry is taken off the count.
                if(menuItems[_menu][2]==-1) {
                    nb_Menu_Items--;
                }
            	
            	menuStrings = new ImageString[nb_Menu_Items];
            	
            	menuWidth = 0;
            	
            	int index=0;
            	
            	// Entry 0 is the title. menuStrings keeps the title plus each shown item in order,
            	// and menuWidth ends as the width of the widest label.
            	for(int i = 0; i < menuItems[_menu].length; i++){
            		if(menuItems[_menu][i] != -1)
            		{
	            		menuStrings[index] = new ImageString( loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], menuItems[_menu][i], 1)[0] );
	            		menuWidth = Math.max(menuWidth, menuStrings[index].getWidth() );
            			index++;
            		}		
            	}

                // Adds 16 px of padding on each side, so a 100 px label gives a 132 px box.
                menuWidth += MENU_ITEM_PAD_X << 1;
            	
            	break;
                
            case PHASE_LOADING:
                
                // Prepare message for loading screen
                // When a game is loaded, the level number is appended
                String str = loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0400_LOADING, 1)[0];
                // The level is shown one-based, so level 0 appears as 1.
                if(loadGame)
                {
                	str+= '\n'+ loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0401_LEVEL, 1)[0] + (level + 1);
                }
                textString = ImageString.splitInLines(str , screenWidth);
                
                // skipRun defers runLoading to a later callBackRun call; the reset timer starts
                // the check box cycle in callBackPaint.
                skipRun = true;
                animationTimer = 0;
                
                return;
            case PHASE_GAME_OVER:
            	initGameOver();
            	break;
            case PHASE_SCORE:
            	initScore();
            	break;
            case PHASE_HELP:
            case PHASE_ABOUT:
            case PHASE_CREDITS:
            case PHASE_CONFIRM:
                // The final else serves PHASE_CONFIRM, the only phase left in this group.
                String txt = null;
                if(_phase == PHASE_HELP)
                	txt = loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0405_HELP, 1)[0];
                else
                if(_phase == PHASE_CREDITS)
    				txt = loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0500_CREDITS, 1)[0];
                else if(_phase == PHASE_ABOUT)
                {
                    // The about text is cut with the device font into systemStr, so its scroll
                    // limit uses fontCurrentHeight. The method returns before the ImageString path
                    // below.
                    txt = loadTxt( TEXT_LANG+arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0200_ABOUT, 1)[0];
                    txt += "0.01.59";
                    systemStr= new Vector();
                    cutSystemString(txt, systemStr, screenWidth);
                    scrollY = 0;
                    // Worked: a 208 px screen with 10 px margins leaves 188 px; with 14 px lines
                    // that fits 13 lines, so 20 lines give 20 - 13 + 1 = 8.
                    scrollYMax = (byte) Math.max(0, systemStr.size() - (screenHeight - (HELP_LAYOUT_Y<<1)) / fontCurrentHeight + 1);
                    return;
                }
                else
                	txt = loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0301_CONFIRM_LOST_SAVE, 1)[0];
    	
    			textString = ImageString.splitInLines(txt, screenWidth);
                
                scrollY = 0;
                
                // Worked: 188 px of room with 10 px lines fits 18 lines, so 25 lines give a limit
                // of 7 and 12 lines give 0.
                scrollYMax = (byte) Math.max(0, textString.length - (screenHeight - (HELP_LAYOUT_Y<<1) ) / ImageString.getHeight() );

                break;
            case PHASE_GMG:

                // Chooses the image for the link page from the link string the constructor
                // prepared.
                if("".equals(GMGURL))
                    imgGMGScreen = loadImg("/NoWapLink1.png");
                else
                    imgGMGScreen = loadImg("/WapLink1.png");
                break;
		}
	}
	
	/**
	 * Not final, because the constructor lowers all three by one when the link entry is hidden.
	 */
	private static byte MAIN_OPTIONS = 2;
	private static byte MAIN_HELP = (byte ) (MAIN_OPTIONS+1);
	private static byte MAIN_QUIT = (byte ) (MAIN_HELP+1);
	
	// Install bar
	private static final int INSTALL_BAR_TOTAL_HEIGHT = 5;
	/**
	 * The bar outline is 5 px tall and its progress fill 3 px.
	 */
	private static final int INSTALL_BAR_FILL_HEIGHT = 3;
	
	// Scrolling arrows
	private static final int ARROW_COLOR = 0xFFAF74;
	/**
	 * Arrow rows shrink from 9 px to 1 px over 5 rows in drawArrow.
	 */
	private static final int ARROW_WIDTH = 9;
	private static final int ARROW_HEIGHT = 5;
	
	// Menu items layout
	private static final byte MENU_ITEM_ADDED_HEIGHT = 2;
	/**
	 * Horizontal padding on each side of a menu label; the row height adds MENU_ITEM_ADDED_HEIGHT
	 * to the font baseline.
	 */
	private static final byte MENU_ITEM_PAD_X = 16;
	
	// Check boxes
	private static final int COLOR_CHECK_BOX_BORDER = 0x63C0FF;
	private static final int COLOR_CHECK_BOX_UNSELECTED = 0x0060A7;
	private static final int COLOR_CHECK_BOX_SELECTED = 0x63FF63;
	
	// Levels
	private static final byte LEVEL_MAX = 10;
	/**
	 * Zero-based current level, saved with the score; reaching LEVEL_MAX after a win leads to game
	 * over.
	 */
	static byte level;
	/**
	 * Tells runLoading whether to start a level (true) or reload the save and return to the main
	 * menu (false); runScore also reads it.
	 */
	static boolean loadGame;
	
	// Loading screen
	private static final byte NB_LOADING_IMAGE = 4;
	
	// High scores flashing
	private static final int SCORE_FLASHING_TIME = 900;
	/**
	 * With SCORE_FLASHING_TIME, the player's new high score is hidden for the last 100 ms of each
	 * 1000 ms cycle.
	 */
	private static final int SCORE_FLASHING_TOTAL_TIME = 1000;
    
    
	/**
	 * Runs one step of the current phase and sets phaseNext from the pending key bits. keyEvent is
	 * cleared at the end, so a press is handled once, except when skipRun makes the call return
	 * early.
	 */
	protected void callBackRun(byte _phase)
	{
        // In phases 0 and 1 the left soft key exits before any other handling.
        if(_phase<NB_RESERVED_PHASES && (keyEvent&IKEY_SOFT1)!=0)
        {
            exit();
        }
       if(skipRun){
           skipRun = false;
           return;
       }
		switch(_phase)
		{
            case PHASE_INSTALL:
                // The auxiliary task is started and stopped back to back, then the splash screen
                // follows.
                startAuxiliaryTask();
                stopAuxiliaryTask();
                
                phaseNext = PHASE_SPLASHSCREEN;
                break;
            // animationTimer counts down from 2000 ms while imgSplash[1] and the legal lines show;
            // reaching zero forces a full redraw to imgSplash[0]. It then keeps falling and the
            // main menu opens at -10 ms or below, or earlier on select or the right soft key. Keys
            // only count after the first image. With 50 ms frames, 40 steps reach 0 and the next
            // step, at -50, leaves.
            case PHASE_SPLASHSCREEN:
                if(animationTimer>0)
                {
                     if((animationTimer -= timeDelta)<=0)
                        flagRedrawAll = true;
                }
                else
                if((animationTimer -= timeDelta)<= SPLASH_SCREEN_DISPLAY_TIME || (keyEvent & (KEY_SEL | IKEY_SOFT2)) != 0)
                {
                    phaseNext = PHASE_MENUMAIN;
                }
                break;
                
			// runMenu handles moving, back and quit; select then maps the selection through the
			// MAIN_* indexes, which the constructor may have shifted.
			case PHASE_MENUMAIN:
                runMenu(false);
				if((keyEvent&KEY_SEL)!=0) {
					if(menuSelection == MAIN_GAME) {
                        phaseNext = PHASE_MENUGAME;
                    }
					else if(menuSelection == MAIN_OPTIONS) {
						phaseNext = PHASE_MENUOPTIONS;
					}
					else if(menuSelection == MAIN_HELP) {
						phaseNext = PHASE_HELP;
					}
					else if(menuSelection == MAIN_QUIT) {
						phaseNext = PHASE_MENUQUIT;
                    }
					else if(menuSelection == MAIN_GMG) {
						phaseNext = PHASE_GMG;  }
				}
				keyEvent = 0;// Input event consumed
				break;
			case PHASE_MENUOPTIONS://Options menu
				
                runMenu(true);
                if((keyEvent&KEY_SEL)!=0) {
                    switch (menuSelection)
                    {
                    	case OPTION_HIGH_SCORES:
                            phaseNext = PHASE_SCORE;
                            break;
                        case OPTION_ABOUT:
                                phaseNext = PHASE_ABOUT;
                                break;
                        case OPTION_CREDITS:
                            phaseNext = PHASE_CREDITS;
                            break;
                    }
				}
				keyEvent = 0;// Input event consumed
				break;
			case PHASE_MENUQUIT://Quit menu
                runMenu(true);
                
                if((keyEvent&KEY_SEL)!=0)
                {
                	switch(menuSelection)
                	{
                		// Yes: coming from the pause menu, the game is abandoned through the
                		// loading phase with loadGame false, which reloads the save and returns to
                		// the main menu. From the main menu it exits.
                		case 0:
                            if(menuPhaseBack[phaseCurrent - PHASE_FIRST_MENU] == PHASE_MENUPAUSE)
                            {
                            	loadGame = false;
                            	phaseNext = PHASE_LOADING;
                            }
                            else 
                            	exit();
                    		break;
                		case 1:
                    		phaseNext = menuPhaseBack[phaseCurrent - PHASE_FIRST_MENU];// Back to previous menu
                    		break;
                    }
                }
                keyEvent  = 0;// Input event consumed
                break;
			case PHASE_MENUPAUSE:// in-game menu
                runMenu(true);
                
                if((keyEvent&KEY_SEL)!=0)
                {
                	switch(menuSelection)
                	{
                		case 0:
                    		phaseNext = PHASE_GAME;
                    		break;
                		case PAUSE_MENU:
                			phaseNext = PHASE_MENUQUIT;
                    		break;
                	}
                }
                keyEvent  = 0;// Input event consumed
				break;
            // The continue entry is hidden while level is 0. Selection 1 is then new game and asks
            // for confirmation. Selection 0 loads at the saved level, which starts a new run when
            // only the new game entry is shown.
            case PHASE_MENUGAME:// Start New Game / Load Game Menu
                runMenu(true);
                
                if((keyEvent &KEY_SEL)!=0)
                {
                	if(menuSelection == 1 )
                	    phaseNext = PHASE_CONFIRM;
                	else
                	{
	                	loadGame = true;
	                	phaseNext = PHASE_LOADING;
                	}
                }
                keyEvent  = 0;// Input event consumed
                break;
           case PHASE_LOADING:
               runLoading();
               break;
            case PHASE_GAME:
                runGame();
                break;
           case PHASE_GAME_OVER:
        	   runGameOver();
        	   break;
           case PHASE_SCORE:
        	   runScore();
        	   break;
        	   
            // The left soft key confirms a new game: level 0, then the loading phase. With no
            // break, the case falls through to the scrolling code shared with help, about and
            // credits.
            case PHASE_CONFIRM:
            	if((keyEvent&IKEY_SOFT1)!=0)
            	{
            		level = 0;
            		loadGame = true;
                	phaseNext = PHASE_LOADING;
            	}
            case PHASE_HELP:
            case PHASE_ABOUT:
            case PHASE_CREDITS:
            if((keyEvent&KEY_UP)!=0)
            {
                // The prefix step then the clamp keep scrollY between 0 and scrollYMax.
                scrollY = (byte)Math.max(--scrollY, 0);
            }
            if((keyEvent&KEY_DOWN)!=0)
            {
                scrollY = (byte)Math.min(++scrollY, scrollYMax);
            }
            // Right soft key returns help to the main menu, confirm to the game menu, and about
            // and credits to the options menu.
            if((keyEvent&IKEY_SOFT2)!=0) {
                if(_phase==PHASE_HELP)
                    phaseNext = PHASE_MENUMAIN;
                else if(_phase==PHASE_CONFIRM)
                	phaseNext = PHASE_MENUGAME;
                else
                    phaseNext = PHASE_MENUOPTIONS;
            }
            flagRedrawAll = true;
            break;
            // Both soft keys lead back to the main menu.
            case PHASE_GMG:
               if((keyEvent&IKEY_SOFT1)!=0)
                {
                    phaseNext = PHASE_MENUMAIN;
                }
                if((keyEvent&IKEY_SOFT2)!=0)
                {
                    phaseNext = PHASE_MENUMAIN;
                }
                flagRedrawAll = true;
                break;
            default:
                break;
		}
         
		keyEvent  = 0;// Input event consumed
	}
	
	/**
	 * Frees what the phase being left had loaded. Leaving the splash also loads the bitmap font,
	 * which each ImageString drawn afterwards depends on.
	 */
	protected void callBackClose(byte _oldPhase, byte _phase)
	{
		switch(_oldPhase)
		{
            case PHASE_SPLASHSCREEN:
                imgSplash = dispose(imgSplash);
                systemStr = null;
                // The splash images are dropped and a collection requested before the font images
                // are decoded.
                System.gc();
                try
                {
                    Thread.sleep(500);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                
                // Load font
                imgFont = loadZenImage(IMG_DIR_FONT, 1, 2);
                // Font images come from data entry 1 and palette entry 2 of the font directory;
                // entry 0 holds the glyph offsets, read as separate x and y tables.
                offsetsFont = loadOffsetsFile(IMG_DIR_FONT, 0);
                ZenImgDecoder.releaseRessource();
                ImageString.setCapacity(FONT_NB);
                // The x and y offset tables from loadOffsetsFile become the glyph offsets of font
                // 0, which is then made current.
                ImageString.setFont(FONT_STD, imgFont, ImageString.getFiguresAllLettersPunctuationISOCodes(new byte[]{'+', '#', '*'}), offsetsFont[0], offsetsFont[1], FONT_SPACE_WIDTH);
                ImageString.useFont(FONT_STD);
                return;
            case PHASE_MENUMAIN:
            case PHASE_MENUOPTIONS:
            case PHASE_MENUQUIT:
            case PHASE_MENUPAUSE:
            case PHASE_MENUGAME:
                menuStrings = dispose(menuStrings);
                return;
            case PHASE_LOADING:
                textString = dispose(textString);
                pressAnyKey = dispose(pressAnyKey);
                break;
            case PHASE_GAME_OVER:
                disposeGameOver();
                break;
            case PHASE_SCORE:
                disposeScore();
                break;
            // Also drops the device-font lines, then falls through to clear textString like the
            // other text pages.
            case PHASE_ABOUT:
                systemStr = null;
            case PHASE_HELP:
            case PHASE_CREDITS:
            case PHASE_CONFIRM:
                textString = dispose(textString);
                break;
            case PHASE_GMG:
                imgGMGScreen = dispose(imgGMGScreen);
                GMGStrings = null;
                break;
            default:
                break;
		}
	}
	
	/**
	 * Draws the current phase. Install, splash and menus draw fully only when flagRedrawAll is
	 * set; loading, game, game over, score, text pages and the link page paint on each call.
	 */
	protected void callBackPaint(Graphics _g, byte _phase)
	{
        // Phases 0 and 1 get a white screen with the install logo centred at yLogo.
        if(flagRedrawAll && _phase < NB_RESERVED_PHASES)
        {
            _g.setColor(COLOR_WHITE);
            _g.fillRect(0, 0, screenWidth, screenHeight);
            _g.drawImage(imgInstall[0], screenWidth>>1, yLogo, Graphics.TOP | Graphics.HCENTER);
        }
        
        int halfScreenWidth = screenWidth>>1;
        
		switch(_phase)
		{
            case PHASE_INSTALL:
                if(flagRedrawAll)
                {
                    int y = yInstallBar + INSTALL_BAR_TOTAL_HEIGHT;
                    _g.setColor(COLOR_BLACK);
                    _g.drawString(arrayStringBaseText[0], screenWidth>>1, y + INSTALL_BAR_TOTAL_HEIGHT, Graphics.TOP | Graphics.HCENTER);
                    y += fontCurrentHeight;
                    _g.drawString(arrayStringBaseText[1], screenWidth>>1, y + INSTALL_BAR_TOTAL_HEIGHT, Graphics.TOP | Graphics.HCENTER);
                    _g.setColor(COLOR_RED);
                    // The outline starts one pixel left of xInstallBar, so the 3 px fill sits
                    // inside it.
                    _g.drawRect((screenWidth>>2) - 1, yInstallBar, halfScreenWidth, INSTALL_BAR_TOTAL_HEIGHT);
                    barProgressOld = 0;
                }
                _g.setColor(COLOR_RED);
                // Fill width is the progress share of the bar, capped at full width: progress 100
                // of 219 on an 88 px bar gives 100 * 88 / 219 = 40 px.
                _g.fillRect(xInstallBar, yInstallBar, Math.min(wInstallBar, barProgressCurrent * wInstallBar / barProgressTotal), INSTALL_BAR_FILL_HEIGHT);
                barProgressOld = barProgressCurrent;
                break;
            case PHASE_SPLASHSCREEN:
                if(flagRedrawAll)
                {
                    _g.setColor(COLOR_WHITE);
                    _g.fillRect(0, 0, screenWidth, screenHeight);
                    if(animationTimer > 0)
                    {
                        int x = screenWidth>>1;
                        // The logo is centred on screen unless the legal lines would run off the
                        // bottom; then it moves up. The lines start at the logo's lower edge.
                        int y = Math.min(screenHeight>>1, screenHeight - fontCurrentHeight * systemStr.size() - (imgSplash[1].getHeight()>>1));
                        _g.drawImage(imgSplash[1], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        y += imgSplash[1].getHeight()>>1;
                        _g.setColor(COLOR_BLACK);
                        for(int i = 0; i < systemStr.size(); i++, y += fontCurrentHeight)
                            _g.drawString((String) systemStr.elementAt(i), x, y, Graphics.TOP | Graphics.HCENTER);
                        // This break leaves the switch, so imgSplash[0] is drawn only once the
                        // timer is at or below zero.
                        break;
                    }
                    _g.drawImage(imgSplash[0], screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case PHASE_MENUMAIN:
            case PHASE_MENUOPTIONS:
            case PHASE_MENUQUIT:
            case PHASE_MENUPAUSE:
            case PHASE_MENUGAME:
                if(flagRedrawAll)
                {
                    // Background
                    _g.setColor(COLOR_MENU_BACKGROUND1);
                    _g.fillRect(0, 0, screenWidth, screenHeight);
                    _g.setColor(COLOR_MENU_BACKGROUND2);
                    // Three nested fills leave 10 px bands: the second rectangle is inset 10 px on
                    // each side and the third 20 px.
                    _g.fillRect(MENU_BACKGROUND_RECT_0_SIZE, MENU_BACKGROUND_RECT_0_SIZE, screenWidth - MENU_BACKGROUND_RECT_1_SIZE, screenHeight - MENU_BACKGROUND_RECT_1_SIZE);
                    _g.setColor(COLOR_MENU_BACKGROUND3);
                    _g.fillRect(MENU_BACKGROUND_RECT_1_SIZE, MENU_BACKGROUND_RECT_1_SIZE, screenWidth - MENU_BACKGROUND_RECT_2_SIZE, screenHeight - MENU_BACKGROUND_RECT_2_SIZE);
                    
                    // Menu items, the first one being the title
                    int menuX = (screenWidth - menuWidth)>>1;
                    // The block of rows is centred vertically; the title row is also drawn 2 px
                    // higher than its slot.
                    int menuY = (screenHeight - menuStrings.length * menuHeightLine)>>1;
                    for(int i = 0; i < menuStrings.length; i++)
                    {
                        int dy = 0;
                        _g.setColor(COLOR_MENU_UNSELECTED);
                        if(i == 0)
                        {
                            _g.setColor(COLOR_MENU_TITLE);
                            dy = -MENU_ITEM_ADDED_HEIGHT;
                        }
                        else if(i == menuSelection + 1)
                        {
                            // menuStrings index 0 is the title, so the selected item is row
                            // menuSelection + 1.
                            _g.setColor(COLOR_MENU_SELECTED);
                        }
                        _g.fillRect(menuX, menuY + dy, menuWidth, menuHeightLine);
                        _g.drawRect(menuX, menuY + dy, menuWidth - 1, menuHeightLine - 1);
                        
                        // Without a level to continue, only the new game item is shown
                        if(_phase == PHASE_MENUGAME && level == 0 && i == 1)
                        {
                            ImageString.draw(_g, menuStrings[i + 1], menuX + MENU_ITEM_PAD_X, menuY + dy, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        ImageString.draw(_g, menuStrings[i], menuX + MENU_ITEM_PAD_X, menuY + dy, Graphics.TOP | Graphics.LEFT);
                        menuY += menuHeightLine;
                    }
                }
                break;
            case PHASE_LOADING:
            {
                // Advances once per paint and cycles 0 to 4, so 0 to 4 of the four boxes show as
                // checked in turn.
                animationTimer = (animationTimer + 1) % (NB_LOADING_IMAGE + 1);
                _g.setColor(COLOR_BLACK);
                _g.fillRect(0, 0, screenWidth, screenHeight);
                
                int y = (screenHeight - textString.length * ImageString.getHeight())>>1;
                for(int i = 0; i < textString.length; i++, y += ImageString.getHeight())
                {
                    ImageString.draw(_g, textString[i], screenWidth>>1, y, Graphics.TOP | Graphics.HCENTER);
                }
                
                // Loading progress check boxes
                y = screenHeight - (CHECK_BOX_SIZE>>1);
                // Boxes are centred 4 px from the bottom and right edges and step 8 px leftwards.
                for(int i = 0, x = screenWidth - (CHECK_BOX_SIZE>>1); i < NB_LOADING_IMAGE; i++, x -= CHECK_BOX_SIZE)
                {
                    drawCenteredMenuCheckBox(_g, x, y, i < animationTimer);
                }
                break;
            }
            case PHASE_GAME:
                paintGame(_g);
                break;
            case PHASE_GAME_OVER:
                paintGameOver(_g);
                break;
            case PHASE_SCORE:
                paintScore(_g);
                break;
            case PHASE_HELP:
            case PHASE_ABOUT:
            case PHASE_CREDITS:
            case PHASE_CONFIRM:
                _g.setColor(COLOR_BLACK);
                _g.fillRect(0, 0, screenWidth, screenHeight);
                if(_phase == PHASE_ABOUT)
                {
                    _g.setColor(COLOR_FONT);
                    // Stops one line early so the last device-font line ends above the bottom
                    // margin.
                    for(int i = scrollY, y = HELP_LAYOUT_Y; i < systemStr.size() && y < screenHeight - HELP_LAYOUT_Y - fontCurrentHeight; i++, y += fontCurrentHeight)
                    {
                        _g.drawString((String) systemStr.elementAt(i), screenWidth>>1, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                else
                {
                    for(int i = scrollY, y = HELP_LAYOUT_Y; i < textString.length && y < screenHeight - HELP_LAYOUT_Y; i++, y += ImageString.getHeight())
                    {
                        ImageString.draw(_g, textString[i], screenWidth>>1, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // Arrows show only while more text lies above or below the visible lines.
                if(scrollY != 0)
                    drawArrow(_g, screenWidth>>1, 0, true);
                if(scrollY != scrollYMax)
                    drawArrow(_g, screenWidth>>1, screenHeight, false);
                break;
            case PHASE_GMG:
                _g.setColor(COLOR_BLACK);
                _g.fillRect(0, 0, screenWidth, screenHeight);
                // The link image is centred on a black screen.
                _g.drawImage(imgGMGScreen, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
		}
	}
	
	/**
	 * Draws one centred install text line. When highlighted, a red bar is painted under white
	 * text; the bar is the text width plus one font height on each side.
	 */
	private static void drawInstallText(Graphics _g, String _s, int _y, boolean _highlight)
	{
        if(_highlight)
        {
            _g.setColor(COLOR_RED);
            int ls = fontCurrent.stringWidth(_s) + (fontCurrentHeight << 1);
            _g.fillRect((screenWidth - ls)>>1, _y + 2, ls, fontCurrentHeight + 1);
            _g.setColor(COLOR_WHITE);
            _g.drawString(_s, screenWidth>>1, _y, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            _g.setColor(COLOR_BLACK);
            _g.drawString(_s, screenWidth>>1, _y, Graphics.TOP | Graphics.HCENTER);
        }
	}
	
	/**
	 * Draws a filled triangle from rows that shrink by one pixel at each end: widths 9, 7, 5, 3,
	 * 1. The widest row starts at _x and lies 5 px from _y, and the tip lies 1 px from it. Both
	 * sit below _y for an up arrow and above it for a down arrow.
	 */
	private static final void drawArrow(Graphics _g, int _x, int _y, boolean _draw_Up)
	{
        _g.setColor(ARROW_COLOR);
        int x1 = _x + ARROW_WIDTH - 1;
        int y = _y + (_draw_Up ? ARROW_HEIGHT : -ARROW_HEIGHT);
        
        // Each line is shorter by one pixel on both sides
        for(int x0 = _x; x0 <= x1; x0++, x1--)
        {
            _g.drawLine(x0, y, x1, y);
            if(_draw_Up)
                y--;
            else
                y++;
        }
	}
	
	/**
	 * Takes the box centre; the border is drawn over the outer pixels of the fill.
	 */
	private static void drawCenteredMenuCheckBox(Graphics g, int x, int y, boolean checked)
	{
        x -= CHECK_BOX_SIZE>>1;
        y -= CHECK_BOX_SIZE>>1;
        g.setColor(checked ? COLOR_CHECK_BOX_SELECTED : COLOR_CHECK_BOX_UNSELECTED);
        g.fillRect(x, y, CHECK_BOX_SIZE, CHECK_BOX_SIZE);
        g.setColor(COLOR_CHECK_BOX_BORDER);
        g.drawRect(x, y, CHECK_BOX_SIZE - 1, CHECK_BOX_SIZE - 1);
	}
	
	/**
	 * Selection wraps over menu_Length - 1 items, since the title is counted in menuStrings.
	 * Worked for the full main menu: 6 strings, 5 items; up from 0 gives (0 + 4) % 5 = 4 and down
	 * from 4 gives 0. In the game menu at level 0 only one item remains, and the selection stays
	 * 0.
	 */
	private void runMenu(boolean canGoBack)
	{
        // The title is not selectable; the continue item is hidden when there is no level to continue
        int menu_Length = menuStrings.length + (phaseCurrent == PHASE_MENUGAME && level == 0 ? -1 : 0);
        
        if((keyEvent&KEY_UP) != 0)
        {
            menuSelection = (menuSelection + menu_Length - 2) % (menu_Length - 1);
            flagRedrawAll = true;
            // A move consumes the event, so a select arriving in the same event is ignored by
            // callBackRun.
            keyEvent = 0;
        }
        if((keyEvent&KEY_DOWN) != 0)
        {
            menuSelection = (menuSelection + 1) % (menu_Length - 1);
            flagRedrawAll = true;
            keyEvent = 0;
        }
        // Back goes to play from the pause menu and otherwise to menuPhaseBack; the main menu
        // passes canGoBack false.
        if(canGoBack && (keyEvent&IKEY_SOFT2) != 0)
        {
            if(phaseCurrent == PHASE_MENUPAUSE)
                phaseNext = PHASE_GAME;
            else
                phaseNext = menuPhaseBack[phaseCurrent - PHASE_FIRST_MENU];
            keyEvent = 0;
        }
        // Left soft key: the quit menu exits directly, and other menus open the quit menu, which
        // records them as its way back.
        if((keyEvent&IKEY_SOFT1) != 0)
        {
            if(phaseCurrent == PHASE_MENUQUIT)
                exit();
            else
            {
                phaseNext = PHASE_MENUQUIT;
                keyEvent = 0;
            }
        }
	}
	
	/**
	 * Rebuilds the game between startAuxiliaryTask and stopAuxiliaryTask, disposing the previous
	 * game first. With loadGame true it saves level and score, loads the level assets and the
	 * player, and enters play. Otherwise it reloads the saved game and returns to the main menu.
	 */
	private void runLoading()
	{
        startAuxiliaryTask();
        
        disposeGame();
        
        if(loadGame)
        {
            // A run starting at level 0 clears the score; later levels keep it.
            if(level == 0)
                score = 0;
            // Saved before play, so continue resumes at the start of this level with the score
            // carried in.
            saveGame();
            
            characterList = new Vector();
            effectsList = new Vector();
            
            initTakeables();
            
            // Background position
            int x = (screenWidth - TILE_MAP_PXL_WIDTH)>>1;
            // Worked for a 96 x 128 screen: x is -16 and y is -32, so the first tile column is 1
            // and the first row 2, and both draw positions come out at 0.
            int y = screenHeight - TILE_MAP_PXL_HEIGHT;
            bgTileStartX = Math.max(-x / TILE_SIZE, 0);
            bgTileStartY = Math.max(-y / TILE_SIZE, 0);
            bgDrawX = x + bgTileStartX * TILE_SIZE;
            bgDrawY = y + bgTileStartY * TILE_SIZE;
            // Centres the 160 px floor: on a 176 px screen it starts at x 8, and on narrower
            // screens the offset is negative.
            floorOffsetX = (screenWidth - length * TILE_SIZE)>>1;
            
            // HUD
            imgHUD = loadDirImg(IMG_DIR_HUD, 0, IMG_NB_HUD);
            ammoString = new ImageString(AMMO_DIGIT_NB);
            scoreNameString = new ImageString("SCORE:");
            scoreString = new ImageString(SCORE_DIGIT_NB);
            
            imgTakeables = loadDirImg(IMG_DIR_TAKEABLE, 0, IMG_NB_TAKEABLE);
            
            // Characters
            imgCharacter = new Image[Character.SPRITE_NB][NB_MIRROR_TYPES][0];
            // The player uses data entry 0 with palette entry 1 of the character directory.
            imgCharacter[Character.SPRITE_AGENT99] = loadMirroredZenImage(IMG_DIR_CHARACTER, IMAGES_99_INDEX, 1);
            // Grunts share data entry 2 but take palette 3 + level, so levels 0 to 9 use palettes
            // 3 to 12 of the 13 character entries.
            imgCharacter[Character.SPRITE_GRUNT] = loadMirroredZenImage(IMG_DIR_CHARACTER, IMAGES_GRUNT_INDEX, 3 + level);
            // One offset table per shape, read from entries 0 and 1 of the offsets directory.
            Character.ANIM_OFFSET = new int[2][][];
            Character.readAnimOffsets(loadBin(BIN_DIR_OFFSETS, 0), Character.SHAPE_AGENT99);
            Character.readAnimOffsets(loadBin(BIN_DIR_OFFSETS, 1), Character.SHAPE_GRUNT);
            
            imgBGTiles = loadZenImage(IMG_DIR_DECOR, 0, 1);
            
            // Effects
            imgFlash = loadDirImg(IMG_DIR_GFX, GFX_FLASH_INDEX, GFX_FLASH_NB);
            imgBlast = loadDirImg(IMG_DIR_GFX, GFX_BLAST_INDEX, GFX_BLAST_NB);
            
            // Player
            player = new Character(Character.TYPE_AGENT99, 5, FIRST_ACTION_PLANE);
            // The player starts on tile 5 of the first action plane with 40 health and 12 ammo.
            player.health = FULL_HEALTH;
            player.lookingDir = 1;
            player.setAnim(Character.ANIM_STAND, true, true);
            ammo = STARTING_AMMO;
            
            // The player is the only character at start, so in runGame a list size of 1 means the
            // enemies are gone.
            characterList.removeAllElements();
            characterList.addElement(player);
            Character.processAI = true;
            player.simulate(timeDelta);
            
            ZenImgDecoder.releaseRessource();
            
            // Waves
            spawningTimer = -1;
            // With the timer at -1, the first wave entry fires after slightly more than 2000 ms.
            spawningStep = 0;
            waveStep = 0;
            endLevel = false;
            
            ImageString.useFont(FONT_STD, FONT_SPACE_WIDTH, true);
            
            phaseNext = PHASE_GAME;
        }
        else
        {
            // Reloading restores the saved level and score shown by the game menu.
            loadGame();
            ImageString.useFont(FONT_STD);
            phaseNext = PHASE_MENUMAIN;
        }
        
        stopAuxiliaryTask();
	}
	
	/**
	 * Drops each per-level reference so the next load starts empty; runLoading calls it before
	 * each level and before returning to the menu.
	 */
	private void disposeGame()
	{
        characterList = null;
        effectsList = null;
        disposeTakeables();
        ammoString = null;
        scoreNameString = null;
        scoreString = null;
        imgCharacter = dispose(imgCharacter);
        Character.ANIM_OFFSET = null;
        imgBGTiles = dispose(imgBGTiles);
        imgFlash = null;
        imgBlast = dispose(imgBlast);
	}
	
	/**
	 * Disposes each inner image array through the Image[] overload and returns null, so callers
	 * write field = dispose(field).
	 */
	private static Image[][][] dispose(Image[][][] images)
	{
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
                if(images[i] != null)
                    for(int j = 0; j < images[i].length; j++)
                        images[i][j] = dispose(images[i][j]);
        }
        return null;
	}
	
	/**
	 * Records the final score in the high score table; the returned rank, or -1, later makes that
	 * row flash on the score screen.
	 */
	private static void initGameOver()
	{
        playerScoreIndex = saveScore(score);
        textString = new ImageString[1];
        textString[0] = new ImageString(loadTxt(TEXT_LANG + arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0402_GAME_OVER, 1)[0]);
	}
	
	/**
	 * Leaving game over resets level and score and saves them, so continue then starts a new run.
	 */
	private static void disposeGameOver()
	{
        textString = dispose(textString);
        level = 0;
        score = 0;
        saveGame();
	}
	
	/**
	 * The player keeps animating behind the text; select or the right soft key shows the high
	 * scores.
	 */
	private static void runGameOver()
	{
        player.simulate(timeDelta);
        if((keyEvent & (KEY_SEL | IKEY_SOFT2)) != 0)
        {
            phaseNext = PHASE_SCORE;
        }
        flagRedrawAll = true;
	}
	
	/**
	 * Draws the player and centres the game over line on a black screen.
	 */
	private static void paintGameOver(Graphics _g)
	{
        _g.setColor(COLOR_BLACK);
        _g.fillRect(0, 0, screenWidth, screenHeight);
        player.draw(_g);
        ImageString.draw(_g, textString[0], screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
	}
    
    //Class constants
    
    // Offsets definition
    // Logo install
	private static final short LOGO_DIR_INSTALL = 0;
	/**
	 * Each directory index below is passed to loadDirImg or loadBin, paired with its entry count.
	 */
	private static final short LOGO_NB_INSTALL = 1;
    // Bin dir 1
	private static final short BIN_DIR_OFFSETS = 1;
	private static final short BIN_NB_OFFSETS = 2;
    // Font
    private static final short IMG_DIR_FONT = 2;
    private static final short IMG_NB_FONT = 3;
    // SK
	private static final short IMG_DIR_SK = 3;
	private static final short IMG_NB_SK = 4;
    // Splashscreen
    private static final short IMG_DIR_SPLASH = 4;
    private static final short IMG_NB_SPLASH = 2;

    // Character images
    private static final short IMG_DIR_CHARACTER = 5;
    /**
     * Character entries: player data and palette at 0 and 1, grunt data at 2, then one grunt
     * palette per level.
     */
    private static final short IMG_NB_CHARACTER = 13;
    private static final short IMG_DIR_DECOR = 6;
    private static final short IMG_NB_DECOR = 2;
    // Particles
    private static final short IMG_DIR_GFX = 7;
    private static final short IMG_NB_GFX = 6;
    // HUD
    private static final short IMG_DIR_HUD = 8;
    private static final short IMG_NB_HUD = 2;
    // Items
    private static final short IMG_DIR_TAKEABLE = 9;
    private static final short IMG_NB_TAKEABLE = 8;
    
    // MIDI indexes
    private static final short SND_0000_MENU_MID = 10;
    private static final short SND_0010_INFILTRATION_MID = 11;
    private static final short SND_0020_ALERTE_MUSIC_MID = 12;
    private static final short SND_0030_MISSION_FAILED_MID = 13;
    private static final short SND_0040_MISSION_COMPLETE_MID = 14;
    /**
     * Indexes 10 to 15 are directories with one sound each.
     */
    private static final short SND_0050_ODE_TO_JOY_MID = 15;
	
    // Strings
    private static final short TEXT_LANG = 16;
	/**
	 * The text file id is TEXT_LANG plus the language option, and one language is defined.
	 */
	private static final short TEXT_LANG_EN = TEXT_LANG;
	private static final short TEXT_LANG_NB = 1;
	
    /**
     * Entry indexes within a text file, passed to loadTxt.
     */
    private static final short TEXT_0000_BASETEXT_LANGUAGE = 0;
	private static final short TEXT_0001_BASETEXT_SHORTLANG = 1;
	private static final short TEXT_0002_BASETEXT_INSTALLATION = 2;
	private static final short TEXT_0003_BASETEXT_PLEASE_WAIT = 3;
	private static final short TEXT_0004_BASETEXT_SOUND_OFF = 4;
    private static final short TEXT_0005_BASETEXT_SOUND_ON = 5;
	
	private static final short TEXT_0060_MENU_MENU = 6;
	private static final short TEXT_0061_MENU_PLAY = 7;
	private static final short TEXT_0062_MENU_OPTIONS = 8;
	private static final short TEXT_0063_MENU_HELP = 9;
	private static final short TEXT_0064_MENU_QUIT = 10;

	private static final short TEXT_0065_MENU_CONTINUE = 11;
	private static final short TEXT_0066_MENU_NEW_GAME = 12;
	private static final short TEXT_0067_MENU_SOUND = 13;
    private static final short TEXT_0068_MENU_VIB = 14;
	private static final short TEXT_0069_MENU_CREDITS = 15;
	private static final short TEXT_0070_MENU_YES = 16;
	private static final short TEXT_0071_MENU_NO = 17;
	private static final short TEXT_0072_MENU_BACK = 18;
	private static final short TEXT_0073_MENU_PAUSE = 19;
	private static final short TEXT_0199_LEGAL_LINE = 20;
	private static final short TEXT_0200_ABOUT = 21;
	private static final short TEXT_0210_MENU_ABOUT = 22;
	private static final short TEXT_0301_CONFIRM_LOST_SAVE = 23;
	private static final short TEXT_0400_LOADING = 24;
	private static final short TEXT_0401_LEVEL = 25;
	private static final short TEXT_0402_GAME_OVER = 26;
	private static final short TEXT_0403_HIGH_SCORES = 27;
	private static final short TEXT_0404_LEVEL_COMPLETE = 28;
	private static final short TEXT_0405_HELP = 29;
	private static final short TEXT_0500_CREDITS = 30;
	private static final short TEXT_0600_PRESSANYKEY = 31;
    private static final short TEXT_074_MORE_GAMES = 32;
	private static final short NB_TEXT = 33;
	private static final short NB_BASETEXT = 4;
	
    
	// ID Phases
	private static final byte PHASE_INSTALL = 0;
	/**
	 * Phases below 2, install and phase 1 (which has no named constant), get the white logo screen
	 * and exit on the left soft key.
	 */
	private static final byte NB_RESERVED_PHASES = 2;
	
	// State machine phases
	private static final byte PHASE_SPLASHSCREEN = 2;
	// Menu phases
	private static final byte PHASE_MENUMAIN = 3;
	/**
	 * Phase values index SKIndex rows and, from PHASE_FIRST_MENU, menuItems and menuPhaseBack, so
	 * these numbers and the table rows must stay in step.
	 */
	private static final byte PHASE_MENUOPTIONS = 4;
	private static final byte PHASE_MENUQUIT = 5;
	private static final byte PHASE_MENUPAUSE = 6;
	private static final byte PHASE_MENUGAME = 7;
	// Game phases
    private static final byte PHASE_LOADING = 8;
	private static final byte PHASE_GAME = 9;
	static final byte PHASE_GAME_OVER= 10;
	private static final byte PHASE_SCORE = 11;
	private static final byte PHASE_HELP =12;
	private static final byte PHASE_ABOUT =13;
	private static final byte PHASE_CREDITS =14;
	// Facultative pages from menu
	private static final byte PHASE_CONFIRM = 15;
    private static final byte PHASE_GMG =16;
	
	// Phases setup
	private static final byte PHASE_FIRST_MENU = PHASE_MENUMAIN;
    
	// Soft Keys
	private static final byte SK_LEFT = 0;
	/**
	 * Column indexes in each SKIndex row.
	 */
	private static final byte SK_MIDDLE = 1;
	private static final byte SK_RIGHT = 2;
	
	// Soft keys actions indexes
	// -> SK labels array strings indexes
	protected static final byte SK_QUIT_INTRO = 0;
	protected static final byte SK_QUIT_GAME = 1;
	protected static final byte SK_BACK = 2;
	protected static final byte SK_VALID = 3;
	
	// Soft keys indexes table
	protected static final byte[][] SKIndex =
	{
		// Left Soft Key ; Middle Soft Key ; Right Soft Key
		// Phase PHASE_INSTALL
		{SK_QUIT_INTRO, -1, -1},
		// Reserved phase
		{SK_QUIT_INTRO, -1, -1},
		// Phase PHASE_SPLASHSCREEN
		{-1, -1, -1},
		// Phase PHASE_MENUMAIN
		{SK_QUIT_GAME, -1, -1},
		// Phase PHASE_MENUOPTIONS
		{SK_QUIT_GAME, -1, SK_BACK},
		// Phase PHASE_MENUQUIT
		{SK_QUIT_GAME, -1, SK_BACK},
        // Phase PHASE_MENUPAUSE
        {SK_QUIT_GAME, -1, SK_BACK},
        // Phase PHASE_MENUGAME
        {SK_QUIT_GAME, -1, SK_BACK},
        // Phase PHASE_LOADING
        {-1, -1, -1},
        // Phase PHASE_GAME
        {-1, -1, SK_BACK},
        // Phase PHASE_GAME_OVER
        {-1, -1, SK_BACK},
         // Phase PHASE_SCORE
        {-1, -1, SK_BACK},
        // Phase PHASE_HELP
        {-1, -1, SK_BACK},
        // Phase PHASE_ABOUT
        {-1, -1, SK_BACK},
        // Phase PHASE_CREDITS
        {-1, -1, SK_BACK},
        // Phase PHASE_CONFIRM
        {SK_VALID, -1, SK_QUIT_INTRO},
        // Phase PHASE_GMG
        {-1, -1, -1},
	};
	
    // Coordinates
	private static int yLogo;
	private static int yInstallBar;
	private static int xInstallBar;
	private static int wInstallBar;
	
    private static int barProgressOld;
    /**
     * Denominator of the install bar fill.
     */
    private static int barProgressTotal = 219;
	
    /**
     * Font-related constants
     */
    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_WHITE = 0xFFFFFF;
    private static final int COLOR_RED = 0xFF0000;
    private static final int COLOR_MENU_BACKGROUND1 = 0x17214B;
    private static final int COLOR_MENU_BACKGROUND2 = 0x111838;
    private static final int COLOR_MENU_BACKGROUND3 = 0x090D1E;
    private static final int COLOR_FONT = 0x96DDFF;
    private static final int FONT_STYLE = Font.STYLE_PLAIN;
    private static final int FONT_FACE  = Font.FACE_PROPORTIONAL;
    private static final int FONT_SIZE  = Font.SIZE_SMALL;
    
	// Logo install splashscreen
	private static boolean flagFirstInstall = true;
    
	// Images to display during installation
	private static Image[] imgInstall;
	
    /**
     * Splashscreen related constants
     */
	// Images
	private static Image[] imgSplash;
	// Colors
	private static final int COLOR_MENU_TITLE = 0xFFDCC2;
    private static final int COLOR_MENU_SELECTED = 0x65BAFF;
    private static final int COLOR_MENU_UNSELECTED = 0x0088E3;

	// Menus common parameters
	private static int menuSelection;
	/**
	 * menuSelection is zero-based among selectable items, excluding the title; the width includes
	 * padding.
	 */
	private static int menuWidth;
    private static int menuHeightLine;
    
    // Main menu, etc
	private static final short[][] menuItems =
	{
	//PHASE_MAINMENU
	{TEXT_0060_MENU_MENU, TEXT_0061_MENU_PLAY, TEXT_074_MORE_GAMES, TEXT_0062_MENU_OPTIONS, TEXT_0063_MENU_HELP, TEXT_0064_MENU_QUIT},
	//PHASE_MENUOPTIONS
	{TEXT_0062_MENU_OPTIONS, TEXT_0403_HIGH_SCORES, TEXT_0069_MENU_CREDITS, TEXT_0210_MENU_ABOUT},
	//PHASE_MENUQUIT
	{TEXT_0064_MENU_QUIT, TEXT_0070_MENU_YES, TEXT_0071_MENU_NO},
	//PHASE MENUPAUSE
	{TEXT_0073_MENU_PAUSE, TEXT_0072_MENU_BACK, TEXT_0060_MENU_MENU},
        //PHASE MENUGAME
        {TEXT_0061_MENU_PLAY, TEXT_0065_MENU_CONTINUE, TEXT_0066_MENU_NEW_GAME}
	};
	
	/**
	 * Row of menuPhaseBack that is rewritten with the caller each time the quit menu opens.
	 */
	private static final byte MENU_QUIT = 2;

	// Menu phases back table
	protected static final byte[] menuPhaseBack = {-1, PHASE_MENUMAIN, PHASE_MENUMAIN, PHASE_GAME, PHASE_MENUMAIN};
    
    //Variables for GMG Screen
    private static Image imgGMGScreen;
    
    
    /**
     * Link text set in the constructor; when it is null the link entry stays hidden.
     */
    private static String GMGURL;
    private static final String GMG_NO_WAP = "";
    private static final int GMG_SK_OFFSET = 1;
    
    // Menus Strings
    private static ImageString[] GMGStrings;
    private static ImageString[] menuStrings;
    
	// Random
	static Random random;
    
    
	// Timer
	private static int animationTimer;
	
    // Splashscreen times
	private static final int WB_LOGO_DISPLAY_TIME = 2000;
    /**
     * The splash leaves once the timer falls to this value after the first image.
     */
    private static final int SPLASH_SCREEN_DISPLAY_TIME = -10;
    
    /**
     * Font-related constants
     */
    // Font data
    private static Image[] imgFont;
    /**
     * Space width for the bitmap font, also passed when the game switches fonts.
     */
    private static final int FONT_SPACE_WIDTH = 6;
    private static final byte FONT_STD = 0;
    private static final byte FONT_NB = FONT_STD+1;
    private static short[][] offsetsFont;
	/**
	 * Insets of the menu background rectangles.
	 */
	private static final byte MENU_BACKGROUND_RECT_0_SIZE = 10;
    private static final byte MENU_BACKGROUND_RECT_1_SIZE = 20;
    private static final byte MENU_BACKGROUND_RECT_2_SIZE = 40;
     
    private static int currentLevel;

    //HERE BEGINS THE CODE OF THE GAME
     
    
    private static byte playerScoreIndex = -1;
    
    /**
     * HUD related constants
     */
    // Images indexes
	private static final byte HUD_AVATAR_INDEX = 0;
	/**
	 * imgHUD entries: avatar at 0, ammo icon at 1.
	 */
	private static final byte HUD_AMMO_INDEX = 1;
	
    // Image data
    private static Image[] imgHUD;
    
    /**
     * Items/Takeables related constants
     */
    // Images
    private static Image[] imgTakeables;


    /**
     * Flash GFX related constants
     */
    // Images indexes
	private static final byte GFX_FLASH_INDEX = 0;
	/**
	 * Effect images sit in order in the effects directory: the flash at 0 and five blast frames at
	 * 1 to 5.
	 */
	private static final byte GFX_FLASH_NB = 1;
	private static final byte GFX_BLAST_INDEX = GFX_FLASH_INDEX+GFX_FLASH_NB;
	private static final byte GFX_BLAST_NB = 5;
	private static final byte GFX_HEART_INDEX = GFX_BLAST_INDEX+GFX_BLAST_NB;
	private static final byte GFX_HEART_NB = 3;
    
    // Images datas
    private static Image[] imgFlash;
	private static Image[] imgBlast;
    
    /**
     * Characters related constants
     */
    // Character image data
    private static final byte IMAGES_99_INDEX = 0;
    /**
     * Grunt data follows the player's data and palette entries.
     */
    private static final byte IMAGES_GRUNT_INDEX = IMAGES_99_INDEX+2;
    
    // Character Images
    static Image[][][] imgCharacter;
    
    // Tiles textures
    private static Image[] imgBGTiles;
    
    // Other constants
    static final byte X = 0;
    static final byte Y = 1;
    
    // Mirroring types
    static final byte NO_MIRROR = 0;
    /**
     * Second index of each character image array, for the mirrored frames.
     */
    static final byte HORIZONTAL_MIRROR = 1;
    static final byte NB_MIRROR_TYPES = 2;
    
    // Precision for simulation (game coordinates)
    static final int VIRG = 8;
    
    // Max values for healt / ammo
    static final byte FULL_HEALTH = 40;
    /**
     * Health is capped at 40 and ammo at 99; a level starts with 12 ammo.
     */
    static final byte FULL_AMMO = 99;
    static final byte STARTING_AMMO = 12;
    
    // Player
    static Character player;
    
    // Player ammo
    static byte ammo
    ;
    
    // Player score
    static int score;
    
    
    /**
     * Calls saveScore(-1) to read the table and build its strings. Stored scores are at least 0,
     * so -1 never enters it and the rank stays whatever initGameOver set. The left column reads
     * the title, then 1., 2. and 3. on separate lines.
     */
    private static void initScore()
    {
        saveScore(-1);
        // Initialize timer for the flashing score
        animationTimer = 0;
        
        String str = loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0403_HIGH_SCORES, 1)[0] + '\n';
        for(int i = 1; i <= HIGH_SCORES_NB; i++)
        {
        	str += Integer.toString(i) + '.' + '\n';
        }
        textString = ImageString.splitInLines(str, screenWidth);
    }
    
    /**
     * Clears the flashing rank so a later visit from the options menu shows no flash.
     */
    private static void disposeScore()
    {
    	playerScoreIndex = -1;
    	highScoreStrings = dispose(highScoreStrings);
    	textString = dispose( textString );
    }
    
    /**
     * The flash timer wraps every 1000 ms. With loadGame set, select or the right soft key clears
     * it and goes through loading, which reloads the save and shows the main menu; otherwise the
     * right soft key returns to options.
     */
    private static void runScore()
    {
        // Update timer -> values oscillate between 0 and SCORE_FLASHING_TOTAL_TIME
        animationTimer+= timeDelta;
        animationTimer %= SCORE_FLASHING_TOTAL_TIME;
        
        if(loadGame)
        {
            if ((keyEvent & (KEY_SEL | IKEY_SOFT2)) != 0)
            {
                loadGame = false;
            	phaseNext = PHASE_LOADING;
            }
        }
        else
        {
            if ((keyEvent & IKEY_SOFT2) != 0)
            {
                phaseNext = PHASE_MENUOPTIONS;
            }
        }
        flagRedrawAll = true;
    }
    
    /**
     * The title sits one text height from the top, and the three rows are centred in the rest.
     * Labels start 27 px left of centre and scores end 27 px right of it; the player's row blinks
     * with the timer.
     */
    private static void paintScore(Graphics _g)
    {
        _g.setColor(COLOR_BLACK);
        _g.fillRect(0 ,0 , screenWidth, screenHeight);
        
        
    	// Draw text, centering it vertically
        int x = screenWidth>>1;
        int y = ImageString.getHeight();
        ImageString.draw(_g, textString[0], x, y, Graphics.HCENTER | Graphics.VCENTER);
        
        y += ImageString.getHeight()>>1;//Divide by 2
        
        // Centres the three rows in the space left below the title.
        y += ((screenHeight - y - HIGH_SCORES_NB * ImageString.getHeight()) >> 1);
        
        int score_Half_Width = 27;
        
        for(int i = 0; i < HIGH_SCORES_NB; i++)
        {
        	ImageString.draw(_g, textString[i + 1], x - score_Half_Width, y, Graphics.VCENTER | Graphics.LEFT);
        	
        	// Check blicking condition
        	if( i != playerScoreIndex || animationTimer < SCORE_FLASHING_TIME)
                ImageString.draw(_g, highScoreStrings[i], x + score_Half_Width, y, Graphics.VCENTER | Graphics.RIGHT);
        	
            y += ImageString.getHeight();
        }
    }

    /**
     * Waves constants
     */
    private static final byte[][] ENEMY_WAVES = {
                                            {4, 0, 0, 4},
                                            {2, 0, 0, 2},
                                            {4, 0, 8, 0, 4, 0, 8},
                                            {2, 0, 1, 0, 2, 0, 1},
                                            {12, 0, 0, 3, 0, 0, 12, 0, 0, 3},
                                            {5, 0, 5, 0, 10, 0, 10},
                                            {15, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 1, 1},
                                            {3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 12, 12},
                                            {4, 0, 8, 0, 1, 0, 2, 0, 8, 1, 4, 2},
                                            {10, 0, 5, 0, 10, 0, 5},
                                            };
    /**
     * Each ENEMY_WAVES row is one wave of a level, and all ten are played in order. Each entry is
     * a spawn code of the bit flags defined below, where 0 spawns nothing. The first entry fires
     * after WAVE_PAUSE_PERIOD and the rest one SPAWNING_PERIOD apart: {4, 0, 0, 4} puts an enemy
     * at the right end of the first plane at 2 s and another at 5 s.
     */
    private static final int WAVE_PAUSE_PERIOD = 2000;
    private static final int SPAWNING_PERIOD = 1000;
    
    /**
     * Time since the last spawn, next entry of the current wave, current wave and the level-won
     * flag; runLoading resets all four.
     */
    private static int spawningTimer;
    private static int spawningStep;
    private static byte waveStep;
    private static boolean endLevel;
    
    /**
     * Save record: one level byte followed by four score bytes.
     */
    private static final int SAVE_SIZE = 5;
    private static final String SAVE_RECORD_STORE = "Savegame";
    private static ImageString[] pressAnyKey;
    
    
    /**
     * The press-any-key text shows for 1500 ms of each 2000 ms cycle.
     */
    private static final int BLICKING_TIME = 1500;
    private static final int BLICKING_TIME_TOTAL = 2000;
    
    /**
     * Advances play by timeDelta. Until the level is won, it spawns wave entries, starts the next
     * wave once only the player is left, applies player input, simulates characters, and removes
     * dead ones with a chance of a drop. After the win only the player animates. Particles, depth
     * sorting and the HUD numbers are updated in both cases.
     */
    private static void runGame()
    {
    	if(endLevel)
    	{
            // Update timer -> values oscillate between 0 and BLICKING_TIME_TOTAL
            animationTimer+= timeDelta;
            animationTimer %= BLICKING_TIME_TOTAL;
            
    		player.simulate(timeDelta);
    		
    		// After the win animation reaches a wait point, any key loads the next level.
    		if(player.checkForWait() != -1 && keyEvent != 0)
    		{
    			loadGame = true;
    			phaseNext = PHASE_LOADING;
    		}
    	}
    	else
    	{
	    	// Check if need to spawn new enemy
	    	if(spawningStep < ENEMY_WAVES[waveStep].length)
	    	{
	    		// The spawn timer runs only while entries remain; afterwards the wave waits for
	    		// the list to empty.
	    		spawningTimer += timeDelta;
	    		if((spawningStep == 0 && spawningTimer >= WAVE_PAUSE_PERIOD)
	    		|| (spawningStep > 0 && spawningTimer >= SPAWNING_PERIOD))
	    		{
	    			spawnWaveStep(ENEMY_WAVES[waveStep][spawningStep++]);
	    			spawningTimer = 0;
	    		}
	    	}
	    	else if(characterList.size() == 1)// Only the player is left, all the enemies of the wave are dead
	    	{
	    		// Load next wave
	    		if(++waveStep == ENEMY_WAVES.length)// If there is no more wave, then player won
	    		{
	        		player.setAnim(Character.ANIM_KISS, true, true);
                    endLevel = true;
                    ++level;
                    if( level == LEVEL_MAX)// All levels are completed
                    {
                    	phaseNext = PHASE_GAME_OVER;
                    }
                    else
                    {
                    	// Prepare string to display
                        textString = ImageString.splitInLines(loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0404_LEVEL_COMPLETE, 1)[0], screenWidth);
            			pressAnyKey = ImageString.splitInLines(loadTxt( TEXT_LANG+ arrayGameOptions[GAMEOPTIONS_LANG], TEXT_0600_PRESSANYKEY, 1)[0], screenWidth);
                		
                		// Initialize timer for "PRESS ANY KEY"
                		animationTimer = 0;
                    }
	    		}
	    		else// If not, prepare next wave
	    		{
		    		// The next wave restarts at entry 0 with its 2000 ms pause.
		    		spawningTimer = 0;
		    		spawningStep = 0;
	    		}
	    	}
	    	
	        // Global commands
	    	controlPlayer();
	    	// Any bit of IKEY_SOFT opens the pause menu.
	    	if((keyEvent&IKEY_SOFT) != 0)
	    	{
	    		phaseNext = PHASE_MENUPAUSE;
	    	}
	    	
	    	// Main loop to update all characters
	        for(int i = 0; i < characterList.size(); i++)
	        {
	        	Character character = getCharacter(characterList, i);
	        	character.simulate(timeDelta);
	
	            // A dead character is removed only once its animation reaches a wait point, so the
	            // death animation finishes. The i-- keeps the loop from skipping the next
	            // character.
	            if(character.health == 0 && character.checkForWait()!=-1)// If this character is dead
	            {
	            	// Remove it from characters vector
	            	characterList.removeElementAt(i--);
	            	// Check if it's time to drop an item
	                dropRandomItem(character.tile, character.plane);
	            }
	        }
	        // Update items
	        updateTakeables();
    	}
        
        // Run particles
        for(int i = 0; i < effectsList.size(); i++)
        {
            Particle particle = getParticle(effectsList, i);
            particle.simulate(timeDelta);
            
            if(!particle.isAlive)
            	effectsList.removeElementAt(i--);
        }
        
        // Sorted each step by plane so paintGame draws plane 0 first.
        sortBuffer(characterList);
        
        // Update numbers for ammo and score drawing
        displayIntegerInImageString(ammoString, ammo);
        displayIntegerInImageString(scoreString, score);
    }
    
    /**
     * Writes value's decimal digits from right to left into every slot, zero-padded. Digits that
     * do not fit are dropped: 1234 in 7 slots gives 0001234, and 123 in 2 slots gives 23.
     */
    private static void displayIntegerInImageString(ImageString string,int value)
    {
        for(byte char_Index = (byte) ( string.length() - 1 ); char_Index >= 0; char_Index--)
        {
            string.setCharAt(char_Index , (char) ('0' + value % 10));
            value /= 10;
        }
    }
    
    /**
     * Layers from back to front: tiles, items, characters in plane order, particles, the
     * end-of-level text, then the HUD on top.
     */
    private static void paintGame(Graphics g)
    {
        g.setColor(COLOR_BLACK);
        g.fillRect(0 ,0 , screenWidth, screenHeight);
        
        drawBackground(g);
        
        drawTakeables(g);
        
        // Draw characters
        for(int i = 0; i < characterList.size(); i++)
        {
            getCharacter(characterList, i).draw(g);
        }
        
        // Draw effects
        for(int i = 0; i < effectsList.size(); i++)
        {
            getParticle(effectsList, i).draw(g);
        }
        
        
        // Draw end of level string
        if(endLevel && textString != null)
        {
            int x = screenWidth>>1;
            int y = screenHeight - (textString.length * ImageString.getHeight() )>>1;
            
            // Display end level texts
            for(int i = 0; i < textString.length; i++)
            {
                ImageString.draw(g, textString[i], x, y, Graphics.TOP | Graphics.HCENTER);
                y += ImageString.getHeight();
            }
            
			// Display "press any key" text, blinking
            if(pressAnyKey != null && animationTimer <= BLICKING_TIME)
            {
	            // The prompt's last line ends one text height above the bottom edge.
	            y = screenHeight - ( ImageString.getHeight() ) * ( pressAnyKey.length + 1 );
	            for(int i = 0; i < pressAnyKey.length; i++)
	            {
	                ImageString.draw(g, pressAnyKey[i], x, y, Graphics.TOP | Graphics.HCENTER);
	                y += ImageString.getHeight();
	            }
            }
        }
        
        drawHUD(g);
    }
    
    /**
     * The avatar sits at the top left with the life bar to its right. The score label sits under
     * the bar with its digits right-aligned to the margin, and the ammo icon sits at the bottom
     * left with its digits centred on the icon's height.
     */
    private static void drawHUD(Graphics g)
    {
        // Avatar and life bar
        g.drawImage(imgHUD[HUD_AVATAR_INDEX], HUD_LEFT_OFFSET_X, HUD_TOP_OFFSET_Y, 0);
        int x = HUD_LEFT_OFFSET_X + imgHUD[HUD_AVATAR_INDEX].getWidth() + HUD_AVATAR_PAD_X;
        drawLifeBar(g, x, HUD_TOP_OFFSET_Y);
        
        // Score
        int y = HUD_TOP_OFFSET_Y + LIFE_BAR_HEIGHT + HUD_SCORE_PAD_Y;
        ImageString.draw(g, scoreNameString, x, y, Graphics.TOP | Graphics.LEFT);
        x = screenWidth - HUD_RIGHT_OFFSET_X;
        ImageString.draw(g, scoreString, x, y, Graphics.TOP | Graphics.RIGHT);
        
        // Ammo
        x = HUD_LEFT_OFFSET_X;
        y = screenHeight - HUD_BOTTOM_OFFSET_Y;
        g.drawImage(imgHUD[HUD_AMMO_INDEX], x, y, Graphics.BOTTOM | Graphics.LEFT);
        x += imgHUD[HUD_AMMO_INDEX].getWidth() + HUD_AMMO_PAD_X;
        ImageString.draw(g, ammoString, x, y - (imgHUD[HUD_AMMO_INDEX].getHeight()>>1), Graphics.VCENTER | Graphics.LEFT);
    }
    
    /**
     * The bar stretches from x to the right margin.
     */
    private static void drawLifeBar(Graphics g, int x, int y)
    {
        int width = screenWidth - x - HUD_RIGHT_OFFSET_X;
        
        g.setColor(COLOR_LIFE_BAR_BACKGROUND);
        g.fillRect(x, y, width, LIFE_BAR_HEIGHT);
        
        // Fill scales with health out of 40: a 100 px bar at 30 health fills 75 px.
        int life_Width = width * player.health / FULL_HEALTH;
        g.setColor(COLOR_LIFE_BAR_TOP);
        g.fillRect(x, y + LIFE_BAR_COMPONENT_HEIGHT, life_Width, LIFE_BAR_COMPONENT_HEIGHT);
        g.setColor(COLOR_LIFE_BAR_BOTTOM);
        g.fillRect(x, y + (LIFE_BAR_COMPONENT_HEIGHT<<1), life_Width, LIFE_BAR_COMPONENT_HEIGHT);
        
        g.setColor(COLOR_LIFE_BAR_BORDER);
        g.drawRect(x, y, width - 1, LIFE_BAR_HEIGHT - 1);
    }
	
    /**
     * HUD related constants
     */
    // Borders
	private static final byte HUD_TOP_OFFSET_Y = 1;
	/**
	 * HUD margins from the screen edges, in pixels.
	 */
	private static final byte HUD_BOTTOM_OFFSET_Y = 1;
	private static final byte HUD_LEFT_OFFSET_X = 1;
	private static final byte HUD_RIGHT_OFFSET_X = 2;
    // Padding
    private static final byte HUD_AVATAR_PAD_X = 2;
    private static final byte HUD_SCORE_PAD_Y = 1;
    private static final byte HUD_AMMO_PAD_X = 1;
    
    // Score size
    private static final byte SCORE_DIGIT_NB = 7;
    /**
     * Digit slots for score and ammo; larger values lose their high digits.
     */
    private static final byte AMMO_DIGIT_NB = 2;
    
    // Score strings
    private static ImageString scoreNameString;
    private static ImageString scoreString;
    // Ammo
    private static ImageString ammoString;
    
	// Life bar
	private static final int LIFE_BAR_HEIGHT = 4;
	private static final int LIFE_BAR_COMPONENT_HEIGHT = 1;
	private static final int COLOR_LIFE_BAR_BORDER = 0x006FA9;
	private static final int COLOR_LIFE_BAR_TOP = 0x77EB9A;
	private static final int COLOR_LIFE_BAR_BOTTOM = 0x00AD3D;
	private static final int COLOR_LIFE_BAR_BACKGROUND = 0x000000;
    

    /**
     * Wave spawn codes
     */
    private static final byte NONE = 0;
    /**
     * Bit flags read by spawnWaveStep: 1 and 2 spawn at tile 0 on the first and second action
     * planes, 4 and 8 at the last tile. Combined codes such as 12 set two flags at once.
     */
    private static final byte L1_L = 1;
    private static final byte L2_L = 2;
    
    private static final byte L1_R = 4;
    private static final byte L2_R = 8;
    private static final byte L3_R = 12;
    
    private static final byte L3_L = 3;
    
    private static final byte L1_LR = 5;
    private static final byte L2_LR = 10;
    
    /**
     * Applies one step of player input: the pending punch hit, item pickup on the current tile,
     * walking within the floor bounds, plane changes and attack.
     */
    private static void controlPlayer()
    {
        // Apply the pending hit of the player's attack on the current target
        if(player.checkForWait() == Character.ANIM_PUNCH)
        {
        	// currentCharacter is the punch target; it is applied only when the player's animation
        	// waits at the punch frame, then cleared.
        	Character moveable = currentCharacter;
        	
        	moveable.isBeingHit(sign(player.tile - moveable.tile, true), Character.HIT_TYPE_KICK, Character.getPower(player.type));
        	
        	// Create effects
        	int shotX = moveable.posX>>VIRG;
        	int shotY = getCharacterPosY(moveable.plane) - player.getHandOffsetY();
            // Each blood spot is moved by -5 to 4 px on each axis.
            shotX += Math.abs(random.nextInt()) % 10 - 5;
            shotY += Math.abs(random.nextInt()) % 10 - 5;
            displayEffect(EFFECT_IMPACT_BLOOD, shotX, shotY);
            
            currentCharacter = null;
            player.resumeAnim();
        }

        // Check item on tile
        switch(getTakeable(player.tile, player.plane))
        {
        	// Ammo adds 5 up to 99, a bomb explodes at once, a bonus adds 1000 times (level + 1),
        	// so 3000 at level 2, and life adds 5 up to 40. The slot is then cleared, even when
        	// empty.
        	case TAKEABLE_AMMO:
                ammo = (byte) Math.min(FULL_AMMO, ammo + AMMO_VALUE);
        		break;
        	case TAKEABLE_BOMB:
        		explosion(player.tile, player.plane);
        		break;
        	case TAKEABLE_BONUS:
        		score += (BONUS_VALUE * (1 + level));
        		break;
        	case TAKEABLE_LIFE:
                player.health = (byte) Math.min(FULL_HEALTH, player.health + LIFE_VALUE);
        		break;
    	    default: break;
        }
		//Clear item slot, after player collected it
        setTakeable(TAKEABLE_NONE, player.tile, player.plane);
		
        // Horizontal movement
		if((key&KEY_RIGHT) != 0 && (player.posX>>VIRG) < screenWidth - BORDER_COLLISION_OFFSET + ( (floorWidth - screenWidth)>>1) )
            player.move(1, true);
        // Walking keeps the player 10 px inside the floor as centred on screen. On a 176 px screen
        // (160 - 176) >> 1 is -8, so x stays between 2 and 158 in pixels; positions are in 1/256
        // px, hence the >> VIRG.
        if((key&KEY_LEFT) != 0 && (player.posX>>VIRG) > ((floorWidth - screenWidth)>>1) + BORDER_COLLISION_OFFSET)
            player.move(-1, true);
       

        // Vertical movement -> Changing plane with UP/DOWN
        if((keyEvent&KEY_UP) != 0 && player.plane == FIRST_ACTION_PLANE)
            player.changePlane(-1);
        // Up moves from plane 1 to plane 0 and down back to 1; these read keyEvent, while walking
        // reads key.
        if((keyEvent&KEY_DOWN) != 0 && player.plane == SECOND_ACTION_PLANE)
            player.changePlane(+1);
        
        //Attack
        if((keyEvent&KEY_SEL) != 0)
        {
            // Select triggers the player's attack.
            player.attack();
        }        
    }
    
    /**
     * Each set flag adds one enemy, so code 12 adds one on each plane at the last tile.
     */
    private static void spawnWaveStep(byte code)
    {
    	if((code&L1_L)!= 0)
    		addEnemy(0, FIRST_ACTION_PLANE);
    	if((code&L2_L) != 0)
    		addEnemy(0, SECOND_ACTION_PLANE);
    	if((code&L1_R) != 0)
    		addEnemy(length - 1, FIRST_ACTION_PLANE);
    	if((code&L2_R) != 0)
    		addEnemy(length - 1, SECOND_ACTION_PLANE);
    }
    
    /**
     * Appends a new enemy at the given tile and plane; it takes part in simulation and drawing
     * from the next loop pass.
     */
    private static void addEnemy(int tile, int plane)
    {
    	// Add a new enemy
        Character enemy = new Character(Character.TYPE_ENEMY, tile, plane);
        // Add character to the current vector
        characterList.addElement(enemy);
    }


    /**
     * Restores level and score from the save record, or 0 and 0 when there is none. Bytes 1 to 4
     * hold the score low byte first, VIRG >> 1 being 4: bytes 0x2C, 0x01, 0, 0 give 300.
     */
    private static void loadGame()
    {
    	level = 0;
    	score = 0;
        byte[] data = loadRecord(SAVE_RECORD_STORE);
       
        if(data != null)
        {
        	level = data[0];
           
            for(int i = 0; i < VIRG >> 1; i++)
                score |= ((data[1+i] & 0xFF) << (i<<3));
        }
    }
    
    /**
     * Packs level and score into SAVE_SIZE bytes in the layout loadGame reads.
     */
    private static void saveGame()
    {
        byte[] data = new byte[SAVE_SIZE];
        data[0] = level;
        
        // Score bytes are written low byte first into slots 1 to 4.
        for(int i = 0; i < VIRG >> 1; i++)
            data[1+i] = (byte)( ( score >> (i << 3) ) & 0xFF);
        
        // Repeated saving
        for(int i = 0; i < data.length; i++)
            saveRecord(SAVE_RECORD_STORE, data);
    }
    
    /**
     * The palette entry is passed to the decoder first, then the data entry.
     */
    private Image[] loadZenImage(int directory, int indexData, int indexPalette)
    {
        return ZenImgDecoder.decodeZIMG(loadBin(directory, indexPalette), loadBin(directory, indexData));
    }
    
    /**
     * Same as loadZenImage but also returns the mirrored images.
     */
    private Image[][] loadMirroredZenImage(int directory, int indexData, int indexPalette)
    {
        return ZenImgDecoder.getZIMGWithMirrors(loadBin(directory, indexPalette), loadBin(directory, indexData));
    }
    
    /**
     * Reads a count as a short, then that many x and y short pairs, returning {xs, ys}; on a read
     * error it returns null.
     */
    private short[][] loadOffsetsFile(int directory, int file_Index)
    {
        try
        {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(loadBin(directory, file_Index)));
            short nb_Offsets = data.readShort();
            short[] offX = new short[nb_Offsets];
            short[] offY = new short[nb_Offsets];
            
            for(int i = 0; i < nb_Offsets; i++)
            {
                offX[i] = data.readShort();
                offY[i] = data.readShort();
            }
            return new short[][]{offX, offY};
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Clears each slot and returns null, so callers write field = dispose(field).
     */
    private static ImageString[] dispose(ImageString[] array)
    {
        if(array != null)
        {
            for(int i = 0; i < array.length; i++)
                array[i] = null;
        }
        return null;
    }
    
    /**
     * Extracts nb bits starting at bit index: value 44 (101100), index 2, nb 3 gives 3.
     */
    static int getBits(int value, int index, int nb)
    {
        return (value >> index) & ((1 << nb) - 1);
    }
    
    /**
     * Sign of n as -1, 0 or 1; with zeroPositive, 0 counts as 1.
     */
    static byte sign(int n, boolean zeroPositive)
    {
        if(n == 0 && !zeroPositive)
            return 0;
        return n >= 0 ? (byte) 1 : (byte) -1;
    }
    
    /**
     * Reads a byte as 0 to 255: -1 gives 255.
     */
    static int getUnsignedValue(byte b)
    {
        return b >= 0 ? b : 256 + b;
    }
    

    // Containers that contain all characters and all particles
    static Vector characterList; 
    /**
     * Punch target read by controlPlayer.
     */
    static Character currentCharacter;
    static Vector effectsList;
    
    /**
     * Dynamic background constants
     */
    // Tile size in pixels
    static int TILE_SIZE = 16;
	// Borders
    private static final int[] CHARACTER_OFFSET_Y = { 15, 11, 11 };
    /**
     * The background map is 8 tiles wide and 10 high.
     */
    private static final byte TILE_MAP_WIDTH = 8;
    private static final byte TILE_MAP_HEIGHT = 10;
    /**
     * At 16 px tiles the map is 128 x 160 px.
     */
    private static final int TILE_MAP_PXL_WIDTH = TILE_MAP_WIDTH * Game.TILE_SIZE;
    private static final int TILE_MAP_PXL_HEIGHT = TILE_MAP_HEIGHT * Game.TILE_SIZE;
    // Tilemap coords
    private static final byte[][] TILE_MAP = {  {0, 0, 0, 0, 0, 0, 0, 0},
    											{0, 0, 0, 0, 0, 0, 0, 0},
    											{0, 0, 0, 0, 0, 0, 0, 0},
    											{0, 0, 0, 0, 0, 0, 0, 0},
    											{2, 2, 2, 2, 2, 2, 2, 2},
    											{3, 3, 3, 3, 3, 3, 3, 3},
                                                {1, 4, 1, 4, 4, 1, 4, 1},
                                                {5, 5, 5, 5, 5, 5, 5, 5},
                                                {6, 6, 6, 6, 6, 6, 6, 6},
                                                {7, 7, 7, 7, 7, 7, 7, 7}};
    // Planes
    static final byte SECOND_ACTION_PLANE = 0;
    /**
     * Plane 0 sits higher on screen and is drawn first; the player starts on plane 1.
     */
    static final byte FIRST_ACTION_PLANE = 1;
    /**
     * Equals the 10 map rows and bounds getTileY.
     */
    static final int NB_PLANES = TILE_MAP.length;
    
    // Size of the battlefield
    static final int length = 10;
    /**
     * The floor is 10 tiles, 160 px wide.
     */
    static final int floorWidth = length * Game.TILE_SIZE;
    // Horizontal borders
    static final int BORDER_COLLISION_OFFSET = 10;
    // Drawn coordinates
    private static int floorOffsetX;
    
    // Background
    private static int bgTileStartX;
    private static int bgTileStartY;
    private static int bgDrawX;
    private static int bgDrawY;

	
    /**
     * Items/Takeables related constants
     */
    // Timers
    private static final int TAKEABLE_BOMB_TIME = 5000;
    /**
     * A bomb explodes after 5 s; other items vanish after 10 s.
     */
    private static final int TAKEABLE_DESPAWN_TIME = 10000;
    // Scores
    static final int SCORE_VALUE_SHOOT = 50;
    static final int SCORE_VALUE_KICK = 100;
    // Other constants
    private static final byte AMMO_VALUE = 5;
    private static final byte LIFE_VALUE = 5;
    private static final int BONUS_VALUE = 1000;
    private static final byte BOMB_RANGE = 1;
    private static final byte BOMB_POWER = 3;
    // Counters for takeables
    private static final int TAKEABLE_ANIM_TIMER = 900;
    private static final int TAKEABLE_ANIM_TIMER_TOTAL = 1000;
    // Takeables infos
    static final byte TAKEABLE_NONE = 0;
	/**
	 * Item types 1 to 4 in the order of their images; TAKEABLE_NB, 5, is the range of the random
	 * pick in dropRandomItem.
	 */
	static final byte TAKEABLE_AMMO = TAKEABLE_NONE + 1;
	static final byte TAKEABLE_BOMB = TAKEABLE_AMMO + 1;
    static final byte TAKEABLE_BONUS = TAKEABLE_BOMB + 1;
    static final byte TAKEABLE_LIFE = TAKEABLE_BONUS + 1;
    static final byte TAKEABLE_NB = TAKEABLE_LIFE + 1;
    // Timers
    static byte[][] takeables;
    /**
     * Per plane and tile, 2 rows of 10 once initTakeables runs; the time resets whenever the slot
     * is set.
     */
    static int[][] takeablesAnimTimes;
   
    // Chances to drop an item, based on probabilities (in percentage)
    private static final int CHANCE_MAX = 100;
    private static final int CHANCE_BOMB = 10;// 10% plus level
    private static final int CHANCE_NOTHING = 5;// 5%
    /**
     * At or below these ammo or health levels, non-bomb drops become ammo first, then life.
     */
    private static final int DANGER_AMMO = 12;
    private static final int DANGER_HEALTH = 8;
    
    // Highscores
	private static final int HIGH_SCORES_NB = 3;
	/**
	 * Score texts built by saveScore, drawn by paintScore.
	 */
	private static ImageString[] highScoreStrings;
    
	/**
	 * Record store name of the high score table.
	 */
	private static final String SCORE_RECORD_STORE = "Score";

    /**
     * Effects related constants
     */
    // Effects ID
    static final byte EFFECT_FLASH = 0;
    /**
     * Effect ids handled by displayEffect.
     */
    static final byte EFFECT_BLAST = EFFECT_FLASH + 1;
    static final byte EFFECT_IMPACT_BLOOD = EFFECT_BLAST + 1;
    // Death times
    private static final int FLASH_DEATH_TIME = 100;
    /**
     * Lifetimes of the flash and blast particles.
     */
    private static final int BLAST_DEATH_TIME = 500;

    
    
    /**
     * Characters management
     */
    static Character getCharacter(Vector vector, int type, int AI, int tile, int plane, int deltaLeft, int deltaRight, Character skip)
    {
        // Returns the first character in vector order that is alive, not skip, on the plane and
        // within tile - deltaLeft to tile + deltaRight, with matching type and AI type, where -1
        // matches any; null when none fits.
        Character obj = null;
        
        for(int i = 0; i < vector.size(); i++)
        {
            obj = getCharacter(vector, i);
            
            if( obj != skip
             && ( obj.type == type || type == -1 )
             && ( Character.AI_TYPE[obj.type] == AI || AI == -1 )
             && obj.tile >= tile - deltaLeft && obj.tile <= tile + deltaRight
             && obj.plane == plane
             && obj.health > 0 )
            {
                return obj;
            }
        }
        
        return null;
    }

    /**
     * Casts the vector element; the vectors here hold only Character or only Particle objects.
     */
    static Character getCharacter(Vector vector, int i)
    {
        return (Character)vector.elementAt(i);
    }
    
    static Particle getParticle(Vector vector, int i)
    {
    	return (Particle)vector.elementAt(i);
    }


    /**
     * Background management (characters and decor)
     */

    private static void drawBackground(Graphics g)
    {
        // Rows run from the first visible map row to the bottom of the map, and columns run until
        // the screen's right edge or the map's last column.
        for(int iy = bgTileStartY, y = bgDrawY; iy < TILE_MAP.length; iy++, y += TILE_SIZE)
            for(int ix = bgTileStartX, x = bgDrawX; x < screenWidth && ix < TILE_MAP[iy].length; ix++, x += TILE_SIZE)
            {
            	// Tile values pick images in imgBGTiles; cells that fall off a narrow or short
            	// screen are skipped by starting at bgTileStartX and bgTileStartY.
            	g.drawImage(imgBGTiles[TILE_MAP[iy][ix]], x, y, 0);
            }
    }
    
    /**
     * Offsets index plane + 1, so plane 0 gives 0 + 11 = 11, plane 1 gives 16 + 11 = 27, and plane
     * -1 gives -1.
     */
    static int getCharacterPosY(int plane)
    {
        return (plane * TILE_SIZE) + CHARACTER_OFFSET_Y[plane+1];
    }
    
    // get Tile coordinates from objets coordinates
    static int getTileX(int x)
    {
        // Clamps to tiles 0 to 9, so positions off either end map to the edge tile.
        return (Math.max(0, Math.min(length - 1, x / Game.TILE_SIZE)));
    }
    
    static int getTileY(int y)
    {
        // Clamps to rows 0 to 9.
        return (Math.max(0, Math.min(NB_PLANES - 1, y / Game.TILE_SIZE)));
    }
    
    // get objets coordinates from Tile coordinates
    static int getXPosInTile(int tile, int x)
    {
        // Offset of x inside its tile: x 37 in tile 2 gives 5.
        return x - (tile * TILE_SIZE);
    }
    
    // get coordinates for drawing the player
    static int getScreenX(int posX)
    {
        // Shifts game x to screen x by the floor offset set in runLoading.
        return posX  + floorOffsetX;
    }

    static int getScreenY(int posY)
    {
        // Floor rows start 32 px above the screen bottom.
        return (screenHeight - (TILE_SIZE<<1)) + posY;
    }

    /**
     * Sort the buffer wish contain the objet in relative depth
     * @param buffer : Vector sorted in place by plane
     */
    static void sortBuffer(Vector buffer)
    {
        // Selection sort ascending by plane: each pass swaps the lowest remaining plane into
        // place. Swapping can change the order of characters on the same plane.
        int i = 0, j, min, buf_index;
        Character first_Char;
        
        for(i = 0; i < buffer.size() -1; i++)
        {
            min = getCharacter(buffer, i).plane;
            buf_index = i;
            
            for(j = i+1; j < buffer.size(); j++)
            {
                if(getCharacter(buffer, j).plane <min)
                {
                    min = getCharacter(buffer, j).plane;
                    buf_index = j;
                }
            }
            
            if(buf_index != i)
            {
                first_Char = getCharacter(buffer, i);
                buffer.setElementAt(getCharacter(buffer, buf_index), i);
                buffer.setElementAt(first_Char, buf_index);
            }
        }
    }


    /**
     * Items functions
     */
    private static void initTakeables()
    {
    	// Two planes of 10 tiles, all empty with zero timers.
    	takeables = new byte[2][length];
        takeablesAnimTimes = new int[2][length];
    }
    
    private static void disposeTakeables()
    {
    	takeables = null;
        takeablesAnimTimes = null;
    }
   
    /**
     * Advances the timer of each occupied slot. A bomb explodes after 5 s; any other item is
     * cleared after 10 s.
     */
    private static void updateTakeables()
    {
        for(int y = 0; y < takeablesAnimTimes.length; y++)
            for(int x = 0; x < takeablesAnimTimes[y].length; x++)
                if(takeables[y][x] != TAKEABLE_NONE)
                {
                    //Animation Timer increase
                    takeablesAnimTimes[y][x] += timeDelta;
                    
                    //Rule for bonus disapear
                    if(takeables[y][x] == TAKEABLE_BOMB)
                    {
                        // Passes the column as the tile and the row as the plane.
                        if(takeablesAnimTimes[y][x] >= TAKEABLE_BOMB_TIME)
                            explosion(x, y);
                    }
                    else if(takeablesAnimTimes[y][x] >= TAKEABLE_DESPAWN_TIME)
                    {
                        setTakeable(TAKEABLE_NONE, x, y);
                    }
                }
    }
    
    private static void drawTakeables(Graphics g)
    {
		 // Draw items
        for(int y = 0, draw_Y = screenHeight - (TILE_SIZE<<1) + (TILE_SIZE>>1); y < takeables.length; y++, draw_Y += TILE_SIZE)
        	for(int x = 0, draw_X = getScreenX(TILE_SIZE>>1); x < takeables[y].length; x++, draw_X += TILE_SIZE)
        	{
        		if(takeables[y][x] != TAKEABLE_NONE)// If the current tile is occupied draw an items
                {
        			// Two frames per type in type order, so ammo uses images 0 and 1 and life 6
        			// and 7. The second frame shows for the last 100 ms of each 1000 ms.
        			Image img = imgTakeables[ (takeables[y][x] - 1 << 1) + ((takeablesAnimTimes[y][x] % TAKEABLE_ANIM_TIMER_TOTAL) >= TAKEABLE_ANIM_TIMER? 1 : 0)];
                    g.drawImage(img, draw_X, draw_Y, Graphics.VCENTER | Graphics.HCENTER);
                }
        	}
    }
    
    static byte getTakeable(int tile, int plane)
    {
        return takeables[plane][tile];
    }
    
    /**
     * Setting a slot restarts its timer.
     */
    static void setTakeable(byte type, int tile, int plane)
    {
        takeables[plane][tile] = type;
        takeablesAnimTimes[plane][tile] = 0;
    }
    
    /**
     * Hurts the player when within one tile and one plane of the bomb, adds a blast particle, and
     * clears the slot.
     */
    private static void explosion(int tile, int plane)
    {
    	//If the player is around the bomb
    	if(Math.abs(player.tile - tile) <= BOMB_RANGE && Math.abs(player.plane - plane) <= BOMB_RANGE)
    	{
    		// Pushes the player away from the bomb: -1 when left of it, 1 otherwise.
    		player.isBeingHit(player.tile - tile < 0 ? -1 : 1, Character.HIT_TYPE_EXPLOSITION, BOMB_POWER);
    	}
    	
    	
		// Blast at the tile centre in game pixels; displayEffect converts it to fixed point.
		int pos_X = tile * TILE_SIZE + (TILE_SIZE>>1);
		int pos_Y = (TILE_SIZE >>1) + plane * TILE_SIZE;
		
    	displayEffect(EFFECT_BLAST, pos_X, pos_Y);
    	
    	// Destroy item
    	setTakeable(TAKEABLE_NONE, tile, plane);
    }
    
    /**
     * Runs only on an empty slot. The roll picks a bomb, nothing, or a helpful item.
     */
    private static void dropRandomItem(int tile, int plane)
    {
        if(takeables[plane][tile] == TAKEABLE_NONE)// If there's no object on the tile
    	{
            // Roll from 0 to 99.
            byte rand = (byte) (Math.abs(random.nextInt()) % CHANCE_MAX);
            
            // Worked at level 2: rolls 0 to 11 give a bomb and 12 to 17 nothing. Higher rolls give
            // ammo at 12 or less, else life at 8 health or less, else a random item.
            if(rand <= CHANCE_BOMB + level + CHANCE_NOTHING)// Item drop probability base on level
	    	{
	    		if(rand < CHANCE_BOMB + level)// Item drop probability base on level
	    			rand = TAKEABLE_BOMB;
	    		else
	    			rand = TAKEABLE_NONE;
	    	}
	    	else if(ammo <= DANGER_AMMO)
	    		rand = TAKEABLE_AMMO;
	    	else if(player.health <= DANGER_HEALTH)
	    		rand = TAKEABLE_LIFE;
	    	else
	    	{
	        	// Rolls 0 to 4; none and bomb become bonus, so bonus comes 3 times in 5, ammo and
	        	// life once each.
	        	rand = (byte) (Math.abs(random.nextInt()) % TAKEABLE_NB);
	        	
	            if(rand == TAKEABLE_BOMB || rand == TAKEABLE_NONE)
	                rand = TAKEABLE_BONUS;
	    	}
	        
	    	setTakeable(rand, tile, plane);
    	}
    }

    
    /**
     * High scores management
     */
	private static byte saveScore(int score)
	{
		// Inserts score into the three-entry table, saves it, rebuilds highScoreStrings and
		// returns the rank, or -1 when not inserted.
		byte insertion_Index = -1;
		int[] high_Scores = new int[HIGH_SCORES_NB];
		try
		{
			byte[] saved_Scores = loadRecord(SCORE_RECORD_STORE);
			if(saved_Scores != null)
			{
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(saved_Scores));
				
				// The record holds three ints in rank order; with no record the table is all
				// zeros.
				for(int i = 0; i < high_Scores.length; i++)
					high_Scores[i] = data.readInt();
				
				data.close();
			}

        	int value_To_Insert = score;
        	int temp;
	        
	        // Each slot the carried value beats takes it, and the displaced value moves on down.
	        // {500, 300, 100} with 400 gives {500, 400, 300} and rank 1; a tie stays below.
	        for(byte i = 0; i < high_Scores.length; i++)
			{
				if(value_To_Insert > high_Scores[i] )
		        {
	                if(insertion_Index < 0)
	                	insertion_Index = i;
	                
	                temp = high_Scores[i];
	                high_Scores[i] = value_To_Insert;
	                value_To_Insert = temp;
		        }
			}
        
			ByteArrayOutputStream score_Data = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(score_Data);
			
			for(int i = 0; i < high_Scores.length; i++)
				data.writeInt(high_Scores[i]);
			
			// Save data
			saveRecord(SCORE_RECORD_STORE, score_Data.toByteArray());
			
			// Update Strings
			highScoreStrings = new ImageString[HIGH_SCORES_NB];
			// One string per rank, used by paintScore.
			for(int i = 0; i < HIGH_SCORES_NB; i++)
				highScoreStrings[i] = new ImageString(Integer.toString( high_Scores[i] ));
		}
		catch(IOException e)
		{
			// On a read or write error, the rank found so far is returned and the strings may be
			// left unchanged.
			e.printStackTrace();
		}

		return insertion_Index;
	}
    
    /**
     * Effects
     */
    static void displayEffect(byte type, int pos_X, int pos_Y)
    {
        // Turns pixel coordinates into 1/256 px fixed point.
        pos_X <<= VIRG;
        pos_Y <<= VIRG;
		
        switch(type)
        {
        	case EFFECT_FLASH:
        		effectsList.addElement(new Particle(pos_X, pos_Y, 0, 0, FLASH_DEATH_TIME, imgFlash));
        		break;
        	case EFFECT_BLAST:
        		effectsList.addElement(new Particle(pos_X, pos_Y, 0, 0, BLAST_DEATH_TIME, imgBlast));
        		break;
            case EFFECT_IMPACT_BLOOD:

                int color;
                // Eight particles share the hit point, each with random speeds from -80 to 79 px
                // scaled to fixed point and a life of 200 to 299.
                for(int i = 0; i < 8; i++)// Put 8 particles of blood
                {
                    // Create a darker blood tends
                    color = Math.abs(random.nextInt()) % 68;
                    // Gray shades: a value c from 0 to 67 in each channel plus 0x44 gives 0x444444
                    // to 0x878787.
                    color = (color << 16) + (color << 8) + color + 0x444444;
                    // Adding particles
                    effectsList.addElement(new Particle(pos_X, pos_Y, (Math.abs(random.nextInt() )% 160 - 80 ) << VIRG, (Math.abs(random.nextInt() )% 160 - 80 ) << VIRG, 200 + Math.abs(random.nextInt()) % 100, color, 2));
                }
                break;
        }
    }

	
	// MENU CONSTANTS
	private static final int HELP_LAYOUT_Y = 10;
	/**
	 * Side of the loading check boxes; HELP_LAYOUT_Y is the top and bottom margin of the text
	 * pages.
	 */
	private static final byte CHECK_BOX_SIZE = 8;
}
