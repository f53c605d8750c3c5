/*
 * Drives the main menu. Up and down wrap around the seven rows, digits jump to a row, and picking
 * Level or Sound cycles its label.
 */
package Pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameHarness {

    @Test
    public void upAndDownWrapDigitsSelectAndLevelAndSoundChange() throws Exception {
        skipSplash();
        // Seven rows are shown with Continue hidden, so up from row 0 wraps to 6.
        keys(MENU_UP);
        assertEquals(6, get("selectedIndex"));
        keys(MENU_DOWN);
        assertEquals(0, get("selectedIndex"));
        // With Continue hidden, row 0 is item 1 and digit 0 selects nothing
        keys('3');
        assertEquals(2, get("selectedIndex"));
        keys('0');
        assertEquals(2, get("selectedIndex"));

        String[] levels = {"Easy", "Medium", "Hard", "Master", "Beginner"};
        // The level starts at Beginner, so four picks step through Easy to Master and the fifth
        // wraps back.
        for (String level : levels) {
            choose(4);
            assertEquals("Level:" + level, menu()[3]);
        }
        assertTrue(Game.soundEnabled);
        choose(5);
        assertFalse(Game.soundEnabled);
        assertEquals("Sound:Off", menu()[4]);
        choose(5);
        assertEquals("Sound:On", menu()[4]);
    }
}
