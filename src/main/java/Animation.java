import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player of one animation of a Sprite. The statics are the tile-map layers of a stage
 * (they share no state with the players).
 */
public class Animation {
    Sprite sprite;
    /** screen position. */
    int x, y;
    private int anim = -1, aframe, time, loops = 1, paletteOverride = -1;
    private boolean over = true;

    public Animation() {
    }

    public void setSprite(Sprite s) {
        sprite = s;
        // With anim -1 and over set, update does nothing and draw shows the raw frame aframe until
        // setAnim is called.
        anim = -1;
        aframe = 0;
        time = 0;
        over = true;
    }

    public Sprite getSprite() {
        return sprite;
    }

    /** Plays anim loops times (-1 forever); restarts only if anim changed or the current one is over. */
    public void setAnimation(int anim, int loops) {
        setAnim(anim, loops, false);
    }

    public void setAnim(int anim, int loops, boolean force) {
        // A running animation with the same id is left alone, so calling this every tick does not
        // restart it.
        if (force || anim != this.anim || over) {
            this.anim = anim;
            this.loops = loops;
            aframe = 0;
            time = 0;
            over = false;
        }
    }

    /** Advances by dt ms; when the last loop ends the last aframe is kept. */
    public void update(int dt) {
        if (sprite == null || anim < 0 || over) {
            return;
        }
        int[] a = sprite.anims[anim];
        time += dt;
        for (;;) {
            // Each frame takes five ints; the one at +1 is its duration in ms, and a duration of 0
            // or less holds that frame for good.
            int ms = a[aframe * 5 + 1];
            if (ms <= 0 || time < ms) {
                break;
            }
            time -= ms;
            // Another frame follows in this animation's record.
            if (aframe * 5 + 5 < a.length) {
                aframe++;
            } else if (loops > 0 && --loops == 0) {
                // Stops on the last frame; isDone is true from here until setAnim restarts it.
                over = true;
                time = 0;
                break;
            } else {
                aframe = 0;
            }
        }
    }

