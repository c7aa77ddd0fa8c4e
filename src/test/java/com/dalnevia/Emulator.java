package com.dalnevia;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet of the suite in this JVM, in MicroEmulator's Headless host (no display), as a phone
 * user runs it: keys go through the emulator's event thread, frames are the screen that the
 * emulator painted. The emulator is global to the JVM, so everything here is static; surefire gives
 * each test class its own JVM.
 *
 * The MIDlet's classes are loaded by the emulator's own class loader (its getResourceAsStream calls
 * rewritten to read target/classes), so tests reach its state by reflection: get, getInt, set.
 *
 * Record stores are files in a fresh folder per JVM: they survive start() of the same or another
 * MIDlet of the suite (a restart, with fresh classes and statics) and are shared by the suite's
 * MIDlets, as on a phone.
 */
public final class Emulator
{
    /** Key codes of MicroEmulator's default device. Digits are their characters, '0' to '9'. */
    public static final int SOFT_LEFT  = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP    = -1;
    public static final int DOWN  = -2;
    public static final int LEFT  = -3;
    public static final int RIGHT = -4;
    public static final int FIRE  = -5;

    /** Time a key stays down in press(), and the pause after it: a few frames of a 20 ms loop. */
    private static final int PRESS_MS = 60;

    private static final File HOME;

    private static ClassLoader loader;

