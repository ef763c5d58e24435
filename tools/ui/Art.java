/*
 * Produces art for the archive with Java 2D: a shape or a glyph sheet is drawn in white onto a
 * transparent image and only its alpha channel is kept, so the colour travels in the Archive.Image
 * instead of in the pixels. font lays the glyphs out on a 256-pixel-wide sheet and hands one frame
 * table to both the glyph map and the frames over the sheet. tone writes a whole WAV file
 * directly, apart from the archive.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Placeholder art made at build time: solid shapes as one-colour images, glyph sheets turned from
 * the machine's DejaVu Sans, and short tones as WAV files.
 */
public final class Art {
    /**
     * Fixed font file paths; font throws when the chosen file cannot be read.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final String BOLD = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

    /** The shapes an image can take. */
    enum Shape { RECT, ROUND, CIRCLE, DIAMOND, TRIANGLE, DOWN, LEFT, RIGHT, HEX, STAR, FRAME }

    /** A one-colour image of a shape filling w x h. */
    static Archive.Image shape(Shape shape, int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Only the alpha of the drawing is kept, so the drawing colour just has to be opaque; rgb
        // is applied by the Image.
        g.setColor(Color.WHITE);
        int[] xs, ys;
        switch (shape) {
            case RECT: g.fillRect(0, 0, w, h); break;
            // Corner arcs are half the shorter side, e.g. 20 for a 40 x 60 image.
            case ROUND: g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 2, Math.min(w, h) / 2); break;
            case CIRCLE: g.fillOval(0, 0, w, h); break;
            case DIAMOND: g.fillPolygon(new int[]{w / 2, w, w / 2, 0}, new int[]{0, h / 2, h, h / 2}, 4); break;
            case TRIANGLE: g.fillPolygon(new int[]{w / 2, w, 0}, new int[]{0, h, h}, 3); break;
            case DOWN: g.fillPolygon(new int[]{0, w, w / 2}, new int[]{0, 0, h}, 3); break;
            case LEFT: g.fillPolygon(new int[]{w, w, 0}, new int[]{0, h, h / 2}, 3); break;
            case RIGHT: g.fillPolygon(new int[]{0, w, 0}, new int[]{0, h / 2, h}, 3); break;
            case HEX:
                xs = new int[]{w / 4, w * 3 / 4, w, w * 3 / 4, w / 4, 0};
                ys = new int[]{0, 0, h / 2, h, h, h / 2};
                g.fillPolygon(xs, ys, 6);
                break;
            case STAR:
                xs = new int[10];
                ys = new int[10];
                for (int i = 0; i < 10; i++) {
                    // Ten points alternate between radius 0.5 and 0.22 of the size, 36 degrees
                    // apart, starting at the top: i = 0 gives (w / 2, 0).
                    double r = (i % 2 == 0 ? 0.5 : 0.22), a = Math.PI * i / 5 - Math.PI / 2;
                    xs[i] = (int) Math.round(w / 2.0 + r * w * Math.cos(a));
                    ys[i] = (int) Math.round(h / 2.0 + r * h * Math.sin(a));
                }
                g.fillPolygon(xs, ys, 10);
                break;
            case FRAME:
                // Four 3-pixel strips along the edges leave the inside transparent.
                g.fillRect(0, 0, w, 3);
                g.fillRect(0, h - 3, w, 3);
                g.fillRect(0, 0, 3, h);
                g.fillRect(w - 3, 0, 3, h);
                break;
        }
        g.dispose();
        return new Archive.Image(w, h, rgb, alpha(image));
    }

    static byte[] alpha(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] a = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The top byte of each ARGB pixel is its alpha; bytes go row by row, so pixel (x,
                // y) lands at y * w + x.
                a[y * w + x] = (byte) (image.getRGB(x, y) >>> 24);
            }
        }
        return a;
    }

    /** A font of Latin-1 glyphs 32..126 and 160..255 in one colour, drawn without smoothing. */
    static Archive.Font font(float size, boolean bold, int rgb) throws Exception {
        java.awt.Font face = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(bold ? BOLD : FONT)).deriveFont(size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(face);
        FontMetrics m = pg.getFontMetrics();
        // Each sheet row is ascent plus descent high, with no leading.
        int ascent = m.getAscent(), lineHeight = m.getAscent() + m.getDescent();
        int count = 0;
        // Codes 127 to 159 are skipped, leaving 95 + 96 = 191 glyphs.
        for (int c = 32; c < 256; c++) {
            if (c < 127 || c >= 160) {
                count++;
            }
        }
        short[] frames = new short[count * 8];
        int sheetWidth = 256, x = 0, y = 0, i = 0;
        for (int c = 32; c < 256; c++) {
            if (c >= 127 && c < 160) {
                continue;
            }
            int advance = m.charWidth((char) c);
            // A pixel of space between glyphs keeps each one's overhang out of its neighbour.
            if (x + advance + 1 > sheetWidth) {
                // Wraps to the next row when the glyph and its gap would pass the 256-pixel width.
                x = 0;
                y += lineHeight;
            }
            // Each record holds x, y, advance and row height, leaves entries 4 and 5 at 0, and
            // keeps the advance in entry 6 and the character code in entry 7, where frame() puts
            // the height.
            frames[i * 8] = (short) x;
            frames[i * 8 + 1] = (short) y;
            frames[i * 8 + 2] = (short) advance;
            frames[i * 8 + 3] = (short) lineHeight;
            frames[i * 8 + 6] = (short) advance;
            frames[i * 8 + 7] = (short) c;
            x += advance + 1;
            i++;
        }
        // The sheet is only as tall as the rows used, y being the top of the last row.
        BufferedImage sheet = new BufferedImage(sheetWidth, y + lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(face);
        g.setColor(Color.WHITE);
        for (i = 0; i < count; i++) {
            // The character comes back from entry 7 and is drawn with its baseline ascent pixels
            // below the record's top.
            g.drawString(String.valueOf((char) frames[i * 8 + 7]), frames[i * 8], frames[i * 8 + 1] + ascent);
        }
        g.dispose();
        Archive.Image image = new Archive.Image(sheetWidth, sheet.getHeight(), rgb, alpha(sheet));
        // The same frames array backs both the map and the frames, each written as its own
        // Records, so the table appears twice. The data bytes are the ascent, the row height and
        // 0, each cut to a byte.
        Archive.CharMap map = new Archive.CharMap(frames, 256, new byte[]{(byte) ascent, (byte) lineHeight, 0});
        return new Archive.Font(map, new Archive.Frames(frames, image));
    }

    /** A short tone as an 8 kHz, 8-bit mono WAV file: freq in Hz, falling to freq2. */
    static void tone(File file, int freq, int freq2, int ms) throws IOException {
        // 8000 samples a second, one byte each; e.g. 150 ms gives 1200 samples.
        int rate = 8000, n = rate * ms / 1000;
        byte[] wav = new byte[44 + n];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header: RIFF size 36 + n, a 16-byte PCM format chunk for one channel, byte
        // rate equal to the sample rate since each sample is one byte, block size 1, 8 bits, then
        // a data chunk of n bytes.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        double phase = 0;
        for (int k = 0; k < n; k++) {
            // The frequency moves linearly from freq toward freq2 over the samples.
            double f = freq + (freq2 - freq) * k / (double) n;
            // Phase is summed step by step, so the changing frequency causes no jumps in the wave.
            phase += 2 * Math.PI * f / rate;
            // Ramps up over the first 200 samples and down over the last 200, 25 ms each at this
            // rate, so the tone starts and ends at silence.
            double fade = Math.min(1, Math.min(k, n - k) / 200.0);
            // 8-bit WAV samples are unsigned around 128; amplitude 60 keeps them within 68..188.
            b.put((byte) (128 + (int) (60 * fade * Math.sin(phase))));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
    }
}
