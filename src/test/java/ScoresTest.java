/*
 * Emulator tests for the high-score tables, name entry, string lookup, save data and menu pruning,
 * all working directly on the `GameUtils.saveData` bytes. Table t keeps five 3-byte scores at 26 +
 * 3(5t + i) and five 16-byte names at 221 + 80t + 16i. The player name is at 10 and slot progress
 * at 1261 and 1262. `table` and `scores` write and read those rows, `call` reaches `GameScreen`'s
 * private static methods by reflection, and `enterName` drives the name Form as a user would.
 * Changed static state is restored afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** High-score tables, name entry and the rules under the menus: strings, save data, scores, pruning. */
public class ScoresTest extends Emulator {
    /**
     * The same array as `saveData`, so writes through `d` change the game's save data.
     */
    static final byte[] d = GameUtils.saveData;

    /** Set-up: fills score table t with the scores and names n0, n1, ... */
    static void table(int t, int... scores) {
        // `scores` needs at least five values. For t = 12, i = 0, the score sits at 26 + 180 = 206
        // and the name at 221 + 960 = 1181.
        for (int i = 0; i < 5; i++) {
            GameUtils.setInt(scores[i], 26 + 3 * (t * 5 + i));
            GameUtils.saveText("n" + i, 221 + t * 80 + i * 16);
        }
    }

    static String scores(int t) {
        String s = "";
        for (int i = 0; i < 5; i++)
            s += GameUtils.readInt(26 + 3 * (t * 5 + i)) + GameUtils.readString(221 + t * 80 + i * 16, 16) + " ";
        return s.trim();
    }

