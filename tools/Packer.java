/*
 * Packs res.txt, menu.txt and text.txt into the binary files the game loads. main turns res.txt
 * into an id-sorted map with readEntries and walks every id from 0 to the highest. For each id it
 * writes one type byte to res.bin, followed by a payload that build produces according to the
 * entry's kind token. On-demand entries keep only their flagged type byte in res.bin, and their
 * type and payload go to a separate r<id>.bin file. main sets the static dataDir before any build
 * call, because menu entries name a file that is resolved against it; buildTexts then writes
 * text.lng on its own.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Packs the readable game data into the files the MIDlet reads.
 * Usage (from the repository root): java tools/Packer.java data target/classes/res
 * Reads DATA/res.txt (resources), DATA/menu.txt (menu definition) and DATA/text.txt (texts);
 * writes OUT/res.bin, OUT/text.lng and OUT/r<id>.bin (on-demand resources). The formats of
 * res.txt, menu.txt and text.txt are described at the top of each file.
 */
public class Packer {

    /** Glyph order of the bitmap fonts (BitmapFont's charset); glyph i sits in cell (i&15, i>>4). */
    static final String CHARSET = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
            + "\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc"
            + "\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7"
            + "\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c"
            + "\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad";
    /**
     * Only the first 144 glyphs get a cell on the sheet; the last five charset entries (indices
     * 144-148) are never drawn and have no cell.
     */
    static final int CELLS = 144; // 16 x 9 cells on a sheet

