/*
 * Runs a game loop on its own thread at about one frame per FRAME_MS. Each frame latches the key
 * presses gathered by the Surface canvas, calls the subclass's tick and draw, then repaints
 * Surface, which centres the off-screen buffer on the screen. Key events go from Surface through
 * translateKey and rawPressed under keyLock, and latchKeys turns them into one-shot presses for a
 * single tick. Packs are read whole from class resources and split into typed byte entries, which
 * feed text tables and loadResource. Almost all state is static, and the constructor sets the
 * single instance, so it must run before start.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of GameScreen: game loop, off-screen buffer, input, packs, text, save and maths.
 * Not a Canvas itself (the static isKeyPressed family would clash); an inner Canvas forwards to it.
 */
public abstract class Display2 implements Runnable {

    /**
     * Graphics of the off-screen buffer, which the constructor creates from screenWidth x
     * screenHeight; draw renders here and Surface.paint copies the buffer to the canvas.
     */
    static Graphics graphics;
    static int screenWidth = 240;
    static int screenHeight = 320;

    static Sprite[] sprites;
    static int cameraX;
    static int cameraY;

    /**
     * Milliseconds since the previous frame, clamped by run to 1..MAX_DELTA.
     */
    static int frameDelta;
    /**
     * While positive, run throws away each frame's latched presses and counts it down by
     * frameDelta; held keys still show through keyHeld.
     */
    static int screenDelay;
    static boolean suspended;
    /**
     * run clears this only after a tick where GameScreen.isAnimating was false both before and
     * after it.
     */
    static boolean pauseRequested;

    /**
     * Most recent game key pressed since the previous tick, or -1; reset to -1 after every tick.
     */
    static int currentKey = -1;
    static int lastResourceType;
    static String encoding = "UTF-8";

    /**
     * Target frame period: run sleeps the rest of it, at least 1 ms, so the loop runs at about 20
     * frames per second unless tick and draw take longer.
     */
    private static final int FRAME_MS = 50;
    /**
     * Caps frameDelta after a stall: a 400 ms gap between frames is reported as 100.
     */
    private static final int MAX_DELTA = 100;

    private static Display2 instance;
    private static Display display;
    private static Surface surface;
    private static Image buffer;
    private static Thread loopThread;
    /**
     * volatile because stop may be called from a thread other than the loop that reads it.
     */
    private static volatile boolean running;
    private static long lastTime;

    // input: bit k = game key k
    private static final Object keyLock = new Object();
    /**
     * Keys currently down, written by the canvas event thread under keyLock.
     */
    private static int heldBits;
    /**
     * Presses gathered since the last latchKeys; a press stays here even if released before the
     * next tick.
     */
    private static int pendingBits;
    private static int pendingKey = -1;
    /**
     * One-shot presses visible to exactly one tick, then cleared by run.
     */
    private static int pressedBits;
    /**
     * Parallel arrays of custom raw-to-game key mappings; only the first mapCount entries are
     * used.
     */
    private static int[] mapRaw = new int[16];
    private static int[] mapCode = new int[16];
    private static int mapCount;

    // current pack
    private static byte[][] packEntries;
    private static int[] packTypes;

    // text tables
    private static String[] commonText;
    private static String[] levelText;

    private static final Random rng = new Random();

    /**
     * Stores the instance used by start and the Surface callbacks, and makes Surface current so
     * show and hide notifications can arrive.
     */
    Display2(Object owner, Object display) {
        instance = this;
        Display2.display = (Display) display;
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        surface = new Surface();
        surface.setFullScreenMode(true);
        Display2.display.setCurrent(surface);
    }

    public abstract void tick();

    abstract void draw();

    public void onShow() {
        suspended = false;
        // Re-basing lastTime keeps the time spent hidden out of the next delta; resetInput drops
        // keys whose releases may have been missed.
        lastTime = System.currentTimeMillis();
        resetInput();
    }

    public void onHide() {
        suspended = true;
        resetInput();
    }

