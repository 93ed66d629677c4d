import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet: palette atlases, frames made of modules, animations and per-frame rectangles.
 * A sprite with the font flag is also the text font (MIDP system font, one colour per palette).
 */
public class Sprite {
    /** flip bits (bit0 mirror X, bit1 mirror Y) -> MIDP transform. */
    private static final int[] TRANS = { 0, 2, 1, 3 };

    /** size of the last measured string (measureString, drawString). */
    static int lastWidth, lastHeight;

    /** number of palette atlases. */
    int imageCount;
    /** per frame: modules {sx,sy,w,h,ox,oy,flip}, and rectangles {x,y,w,h}. */
    int[][] modules, rects;
    /** per animation: aframes {frame,ms,ox,oy,flip}. */
    int[][] anims;

    private byte[] data;
    private int[] pngOffset, pngLength;
    private Image[] images;
    int palette;
    private int[] colors;
    private Font font = Font.getDefaultFont();
    private int alpha = 255;
    private int pos;

    public Sprite() {
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        // Little-endian, low byte first: Java evaluates the left u8() first, so bytes 0x34, 0x12
        // give 0x1234.
        return u8() | u8() << 8;
    }

    private int s16() {
        // Sign-extends 16 bits, so offsets can be negative: 0xFFF8 reads as -8.
        return (short) u16();
    }

    private int i32() {
        // Low half first. A high half of 0x8000 or more makes the result negative.
        return u16() | u16() << 16;
    }

