package com.dalnevia.gts;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The stealth game: its phases (install, splash, menus, loading, stage begin, play, scripts,
 * insult, level end) and the level state that Floor, Placeable, Moveable, Character, Effect and
 * ScriptEvent share through its statics.
 */
public class Game extends Base
{
    private static Game game;

    /**
     * Only one instance is ever created. Later calls ignore _main and return the first instance.
     */
    static Game create(Main _main)
    {
        if(game == null)
            game = new Game(_main);

        return game;
    }

    protected Game(Main _main)
    {
        super(_main);
    }

    protected static void exit()
    {
        baseExit();
    }

    /**
     * Coming back from an interruption during a level opens the pause menu rather than going on
     * at once.
     */
    protected static void resume()
    {
        baseResume();

        if(isLevelPhase(phaseCurrent))
            pause();
    }

    private static void pause()
    {
        pausedPhase = phaseCurrent;
        phaseNext = PHASE_MENUPAUSE;
    }

    private static boolean isLevelPhase(int _phase)
    {
        return _phase == PHASE_PLAY || _phase == PHASE_SCRIPT || _phase == PHASE_STAGE_BEGIN || _phase == PHASE_INSULT || _phase == PHASE_DIGICODE;
    }

    protected byte[] getSKIndex(int _phase)
    {
        return SKIndex[_phase];
    }

    /**
     * Runs before anything is shown. A missing options record marks a first install: sound and
     * vibration then start on.
     */
    protected void callBackInstallGame()
    {
        random = new Random(System.currentTimeMillis());
        barProgressCurrent = 0;

        arrayGameOptions = loadRecord(GAMEOPTIONS_RECORD_STORE);
        if(arrayGameOptions == null)
        {
            arrayGameOptions = new byte[NB_GAMEOPTIONS];
            arrayGameOptions[GAMEOPTIONS_SOUND] = 1;
            arrayGameOptions[GAMEOPTIONS_VIBRA] = 1;
        }
        // Also saves the options, so a first install leaves its record
        setDisplayMode(arrayGameOptions[GAMEOPTIONS_DISPLAY]);

        fontCurrent = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontCurrentHeight = fontCurrent.getHeight();

        imgInstall = loadImg(IMG_DIR_INSTALL, 0);
        imgSK = loadDirImg(IMG_DIR_SK, 0, IMG_NB_SK);

        // The install bar sits above the soft keys and the two install lines, and the logo is
        // centred in the space above it.
        yInstallBar = screenHeight - (imgSK[0].getHeight() + INSTALL_BAR_HEIGHT + 2 * fontCurrentHeight);
        yLogo = Math.max((yInstallBar - imgInstall.getHeight()) >> 1, 0);

        arrayStringBaseText = loadTxt(TEXT_LANG + arrayGameOptions[GAMEOPTIONS_LANG], TEXT_INSTALLATION, NB_BASETEXT);

        music = loadDirSound(SOUNDMIDI, SND_DIR, 0, SND_NB);

        phaseNext = PHASE_INSTALL;
    }

    protected void callBackAuxRun(byte _phase)
    {
        if(_phase == PHASE_INSTALL && (keyEvent & IKEY_SOFT1) != 0)
            exit();
    }

    protected void callBackInit(byte _oldPhase, byte _phase)
    {
        // In-game phases play the in-game music, loading is silent and every other phase plays
        // the menu music.
        if(_phase == PHASE_LOADING)
            stopSound();
        else if(_phase >= PHASE_SPLASHSCREEN)
            playSound(music[isLevelPhase(_phase) || _phase == PHASE_LEVEL_END || _phase == PHASE_GAME_COMPLETE ? SND_GAME : SND_MENU], -1, true, false);

        switch(_phase)
        {
            case PHASE_SPLASHSCREEN:
                imgSplash = loadImg(IMG_DIR_SPLASH, 0);
                animationTimer = SPLASH_TIME;
                textLines = new Vector();
                cutSystemString(getText(TEXT_LEGAL), textLines, screenWidth);
                break;

            case PHASE_MENUQUIT:
                // "No" and back return to the menu the quit menu was opened from
                menuPhaseBack[MENU_QUIT] = _oldPhase;
            case PHASE_MENUMAIN:
            case PHASE_MENUOPTIONS:
            case PHASE_MENUPAUSE:
                short[] items = menuItems[getMenu(_phase)];
                menuStrings = new String[items.length];
                for(int i = 0; i < items.length; i++)
                    menuStrings[i] = getText(items[i]);
                menuSelection = 0;
                break;

            case PHASE_HELP:
                textLines = new Vector();
                cutSystemString(getText(TEXT_HELP_TEXT), textLines, screenWidth - (TEXT_MARGIN << 1));
                scrollY = 0;
                scrollYMax = Math.max(0, textLines.size() - (screenHeight - (TEXT_MARGIN << 1)) / fontCurrentHeight);
                break;

            case PHASE_LOADING:
                // skipRun lets the loading text be painted once before the blocking load
                message = getText(TEXT_LOADING);
                skipRun = true;
                break;

            case PHASE_STAGE_BEGIN:
                message = getText(TEXT_LEVEL) + " " + (currentLevel + 1);
                animationTimer = STAGE_BEGIN_TIME;
                break;

            case PHASE_PLAY:
                zoneReady = false;
                break;

            case PHASE_INSULT:
                initInsult();
                break;

            case PHASE_DIGICODE:
                digicode = "";
                break;

            case PHASE_LEVEL_END:
                countDownActivated = false;
                message = getText(hasWon ? TEXT_MISSION_COMPLETE : TEXT_MISSION_FAILED);
                animationTimer = LEVEL_END_TIME;
                break;

            case PHASE_GAME_COMPLETE:
                message = getText(TEXT_GAME_COMPLETE);
                animationTimer = LEVEL_END_TIME;
                break;
        }
    }

    protected void callBackRun(byte _phase)
    {
        // The loading text is painted for one frame before the blocking load
        if(skipRun)
        {
            skipRun = false;
            return;
        }

        switch(_phase)
        {
            case PHASE_INSTALL:
                phaseNext = PHASE_SPLASHSCREEN;
                break;

            case PHASE_SPLASHSCREEN:
                if((animationTimer -= timeDelta) <= 0 || (keyEvent & (KEY_SEL | IKEY_SOFT)) != 0)
                    phaseNext = PHASE_MENUMAIN;
                break;

            case PHASE_MENUMAIN:
                if(runMenu(false))
                {
                    switch(menuSelection)
                    {
                        case 0:
                            currentLevel = 0;
                            phaseNext = PHASE_LOADING;
                            break;
                        case 1:
                            phaseNext = PHASE_MENUOPTIONS;
                            break;
                        case 2:
                            phaseNext = PHASE_HELP;
                            break;
                        case 3:
                            phaseNext = PHASE_MENUQUIT;
                            break;
                    }
                }
                break;

            case PHASE_MENUOPTIONS:
                if(runMenu(true))
                {
                    if(menuSelection == 0)
                        setSoundVolume(getSoundVolume() != 0 ? 0 : 1);
                    else
                        setVibraVolume(getVibraVolume() != 0 ? 0 : 1);
                    flagRedrawAll = true;
                }
                break;

            case PHASE_MENUQUIT:
                if(runMenu(true))
                {
                    if(menuSelection == 1)
                        phaseNext = menuPhaseBack[MENU_QUIT];
                    else if(menuPhaseBack[MENU_QUIT] == PHASE_MENUPAUSE)
                    {
                        // Leaving a level from the pause menu goes back to the main menu
                        disposeLevel();
                        phaseNext = PHASE_MENUMAIN;
                    }
                    else
                        exit();
                }
                break;

            case PHASE_MENUPAUSE:
                if(runMenu(true))
                {
                    if(menuSelection == 0)
                        phaseNext = pausedPhase;
                    else
                        phaseNext = PHASE_MENUQUIT;
                }
                break;

            case PHASE_HELP:
                if((keyEvent & KEY_UP) != 0)
                    scrollY = Math.max(scrollY - 1, 0);
                if((keyEvent & KEY_DOWN) != 0)
                    scrollY = Math.min(scrollY + 1, scrollYMax);
                if((keyEvent & IKEY_SOFT2) != 0)
                    phaseNext = PHASE_MENUMAIN;
                flagRedrawAll = true;
                break;

            case PHASE_LOADING:
                startAuxiliaryTask();
                loadLevel();
                stopAuxiliaryTask();
                phaseNext = PHASE_STAGE_BEGIN;
                break;

            case PHASE_STAGE_BEGIN:
                // All planes are shown while this phase is current (Floor.initYPos)
                Floor.initZoneDimension(0, HUD_HEIGHT, screenWidth, screenHeight - (HUD_HEIGHT << 1));
                followPlayer();
                if((animationTimer -= timeDelta) <= 0 || (keyEvent & KEY_SEL) != 0)
                    phaseNext = PHASE_PLAY;
                break;

            case PHASE_PLAY:
                runPlay();
                break;

            case PHASE_SCRIPT:
                runScript();
                break;

            case PHASE_INSULT:
                runInsult();
                break;

            case PHASE_DIGICODE:
                runDigicode();
                break;

            case PHASE_LEVEL_END:
            case PHASE_GAME_COMPLETE:
                player.simulate(timeDelta);
                if((animationTimer -= timeDelta) <= 0 && keyEvent != 0)
                {
                    if(_phase == PHASE_GAME_COMPLETE)
                        phaseNext = PHASE_MENUMAIN;
                    else
                    {
                        // A won level leads to the next one, a lost one is played again
                        if(hasWon)
                            currentLevel++;
                        phaseNext = PHASE_LOADING;
                    }
                }
                break;
        }

        keyEvent = 0;
    }

