import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Base of the tests that drive the real MIDlet {@code Application} in MicroEmulator. The emulator
 * starts once per JVM (surefire runs every test class in one JVM), headless, with the large
 * 240x320 device, record stores in memory and the app properties of target/Game.jad. The MIDlet is
 * loaded by the test's own class loader, so the game's statics (GameUtils.currentState, saveData,
 * ...) are the ones the tests read with plain static access.
 */
public abstract class Emulator {
    /** MIDP key codes. Digits are their characters '0'..'9' (48..57). */
    public static final int STAR = 42, POUND = 35, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5,
            UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static boolean started;

    @BeforeClass
    public static synchronized void startEmulator() {
        if (started) {
            Assert.assertNotNull("the emulator did not start", current());
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        String jad = System.getProperty("midlet.jad", "target/Game.jad");
        Assert.assertTrue("missing " + jad, new File(jad).isFile());
        // Headless adds --rms memory; --usesystemclassloader loads Application from our classpath.
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
                "--usesystemclassloader", "--propertiesjad", jad, "Application" });
        waitUntil(10000, () -> current() != null);
        // The splash sets nextState on every frame, which would override goTo.
        waitUntil(10000, () -> GameUtils.currentState != 0);
    }

    private byte[] savedData;

    /** Each test starts from the save data it found and leaves it so, in the record store too. */
    @Before
    public void keepSaveData() {
        savedData = GameUtils.saveData.clone();
    }

    @After
    public void restoreSaveData() {
        System.arraycopy(savedData, 0, GameUtils.saveData, 0, savedData.length);
        GameUtils.saveGame();
    }

    /** The emulator's display of the running MIDlet, or null before it starts. */
    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The Displayable on screen, or null. */
    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /**
     * Sends keyPressed, holds the key for holdMs, then sends keyReleased. The events go through the
     * emulator's event queue to the current Displayable, as a key of the emulator's window does.
     */
    public static void press(int keyCode, int holdMs) {
        display().keyPressed(keyCode);
        sleep(holdMs);
        display().keyReleased(keyCode);
    }

    /** A press held for 150 ms, longer than one game frame (100 ms), then 150 ms to react. */
    public static void press(int keyCode) {
        press(keyCode, 150);
        sleep(150);
    }

    /** Presses each key of a string of '0'-'9', '*' and '#' in turn. */
    public static void type(String keys) {
        for (char c : keys.toCharArray())
            press(c);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls every 20 ms until the condition holds; fails the test after timeoutMs. */
    public static void waitUntil(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("condition not met within " + timeoutMs + " ms");
            sleep(20);
        }
    }

    /** A copy of the last frame the emulator painted (240x320), or null before the first one. */
    public static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null)
            return null;
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
        return copy;
    }

    /** Writes the screen to target/screens/name.png, for looking at. */
    public static void saveScreen(String name) throws Exception {
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(screen(), "png", f);
    }

    /** Waits until the game's current state is the given one and its fade has ended. */
    public static void waitState(int state) {
        waitUntil(10000, () -> GameUtils.currentState == state && GameUtils.nextState < 0 && GameUtils.transitionStep <= 0);
        sleep(200);
    }

    /** Test set-up only: switches the game to a state the way a finished screen does, and waits for it. */
    public static void goTo(int state) {
        GameUtils.nextState = state;
        waitState(state);
    }
}
