import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Campaign: map 11, level 0 played, shop 17, level end, 14, 12, share 103, unlock 104, death, resume. */
public class CampaignTest extends Emulator {
    /** Set-up: difficulty slot 0, its progress, the current level. */
    private static void progress(int level, int progress) {
        GameUtils.saveData[2] = 0;
        GameUtils.saveData[1261] = (byte) progress;
        GameScreen.level = level;
    }

    private static int save(int i) { return GameUtils.saveData[i]; }

    private static void labels(String... lr) {
        for (int i = 0; i < 2; i++)
            assertEquals(lr[i], GameUtils.softKeyCommands[i] == null ? null : GameUtils.softKeyCommands[i].getLabel());
    }

    /** Waits for the level; set-up: the opening drop is cut short. */
    private static void inLevel() {
        waitUntil(10000, () -> GameUtils.currentState == 21 && GameScreen2.loaded);
        for (Sprite s : GameScreen2.spriteLayers[2])
            if (s != null && s.kind == 2 && s.typeId == 42)
                s.height = 10;
        waitUntil(10000, () -> !GameScreen2.player.dead);
    }

    /** Set-up: the results screen (12) of a won level, as GameScreen2 leaves it. */
    private static void results(int level, int progress, int score) {
        if (Sprite.charMoves == null) { // it needs a level's tables, loaded once
            goTo(21);
            waitUntil(10000, () -> GameScreen2.loaded);
        }
        goTo(100);
        progress(level, progress);
        GameScreen2.mode = 0;
        GameScreen2.score = score;
        GameScreen2.gameOverFlag = true;
        Arrays.fill(GameScreen2.typeCounts, 0);
        goTo(12);
    }

    private static void fireUntil(int state) {
        for (int i = 0; i < 8 && GameUtils.currentState != state && GameUtils.nextState != state; i++)
            press(FIRE);
        waitState(state);
    }

    /** Fire on an SMS prompt: the stand-in's sending page, then failure. */
    private static void sendFails() {
        press(FIRE);
        waitUntil(2000, () -> GameScreen2.smsSending);
        waitUntil(3000, () -> Network.failed && !GameScreen2.smsSending);
        labels("确定", null);
    }

