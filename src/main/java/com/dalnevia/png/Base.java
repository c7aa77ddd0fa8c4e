/*
 * Drives a MIDP game from one abstract canvas: the constructor starts a thread whose run loop
 * installs the game through the subclass, then, each frame, closes and initialises phases when
 * phaseNext changes, runs the current phase and paints it. Painting goes through a handshake on
 * syncObject and paintCount, so the loop waits until paint(Graphics) has drawn the frame before it
 * sleeps and measures timeDelta. Key events are folded into bit masks in key and keyEvent, which
 * phase code tests with the IKEY_ and KEY_ constants. Static helpers load text, images and raw
 * bytes from base-36 numbered JAR resources, counting progress and optionally repainting during
 * loads, and keep options in a one-record RMS store. Word wrapping and a clipped, mirrorable
 * region blit are also provided.
 */
package com.dalnevia.png;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class Base extends Canvas implements Runnable
{
   /**
    * Les touches
    */
    // variable d'identification des touches softKeys

    private static int softKeyLeft = -6;
    private static int softKeyRight = -7;

    //-----------------------------------
    //direction de dessin

    protected static final int TRANS_NONE = 0;
    protected static final int TRANS_MIRROR_ROT180 = 1;
    protected static final int TRANS_MIRROR = 2;
    protected static final int TRANS_ROT180 = 3;
    protected static final int TRANS_MIRROR_ROT270 = 4;
    protected static final int TRANS_ROT90 = 5;
    protected static final int TRANS_ROT270 = 6;
    protected static final int TRANS_MIRROR_ROT90 = 7;



    /**
     * Set by the constructor and used by baseExit.
     */
    protected static Main main;

    //---------------------------------
    protected static String msgError = "";

    /**
     * key holds the bits of keys currently held, set in keyPressed and cleared in keyReleased;
     * keyEvent only gains bits on presses, soft keys included, and is cleared here by baseResume.
     */
    protected static long key;
    protected static long keyEvent;

    /**
     * Digit bits sit at 16 to 25 because keyPressed shifts an int, and Java uses only the low five
     * bits of an int shift count: key code 48 for '0' gives 48 & 31 = 16, and 57 for '9' gives 25.
     */
    protected static final long IKEY_0 = 0x01<<16;
    protected static final long IKEY_1 = 0x01<<17;
    protected static final long IKEY_2 = 0x01<<18;
    protected static final long IKEY_3 = 0x01<<19;
    protected static final long IKEY_4 = 0x01<<20;
    protected static final long IKEY_5 = 0x01<<21;
    protected static final long IKEY_6 = 0x01<<22;
    protected static final long IKEY_7 = 0x01<<23;
    protected static final long IKEY_8 = 0x01<<24;
    protected static final long IKEY_9 = 0x01<<25;

    /**
     * Same masking: '#' is code 35, and 35 & 31 = 3; '*' is 42, and 42 & 31 = 10.
     */
    protected static final long IKEY_POUND = 0x01<<3;
    protected static final long IKEY_STAR  = 0x01<<10;

    /**
     * Bit 8 is where getGameAction's FIRE value lands, so a negative select key sets it.
     */
    protected static final long IKEY_SEL = 0x01<<8;

    /**
     * The soft keys reuse the bits of digits 1 and 3, so testing keyEvent for IKEY_1 also matches
     * a left soft key press; soft keys are set only in keyEvent, never in key.
     */
    protected static final long IKEY_SOFT1  = IKEY_1;
    protected static final long IKEY_SOFT2  = IKEY_3;
    protected static final long IKEY_SOFT   = IKEY_SOFT1 | IKEY_SOFT2;

    /**
     * These stay 0 until setDisplayMode assigns them the bit positions of the UP, LEFT, RIGHT and
     * DOWN game actions (1, 2, 5, 6).
     */
    protected static long IKEY_UP;
    protected static long IKEY_LEFT;
    protected static long IKEY_RIGHT;
    protected static long IKEY_DOWN;

    /**
     * Each mask joins a direction bit with its keypad digit, so key & KEY_UP is non-zero for
     * either the arrow or '2'.
     */
    protected static long KEY_UP;
    protected static long KEY_LEFT;
    protected static long KEY_RIGHT;
    protected static long KEY_DOWN;

    protected static final long KEY_SEL = IKEY_SEL | IKEY_5;

    /**
     * run compares these every frame; giving phaseNext a new value makes the next frame close the
     * old phase and init the new one. While the phase is -1, paintPhase draws nothing.
     */
    protected static byte phaseCurrent = -1;
    protected static byte phaseNext    = -1;

    //---------------------------------
    private static final int TIMEGAMEMAXDELTA     = 50;
    private static final int TIMEMINSLEEP         = 3;
    private static final int TIMEGAMEINTERVAL     = 20;
    private static final int TIMEAUXILIARYINTERVAL = 100;
    /**
     * Written both by run and by incProgress, so repaints made while loading move the point from
     * which the next timeDelta is measured.
     */
    private static long timeOld;
    protected static int timeDelta;
    /**
     * Keeps showNotify from resuming twice without a hideNotify in between.
     */
    private static boolean flagFocus;
    /**
     * Soft key images are drawn only while this is true; run sets it on each phase change and
     * baseResume on resume.
     */
    protected static boolean flagRedrawAll = true;

    //softKeys
    protected static final byte SK_NULL   = -1;
    //----------------------------------


    protected static Font  fontCurrent = null;

    protected static int fontCurrentHeight; //hauteur réelle du texte

    protected static int fontCurrentTopPad; // espace vide du haut de la font large :
                                            //    fontCurrent.getHeight() = fontCurrentHeight + fontCurrentTopPad

    protected static  int screenWidth ;
    protected static int screenHeight ;



    // origine et taille du clip depuis le coin supérieur gauche de l'écran en mode portrait
    private static int xClip;
    private static int yClip;
    private static int wClip;
    private static int hClip;


    //---------------------------------
    // options du jeu
    protected final static String GAMEOPTIONS_RECORD_STORE = "GameOptions";
    /**
     * Indexed by GAMEOPTIONS_LANG and GAMEOPTIONS_DISPLAY and written as the single record of the
     * GameOptions store; it must be allocated before setDisplayMode runs.
     */
    protected static byte[]       arrayGameOptions;
    protected final static byte   GAMEOPTIONS_LANG = 0;
    protected final static byte   GAMEOPTIONS_DISPLAY = 1;
    protected final static byte   NB_GAMEOPTIONS   = 2;


    //---------------------------------
    //tableau de string pour stocker les textes
    protected static String[] arrayStringBaseText;

    //---------------------------------
    // string service pour separer une chaine
    private final static String STR_SEPARATOR = "/";


    //---------------------------------
    // mode d'affichage

    protected final static byte DISPLAY_PORTRAIT           = 0;
    protected final static byte DISPLAY_LANDSCAPE_90       = 1;
    protected final static byte DISPLAY_LANDSCAPE_270      = 2;
    protected final static byte DISPLAY_MODE_NB = 3;

    //----------------------------------
    //double buffering
    private static Image imageDoubleBuffering;
    private static Graphics graphicsDoubleBuffering;


    //----------------------------------
    // index du son joue en boucle
    private static int currentSoundPlayedLoop;


    //------------------------------
    //le tableau temporaire servant d'image à dessiner sur les softkeys
    protected static Image[] imgSK;

    //------------------------------
    //avancement de la barre de progression
    protected static int barProgressCurrent;

    //------------------------------
    //la base
    private static Base base;



    /**
     * Records the start time, publishes this instance as base and starts the game thread, which
     * begins in run with callBackInstallGame.
     */
    protected Base(Main _main)
    {
        main = _main;
        timeOld = System.currentTimeMillis();

        //----------------
        //lance l'execution principale des phases de jeu

        base = this;

        Thread thread = new Thread(this);

        thread.start();
    }



    // interception de la touche appuyee
    public void keyPressed(int _param)
    {
        // Every pressed code is appended to msgError, which keeps only its last 256 characters.
        msgError = msgError + "[" + _param + "] ";
        if (msgError.length() > 256) msgError = msgError.substring(msgError.length() - 256);

        int keycode = _param;

        // Les touches softKeys
        if (keycode < 0)
        {
           // Soft keys only set keyEvent and return, so they never stay in key as held.
           if (keycode == softKeyLeft)
           {
              keyEvent |= IKEY_SOFT1;
              return;
           }

           if (keycode == softKeyRight)
           {
              keyEvent |= IKEY_SOFT2;
              return;
           }

           // Other negative codes become game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8)
           // before the shift.
           keycode = getGameAction(keycode);
        }


        // Non-negative codes shift directly; '5' (code 53) gives bit 53 & 31 = 21, which is
        // IKEY_5.
        keyEvent |= 0x01<< keycode;
        key      |= 0x01<< keycode;

    }

    // interception de la touche relachee
    public void keyReleased(int _param)
    {
        int keycode = _param;

        // Uses the same mapping as keyPressed so the bit cleared matches the one set; negative
        // codes, soft keys included, go through getGameAction.
        if (keycode < 0)
           keycode = getGameAction(keycode);

        key &= ~(0x01<<keycode);
    }



    /**
     * Interruption is swallowed so the caller simply continues.
     */
    protected static final void sleep(int _ms)
    {
        try
        {
            Thread.sleep(_ms);
        }
        catch (Exception e)
        {}
    }




    /**
     * Drops all held and pending keys and forces a soft key redraw, so a key down when focus was
     * lost does not stay set.
     */
    protected static void baseResume()
    {
        key       = 0;
        keyEvent = 0;

        flagRedrawAll = true;
    }




    protected void showNotify()
    {
        // Game.resume is called only on the first showNotify after construction or after a
        // hideNotify.
        if (! flagFocus)
        {
            flagFocus = true;

            Game.resume();
       }
    }

    protected void hideNotify()
    {
        flagFocus = false;
    }


    /**
     * Maps 0–9 to '0'–'9' and 10–35 to 'A'–'Z'; 12 gives "C".
     */
    private static final String getNumNameSimple(int _num)
    {
        char[] c = new char[1];

        //conversion num en caractere
        if (_num < 10)
            c[0] = (char) ('0' + _num);
        else
            c[0] = (char) ('A' + _num - 10);

        return new String(c);
    }


    /**
     * Writes _num in base 36 with one to three digits and no leading zeros: 37 gives l2 1, l1 1,
     * so "11"; 1300 gives l3 1, l2 0, l1 4, so "104".
     */
    private static final String getNumName(int _num)
    {
        //conversion num en caractere

        int l2 = _num / 36;
        int l1 = _num % 36;

        if (l2 == 0)
           return getNumNameSimple(l1);


        int l3 = l2 / 36;
        l2 = l2 % 36;

        if (l3 == 0)
           return getNumNameSimple(l2).concat(getNumNameSimple(l1));


        return getNumNameSimple(l3).concat(getNumNameSimple(l2).concat(getNumNameSimple(l1)));
    }



    /**
     * Builds resource names such as "/C" for file 12; the two-argument form gives "/3/C" for
     * directory 3, file 12.
     */
    private static String getPath(int _index_File)
    {
         return STR_SEPARATOR +  getNumName(_index_File);
    }

    private static String getPath(int _index_Dir, int _index_File)
    {
        return STR_SEPARATOR + getNumName(_index_Dir) +
               STR_SEPARATOR + getNumName(_index_File);
    }


    /**
     * Resolves against the JAR root through a system class, so paths must start with "/"; a
     * missing resource yields null.
     */
    private static InputStream getInputStream(String _path_Name)
    {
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

    //-------------------------------------------
    //Operations sur les strings

    protected static final String[] loadTxt(int _indexFile, int _indexString, int _nb)
    {
        // The file is a sequence of modified-UTF strings; the first _indexString are read and
        // discarded, then _nb are returned. On error the message is appended to msgError and the
        // result is null, or has its later slots null if the failure came after allocation.
        DataInputStream dis = null;
        String[] stringTab = null;

        try
        {
            dis = new DataInputStream(getInputStream(_indexFile));

            //skip au String suivant
            for (int i = 0; i < _indexString; i++)
                dis.readUTF();


            stringTab = new String[_nb];

            for (int i = 0; i < _nb; i++)
            {
                StringBuffer buffer = new StringBuffer(dis.readUTF());


                //passe le caractere \n en caractere speciaux

                for (int char_Index = 0; char_Index < buffer.length() - 1; char_Index++)
                   if (buffer.charAt(char_Index) == '\\' && buffer.charAt(char_Index + 1) == 'n')
                   {
                       // A two-character backslash-n pair becomes one newline; the loop then moves
                       // past the new newline, so each pair is replaced once.
                       buffer.setCharAt(char_Index, '\n');
                       buffer.deleteCharAt(char_Index + 1);
                   }



                stringTab[i] = buffer.toString();
            }
        }
        catch (Exception e)
        {
            msgError = msgError + "ex loadTxt " + e.getMessage();
        }
        finally
        {
            // dis is null when the stream could not be wrapped; the catch absorbs that.
            try {dis.close();} catch (Exception e){}
        }

        // Runs even after a failure so the progress count stays in step with the number of loads.
        incProgress();

        return stringTab;
    }


    /**
     * Clears each slot and returns null so callers can write arr = dispose(arr).
     */
    protected static final String[] dispose(String[] _txt)
    {
        if (_txt != null)
           for (int i = 0; i < _txt.length; i++)
           {
              _txt[i] = null;

           }


        return null;
    }





    /**
     * Clears the strings of each inner array but leaves the outer array's references in place.
     */
    protected static final String[][] dispose(String[][] _txt)
    {
        if (_txt != null)
           for (int i = 0; i < _txt.length; i++)
               dispose(_txt[i]);



        return null;
    }




    /**
     * Wraps _s into lines no wider than _w pixels in fontCurrent, filling _vtxt after emptying it;
     * breaks happen only at spaces and newlines, whose character is dropped, and a word wider than
     * _w is kept whole on its own line. fontCurrent must be set.
     */
    protected static void cutSystemString(String _s, Vector _vtxt, int _w)
    {
        int startIndex   = 0;
        int currentIndex = 0;
        int nextCut      = -1;
        int nextTry      = -1;


        // assez complique mais essentiel
        // se balade de case en case du texte
        // et decoupe le meilleur morceau de texte possible si il est entier et en dessous ds la largeur maximum

        _vtxt.removeAllElements();

        while (startIndex < _s.length())
        {
            boolean cut = false;

            // nextCut holds the furthest break found so far whose text still fits; nextTry is the
            // nearest space or newline ahead, or -1 when neither remains.
            int nextBlank  = _s.indexOf(' ',  currentIndex);
            int nextReturn = _s.indexOf('\n', currentIndex);

            if (nextBlank != -1 && nextReturn != -1)
                nextTry = Math.min(nextBlank, nextReturn);
            else
                nextTry = Math.max(nextBlank, nextReturn);


            // For "ab cd ef" where "ab cd" fits but the whole does not: breaks at 2 and 5 fit and
            // set nextCut, then at the end the full text is too wide, so "ab cd" is cut at 5 and
            // "ef" becomes a second line.
            if (nextTry == -1)
            {
                if (fontCurrent.stringWidth(_s.substring(startIndex, _s.length())) <= _w ||
                    nextCut == -1)
                   nextCut = _s.length();

                cut = true;
            }
            else
            if (nextTry == nextBlank)
            {
                // A space that overflows closes the line at the previous break; currentIndex is
                // not advanced, so the same space is tried again from the new start.
                if (fontCurrent.stringWidth(_s.substring(startIndex, nextTry)) <= _w ||
                    nextCut == -1)
                   nextCut = nextTry;
                else
                   cut = true;
            }
            else
            if (nextTry == nextReturn)
            {
                // A newline always ends a line, at itself if the text fits, otherwise at the
                // previous break, leaving the newline to be reached again.
                if (fontCurrent.stringWidth(_s.substring(startIndex, nextTry)) <= _w ||
                    nextCut == -1)
                   nextCut = nextTry;

                cut = true;
            }


            if (cut)
            {
                _vtxt.addElement(_s.substring(startIndex, nextCut));

                // Skips the break character; a trailing newline therefore yields no empty last
                // line.
                startIndex   = nextCut + 1;
                currentIndex = startIndex;
                nextCut      = -1;
            }
            else
               currentIndex = Math.max(currentIndex, nextTry) + 1;
        }
    }



    //---------------------------------------------------
    //loading image

    protected static final Image loadImg(String _pathName)
    {
        Image img = null;

        try
        {
            // createImage throws for a missing or unreadable resource; the path goes into msgError
            // and null is returned.
            img = Image.createImage(_pathName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            msgError = msgError + "ex loadImg " + _pathName;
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
        return loadImg(getPath(_indexDir, _index));
    }


    /**
     * Loads files _index to _index + _nb - 1 of one directory; (2, 5, 3) reads "/2/5", "/2/6",
     * "/2/7". Each adds one to the progress count and a failed one leaves null.
     */
    protected static final Image[] loadDirImg(int _indexDir, int _index, int _nb)
    {
        Image[] imgTab = new Image[_nb];


        for (int i = 0; i < _nb; i++)
           imgTab[i] = loadImg(_indexDir, i + _index);

        return imgTab;
    }


    /**
     * Returns null so callers drop their reference with img = dispose(img).
     */
    protected static final Image dispose(Image _img)
    {
        return null;
    }


    protected static final Image[] dispose(Image[] _imgTab)
    {
        if (_imgTab != null)
           for (int i = _imgTab.length - 1; i >= 0; i--)
              _imgTab[i] = dispose(_imgTab[i]);



        return null;
    }




    //------------------------------------------------
    //byte array

    private static final byte[] loadBin(String _pathName)
    {
        // The resource is read twice: once byte by byte to count its length, then reopened and
        // read fully into an array of that size. Errors are ignored; the result is null if the
        // stream cannot be opened or counted.
        DataInputStream dis = null;
        byte[] byteTab = null;

        try
        {
            dis = new DataInputStream(getInputStream(_pathName));

            int size = 0;
            while (dis.read() != -1)
                size ++;

            byteTab = new byte[size];

            dis.close();
            dis = new DataInputStream(getInputStream(_pathName));

            dis.readFully(byteTab, 0, byteTab.length);

        }
        catch (Exception e)
        {}
        finally
        {

            try {dis.close();} catch (Exception e){}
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



    /**
     * Same numbering as loadDirImg; a failed file leaves null in its slot.
     */
    protected static final byte[][] loadDirBin(int _indexDir, int _indexFile, int _nb)
    {
        byte[][] byteTab = new byte[_nb][];

        for (int i = 0; i < _nb; i++)
           byteTab[i] = loadBin(_indexDir, _indexFile + i);


        return byteTab;
    }



    //----------------------------------------
    //timer


    private static boolean auxiliaryTaskRunning = false;


    /**
     * Counts one loaded resource; while an auxiliary task is on, it also runs callBackAuxRun for
     * the current phase and repaints once more than 100 ms have passed since timeOld, letting a
     * loading screen update during long loads made inside a callback.
     */
    protected static void incProgress()
    {
        barProgressCurrent++;

        if (! auxiliaryTaskRunning)
           return;

        base.callBackAuxRun(phaseCurrent);


        if (System.currentTimeMillis() - timeOld > TIMEAUXILIARYINTERVAL)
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
     * Guards paintCount, which counts repaints requested by paint() and not yet drawn by
     * paint(Graphics); paint() keeps it at most 1 so only one request is outstanding.
     */
    private static Object syncObject = new Object();

    private static int paintCount;

    //----------------------------------------------------
    public final void run()
    {

        // Installation happens once, on this thread, before the first frame.
        callBackInstallGame();

        // la boucle reprend apres une exception
        while (true)
        {
            // Any Exception from a callback is printed and the frame loop restarts; phase state is
            // kept.
            try
            {
                while (true)
                {
                    if (phaseCurrent != phaseNext)
                    {
                        // Close comes before init, with a collection between, so the old phase's
                        // resources can be released before the new phase loads; both callbacks get
                        // the old and the new phase.
                        callBackClose(phaseCurrent, phaseNext);
                        System.gc();

                        callBackInit(phaseCurrent, phaseNext);

                        flagRedrawAll = true;
                        // phaseCurrent changes only after init, so callBackInit still sees the old
                        // value there.
                        phaseCurrent = phaseNext;
                    }


                    callBackRun(phaseCurrent);

                    // Blocks in serviceRepaints until the frame is drawn.
                    paint();

                    // Covers the whole time since the previous frame's measurement, including the
                    // last sleep.
                    timeDelta = (int) (System.currentTimeMillis() - timeOld);

                    timeOld = System.currentTimeMillis();


                    while (true)
                    {
                        // Pads the frame towards 20 ms, never sleeping less than 3: a delta of 12
                        // gives 8, a delta of 30 gives 3.
                        sleep(Math.max(TIMEGAMEINTERVAL - timeDelta, TIMEMINSLEEP));

                        synchronized(syncObject)
                        {
                            // Keeps sleeping while a requested repaint has not yet been drawn.
                            if (paintCount > 0)
                                continue;

                            paintCount = 0;

                            break;
                        }
                    }

                    // Capped at 50 ms so callbacks step at most that far after a stall; 400
                    // becomes 50.
                    timeDelta = Math.min(timeDelta, TIMEGAMEMAXDELTA);
                }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }
    }



    /**
     * Three entries are read, for the left, centre and right soft key, each an imgSK index or
     * SK_NULL; a shorter array skips the missing keys.
     */
    protected abstract byte[] getSKIndex(int _phase);
    protected abstract void callBackAuxRun(byte _phase);

    protected abstract void callBackInstallGame();
    protected abstract void callBackRun(byte _phase);
    protected abstract void callBackInit(byte _phaseCurrent, byte _phaseNext);
    protected abstract void callBackClose(byte _phaseCurrent, byte _phaseNext);
    protected abstract void callBackPaint(Graphics _g, byte _phase);



    protected static void baseExit()
    {
       main.exit();
    }




    //----------------------------------------------------------
    // selectionne un zone de clip
    protected static void setLocalPaint(int _xClip, int _yClip, int _wClip, int _hClip)
    {
       xClip = _xClip;
       yClip = _yClip;
       wClip = _wClip;
       hClip = _hClip;
    }



    protected static void setDisplayMode(byte _mode)
    {
    	// The argument is replaced by DISPLAY_PORTRAIT, so portrait is what gets stored and the
    	// dimensions are the canvas's own.
    	_mode = DISPLAY_PORTRAIT;
    	
        screenWidth  = base.getWidth();
        screenHeight = base.getHeight();

        //------------
        // supprime les éventuels double buffering n'étant pas utilisé
        imageDoubleBuffering    = null;
        graphicsDoubleBuffering = null;


        //--------------
        //initialisation des touches
        IKEY_UP    = 0x01<< 1;
        IKEY_LEFT  = 0x01<< 2;
        IKEY_RIGHT = 0x01<< 5;
        IKEY_DOWN  = 0x01<< 6;

        KEY_UP    = IKEY_UP    | IKEY_2;
        KEY_LEFT  = IKEY_LEFT  | IKEY_4;
        KEY_RIGHT = IKEY_RIGHT | IKEY_6;
        KEY_DOWN  = IKEY_DOWN  | IKEY_8;

        setLocalPaint(0, 0, screenWidth, screenHeight);


        // sauvegarde en record le changement mode d'affichage

        arrayGameOptions[GAMEOPTIONS_DISPLAY] = _mode;
        // Persists the whole options array on every call.
        saveRecord(GAMEOPTIONS_RECORD_STORE, arrayGameOptions);
    }


    protected static void switchDisplayMode()
    {

        // Steps 0, 1, 2, then back to 0 before calling setDisplayMode.
        setDisplayMode((byte) ((arrayGameOptions[GAMEOPTIONS_DISPLAY] + 1) % DISPLAY_MODE_NB));
    }




    /**
     * The first caller raises paintCount to 1 and requests a repaint; a second caller while one is
     * outstanding backs out. serviceRepaints makes the caller wait until paint(Graphics) has
     * returned.
     */
    private final static void paint()
    {
        synchronized(syncObject)
        {
            paintCount++;

            if (paintCount > 1)
            {
                paintCount--;
                return;
            }
        }


        base.repaint();

        //on attend que la methode paint soit totalement traitée
        base.serviceRepaints();
    }





    /**
     * Called by the system; the decrement releases run's wait loop.
     */
    public void paint(Graphics _g)
    {
        paintPhase(_g, phaseCurrent);

        synchronized(syncObject)
        {
            paintCount--;
        }
    }


    private void paintPhase(Graphics _g, byte _phase)
    {
        try
        {
            if (_phase < 0)
                return;

            //--------------
            //remet tous les parametres d'affichage à 0
            _g.setFont(fontCurrent);
            // Font and clip are reset before the phase paints, so values left by the previous
            // frame do not carry over.
            _g.setClip(xClip, yClip, wClip, hClip);

            callBackPaint(_g, _phase);

            if (flagRedrawAll)
            {
                byte[] tabSK = getSKIndex(_phase);

                // Soft keys are anchored on the bottom edge: left at x 0, centre at half width,
                // right at twice half width; a 240-pixel screen gives 0, 120 and 240. Each key has
                // its own try so a bad index skips only that key.
                for (int k = 0; k < 3; k++)
                {
                    try
                    {
                        int sk = tabSK[k];
                        if (sk != SK_NULL)
                            _g.drawImage(imgSK[sk], k * (screenWidth >> 1), screenHeight, Graphics.BOTTOM | (k == 0 ? Graphics.LEFT
                                : (k == 1 ? Graphics.HCENTER : Graphics.RIGHT)));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch(Throwable e)
        {
            // Throwable is caught here, so a painting failure does not leave this method.
            e.printStackTrace();
        }
    }


    // les loadRecord / save Record
    protected static final byte[] loadRecord(String name)
    {
        RecordStore record = null;
        byte[] buffer = null;

        try
        {
            // Opened without creating, so a missing store yields null; only record 1 is read.
            record = RecordStore.openRecordStore(name, false);
            buffer = record.getRecord(1);
        } catch (Exception ex)
        {
        }
        finally
        {
            try{record.closeRecordStore();}catch (Exception e)
            {}
        }

        return buffer;
    }

    /**
     * sauvegarde des records
     */
    protected static final void saveRecord(String name, byte[] _rec)
    {
        RecordStore record = null;

        try
        {
            record = RecordStore.openRecordStore(name, true);

            if (record != null)
            {
                // Keeps one record: the first save into a fresh store adds record 1, later saves
                // overwrite it.
                if (record.getNumRecords() == 0)
                    record.addRecord(_rec, 0, _rec.length);

                else record.setRecord(1, _rec, 0, _rec.length);
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try{record.closeRecordStore();}catch (Exception e)
            {}
        }
    }

    //------------------------------
    static void zenDrawRGBNokia(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean alpha)
    {
    }



    /**
     * Draws the _w by _h region at (_xSrc, _ySrc) with the given anchor, mirrored for two
     * transforms, using only clipping and drawImage.
     */
    static void zenDrawRegion(Graphics _g, Image _img, int _xSrc, int _ySrc, int _w, int _h, int _transform, int _xDst, int _yDst, int _anchor)
    {
        // The anchor is converted to top-left; for HCENTER with TRANS_MIRROR_ROT180 an odd width
        // shifts one more pixel left, and for VCENTER with TRANS_MIRROR an odd height one more up.
        if ((_anchor & Graphics.RIGHT) != 0)  _xDst -= _w;  else
        if ((_anchor & Graphics.HCENTER) != 0){_xDst -= _w >> 1; if (_transform == Base.TRANS_MIRROR_ROT180) _xDst -= _w & 1;}
        if ((_anchor & Graphics.BOTTOM) != 0) _yDst -= _h;  else
        if ((_anchor & Graphics.VCENTER) != 0){_yDst -= _h >> 1; if (_transform == Base.TRANS_MIRROR) _yDst -= _h & 1;}


        // The caller's clip is saved and restored at the end; a region wholly outside it draws
        // nothing.
        int xc_old = _g.getClipX();
        int yc_old = _g.getClipY();
        int wc_old = _g.getClipWidth();
        int hc_old = _g.getClipHeight();

        // si non visible
        if (xc_old >= (_xDst + _w)) return;
        if (_xDst >= (xc_old + wc_old)) return;
        if (yc_old >= (_yDst + _h)) return;
        if (_yDst >= (yc_old + hc_old)) return;


        // determine le clip
        int xc = xc_old;
        int yc = yc_old;
        int wc = wc_old;
        int hc = hc_old;


        // Intersects the region with the clip; trimming the left edge moves the source start
        // right, except for TRANS_MIRROR, where the left destination edge shows the source's right
        // end, so the right-edge trim moves the source instead. Rows do the same for
        // TRANS_MIRROR_ROT180.
        int d = _xDst - xc;
        if (d > 0){wc -= d; xc = _xDst;}
        else{if (_transform != Base.TRANS_MIRROR) _xSrc -= d; _w += d; _xDst = xc;}

        d = (xc + wc) - _xDst - _w;
        if (d > 0){wc -= d;} else{_w += d; if (_transform == Base.TRANS_MIRROR) _xSrc -= d;}

        d = _yDst - yc;
        if (d > 0){hc -= d; yc = _yDst;}
        else{if (_transform != Base.TRANS_MIRROR_ROT180) _ySrc -= d; _h += d; _yDst = yc;}

        d = (yc + hc) - _yDst - _h;
        if (d > 0){hc -= d;} else{_h += d; if (_transform == Base.TRANS_MIRROR_ROT180) _ySrc -= d;}




        // dessine
        if (_transform == Base.TRANS_NONE)
        {
            // The whole image is placed so the source origin falls at the destination, with the
            // clip exposing only the region.
            _xDst -= _xSrc;
            _yDst -= _ySrc;


            _g.setClip(xc, yc, wc, hc);
            _g.drawImage(_img, _xDst, _yDst, 0);
        }
        else if (_transform == Base.TRANS_MIRROR)
        {
            // Each one-pixel column of the clip gets its own drawImage, placed so destination
            // column x shows source column _xSrc + wc - 1 - x; with _xSrc 0 and wc 4, column 0
            // shows source 3 and column 3 shows source 0.
            _xDst -= _xSrc + wc - 1;
            _yDst -= _ySrc;


            for (int x = 0; x < wc; x++)
            {
                _g.setClip(xc + x, yc, 1, hc);
                _g.drawImage(_img, _xDst + (x << 1), _yDst, 0);
            }
        }
        else if (_transform == Base.TRANS_MIRROR_ROT180)
        {
            // Same as the column case but per row, flipping vertically.
            _xDst -= _xSrc;
            _yDst -= _ySrc + hc - 1;


            for (int y = 0; y < hc; y++)
            {
                _g.setClip(xc, yc + y, wc, 1);
                _g.drawImage(_img, _xDst, _yDst + (y << 1), 0);
            }
        }

        //restaure le clip
        _g.setClip(xc_old, yc_old, wc_old, hc_old);
    }

    //------------------------------
    protected void drawString(Graphics _g, Font _font, String _str, int _x, int _y, int _anchor)
    {
        // The font is swapped only for this call and restored, so the font set by paintPhase stays
        // in force.
        Font old_Font = _g.getFont();

        _g.setFont(_font);

        _g.drawString(_str, _x, _y, _anchor);

        _g.setFont(old_Font);
    }

}
