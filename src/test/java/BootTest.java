import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BootTest extends Emulator {
    @Test
    public void bootShowsTheSplashThenTheContinuePrompt() {
        assertSame(Application.instance.canvas, current());
        assertEquals("0000", Application.smsChannel); // from target/Game.jad
        // The splash (state 0) moves on by itself after a few frames.
        waitUntil(10000, () -> GameUtils.currentState != 0);
        waitState(2); // the continue prompt
        assertEquals("是", GameUtils.softKeyCommands[0].getLabel());
        assertEquals("否", GameUtils.softKeyCommands[1].getLabel());
        assertFalse(Config.adjusted); // ADJUSTMENTS_0 entry 1: levels stay locked
        waitUntil(2000, () -> screen() != null);
        assertEquals(240, screen().getWidth());
        assertEquals(320, screen().getHeight());
    }
}
