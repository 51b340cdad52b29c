package stubs.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Stands in for the paper of the ESC/POS receipt printer (a device this machine lacks): renders a
 * job file written by FilePrintJob to a PNG page a person can look at.
 * Usage: java -cp sdccore-stubs-1.0.0.jar stubs.printer.EscPosToPng job-1.bin job-1.png
 *
 * Interprets what escpos-coffee 4.1.0 sends for the program's printing: raster bit images
 * (GS v 0), text in the selected code page (ESC t) in a monospaced 12x24 dot cell, line feeds
 * (LF, ESC d, ESC J), line spacing (ESC 2 / ESC 3), alignment (ESC a), bold (ESC E, ESC !) and
 * cuts (GS V, drawn as a dashed line). Other commands are skipped by their length. Paper is
 * 576 dots wide (80 mm at 203 dpi), wider if an image is wider.
 */
public class EscPosToPng {

    private static final int PAPER = 576;
    private static final int CELL_W = 12;
    private static final int CELL_H = 24;
    private static final int DEFAULT_SPACING = 30;
    private static final int MARGIN = 16;

    private final byte[] d;
    private int p;

    private BufferedImage page = new BufferedImage(PAPER, 2000, BufferedImage.TYPE_INT_RGB);
    private int y;
    private int width = PAPER;

    private int justification;
    private boolean bold;
    private int spacing = DEFAULT_SPACING;
    private Charset charset = Charset.forName("cp437");
    private final StringBuilder line = new StringBuilder();
    private final StringBuilder lineBold = new StringBuilder();

    private final Font plain;
    private final Font boldFont;