    protected void callBackClose(byte _oldPhase, byte _phase)
    {
        switch(_oldPhase)
        {
            case PHASE_SPLASHSCREEN:
                imgSplash = dispose(imgSplash);
                textLines = null;
                break;
            case PHASE_MENUMAIN:
            case PHASE_MENUOPTIONS:
            case PHASE_MENUQUIT:
            case PHASE_MENUPAUSE:
                menuStrings = dispose(menuStrings);
                break;
            case PHASE_HELP:
                textLines = null;
                break;
            case PHASE_GAME_COMPLETE:
                disposeLevel();
                break;
        }
    }

    protected void callBackPaint(Graphics _g, byte _phase)
    {
        switch(_phase)
        {
            case PHASE_INSTALL:
                if(flagRedrawAll)
                {
                    _g.setColor(COLOR_WHITE);
                    _g.fillRect(0, 0, screenWidth, screenHeight);
                    _g.drawImage(imgInstall, screenWidth >> 1, yLogo, Graphics.TOP | Graphics.HCENTER);
                    _g.setColor(COLOR_BLACK);
                    int y = yInstallBar + (INSTALL_BAR_HEIGHT << 1);
                    for(int i = 0; i < NB_BASETEXT; i++, y += fontCurrentHeight)
                        _g.drawString(arrayStringBaseText[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    _g.setColor(COLOR_RED);
                    _g.drawRect((screenWidth >> 2) - 1, yInstallBar - 1, (screenWidth >> 1) + 1, INSTALL_BAR_HEIGHT + 1);
                }
                _g.setColor(COLOR_RED);
                _g.fillRect(screenWidth >> 2, yInstallBar, Math.min(screenWidth >> 1, barProgressCurrent * (screenWidth >> 1) / INSTALL_PROGRESS_TOTAL), INSTALL_BAR_HEIGHT);
                break;

            case PHASE_SPLASHSCREEN:
                if(flagRedrawAll)
                {
                    _g.setColor(COLOR_BLACK);
                    _g.fillRect(0, 0, screenWidth, screenHeight);
                    _g.drawImage(imgSplash, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    drawLines(_g, textLines, 0, screenHeight - textLines.size() * fontCurrentHeight, screenHeight);
                }
                break;

            case PHASE_MENUMAIN:
            case PHASE_MENUOPTIONS:
            case PHASE_MENUQUIT:
            case PHASE_MENUPAUSE:
                if(flagRedrawAll)
                    paintMenu(_g, _phase);
                break;

            case PHASE_HELP:
                _g.setColor(COLOR_BACKGROUND);
                _g.fillRect(0, 0, screenWidth, screenHeight);
                drawLines(_g, textLines, scrollY, TEXT_MARGIN, screenHeight - TEXT_MARGIN);
                break;

            case PHASE_LOADING:
                _g.setColor(COLOR_BLACK);
                _g.fillRect(0, 0, screenWidth, screenHeight);
                drawMessage(_g, message, screenHeight >> 1);
                break;

            case PHASE_STAGE_BEGIN:
                paintLevel(_g);
                drawMessage(_g, message, screenHeight >> 1);
                break;

            case PHASE_PLAY:
            case PHASE_SCRIPT:
            case PHASE_INSULT:
                paintLevel(_g);
                break;

            case PHASE_DIGICODE:
                paintLevel(_g);
                drawMessage(_g, getText(TEXT_CODE) + " " + digicode + "____".substring(digicode.length()), screenHeight >> 1);
                break;

            case PHASE_LEVEL_END:
            case PHASE_GAME_COMPLETE:
                paintLevel(_g);
                drawMessage(_g, message, screenHeight >> 1);
                break;
        }
    }

    /**
     * Handles the navigation shared by all menus and returns true when an item is chosen. Entry 0
     * of menuStrings is the title, so menuSelection counts from the first entry after it.
     */
    private static boolean runMenu(boolean _canGoBack)
    {
        int nb_Items = menuStrings.length - 1;

        if((keyEvent & KEY_UP) != 0)
        {
            menuSelection = (menuSelection + nb_Items - 1) % nb_Items;
            flagRedrawAll = true;
        }
        if((keyEvent & KEY_DOWN) != 0)
        {
            menuSelection = (menuSelection + 1) % nb_Items;
            flagRedrawAll = true;
        }
        if(_canGoBack && (keyEvent & IKEY_SOFT2) != 0)
        {
            phaseNext = phaseCurrent == PHASE_MENUPAUSE ? pausedPhase : menuPhaseBack[getMenu(phaseCurrent)];
            return false;
        }
        // The left soft key opens the quit menu, and in the quit menu it exits
        if((keyEvent & IKEY_SOFT1) != 0)
        {
            if(phaseCurrent == PHASE_MENUQUIT)
                exit();
            else
                phaseNext = PHASE_MENUQUIT;
            return false;
        }
        return (keyEvent & KEY_SEL) != 0;
    }

    private static int getMenu(int _phase)
    {
        switch(_phase)
        {
            case PHASE_MENUOPTIONS:
                return MENU_OPTIONS;
            case PHASE_MENUQUIT:
                return MENU_QUIT;
            case PHASE_MENUPAUSE:
                return MENU_PAUSE;
            default:
                return MENU_MAIN;
        }
    }

    private static void paintMenu(Graphics _g, int _phase)
    {
        _g.setColor(COLOR_BACKGROUND);
        _g.fillRect(0, 0, screenWidth, screenHeight);

        int lineHeight = fontCurrentHeight + MENU_ITEM_PAD_Y;
        int y = (screenHeight - menuStrings.length * lineHeight) >> 1;
        for(int i = 0; i < menuStrings.length; i++, y += lineHeight)
        {
            String str = menuStrings[i];
            // The options show the state they toggle
            if(_phase == PHASE_MENUOPTIONS && i > 0)
                str += ": " + getText((i == 1 ? getSoundVolume() : getVibraVolume()) != 0 ? TEXT_ON : TEXT_OFF);

            _g.setColor(i == 0 ? COLOR_MENU_TITLE : (i == menuSelection + 1 ? COLOR_MENU_SELECTED : COLOR_MENU_UNSELECTED));
            _g.fillRect(MENU_MARGIN_X, y, screenWidth - (MENU_MARGIN_X << 1), lineHeight - 1);
            _g.setColor(i == 0 ? COLOR_BLACK : COLOR_WHITE);
            _g.drawString(str, screenWidth >> 1, y + (MENU_ITEM_PAD_Y >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the lines of a Vector from index _first, centred, from _y down to _yMax.
     */
    private static void drawLines(Graphics _g, Vector _lines, int _first, int _y, int _yMax)
    {
        _g.setColor(COLOR_TEXT);
        for(int i = _first; i < _lines.size() && _y + fontCurrentHeight <= _yMax; i++, _y += fontCurrentHeight)
            _g.drawString((String) _lines.elementAt(i), screenWidth >> 1, _y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A message in a box centred on _y, cut into lines that fit the screen.
     */
    private static void drawMessage(Graphics _g, String _str, int _y)
    {
        Vector lines = new Vector();
        cutSystemString(_str, lines, screenWidth - (TEXT_MARGIN << 2));
        int w = 0;
        for(int i = 0; i < lines.size(); i++)
            w = Math.max(w, fontCurrent.stringWidth((String) lines.elementAt(i)));
        w += TEXT_MARGIN << 1;
        int h = lines.size() * fontCurrentHeight + TEXT_MARGIN;
        _g.setColor(COLOR_BACKGROUND);
        _g.fillRect((screenWidth - w) >> 1, _y - (h >> 1), w, h);
        _g.setColor(COLOR_TEXT);
        _g.drawRect((screenWidth - w) >> 1, _y - (h >> 1), w - 1, h - 1);
        drawLines(_g, lines, 0, _y - (lines.size() * fontCurrentHeight >> 1), screenHeight);
    }

    private static String getText(int _index)
    {
        return loadTxt(TEXT_LANG + arrayGameOptions[GAMEOPTIONS_LANG], _index, 1)[0];
    }

    private static Image[] loadZenImage(int _dir, int _set)
    {
        // Each set is an image file followed by its palette
        return ZenImgDecoder.decodeZIMG(loadBin(_dir, (_set << 1) + 1), loadBin(_dir, _set << 1));
    }

    //------------------------------------------------------------------------------------------
    // Level loading

    /**
     * Reads the level file of currentLevel: environment, player type, tile sequences, floor
     * labels, then each floor with its objects and camera links, and last the start of the
     * player. Images are loaded once; the tiles follow the environment of each level.
     */
    private static void loadLevel()
    {
        disposeLevel();

        DataInputStream in = new DataInputStream(getInputStream(LEVEL_DIR, currentLevel));
        try
        {
            environment = in.readByte();
            byte player_Type = in.readByte();

            envSequences = new byte[in.readByte()][];
            for(int i = 0; i < envSequences.length; i++)
                envSequences[i] = readBytes(in);

            imgStrFloors = new String[in.readByte()];
            for(int i = 0; i < imgStrFloors.length; i++)
                imgStrFloors[i] = in.readUTF();

            Moveable.currentID = Moveable.FIRST_CUSTOM_ID;
            floors = new Floor[in.readByte()];
            for(int f = 0; f < floors.length; f++)
            {
                Floor floor = floors[f] = new Floor(in.readShort(), in.readByte(), in.readShort());
                floor.level = in.readByte();
                in.readFully(floor.defaultSequences);

                floor.tileSequences = new byte[in.readByte()][];
                for(int i = 0; i < floor.tileSequences.length; i++)
                    floor.tileSequences[i] = readBytes(in);

                floor.triggers = new short[in.readByte()];
                floor.activeTriggers = new boolean[floor.triggers.length];
                for(int i = 0; i < floor.triggers.length; i++)
                {
                    floor.triggers[i] = in.readShort();
                    floor.activeTriggers[i] = true;
                }

                Placeable[] objects = new Placeable[in.readByte()];
                for(int i = 0; i < objects.length; i++)
                    objects[i] = readObject(in, floor);

                floor.cameraLinks = new Placeable[in.readByte()][2];
                floor.cameraLinksDrawn = new boolean[floor.cameraLinks.length];
                for(int i = 0; i < floor.cameraLinks.length; i++)
                {
                    floor.cameraLinks[i][0] = objects[in.readByte()];
                    floor.cameraLinks[i][1] = objects[in.readByte()];
                }
            }

            Floor start = floors[in.readByte()];
            player = new Character(player_Type, start, in.readShort(), in.readByte());
            in.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        player.ID = player.type == Character.TYPE_MAX ? Moveable.MAX_ID : Moveable.AGENT99_ID;
        player.lookingDir = 1;
        player.setAnim(Character.ANIM_STAND, true, true);
        max = player;
        // When the player is Agent 99, Max is one of the level's characters
        for(int f = 0; f < floors.length; f++)
            for(int i = 0; i < floors[f].objectList.size(); i++)
                if(get(floors[f].objectList, i).category == Placeable.CATEGORY_CHARACTER && get(floors[f].objectList, i).type == Character.TYPE_MAX)
                {
                    max = (Character) get(floors[f].objectList, i);
                    max.ID = Moveable.MAX_ID;
                }

        loadImages();

        effectList = currentEffectList = new Vector();
        displayBuffer = new Vector[1];
        enterFloor(player.floor);

        ScriptEvent.loadScripts(SCRIPT_DIR, currentLevel);

        ammo = STARTING_AMMO;
        petrol = 0;
        floss = 0;
        currentWeapon = WEAPON_GUN;
        insult = 0;
        hasWon = false;
        onAlert = oldAlert = false;
        alarm = -1;
        Moveable.AISight = Moveable.AI_SIGHT_TILE_NB;
        countDownActivated = false;
        laserImmunity = -1;
        noiseTile = -1;
        crossBowState = 0;
        flameThrowerTimer = -1;
        liftStep = 0;
        currentPlaceable = null;
        hacking = false;
        codes = null;
        transitionAnimationMode = 0;
    }

    /**
     * An object is its category, type, tile, plane and value, then its way points (characters and
     * moveables), then whether it respawns on each visit of its floor.
     */
    private static Placeable readObject(DataInputStream _in, Floor _floor) throws IOException
    {
        byte category = _in.readByte();
        byte type = _in.readByte();
        short tile = _in.readShort();
        byte plane = _in.readByte();

        Placeable obj;
        if(category == Placeable.CATEGORY_CHARACTER)
            obj = new Character(type, _floor, tile, plane);
        else if(category == Placeable.CATEGORY_MOVEABLE)
            obj = new Moveable(type, _floor, tile, plane);
        else
            obj = new Placeable(category, type, _floor, tile, plane);
        obj.value = _in.readInt();

        byte[] way_Points = readBytes(_in);
        if(way_Points.length > 0)
        {
            ((Moveable) obj).wayPoints = way_Points;
            ((Moveable) obj).initWayPointValue(0, true, true);
        }

        if(_in.readBoolean())
            _floor.respawnBuffer.addElement(obj);
        else
            _floor.objectList.addElement(obj);

        return obj;
    }

    private static byte[] readBytes(DataInputStream _in) throws IOException
    {
        byte[] bytes = new byte[_in.readUnsignedByte()];
        _in.readFully(bytes);
        return bytes;
    }

    private static void loadImages()
    {
        if(imgObject == null)
        {
            imgObject = loadZenImage(IMG_DIR_OBJECT, 0);

            imgCharacter = new Image[Character.SPRITE_NB][];
            for(int i = 0; i < Character.SPRITE_NB; i++)
                imgCharacter[i] = loadZenImage(IMG_DIR_CHARACTER, i);

            Character.ANIM_OFFSET = new int[NB_SHAPES][][];
            for(int i = 0; i < NB_SHAPES; i++)
                Character.readAnimOffsets(loadBin(BIN_DIR_OFFSETS, i), i);

            imgFlash = loadZenImage(IMG_DIR_GFX, GFX_FLASH);
            imgBlast = loadZenImage(IMG_DIR_GFX, GFX_BLAST);
            imgSmoke = loadZenImage(IMG_DIR_GFX, GFX_SMOKE);
            imgRadioactiveSmoke = loadZenImage(IMG_DIR_GFX, GFX_RADIOACTIVE_SMOKE);
            imgOpenBox = loadZenImage(IMG_DIR_GFX, GFX_OPEN_BOX);
            imgFlame = loadZenImage(IMG_DIR_GFX, GFX_FLAME);
            imgSplashed = loadZenImage(IMG_DIR_GFX, GFX_SPLASHED);
            imgAI = loadZenImage(IMG_DIR_GFX, GFX_AI);
            imgTakeableMask = loadZenImage(IMG_DIR_GFX, GFX_TAKEABLE_MASK)[0];

            // See-through variants, drawn when the player stands behind them
            imgWallAlpha = createAlphaImage(imgObject[Placeable.IMAGE_REFS[Placeable.CATEGORY_UNMUTABLE][Placeable.TYPE_WALL][0]], ALPHA);
            imgDoorAlpha = createAlphaImage(imgObject[Placeable.IMAGE_REFS[Placeable.CATEGORY_UNMUTABLE][Placeable.TYPE_DOOR][0]], ALPHA);
            imgFrontPostAlpha = createAlphaImage(imgObject[Placeable.IMAGE_REFS[Placeable.CATEGORY_UNMUTABLE][Placeable.TYPE_FRONT_POST][0]], ALPHA);
        }
        imgTile = loadZenImage(IMG_DIR_TILE, environment);
        ZenImgDecoder.releaseRessource();
    }

    private static void disposeLevel()
    {
        ScriptEvent.disposeLoadedScripts();
        floors = null;
        currentFloor = null;
        currentMoveableList = null;
        displayBuffer = null;
        effectList = currentEffectList = null;
        player = max = null;
        activeLift = null;
        currentPlaceable = null;
        imgTile = dispose(imgTile);
    }

    /**
     * The floor's object list is its draw list: it holds the player while he is on that floor,
     * and scripts add to it. The moveable list is taken from it.
     */
    private static void enterFloor(Floor _floor)
    {
        currentFloor = _floor;
        _floor.objectList.addElement(player);
        _floor.prepare();
        displayBuffer[0] = _floor.objectList;
        updateMoveableList();
    }

    private static void leaveFloor()
    {
        removeElement(currentFloor.objectList, player);
        currentFloor.release();
        effectList.removeAllElements();
    }

    private static void updateMoveableList()
    {
        currentMoveableList = new Vector();
        for(int i = 0; i < displayBuffer[0].size(); i++)
            if(get(displayBuffer[0], i).category == Placeable.CATEGORY_MOVEABLE || get(displayBuffer[0], i).category == Placeable.CATEGORY_CHARACTER)
                currentMoveableList.addElement(displayBuffer[0].elementAt(i));
    }

    //------------------------------------------------------------------------------------------
    // Play

    /**
     * One frame of play: keys, then the alert, countdown and timers, the simulation of every
     * moveable and the animation of every object, what the tile under the player does, the
     * pending kick, the weapons, the display order and the camera.
     */
    private static void runPlay()
    {
        if(!zoneReady)
        {
            Floor.initZoneDimension(0, HUD_HEIGHT, screenWidth, screenHeight - (HUD_HEIGHT << 1));
            zoneReady = true;
        }
        if((keyEvent & IKEY_SOFT2) != 0)
        {
            pause();
            return;
        }

        oldAlert = onAlert;
        // A camera's alarm keeps the alert up for a while; guards who see the player raise it
        // again while they simulate.
        onAlert = alarm >= 0;
        if(alarm >= 0 && (alarm += timeDelta) >= ALARM_TIME)
        {
            alarm = -1;
            Moveable.AISight = Moveable.AI_SIGHT_TILE_NB;
        }

        if(countDownActivated)
        {
            int seconds = countDown / 1000;
            countDown -= timeDelta;
            if(countDown / 1000 != seconds)
                repaintHudUp = true;
            // The level is lost when the countdown runs out
            if(countDown <= 0)
            {
                countDownActivated = false;
                hasWon = false;
                phaseNext = PHASE_LEVEL_END;
            }
        }

        if(laserImmunity >= 0 && (laserImmunity += timeDelta) >= LASER_IMMUNITY_TIME)
            laserImmunity = -1;

        noiseTile = -1;

        if(liftStep != 0)
            runLift();
        else if(player.health > 0)
            controlPlayer();

        updateWeapons();

        oldPlayerPosX = player.posX;
        for(int i = 0; i < currentMoveableList.size(); i++)
            ((Moveable) currentMoveableList.elementAt(i)).simulate(timeDelta);
        animate(displayBuffer[0]);
        animate(effectList);

        // The alert as the moveables left it: a camera raises it while it simulates
        if(onAlert != oldAlert)
            repaintHudUp = true;

        // A flight ends at the floor's ends too
        if(crossBowState == CROSSBOW_FLYING && player.isAgainstBorder)
        {
            crossBowState = 0;
            player.resumeAnim();
        }

        if(liftStep == 0 && player.health > 0 && !player.isChangingPlane)
            checkTile();

        // The pending kick of the player hits its target once the punch reaches its hold frame
        if(currentPlaceable != null && player.checkForWait() == Character.ANIM_PUNCH)
        {
            Character target = (Character) currentPlaceable;
            currentPlaceable = null;
            target.isBeingHit(sign(player.tile - target.tile, true), false, KICK_INSULT, player, Character.POWER[player.type]);
            currentEffectList.addElement(new Effect(Effect.TYPE_IMPACT_BLOOD, currentFloor, target.tile, target.plane, target.posX >> 8, Floor.getCharacterPosY(target.plane) - player.getHandOffsetY()));
            player.resumeAnim();
        }

        sortBuffer(displayBuffer[0], true);
        followPlayer();
    }

    /**
     * Held keys walk; a new press changes plane, takes a lift, switches weapon, or uses
     * what the player stands at, or else attacks.
     */
    private static void controlPlayer()
    {
        if((key & KEY_LEFT) != 0)
            player.move(-1, true);
        else if((key & KEY_RIGHT) != 0)
            player.move(1, true);

        if((keyEvent & KEY_UP) != 0)
        {
            if(player.plane == Floor.SECOND_ACTION_PLANE && currentFloor.getPhysics(player.tile, player.plane) == Floor.PHYSICS_LIFT)
                useLift();
            else if(player.plane == Floor.FIRST_ACTION_PLANE)
                player.changePlane(-1, true);
        }
        if((keyEvent & KEY_DOWN) != 0 && player.plane == Floor.SECOND_ACTION_PLANE)
            player.changePlane(1, true);

        // The crossbow comes with dental floss and the flame thrower with petrol
        if((keyEvent & IKEY_STAR) != 0 && player.type == Character.TYPE_MAX)
        {
            do
                currentWeapon = (currentWeapon + 1) % NB_WEAPONS;
            while((currentWeapon == WEAPON_CROSSBOW && floss == 0) || (currentWeapon == WEAPON_FLAME_THROWER && petrol == 0));
            repaintHudDown = true;
        }

        if((keyEvent & KEY_SEL) != 0 && !useObject())
            player.attack();
    }

    /**
     * Fire against a door opens it, or asks the code of a locked one. Fire on a computer or keypad
     * hacks it. Returns false when there is nothing to use, so that the player attacks.
     */
    private static boolean useObject()
    {
        if(player.againstObstacle == Floor.PHYSICS_DOOR)
        {
            // Same place as a guard looks for the door he stands against
            Placeable door = get(currentFloor.objectList, Placeable.CATEGORY_UNMUTABLE, -1, player.tile + (player.lookingDir == -1 ? -2 : 0), player.plane);
            if(door != null && (door.type == Placeable.TYPE_DOOR || door.type == Placeable.TYPE_LOCKED_DOOR) && door.animFrame == 0)
            {
                if(isLocked(door))
                    enterCode(door);
                else
                    openCurrentDoor(door, player);
                return true;
            }
        }
        if(currentFloor.getPhysics(player.tile, player.plane) == Floor.PHYSICS_DISPLAY)
        {
            // The codes of the floor's locked doors and lifts show once the hack is done
            hacking = true;
            if(player.type == Character.TYPE_MAX)
                player.setAnim(Character.ANIM_HACK, true, true);
            return true;
        }
        return false;
    }

    private static boolean isLocked(Placeable _obj)
    {
        return (_obj.type == Placeable.TYPE_LOCKED_DOOR || _obj.type == Placeable.TYPE_LOCKED_LIFT) && (_obj.value >> 16) != -1;
    }

    private static void enterCode(Placeable _lock)
    {
        lockedObject = _lock;
        phaseNext = PHASE_DIGICODE;
    }

    /**
     * Digits build the code; the fourth one checks it. The right code unlocks (the value's high
     * half becomes -1) and opens a door. The right soft key gives up.
     */
    private static void runDigicode()
    {
        for(int i = 0; i < 10; i++)
            if((keyEvent & (IKEY_0 << i)) != 0)
                digicode += i;

        if(digicode.length() == CODE_LENGTH)
        {
            if(Integer.parseInt(digicode) == lockedObject.value >> 16)
            {
                lockedObject.value |= 0xFFFF0000;
                if(lockedObject.type == Placeable.TYPE_LOCKED_DOOR)
                    openCurrentDoor(lockedObject, player);
            }
            phaseNext = PHASE_PLAY;
        }
        if((keyEvent & IKEY_SOFT2) != 0)
            phaseNext = PHASE_PLAY;
        flagRedrawAll = true;
    }

    /**
     * Reacts to the physics of the player's tile: a pickup is taken, a script starts, the end tile
     * wins the level, an insult tile lets a full meter insult the guard who stands there.
     */
    private static void checkTile()
    {
        int row = Math.max(0, player.plane - Floor.SECOND_ACTION_PLANE);
        switch(currentFloor.getPhysics(player.tile, player.plane))
        {
            case Floor.PHYSICS_TAKEABLE:
                take(get(currentFloor.objectList, Placeable.CATEGORY_TAKEABLE, -1, player.tile, player.plane));
                break;

            case Floor.PHYSICS_SCRIPT:
                // The trigger byte is 0x80 | script number; it runs once
                int script = currentFloor.tilePhysics[row][player.tile] & 0x0F;
                for(int i = 0; i < currentFloor.triggers.length; i++)
                    if((currentFloor.triggers[i] >> 8 & 0xFF) == player.tile)
                        currentFloor.activeTriggers[i] = false;
                currentFloor.tilePhysics[0][player.tile] = currentFloor.tilePhysics[1][player.tile] = 0;
                ScriptEvent.prepare(script, player.tile);
                phaseNext = PHASE_SCRIPT;
                break;

            case Floor.PHYSICS_END:
                hasWon = true;
                phaseNext = currentLevel == LAST_LEVEL ? PHASE_GAME_COMPLETE : PHASE_LEVEL_END;
                break;

            case Floor.PHYSICS_INSULT:
                Character guard = getCharacter(currentMoveableList, -1, Character.AI_GUARD, player.tile, player.plane, 0, 0, player);
                if(guard != null && currentLevel >= INSULT_LEVEL && insult >= FULL_INSULT)
                {
                    currentPlaceable = guard;
                    phaseNext = PHASE_INSULT;
                }
                break;
        }

        if(hacking && (player.type != Character.TYPE_MAX || player.checkForWait() == Character.ANIM_HACK))
        {
            hacking = false;
            player.resumeAnim();
            codes = "";
            for(int i = 0; i < currentFloor.objectList.size(); i++)
                if(isLocked(get(currentFloor.objectList, i)))
                    codes += " " + (get(currentFloor.objectList, i).value >> 16);
            repaintHudDown = true;
        }
    }

    /**
     * Health, ammo, petrol and dental floss pickups, by thirds of the type range.
     */
    private static void take(Placeable _item)
    {
        if(_item == null)
            return;
        int amount = Placeable.TAKEABLE_VALUES[_item.type];
        switch(_item.type / 3)
        {
            case 0:
                player.health = (byte) Math.min(FULL_HEALTH, player.health + amount);
                repaintHudUp = true;
                break;
            case 1:
                ammo = Math.min(MAX_AMMO, ammo + amount);
                break;
            case 2:
                petrol += amount;
                break;
            default:
                floss += amount;
                break;
        }
        repaintHudDown = true;
        removeElement(currentFloor.objectList, _item);
        currentFloor.setPhysics(_item.tile, _item.plane, Floor.PHYSICS_NONE);
    }

    /**
     * A lift on the plane behind takes the player when he presses up on its tile. A locked one
     * asks its code first.
     */
    private static void useLift()
    {
        Placeable lift = get(currentFloor.objectList, Placeable.CATEGORY_UNMUTABLE, Placeable.TYPE_LIFT, player.tile, player.plane - 1);
        if(lift == null)
            lift = get(currentFloor.objectList, Placeable.CATEGORY_UNMUTABLE, Placeable.TYPE_LOCKED_LIFT, player.tile, player.plane - 1);
        if(lift == null)
            return;
        if(isLocked(lift))
        {
            enterCode(lift);
            return;
        }
        activeLift = lift;
        liftStep = LIFT_OPENING;
    }

    /**
     * The lift doors open (animTimer 0 to 1024 slides them apart), the player steps in to plane 3,
     * the doors close, the floors change, and the same again the other way on the floor that the
     * low byte of the lift's value names, at the lift there that leads back.
     */
    private static void runLift()
    {
        switch(liftStep)
        {
            case LIFT_OPENING:
            case LIFT_ARRIVED:
                if((activeLift.animTimer += timeDelta) >= LIFT_DOOR_TIME)
                {
                    activeLift.animTimer = LIFT_DOOR_TIME;
                    player.changePlane(liftStep == LIFT_OPENING ? -1 : 1, false);
                    liftStep++;
                }
                break;

            case LIFT_ENTERING:
            case LIFT_LEAVING:
                if(!player.isChangingPlane)
                    liftStep++;
                break;

            case LIFT_CLOSING:
            case LIFT_CLOSING_BEHIND:
                if((activeLift.animTimer -= timeDelta) <= 0)
                {
                    activeLift.animTimer = 0;
                    if(liftStep == LIFT_CLOSING)
                    {
                        changeFloor();
                        liftStep = LIFT_ARRIVED;
                    }
                    else
                        liftStep = 0;
                }
                break;
        }
    }

    private static void changeFloor()
    {
        int from = 0;
        while(floors[from] != currentFloor)
            from++;
        Floor to = floors[activeLift.value & 0xFF];

        leaveFloor();
        enterFloor(to);

        for(int i = 0; i < to.objectList.size(); i++)
        {
            Placeable obj = get(to.objectList, i);
            if(obj.category == Placeable.CATEGORY_UNMUTABLE && (obj.type == Placeable.TYPE_LIFT || obj.type == Placeable.TYPE_LOCKED_LIFT) && (obj.value & 0xFF) == from)
                activeLift = obj;
        }
        player.floor = to;
        player.tile = activeLift.tile;
        player.posX = activeLift.posX;
        player.computeDisplayPriority();
        followPlayer();
    }

    /**
     * The crossbow bolt flies until it meets an obstacle. Hooked there (one shot in ten misses),
     * Max flies after it until he is against the obstacle. The flame burns for a while.
     */
    private static void updateWeapons()
    {
        if(crossBowState == CROSSBOW_SHOT)
        {
            crossBowCurrentX += player.lookingDir * (Character.FLYING_SPEED * BOLT_SPEED_FACTOR * timeDelta >> 10);
            int bolt_Tile = (crossBowCurrentX >> 8) / Floor.TILE_SIZE;
            if(bolt_Tile < 0 || bolt_Tile >= currentFloor.length || (crossBowCurrentX >> 8) < 0)
            {
                crossBowState = 0;
                player.resumeAnim();
            }
            else if(!currentFloor.checkPassThrough(bolt_Tile, player.plane, false))
            {
                if(crossBowMissed)
                {
                    crossBowState = 0;
                    player.resumeAnim();
                }
                else
                    crossBowState = CROSSBOW_FLYING;
            }
        }
        if(crossBowState == CROSSBOW_FLYING)
        {
            player.isFlying = true;
            player.movingDir = player.lookingDir;
        }

        if(flameThrowerTimer >= 0 && (flameThrowerTimer += timeDelta) >= FLAME_TIME)
        {
            flameThrowerTimer = -1;
            player.resumeAnim();
        }
    }

    private static void animate(Vector _list)
    {
        for(int i = 0; i < _list.size(); i++)
        {
            int old_Size = _list.size();
            get(_list, i).animate(timeDelta);
            // An effect that is over removes itself
            if(old_Size != _list.size())
                i--;
        }
    }

    /**
     * The camera keeps the player in the middle of the zone, within the floor.
     */
    private static void followPlayer()
    {
        int max_X = Math.max(0, currentFloor.length * Floor.TILE_SIZE - Floor.zoneWidth);
        cameraPosX = Math.max(0, Math.min(max_X, (player.posX >> 8) - (Floor.zoneWidth >> 1))) << 8;
    }

    //------------------------------------------------------------------------------------------
    // Scripts and insult

    /**
     * ScriptEvent runs the scene until it is over. What it created then joins the moveables, and
     * the effects it carried back to effectList leave the floor's list.
     */
    private static void runScript()
    {
        if((keyEvent & IKEY_SOFT2) != 0)
        {
            pause();
            return;
        }
        if(ScriptEvent.update(timeDelta))
        {
            for(int i = 0; i < displayBuffer[0].size(); i++)
                if(get(displayBuffer[0], i).category == Placeable.CATEGORY_EFFECT)
                    displayBuffer[0].removeElementAt(i--);
            updateMoveableList();
            phaseNext = ScriptEvent.phaseNextScript;
            repaintHudUp = repaintHudDown = true;
        }
        else if(ScriptEvent.scriptDialogIndex >= 0)
        {
            String[] lines = ScriptEvent.scriptTexts[ScriptEvent.scriptDialogIndex];
            // The text is shown letter by letter, then waits for the confirm key
            int length = 0;
            for(int i = 0; i < lines.length; i++)
                length += lines[i].length();
            if(ScriptEvent.scriptDialogProgress >= 0 && ScriptEvent.scriptDialogProgress >> 10 >= length)
                ScriptEvent.scriptDialogProgress = -1;
            ScriptEvent.scriptDialogScrolling = Math.min(ScriptEvent.scriptDialogScrolling, Math.max(0, lines.length - DIALOG_LINES));
        }
    }

    /**
     * The player taunts currentPlaceable, who cries and fades out; the meter is spent. Nothing
     * else moves meanwhile.
     */
    private static void initInsult()
    {
        Moveable.processAI = false;
        player.setAnim(PLAYER_ANIM_INSULT, true, true);
        ((Character) currentPlaceable).setAnim(Character.ANIM_INSULT, true, true);
    }

    private static void runInsult()
    {
        Character target = (Character) currentPlaceable;
        player.simulate(timeDelta);
        target.simulate(timeDelta);
        // One who is down already takes no insult anim: only the player's is waited for
        if((target.health <= 0 || target.checkForWait() == Character.ANIM_INSULT) && player.checkForWait() == PLAYER_ANIM_INSULT)
        {
            target.health = 0;
            removeElement(currentFloor.objectList, target);
            removeElement(currentMoveableList, target);
            currentPlaceable = null;
            insult = 0;
            repaintHudUp = true;
            player.resumeAnim();
            Moveable.processAI = true;
            phaseNext = PHASE_PLAY;
        }
    }

    static void increaseInsult(int _n)
    {
        insult = Math.min(FULL_INSULT, insult + _n);
        repaintHudUp = true;
    }

    /**
     * Hitting one of the invincible characters starts the custom script: the line of the level's
     * dialogs that belongs to that character, with its face.
     */
    static boolean checkForSpecialScripts(Character _character)
    {
        if(Character.AI_TYPE[_character.type] != Character.AI_INVICIBLE)
            return false;
        if(phaseNext == PHASE_PLAY)
        {
            ScriptEvent.setCustomScript((short) (_character.type - Character.TYPE_AGENT23), _character.type);
            ScriptEvent.prepare(ScriptEvent.CUSTOM_SCRIPT, _character.tile);
            phaseNext = PHASE_SCRIPT;
        }
        return true;
    }

    /**
     * The level's dialog file holds its lines one after another. The wanted indices come sorted,
     * maybe twice, and one string is returned for each.
     */
    static String[] loadTxt(Vector _indices)
    {
        String[] texts = new String[_indices.size()];
        DataInputStream in = new DataInputStream(getInputStream(DIALOG_DIR, currentLevel));
        try
        {
            String text = null;
            for(int i = 0, read = 0; i < texts.length; i++)
            {
                int index = ((Short) _indices.elementAt(i)).shortValue();
                for(; read <= index; read++)
                    text = in.readUTF();
                texts[i] = text;
            }
            in.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return texts;
    }

    static int getDialogWidth()
    {
        return screenWidth - (DIALOG_MARGIN << 1) - DIALOG_FACE_WIDTH;
    }

    static void initCountDown()
    {
        countDownActivated = true;
        countDown = COUNTDOWN_TIME;
        repaintHudUp = true;
    }

    /**
     * Mode 1 closes the zone from its top and bottom edges, and the noise stays after it; mode 2
     * opens it again.
     */
    static void initTransitionAnimation(byte _type, int _yTop, int _yBottom)
    {
        transitionAnimationMode = _type;
        transitionTimer = 0;
        transitionTop = _yTop;
        transitionBottom = _yBottom;
    }

    static boolean updateTransitionAnimation()
    {
        return (transitionTimer += timeDelta) >= TRANSITION_TIME;
    }

    //------------------------------------------------------------------------------------------
    // Objects

    /**
     * A door opens for who stands before it: animFrame -1, drawn mirrored, when he comes from the
     * right. Its corners are freed, those that updatePhysics and the closing set.
     */
    static void openCurrentDoor(Placeable _door, Character _who)
    {
        _door.animFrame = (byte) (_who.posX > (_door.tile + 1) * Floor.TILE_SIZE << 8 ? -1 : 1);
        _door.floor.setCorner(_door.tile, _door.plane, 0, false);
        _door.floor.setCorner(_door.tile, _door.plane, 1, false);
        _door.floor.setCorner(_door.tile, _door.plane, 3, false);
        _door.floor.setCorner(_door.tile + 1, _door.plane, 0, false);
        _door.floor.setCorner(_door.tile + 1, _door.plane, 2, false);
        _door.floor.setCorner(_door.tile + 1, _door.plane, 3, false);
    }

    /**
     * A box goes up in smoke (radioactive for odd types) and leaves its tile free. A value above
     * 0 is the pickup inside it, plus one.
     */
    static void destroyBreakable(Placeable _box)
    {
        Floor floor = _box.floor;
        removeElement(floor.objectList, _box);
        floor.setPhysics(_box.tile, _box.plane, Floor.PHYSICS_NONE);
        for(int corner = 0; corner < 4; corner++)
            floor.setCorner(_box.tile, _box.plane, corner, false);

        currentEffectList.addElement(new Effect((_box.type & 1) == 0 ? Effect.TYPE_DESTRUCTION : Effect.TYPE_RADIOACTIVE_DESTRUCTION, floor, _box.tile, _box.plane, _box.posX >> 8, (_box.posY >> 8) + Placeable.BREAKABLE_OFFSET_Y));
        if(_box.value > 0)
        {
            Placeable item = new Placeable(Placeable.CATEGORY_TAKEABLE, (byte) (_box.value - 1), floor, _box.tile, _box.plane);
            item.updatePhysics();
            floor.objectList.addElement(item);
            currentEffectList.addElement(new Effect(Effect.TYPE_OPEN_BOX, floor, _box.tile, _box.plane, _box.posX >> 8, (_box.posY >> 8) + Placeable.TAKEABLE_OFFSET_Y));
        }
    }

    static Placeable get(Vector _list, int _i)
    {
        return (Placeable) _list.elementAt(_i);
    }

    /**
     * The first object of that category and type (-1 for any type) at that tile and plane.
     */
    static Placeable get(Vector _list, int _category, int _type, int _tile, int _plane)
    {
        for(int i = 0; i < _list.size(); i++)
        {
            Placeable obj = get(_list, i);
            if(obj.category == _category && (obj.type == _type || _type == -1) && obj.tile == _tile && obj.plane == _plane)
                return obj;
        }
        return null;
    }

    /**
     * The moveable of the current floor with that ID.
     */
    static Moveable get(int _id)
    {
        for(int i = 0; i < currentMoveableList.size(); i++)
            if(((Moveable) currentMoveableList.elementAt(i)).ID == _id)
                return (Moveable) currentMoveableList.elementAt(i);
        return null;
    }

    /**
     * The first living character of the list in range, but skip. The lists also hold moveables
     * that are not characters.
     */
    static Character getCharacter(Vector _list, int _type, int _ai, int _tile, int _plane, int _deltaLeft, int _deltaRight, Moveable _skip)
    {
        for(int i = 0; i < _list.size(); i++)
        {
            Placeable obj = get(_list, i);
            if(obj.category == Placeable.CATEGORY_CHARACTER && obj != _skip
             && (obj.type == _type || _type == -1)
             && (Character.AI_TYPE[obj.type] == _ai || _ai == -1)
             && obj.tile >= _tile - _deltaLeft && obj.tile <= _tile + _deltaRight
             && obj.plane == _plane
             && ((Character) obj).health > 0)
                return (Character) obj;
        }
        return null;
    }

    static void removeElement(Vector _list, Object _obj)
    {
        _list.removeElement(_obj);
    }

    /**
     * Sorts by displayPriority, highest first: far planes are drawn first. An insertion sort keeps
     * the order of equals and is quick on a list that is nearly sorted, as it is from one frame to
     * the next.
     */
    static void sortBuffer(Vector _buffer, boolean _incremental)
    {
        for(int i = 1; i < _buffer.size(); i++)
        {
            Placeable obj = get(_buffer, i);
            int j = i;
            for(; j > 0 && get(_buffer, j - 1).displayPriority < obj.displayPriority; j--)
                _buffer.setElementAt(_buffer.elementAt(j - 1), j);
            _buffer.setElementAt(obj, j);
        }
    }

    static int getNextInt(int _n)
    {
        return random.nextInt(_n);
    }

    /**
     * Extracts nb bits starting at bit index.
     */
    static int getBits(int _value, int _index, int _nb)
    {
        return (_value >> _index) & ((1 << _nb) - 1);
    }

    /**
     * Returns -1 or 1, or 0 for zero when zeroPositive is false.
     */
    static byte sign(int _n, boolean _zeroPositive)
    {
        if(_n == 0 && !_zeroPositive)
            return 0;
        return _n >= 0 ? (byte) 1 : (byte) -1;
    }

    static int getUnsignedValue(byte _b)
    {
        return _b & 0xFF;
    }

    //------------------------------------------------------------------------------------------
    // Painting the level

    private static void paintLevel(Graphics _g)
    {
        int cameraX = cameraPosX >> 8;

        _g.setClip(Floor.zoneX, Floor.zoneY, Floor.zoneWidth, Floor.zoneHeight);
        _g.setColor(COLOR_BLACK);
        _g.fillRect(Floor.zoneX, Floor.zoneY, Floor.zoneWidth, Floor.zoneHeight);

        currentFloor.drawTiles(_g, cameraX, 0);
        currentFloor.initCameraLinksDrawing();
        for(int i = 0; i < displayBuffer[0].size(); i++)
            get(displayBuffer[0], i).draw(_g, cameraX, 0);
        if(currentEffectList != displayBuffer[0])
            for(int i = 0; i < currentEffectList.size(); i++)
                get(currentEffectList, i).draw(_g, cameraX, 0);

        if(phaseCurrent == PHASE_SCRIPT)
            paintScript(_g);

        _g.setClip(0, 0, screenWidth, screenHeight);
        paintHud(_g);
    }

    /**
     * The top bar shows health, the alert, the insult meter from level 3 and the countdown; the
     * bottom bar shows the weapon with its ammo or petrol, and the codes found by hacking. Each is
     * drawn only when its flag asks for it.
     */
    private static void paintHud(Graphics _g)
    {
        if(flagRedrawAll || repaintHudUp)
        {
            repaintHudUp = false;
            _g.setColor(COLOR_HUD);
            _g.fillRect(0, 0, screenWidth, HUD_HEIGHT);
            drawBar(_g, HUD_MARGIN, player.health, FULL_HEALTH, COLOR_HEALTH);
            if(currentLevel >= INSULT_LEVEL)
                drawBar(_g, HUD_MARGIN + HUD_BAR_WIDTH + HUD_MARGIN, insult, FULL_INSULT, COLOR_INSULT);
            _g.setColor(COLOR_TEXT);
            int seconds = Math.max(0, countDown) / 1000;
            String str = countDownActivated ? seconds / 60 + ":" + seconds % 60 / 10 + seconds % 10 : "";
            if(onAlert)
                str = getText(TEXT_ALERT) + " " + str;
            _g.drawString(str, screenWidth - HUD_MARGIN, 0, Graphics.TOP | Graphics.RIGHT);
        }
        if(flagRedrawAll || repaintHudDown)
        {
            repaintHudDown = false;
            _g.setColor(COLOR_HUD);
            _g.fillRect(0, screenHeight - HUD_HEIGHT, screenWidth, HUD_HEIGHT);
            _g.setColor(COLOR_TEXT);
            String str = getText(TEXT_GUN + currentWeapon) + " " + (currentWeapon == WEAPON_GUN ? ammo : currentWeapon == WEAPON_FLAME_THROWER ? petrol : floss);
            _g.drawString(str, HUD_MARGIN, screenHeight - HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
            if(codes != null)
                _g.drawString(getText(TEXT_CODE) + codes, screenWidth - HUD_MARGIN, screenHeight - HUD_HEIGHT, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawBar(Graphics _g, int _x, int _value, int _full, int _color)
    {
        int y = (HUD_HEIGHT - HUD_BAR_HEIGHT) >> 1;
        _g.setColor(COLOR_BLACK);
        _g.fillRect(_x, y, HUD_BAR_WIDTH, HUD_BAR_HEIGHT);
        _g.setColor(_color);
        _g.fillRect(_x, y, HUD_BAR_WIDTH * Math.max(0, _value) / _full, HUD_BAR_HEIGHT);
        _g.setColor(COLOR_TEXT);
        _g.drawRect(_x, y, HUD_BAR_WIDTH - 1, HUD_BAR_HEIGHT - 1);
    }

    /**
     * The dialog box with the speaker's face (the first frame of that character type), the shown
     * part of its lines and arrows where more lines are; then the transition and the noise.
     */
    private static void paintScript(Graphics _g)
    {
        if(ScriptEvent.scriptDialogIndex >= 0)
        {
            String[] lines = ScriptEvent.scriptTexts[ScriptEvent.scriptDialogIndex];
            int h = DIALOG_LINES * fontCurrentHeight + (DIALOG_MARGIN << 1);
            int y = Floor.zoneY + Floor.zoneHeight - h;
            _g.setColor(COLOR_BACKGROUND);
            _g.fillRect(0, y, screenWidth, h);
            _g.setColor(COLOR_TEXT);
            _g.drawRect(0, y, screenWidth - 1, h - 1);
            if(ScriptEvent.scriptDialogFace >= 0)
                _g.drawImage(imgCharacter[Character.TYPE_TO_SPRITESET[ScriptEvent.scriptDialogFace]][0], DIALOG_MARGIN + (DIALOG_FACE_WIDTH >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);

            int shown = ScriptEvent.scriptDialogProgress < 0 ? Integer.MAX_VALUE : ScriptEvent.scriptDialogProgress >> 10;
            for(int i = 0; i < lines.length && shown > 0; i++)
            {
                String line = lines[i].substring(0, Math.min(shown, lines[i].length()));
                shown -= lines[i].length();
                int line_Index = i - ScriptEvent.scriptDialogScrolling;
                if(line_Index >= 0 && line_Index < DIALOG_LINES)
                    _g.drawString(line, DIALOG_MARGIN + DIALOG_FACE_WIDTH, y + DIALOG_MARGIN + line_Index * fontCurrentHeight, Graphics.TOP | Graphics.LEFT);
            }
            if(ScriptEvent.scriptDialogScrolling > 0)
                _g.drawString("^", screenWidth - DIALOG_MARGIN, y, Graphics.TOP | Graphics.RIGHT);
            if(ScriptEvent.scriptDialogScrolling + DIALOG_LINES < lines.length)
                _g.drawString("v", screenWidth - DIALOG_MARGIN, y + h - fontCurrentHeight, Graphics.TOP | Graphics.RIGHT);
        }

        if(transitionAnimationMode != 0)
        {
            // The bands grow from both edges in mode 1 and shrink back in mode 2
            int half = (transitionBottom - transitionTop) >> 1;
            int band = half * Math.min(transitionTimer, TRANSITION_TIME) / TRANSITION_TIME;
            if(transitionAnimationMode != 1)
                band = half - band;
            _g.setColor(COLOR_BLACK);
            _g.fillRect(0, transitionTop, screenWidth, band);
            _g.fillRect(0, transitionBottom - band, screenWidth, band);
        }
        else if(ScriptEvent.scriptDisplayNoise)
        {
            for(int y = Floor.zoneY; y < Floor.zoneY + Floor.zoneHeight; y += NOISE_SIZE)
                for(int x = 0; x < screenWidth; x += NOISE_SIZE)
                {
                    _g.setColor(getNextInt(0x100) * 0x010101);
                    _g.fillRect(x, y, NOISE_SIZE, NOISE_SIZE);
                }
        }
    }

    /**
     * The bolt on its rope, from Max's hand.
     */
    static void drawCrossBow(Graphics _g, int _cameraX, int _cameraY)
    {
        if(crossBowState == 0 || !Character.enableCrossBowDrawing)
            return;
        int y = Floor.getScreenY(_cameraY, (player.posY >> 8) - player.getHandOffsetY());
        int x = Floor.getScreenX(_cameraX, crossBowCurrentX >> 8);
        _g.setColor(COLOR_ROPE);
        _g.drawLine(Floor.getScreenX(_cameraX, (player.posX >> 8) + player.lookingDir * player.getHandOffsetX()), y, x, y);
        _g.drawImage(imgObject[Placeable.IMAGE_REFS[Placeable.CATEGORY_UNMUTABLE][Placeable.TYPE_ROPE][0]], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The flame over the two tiles before Max.
     */
    static void drawFlameThrower(Graphics _g, int _cameraX, int _cameraY)
    {
        if(flameThrowerTimer < 0)
            return;
        int y = Floor.getScreenY(_cameraY, (player.posY >> 8) - player.getHandOffsetY());
        for(int i = 0; i < FLAME_NB; i++)
        {
            int x = (player.posX >> 8) + player.lookingDir * (player.getHandOffsetX() + i * (Floor.TILE_SIZE >> 1));
            _g.drawImage(imgFlame[(flameThrowerTimer / FLAME_FRAME_TIME + i) % imgFlame.length], Floor.getScreenX(_cameraX, x), y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    //------------------------------------------------------------------------------------------
    // Constants

    // Resources, after those of the brawler (which end with its text file, G)
    private static final short IMG_DIR_INSTALL = 17;
    private static final short IMG_DIR_SK = 18;
    private static final short IMG_NB_SK = 4;
    private static final short IMG_DIR_SPLASH = 19;
    private static final short TEXT_LANG = 20;
    private static final short SND_DIR = 21;
    private static final short SND_MENU = 0;
    private static final short SND_GAME = 1;
    private static final short SND_NB = 2;
    private static final short LEVEL_DIR = 22;
    private static final short SCRIPT_DIR = 23;
    private static final short DIALOG_DIR = 24;
    private static final short IMG_DIR_OBJECT = 25;
    private static final short IMG_DIR_TILE = 26;
    private static final short IMG_DIR_CHARACTER = 27;
    private static final short BIN_DIR_OFFSETS = 28;
    private static final short IMG_DIR_GFX = 29;

    // Image sets of IMG_DIR_GFX
    private static final byte GFX_FLASH = 0;
    private static final byte GFX_BLAST = 1;
    private static final byte GFX_SMOKE = 2;
    private static final byte GFX_RADIOACTIVE_SMOKE = 3;
    private static final byte GFX_OPEN_BOX = 4;
    private static final byte GFX_FLAME = 5;
    private static final byte GFX_SPLASHED = 6;
    private static final byte GFX_AI = 7;
    private static final byte GFX_TAKEABLE_MASK = 8;

    // Character shapes, with their anim offsets
    private static final byte NB_SHAPES = 4;

    // Strings of TEXT_LANG
    private static final short TEXT_INSTALLATION = 0;
    private static final short NB_BASETEXT = 2;
    private static final short TEXT_LEGAL = 2;
    private static final short TEXT_MENU = 3;
    private static final short TEXT_PLAY = 4;
    private static final short TEXT_OPTIONS = 5;
    private static final short TEXT_HELP = 6;
    private static final short TEXT_QUIT = 7;
    private static final short TEXT_SOUND = 8;
    private static final short TEXT_VIBRA = 9;
    private static final short TEXT_ON = 10;
    private static final short TEXT_OFF = 11;
    private static final short TEXT_YES = 12;
    private static final short TEXT_NO = 13;
    private static final short TEXT_PAUSE = 14;
    private static final short TEXT_CONTINUE = 15;
    private static final short TEXT_LOADING = 16;
    private static final short TEXT_LEVEL = 17;
    private static final short TEXT_MISSION_COMPLETE = 18;
    private static final short TEXT_MISSION_FAILED = 19;
    private static final short TEXT_GAME_COMPLETE = 20;
    private static final short TEXT_HELP_TEXT = 21;
    private static final short TEXT_CODE = 22;
    private static final short TEXT_ALERT = 23;
    // The names of the weapons follow in their order
    private static final short TEXT_GUN = 24;

    // Phases. Play, stage begin, insult, level end and game complete are the numbers that
    // Floor, Character and ScriptEvent use.
    private static final byte PHASE_INSTALL = 0;
    private static final byte PHASE_SPLASHSCREEN = 2;
    private static final byte PHASE_MENUMAIN = 3;
    private static final byte PHASE_MENUOPTIONS = 4;
    private static final byte PHASE_PLAY = 5;
    private static final byte PHASE_SCRIPT = 6;
    private static final byte PHASE_STAGE_BEGIN = 7;
    private static final byte PHASE_INSULT = 8;
    private static final byte PHASE_MENUQUIT = 9;
    private static final byte PHASE_MENUPAUSE = 10;
    private static final byte PHASE_HELP = 11;
    private static final byte PHASE_LOADING = 12;
    private static final byte PHASE_LEVEL_END = 13;
    private static final byte PHASE_DIGICODE = 14;
    private static final byte PHASE_GAME_COMPLETE = 22;

    // Soft keys
    private static final byte SK_QUIT_INTRO = 0;
    private static final byte SK_QUIT_GAME = 1;
    private static final byte SK_BACK = 2;
    private static final byte SK_VALID = 3;

    private static final byte[] SK_NONE = {SK_NULL, SK_NULL, SK_NULL};
    private static final byte[] SK_MENU = {SK_QUIT_GAME, SK_NULL, SK_BACK};

    // Left, middle and right soft key of each phase
    private static final byte[][] SKIndex =
    {
        // PHASE_INSTALL, reserved, PHASE_SPLASHSCREEN
        {SK_QUIT_INTRO, SK_NULL, SK_NULL}, SK_NONE, SK_NONE,
        // PHASE_MENUMAIN, PHASE_MENUOPTIONS
        {SK_QUIT_GAME, SK_NULL, SK_NULL}, SK_MENU,
        // PHASE_PLAY, PHASE_SCRIPT, PHASE_STAGE_BEGIN, PHASE_INSULT
        SK_NONE, SK_NONE, SK_NONE, SK_NONE,
        // PHASE_MENUQUIT, PHASE_MENUPAUSE, PHASE_HELP
        SK_MENU, SK_MENU, {SK_NULL, SK_NULL, SK_BACK},
        // PHASE_LOADING, PHASE_LEVEL_END
        SK_NONE, SK_NONE,
        // PHASE_DIGICODE
        {SK_NULL, SK_NULL, SK_BACK},
        // unused up to PHASE_GAME_COMPLETE
        SK_NONE, SK_NONE, SK_NONE, SK_NONE, SK_NONE, SK_NONE, SK_NONE,
        // PHASE_GAME_COMPLETE
        {SK_VALID, SK_NULL, SK_NULL}
    };

    // Menus: a title, then the items
    private static final byte MENU_MAIN = 0;
    private static final byte MENU_OPTIONS = 1;
    private static final byte MENU_QUIT = 2;
    private static final byte MENU_PAUSE = 3;
    private static final short[][] menuItems =
    {
        {TEXT_MENU, TEXT_PLAY, TEXT_OPTIONS, TEXT_HELP, TEXT_QUIT},
        {TEXT_OPTIONS, TEXT_SOUND, TEXT_VIBRA},
        {TEXT_QUIT, TEXT_YES, TEXT_NO},
        {TEXT_PAUSE, TEXT_CONTINUE, TEXT_MENU}
    };
    // Where back goes from each menu; the quit menu's entry is set when it opens
    private static final byte[] menuPhaseBack = {-1, PHASE_MENUMAIN, PHASE_MENUMAIN, -1};

    // Layout
    private static final int INSTALL_BAR_HEIGHT = 3;
    private static final int INSTALL_PROGRESS_TOTAL = 20;
    private static final int MENU_MARGIN_X = 16;
    private static final int MENU_ITEM_PAD_Y = 4;
    private static final int TEXT_MARGIN = 6;
    private static final int HUD_HEIGHT = 14;
    private static final int HUD_MARGIN = 2;
    private static final int HUD_BAR_WIDTH = 40;
    private static final int HUD_BAR_HEIGHT = 6;
    private static final int DIALOG_MARGIN = 4;
    private static final int DIALOG_FACE_WIDTH = 32;
    private static final int DIALOG_LINES = 3;
    private static final int NOISE_SIZE = 4;
    private static final int FLAME_NB = 4;
    private static final int ALPHA = 128;

    // Colours
    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_WHITE = 0xFFFFFF;
    private static final int COLOR_RED = 0xFF0000;
    private static final int COLOR_BACKGROUND = 0x101828;
    private static final int COLOR_TEXT = 0x96DDFF;
    private static final int COLOR_MENU_TITLE = 0xFFDCC2;
    private static final int COLOR_MENU_SELECTED = 0x65BAFF;
    private static final int COLOR_MENU_UNSELECTED = 0x0060A7;
    private static final int COLOR_HUD = 0x202020;
    private static final int COLOR_HEALTH = 0x00C040;
    private static final int COLOR_INSULT = 0xFFA000;
    private static final int COLOR_ROPE = 0xFFFFFF;

    // Times in ms
    private static final int SPLASH_TIME = 2000;
    private static final int STAGE_BEGIN_TIME = 2000;
    private static final int LEVEL_END_TIME = 1000;
    private static final int ALARM_TIME = 5000;
    private static final int LASER_IMMUNITY_TIME = 1000;
    private static final int COUNTDOWN_TIME = 60000;
    private static final int TRANSITION_TIME = 500;
    private static final int FLAME_TIME = 600;
    private static final int FLAME_FRAME_TIME = 100;
    private static final int LIFT_DOOR_TIME = 1024;

    // Lift steps
    private static final byte LIFT_OPENING = 1;
    private static final byte LIFT_ENTERING = 2;
    private static final byte LIFT_CLOSING = 3;
    private static final byte LIFT_ARRIVED = 4;
    private static final byte LIFT_LEAVING = 5;
    private static final byte LIFT_CLOSING_BEHIND = 6;

    // Weapons
    private static final int WEAPON_GUN = 0;
    private static final int WEAPON_CROSSBOW = 1;
    private static final int WEAPON_FLAME_THROWER = 2;
    private static final int NB_WEAPONS = 3;
    private static final int CROSSBOW_SHOT = 1;
    private static final int CROSSBOW_FLYING = 2;
    private static final int BOLT_SPEED_FACTOR = 2;

    // Rules
    static final byte FULL_HEALTH = 40;
    static final int FULL_INSULT = 10;
    static final int LASER_HIT = 4;
    private static final int STARTING_AMMO = 12;
    private static final int MAX_AMMO = 99;
    private static final int KICK_INSULT = 1;
    private static final int INSULT_LEVEL = 3;
    private static final int LAST_LEVEL = 16;
    private static final int CODE_LENGTH = 4;
    // Max taunts (ANIM_HRD) and Agent 99 kisses (ANIM_KISS): both are anim 7
    private static final byte PLAYER_ANIM_INSULT = Character.ANIM_HRD;

    //------------------------------------------------------------------------------------------
    // State of the phases

    static Random random;
    private static Image imgInstall;
    private static Image imgSplash;
    private static int yLogo;
    private static int yInstallBar;
    private static Player[] music;
    private static String[] menuStrings;
    private static int menuSelection;
    private static byte pausedPhase;
    private static Vector textLines;
    private static int scrollY;
    private static int scrollYMax;
    private static String message;
    private static boolean skipRun;
    private static int animationTimer;
    private static boolean zoneReady;

    //------------------------------------------------------------------------------------------
    // State of the level

    static int currentLevel;
    static boolean hasWon;
    static int environment;
    static byte[][] envSequences;
    static String[] imgStrFloors;
    private static Floor[] floors;
    static Floor currentFloor;

    static Character player;
    static Character max;
    static Placeable activeLift;
    static Placeable currentPlaceable;
    private static byte liftStep;
    private static Placeable lockedObject;
    private static String digicode;
    private static boolean hacking;
    private static String codes;

    static Vector currentMoveableList;
    static Vector[] displayBuffer;
    static Vector currentEffectList;
    static Vector effectList;

    static int cameraPosX;
    static boolean onAlert;
    static boolean oldAlert;
    static int alarm;
    static int noiseTile;
    static int oldPlayerPosX;
    static int laserImmunity;

    static int ammo;
    static int petrol;
    private static int floss;
    static int currentWeapon;
    static int crossBowState;
    static boolean crossBowMissed;
    static int crossBowCurrentX;
    static int flameThrowerTimer;
    static int insult;
    static boolean repaintHudUp;
    static boolean repaintHudDown;

    static boolean countDownActivated;
    private static int countDown;
    static int transitionAnimationMode;
    private static int transitionTimer;
    private static int transitionTop;
    private static int transitionBottom;

    // Images
    static Image[] imgObject;
    static Image[] imgTile;
    static Image[][] imgCharacter;
    static Image[] imgAI;
    static Image[] imgFlash;
    static Image[] imgBlast;
    static Image[] imgSmoke;
    static Image[] imgRadioactiveSmoke;
    static Image[] imgOpenBox;
    static Image[] imgFlame;
    static Image[] imgSplashed;
    static Image imgWallAlpha;
    static Image imgDoorAlpha;
    static Image imgFrontPostAlpha;
    static Image imgTakeableMask;
}
