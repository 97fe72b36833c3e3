/*
 * Checks that starting the host launches DOSMidlet in room 0, with a level 960 wide and exactly
 * four active sprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void theHostStartsTheGameInItsFirstRoom() {
        assertTrue(GameMidlet.instance instanceof DOSMidlet);
        assertEquals(0, DOSMidlet.roomIndex);
        assertEquals(960, DOSMidlet.levelWidth);
        int active = 0;
        for (int i = 0; i < Sprite.sprites.length; i++) {
            if (Sprite.sprites[i].active) {
                active++;
            }
        }
        assertEquals(4, active);
    }
}
