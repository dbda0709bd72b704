/*
 * Draws text in the current font and reads localized resources for an lcdui interface. initFonts
 * must run before any measuring or drawing, because currentFont starts as null. Text is positioned
 * against the Graphics clip rectangle and anchored at its bottom left. Localized paths start with
 * a language directory chosen from GameScreen.selectedLanguage, and GameScreen.textBuffer serves
 * as a scratch buffer whose earlier contents are saved and restored. getString caches values found
 * by a linear scan of a binary key and value resource.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer {
    static Font currentFont = null;
    private static Font mediumFont = null;
    private static Font smallFont = null;
    static int fontHeight;
    /**
     * The position of a character in this string is its cell number in the glyph strip image used
     * by drawDigits.
     */
    static String glyphChars = "0123456789:O";
    /**
     * Only values that were found are stored, so a missing key is looked up in the resource again
     * on every call.
     */
    private static Hashtable stringCache = new Hashtable();

    static final void initFonts() {
        TextRenderer.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        TextRenderer.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The argument is ignored; the small font always becomes current.
        TextRenderer.useSmallFont(8);
        System.out.println(new StringBuffer().append("font.getHeight() = ").append(TextRenderer.currentFont.getHeight()).toString());
        System.out.println(new StringBuffer().append("font.getBaselinePosition() = ").append(TextRenderer.currentFont.getBaselinePosition()).toString());
    }

    static final void useSmallFont(int dummy) {
        TextRenderer.currentFont = TextRenderer.smallFont;
        TextRenderer.fontHeight = TextRenderer.currentFont.getHeight();
    }

    static final int measureText(String text) {
        return TextRenderer.currentFont.stringWidth(text);
    }

    private static void drawText(String text, int x, int y, Graphics g) {
        g.setFont(TextRenderer.currentFont);
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    static final void drawTextCentered(String text, int y, Graphics g) {
        int w = g.getClipWidth();
        // x is clipX plus half of the space left over. For example, a clip 176 pixels wide at x 0
        // and a text 60 pixels wide give x = 58.
        drawText(text, (g.getClipX() + (w - TextRenderer.currentFont.stringWidth(text)) / 2), y, g);
    }

    static final void drawTextLeft(String text, int y, Graphics g) {
        // Starts three pixels in from the left edge of the clip.
        int x = g.getClipX() + 3;
        drawText(text, x, y, g);
    }

    static final void drawTextRight(String text, int y, Graphics g) {
        int w = g.getClipWidth();
        // Ends three pixels in from the right edge. For example, a clip 176 pixels wide and a text
        // 60 pixels wide give x = 113.
        drawText(text, (g.getClipX() + (w - TextRenderer.currentFont.stringWidth(text) - 3)), y, g);
    }

    // Draws each character as a cell cut out of a horizontal glyph strip image.
    static final void drawDigits(Graphics g, Image img, String text, int x, int y) {
        // Cell width is the image width divided by the 12 glyph characters, so a strip 120 pixels
        // wide has cells 10 pixels wide.
        int glyphW = img.getWidth() / TextRenderer.glyphChars.length();
        int glyphH = img.getHeight();
        for (int k = 0; k < text.length(); k++) {
            // A character not in glyphChars gives -1, which moves the image one cell to the right
            // of the clip, so nothing is drawn but x still advances.
            int glyph = TextRenderer.glyphChars.indexOf(text.charAt(k));
            // The clip stays set to the last cell when the method returns, so callers have to
            // restore their own clip.
            g.setClip(x, y, glyphW, glyphH);
            g.drawImage(img, x - glyphW * glyph, y, Graphics.TOP | Graphics.LEFT);
            // Cells are drawn with a one-pixel gap between them.
            x += glyphW + 1;
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences, treating every lead byte below 224 as the
     * start of a two-byte sequence. For example, bytes 0xC3 0xA9 give (3 << 6) | 41 = 233, which
     * is 'é'. A sequence cut off at the end of the array throws ArrayIndexOutOfBoundsException.
     */
    private static String decodeUtf8(byte[] src) {
        int len = src.length;
        char[] dst = new char[len];
        int out = 0;
        for (int i = 0; i < len; i++) {
            int ch = src[i] & 0xff;
            if (ch >= 128) {
                if (ch < 224) {
                    ch = ((ch & 31) << 6) | (src[++i] & 63);
                } else {
                    ch = ((ch & 15) << 12) | ((src[++i] & 63) << 6) | (src[++i] & 63);
                }
            }
            // Skip the byte order mark
            if (ch != 65279) {
                dst[out++] = (char) ch;
            }
        }
        return new String(dst, 0, out);
    }

    /**
     * The path is the language directory followed by baseName; for example, language 3 with
     * "/help.txt" gives "/fr/help.txt", and a language number with no case adds no directory.
     * Characters read in the platform default encoding are turned back into bytes with getBytes
     * and then decoded as UTF-8. The method returns true only when the whole file was read; on
     * failure contents end up empty.
     */
    static final boolean readLocalizedFile(String baseName, StringBuffer contents) {
        boolean opened = false;
        // The caller's contents of the shared buffer are saved here and put back once the path is
        // built.
        String saved = GameScreen.textBuffer.toString();
        GameScreen.textBuffer.setLength(0);
        switch (GameScreen.selectedLanguage) {
            case 1:
                GameScreen.textBuffer.append("/de");
                break;
            case 2:
                GameScreen.textBuffer.append("/es");
                break;
            case 3:
                GameScreen.textBuffer.append("/fr");
                break;
            case 4:
                GameScreen.textBuffer.append("/it");
                break;
            case 5:
                GameScreen.textBuffer.append("/sk");
                break;
            case 0:
                GameScreen.textBuffer.append("/en");
                break;
        }
        GameScreen.textBuffer.append(baseName);
        String path = GameScreen.textBuffer.toString();
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(saved);
        contents.setLength(0);
        InputStream in = null;
        try {
            in = MathUtil.resourceOwner.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in);
            int ch = reader.read();
            while (ch != -1) {
                contents.append((char) ch);
                ch = reader.read();
            }
            opened = true;
            MathUtil.releaseResources();
        } catch (Throwable exc) {
        }
        if (in != null) {
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
        byte[] bytes = contents.toString().getBytes();
        String utf = decodeUtf8(bytes);
        contents.setLength(0);
        contents.append(utf);
        MathUtil.releaseResources();
        return opened;
    }

    /**
     * Reads "/s.b" in the language directory: an int count followed by that many pairs of UTF
     * strings for key and value. The scan is linear and stops at the first matching key, whose
     * value is returned trimmed. A key that is absent, a count of zero or less, or any read error
     * gives null, and the stream is closed on every path.
     */
    static final String lookupString(String key) {
        InputStream in = null;
        String saved = GameScreen.textBuffer.toString();
        GameScreen.textBuffer.setLength(0);
        switch (GameScreen.selectedLanguage) {
            case 1:
                GameScreen.textBuffer.append("/de");
                break;
            case 2:
                GameScreen.textBuffer.append("/es");
                break;
            case 3:
                GameScreen.textBuffer.append("/fr");
                break;
            case 4:
                GameScreen.textBuffer.append("/it");
                break;
            case 5:
                GameScreen.textBuffer.append("/sk");
                break;
            case 0:
                GameScreen.textBuffer.append("/en");
                break;
        }
        GameScreen.textBuffer.append("/s.b");
        String path = GameScreen.textBuffer.toString();
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(saved);
        try {
            in = MathUtil.resourceOwner.getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            int count = data.readInt();
            while (count > 0) {
                String k = data.readUTF();
                String v = data.readUTF();
                if (k.equals(key)) {
                    String trimmed = v.trim();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    return trimmed;
                }
                --count;
            }
            if (in != null) {
                try {
                    in.close();
                    return null;
                } catch (Throwable ignored) {
                    return null;
                }
            }
            return null;
        } catch (Throwable t) {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    /**
     * The cache is filled on the first successful lookup of each key, so later calls do not read
     * the resource again.
     */
    static final String getString(String key) {
        String value;
        if (TextRenderer.stringCache.containsKey(key)) {
            value = (String) TextRenderer.stringCache.get(key);
        } else {
            value = TextRenderer.lookupString(key);
            if (value != null) {
                TextRenderer.stringCache.put(key, value);
            }
        }
        return value;
    }
}
