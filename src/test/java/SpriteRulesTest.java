import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Sprite file reading, frame rectangles and bounds, word wrap; Animation loops and restarts. */
public class SpriteRulesTest extends MidpRulesTest {

    /**
     * No atlas; frame 0: modules (-5,-6 10x6) and (2,0 4x4), rects body (-6,-6 8x6) and hit (1,-3 5x2);
     * frame 1: empty. Anim 0: frame 0 100 ms at (3,-2), frame 1 50 ms. Anim 1: frame 0 mirrored at (3,0).
     */
    static Sprite sprite() {
        byte[] d = new B().u8('S', 'P', 0, 0).u16(2, 2)
                .u8(2).u16(0, 0, 10, 6, -5, -6).u8(0).u16(10, 0, 4, 4, 2, 0).u8(0)
                .u8(2).u16(-6, -6, 8, 6, 1, -3, 5, 2)
                .u8(0, 0)
                .u8(2).u16(0, 100, 3, -2).u8(0).u16(1, 50, 0, 0).u8(0)
                .u8(1).u16(0, 100, 3, 0).u8(1).bytes();
        Sprite s = new Sprite();
        s.load(new B().u8(7, 7, 7).raw(d).bytes(), 3);
        return s;
    }

    private static int[] frame(Sprite s, int anim, int aframe, int rect, int flags, boolean offset) {
        int[] out = {9, 9, 9, 9};
        s.computeFrame(anim, aframe, rect, out, flags, offset);
        return out;
    }

    @Test
    public void computeFrameGivesTheRectangleMirroredAndOffset() {
        Sprite s = sprite();
        assertArrayEquals("body", new int[]{-6, -6, 8, 6}, frame(s, 0, 0, 0, 0, false));
        assertArrayEquals("hit", new int[]{1, -3, 5, 2}, frame(s, 0, 0, 1, 0, false));
        assertArrayEquals("mirror X", new int[]{-2, -6, 8, 6}, frame(s, 0, 0, 0, 1, false));
        assertArrayEquals("mirror Y", new int[]{-6, 0, 8, 6}, frame(s, 0, 0, 0, 2, false));
        assertArrayEquals("aframe offset", new int[]{-3, -8, 8, 6}, frame(s, 0, 0, 0, 0, true));
        assertArrayEquals("offset mirrored too", new int[]{-5, -8, 8, 6}, frame(s, 0, 0, 0, 1, true));
        assertArrayEquals("aframe's own flip", new int[]{1, -6, 8, 6}, frame(s, 1, 0, 0, 0, true));
        assertArrayEquals("frame without rects", new int[4], frame(s, 0, 1, 0, 0, true));
        assertArrayEquals("no third rect", new int[4], frame(s, 0, 0, 2, 0, false));
    }

    @Test
    public void boundsAreTheUnionOfTheModules() {
        Sprite s = sprite();
        int[] b = new int[4];
        s.getBounds(b, 0, 0, 100, 50, 0);
        assertArrayEquals(new int[]{98, 42, 109, 52}, b);
        s.getBounds(b, 0, 0, 100, 50, 1);
        assertArrayEquals(new int[]{91, 42, 102, 52}, b);
        s.getFrameBounds(b, 1, 10, 20, 0);
        assertArrayEquals("empty frame", new int[]{10, 20, 10, 20}, b);
        assertEquals(1, s.getFrameIndex(0, 1));
    }

