import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Test harness: boots the game in MicroEmulator's headless mode inside the test JVM (one per JVM),
 * feeds keys through the MIDP input path and reads the live game state by reflection.
 * The game's classes live in MicroEmulator's MIDlet class loader, so they are reached by name.
 */
class GameHarness {
    // MIDP key codes as MicroEmulator's device sends them
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;  // digits: '0'..'9', '*', '#'


    /**
     * Null until the first boot. A restart replaces it with the new MIDlet's loader.
     */
    static ClassLoader loader;
    static org.microemu.MIDletContext ctx;
    static Object emulator;

    /** Starts the MIDlet (first call) like `run.sh headless`, then waits for the main menu. */
    static synchronized void boot() {
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // Wrapped before the emulator starts, so the loop's output from the first frame is
        // captured.
        System.setErr(tee(System.err));
        System.setOut(tee(System.out));
        try {
            org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320",
                "--propertiesjad", System.getProperty("basedir", ".") + "/Program.jad", "JMIDlet"});
            // The emulator is reached through a private static field and kept for initMIDlet in
            // restart.
            Field f = org.microemu.app.Common.class.getDeclaredField("instance");
            f.setAccessible(true);
            emulator = f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        attach();
    }

    /** Everything written to System.out/err since the last (re)start (the loop prints its exceptions there). */
    static final StringBuffer errors = new StringBuffer();

    private static java.io.PrintStream tee(java.io.PrintStream out) {
        return new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                // Bytes are cast to chars one by one, enough to match ASCII stack traces.
                errors.append((char) b);
            }
        }, true);
    }

    /** Fails the test if the game loop caught an exception (Display2.run prints and goes on). */
    @org.junit.After
    public void noLoopErrors() {
        // one trace = a line, then its "\tat" lines; MicroEmulator's own stub log (implementationError) is not the game's
        for (String t : errors.toString().split("\n(?!\tat |Caused by)")) {
            // A piece counts when it starts with a qualified Exception or Error class name and
            // passed through Display2.run.
            if (t.matches("(?s)([\\w$]+\\.)+[\\w$]*(Exception|Error)\\b.*") && t.contains("\tat Display2.run(")
                && !t.contains("Graphics.implementationError")) {
                fail("game loop exception: " + t.substring(0, Math.min(t.length(), 600)));
            }
        }
    }

    /** A fresh game: the first boot of this JVM, else the record store wiped and the MIDlet started again. */
    static void fresh() {
        if (loader == null) {
            boot();
        } else {
            org.microemu.MIDletBridge.getRecordStoreManager().deleteStores();
            restart();
        }
    }

    /** Screen state, menu mode and focused controller seen while the last boot ran, in order (no repeats). */
    static java.util.List<String> bootTrace = new java.util.ArrayList<>();

    private static void attach() {
        waitUntil("MIDlet started", 20000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != null
            && org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("JMIDlet"));
        ctx = org.microemu.MIDletBridge.getMIDletContext();
        // Cleared at every attach so output from the previous run fails no later test.
        errors.setLength(0);
        // Game classes must come from this loader. Classes from an earlier run's loader see none
        // of the new state.
        loader = ctx.getMIDlet().getClass().getClassLoader();
        bootTrace.clear();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !menuReady()) {
            String s = get("GameScreen.screenState") + "/" + get("ControllerLayer.mode") + "/" + focus();
            // Records a state only when it changes, so bootTrace lists transitions.
            if (bootTrace.isEmpty() || !bootTrace.get(bootTrace.size() - 1).equals(s)) {
                bootTrace.add(s);
            }
            sleep(5);
        }
        waitMenu();
    }

    static boolean menuReady() {
        try {
            return i("GameScreen.screenState") == 6 && !z("ControllerLayer.isInputBlocked()")
                && get("ControllerLayer.activeController") != null && i("Display2.screenDelay") <= 0;
        } catch (RuntimeException e) {
            return false;   // the game thread changed the menu while it was read
        }
    }

    /** Id of the focused menu controller, 0 if none. */
    static int focus() {
        Object a = get("ControllerLayer.activeController");   // read once: the game thread may clear it
        return a == null ? 0 : i2(a, "id");
    }

    /** True if the menu controller (layer 1) with this id exists and is shown. */
    static boolean shown(int id) {
        Object a = call("Actor.findByIdLayer1", id);
        return a != null && (i2(a, "stateBits") & 8) != 0;
    }

    static Object get2(Object o, String f) {
        try {
            return field(o.getClass(), f).get(o);
        } catch (Exception e) {
            throw new RuntimeException(f, e);
        }
    }

    static int i2(Object o, String f) {
        try {
            return ((Number) field(o.getClass(), f).get(o)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(f, e);
        }
    }

    /** The actors of layer 0 (the world), in list order. */
    static java.util.List<Object> actors() {
        java.util.List<Object> l = new java.util.ArrayList<>();
        // World actors form a linked list through next, starting at objectLists[0].
        for (Object a = get("Actor.objectLists[0]"); a != null; a = get2(a, "next")) {
            l.add(a);
        }
        return l;
    }

    static Object actor(int id) {
        for (Object a : actors()) {
            if (i2(a, "id") == id) {
                return a;
            }
        }
        return null;
    }

    static long count(int type) {
        return actors().stream().filter(a -> i2(a, "type") == type).count();
    }

    // ---- in game ----

    /** New game from the main menu (focus on New game): waits for stage 0 with its start dialog. */
    static void newGame() {
        assertFocus(103);
        press(FIRE);
        waitUntil("stage 0 started", 20000, () -> i("GameScreen.screenState") == 4 && get("GameScreen.hero") != null
            && i("Display2.screenDelay") <= 0);
    }

    static void assertFocus(int id) {
        org.junit.Assert.assertEquals(id, focus());
    }

    static int hx() {
        // Positions carry 8 fraction bits: posX 0x2800 >> 8 = 40 px.
        return i("GameScreen.hero.posX") >> 8;
    }

    static int hy() {
        return i("GameScreen.hero.posY") >> 8;
    }

    /** Text id of the open dialog. */
    static int dialogText() {
        return i("GameScreen.dialogTextIds[" + i("GameScreen.dialogHead") + "]");
    }

    static boolean free() {
        return !z("GameScreen.isAnimating()") && !z("GameScreen.hasDialog()") && !z("GameScreen.isQteActive()")
            && i("GameScreen.fadePhase") != 0;
    }

    /** Holds a key until cond holds (fails after timeoutMs). */
    static void holdUntil(int code, long timeoutMs, Callable<Boolean> cond) {
        down(code);
        try {
            waitUntil("hold " + code, timeoutMs, cond);
        } finally {
            up(code);
            // One frame after release, so the loop sees the key up before the next step.
            frames(1);
        }
    }

    /** The saved record ("" -> store "Program"), or null. */
    static byte[] record() {
        try {
            javax.microedition.rms.RecordStore rs = org.microemu.MIDletBridge.getRecordStoreManager().openRecordStore("Program", false);
            // RMS record ids start at 1.
            byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /** Quits the MIDlet and starts it again in a fresh class loader; the record store stays (like a phone). */
    static void restart() {
        try {
            Object old = ctx.getMIDlet();
            // Read before destroyApp so the loop thread's end can be awaited.
            Thread loop = (Thread) get("Display2.loopThread");
            ctx.getMIDletAccess().destroyApp(true);
            if (loop != null) {
                // Waits at most 3 s, then goes on even if the thread still runs.
                loop.join(3000);
            }
            // Cleared on both sides of initMIDlet so the test thread holds no context of either
            // MIDlet.
            org.microemu.MIDletBridge.setThreadMIDletContext(null);
            emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
            org.microemu.MIDletBridge.setThreadMIDletContext(null);
            // A different instance marks the new start. The old one is compared by identity.
            waitUntil("new MIDlet", 20000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != old);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        attach();
    }

    /** Waits until the menu screen (state 6) is idle with a focused item. */
    static void waitMenu() {
        waitUntil("menu ready", 30000, GameHarness::menuReady);
        frames(2);
    }

    // ---- state access: "Class.field", "Class.method()", "Class.field.field", "Class.array[3]" ----

    static Object get(String path) {
        try {
            String[] p = path.split("\\.");
            Class<?> c = loader.loadClass(p[0]);
            Object o = null;
            for (int k = 1; k < p.length; k++) {
                // Each "[n]" suffix indexes one array dimension. The closing ']' is cut before
                // parsing.
                String[] n = p[k].split("\\[");          // name[i][j]...
                if (n[0].endsWith("()")) {
                    o = find(c, n[0].substring(0, n[0].length() - 2)).invoke(o);
                } else {
                    o = field(c, n[0]).get(o);
                }
                for (int d = 1; d < n.length && o != null; d++) {
                    o = Array.get(o, Integer.parseInt(n[d].substring(0, n[d].length() - 1)));
                }
                // A null anywhere along the path yields null instead of an exception.
                if (o == null) {
                    return null;
                }
                // The next step is looked up on the value's runtime class, so subclass fields are
                // found.
                c = o.getClass();
            }
            return o;
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    static int i(String path) {
        Object o = get(path);
        // Booleans read as 1 or 0, so flags and numbers share one accessor.
        return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
    }

    static boolean z(String path) {
        return (Boolean) get(path);
    }

    /** Calls a static game method by name (only for reading text or state the screen shows). */
    static Object call(String clsMethod, Object... args) {
        try {
            int d = clsMethod.indexOf('.');
            Class<?> c = loader.loadClass(clsMethod.substring(0, d));
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only. Among same-count overloads the first
                // one reflection lists wins.
                if (m.getName().equals(clsMethod.substring(d + 1)) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(clsMethod);
        } catch (Exception e) {
            throw new RuntimeException(clsMethod, e);
        }
    }

    static String text(int id) {
        return (String) call("Display2.getString", id);
    }

    private static Field field(Class<?> c, String n) throws NoSuchFieldException {
        // Walks up the superclasses, since getDeclaredField sees only the class's own fields.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(n);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + n);
    }

    private static Method find(Class<?> c, String n) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(n) && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + n);
    }

    // ---- time ----

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls cond every 20 ms; fails the test after timeoutMs. */
    static void waitUntil(String what, long timeoutMs, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            sleep(20);
        }
        // Reports the last exception the condition threw and a state snapshot.
        fail("timed out waiting for " + what + (last != null ? " (" + last + ")" : "") + "; " + state());
    }

    /** Waits n game ticks. */
    static void frames(int n) {
        // c[0] counts ticks seen and c[1] is the last frameCount. After a reset, say 10 then 3,
        // the 3 new ticks are added.
        int[] c = {0, i("GameScreen.frameCount")};   // frameCount restarts at 0 on a screen change
        // 10 s plus 200 ms per awaited frame.
        waitUntil(n + " frames", 10000 + n * 200L, () -> {
            int f = i("GameScreen.frameCount");
            c[0] += f >= c[1] ? f - c[1] : f;
            c[1] = f;
            return c[0] >= n;
        });
    }

    // ---- keys (MIDP path: DisplayAccess -> Display2's canvas -> translateKey) ----

    static void down(int code) {
        ctx.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void up(int code) {
        ctx.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A short tap: pressed until the game loop has seen it, then released. */
    static void press(int code) {
        waitUntil("input unlocked", 5000, () -> i("Display2.screenDelay") <= 0);   // keys are dropped after a screen change
        down(code);
        // Held for two ticks so the loop latches the press before release.
        frames(2);
        up(code);
        frames(1);
    }

    static void press(int... codes) {
        for (int c : codes) {
            press(c);
        }
    }

    /** Holds a key for ms milliseconds. */
    static void hold(int code, long ms) {
        down(code);
        sleep(ms);
        up(code);
        frames(1);
    }

    static String state() {
        try {
            Object ac = get("ControllerLayer.activeController");
            return "state=" + get("GameScreen.screenState") + " loading=" + get("GameScreen.loadingType")
                + " mode=" + get("ControllerLayer.mode") + " focus=" + (ac == null ? null : get("ControllerLayer.activeController.id"))
                + " stage=" + get("GameScreen.currentStage") + " area=" + get("GameScreen.currentArea")
                + " script=" + get("GameScreen.activeScript");
        } catch (Exception e) {
            return "?";
        }
    }

    // ---- screen ----

    /** RGB pixels of a rectangle of the off-screen buffer. */
    static int[] region(int x, int y, int w, int h) {
        int[] p = new int[w * h];
        for (int k = 0; k < p.length; k++) {
            p[k] = pixel(x + k % w, y + k / w);
        }
        return p;
    }

    /** RGB of the off-screen buffer pixel (x,y). */
    static int pixel(int x, int y) {
        Object img = get("Display2.buffer");
        try {
            java.awt.image.BufferedImage bi = (java.awt.image.BufferedImage) img.getClass().getMethod("getImage").invoke(img);
            // Drops the alpha byte so tests compare plain RGB.
            return bi.getRGB(x, y) & 0xFFFFFF;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A silent sound device (registered in META-INF/services) so MicroEmulator's players open on JVMs without audio. */
    public static class Mixers extends javax.sound.sampled.spi.MixerProvider {
        /**
         * An anonymous subclass, because Mixer.Info's constructor is protected.
         */
        static final javax.sound.sampled.Mixer.Info INFO = new javax.sound.sampled.Mixer.Info("silent", "tests", "no audio", "1") {
        };

        public javax.sound.sampled.Mixer.Info[] getMixerInfo() {
            return new javax.sound.sampled.Mixer.Info[]{INFO};
        }

        public javax.sound.sampled.Mixer getMixer(javax.sound.sampled.Mixer.Info info) {
            return (javax.sound.sampled.Mixer) line(javax.sound.sampled.Mixer.class);
        }

        static Object line(Class<?> c) {
            javax.sound.sampled.Line.Info clip = new javax.sound.sampled.Line.Info(javax.sound.sampled.Clip.class);
            // Every method of the requested line interface is answered here, so no audio device is
            // ever opened.
            return java.lang.reflect.Proxy.newProxyInstance(Mixers.class.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> {
                switch (m.getName()) {
                    // Identity equality and hash let the proxies work as collection keys.
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    case "toString": return "silent " + c.getSimpleName();
                    case "getMixerInfo": return INFO;
                    case "getLineInfo": return clip;
                    case "getSourceLineInfo": case "getTargetLineInfo": return new javax.sound.sampled.Line.Info[]{clip};
                    case "getSourceLines": case "getTargetLines": return new javax.sound.sampled.Line[0];
                    case "getControls": return new javax.sound.sampled.Control[0];
                    case "isLineSupported": return true;
                    // Each getLine hands out a new silent Clip.
                    case "getLine": return line(javax.sound.sampled.Clip.class);
                    // -1 is AudioSystem.NOT_SPECIFIED: no limit on lines.
                    case "getMaxLines": return -1;
                    default: break;
                }
                Class<?> r = m.getReturnType();
                // A null returned for a primitive type would throw when unboxed, so boolean, int,
                // long and float get zero values. Void and object returns get null.
                return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                    : r == float.class ? (Object) 0f : null;
            });
        }
    }
}