    static
    {
        // The file record stores live in user.home/.microemulator/suite-*/, a path the emulator
        // reads once: point it at a folder of this JVM before the first start.
        try
        {
            // There is one folder per JVM, so test classes in separate JVMs never share record
            // stores.
            HOME = Files.createTempDirectory("emulator-home").toFile();
        }
        catch (IOException e)
        {
            throw new ExceptionInInitializerError(e);
        }
        // This is set in the static initialiser, so it happens before any start() runs the
        // emulator.
        System.setProperty("user.home", HOME.getPath());
        // At JVM exit, whatever delete() cannot remove is left behind.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run()
            {
                delete(HOME);
            }
        });
    }

    private Emulator()
    {
    }

    /**
     * Starts the MIDlet as the emulator does from the command line and waits until it shows a
     * Displayable. A MIDlet already running is destroyed first, so a second start is a restart with
     * fresh classes and statics, and the same record stores. Options go before the class (e.g.
     * "--propertiesjad", a JAD file whose properties the MIDlet reads).
     */
    public static void start(String midletClass, String... options)
    {
        // The options come first, then "--rms file" so that record stores are files under
        // user.home, then the MIDlet class last.
        String[] args = Arrays.copyOf(options, options.length + 3);
        args[options.length] = "--rms";
        args[options.length + 1] = "file";
        args[options.length + 2] = midletClass;
        // A failed start only shows in the log, so the checks below tell it apart from a MIDlet
        // that runs.
        Headless.main(args);

        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see the log)");
        // get, set and call look classes up through this loader, so it must be the one that
        // defined the running MIDlet.
        if (!(midlet.getClass().getClassLoader() instanceof MIDletClassLoader))
            throw new IllegalStateException("MIDlet " + midletClass + " was not loaded by the emulator");
        loader = midlet.getClass().getClassLoader();

        // Headless.main can return before the MIDlet sets a Displayable, and keys and frame() need
        // one.
        if (!waitFor(() -> current() != null, 5000))
            throw new IllegalStateException("MIDlet " + midletClass + " shows nothing");
    }

    /** Deletes every record store of the suite. Call it before start(), for a first start. */
    public static void clearRecordStores()
    {
        // The next start creates the stores anew.
        delete(new File(HOME, ".microemulator"));
    }

    /** Record 1 of a record store of the suite, or null if there is none. */
    public static byte[] record(String name) throws RecordStoreException
    {
        // listRecordStores returns null when the suite has no stores, and openRecordStore with
        // false throws for a missing name.
        String[] names = RecordStore.listRecordStores();
        if (names == null || !Arrays.asList(names).contains(name))
            return null;
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            // Record IDs start at 1.
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        }
        finally
        {
            // Every open must be matched by a close, or the store stays open in the emulator.
            store.closeRecordStore();
        }
    }

    /** The Displayable that the running MIDlet shows (the game canvas), or null. */
    public static Displayable current()
    {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key, then waits, so that the game loop sees it once. */
    public static void press(int keyCode)
    {
        // The key stays down 60 ms, three ticks of a 20 ms loop, so that a poll sees it. The pause
        // after keeps the next press from running into this one.
        hold(keyCode);
        sleep(PRESS_MS);
        release(keyCode);
        sleep(PRESS_MS);
    }

    /**
     * Presses a key as a user does, again every 400 ms while the game shows no effect of it (the
     * game can miss a press made while it reads its keys), and fails if it never does.
     */
    public static void pressUntil(int keyCode, BooleanSupplier effect, String what)
    {
        // At most 8 presses, each taking 120 ms plus up to 400 ms of waiting: about 4 s before
        // failing.
        for (int i = 0; i < 8; i++)
        {
            press(keyCode);
            if (waitFor(effect, 400))
                return;
        }
        throw new AssertionError(what);
    }

    public static void hold(int keyCode)
    {
        // display() is null until a MIDlet runs, so hold and release need a successful start().
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode)
    {
        display().keyReleased(keyCode);
    }

    /** A static field of a class of the running MIDlet, declared in it or in a superclass. */
    public static Object get(String className, String fieldName)
    {
        try
        {
            // A null object reads only static fields; an instance field throws
            // NullPointerException.
            return field(className, fieldName).get(null);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String className, String fieldName)
    {
        // Any Number field (byte, short, int, long) is narrowed to int. A char field holds a
        // Character and fails the cast.
        return ((Number) get(className, fieldName)).intValue();
    }

    /** Sets a static field; the value must have the field's type (e.g. (byte) 3 for a byte). */
    public static void set(String className, String fieldName, Object value)
    {
        try
        {
            // Field.set widens but never narrows: an Integer goes into a long field but not into a
            // byte one (IllegalArgumentException). A static final field gives
            // IllegalAccessException.
            field(className, fieldName).set(null, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An instance field of an object of the running MIDlet (e.g. the tile of Game.player),
     * declared in its class or a superclass.
     */
    public static Object getField(Object object, String fieldName)
    {
        try
        {
            // The search starts at the runtime class, so a subclass field shadows one of the same
            // name above it.
            return field(object.getClass(), fieldName).get(object);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Sets an instance field; the value must have the field's type (e.g. (byte) 1 for a byte). */
    public static void setField(Object object, String fieldName, Object value)
    {
        try
        {
            field(object.getClass(), fieldName).set(object, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a method of a class of the running MIDlet, through a method handle: after a few calls,
     * Method.invoke would generate an accessor class in the emulator's class loader, which may not
     * define it. An instance method takes its object as the first argument. What the method throws
     * is thrown again, in an IllegalStateException.
     */
    public static Object call(String className, String methodName, Class<?>[] types, Object... args)
    {
        try
        {
            // getDeclaredMethod finds only methods declared in that class, not inherited ones.
            // forName with true runs the class's static initialiser first.
            Method m = Class.forName(className, true, loader).getDeclaredMethod(methodName, types);
            m.setAccessible(true);
            // A method handle of an instance method takes the receiver as its first argument. A
            // primitive result comes back boxed.
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        }
        catch (Throwable e)
        {
            // Errors thrown by the method, AssertionError included, are wrapped too.
            throw new IllegalStateException(e);
        }
    }

    /** Polls the condition every 10 ms; false if it did not hold within timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is always tested at least once, even with a timeout of 0.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            sleep(10);
        }
        return true;
    }

    /**
     * The canvas area of the screen as the emulator last painted it, as ARGB pixels, row by row,
     * width by height of current(). It is copied on the emulator's event thread, so between two
     * paints and never half drawn.
     */
    public static int[] frame()
    {
        // A shown Displayable is required: current() is null before start().
        final Displayable canvas = current();
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        final int[] argb = new int[w * h];
        final CountDownLatch copied = new CountDownLatch(1);

        display().getDisplay().callSerially(new Runnable() {
            public void run()
            {
                // Same placement as J2SEDeviceDisplay.paintDisplayable: a canvas smaller than the
                // display is drawn in its paintable area.
                J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
                Rectangle screen = device.getDisplayRectangle();
                Rectangle paintable = device.getDisplayPaintable();
                boolean whole = w == screen.width && h == screen.height;
                BufferedImage image = (BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage();
                // getRGB fills argb row by row with a stride of w. A canvas of the whole screen
                // starts at 0, 0; any other starts at the corner of the paintable area.
                image.getRGB(whole ? 0 : paintable.x, whole ? 0 : paintable.y, w, h, argb, 0, w);
                copied.countDown();
            }
        });

        try
        {
            // A stalled event thread fails the test after 5 s instead of hanging it.
            if (!copied.await(5, TimeUnit.SECONDS))
                throw new IllegalStateException("The emulator's event thread did not answer");
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        // The count-down on the event thread happens before await returns, so the pixels written
        // there are visible here.
        return argb;
    }

    /** Writes frame() as a PNG, to look at. */
    public static void saveFrame(File png) throws IOException
    {
        Displayable canvas = current();
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // TYPE_INT_ARGB keeps the frame's alpha.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, frame(), 0, w);
        ImageIO.write(image, "png", png);
    }

    private static DisplayAccess display()
    {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        return midlet == null ? null : midlet.getDisplayAccess();
    }

    private static Field field(String className, String fieldName)
    {
        try
        {
            // Initialising the class runs its static initialiser before the first read.
            return field(Class.forName(className, true, loader), fieldName);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static Field field(Class<?> type, String fieldName)
    {
        // The walk goes from the class up to Object, and the first match, the most derived one,
        // wins. Interfaces are not searched.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(fieldName))
                {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException("No field " + fieldName + " in " + type.getName());
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is kept for the caller; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File f)
    {
        // listFiles is null for a plain or missing file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        // The result is ignored: what cannot be deleted stays.
        f.delete();
    }
}
