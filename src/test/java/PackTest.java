/*
 * Runs in the emulator and checks the layers the level is built on: the two resource readers must
 * agree, the `/a` entry table must split into exactly the entries `readEntryAt` returns, packed
 * image bytes must become a PNG that `Image` decodes, palette images must follow
 * `GameScreen2.levelType`, tables and pipe lists must parse, and sprite damage must kill and
 * score. Each test starts at the main menu, and any test that changes static game state restores
 * it in a `finally` block.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The rules the level rests on: pack readers, PNG assembly, tables, sprite damage. */
public class PackTest extends Emulator {
    @Before
    public void toMainMenu() {
        // State 100 is where every test starts, so one test's screen never leaks into the next.
        goTo(100);
    }

    /**
     * Reads one ARGB pixel: a one-pixel region copied into a one-element buffer with scan length
     * 1.
     */
    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void packReaders() throws Exception {
        for (String name : Application.resourceNames) // /b holds each file under its name
            assertArrayEquals(name, Application.readResource(name), Application.readPackedResource(name));
        assertNull(Application.readPackedResource("level12.bin"));
        // /a: little-endian count, count-1 sizes, then the entries; the last one is image 234.
        byte[] a = Application.readResource("/a");
        // The header is the 2-byte count plus n-1 two-byte sizes, 2 + 2(n-1) = 2n bytes, so the
        // first entry starts at offset 2n.
        int n = (a[0] & 255) | (a[1] & 255) << 8, off = 2 * n;
        for (int i = 0; i < n - 1; i++) {
            // Size of entry i, little-endian, at byte 2 + 2i.
            int size = (a[2 + 2 * i] & 255) | (a[3 + 2 * i] & 255) << 8;
            byte[] entry = new byte[size];
            System.arraycopy(a, off, entry, 0, size);
            assertArrayEquals("entry " + i, entry, Application.readEntryAt(i));
            off += size;
        }
        // The sizes must cover every byte of the file with nothing left over.
        assertEquals(a.length, off);
        // 235 sized entries give indexes 0 to 234.
        assertEquals(235, n - 1);
    }

    @Test
    public void pngAssembly() throws Exception {
        // 3x2, 8 bits, palette: 0xFF00 = opaque red, 0x80F0 = half-transparent green.
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // DeflaterOutputStream writes a zlib-wrapped deflate stream, which is the form IDAT data
        // needs.
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        // Row 0 is filter 0 then indexes 0,1,0; row 1 is filter 0 then 1,0,1. That gives 2 rows ×
        // 4 bytes = 8 bytes.
        z.write(new byte[] { 0, 0, 1, 0, 0, 1, 0, 1 }); // each row: filter 0, three indexes
        z.close();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // The header is 8 bits, width 3, height 2 and two colours, then each colour in two bytes.
        // Going by the asserts below, each nibble is A, R, G, B widened by doubling: 0x80F0 gives
        // A=0x88, R=0, G=0xFF, B=0.
        packed.write(new byte[] { 8, 3, 2, 2, (byte) 0xFF, 0x00, (byte) 0x80, (byte) 0xF0 });
        packed.write(idat.toByteArray());
        byte[] png = GameUtils.encodeBytesAsPng(packed.toByteArray());
        // Every chunk's CRC covers its type and data.
        for (int pos = 8; pos < png.length;) {
            int len = GameUtils.readInt32(png, pos);
            CRC32 crc = new CRC32();
            // The CRC starts at the type field and spans the type plus the data, len + 4 bytes.
            crc.update(png, pos + 4, len + 4);
            // `getValue` returns a long, so it is cast to compare with the signed 32-bit word
            // stored after the data.
            assertEquals((int) crc.getValue(), GameUtils.readInt32(png, pos + 8 + len));
            pos += 12 + len;
        }
        Image img = Image.createImage(png, 0, png.length);
        assertEquals(3, img.getWidth());
        assertEquals(2, img.getHeight());
        assertEquals(0xFFFF0000, pixel(img, 0, 0));
        // Index 1 at (1,0) and (2,1) decodes to the half-transparent green.
        assertEquals(0x8800FF00, pixel(img, 1, 0));
        assertEquals(0x8800FF00, pixel(img, 2, 1));
        // The packed art decodes the same way: image 0 is 8x8.
        byte[] art = GameUtils.encodeBytesAsPng(Application.readEntryAt(0));
        assertEquals(8, Image.createImage(art, 0, art.length).getWidth());
    }