    public boolean isDone() {
        return anim < 0 || over;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws on Display2.graphics; anim -1 draws raw frame getFrame(). */
    public void draw() {
        if (sprite == null) {
            return;
        }
        Graphics g = Display2.graphics;
        int pal = sprite.palette;
        if (paletteOverride >= 0) {
            sprite.setPalette(paletteOverride);
        }
        if (anim < 0) {
            sprite.drawFrame(g, aframe, x, y, 0, 0, 0);
        } else {
            sprite.drawAnimFrame(g, anim, aframe, x, y, 0, 0, 0);
        }
        // Puts back the palette the sprite had, so the override only affects this draw.
        sprite.setPalette(pal);
    }

    public int getAnimation() {
        return anim;
    }

    public int getFrame() {
        return aframe;
    }

    public void setFrame(int aframe) {
        this.aframe = aframe;
        time = 0;
    }

    public int getFrameTotal() {
        // Five ints per frame, as read in update.
        return anim < 0 ? 0 : sprite.anims[anim].length / 5;
    }

    /** Palette override while drawing, -1 = none. */
    public void setPaletteOverride(int pal) {
        paletteOverride = pal;
    }

    /** Bottom of the current aframe's bounds, relative to the origin. */
    public int sortKey() {
        if (anim < 0) {
            return 0;
        }
        int[] b = new int[4];
        sprite.getBounds(b, anim, aframe, 0, 0, 0);
        // Index 3 of the bounds is the bottom edge.
        return b[3];
    }

    // ---- tile layers ----

    private static final int LAYERS = 5;
    private static byte[][] tiles = new byte[LAYERS][], flips = new byte[LAYERS][];
    private static Sprite[] tilesets = new Sprite[LAYERS];
    private static int[] cols = new int[LAYERS], rows = new int[LAYERS], posX = new int[LAYERS], posY = new int[LAYERS];
    private static int tileW = 16, tileH = 16;
    /** background buffer the layers are drawn into (drawLayer(null,..)) and blitted from. */
    private static Image buffer;
    private static Graphics bufferG;
    /** set to 0 before Unit's nearby-object scan (not read anywhere). */
    static int index;

    public static void setIndex(int i) {
        index = i;
    }

    /** Sets up the background buffer (screen width x viewHeight) and the tile size. */
    public static void setupLayers(Graphics g, int viewHeight, int tw, int th) {
        tileW = tw;
        tileH = th;
        if (buffer == null || buffer.getHeight() != viewHeight) {
            // The buffer is reallocated only when the view height differs; the tile size is
            // updated on every call.
            bufferG = (buffer = Image.createImage(Display2.screenWidth, viewHeight)).getGraphics();
        }
    }

    /** sizes: u16 cols, rows; data: row-major tile frames (0xFF empty); flip: flip bits or empty. */
    public static void loadLayer(int l, byte[] sizes, byte[] data, byte[] flip, Sprite set, int useCB, int origin,
            int wrapX, int wrapY) {
        // Sizes are little-endian u16: bytes 0x14 0x01 give 276 columns.
        cols[l] = (sizes[0] & 0xff) | (sizes[1] & 0xff) << 8;
        rows[l] = (sizes[2] & 0xff) | (sizes[3] & 0xff) << 8;
        tiles[l] = data;
        // An empty flip array is stored as null, which drawLayer reads as no tile flipped.
        flips[l] = flip.length == 0 ? null : flip;
        tilesets[l] = set;
    }

    public static void releaseLayer(int l) {
        tiles[l] = null;
        flips[l] = null;
        tilesets[l] = null;
        cols[l] = rows[l] = posX[l] = posY[l] = 0;
    }

    public static int getColumns(int l) {
        return cols[l];
    }

    public static int getRows(int l) {
        return rows[l];
    }

    public static int getLayerWidth(int l) {
        return cols[l] * tileW;
    }

    public static int getLayerHeight(int l) {
        return rows[l] * tileH;
    }

    /** Raw tile byte, 0xFF outside the map. */
    public static int getTile(int l, int c, int r) {
        if (c < 0 || r < 0 || c >= cols[l] || r >= rows[l]) {
            return 0xff;
        }
        return tiles[l][r * cols[l] + c] & 0xff;
    }

    public static void setLayerPosition(int l, int x, int y) {
        posX[l] = x;
        posY[l] = y;
    }

    public static int getOffsetX(int l) {
        return tiles[l] == null ? 0 : posX[l];
    }

    public static int getOffsetY(int l) {
        return tiles[l] == null ? 0 : posY[l];
    }

    /**
     * g == null: draws layer l at its position into the background buffer (layer 0 clears it first).
     * Otherwise blits the buffer to g at (dx,dy).
     */
    public static void drawLayer(Graphics g, int dx, int dy, int l) {
        if (buffer == null) {
            return;
        }
        if (g != null) {
            g.drawImage(buffer, dx, dy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int w = buffer.getWidth(), h = buffer.getHeight();
        // Layer 0 has to be drawn first each frame, as it is the one that clears the buffer to
        // black.
        if (l == 0) {
            bufferG.setColor(0);
            bufferG.fillRect(0, 0, w, h);
        }
        byte[] t = tiles[l];
        if (t == null) {
            return;
        }
        int px = posX[l], py = posY[l], n = cols[l];
        // Only tiles under the buffer are visited. With 16 px tiles, px 40 and a 240 px buffer,
        // columns run from 40/16 = 2 to 279/16 = 17, clamped to the map's last column.
        int c1 = Math.min(n - 1, (px + w - 1) / tileW), r1 = Math.min(rows[l] - 1, (py + h - 1) / tileH);
        for (int r = Math.max(0, py / tileH); r <= r1; r++) {
            for (int c = Math.max(0, px / tileW); c <= c1; c++) {
                int v = t[r * n + c] & 0xff;
                if (v == 0xff) {
                    continue;
                }
                // Flip bits: 1 for x, 2 for y; a flipped tile is placed one tile further along
                // that axis, and drawFrame gets the bits as f.
                int f = flips[l] == null ? 0 : flips[l][r * n + c] & 3;
                tilesets[l].drawFrame(bufferG, v, c * tileW - px + (f & 1) * tileW, r * tileH - py + (f >> 1) * tileH, f, 0,
                        0);
            }
        }
    }
}