    @Test
    public void wrapTextBreaksGreedilyAtSpaces() {
        Sprite s = new Sprite();
        Font f = Font.getDefaultFont();
        String text = "The quick brown fox jumps over the lazy dog and keeps running far away";
        int width = f.stringWidth("The quick brown");
        short[] info = s.wrapText(text, width);
        String[] lines = s.wrapString(text, width).split("\n");
        assertEquals(info[0], lines.length);
        assertTrue(lines.length > 3);
        StringBuffer joined = new StringBuffer();
        for (int j = 0; j < lines.length; j++) {
            String line = lines[j];
            assertEquals("line width", f.stringWidth(line), info[2 * j + 2]);
            assertTrue(line, info[2 * j + 2] <= width);
            assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
            if (j + 1 < lines.length) {
                String next = lines[j + 1].split(" ")[0];
                assertTrue("greedy: " + line + " + " + next, f.stringWidth(line + " " + next) > width);
            }
            joined.append(j == 0 ? "" : " ").append(line);
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void wrapTextKeepsNewlinesSplitsLongWordsAndIgnoresColourCodes() {
        Sprite s = new Sprite();
        Font f = Font.getDefaultFont();
        assertArrayEquals(new short[]{2, 2, (short) f.stringWidth("ab"), 5, (short) f.stringWidth("cd")},
                s.wrapText("ab\ncd", 1000));
        assertEquals("abcde\nfghij", s.wrapString("abcdefghij", f.stringWidth("abcde")));
        String coloured = "\u0001\u0003ab cd";
        short[] one = s.wrapText(coloured, f.stringWidth("ab cd"));
        assertEquals(1, one[0]);
        assertEquals(f.stringWidth("ab cd"), one[2]);
    }

    private static Animation player(int anim, int loops) {
        Animation a = new Animation();
        a.setSprite(sprite());
        a.setAnimation(anim, loops);
        return a;
    }

    @Test
    public void animationPlaysItsLoopsThenHoldsTheLastFrame() {
        Animation a = player(0, 2);
        a.update(99);
        assertEquals(0, a.getFrame());
        a.update(50);
        assertEquals(1, a.getFrame());
        a.update(1);
        assertEquals("second loop", 0, a.getFrame());
        assertFalse(a.isDone());
        a.update(149);
        assertFalse(a.isDone());
        a.update(1);
        assertTrue(a.isDone());
        assertEquals("holds the last aframe", 1, a.getFrame());
        a.update(1000);
        assertEquals(1, a.getFrame());
    }

    @Test
    public void animationWithoutLoopCountNeverEnds() {
        Animation a = player(0, -1);
        a.update(150 * 40 + 120);
        assertFalse(a.isDone());
        assertEquals(1, a.getFrame());
        assertTrue("no animation set", new Animation().isDone());
    }

    @Test
    public void setAnimationRestartsOnlyANewOrFinishedAnimation() {
        Animation a = player(0, 1);
        a.update(120);
        a.setAnimation(0, 1);
        assertEquals("same animation keeps playing", 1, a.getFrame());
        a.setAnim(0, 1, true);
        assertEquals("forced restart", 0, a.getFrame());
        a.update(150);
        assertTrue(a.isDone());
        a.setAnimation(0, 1);
        assertFalse("finished one restarts", a.isDone());
        assertEquals(0, a.getFrame());
        a.update(120);
        a.setAnimation(1, 1);
        assertEquals(1, a.getAnimation());
        assertEquals("another animation starts at 0", 0, a.getFrame());
    }

    /** A 2x1 PNG atlas: red, blue. */
    private static byte[] png() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(2, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xff0000);
        img.setRGB(1, 0, 0x0000ff);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int[] pixels(javax.microedition.lcdui.Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xffffff;
        }
        return px;
    }

    @Test
    public void framesDrawFromTheAtlasMirroredAndFontsInTheirPaletteColour() throws Exception {
        byte[] atlas = png();
        Sprite s = new Sprite();
        s.load(new B().u8('S', 'P', 1, 1).u16(1, 0).i32(atlas.length).raw(atlas)
                .u8(1).u16(0, 0, 2, 1, 0, 0).u8(0).u8(0).u8(2).i32(0xff0000, 0x00ff00).bytes(), 0);
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(2, 1);
        s.setPalette(5);
        s.drawFrame(img.getGraphics(), 0, 0, 0, 0, 0, 0);
        assertArrayEquals("palette out of range draws atlas 0", new int[]{0xff0000, 0x0000ff}, pixels(img));
        s.drawFrame(img.getGraphics(), 0, 2, 0, 1, 0, 0);
        assertArrayEquals("mirror X", new int[]{0x0000ff, 0xff0000}, pixels(img));
        javax.microedition.lcdui.Image text = javax.microedition.lcdui.Image.createImage(40, 20);
        s.setPalette(1);
        s.drawString(text.getGraphics(), "WW", 0, 0, 20, true);
        int inked = 0;
        for (int p : pixels(text)) {
            if (p != 0xffffff) {
                inked++;
                // green, or green blended with the white background by anti-aliasing
                assertTrue("palette colour: " + Integer.toHexString(p), (p & 0xff00) == 0xff00 && p >> 16 == (p & 0xff));
            }
        }
        assertTrue(inked > 4);
    }

    @Test
    public void typewriterTextLayerWrapsItsOwnText() throws Exception {
        Display2.sprites = new Sprite[32];
        Display2.sprites[5] = new Sprite();
        Display2.sprites[5].load("/jy.png");
        Actor.resetAll();
        ControllerLayer layer = (ControllerLayer) ControllerLayer.create(80, 1, new int[3]);
        layer.state = 11;
        layer.params = new int[]{0, 100, 40, 0, 6, 1, 0};
        layer.activate();
        field(ControllerLayer.class, "text").set(layer, "Hello world");
        field(ControllerLayer.class, "charCount").set(layer, 5);
        set(ControllerLayer.class, "activeController", null);
        Display2.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        layer.draw();
        assertEquals("one line: Hello", 1, ((short[]) field(ControllerLayer.class, "textLayout").get(layer))[0]);
    }
}