    @Test
    public void paletteImagesTakeTheLevelThemesPalette() {
        // `levelType` is static game state, so it is put back however the test ends.
        int saved = GameScreen2.levelType;
        try {
            for (int theme = 0; theme <= 4; theme++) {
                GameScreen2.levelType = theme;
                String[] files = { "1_", "house_", "16_" };
                // Parallel to `files`: id 172 goes with `1_`, 182 with `house_`, 207 with `16_`.
                int[] ids = { 172, 182, 207 };
                for (int k = 0; k < 3; k++) {
                    Image img = GameUtils.createPaletteImage(ids[k]);
                    // Theme 1 keeps the palette stored in the PNG; the others patch in their .plte.
                    byte[] plte = theme == 1 ? GameUtils.readResourceById(ids[k]) : GameUtils.readResource(files[k] + theme + ".plte");
                    // In the PNG, 8 (signature) + 25 (IHDR: 4 + 4 + 13 + 4) + 8 (PLTE length and
                    // type) = 41 is the first palette byte. The `.plte` files are read from byte
                    // 8.
                    int p = theme == 1 ? 8 + 25 + 8 : 8;
                    // The first palette colour as RGB. The top-left pixel, with its alpha masked
                    // off, must show it.
                    int rgb = (plte[p] & 255) << 16 | (plte[p + 1] & 255) << 8 | plte[p + 2] & 255;
                    assertEquals(files[k] + theme, rgb, pixel(img, 0, 0) & 0xFFFFFF);
                    // Of these ids only 172 is below 176, and it is 32 wide; the other two are 8
                    // wide.
                    assertEquals(ids[k] < 176 ? 32 : 8, img.getWidth());
                }
            }
        } finally {
            GameScreen2.levelType = saved;
        }
    }

    @Test
    public void tablesAndPipeLists() {
        int[][] signed = GameUtils.loadIntMatrix("effects.bin", 4, true);
        int[][] unsigned = GameUtils.loadIntMatrix("effects.bin", 4, false);
        assertEquals(26, signed.length);
        assertArrayEquals(new int[] { 0, 0, 0, 127 }, signed[0]);
        // The same 0xFF bytes read as -1 when signed and as 255 when unsigned, as row 8 of the
        // unsigned load shows.
        assertArrayEquals(new int[] { -1, 0, -1, 0 }, signed[8]);
        assertArrayEquals(new int[] { 255, 0, 255, 0 }, unsigned[8]);
        String[] saved = GameUtils.labels;
        try {
            GameUtils.loadFile("ADJUSTMENTS_0.txt");
            // 44 labels means indexes 0 to 43, so index 44 returns null.
            assertEquals(44, GameUtils.labels.length);
            assertEquals("0", GameUtils.getText(1)); // unlock switch stays off
            assertEquals("30", GameUtils.getText(3));
            assertEquals("5", GameUtils.getText(43));
            assertNull(GameUtils.getText(44));
        } finally {
            GameUtils.labels = saved;
        }
    }

    @Test
    public void damageKillsAtZeroHealthAndAKillScores() {
        GameScreen.level = 0;
        goTo(21);
        // The level must finish loading before sprites are created in it.
        waitUntil(10000, () -> GameScreen2.loaded);
        press(SOFT_RIGHT); // the pause menu holds the level's sprites still
        Sprite e = new Sprite();
        // Type 5 starts at `maxHp[5]`.
        e.init(10, 200, 5);
        assertEquals(Sprite.maxHp[5], e.health);
        int score = GameScreen2.score, kills = GameScreen2.typeCounts[0];
        // `updateAlt` applies the pending damage. Leaving 1 health must not kill when `update`
        // runs.
        e.pendingDamage = e.health - 1;
        e.updateAlt();
        e.update();
        assertEquals(1, e.health);
        assertFalse(e.dead);
        // 5 is more than the 1 health left, and health stops at 0 rather than going negative.
        e.pendingDamage = 5;
        e.updateAlt();
        assertEquals(0, e.health);
        // `updateAlt` only lowers health to 0; `dead`, the kill count and the score change once
        // `update` runs.
        e.update();
        assertTrue(e.dead);
        assertEquals(kills + 1, GameScreen2.typeCounts[0]);
        // A kill adds the type's score value times the level number.
        assertEquals(score + Sprite.scoreValue[5] * GameScreen2.levelNo, GameScreen2.score);
        press(SOFT_RIGHT);
        sleep(300); // its death effect runs out
        // After unpausing and the wait, `menuIndex` is back to -1.
        assertEquals(-1, GameScreen2.menuIndex);
        goTo(100);
    }
}
