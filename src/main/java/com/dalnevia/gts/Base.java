/*
 * Provides the shared canvas runtime for the game: a thread started in the constructor drives
 * phase changes, per-frame logic and repaints through the abstract callbacks, and static helpers
 * cover key masks, resource loading, sound, vibration, text wrapping and saved options. Key events
 * are folded into the long bit masks key and keyEvent, which subclasses read. Resources are
 * addressed by base-36 directory and file indices under the JAR root, and each load bumps a
 * progress counter that can trigger repaints during a loading task. A subclass requests a new
 * phase by writing phaseNext; run() then calls callBackClose and callBackInit and switches
 * phaseCurrent before the next callBackRun. Painting is serialized through paintCount so the loop
 * does not start a new frame while a repaint is still pending, and the static helpers reach the
 * canvas through the single instance kept in base.
 */
package com.dalnevia.gts;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class Base extends Canvas implements Runnable
{
	//SoftKey value
	private static int softKeyLeft = -6;
	/**
	 * Raw negative key codes checked in keyPressed before game-action mapping; a match sets
	 * IKEY_SOFT1 or IKEY_SOFT2 directly instead of shifting by the code.
	 */
	private static int softKeyRight = -7;

	//Transformation
	protected static final int TRANS_NONE			= 0;
	/**
	 * Numbered like the MIDP Sprite transform constants; zenDrawImageNokia converts them to
	 * DirectGraphics flip and rotate flags.
	 */
	protected static final int TRANS_MIRROR_ROT180	= 1;
	protected static final int TRANS_MIRROR			= 2;							
	protected static final int TRANS_ROT180			= 3;
	protected static final int TRANS_MIRROR_ROT270	= 4;
	protected static final int TRANS_ROT90			= 5;
	protected static final int TRANS_ROT270			= 6;
	protected static final int TRANS_MIRROR_ROT90	= 7;
	
	//	Sound.State (java.media)
	private static final int SOUND_PLAYED = 400;

	//	Main
	protected static Main main; 
	/**
	 * Running error log that loaders and sound code append to; only keyPressed trims it, keeping
	 * the last 256 characters.
	 */
	protected static String msgError = ""; 
    
    //	GameKey & GameAction
    protected static long key;						//BitMask of last key read from polling and key pressed
	/**
	 * Set in keyPressed and never cleared by keyReleased; in this class only baseResume resets it,
	 * so press events stay latched until the consumer clears them.
	 */
	protected static long keyEvent;					//BitMask of last key detected pressed (repeat not allowed)

	/**
	 * Each mask equals 1 shifted by the key code modulo 32, because keyPressed shifts an int: '0'
	 * is 48, 48 & 31 = 16, 1 << 16 = 65536.
	 */
	protected static final long IKEY_0 = 65536;
	protected static final long IKEY_1 = 131072;
	protected static final long IKEY_2 = 262144;
	protected static final long IKEY_3 = 524288;
	protected static final long IKEY_4 = 1048576;
	protected static final long IKEY_5 = 2097152;
	protected static final long IKEY_6 = 4194304;
	protected static final long IKEY_7 = 8388608;
	protected static final long IKEY_8 = 16777216;
	protected static final long IKEY_9 = 33554432;
	protected static final long IKEY_POUND = 8; 
	protected static final long IKEY_STAR = 1024;
	protected static final long IKEY_SEL = 256; //Middle button Nokia
	protected static final long IKEY_SOFT1 = 536870912; //'Gauche' Nokia
	protected static final long IKEY_SOFT2 = 1073741824; //'Droite' Nokia
	/**
	 * Matches either soft key, so a test like (keyEvent & IKEY_SOFT) != 0 catches both.
	 */
	protected static final long IKEY_SOFT = IKEY_SOFT1 | IKEY_SOFT2;

	//Direction masks, set in setDisplayMode()
	protected static long IKEY_UP;
	protected static long IKEY_LEFT;
	protected static long IKEY_RIGHT;
	protected static long IKEY_DOWN;

	protected static long KEY_UP;
	protected static long KEY_LEFT;
	protected static long KEY_RIGHT;
	protected static long KEY_DOWN;
	/**
	 * Covers both the centre select button (game action FIRE is 8, 1 << 8 = 256) and the digit 5
	 * key.
	 */
	protected static final long KEY_SEL = IKEY_5 | IKEY_SEL;
	

	/**
	 * run() compares this with phaseNext on every loop; writing phaseNext is the only way to
	 * trigger callBackClose and callBackInit.
	 */
	protected static byte phaseCurrent = -1;		//Current phase Id (-1 = initialisation)
	protected static byte phaseNext = -1;			//Next phase Id
	    
	/**
	 * Upper bound applied to timeDelta after each frame, so a long stall (a 250 ms load, say)
	 * reaches the game logic as 100 ms.
	 */
	private static final int TIMEGAMEMAXDELTA = 100;			//Delay in ms
	private static final int TIMEMINSLEEP = 3;					//Delay in ms

	private static final int TIMEGAMEINTERVAL = 20;			//Interval in ms
	private static final int TIMEAUXILIARYINTERVAL = 300;	//Interval in ms
	
	/**
	 * Shared by run() and incProgress; during loading it measures time between progress repaints,
	 * and the next frame's timeDelta absorbs that gap until the 100 ms clamp.
	 */
	private static long timeOld;							//Time of the last frame
	protected static int timeDelta;							//Interval since the last frame
	
	/**
	 * Stops showNotify from calling Game.resume() twice without an intervening hideNotify.
	 */
	private static boolean flagFocus;						//Class gain or lost Display's focus

	protected static boolean flagRedrawAll = true;			//If true, it force redraw background and softkeys. Just needed in run()

	protected static final byte SK_NULL = -1;				//Just an empty SK
	

	//	Font 
	protected static Font fontCurrent = null;				//Current Font
	protected static int fontCurrentHeight;					//Current Font's Height
	protected static int fontCurrentTopPad;					//Current Font's topPad size

	//	Others
	protected static int screenWidth;
	protected static int screenHeight; 
	
	private static int xClip;
	private static int yClip;
	private static int wClip;
	private static int hClip;
	
	
	//********************************************************************************************************************************
	//arrayGameOptions contains same data as recordstore StealthOptions
	//0: language ...
	//1: volume du son (0..1)
	//2: volume vibra (0..1)
	//3: display mode
	protected static final String GAMEOPTIONS_RECORD_STORE		= "StealthOptions"; // the brawler keeps "GameOptions"
	/**
	 * Must be loaded before playVibra, setVibraVolume, setSoundVolume, playSound or setDisplayMode
	 * run; getSoundVolume alone returns 0 while it is null.
	 */
	protected static byte[] arrayGameOptions;
	protected static final byte GAMEOPTIONS_LANG	= 0;
	protected static final byte GAMEOPTIONS_SOUND	= 1;
	protected static final byte GAMEOPTIONS_VIBRA	= 2;
	protected static final byte GAMEOPTIONS_DISPLAY	= 3;
	protected static final byte NB_GAMEOPTIONS	= 4;
	//********************************************************************************************************************************

	protected static String[] arrayStringBaseText;

	//	String lang
	private static final String STR_SEPARATOR = "/";

	//Display Mode
	protected static final byte DISPLAY_PORTRAIT	= 0;
	protected static final byte DISPLAY_LANDSCAPE_90= 1;
	protected static final byte DISPLAY_LANDSCAPE_270= 2;
	protected static final byte DISPLAY_MODE_NB = 3;

	private static Image imageDoubleBuffering ;
	private static Graphics graphicsDoubleBuffering;

	//Sound 
	protected static final byte SOUNDMIDI 	= 0;  
	protected static final byte SOUNDWAVE 	= 1;    
	/**
	 * Indexed by SOUNDMIDI or SOUNDWAVE to give the content type passed to Manager.createPlayer.
	 */
	private static final String soundFormat[] = {
	    "audio/midi",
	    "audio/x-wav" };

	/**
	 * Last player requested through playSound and its loop count; they are kept even while sound
	 * is muted so baseResume and setSoundVolume can restart a looping track.
	 */
	private static Player currentSoundPlayed = null; 
	private static int currentSoundPlayedLoop;

	//Misc
	protected static Image[] imgSK; 
	
	/**
	 * Incremented by every loader through incProgress; nothing here resets it, so callers reset it
	 * before counting a new load.
	 */
	protected static int barProgressCurrent;
	
	/**
	 * The single canvas instance the static paint() and incProgress reach; set at the end of the
	 * constructor.
	 */
	private static Base base;
	/**
	 * Count of repaints requested but not yet drawn; paint() increments it, paint(Graphics)
	 * decrements it, and run() waits for it to reach zero.
	 */
	private static int paintCount;
	private static Object syncObject = new Object();
    
    /**
     * Starts the game thread, so run() and callBackInstallGame begin immediately on a separate
     * thread.
     */
    protected Base(Main _main)
    {
    	System.out.println("Base ctor");
        main		= _main; 

        timeOld = System.currentTimeMillis();

        new Thread(this).start();

        base = this;
    }
  
	public void keyPressed(int _param)
    {
    	// Logs every raw key code into msgError, then trims it to the last 256 characters.
    	msgError += "[" + _param + "] ";
    	if (msgError.length() > 256) msgError = msgError.substring(msgError.length() - 256);

        int keycode = _param;

        // Negative codes are device-specific keys: the two soft keys are matched exactly and
        // return early, and any other negative code is turned into its game action (UP 1, LEFT 2,
        // RIGHT 5, DOWN 6, FIRE 8) before shifting.
        if(keycode < 0)
        {
			if( keycode == softKeyLeft) //key
			{
				keyEvent |= IKEY_SOFT1;
				return;
			}
			else if( keycode == softKeyRight) //key
			{
				keyEvent |= IKEY_SOFT2;
				return;
			}
        	keycode = getGameAction( keycode );
		}
		//int shift: digit, '*' and '#' key codes wrap onto the IKEY_ masks
       	keyEvent |= 1 << keycode;
    	// Worked example: '5' is 53, 53 & 31 = 21, 1 << 21 = 2097152 = IKEY_5; '#' is 35, giving 1
    	// << 3 = 8 = IKEY_POUND; '*' is 42, giving 1 << 10 = 1024 = IKEY_STAR.
    	key |= 1 << keycode;
    }


    /**
     * Clears only the held mask, using the same shift as keyPressed; soft keys also pass through
     * getGameAction here.
     */
    public void keyReleased( int param ) //include game key
    {
        final int keycode = param < 0 ? getGameAction( param ) : param;
        key &= ~( 1 << keycode );
    }
 
 	protected static final void sleep(int _ms)
 	{
 		try
		{
			Thread.sleep(_ms);	
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Drops held and pending keys, forces soft keys to be redrawn, and restarts the current sound
	 * only when it was looping indefinitely (negative loop count, as with setLoopCount(-1)).
	 */
	protected static void baseResume()
	{
	    key = 0;
	    keyEvent = 0;
	    flagRedrawAll = true;
	    if(currentSoundPlayed != null)
	    {
		     if(currentSoundPlayedLoop < 0)
		    {
		        playSound( currentSoundPlayed, currentSoundPlayedLoop, false, false );
		    }
	    }
	}
	
	/**
	 * Runs when the canvas becomes visible; the flag makes resumption happen once per hide/show
	 * cycle.
	 */
	protected void showNotify()
	{
		if( !flagFocus )
		{
			flagFocus = true;	
			Game.resume();
		}
	}
	
	/**
	 * Silences sound and vibration when the canvas loses the display; any failure is ignored so
	 * the focus flag is always cleared.
	 */
	protected void hideNotify()
	{
		try
		{
			stopSound();
			stopVibra();
		}
		catch(Exception e)
		{
		}
		flagFocus = false;
	}
	
    /**
     * One base-36 digit: 0-9 become '0'-'9' and 10-35 become 'A'-'Z', so 28 gives 'S'.
     */
    private static final String getNumNameSimple(int _num)
	{    		
	    char[] chars = new char[1];
	    
		if(_num < 10)
	    {
	        chars[0] = (char)('0'+_num);
	    }
	    else
	    {
	        chars[0] = (char)('A'+(_num-10));
	    }
	    return new String(chars);
	}

	/**
	 * Writes _num in base 36 with up to three digits and no leading zeros: 7 gives "7", 100
	 * (2*36+28) gives "2S", and 1300 (1*1296+0*36+4) gives "104".
	 */
	private static final String getNumName(int _num)
	{
	    int higher = _num / 36;
	    
	    int lower = _num % 36;
	    
	    if(higher == 0)
		{    
	        return getNumNameSimple(lower);
	    }
	    
	    int highest = higher / 36;
	    int middle = higher % 36;

	    if(highest == 0)
	    {
	        return getNumNameSimple(higher) + getNumNameSimple(lower);
	    }

	    return getNumNameSimple(highest) + getNumNameSimple(middle) + getNumNameSimple(lower);
	}
	
	
	private static String getPath(int _index_File)
	{
	    return STR_SEPARATOR + getNumName(_index_File);
	}
	
	/**
	 * Builds "/dir/file" from two indices, e.g. (3, 100) gives "/3/2S".
	 */
	private static String getPath(int _index_Dir, int _index_File)
	{
	    return STR_SEPARATOR + getNumName(_index_Dir) + STR_SEPARATOR + getNumName(_index_File);
	}
	
	private static InputStream getInputStream(String _path_Name)
	{
		// Loads through a system class with an absolute path, so lookup starts at the JAR root;
		// the result may be null when the resource is missing.
		return Runtime.getRuntime().getClass().getResourceAsStream(_path_Name);
	}
	
	protected static final InputStream getInputStream(int _index_File)
	{
	    return getInputStream(getPath(_index_File)); 
	}
	    
	protected static final InputStream getInputStream(int _index_Dir, int _index_File)
	{
	    return getInputStream(getPath(_index_Dir, _index_File)); 
	}
	
	/**
	 * Reads a resource written as a sequence of UTF strings, skipping the first _indexString
	 * entries and returning the next _nb; on any failure the array is left partly filled or null.
	 */
	protected static final String[] loadTxt( int _indexFile, int _indexString, int _nb )
	{
		DataInputStream dataInputStream = null;
		String[] stringTab = null;
		try
		{
			dataInputStream = new DataInputStream(getInputStream(_indexFile));

			for(int i=0; i<_indexString; i++)
			{
				dataInputStream.readUTF();
			}

			stringTab = new String[_nb];
			for(int i=0; i<_nb; i++)
			{
				StringBuffer buffer = new StringBuffer(dataInputStream.readUTF());
				// Turns each literal backslash-n pair into a real newline; after deleting a
				// character the loop checks the next one, so "a\\nb" becomes "a", newline, "b".
				for(int char_Index=0; char_Index<buffer.length()-1; char_Index++)
				{
					if((buffer.charAt(char_Index) == '\\') && (buffer.charAt(char_Index+1) == 'n'))
					{
						buffer.setCharAt(char_Index, '\n');
						buffer.deleteCharAt(char_Index+1);
					}
				}
				stringTab[i] = buffer.toString();
			}
		} 
		catch(Exception e)
		{
			System.out.println("ex loadTxt " + e.getMessage());
			msgError += "ex loadTxt " + e.getMessage(); 
		}
		finally
		{
			try
			{
				if( dataInputStream != null )
				{
					dataInputStream.close();
				}
			}
			catch (Exception e)
			{                        
			}
		};
		// Counts the load as progress even when it failed.
		incProgress();
	    return stringTab;
	}
 
	/**
	 * Nulls each entry and returns null so a caller can write txt = dispose(txt) and release both
	 * the array and its strings.
	 */
	protected static final String[] dispose(String[] _txt)
	{
	    if(_txt != null )
	    {
	        for(int i=0; i<_txt.length; i++)
	        {
	            _txt[i] = null;
	        }
	    }
	    return null;
	}
	
	protected static final String[][] dispose(String[][] _txt )
	{
	    if(_txt != null )
	    {
	        for(int i=0; i<_txt.length; i++)
			{
	            dispose(_txt[i]);   
	        }
	    }
	    return null;
	}
	
 
	/**
	 * Word-wraps _s into _vtxt at blanks and newlines so that each line fits _w pixels in
	 * fontCurrent. It keeps nextCut at the last blank that still fits and breaks there once the
	 * text up to the next blank is too wide. A newline or the end of the string always ends a
	 * line. A single word wider than _w is kept whole. For example, if "ab cd" fits and "ab cd ef"
	 * does not, the result is "ab cd" then "ef".
	 */
	protected static void cutSystemString(String _s, Vector _vtxt, int _w)
	{
	    int startIndex = 0;
	    int currentIndex  = 0;
	    int nextCut = -1; 
	    int nextTry = -1;
	    boolean flagCut = false;

	    _vtxt.removeAllElements();
	    
	    while(startIndex < _s.length())
	    {
	        flagCut = false;
	        
	        int nextBlank = _s.indexOf( ' ', currentIndex );
	        int nextReturn = _s.indexOf( '\n', currentIndex );
	                
	        // When both separators are found the nearer one is taken; when only one is found, max
	        // picks it over the -1.
	        if( nextBlank != -1 && nextReturn != -1)
	        {
	            nextTry =  Math.min( nextBlank, nextReturn);   
	        }
	        else
	        {
	            nextTry =  Math.max( nextBlank, nextReturn);
	        }
	        // No separator remains: end the line at the string end unless the rest is too wide and
	        // an earlier blank fits, in which case cut there and loop again.
	        if( nextTry == -1 )
	        {
	            if( fontCurrent.stringWidth(_s.substring( startIndex, _s.length( ) ) ) > _w && nextCut != -1  )
	            {
	                
	            }
	            else
	            {
	                nextCut = _s.length();
	            }
	            flagCut = true;
	        }
	        else if( nextTry == nextBlank)
	        {
	            // A blank whose preceding text overflows ends the line at the previous fitting
	            // blank; otherwise this blank becomes the new candidate and scanning continues
	            // past it.
	            if( fontCurrent.stringWidth(_s.substring( startIndex, nextTry ) ) > _w && nextCut != -1  )
	            {
	            	flagCut = true;
	            }
	            else
	            {
	                nextCut = nextTry;
	            }
	        }
	        else //S_RETOUR
	        {
	            // Newline: the line ends here, or at the last fitting blank if the text up to the
	            // newline is too wide, and the newline is then reached again on a later pass.
	            if( fontCurrent.stringWidth(_s.substring( startIndex, nextTry ) ) > _w && nextCut != -1 )
	            {
	                
	            }
	            else
	            {
	                nextCut = nextTry;
	            }
	            flagCut = true;
	        }
	        
	        if ( flagCut )
	        {
	            _vtxt.addElement( _s.substring( startIndex, nextCut ) );
	            // The separator at nextCut is skipped, so neither blanks nor newlines appear in
	            // the stored lines.
	            startIndex = nextCut+1;
	            currentIndex = startIndex;
	            nextCut = -1;
	        }
	        else
	        {
	            currentIndex = Math.max( currentIndex, nextTry )+1;
	        }
	    }
	}
	
	/**
	 * Returns null when the image cannot be created, records the path in msgError, and always
	 * counts a progress step.
	 */
	protected static final Image loadImg(String _pathName)
	{
	    Image img = null;
	     try
	    {
	        img = Image.createImage(_pathName);
	    } 
	    catch (Exception e)
	    {
	    	System.out.println("ex loadImg " + e.getMessage());
	    	e.printStackTrace();
	        msgError += "ex loadImg " +  _pathName; 
	    }
	    incProgress();
	    return img;
	}
	
	protected static final Image loadImg(int _indexFile)
	{
	    return loadImg(getPath(_indexFile));
	}
	
	protected static final Image loadImg(int _indexDir, int _index)
	{
	    return loadImg( getPath(_indexDir, _index) );
	}
	
	/**
	 * Loads _nb consecutive files from one directory, starting at file index _index; failed
	 * entries are null.
	 */
	protected static final Image[] loadDirImg( int _indexDir, int _index, int _nb)
	{
	    Image[] imgTab = new Image[_nb];
	    for( int i = 0; i < _nb; i++)
	    {
	        imgTab[i] = loadImg( _indexDir, i +  _index);
	    }
	    return imgTab;
	}
	
	/**
	 * Returns null so callers can write img = dispose(img) to drop the reference.
	 */
	protected static final Image dispose( Image _img )
	{
	    return null;
	}
	
	protected static final Image[] dispose( Image[] _imgTab )
	{
	    if( _imgTab != null )
	    {
	        for( int i = _imgTab.length-1; i >= 0; i--)
	        {
	            _imgTab[i] = dispose( _imgTab[i] );
	        }
	    }
	    return null;
	}
	
	/**
	 * Vibrates only when the vibration option is non-zero.
	 */
	protected static void playVibra(int _duration)
	{
		if (arrayGameOptions[GAMEOPTIONS_VIBRA] != 0 )
		{
			Display.getDisplay(main).vibrate(_duration);
		}
	}
	
	protected static void stopVibra()
	{
		Display.getDisplay(main).vibrate(0);
	}

	/**
	 * Stores the value in the options and saves them immediately; 0 also stops any vibration in
	 * progress.
	 */
	protected static void setVibraVolume(int _volume)
	{
		if( _volume == 0 )
		{
			stopVibra();
		}
		arrayGameOptions[GAMEOPTIONS_VIBRA] = (byte)_volume;
		saveRecord(GAMEOPTIONS_RECORD_STORE, arrayGameOptions);
	}
	
	protected static int getVibraVolume()
	{
		return arrayGameOptions[GAMEOPTIONS_VIBRA];
	}	
	
	/**
	 * Creates, realizes and prefetches a player for the resource so a later start() has less to
	 * do. The stream is closed in finally, and the result is null if the resource or player
	 * creation fails.
	 */
	private static final Player loadSound(int _type, String _pathName)
	{
		InputStream inputStream = null;
		Player ply = null;
		
		try
		{
	        inputStream = getInputStream(_pathName);
        	ply = Manager.createPlayer(inputStream, soundFormat[_type]);
            ply.realize();
            ply.prefetch();
		} 
		catch (Exception e)
		{
			System.out.println("ex loadSnd " + _type + " " + e.getMessage());
	    	msgError += ("ex loadSnd " + _type + " " + e.getMessage()); 
		}
		finally
		{
			try 
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			} 
			catch (Exception e)
			{
			}
		}
		incProgress();
		return ply;
	}

	protected static final Player loadSound(int _type, int _indexFile)
	{
	    return loadSound(_type, getPath(_indexFile));
	}
	
	protected static final Player loadSound( int _type, int _indexDir , int _indexFile)
	{
    	return loadSound(_type, getPath(_indexDir, _indexFile));
	}

	protected static final Player[] loadDirSound( int _type, int _indexDir, int _index, int _nb)
	{
	    Player[] plyTab = new Player[_nb];
	    for(int i = 0; i < _nb; i++)
	    {
	        plyTab[i] = loadSound( _type, _indexDir, _index + i );
	    }
	    return plyTab;
	}

	/**
	 * Stops and closes the player, ignoring errors; returns null for the x = dispose(x) idiom.
	 */
	protected static final Player dispose( Player _snd )
	{
		try 
		{
			if( _snd != null )
			{
				_snd.stop();
				_snd.close();
			}
		} catch (Exception e) 
		{
		}
	    return null;
	}
	
	protected static final Player[] dispose(Player[] _sndTab)
	{
	    if(_sndTab != null )
	    {
	        for( int i = _sndTab.length-1; i >= 0; i-- )
	        {
	            _sndTab[i] = dispose( _sndTab[i] );
	        }
	    }
	    return null;
	}

	/**
	 * Saves the new level, then either stops and deallocates the current player (0) or restarts it
	 * if it was looping indefinitely.
	 */
	protected static void setSoundVolume(int _volume)
	{
		arrayGameOptions[GAMEOPTIONS_SOUND] = (byte)_volume;
		saveRecord(GAMEOPTIONS_RECORD_STORE, arrayGameOptions);
		
		if(_volume == 0)
		{
			try 
			{
				currentSoundPlayed.stop();
				currentSoundPlayed.deallocate();
			} 
			catch (Exception e) 
			{
			}
		}
		else
		{
			if(currentSoundPlayedLoop < 0)
			{
				playSound( currentSoundPlayed, currentSoundPlayedLoop, false, false );
			}
		}
	}

	protected static int getSoundVolume()
	{
		if(arrayGameOptions == null)
		{
			return 0;
		}
		else
		{
			return arrayGameOptions[GAMEOPTIONS_SOUND];
		}
	}	


	/**
	 * Only one player is tracked. If the current one is still playing, a call without _override is
	 * ignored, a call with _override for the same player keeps it running, and a call with
	 * _override for another player stops the current one. The new player is then recorded, and
	 * started only when sound is enabled.
	 */
	protected static void playSound(Player _snd, int _loop, boolean _override, boolean _isWav)
	{
		if(_snd == null)
	    {
	        return;
	    }
	    try
	    {
		    if(currentSoundPlayed != null)
		    {
		        // SOUND_PLAYED is compared with Player.getState(), so only a player still in that
		        // state blocks or is stopped.
		        if(currentSoundPlayed.getState() == SOUND_PLAYED)
		        {
		        	if(_override == true)
		            {
	                	if(currentSoundPlayed == _snd)
		                {
	                    	return;
	                	}
		            	else
		                {
		            		if(arrayGameOptions[GAMEOPTIONS_SOUND] != 0)
		                	{
		                		currentSoundPlayed.stop();
		                	}
		            	}
		        	}
		            else
		            {
		            	return;
		        	}
		        }
		    }
		
		    // Recorded even while muted, so unmuting in setSoundVolume or baseResume can restart a
		    // looping track.
		    currentSoundPlayed = _snd;
			currentSoundPlayedLoop = _loop;
			if(arrayGameOptions[GAMEOPTIONS_SOUND] != 0)
			{
				_snd.setLoopCount(_loop);
				_snd.start();
			}
	    }
	    catch(Exception e)
	    {
	    	System.out.println("ex playSound " + e.getMessage());
	    	msgError += ("ex playSound " + e.getMessage());
	    }
	 }
	
	protected static void stopSound()
	{
	    try
	    {
	    	if (currentSoundPlayed != null)
	    	{
	    		currentSoundPlayed.stop();
	    	}
	    }
	    catch(Exception e)
	    {
	    	System.out.println("ex Stopsound() " + e.getMessage());
	        msgError += ("ex stopSound " + e.getMessage());
	    }
	}
	
	/**
	 * Reads a whole resource into a byte array, or returns null on failure; a progress step is
	 * counted either way.
	 */
	private static final byte[] loadBin(String _pathName)
	{
		DataInputStream dataInputStream = null;
		byte[] byteTab = null;
		
		try
		{
		    dataInputStream = new DataInputStream(getInputStream(_pathName));
			// The buffer is sized from available() and filled with a single readFully.
			byteTab = new byte[dataInputStream.available()];
			dataInputStream.readFully(byteTab, 0, byteTab.length);

		} 
		catch(Exception e)
		{
	        System.out.println("ex loadBin " + e + " << " + _pathName);
		}
		finally
		{
		    try
		    {
				if (dataInputStream != null)
				{
					dataInputStream.close();
				}
		    } 
		    catch (Exception e)
		    {
		    }
		}
		incProgress();
		return byteTab;

    }
	
	protected static final byte[] loadBin(int _indexFile)
	{
	    return loadBin(getPath(_indexFile));
	}

	protected static final byte[] loadBin(int _indexDir, int _indexFile)
	{
	    return loadBin(getPath(_indexDir, _indexFile));
	}
	
	protected static final byte[][] loadDirBin(int _indexDir, int _indexFile, int _nb)
	{
	    byte[][] byteTab = new byte[_nb][];
	    for(int i=0; i<_nb; i++)
	    {
	        byteTab[i] = loadBin(_indexDir, _indexFile + i);
	    }
	    return byteTab;
	}

	private static boolean auxiliaryTaskRunning = false;

	/**
	 * Counts one loaded resource. Only while startAuxiliaryTask is active, it also lets the
	 * subclass run callBackAuxRun and repaints at most once per TIMEAUXILIARYINTERVAL (300 ms), so
	 * loading screens can animate on the game thread.
	 */
	protected static void incProgress()
	{
		barProgressCurrent++;
		if (!auxiliaryTaskRunning)
		{
			return;
		}		
		base.callBackAuxRun(phaseCurrent);		
		
		long delta = System.currentTimeMillis()-timeOld;
		
		if (delta > TIMEAUXILIARYINTERVAL)
		{
			timeOld = System.currentTimeMillis();
			paint();
		}
	}

	protected static void startAuxiliaryTask()
	{
		auxiliaryTaskRunning = true;
	}

	protected static void stopAuxiliaryTask()
	{
		auxiliaryTaskRunning = false;
	}

	protected static boolean isAtFirstPass()
	{
		return true;
	}

	/**
	 * Game thread body: after full-screen setup, a 500 ms pause and one callBackInstallGame, it
	 * loops forever. Each pass does an optional phase change, one callBackRun, one repaint and a
	 * timed sleep. Exceptions in a frame are printed and the loop goes on.
	 */
	public final void run()
	{
		setFullScreenMode(true);
		sleep(500); 

		callBackInstallGame();
		
		while (true)
	    { 
			try
			{
		        // Close runs before init and garbage collection runs between them, so the old
		        // phase's resources can be freed before the new phase loads its own; phaseCurrent
		        // changes only after init returns.
		        if (phaseCurrent != phaseNext)
		        {
		        	System.out.println("change phase "+phaseCurrent+"->"+phaseNext);	
		        	callBackClose(phaseCurrent, phaseNext);
		        	System.gc();
		        	callBackInit(phaseCurrent,phaseNext);
		        	flagRedrawAll = true;
		        	phaseCurrent = phaseNext;
		        }

		        callBackRun(phaseCurrent);

		        paint();
	            
		        // Time since the end of the previous frame, including its sleep and this frame's
		        // work.
		        timeDelta = (int)(System.currentTimeMillis() - timeOld);
				timeOld = System.currentTimeMillis();
		
				while (true)
				{
					// Sleeps TIMEGAMEINTERVAL minus timeDelta, at least 3 ms: a timeDelta of 15
					// gives 5 ms, and 40 gives 3 ms.
					sleep(Math.max(TIMEGAMEINTERVAL - timeDelta, TIMEMINSLEEP));

					//test si un paint est encore en cours
					synchronized (syncObject)
					{
						// While a requested repaint has not yet been drawn, the loop sleeps again
						// instead of starting the next frame.
						if (paintCount > 0)
						{
							//un paint est encore en cours, on y repasse
							continue;
						}
						else
						{
							//Ajustement du timedelta a la valeur maximale autorisée
							timeDelta = Math.min( timeDelta,TIMEGAMEMAXDELTA );
							// Resets the counter after confirming no repaint is pending.
							paintCount = 0;
							break;
						}
					}
				}				

	        }
	        catch(Exception e)
	        {
	        	System.out.println("Exception occurs during RUN, phase = "+phaseCurrent);
	        	e.printStackTrace();
	        	
	        }
		}
	}
	
	/**
	 * Silences sound and vibration before handing the exit to main.quit().
	 */
	protected static void baseExit()
	{
		stopSound();
		stopVibra();
		main.quit();
	}

	
	/**
	 * Sets the rectangle that paint() repaints and that paintPhase clips to.
	 */
	protected static void setLocalPaint(int _xClip, int _yClip, int _wClip, int _hClip)
	{
		xClip = _xClip;
		yClip = _yClip; 
		wClip = _wClip;
		hClip = _hClip;		
	}
	
	/**
	 * Reads the screen size from the canvas and builds direction masks from the Canvas game
	 * actions (UP 1 gives 2, LEFT 2 gives 4, RIGHT 5 gives 32, DOWN 6 gives 64). Each KEY_ mask
	 * pairs a direction with a digit key (2, 4, 6 or 8). Needs base and arrayGameOptions to be
	 * set.
	 */
	protected static void setDisplayMode(byte _mode)
	{
		// The argument is overwritten, so every call sets up and stores portrait mode.
		_mode = DISPLAY_PORTRAIT;
		screenWidth = base.getWidth();
		screenHeight = base.getHeight();
		imageDoubleBuffering = null;
		graphicsDoubleBuffering = null;
		
		IKEY_UP = 1 << Canvas.UP;
		IKEY_LEFT = 1 << Canvas.LEFT;
		IKEY_RIGHT = 1 << Canvas.RIGHT;
		IKEY_DOWN = 1 << Canvas.DOWN;

		KEY_UP = IKEY_UP | IKEY_2;
		KEY_LEFT = IKEY_LEFT | IKEY_4;
		KEY_RIGHT = IKEY_RIGHT | IKEY_6;
		KEY_DOWN = IKEY_DOWN | IKEY_8; 
		
		setLocalPaint(0, 0, screenWidth, screenHeight);

		// The mode is persisted with the other options on every call.
		arrayGameOptions[GAMEOPTIONS_DISPLAY] = _mode;
		saveRecord(GAMEOPTIONS_RECORD_STORE, arrayGameOptions);
	}
	
	/**
	 * Passes the next mode index, wrapping modulo DISPLAY_MODE_NB: 2 becomes 0.
	 */
	protected static void switchDisplayMode()
	{
		setDisplayMode((byte) ((arrayGameOptions[GAMEOPTIONS_DISPLAY] + 1) % DISPLAY_MODE_NB));
	}
	
	/**
	 * Requests a repaint of the clip rectangle and blocks in serviceRepaints until it is drawn; if
	 * another request is still pending, this one is dropped.
	 */
	private static final void paint()
	{
		synchronized (syncObject)
		{
			//si un paint est déja en cours, on abandonne les suivants		
			paintCount++;
			if (paintCount > 1)
			{
				paintCount--;

				return;
			}
		}	
		base.repaint(xClip,yClip,wClip,hClip);
		base.serviceRepaints();

		// Cleared after the repaint, so soft keys are drawn only on the first frame after a phase
		// change or resume.
		flagRedrawAll = false;
	}

	/**
	 * Decrements paintCount after drawing, which lets run() begin the next frame.
	 */
	public void paint(Graphics _g)
	{
		paintPhase(_g,phaseCurrent);
		synchronized (syncObject)
		{
			paintCount--;
		}
		
	}
	
	/**
	 * Draws nothing until the first phase is installed, since phaseCurrent starts at -1.
	 */
	private void paintPhase(Graphics _g,byte _phase)
	{
		try
	    {	
	    	if (_phase < 0)
	    	{
	    		return;
	    	}
	    	
	    	_g.setFont(fontCurrent);
	    	_g.setClip(xClip, yClip, wClip, hClip);	
	    	
	    	callBackPaint(_g,_phase);
	    	
			// Three soft-key slots, anchored on the bottom edge: slot 0 bottom-left at x 0, slot 1
			// bottom-centre at screenWidth/2, slot 2 bottom-right at screenWidth. For a width of
			// 240 that is 0, 120 and 240.
			if (flagRedrawAll)
			{		    	
				byte[] tabSK = getSKIndex(_phase);
			    for(int k=0; k<3; k++)
				{
			    	try
			        {
			            final int sk = tabSK[k];		
			            if(sk != SK_NULL)
			            {
			            	// 32 is Graphics.BOTTOM combined with LEFT (4), HCENTER (1) or RIGHT
			            	// (8); an error on one slot is caught so the other slots still draw.
			            	_g.drawImage(imgSK[sk], k*(screenWidth>>1), screenHeight, 32 | (k==0 ? 4 : k==1 ? 1 : 8));
			            }
			
			        }
			        catch(Exception e)
			        {
			        	System.out.println("Exception occurs in painting SK, phase = "+_phase);
			        	e.printStackTrace();
			        }
				    
				}	
			}
	    }
	    catch(Throwable e)
	    {
	    	System.out.println("Exception occurs in paintPhase, phase = "+_phase+" "+e.toString());
	    	e.printStackTrace();
	    }
	}

	/**
	 * Opens an existing store without creating it and returns record 1, or null if the store or
	 * record is absent.
	 */
	protected static final byte[] loadRecord(String name)
	{
	    RecordStore record = null;
	    byte[] buffer = null;
	 
	    try
	    {
	        record = RecordStore.openRecordStore(name, false);
	        buffer = record.getRecord(1);
	    }
	    catch (Exception ex)
	    {
	       return buffer;
	    }	    
	    finally 
	    {
		    try
		    {
		        record.closeRecordStore();
		    }
		    catch (Exception e)
		    {
		    }  
	    }

	    return buffer;
	}

	/**
	 * Creates the store if needed; the first save adds the record, which becomes id 1 in a new
	 * store, and later saves overwrite id 1. Errors are swallowed.
	 */
	protected static final void saveRecord(String name, byte[] _rec )
	{
	    RecordStore record = null;
	    
	    try
	    {
	        record = RecordStore.openRecordStore(name, true);
	        if(record != null)
	        {  
            	if(record.getNumRecords() == 0)
	            {
	                record.addRecord(_rec, 0, _rec.length);
	            }		        		
	            else
	            {
	                record.setRecord(1, _rec, 0, _rec.length);//Le premier indice est le numero de l'element dans le bloc
	            }
        	}
	    }   
	    catch (Exception ex)
	    {
	    }
	    finally 
	    {
		    try
		    {
		        record.closeRecordStore();
		    }
		    catch (Exception e)
		    {
		    }
	    }
	}
	
	
	/**
	 * Returns a copy whose per-pixel alpha is scaled by alpha/256, keeping RGB unchanged; an
	 * opaque pixel with alpha 128 gets (255*128)>>8 = 127.
	 */
	protected static Image createAlphaImage(Image img, int alpha)
	{
		int rgbLineTransform[] = new int[img.getWidth()*img.getHeight()];
		img.getRGB(rgbLineTransform, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		int i;
		int col;
		for (i = 0; i < rgbLineTransform.length; i++)

		{
			col = rgbLineTransform[i];
			// The source alpha is masked to 0-255 after the shift, so the sign bit of opaque
			// pixels does not leak into the result.
			rgbLineTransform[i] = (col&0xFFFFFF) | ((((col>>24)&0xFF)*alpha)>>8)<<24;
		}

		incProgress();
		return Image.createRGBImage(rgbLineTransform, img.getWidth(), img.getHeight(), true);
	}
	
	/**
	 * Draws img through DirectGraphics after converting a TRANS_ value into flip and rotate flags;
	 * values outside 0-7 are passed on unchanged as flags.
	 */
	static void zenDrawImageNokia (Graphics g, Image img, int transform, int x, int y, int anchor) 
	{
		//unknown values are passed through unchanged
		int transfo = transform;

		switch (transform)
		{
			case TRANS_NONE:
				transfo = 0;
				break;
	
			case TRANS_MIRROR_ROT180:
				transfo = DirectGraphics.FLIP_VERTICAL;
				break;
	
			case TRANS_MIRROR:
				transfo = DirectGraphics.FLIP_HORIZONTAL;
				break;
	
			case TRANS_ROT180:
				transfo = DirectGraphics.ROTATE_180;
				break;
	
			case TRANS_MIRROR_ROT270:
				transfo = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
				break;
	
			case TRANS_ROT90:
				transfo = DirectGraphics.ROTATE_90;
				break;

			case TRANS_ROT270:			
				transfo = DirectGraphics.ROTATE_270;
				break;

			case TRANS_MIRROR_ROT90:
				transfo = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
				break;

			default:
				break;
		}

		DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, transfo);
	}
	
	/**
	 * Draws raw pixel data through DirectGraphics with no flip or rotation (manipulation 0).
	 */
	static void zenDrawRGBNokia(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean alpha)
	{
		DirectUtils.getDirectGraphics(g).drawPixels(rgb, alpha, offset, scanlength, x, y, w,h, 0, 8888);
	}
	
	
	/**
	 * Draws with a temporary font and then restores the previous one, so the caller's current font
	 * is unchanged.
	 */
	protected void drawString(Graphics _g, Font _font, String _str, int _x, int _y, int _anchor)
    {
         Font old_Font = _g.getFont();
         _g.setFont(_font);
         _g.drawString(_str, _x, _y, _anchor);
         _g.setFont(old_Font);
    }

    /**
     * Returns, for a phase, three indices into imgSK (left, centre, right), each possibly SK_NULL;
     * paintPhase reads exactly three entries.
     */
    protected abstract byte[] getSKIndex(int _phase);
    /**
     * Called from incProgress after each load while an auxiliary task is active.
     */
    protected abstract void callBackAuxRun(byte _phase);
    /**
     * Called once on the game thread before the first frame.
     */
    protected abstract void callBackInstallGame();
    protected abstract void callBackRun(byte _phase);
    /**
     * Called when phaseNext differs from phaseCurrent, after callBackClose and a garbage
     * collection; phaseCurrent still holds the old id during the call.
     */
    protected abstract void callBackInit(byte _oldPhase, byte _newPhase);
    protected abstract void callBackClose(byte _oldPhase, byte _newPhase);
    /**
     * Called before soft keys are drawn, with the font and clip already set on _g.
     */
    protected abstract void callBackPaint(Graphics _g, byte _phase);
}
