import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MenuTest extends Emulator {
    /** A private static of a game class, or (target null) a field of the current screen. */
    static Object get(Class<?> target, String name) throws Exception {
        Object o = target != null ? null : get(GameCanvas.class, "screen");
        Field f = (o != null ? o.getClass() : target).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(String name, int value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Byte i of the record the game saved last, or -1 before the first save. */
    static int stored(int i) {
        try {
            RecordStore rs = RecordStore.openRecordStore("a", false);
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            rs.closeRecordStore();
            return data[i];
        } catch (Exception e) {
            return -1;
        }
    }

    /** Set-up: the main menu on item `item` of list `list`. */
    static void menu(int list, int item) throws Exception {
        goTo(100);
        set("menuIndex", list);
        set("selectedItem", item);
    }

    static String label(int slot) {
        return GameUtils.softKeyCommands[slot].getLabel();
    }

    /** Waits for the exit (state 10) the key starts, then turns the fade to the menu before it ends. */
    static void exitsWith(int key) {
        display().keyPressed(key);
        waitUntil(500, () -> GameUtils.nextState == 10);
        GameUtils.nextState = 100; // state 10 would destroy the MIDlet for every later test
        display().keyReleased(key);
        waitState(100);
    }

    static void touch(int x) {
        display().pointerPressed(x, 310);
        display().pointerReleased(x, 310);
        sleep(200);
    }

    @Test
    public void continuePromptResumesTheSavedMission() {
        GameUtils.saveData[0] = (byte) (2 + 2 * (3 * 4 + 1)); // the map before level 4, slot 1
        goTo(2);
        press(SOFT_LEFT);
        waitState(11);
        assertEquals(4, GameScreen.level);
        assertEquals(1, GameUtils.saveData[2]);
        GameUtils.saveData[0] = (byte) (1 + 2 * (3 * 3 + 2)); // inside level 3, slot 2
        goTo(2);
        press(SOFT_LEFT);
        waitState(21);
        assertEquals(3, GameScreen.level);
        assertEquals(2, GameUtils.saveData[2]);
        goTo(2);
        press(SOFT_RIGHT);
        waitState(3);
    }

    @Test
    public void introAndMenuOptionRowsAreStoredAndSaved() throws Exception {
        byte[] d = GameUtils.saveData;
        d[1261] = d[1262] = 12; // set-up: progress that shows the difficulty row
        goTo(3);
        assertEquals("继续", label(0));
        press(SOFT_LEFT);
        waitState(100);
        assertEquals("选择", label(0));
        assertEquals("返回", label(1));
        menu(1, 2); // start > difficulty
        press('6');
        assertEquals(1, d[2]);
        assertEquals(1, stored(2));
        assertEquals(12, GameScreen.level);
        press('4');
        assertEquals(0, stored(2));
        set("menuIndex", 4); // options > sound, vibration
        set("selectedItem", 0);
        press('6');
        assertEquals(1, stored(5));
        press('5'); // fire wraps around
        assertEquals(0, stored(5));
        press('8');
        press('6');
        assertEquals(1, stored(6));
        press('4');
        assertEquals(0, stored(6));
        d[1261] = d[1262] = 0;
    }

    @Test
    public void survivalAndDifficultyStayLocked() throws Exception {
        byte[] d = GameUtils.saveData;
        d[1261] = 1; // set-up: level 0 passed, level 1 waits for the unlock
        menu(0, 0);
        press('5'); // start leads straight to the campaign map: no survival, no difficulty
        waitState(11);
        GameScreen.level = 1;
        GameScreen2.score = 0;
        goTo(104);
        press(SOFT_LEFT); // send the unlock message; the stand-in answers unpaid
        waitUntil(3000, () -> GameScreen.paymentState == 112);
        assertEquals("确定", label(0));
        press(SOFT_LEFT);
        waitState(100);
        assertEquals(1, d[1261]);
        assertEquals(11, ((int[][][]) get(null, "menuTree"))[0][0][1]); // still straight to the campaign
        d[1261] = 0;
    }

    @Test
    public void textPagesScrollAndGoBack() throws Exception {
        menu(0, 2);
        press('5');
        waitState(6);
        assertEquals("说明:", get(null, "title"));
        press(SOFT_LEFT); // the left soft key has no job on these pages
        assertEquals(6, GameUtils.currentState);
        press(SOFT_RIGHT);
        waitState(100);
        set("selectedItem", 4);
        press('5');
        waitState(4);
        assertEquals("关于:", get(null, "title"));
        press(SOFT_RIGHT);
        waitState(100);
        set("selectedItem", 5);
        press('5');
        waitState(5);
        sleep(300);
        assertTrue((Integer) get(null, "scrollY") > 0); // credits scroll by themselves
        display().keyPressed('2'); // held up scrolls back to the top
        sleep(500);
        assertEquals(0, get(null, "scrollY"));
        display().keyReleased('2');
        press(SOFT_RIGHT);
        waitState(100);
    }

    @Test
    public void soundAndVibrationOptionsAreHonored() throws Exception {
        byte[] d = GameUtils.saveData;
        d[5] = 1; // sound off
        GameUtils.stopMusic();
        goTo(3); // the intro plays its sound from tick 10
        waitUntil(5000, () -> GameUtils.tick > 14);
        assertNull(get(GameUtils.class, "musicPlayer"));
        d[5] = 0;
        goTo(3);
        waitUntil(5000, () -> GameUtils.tick > 14);
        assertNotNull(get(GameUtils.class, "musicPlayer"));
        goTo(4); // a page without sound
        GameUtils.stopMusic();
        d[6] = 1;
        GameUtils.vibrate();
        assertEquals(0, get(GameUtils.class, "vibrateDelay"));
        d[6] = 0;
        GameUtils.vibrate();
        assertEquals(2, get(GameUtils.class, "vibrateDelay"));
    }

    @Test
    public void exitFromIntroAndFromMenu() throws Exception {
        goTo(3);
        exitsWith(SOFT_RIGHT);
        menu(0, 0);
        press(SOFT_RIGHT); // back on the root opens the exit list
        assertEquals(7, get(GameScreen.class, "menuIndex"));
        press('8');
        press('5'); // cancel
        assertEquals(0, get(GameScreen.class, "menuIndex"));
        press(SOFT_RIGHT);
        exitsWith('5');
    }

    @Test
    public void idleAutosaveAfter29Seconds() throws Exception {
        goTo(100);
        GameUtils.lastInputTime = System.currentTimeMillis();
        GameUtils.saveData[3] = 78;
        sleep(500);
        assertNotEquals(78, stored(3));
        GameUtils.lastInputTime -= 29000;
        waitUntil(1000, () -> stored(3) == 78);
        GameUtils.lastInputTime = System.currentTimeMillis();
        GameUtils.saveData[3] = 0;
    }

    @Test
    public void touchSoftKeys() throws Exception {
        menu(0, 0);
        touch(120); // between the soft keys: nothing
        assertEquals(0, get(GameScreen.class, "menuIndex"));
        touch(230); // right soft key: back opens the exit list
        assertEquals(7, get(GameScreen.class, "menuIndex"));
        press('8');
        touch(10); // left soft key: fire on cancel
        assertEquals(0, get(GameScreen.class, "menuIndex"));
    }
}
