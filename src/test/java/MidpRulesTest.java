/*
 * Sets up an emulated MIDP device once per JVM by reaching Headless's private emulator field and
 * initialising it with a memory record store, so tests can call game classes directly. Helpers
 * build little-endian byte data with B, write packs and text tables into the test class-path root
 * for the game to load as resources, and reach private static fields and methods by reflection.
 * wipeRecords deletes the record stores between tests.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;

/**
 * Base of the rule tests: a headless MicroEmulator device (fonts, images, game actions) and an
 * in-memory record store, without starting the MIDlet. Game classes are called directly.
 */
public abstract class MidpRulesTest {

    private static boolean ready;

    @BeforeClass
    public static void device() throws Exception {
        if (ready) {
            return;
        }
        // Set before Headless is created, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless h = new org.microemu.app.Headless();
        Field f = org.microemu.app.Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        ((org.microemu.app.Common) f.get(h)).initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory")),
                new org.microemu.app.util.DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        ready = true;
    }

    static void wipeRecords() {
        // Deletes every record store, so the next load sees only what the current test saves.
        org.microemu.MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Little-endian byte builder. */
    static final class B {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so 0x1FF is written as 0xFF.
         */
        B u8(int... v) {
            for (int x : v) {
                out.write(x);
            }
            return this;
        }

        /**
         * Low byte first, so 0x1234 becomes 34 12.
         */
        B u16(int... v) {
            for (int x : v) {
                out.write(x);
                out.write(x >> 8);
            }
            return this;
        }

        /**
         * Two u16 halves, low half first, so 0x12345678 becomes 78 56 34 12.
         */
        B i32(int... v) {
            for (int x : v) {
                u16(x, x >> 16);
            }
            return this;
        }

        B raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        B zeros(int n) {
            return raw(new byte[n]);
        }

        int size() {
            return out.size();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Writes a pack (u16 n; n x {u8 type; u32 len}; data) onto the test class path, returns its resource path. */
    static String pack(String name, int[] types, byte[]... entries) throws Exception {
        B b = new B().u16(entries.length);
        for (int i = 0; i < entries.length; i++) {
            // A null types array gives every entry type 2. Each header is 5 bytes, and all headers
            // come before the data. For example, two entries take 2 + 10 header bytes.
            b.u8(types == null ? 2 : types[i]).i32(entries[i].length);
        }
        for (byte[] e : entries) {
            b.raw(e);
        }
        // The code-source location of the test classes is the class-path root, so "/" + name
        // resolves as a resource.
        File dir = new File(MidpRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(b.bytes());
        out.close();
        return "/" + name;
    }

    /** Text table: u16 n; n x {u16 len; UTF-8}. */
    static byte[] table(String... s) throws Exception {
        B b = new B().u16(s.length);
        for (String x : s) {
            // The length is the UTF-8 byte count, not the char count: "é" counts 2.
            byte[] u = x.getBytes("UTF-8");
            b.u16(u.length).raw(u);
        }
        return b.bytes();
    }

    // reflection, only for the game's private members

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Class<?> c, String name) throws Exception {
        // get(null) serves only static fields. An instance field throws NullPointerException.
        return field(c, name).get(null);
    }

    static void set(Class<?> c, String name, Object v) throws Exception {
        field(c, name).set(null, v);
    }

    static Object call(Class<?> c, Object target, String name, Object... args) throws Exception {
        // Takes the first declared method whose name and parameter count match, without checking
        // types. Inherited methods are not searched.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Rethrows the method's own exception rather than the reflection wrapper, so
                    // tests see the game's failure directly.
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw (Error) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
