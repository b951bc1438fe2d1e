import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BootTest extends Emulator {
    @Test
    public void showsTheCanvasAndLeavesTheSplash() {
        assertSame(Application.instance.canvas, current());
        assertEquals("0000", Application.smsChannel); // from target/Game.jad
        // The splash (state 0) moves on by itself after a few frames.
        waitUntil(10000, () -> GameUtils.currentState != 0);
        waitUntil(2000, () -> screen() != null);
        assertEquals(240, screen().getWidth());
        assertEquals(320, screen().getHeight());
    }
}
