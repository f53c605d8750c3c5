package Pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameHarness {

    @Test
    public void exitAsksAndYesSavesAndEndsTheMidlet() throws Exception {
        skipSplash();
        keys(SOFT_RIGHT);
        assertEquals(11, MainCanvas.gameState);
        keys(SOFT_RIGHT);
        assertEquals(1, MainCanvas.gameState);

        choose(5);
        keys(SOFT_RIGHT, SOFT_LEFT);
        // MicroEmulator ends the MIDlet and shows its launcher in its place
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        // Five levels of a short and an int, then the sound flag
        assertEquals(0, store.getRecord(1)[30]);
    }
}