    /** Starts the game loop (after GameScreen's constructor has run). */
    static void start() {
        if (running) {
            return;
        }
        running = true;
        lastTime = System.currentTimeMillis();
        loopThread = new Thread(instance);
        loopThread.start();
    }

    /** Stops the game loop. */
    static void stop() {
        running = false;
    }

    public void run() {
        String tickError = null;
        String drawError = null;
        while (running) {
            long frameStart = System.currentTimeMillis();
            // While suspended, lastTime follows the clock, so resuming gives a small delta instead
            // of the whole pause.
            if (suspended) {
                lastTime = frameStart;
                sleep(100);
                continue;
            }
            long delta = frameStart - lastTime;
            // A zero-length frame counts as 1 ms, so frameDelta is never 0.
            if (delta < 1) {
                delta = 1;
            } else if (delta > MAX_DELTA) {
                delta = MAX_DELTA;
            }
            frameDelta = (int) delta;
            lastTime = frameStart;
            try {
                // Latching before tick makes every press since the previous latch visible to this
                // tick.
                latchKeys();
                if (screenDelay > 0) {
                    // input lock after a screen change
                    screenDelay -= frameDelta;
                    pressedBits = 0;
                    currentKey = -1;
                }
                boolean wasFree = !GameScreen.isAnimating();
                tick();
                // Clearing after the tick makes presses one-shot: a press this tick did not use is
                // lost.
                pressedBits = 0;
                currentKey = -1;
                // one-shot pause request: drop it after a tick GameScreen could act on it
                if (wasFree && !GameScreen.isAnimating()) {
                    pauseRequested = false;
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the loop alive; report prints a stack trace only when
                // the error text differs from the last one of the same phase, so an error that
                // repeats every frame is printed once.
                tickError = report(t, tickError);
            }
            // A stop during tick skips the draw of that frame.
            if (!running) {
                break;
            }
            try {
                draw();
            } catch (Throwable t) {
                drawError = report(t, drawError);
            }
            surface.repaint();
            // serviceRepaints waits for the pending paint to finish, so the next tick does not
            // draw into the buffer while it is being copied.
            surface.serviceRepaints();
            // If tick and draw took 30 ms the loop sleeps 20; if they took 60, rest is -10 and it
            // sleeps 1.
            long rest = FRAME_MS - (System.currentTimeMillis() - frameStart);
            sleep(rest > 1 ? rest : 1);
        }
    }

    /** Prints an exception once in a row, returns its text. */
    private static String report(Throwable t, String last) {
        String s = t.toString();
        if (!s.equals(last)) {
            t.printStackTrace();
        }
        return s;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Makes the next frameDelta measure from now.
     */
    static void setTime(long now) {
        lastTime = now;
    }

    // ---- drawing helpers ----

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Global draw-mode bits (8 = highlight pass, Actor.drawSelectionRing). */
    static int renderFlags;
    /** Colours read while flag 8 is set: [3] the RGB a frame is filled with ([1], [2] are not used here). */
    static int[] renderColors = new int[4];

    /**
     * Sets the given bits; the boolean argument is ignored.
     */
    static void setRenderFlag(int flag, boolean unused) {
        renderFlags |= flag;
    }

    static void clearRenderFlag(int flag, boolean unused) {
        renderFlags &= ~flag;
    }

    /** g.getDisplayColor(c), or c itself where the host only has a stub (MicroEmulator's image Graphics logs and returns -1). */
    static int displayColor(Graphics g, int c) {
        // After one -1 result, noDisplayColor latches true and later calls return c without asking
        // g.
        if (!noDisplayColor) {
            int d = g.getDisplayColor(c);
            if (d != -1) {
                return d;
            }
            noDisplayColor = true;
        }
        return c;
    }

    private static boolean noDisplayColor;

    /** Ring of radius r, 2 px thick, in the RGB part of argb. */
    static void drawRing(Graphics g, int cx, int cy, int r, int argb) {
        g.setColor(argb & 0xFFFFFF);
        g.drawArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
        // A second arc one pixel inside gives the 2 px thickness; radius 0 or 1 draws a single
        // arc.
        if (r > 1) {
            g.drawArc(cx - r + 1, cy - r + 1, r * 2 - 2, r * 2 - 2, 0, 360);
        }
    }

    // ---- input ----

    static boolean isKeyPressed(int k) {
        // Only keys 1..31 can be reported; rawPressed rejects the same range, so key 0 is never
        // set.
        return k > 0 && k < 32 && (pressedBits & (1 << k)) != 0;
    }

    static boolean keyHeld(int k) {
        // Counting pressedBits as well means a tap released before the tick still reads as held
        // during that tick.
        return k > 0 && k < 32 && ((heldBits | pressedBits) & (1 << k)) != 0;
    }

    static int getKey() {
        return currentKey;
    }

    static void clearKeys() {
        pressedBits = 0;
        currentKey = -1;
    }

    /** Maps a raw key code to a game key (checked before the default mapping). */
    static void mapKey(boolean unused, int raw, int key) {
        // Mapping a raw code again replaces its entry; when full, both arrays double, 16 to 32.
        for (int i = 0; i < mapCount; i++) {
            if (mapRaw[i] == raw) {
                mapCode[i] = key;
                return;
            }
        }
        if (mapCount == mapRaw.length) {
            int[] r = new int[mapCount * 2];
            int[] c = new int[mapCount * 2];
            System.arraycopy(mapRaw, 0, r, 0, mapCount);
            System.arraycopy(mapCode, 0, c, 0, mapCount);
            mapRaw = r;
            mapCode = c;
        }
        mapRaw[mapCount] = raw;
        mapCode[mapCount] = key;
        mapCount++;
    }

    private static int translateKey(Canvas c, int raw) {
        // Custom mappings take precedence over every default below.
        for (int i = 0; i < mapCount; i++) {
            if (mapRaw[i] == raw) {
                return mapCode[i];
            }
        }
        if (raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM9) {
            // Digit keys become game keys 6..15: KEY_NUM0 gives 6, KEY_NUM5 gives 11.
            return raw - Canvas.KEY_NUM0 + 6;
        }
        if (raw == Canvas.KEY_STAR) {
            return 16;
        }
        if (raw == Canvas.KEY_POUND) {
            return 17;
        }
        if (raw == -6 || raw == -21 || raw == 21) {
            return 18;
        }
        if (raw == -7 || raw == -22 || raw == 22) {
            return 19;
        }
        int action;
        // getGameAction may throw for a code it does not know; that code then maps to -1, which
        // rawPressed ignores.
        try {
            action = c.getGameAction(raw);
        } catch (Exception e) {
            return -1;
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
            default:
                return -1;
        }
    }

    private static void rawPressed(int k) {
        if (k <= 0 || k >= 32) {
            return;
        }
        synchronized (keyLock) {
            heldBits |= 1 << k;
            pendingBits |= 1 << k;
            // Only the latest press is kept here, so with two presses between ticks currentKey is
            // the second, though both bits are set.
            pendingKey = k;
        }
    }

    private static void rawReleased(int k) {
        if (k <= 0 || k >= 32) {
            return;
        }
        synchronized (keyLock) {
            // A release clears only the held bit; the pending press survives, so a tap shorter
            // than a frame still reaches the next tick.
            heldBits &= ~(1 << k);
        }
    }

    /** Moves the presses gathered since the last tick into the one-shot set. */
    private static void latchKeys() {
        synchronized (keyLock) {
            // Swapped under the lock so a press from the event thread lands either in this tick or
            // the next, never in neither.
            pressedBits = pendingBits;
            currentKey = pendingKey;
            pendingBits = 0;
            pendingKey = -1;
        }
    }

    private static void resetInput() {
        synchronized (keyLock) {
            heldBits = 0;
            pendingBits = 0;
            pendingKey = -1;
            pressedBits = 0;
            currentKey = -1;
        }
    }

    // ---- packs: u16 n; n x {u8 type; u32 len}; entry bytes ----

    private static byte[] readStream(String path) {
        InputStream in = null;
        try {
            in = Display2.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads the whole resource into memory; a missing resource or any exception yields
            // null.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Reads a pack: entries into out[0], types (int[]) into out[1]. */
    private static Object[] readPack(String path) {
        byte[] data = readStream(path);
        byte[][] entries = new byte[0][];
        int[] types = new int[0];
        if (data != null && data.length >= 2) {
            // Little-endian count, then 5 header bytes per entry; data starts after the headers,
            // so with n = 3 the first entry begins at byte 17.
            int n = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
            entries = new byte[n][];
            types = new int[n];
            int head = 2;
            int pos = 2 + n * 5;
            for (int i = 0; i < n; i++) {
                types[i] = data[head] & 0xFF;
                int len = (data[head + 1] & 0xFF) | (data[head + 2] & 0xFF) << 8
                        | (data[head + 3] & 0xFF) << 16 | (data[head + 4] & 0xFF) << 24;
                head += 5;
                // A negative length or one that runs past the end is cut to the bytes left, so
                // later entries come out empty.
                if (len < 0 || pos + len > data.length) {
                    len = Math.max(0, data.length - pos);
                }
                entries[i] = new byte[len];
                System.arraycopy(data, pos, entries[i], 0, len);
                pos += len;
            }
        }
        // Returns both arrays in one Object[]: entries first, types second.
        return new Object[]{entries, types};
    }

    /** Opens the pack at path and makes it current. */
    static void openPack(String path) {
        Object[] p = readPack(path);
        packEntries = (byte[][]) p[0];
        packTypes = (int[]) p[1];
    }

    /** Entry i of the current pack; byte[0] if absent. */
    static byte[] loadResource(int i) {
        // An absent index returns a fresh empty array and leaves lastResourceType unchanged.
        if (packEntries == null || i < 0 || i >= packEntries.length) {
            return new byte[0];
        }
        // Lets callers check the type byte of the entry they just loaded.
        lastResourceType = packTypes[i];
        return packEntries[i];
    }

    /** Closes the current pack. */
    static void closePack() {
        packEntries = null;
        packTypes = null;
    }

    // ---- text tables: u16 n; n x {u16 len; UTF-8 bytes} ----

    private static String[] readTable(byte[][] entries, int index) {
        if (index < 0 || index >= entries.length) {
            return new String[0];
        }
        byte[] d = entries[index];
        if (d.length < 2) {
            return new String[0];
        }
        int n = (d[0] & 0xFF) | (d[1] & 0xFF) << 8;
        String[] table = new String[n];
        int pos = 2;
        // Stops early when the data runs out; the remaining slots stay null, which getString turns
        // into "".
        for (int i = 0; i < n && pos + 2 <= d.length; i++) {
            int len = (d[pos] & 0xFF) | (d[pos + 1] & 0xFF) << 8;
            pos += 2;
            if (pos + len > d.length) {
                len = d.length - pos;
            }
            try {
                table[i] = new String(d, pos, len, encoding);
            } catch (Exception e) {
                // Falls back to the platform's default charset if decoding with encoding throws.
                table[i] = new String(d, pos, len);
            }
            pos += len;
        }
        return table;
    }

    /** Loads entry common of pack as the common text table (ids 0..). */
    static void loadTextTables(String pack, int common) {
        Object[] p = readPack(pack);
        commonText = readTable((byte[][]) p[0], common);
        // With no level table, ids of 251 and above are looked up in the common table instead.
        levelText = null;
    }

    /** Loads entry common (ids 0..) and entry level (ids 251..) of pack. */
    static void loadTextTables(String pack, int common, int level) {
        Object[] p = readPack(pack);
        commonText = readTable((byte[][]) p[0], common);
        levelText = readTable((byte[][]) p[0], level);
    }

    static String getString(int id) {
        String s = null;
        // Level ids are offset by 251: id 253 reads levelText[2]; an id beyond the level table
        // falls through to the common-table check.
        if (id >= 251 && levelText != null && id - 251 < levelText.length) {
            s = levelText[id - 251];
        } else if (id >= 0 && commonText != null && id < commonText.length) {
            s = commonText[id];
        }
        return s != null ? s : "";
    }

    /** Puts arg at the first placeholder ('%' and the next char, e.g. "%s"); appends it if there is none. */
    static String formatText(String template, String arg) {
        if (template == null) {
            template = "";
        }
        if (arg == null) {
            arg = "";
        }
        // formatText("Score %d", "40") gives "Score 40"; a lone '%' at the very end counts as no
        // placeholder, so arg is appended.
        int i = template.indexOf('%');
        if (i < 0 || i + 1 >= template.length()) {
            return template + arg;
        }
        return template.substring(0, i) + arg + template.substring(i + 2);
    }

    // ---- record store (name "" -> "Program") ----

    private static String storeName(String name) {
        return name == null || name.length() == 0 ? "Program" : name;
    }

    static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            // Opened without creating it, so a missing store throws and loadRecord returns null;
            // only record id 1 is read.
            rs = RecordStore.openRecordStore(storeName(name), false);
            if (rs.getNumRecords() > 0) {
                return rs.getRecord(1);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    static void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(name), true);
            // Overwrites record 1 when the store already has records, else adds the first one.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            // Save failures are only printed; the caller gets no signal.
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    // ---- maths (fixed point: 8 fraction bits) ----

    static int fromFixed(int v) {
        // Arithmetic shift floors: 384 gives 1, and -1 gives -1, not 0.
        return v >> 8;
    }

    /** Binary angle 0..255 (256 = full turn) of (x,y), counter-clockwise from +x. */
    static int atan(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        // Folds the vector into the first octant so the ratio z lies in 0..1.
        double z = ax >= ay ? ay / ax : ax / ay;
        double a = z / (1.0 + 0.28086 * z * z);     // atan(z), z in [0,1]
        if (ay > ax) {
            a = Math.PI / 2 - a;
        }
        // Mirrors the first-octant angle back into the vector's actual quadrant.
        if (x < 0) {
            a = Math.PI - a;
        }
        if (y < 0) {
            a = 2 * Math.PI - a;
        }
        // Converts radians to 256 units per turn with rounding, wrapping 256 to 0; (1,1) gives
        // about 0.781 rad, which rounds to 32.
        return ((int) (a * 128.0 / Math.PI + 0.5)) & 255;
    }

    /** Overlap of two rectangles given by their edges. */
    static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Strict comparisons: rectangles that only share an edge, with r1 equal to l2, do not
        // intersect.
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    static int random() {
        return rng.nextInt();
    }

    /** Random int in [lo,hi); lo if hi<=lo. */
    static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + rng.nextInt(hi - lo);
    }

    /** Integer square root. */
    static int sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = 0;
        // Bit-by-bit square root starting from the highest power of four not above v; it returns
        // the floor, e.g. v = 10 ends with r = 3.
        long bit = 1L << 62;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    /** Full-screen canvas: blits the buffer, forwards keys and visibility. */
    private static final class Surface extends Canvas {

        protected void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            // When the canvas size differs from the buffer, the canvas is cleared to black and the
            // buffer centred: 240x320 on 360x640 is drawn at (60,160).
            if (w != screenWidth || h != screenHeight) {
                g.setClip(0, 0, w, h);
                g.setColor(0);
                g.fillRect(0, 0, w, h);
            }
            g.drawImage(buffer, (w - screenWidth) / 2, (h - screenHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode) {
            // Keys are translated on the event thread; codes that map to -1 are dropped in
            // rawPressed.
            rawPressed(translateKey(this, keyCode));
        }

        protected void keyReleased(int keyCode) {
            rawReleased(translateKey(this, keyCode));
        }

        protected void showNotify() {
            // instance may still be null if the canvas is notified before the constructor has set
            // it.
            if (instance != null) {
                instance.onShow();
            }
        }

        protected void hideNotify() {
            if (instance != null) {
                instance.onHide();
            }
        }
    }
}
