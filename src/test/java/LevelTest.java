import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Inside a level (GameScreen2, state 21 campaign / 20 survival), driven by keys. */
public class LevelTest extends Emulator {
    @Before
    public void toMainMenu() {
        goTo(100);
        GameUtils.saveData[5] = 1; // sound off: no MIDI device here
        GameUtils.saveData[1261] = GameUtils.saveData[2] = 0; // progress 0, difficulty 0
    }

    @After
    public void leaveTheLevel() {
        goTo(100); // before the save data is put back
    }

    /** Starts campaign level 0 as the map does; waits out the loading screen. */
    private static void startLevel() {
        GameScreen.level = 0;
        goTo(21);
        assertFalse(GameScreen2.loaded); // the loading screen with its tip
        assertNotNull(GameScreen2.loadingText);
        waitUntil(10000, () -> GameScreen2.loaded);
    }

    private static String softKeys() {
        return GameUtils.softKeyCommands[0].getLabel() + "/" + GameUtils.softKeyCommands[1].getLabel();
    }

    @Test
    public void campaignLevelPlays() {
        startLevel();
        waitUntil(15000, () -> !GameScreen2.player.dead); // dropped in
        Sprite p = GameScreen2.player, e = null;
        assertEquals("更换武器/菜单", softKeys());
        // HUD: full health bar (polled: a frame may be caught half painted)
        waitUntil(2000, () -> (screen().getRGB(5, 2 * GameUtils.dialogY + 9) & 0xFFFFFF) == 0x00FF00);
        for (Sprite s : GameScreen2.spriteLayers[4])
            if (s != null && s.typeId == 5)
                e = s;
        // Fire up, where the level's enemy comes from, until it dies.
        int ex = e.posX, ey = e.posY, score = GameScreen2.score, kills = GameScreen2.typeCounts[0];
        press('2', 50);
        boolean hurt = false;
        for (long end = System.currentTimeMillis() + 20000; !e.dead && System.currentTimeMillis() < end;) {
            press('5', 100);
            hurt |= e.health < Sprite.maxHp[5] && !e.dead;
        }
        assertTrue(e.posX != ex || e.posY != ey); // it walked towards the player
        assertTrue(hurt);
        assertTrue(e.dead);
        assertEquals(kills + 1, GameScreen2.typeCounts[0]);
        assertTrue(GameScreen2.score > score);
        // Walk.
        int x = p.posX, y = p.posY;
        press('4', 400);
        assertTrue(p.posX < x);
        press('6', 800);
        assertTrue(p.posX > x);
        press('8', 400);
        assertTrue(p.posY > y);
        // # toggles the sound, with its message.
        press(POUND);
        assertEquals(0, GameUtils.saveData[5]);
        assertEquals("声音开", GameScreen2.message);
        press(POUND);
        assertEquals(1, GameUtils.saveData[5]);
        assertEquals("声音关", GameScreen2.message);
        assertEquals(21, GameUtils.currentState);
    }

    @Test
    public void aFullEffectLayerStillPaints() {
        startLevel();
        for (int i = 0; i < 10; i++) { // ten lasting popups fill layer 5's ten slots exactly
            Sprite s = new Sprite();
            s.initProjectile(GameScreen2.player.posX, GameScreen2.player.posY, 40, -3);
            s.health = 600;
            GameScreen2.addSprite(s, 5);
        }
        assertEquals(10, GameScreen2.spriteLayers[5].length);
        GameScreen2.hudDirty = true;
        waitUntil(2000, () -> !GameScreen2.hudDirty); // painted on past the layer, to the HUD
    }

    @Test
    public void pauseMenu() throws Exception {
        startLevel();
        press(SOFT_RIGHT);
        assertEquals(0, GameScreen2.menuIndex);
        assertEquals("选择/返回", softKeys());
        Field f = GameScreen2.class.getDeclaredField("menuItems");
        f.setAccessible(true);
        int[][] rows = ((int[][][]) f.get(null))[0];
        String[] labels = new String[rows.length];
        for (int i = 0; i < rows.length; i++)
            labels[i] = GameUtils.getText(rows[i][0]);
        assertArrayEquals(new String[] { "继续", "震动", "主菜单", "购买装备" }, labels);
        press('5'); // continue
        assertEquals(-1, GameScreen2.menuIndex);
        assertEquals("更换武器/菜单", softKeys());
        for (int v = 0; v < 2; v++) { // vibration off, then on again
            GameUtils.saveData[6] = (byte) v;
            press(SOFT_RIGHT);
            type("85");
            assertEquals(1, GameScreen2.menuIndex);
            type("85"); // the row below the current setting ("off", then wrapping to "on")
            assertEquals(1 - v, GameUtils.saveData[6]);
            assertEquals(0, GameScreen2.menuIndex);
            press(SOFT_RIGHT);
        }
        press(SOFT_RIGHT);
        type("8855"); // main menu -> exit
        waitState(100);
    }

    @Test
    public void systemPauseOpensTheMenuAndStopsTheLoop() throws Exception {
        startLevel();
        Application.instance.pauseApp();
        boolean paused = Application.paused;
        int menu = GameScreen2.menuIndex, t = GameUtils.tick;
        sleep(400);
        int t2 = GameUtils.tick;
        Application.instance.startApp(); // before any check can fail and leave the loop stopped
        assertTrue(paused);
        assertEquals(0, menu);
        assertEquals(t, t2);
        assertFalse(Application.paused);
        waitUntil(1000, () -> GameUtils.tick > t);
        press('5');
        assertEquals(-1, GameScreen2.menuIndex);
    }

    @Test
    public void buyingEquipmentBySmsFailsAndPlayResumes() {
        startLevel();
        Sprite p = GameScreen2.player;
        int hp = p.health, maxHp = Sprite.maxHp[1], ammo1 = p.ammo[1], ammo2 = p.ammo[2];
        press(SOFT_RIGHT);
        type("8885");
        assertEquals(3, GameScreen2.menuIndex);
        press('8');
        press('5'); // the second item
        assertEquals(GameScreen2.SMS_SHOP + 1, GameScreen2.state);
        assertEquals("购买/返回", softKeys());
        press('5');
        waitUntil(2000, () -> GameScreen2.smsSending);
        waitUntil(3000, () -> GameScreen2.state == GameScreen2.SMS_FAILED);
        assertArrayEquals(new String[] { "短信未发送" }, GameScreen2.messages);
        press('5');
        assertEquals(-1, GameScreen2.state);
        assertEquals(-1, GameScreen2.menuIndex);
        assertEquals("更换武器/菜单", softKeys());
        assertEquals(0, p.weaponIndex);
        assertEquals(ammo1, p.ammo[1]);
        assertEquals(ammo2, p.ammo[2]);
        assertEquals(maxHp, Sprite.maxHp[1]);
        assertEquals(hp, p.health);
    }

    @Test
    public void survivalStaysLockedAndItsArenaLoads() {
        // Progress 0: "start" leads straight to the campaign map, survival is not offered.
        press('5');
        waitState(11);
        // Set-up only: the survival arena itself.
        goTo(20);
        waitUntil(10000, () -> GameScreen2.loaded);
        assertEquals(1, GameScreen2.mode);
        assertFalse(GameScreen2.player.dead);
    }
}