    /** Pure white pixels in the HUD strip (the ammo count). */
    private static int hudWhite() {
        java.awt.image.BufferedImage img = screen(); // HUD at 2 * dialogY
        int n = 0;
        for (int x = 0; x < 240; x++)
            for (int y = 2 * GameUtils.dialogY; y < 2 * GameUtils.dialogY + 20; y++)
                n += (img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        return n;
    }

    /** Holds a key until the condition holds. */
    private static void holdUntil(int key, BooleanSupplier condition) {
        display().keyPressed(key);
        waitUntil(20000, condition);
        display().keyReleased(key);
    }

    @Test
    public void levelZeroFromTheMenuPickupsThenTheShopBeforeLevelOne() throws Exception {
        progress(0, 0);
        goTo(100);
        for (String f : new String[] { "menuIndex", "selectedItem" }) { // set-up: cursor on "start"
            Field field = GameScreen.class.getDeclaredField(f);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
        press(FIRE);
        waitState(11);
        labels("继续", "跳过"); // only level 0 open: its briefing shows
        for (int i = 0; i < 12 && GameUtils.nextState < 0; i++) {
            sleep(400); // each page slides in first
            press(FIRE);
        }
        inLevel();
        assertEquals(0, GameScreen.level);
        assertEquals(1, save(0)); // continue point: level 0, slot 0, in the level
        labels("更换武器", "菜单");
        // Level 0's ammo box, straight up: the hint, and the gun with 8 rounds.
        Sprite p = GameScreen2.player;
        holdUntil('2', () -> GameScreen2.popupLines != null);
        assertArrayEquals(new String[] { GameUtils.getText(27) }, GameScreen2.popupLines);
        assertEquals(8, p.ammo[1]);
        assertEquals(1, p.weaponIndex);
        press(FIRE);
        assertNull(GameScreen2.popupLines);
        labels("更换武器", "菜单");
        press(SOFT_LEFT); // weapon 0: the HUD shows no count
        assertEquals(0, p.weaponIndex);
        waitUntil(2000, () -> hudWhite() == 0);
        press(SOFT_LEFT); // no ammo for weapon 2: from 0 to 1
        assertEquals(1, p.weaponIndex);
        assertEquals(2, p.typeId);
        waitUntil(2000, () -> hudWhite() > 0);
        // On up past six bonuses to the top.
        holdUntil('2', () -> GameScreen2.fadeState >= 0 && GameScreen2.gameOverFlag);
        assertEquals(300, GameScreen2.bonus);
        waitState(14);
        press(FIRE);
        waitState(12);
        fireUntil(103);
        assertFalse(GameScreen.unlockRequired); // even level
        press(SOFT_RIGHT); // skip sharing
        waitState(11);
        assertEquals(1, GameScreen.level);
        press(FIRE);
        labels("继续", "跳过");
        sleep(400);
        press(SOFT_RIGHT); // skip the briefing: the shop, with the bonus to spend
        waitState(17);
        assertEquals(300, GameUtils.readInt(1267));
        press(FIRE);
        labels("购买", "跳过");
        press(FIRE); // item 0: 18 rounds for 300
        assertEquals(18, save(7));
        assertEquals(0, GameUtils.readInt(1267));
        labels(null, "跳过"); // item 1 costs 800: refused
        press(FIRE);
        assertEquals(0, save(8));
        press(SOFT_RIGHT); // leave: the farewell page
        press(FIRE);
        inLevel();
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen2.bonus);
        assertEquals(18, GameScreen2.player.ammo[1]);
        assertEquals(Config.healthBase, GameScreen2.player.health); // no charm (item 2) bought
    }

    @Test
    public void shopCharmRaisesHealthAndTheRestCarriesIn() {
        progress(1, 1);
        GameUtils.setInt(700, 1372); // set-up: money saved after level 0
        goTo(17);
        press(FIRE);
        type("66"); // item 2, the lucky charm for 500
        press(FIRE);
        assertEquals(1, save(9));
        assertEquals(200, GameUtils.readInt(1267));
        press(SOFT_RIGHT);
        press(FIRE);
        inLevel();
        assertEquals(200, GameScreen2.bonus);
        assertEquals(Config.healthFull, GameScreen2.player.health);
    }

    @Test
    public void oddLevelEndSharesThenAsksUnlockAndBothSmsFail() {
        progress(1, 1);
        goTo(21);
        inLevel();
        GameScreen2.score = 4321; // set-up: a score; the player near the top
        GameScreen2.player.posY = 55;
        press('2', 1000);
        waitUntil(3000, () -> GameScreen2.fadeState >= 0 && GameScreen2.gameOverFlag);
        waitState(14); // cutscene
        press(FIRE);
        waitState(12);
        fireUntil(103);
        assertTrue(GameScreen.unlockRequired);
        assertEquals(1, save(1261));
        assertEquals(7, save(0)); // still the start of level 1
        labels("确定", "跳过");
        sendFails();
        press(FIRE);
        waitState(104);
        labels("购买", "返回");
        assertFalse(Network.failed);
        assertEquals(4321, GameUtils.readInt(26 + 3 * 5)); // level 1 table, rank 0
        sendFails();
        press(FIRE);
        waitState(100);
        assertFalse(Network.failed);
        assertEquals(1, save(1261));
        goTo(11);
        press('6');
        assertEquals(1, GameScreen.level); // level 2 stays locked
    }

    @Test
    public void deathOffersRetryAndMainMenu() {
        progress(0, 0);
        goTo(21);
        for (int round = 0; round < 2; round++) {
            inLevel();
            GameScreen2.player.pendingDamage = 1000; // set-up: a deadly hit
            waitUntil(10000, () -> GameScreen2.fadeState > 50 && GameScreen2.menuIndex == 0);
            labels("选择", null);
            if (round == 0) {
                press(FIRE); // retry
                waitUntil(5000, () -> !GameScreen2.loaded);
            }
        }
        press('8');
        press(FIRE);
        waitState(100);
    }

    @Test
    public void continueScreenResumesFromTheContinuePoint() {
        progress(2, 2);
        GameUtils.saveData[2] = 1;
        goTo(21);
        waitUntil(10000, () -> GameScreen2.loaded);
        assertEquals(15, save(0)); // level 2, slot 1, in the level
        goTo(100);
        progress(0, 0);
        goTo(2);
        press(FIRE);
        waitUntil(10000, () -> GameUtils.currentState == 21);
        assertEquals(2, GameScreen.level);
        assertEquals(1, save(2));
    }

    @Test
    public void resultsSaveScoreAndProgressAndGateTheUnlock() throws Exception {
        results(4, 4, 70000);
        int table = 26 + 3 * 4 * 5;
        GameUtils.setInt(90000, table);
        GameUtils.setInt(50000, table + 3);
        GameScreen2.bonus = 1234;
        fireUntil(103);
        assertEquals(90000, GameUtils.readInt(table));
        assertEquals(70000, GameUtils.readInt(table + 3));
        assertEquals(50000, GameUtils.readInt(table + 6));
        assertEquals(1234, GameUtils.readInt(1372 + 3 * 4)); // money for the shop before level 5
        assertEquals(5, save(1261));
        assertEquals(32, save(0)); // continue on the map at level 5
        RecordStore rs = RecordStore.openRecordStore("a", false);
        assertEquals(5, rs.getRecord(rs.getNextRecordID() - 1)[1261]);
        rs.closeRecordStore();
        press(SOFT_RIGHT); // skip sharing
        waitState(11);
        assertEquals(5, GameScreen.level);
        // The unlock gate: only for an odd level cleared the first time, not level 11.
        results(3, 5, 100); // replayed
        fireUntil(103);
        assertFalse(GameScreen.unlockRequired);
        assertEquals(5, save(1261));
        results(11, 11, 100); // the last level needs no unlock
        fireUntil(103);
        assertFalse(GameScreen.unlockRequired);
        assertEquals(12, save(1261));
    }
}