    /**
     * Set once in main; writeMenu resolves menu file names relative to this directory, so build
     * must not run before main assigns it.
     */
    static File dataDir;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java tools/Packer.java <dataDir> <outDir>");
            System.exit(2);
        }
        // Headless mode lets the AWT font and image code run without a display.
        System.setProperty("java.awt.headless", "true");
        // The glyph indices used elsewhere (the 144 cells and the special indices 144-148 in
        // advances) assume exactly 149 charset entries.
        if (CHARSET.length() != 149) throw new IllegalStateException("charset length " + CHARSET.length());
        dataDir = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        TreeMap<Integer, String[]> entries = readEntries(new File(dataDir, "res.txt"));
        // Ids need not be contiguous, because every id up to the highest gets a byte; an empty
        // res.txt has no lastKey and throws here.
        int count = entries.lastKey() + 1;
        ByteArrayOutputStream resBytes = new ByteArrayOutputStream();
        DataOutputStream res = new DataOutputStream(resBytes);
        res.writeShort(count);
        for (int id = 0; id < count; id++) {
            String[] e = entries.get(id);
            // Type 0 with no payload marks an id that res.txt does not define.
            if (e == null) { res.writeByte(0); continue; }
            int at = 0;
            // An optional leading "ondemand" token moves the kind token to index 1.
            boolean onDemand = e[0].equals("ondemand");
            if (onDemand) at = 1;
            // 0x40 is written with no payload and no separate file, even when the entry is marked
            // on-demand.
            if (e[at].equals("empty")) { res.writeByte(0x40); continue; }
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            int type;
            try {
                type = build(e, at, new DataOutputStream(payload));
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException("resource " + id + ": " + ex.getMessage(), ex);
            }
            // Example: "12 ondemand png 8 8 FF0000" puts 0x81 in res.bin and writes r12.bin as the
            // byte 0x01, a short PNG length and the PNG bytes.
            if (onDemand) {
                res.writeByte(0x80 | type);
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                file.write(type);
                payload.writeTo(file);
                Files.write(new File(out, "r" + id + ".bin").toPath(), file.toByteArray());
            } else {
                res.writeByte(type);
                payload.writeTo(res);
            }
        }
        res.flush();
        Files.write(new File(out, "res.bin").toPath(), resBytes.toByteArray());
        Files.write(new File(out, "text.lng").toPath(), buildTexts(new File(dataDir, "text.txt")));
        System.out.println("Packer: " + count + " resources -> " + out);
    }

    /** Lines without comments; a line starting with whitespace continues the previous entry. */
    static TreeMap<Integer, String[]> readEntries(File file) throws IOException {
        TreeMap<Integer, String[]> map = new TreeMap<>();
        List<String> current = null;
        int currentId = -1;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String line = stripComment(raw);
            if (line.trim().isEmpty()) continue;
            // The whitespace test uses the line after comment stripping, so an indented line
            // continues the current entry.
            boolean continuation = Character.isWhitespace(line.charAt(0));
            String[] tokens = line.trim().split("\\s+");
            if (continuation) {
                if (current == null) throw new IllegalArgumentException("continuation before any entry: " + raw);
                for (String t : tokens) current.add(t);
            } else {
                // An entry is stored only when the next header line or the end of the file closes
                // it.
                if (current != null) map.put(currentId, current.toArray(new String[0]));
                // Ids are parsed as plain decimal; unlike values read through num, they accept no
                // 0x prefix.
                currentId = Integer.parseInt(tokens[0]);
                if (map.containsKey(currentId)) throw new IllegalArgumentException("duplicate id " + currentId);
                current = new ArrayList<>();
                for (int i = 1; i < tokens.length; i++) current.add(tokens[i]);
            }
        }
        if (current != null) map.put(currentId, current.toArray(new String[0]));
        return map;
    }

    static String stripComment(String line) {
        // A '#' anywhere cuts the rest of the line, including inside a token.
        int hash = line.indexOf('#');
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    static int num(String s) {
        boolean neg = s.startsWith("-");
        String t = neg ? s.substring(1) : s;
        // The value is parsed as a long and then narrowed, so "0xFFFFFFFF" yields -1 and "-0x10"
        // yields -16.
        long v = t.startsWith("0x") || t.startsWith("0X") ? Long.parseLong(t.substring(2), 16) : Long.parseLong(t);
        return (int) (neg ? -v : v);
    }

    /** Writes the payload of entry e (kind at index at) and returns the resource type. */
    static int build(String[] e, int at, DataOutputStream out) throws IOException {
        String kind = e[at];
        switch (kind) {
            // Type 1 is a solid w x h PNG in a single colour.
            case "png": {
                int w = num(e[at + 1]), h = num(e[at + 2]);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                int argb = colour(e[at + 3]);
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
                writePng(img, out);
                return 1;
            }
            case "font": {
                // The font sheet is also stored as a type-1 PNG resource.
                writePng(fontSheet(num(e[at + 1]), e[at + 2], colour(e[at + 3])), out);
                return 1;
            }
            case "advance": {
                // Stored like a one-row byte grid: width 149, height 1, type 2.
                byte[] adv = advances(font(num(e[at + 1]), e[at + 2]));
                out.writeShort(adv.length);
                out.writeShort(1);
                out.write(adv);
                return 2;
            }
            case "bytes": case "ubytes": case "shorts": case "ints": {
                int w = num(e[at + 1]), h = num(e[at + 2]);
                int[] v = values(e, at + 3, w * h);
                out.writeShort(w);
                out.writeShort(h);
                for (int x : v) {
                    if (kind.equals("shorts")) {
                        if (x < Short.MIN_VALUE || x > Short.MAX_VALUE) throw new IllegalArgumentException("short out of range " + x);
                        out.writeShort(x);
                    } else if (kind.equals("ints")) {
                        out.writeInt(x);
                    } else {
                        // Signed and unsigned bytes are both accepted; writeByte keeps the low 8
                        // bits, so -1 and 255 both become 0xFF.
                        if (x < -128 || x > 255) throw new IllegalArgumentException("byte out of range " + x);
                        out.writeByte(x);
                    }
                }
                // Type codes: bytes 2, ubytes 9, shorts 3, ints 4; ints get no range check beyond
                // num's narrowing.
                return kind.equals("bytes") ? 2 : kind.equals("ubytes") ? 9 : kind.equals("shorts") ? 3 : 4;
            }
            case "sine": case "cosine": {
                int w = num(e[at + 1]), shift = num(e[at + 2]), period = num(e[at + 3]);
                out.writeShort(w);
                out.writeShort(1);
                for (int i = 0; i < w; i++) {
                    // Values are fixed point with 1024 standing for 1.0. Example: w=4, shift 0,
                    // period 4 gives 0, 1024, 0, -1024.
                    double a = 2 * Math.PI * (i + shift) / period;
                    out.writeShort((int) Math.round(1024 * (kind.equals("sine") ? Math.sin(a) : Math.cos(a))));
                }
                return 3;
            }
            case "midi": {
                // Written with the same length-by-1 header and the same type 9 as ubytes.
                byte[] midi = midi(num(e[at + 1]), num(e[at + 2]), e, at + 3);
                out.writeShort(midi.length);
                out.writeShort(1);
                out.write(midi);
                return 9;
            }
            case "menu":
                writeMenu(new File(dataDir, e[at + 1]), out);
                // Unlike the other kinds, the menu payload has no size prefix; its own counts
                // delimit it.
                return 7;
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
    }

    /** Exactly n values; "fill V" repeats V up to n. */
    static int[] values(String[] e, int from, int n) {
        int[] v = new int[n];
        int k = 0;
        for (int i = from; i < e.length; i++) {
            if (e[i].equals("fill")) {
                // Example: n=6 with "1 2 fill 0" gives 1 2 0 0 0 0. Any value after a fill throws,
                // because k has already reached n.
                int f = num(e[++i]);
                while (k < n) v[k++] = f;
                continue;
            }
            if (k >= n) throw new IllegalArgumentException("more than " + n + " values");
            v[k++] = num(e[i]);
        }
        if (k != n) throw new IllegalArgumentException("expected " + n + " values, got " + k);
        return v;
    }

    /** RRGGBB (opaque) or AARRGGBB hex. */
    static int colour(String s) {
        long v = Long.parseLong(s, 16);
        // Six or fewer digits get full alpha, so "FF0000" gives 0xFFFF0000, while "80FF0000" keeps
        // alpha 0x80.
        return (int) (s.length() <= 6 ? 0xFF000000L | v : v);
    }

    static void writePng(BufferedImage img, DataOutputStream out) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The length is stored as an unsigned short, which caps the encoded PNG at 65535 bytes.
        if (png.size() > 0xFFFF) throw new IllegalArgumentException("PNG too large");
        out.writeShort(png.size());
        png.writeTo(out);
    }

    static Font font(int size, String style) {
        // Any style other than "bold" gives a plain font.
        return new Font(Font.SANS_SERIF, style.equals("bold") ? Font.BOLD : Font.PLAIN, size);
    }

    static FontMetrics metrics(Font f) {
        // A throwaway 1x1 image supplies a graphics context from which to read metrics.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setFont(f);
        FontMetrics m = g.getFontMetrics();
        g.dispose();
        return m;
    }

    /** Advance per glyph; 0 for the glyphs the font code never draws (144-146, 148). */
    static byte[] advances(Font f) {
        FontMetrics m = metrics(f);
        byte[] adv = new byte[CHARSET.length()];
        for (int i = 0; i < adv.length; i++) {
            char c = CHARSET.charAt(i);
            if (i == 144 || i == 145 || i == 146 || i == 148) continue;
            // The non-breaking space gets the advance of a normal space.
            if (c == '\u00a0') c = ' ';
            // The minimum of 1 leaves 0 only for the skipped indices; the byte cast keeps the low
            // 8 bits of the width.
            adv[i] = (byte) Math.max(1, m.charWidth(c));
        }
        return adv;
    }

    /** 16 x 9 cells, each as wide as the widest advance and as tall as the font; transparent ground. */
    static BufferedImage fontSheet(int size, String style, int argb) {
        Font f = font(size, style);
        FontMetrics m = metrics(f);
        byte[] adv = advances(f);
        int cw = 1;
        // The cell width is the widest advance among the 144 placed glyphs.
        for (int i = 0; i < CELLS; i++) cw = Math.max(cw, adv[i]);
        // Leading is left out of the cell height.
        int ch = m.getAscent() + m.getDescent();
        BufferedImage img = new BufferedImage(16 * cw, 9 * ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Antialiasing is off, so glyph pixels come out in the given colour or stay transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(new Color(argb, true));
        for (int i = 0; i < CELLS; i++) {
            char c = CHARSET.charAt(i);
            // Spaces and glyphs the font cannot display leave their cell transparent.
            if (c == ' ' || !f.canDisplay(c)) continue;
            // Example: 'A' is glyph 29, which is column 13, row 1; with cw=8 and ch=12 it lands at
            // x=104, y=12.
            int x = (i & 15) * cw, y = (i >> 4) * ch;
            // The clip stops a glyph that overhangs its cell from drawing into its neighbours.
            g.setClip(x, y, cw, ch);
            g.drawString(String.valueOf(c), x, y + m.getAscent());
        }
        g.dispose();
        return img;
    }

    /** Format-0 Standard MIDI File, 4 ticks per quarter; notes KEY/LEN with LEN in 16ths, KEY 0 = rest. */
    static byte[] midi(int program, int bpm, String[] e, int from) throws IOException {
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        // Microseconds per quarter note, written as 3 bytes; 120 bpm gives 500000, i.e. 07 A1 20.
        int tempo = 60000000 / bpm;
        trk.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        // A program change on channel 0 at delta 0.
        trk.write(new byte[] {0, (byte) 0xC0, (byte) program});
        int rest = 0;
        for (int i = from; i < e.length; i++) {
            String[] p = e[i].split("/");
            int key = num(p[0]), len = num(p[1]);
            // Rests only add to the delta time before the next note-on or the end-of-track event.
            if (key == 0) { rest += len; continue; }
            vlq(trk, rest);
            // Example: "60/4" after no rest writes delta 0, 90 3C 64, delta 4, 80 3C 00.
            trk.write(new byte[] {(byte) 0x90, (byte) key, 100});
            vlq(trk, len);
            trk.write(new byte[] {(byte) 0x80, (byte) key, 0});
            rest = 0;
        }
        // A trailing rest becomes the delta before end-of-track.
        vlq(trk, rest);
        trk.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream smf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(smf);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // 4 ticks per quarter note, so one tick equals one sixteenth, matching LEN.
        d.writeShort(4);
        d.writeBytes("MTrk");
        d.writeInt(trk.size());
        trk.writeTo(d);
        return smf.toByteArray();
    }

    static void vlq(ByteArrayOutputStream o, int v) {
        // buf collects the 7-bit groups in reverse order and flags each group except the last with
        // 0x80. Because buf is an int, values up to 2^28-1 fit.
        int buf = v & 0x7F;
        while ((v >>= 7) > 0) buf = (buf << 8) | 0x80 | (v & 0x7F);
        while (true) {
            // Example: v=200 builds buf 0x4881, writes 0x81, shifts and writes 0x48, then stops
            // because 0x48 has no flag bit.
            o.write(buf & 0xFF);
            if ((buf & 0x80) != 0) buf >>= 8; else break;
        }
    }

    /** menu.txt -> type-7 payload (soft-key commands, screens, items). */
    static void writeMenu(File file, DataOutputStream out) throws IOException {
        TreeMap<Integer, int[]> keys = new TreeMap<>();
        TreeMap<Integer, int[]> screens = new TreeMap<>();
        TreeMap<Integer, List<int[]>> items = new TreeMap<>();
        int screen = -1;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String line = stripComment(raw).trim();
            if (line.isEmpty()) continue;
            String[] t = line.split("\\s+");
            switch (t[0]) {
                case "key": // key INDEX TEXT COMMAND
                    // Each command is stored as text id, a constant 0xFF, and the command byte.
                    keys.put(num(t[1]), new int[] {num(t[2]), 0xFF, num(t[3])});
                    break;
                case "screen": // screen ID TYPE TITLE LEFT RIGHT
                    screen = num(t[1]);
                    // Stored as title, type, left, right, which is not the order of the line's
                    // fields; "-" becomes -1 and is written as the byte 0xFF.
                    screens.put(screen, new int[] {opt(t[3]), screenType(t[2]), opt(t[4]), opt(t[5])});
                    items.put(screen, new ArrayList<>());
                    break;
                case "item": // item TEXT COMMAND ARGUMENT CONDITION
                    // An item line joins the latest screen; an item before any screen line finds
                    // no list and fails. Every field, including the text id, is written as a
                    // single byte.
                    items.get(screen).add(new int[] {num(t[1]), num(t[2]), opt(t[3]), 1, opt(t[4])});
                    break;
                default:
                    throw new IllegalArgumentException("menu.txt: " + raw);
            }
        }
        // Both counts come from the highest index, and any gaps are rejected in the loops below.
        int nCmd = keys.lastKey() + 1, nScreen = screens.lastKey() + 1;
        out.writeByte(nCmd);
        for (int k = 0; k < nCmd; k++) {
            int[] c = keys.get(k);
            if (c == null) throw new IllegalArgumentException("menu.txt: soft key " + k + " missing");
            out.writeShort(c[0]);
            out.writeByte(c[1]);
            out.writeByte(c[2]);
        }
        out.writeByte(0); // skipped block
        out.writeByte(0); // pairs
        out.writeByte(nScreen);
        for (int s = 0; s < nScreen; s++) {
            int[] info = screens.get(s);
            if (info == null) throw new IllegalArgumentException("menu.txt: screen " + s + " missing");
            for (int b : info) out.writeByte(b);
        }
        for (int s = 0; s < nScreen; s++) {
            List<int[]> list = items.get(s);
            // Every screen needs between 1 and 24 items.
            if (list.isEmpty() || list.size() > 24) throw new IllegalArgumentException("menu.txt: screen " + s + " has " + list.size() + " items");
            out.writeByte(list.size());
            for (int[] it : list) for (int b : it) out.writeByte(b);
        }
    }

    static int opt(String s) {
        return s.equals("-") ? -1 : num(s);
    }

    static int screenType(String s) {
        switch (s) {
            case "list": return 0;
            case "hiding": return 1;
            case "text": return 2;
            // Code 3 is never produced.
            case "fixed": return 4;
            default: throw new IllegalArgumentException("screen type " + s);
        }
    }

    /** text.txt -> text.lng with one language (nLang = 1, offset 0). */
    static byte[] buildTexts(File file) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Only lines whose first non-blank character is '#' count as comments, so '#' inside a
            // text is kept.
            if (raw.trim().isEmpty() || raw.trim().startsWith("#")) continue;
            int space = raw.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? raw.trim() : raw.substring(0, space));
            // Everything after the first space is kept verbatim, trailing spaces included, and a
            // literal backslash-n becomes a newline; a line with only an id maps to an empty text.
            String text = space < 0 ? "" : raw.substring(space + 1).replace("\\n", "\n");
            if (texts.put(id, text) != null) throw new IllegalArgumentException("text.txt: duplicate id " + id);
        }
        int n = texts.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: short 0, byte 0, the language count, the text count, the two-letter code and the
        // block offset.
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(1); // languages
        out.writeShort(n);
        out.writeBytes("EN");
        out.writeShort(0); // offset of the only block
        // Texts are written in id order as modified UTF-8 with a short length, each limited to
        // 65535 encoded bytes; missing ids get an empty string.
        for (int id = 0; id < n; id++) out.writeUTF(texts.getOrDefault(id, ""));
        out.flush();
        return bytes.toByteArray();
    }
}