    /**
     * Layout after the two-byte tag: flags, atlas count, frame count, anim count (u16), then the
     * atlases, frames, animations and, with flag bit 0, a colour table.
     */
    public void load(byte[] bytes, int offset) {
        data = bytes;
        pos = offset + 2; // "SP"
        int flags = u8();
        imageCount = u8();
        int frameCount = u16();
        int animCount = u16();
        pngOffset = new int[imageCount];
        pngLength = new int[imageCount];
        images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            pngLength[i] = i32();
            // The PNG bytes stay in data and only their offset is kept, so an atlas can be decoded
            // only until finishLoading drops data.
            pngOffset[i] = pos;
            pos += pngLength[i];
        }
        modules = new int[frameCount][];
        rects = new int[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            // Counts are single bytes, so a frame holds at most 255 modules and 255 rectangles,
            // and an animation at most 255 aframes.
            int[] m = modules[f] = new int[u8() * 7];
            for (int i = 0; i < m.length; i += 7) {
                m[i] = u16();
                m[i + 1] = u16();
                m[i + 2] = u16();
                m[i + 3] = u16();
                m[i + 4] = s16();
                m[i + 5] = s16();
                m[i + 6] = u8();
            }
            int[] r = rects[f] = new int[u8() * 4];
            for (int i = 0; i < r.length; i += 4) {
                r[i] = s16();
                r[i + 1] = s16();
                r[i + 2] = u16();
                r[i + 3] = u16();
            }
        }
        anims = new int[animCount][];
        for (int a = 0; a < animCount; a++) {
            int[] af = anims[a] = new int[u8() * 5];
            for (int i = 0; i < af.length; i += 5) {
                af[i] = u16();
                af[i + 1] = u16();
                af[i + 2] = s16();
                af[i + 3] = s16();
                af[i + 4] = u8();
            }
        }
        // Flag bit 0 marks the font: one 32-bit RGB colour per palette.
        if ((flags & 1) != 0) {
            colors = new int[u8()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = i32();
            }
        }
    }

    /** Loads a raw sprite file from the jar (the font /jy.png). */
    public void load(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            byte[] buf = new byte[4096];
            int n = 0, r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                // Doubles a full buffer so the next read always has room (4096 -> 8192). The loop
                // ends when read returns -1.
                if (n == buf.length) {
                    byte[] b = new byte[n * 2];
                    System.arraycopy(buf, 0, b, 0, n);
                    buf = b;
                }
            }
            in.close();
            // The whole buffer is passed, spare tail included. The format's own counts and lengths
            // decide what is read.
            load(buf, 0);
        } catch (Exception e) {
        }
    }

    /** true: decode every palette atlas now, so the raw data can be freed. */
    public void setCacheImages(boolean cache) {
        for (int i = 0; cache && i < imageCount; i++) {
            prepareImage(i, 0, -1, -1);
        }
    }

    /** Decodes the atlas of palette pal (the whole atlas; the module range is not used). */
    public void prepareImage(int pal, int first, int last, int palCopy) {
        // Decodes each atlas at most once, and only while the raw data is still held.
        if (images[pal] == null && data != null) {
            images[pal] = Image.createImage(data, pngOffset[pal], pngLength[pal]);
        }
    }

    /** Frees the raw data; palettes not decoded by then fall back to palette 0. */
    public void finishLoading() {
        data = null;
    }

    private Image image() {
        // An out-of-range palette uses 0. So does one whose atlas can no longer be decoded.
        int p = palette >= 0 && palette < imageCount ? palette : 0;
        prepareImage(p, 0, -1, -1);
        if (images[p] == null) {
            prepareImage(p = 0, 0, -1, -1);
        }
        return images[p];
    }

    public void setPalette(int p) {
        palette = p;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        int[] m = modules[frame];
        if (m.length == 0) {
            return;
        }
        Image img = image();
        for (int i = 0; i < m.length; i += 7) {
            int w = m[i + 2], h = m[i + 3];
            // A mirrored module lands on the other side of x. With ox 0 and w 16 at x 100, dx is
            // 100 unflipped and 84 flipped.
            int dx = (flags & 1) != 0 ? x - m[i + 4] - w : x + m[i + 4];
            int dy = (flags & 2) != 0 ? y - m[i + 5] - h : y + m[i + 5];
            if ((Display2.renderFlags & 8) != 0) {
                // highlight pass: the module's box, 2 px wider on each side, in the highlight colour
                g.setColor(Display2.renderColors[3] & 0xFFFFFF);
                g.fillRect(dx - 2, dy - 2, w + 4, h + 4);
            } else {
                // XOR lets a module stored mirrored turn back when the frame is mirrored too.
                // TRANS maps bit0 to TRANS_MIRROR, bit1 to TRANS_MIRROR_ROT180 and both to
                // TRANS_ROT180.
                g.drawRegion(img, m[i], m[i + 1], w, h, TRANS[(m[i + 6] ^ flags) & 3], dx, dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        int[] a = anims[anim];
        int i = aframe * 5;
        // The aframe offset is mirrored with the draw flags, and its own flip bits combine with
        // them by XOR.
        drawFrame(g, a[i], (flags & 1) != 0 ? x - a[i + 2] : x + a[i + 2], (flags & 2) != 0 ? y - a[i + 3] : y + a[i + 3],
                flags ^ a[i + 4], 0, 0);
    }

    public int getFrameIndex(int anim, int aframe) {
        return anims[anim][aframe * 5];
    }

    /** LTRB of the frame's modules at (x,y), flipped by flags; empty frame -> (x,y,x,y). */
    public void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        int[] m = modules[frame];
        int l = 0, t = 0, r = 0, b = 0;
        for (int i = 0; i < m.length; i += 7) {
            int ml = m[i + 4], mt = m[i + 5], mr = ml + m[i + 2], mb = mt + m[i + 3];
            // The i == 0 tests take the first module's edges, so the initial zeros never widen the
            // box.
            if (i == 0 || ml < l) l = ml;
            if (i == 0 || mt < t) t = mt;
            if (i == 0 || mr > r) r = mr;
            if (i == 0 || mb > b) b = mb;
        }
        // Mirroring swaps and negates the edges: l -8, r 8 stays -8..8, and l 0, r 16 becomes
        // -16..0.
        out[0] = x + ((flags & 1) != 0 ? -r : l);
        out[1] = y + ((flags & 2) != 0 ? -b : t);
        out[2] = x + ((flags & 1) != 0 ? -l : r);
        out[3] = y + ((flags & 2) != 0 ? -t : b);
    }

    public int getFrameWidth(int frame) {
        int[] r = new int[4];
        getFrameBounds(r, frame, 0, 0, 0);
        return r[2] - r[0];
    }

    public int getFrameHeight(int frame) {
        int[] r = new int[4];
        getFrameBounds(r, frame, 0, 0, 0);
        return r[3] - r[1];
    }

    /** LTRB in absolute coordinates of aframe aframe of anim drawn at (x,y). */
    public void getBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        int[] a = anims[anim];
        int i = aframe * 5;
        getFrameBounds(out, a[i], (flags & 1) != 0 ? x - a[i + 2] : x + a[i + 2],
                (flags & 2) != 0 ? y - a[i + 3] : y + a[i + 3], flags ^ a[i + 4]);
    }

    /**
     * XYWH of rectangle rectIdx (0 body, 1 hit) of the aframe's frame, relative to the origin;
     * withOffset adds the aframe offset and flip. Zeros if the frame has no such rectangle.
     */
    public void computeFrame(int anim, int aframe, int rectIdx, int[] out, int flags, boolean withOffset) {
        int[] a = anims[anim];
        int i = aframe * 5;
        int[] r = rects[a[i]];
        int k = rectIdx * 4;
        // Frames with fewer rectangles give an all-zero box rather than failing.
        if (k + 4 > r.length) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        // Only the rectangle's mirroring includes the aframe flip. The offset below follows the
        // outer flags alone.
        int f = withOffset ? flags ^ a[i + 4] : flags;
        // A mirrored rectangle starts at -x - w. Here x -8 and w 16 give -8, so centred boxes are
        // unchanged.
        out[0] = (f & 1) != 0 ? -r[k] - r[k + 2] : r[k];
        out[1] = (f & 2) != 0 ? -r[k + 1] - r[k + 3] : r[k + 1];
        out[2] = r[k + 2];
        out[3] = r[k + 3];
        if (withOffset) {
            out[0] += (flags & 1) != 0 ? -a[i + 2] : a[i + 2];
            out[1] += (flags & 2) != 0 ? -a[i + 3] : a[i + 3];
        }
    }

    // ---- font side ----

    /** Selects the system font size (Font.SIZE_MEDIUM 0, SIZE_SMALL 8, SIZE_LARGE 16). */
    public void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public int getLineSpacing() {
        return 2;
    }

    /** Fades the text colour toward black (255 = opaque). */
    public void setAlpha(int a) {
        alpha = a;
    }

    public void resetAlpha() {
        alpha = 255;
    }

    private int color() {
        int c = colors == null ? 0 : colors[palette >= 0 && palette < colors.length ? palette : 0];
        // Each channel is scaled by alpha/255: alpha 128 turns 0xFF0000 into 0x800000.
        return ((c >> 16 & 0xff) * alpha / 255) << 16 | ((c >> 8 & 0xff) * alpha / 255) << 8 | (c & 0xff) * alpha / 255;
    }

    /** Pixel width of s[i,end), palette escapes take no room. */
    private int width(String s, int i, int end) {
        int w = 0;
        for (; i < end; i++) {
            char c = s.charAt(i);
            // Char 1 is a palette escape. It and the char after it take no width.
            if (c == 1) {
                i++;
            } else {
                w += font.charWidth(c);
            }
        }
        return w;
    }

    /** Draws s[i,end) top-left at (x,y), at most left visible chars (-1 all); returns the chars left. */
    private int drawLine(Graphics g, String s, int i, int end, int x, int y, int saved, int left) {
        g.setFont(font);
        while (i < end && left != 0) {
            if (s.charAt(i) == 1) {
                if (i + 1 < end) {
                    // Index 255 restores the palette the call started with. An escape at the very
                    // end has no index and is dropped. A change outlives the call unless the
                    // caller restores it.
                    palette = s.charAt(i + 1) == 255 ? saved : s.charAt(i + 1);
                }
                i += 2;
                continue;
            }
            int j = i;
            // Stops at the next escape or when the budget runs out. A negative left never reaches
            // 0, so -1 draws everything.
            while (j < end && s.charAt(j) != 1 && left != 0) {
                j++;
                left--;
            }
            g.setColor(color());
            g.drawSubstring(s, i, j - i, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.substringWidth(s, i, j - i);
            i = j;
        }
        return left;
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Halving rounds down: a width of 15 shifts the text left by 7.
            return x - (w >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    /** Start of the line after one ending at end (skips the '\n' or the space it broke at). */
    private static int next(String s, int end) {
        // The break char is left out of both lines, so a line never begins with the '\n' or space
        // it broke at.
        return end < s.length() && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
    }

    public void measureString(String s, char[] unused) {
        int n = 1, w = 0, start = 0, len = s.length();
        for (;;) {
            int e = s.indexOf('\n', start);
            if (e < 0) {
                e = len;
            }
            w = Math.max(w, width(s, start, e));
            if (e >= len) {
                break;
            }
            n++;
            start = e + 1;
        }
        lastWidth = w;
        // Spacing falls only between lines: 3 lines of height 12 give 3*12 + 2*2 = 40.
        lastHeight = n * getLineHeight() + (n - 1) * getLineSpacing();
    }

    /** Draws s (lines split on '\n') with the anchor applied to the whole block. */
    public void drawString(Graphics g, String s, int x, int y, int anchor, boolean restorePal) {
        int saved = palette, start = 0, len = s.length();
        measureString(s, null);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lastHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lastHeight;
        }
        for (;;) {
            int e = s.indexOf('\n', start);
            if (e < 0) {
                e = len;
            }
            // Each line is aligned by its own width, while the vertical anchor applies to the
            // whole block.
            drawLine(g, s, start, e, alignX(x, width(s, start, e), anchor), y, saved, -1);
            if (e >= len) {
                break;
            }
            start = e + 1;
            y += getLineHeight() + getLineSpacing();
        }
        if (restorePal) {
            palette = saved;
        }
    }

    /** Draws lines startLine.. (maxLines -1 = all) of a wrapText layout; maxChars -1 = no limit. */
    public void drawWrapped(Graphics g, String s, short[] info, int x, int y, int startLine, int maxLines, int anchor,
            int maxChars) {
        int last = maxLines < 0 ? info[0] : Math.min(info[0], startLine + maxLines);
        int step = getLineHeight() + getLineSpacing();
        // Same rule as measureString: no spacing below the last line drawn.
        int h = (last - startLine) * step - getLineSpacing();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int saved = palette, left = maxChars;
        // Line j ends at info[2*j+1], so line startLine begins after the end of line startLine-1.
        int start = startLine == 0 ? 0 : next(s, info[2 * startLine - 1]);
        for (int j = startLine; j < last && left != 0; j++) {
            int end = info[2 * j + 1];
            // The remaining budget carries over, so maxChars counts across all lines, as a
            // typewriter reveal would.
            left = drawLine(g, s, start, end, alignX(x, info[2 * j + 2], anchor), y, saved, left);
            start = next(s, end);
            y += step;
        }
        // Always restores the palette, unlike drawString with restorePal false.
        palette = saved;
    }

    /** Word-wrap: [0] line count n, then per line end index (exclusive) and pixel width. */
    public short[] wrapText(String s, int width) {
        int len = s.length(), n = 0, start = 0;
        // Sized for the worst case of len+1 lines, each taking two shorts, plus the count.
        short[] r = new short[2 * len + 3];
        for (;;) {
            int i = start, w = 0, space = -1;
            while (i < len && s.charAt(i) != '\n') {
                char c = s.charAt(i);
                if (c == 1) {
                    i = Math.min(i + 2, len);
                    continue;
                }
                int cw = font.charWidth(c);
                // The i > start test puts at least one char on each line, so a char wider than
                // width cannot stall the loop.
                if (w + cw > width && i > start) {
                    break;
                }
                if (c == ' ') {
                    space = i;
                }
                w += cw;
                i++;
            }
            // When a word overflows, the line breaks at the last space after start. Without such a
            // space it breaks inside the word.
            int end = i < len && s.charAt(i) != '\n' && s.charAt(i) != ' ' && space > start ? space : i;
            r[2 * n + 1] = (short) end;
            // Stored as shorts, so indices and widths must stay below 32768.
            r[2 * n + 2] = (short) width(s, start, end);
            n++;
            if (end >= len) {
                break;
            }
            start = next(s, end);
        }
        r[0] = (short) n;
        short[] out = new short[2 * n + 1];
        System.arraycopy(r, 0, out, 0, out.length);
        return out;
    }

    /** The string with '\n' inserted where wrapText breaks it. */
    public String wrapString(String s, int width) {
        short[] r = wrapText(s, width);
        StringBuffer b = new StringBuffer();
        int start = 0;
        for (int j = 0; j < r[0]; j++) {
            if (j > 0) {
                b.append('\n');
            }
            b.append(s.substring(start, r[2 * j + 1]));
            start = next(s, r[2 * j + 1]);
        }
        return b.toString();
    }
}