    static Object call(String name, Object... args) throws Exception {
        // Matches on name only, so it takes the first overload found. The null receiver needs a
        // static method.
        for (Method m : GameScreen.class.getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Types a name into the Form on screen and presses its OK command, as the emulator does. */
    static void enterName(String name) {
        // Expects the TextField to be item 1 of the Form on screen.
        Form form = (Form) current();
        ((TextField) form.get(1)).setString(name);
        // Sends the right soft command through the display, the same path a real press takes.
        display().commandAction(GameUtils.rightCmd, form);
        sleep(300);
    }

    @Test
    public void highScoreTables() throws Exception {
        MenuTest.menu(3, 0); // scores > campaign
        press('5');
        waitState(7);
        assertEquals("战役模式", MenuTest.get(null, "title"));
        assertEquals("确定", MenuTest.label(0));
        press('6');
        // '6' steps forward one table from 0.
        assertEquals(1, MenuTest.get(null, "scrollY"));
        press('4');
        press('4'); // the tables wrap around
        // Going back from 1 to 0 and then wrapping lands on 11, so the campaign tables are 0 to
        // 11.
        assertEquals(11, MenuTest.get(null, "scrollY"));
        press('5');
        waitState(100);
        MenuTest.set("selectedItem", 1); // survival
        press('5');
        waitState(8);
        assertEquals("幸存模式", MenuTest.get(null, "title"));
        // The survival view opens on table 12.
        assertEquals(12, MenuTest.get(null, "scrollY"));
        press(SOFT_LEFT);
        waitState(100);
    }

    @Test
    public void nameEntryAndChangeName() throws Exception {
        String keep = GameScreen.playerName;
        GameScreen2.mode = 1;
        GameScreen2.score = 500;
        // 500 belongs between 900 and 400.
        table(12, 900, 400, 300, 200, 100);
        GameUtils.nextState = 15; // set-up: a survival game that ended with a high score
        waitUntil(5000, () -> current() instanceof Form);
        enterName(" ");
        // A name of only a space is rejected, and the Form stays on screen.
        assertTrue("an empty name is refused", current() instanceof Form);
        enterName("Zed");
        waitState(8);
        // 500 goes in at row 1 and the old last row, 100n4, drops off.
        assertEquals("900n0 500Zed 400n1 300n2 200n3", scores(12));
        assertEquals(Application.instance.canvas, current());
        MenuTest.menu(3, 2); // scores > change name
        press('5');
        waitUntil(5000, () -> current() instanceof Form);
        assertEquals(16, GameUtils.currentState);
        enterName("Bob");
        waitState(100);
        assertEquals("Bob", GameUtils.readString(10, 16));
        // The persisted copy changes too, so the new name reaches storage as well as memory.
        assertEquals('B', MenuTest.stored(12));
        GameScreen.playerName = keep;
        GameScreen2.mode = 0;
        GameScreen2.score = 0;
    }

    @Test
    public void stringLookup() {
        String[] keep = GameUtils.labels;
        Application.paused = true;
        try {
            GameUtils.loadText("menu.txt");
            // `assertSame` shows `loadText` points `labels` at a built-in array instead of
            // building a new one.
            assertSame(GameStrings.menuLabels, GameUtils.labels);
            assertEquals("更换姓名", GameUtils.getText(18));
            // `menu.txt` has entries 0 to 18. Indexes beyond either end give null.
            assertNull(GameUtils.getText(19));
            assertNull(GameUtils.getText(-1));
            GameUtils.loadText("mission11.txt");
            assertSame(GameStrings.northPoleDialogue, GameUtils.labels);
            GameUtils.loadText("sound_screen.txt");
            assertSame(GameStrings.soundPrompt, GameUtils.labels);
            assertNull(GameStrings.lookup("STR_NOSUCH"));
        } finally {
            GameUtils.labels = keep;
            Application.paused = false;
        }
    }

    @Test
    public void saveDataRoundTrip() {
        GameUtils.setInt(0x123456, 1300);
        // `setInt` writes 3 bytes, low byte first.
        assertArrayEquals(new byte[] { 0x56, 0x34, 0x12 }, java.util.Arrays.copyOfRange(d, 1300, 1303));
        assertEquals(0x123456, GameUtils.readInt(1300));
        GameUtils.setInt(-1, 1303);
        // Only the low 24 bits are kept, and `readInt` does not sign-extend, so -1 reads back as
        // 0xFFFFFF.
        assertEquals(0xFFFFFF, GameUtils.readInt(1303));
        GameUtils.saveText("玩家", 1310);
        assertEquals("玩家", GameUtils.readString(1310, 16));
        assertEquals("", GameUtils.readString(1340, 16));
        GameUtils.saveGame();
        // `saveGame` copies the buffer into storage.
        assertEquals(0x56, MenuTest.stored(1300));
    }

    @Test
    public void highScoreInsertion() throws Exception {
        int mode = GameScreen2.mode, level = GameScreen.level;
        String name = GameScreen.playerName;
        Application.paused = true; // checkHighScore sets nextState 15
        try {
            GameScreen2.mode = 0;
            GameScreen.level = 5;
            GameScreen.playerName = "P";
            table(5, 500, 300, 300, 100, 0);
            // The second argument is the mode. 300 ties rows 1 and 2 and is placed after them, at
            // row 3.
            assertEquals(3, call("checkHighScore", 300, 0)); // below equal scores
            // 5, one past the last row, means the score does not enter the table.
            assertEquals(5, call("checkHighScore", 0, 0)); // does not qualify
            call("saveScore", 300);
            // The old 0 at the bottom is pushed out.
            assertEquals("500n0 300n1 300n2 300P 100n3", scores(5));
            call("saveScore", 1000000); // too big for the table: dropped
            // `saveScore` leaves `GameScreen2.score` at 0, and with 1000000 the table is not
            // changed.
            assertEquals(0, GameScreen2.score);
            assertEquals("500n0 300n1 300n2 300P 100n3", scores(5));
            // Mode 1 uses table 12 whatever the level is.
            GameScreen2.mode = 1;
            table(12, 9, 8, 7, 6, 5);
            assertEquals(0, call("checkHighScore", 10, 1));
            call("saveScore", 10);
            assertEquals("10P 9n0 8n1 7n2 6n3", scores(12));
            // Row 0 of table 12 is at byte 206 in storage.
            assertEquals(10, MenuTest.stored(26 + 3 * 60));
        } finally {
            GameScreen2.mode = mode;
            GameScreen.level = level;
            GameScreen.playerName = name;
            GameUtils.nextState = -1;
            Application.paused = false;
        }
    }

    /** Root item 0 and the lists it opens, as the menu shows them for the progress of slots 0 and 1. */
    static String menuFor(int slot0, int slot1) throws Exception {
        // Progress for slots 0 and 1. `goTo(100)` rebuilds `menuTree` from these bytes, and they
        // are cleared right after.
        d[1261] = (byte) slot0;
        d[1262] = (byte) slot1;
        goTo(100);
        int[][][] tree = (int[][][]) MenuTest.get(null, "menuTree");
        d[1261] = d[1262] = 0;
        // Root item 0's target, then the sizes of lists 1 and 2.
        return tree[0][0][1] + " " + tree[1].length + " " + tree[2].length;
    }

    @Test
    public void menuPruningByProgress() throws Exception {
        // At progress 2, item 0 goes straight to 11. With more progress it is -1 and opens a list
        // instead.
        assertEquals("11 3 3", menuFor(2, 0)); // start goes straight to the campaign
        assertEquals("-1 2 3", menuFor(11, 0)); // campaign and survival, no difficulty
        assertEquals("-1 3 2", menuFor(12, 11)); // difficulty without the hardest
        assertEquals("-1 3 3", menuFor(12, 12));
    }
}