    EscPosToPng(byte[] data) {
        d = data;
        clear(page);
        Font f = new Font(Font.MONOSPACED, Font.PLAIN, 20);
        Graphics2D g = page.createGraphics();
        // size the font so one character is one 12-dot cell wide
        float size = 20f * CELL_W / g.getFontMetrics(f).charWidth('M');
        g.dispose();
        plain = f.deriveFont(size);
        boldFont = plain.deriveFont(Font.BOLD);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: EscPosToPng <job.bin> <out.png>");
            System.exit(2);
        }
        BufferedImage png = new EscPosToPng(Files.readAllBytes(Paths.get(args[0]))).render();
        ImageIO.write(png, "png", new File(args[1]));
        System.out.println(args[1] + ": " + png.getWidth() + "x" + png.getHeight());
    }

    BufferedImage render() {
        while (p < d.length) {
            int b = u(p++);
            if (b == 0x1B) {
                esc();
            } else if (b == 0x1D) {
                gs();
            } else if (b == 0x1C || b == 0x10) {
                p += 2; // FS / DLE commands: none used, skip command byte and one parameter
            } else if (b == 0x0A) {
                printLine(spacing);
            } else if (b == 0x09) {
                do { put(' '); } while (line.length() % 8 != 0);
            } else if (b >= 0x20) {
                put(new String(new byte[] { (byte) b }, charset).charAt(0));
            }
        }
        if (line.length() > 0) {
            printLine(spacing);
        }
        BufferedImage out = new BufferedImage(width + 2 * MARGIN, y + 2 * MARGIN, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(page, MARGIN, MARGIN, null);
        g.setColor(Color.LIGHT_GRAY);
        g.drawRect(0, 0, out.getWidth() - 1, out.getHeight() - 1);
        g.dispose();
        return out;
    }

    private void esc() {
        int c = u(p++);
        switch (c) {
            case '@': justification = 0; bold = false; spacing = DEFAULT_SPACING; charset = Charset.forName("cp437"); break;
            case 'E': bold = (u(p++) & 1) != 0; break;
            case '!': bold = (u(p++) & 8) != 0; break;
            case 'a': { int n = u(p++) % 48; if (line.length() == 0) justification = n; break; } // only at a line's start, as on the printer
            case '2': spacing = DEFAULT_SPACING; break;
            case '3': spacing = u(p++); break;
            case 't': charset = codePage(u(p++)); break;
            case 'd': { int n = u(p++); printLine(spacing); y += spacing * Math.max(0, n - 1); break; }
            case 'J': printLine(u(p++)); break;
            case 'p': p += 3; break;
            case 'c': case '$': case '\\': p += 2; break;
            case '*': { int m = u(p++); int n = u(p++) | u(p++) << 8; p += (m < 32 ? 1 : 3) * n; break; }
            default: p++; // ESC M, -, G, R, V, {, U, SP, =, %...: one parameter
        }
    }

    private void gs() {
        int c = u(p++);
        switch (c) {
            case 'v': raster(); break;
            case 'V': { int m = u(p++); if (m == 65 || m == 66) p++; cut(); break; }
            case '(': { p++; int n = u(p++) | u(p++) << 8; p += n; break; }
            case 'k': { int m = u(p++); if (m <= 6) { while (p < d.length && d[p] != 0) p++; p++; } else { p += 1 + u(p); } break; }
            case '*': { int x = u(p++); int yy = u(p++); p += x * yy * 8; break; }
            case 'L': case 'W': case 'P': case '$': case '\\': p += 2; break;
            default: p++; // GS !, B, h, w, H, f, b, a, r, I, /: one parameter
        }
    }

    /** GS v 0 m xL xH yL yH d1...dk: rows of bits, 1 = black, most significant bit first. */
    private void raster() {
        p++; // '0'
        int m = u(p++);
        int bytesPerRow = u(p++) | u(p++) << 8;
        int rows = u(p++) | u(p++) << 8;
        int sx = (m & 1) != 0 ? 2 : 1;
        int sy = (m & 2) != 0 ? 2 : 1;
        if (line.length() > 0) {
            printLine(spacing);
        }
        int w = bytesPerRow * 8 * sx;
        int h = rows * sy;
        ensure(w, y + h);
        int x0 = justification == 1 ? (width - w) / 2 : justification == 2 ? width - w : 0;
        for (int r = 0; r < rows; r++) {
            for (int bx = 0; bx < bytesPerRow; bx++) {
                int v = u(p + r * bytesPerRow + bx);
                for (int bit = 0; bit < 8; bit++) {
                    if ((v & (0x80 >> bit)) != 0) {
                        for (int i = 0; i < sx; i++) {
                            for (int j = 0; j < sy; j++) {
                                page.setRGB(x0 + (bx * 8 + bit) * sx + i, y + r * sy + j, 0);
                            }
                        }
                    }
                }
            }
        }
        p += bytesPerRow * rows;
        y += h;
    }

    private void cut() {
        if (line.length() > 0) {
            printLine(spacing);
        }
        ensure(0, y + 24);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 10f, 8f }, 0f));
        g.drawLine(0, y + 12, width, y + 12);
        g.dispose();
        y += 24;
    }

    private void put(char ch) {
        line.append(ch);
        lineBold.append(bold ? 'b' : ' ');
        if (line.length() == width / CELL_W) {
            printLine(spacing); // the printer wraps a full line
        }
    }

    /** Prints the buffered text (if any) and moves down by the feed (at least a text line's height). */
    private void printLine(int feed) {
        int n = line.length();
        if (n > 0) {
            ensure(0, y + Math.max(feed, CELL_H));
            int x0 = justification == 1 ? (width - n * CELL_W) / 2 : justification == 2 ? width - n * CELL_W : 0;
            Graphics2D g = page.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.BLACK);
            int base = y + g.getFontMetrics(plain).getAscent() + (CELL_H - g.getFontMetrics(plain).getHeight()) / 2;
            for (int i = 0; i < n; i++) {
                g.setFont(lineBold.charAt(i) == 'b' ? boldFont : plain);
                g.drawString(String.valueOf(line.charAt(i)), x0 + i * CELL_W, base);
            }
            g.dispose();
            line.setLength(0);
            lineBold.setLength(0);
            feed = Math.max(feed, CELL_H);
        }
        ensure(0, y + feed);
        y += feed;
    }

    /** Grows the page to at least w wide and h high. */
    private void ensure(int w, int h) {
        int nw = Math.max(width, w);
        if (nw == width && h <= page.getHeight()) {
            return;
        }
        BufferedImage grown = new BufferedImage(nw, Math.max(page.getHeight(), h) * (h > page.getHeight() ? 2 : 1), BufferedImage.TYPE_INT_RGB);
        clear(grown);
        Graphics2D g = grown.createGraphics();
        g.drawImage(page, 0, 0, null);
        g.dispose();
        page = grown;
        width = nw;
    }

    private static void clear(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
    }

    /** ESC t table numbers to Java charsets; 18 and 28 are the ones the program sends (BixolonPrintUtil.CodePage). */
    private static Charset codePage(int n) {
        switch (n) {
            case 2: return Charset.forName("cp850");
            case 16: return Charset.forName("windows-1252");
            case 17: return Charset.forName("cp866");
            case 18: return Charset.forName("cp852");
            case 19: return Charset.forName("cp858");
            case 28: case 46: return Charset.forName("windows-1251");
            case 45: return Charset.forName("windows-1250");
            default: return Charset.forName("cp437");
        }
    }

    private int u(int i) {
        return i < d.length ? d[i] & 0xFF : 0;
    }
}
