/*
 * Checks the cheat key, the sound toggle, the cheat unlock items and the language choice,
 * including what is written to the record stores. record reads record 1 of a named store and
 * closes the store before returning. soundIconFrame reads the private static soundIcon button
 * through reflection. choose moves down, selects and waits for the screen that opens. The test
 * depends on the exact item order of the settings menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest
{
    /** The single record of a settings store, as the game reads it at start. */
    static DataInputStream record(String store) throws Exception
    {
        // false means the store is not created, so a missing store throws
        // RecordStoreNotFoundException.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // RMS record ids start at 1, so this is the first and only record.
        byte[] bytes = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    static int soundIconFrame() throws Exception
    {
        // soundIcon is private; get(null) works because the field is static.
        java.lang.reflect.Field f = GameMenuScreen.class.getDeclaredField("soundIcon");
        f.setAccessible(true);
        return ((ImageButton) f.get(null)).frame;
    }

    /** Moves the cursor down n items and selects, then waits for the screen that opens. */
    static void choose(int downs, Event opens)
    {
        for (int i = 0; i < downs; i++)
        {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(opens);
    }

    @Test
    public void cheatKeySoundLanguageAndUnlocks() throws Exception
    {
        GameHost.start();
        GameHost.frames(10);
        // The '9' key on the splash turns cheats on and brings up a message.
        GameHost.press('9');
        GameHost.waitForScreen(GameApp.menuScreen.messageScreen);
        assertTrue(MathUtil.cheatsEnabled);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(GameMenuScreen.mainMenu);
        // After the right soft key answers the sound question, sound is off: icon frame 1 and no
        // track (-1).
        assertFalse(GameMenuScreen.soundOn);
        assertEquals(1, soundIconFrame());
        assertEquals(-1, AudioPlayer.currentTrack);

        choose(2, GameMenuScreen.settingsMenu);
        // FIRE on the first settings item toggles sound; frame 0 and track 0 mean on, and a second
        // press turns it off again.
        GameHost.press(GameHost.FIRE);
        assertTrue(GameMenuScreen.soundOn);
        assertEquals(0, soundIconFrame());
        assertEquals(0, AudioPlayer.currentTrack);
        GameHost.press(GameHost.FIRE);
        assertEquals(1, soundIconFrame());
        assertEquals(-1, AudioPlayer.currentTrack);

        // The cheat items show (they are hidden without the cheat key) and set the unlocks.
        choose(2, GameApp.menuScreen.messageScreen);
        assertEquals(0, GameMenuScreen.unlocks[0]);
        assertTrue(GameMenuScreen.unlocksAtDefault);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.settingsMenu);
        choose(1, GameApp.menuScreen.messageScreen);
        // The second cheat item sets unlocks[0] to the number of difficulty options and unlocks[1]
        // to 2.
        assertEquals(DifficultyTable.optionValues.length, GameMenuScreen.unlocks[0]);
        assertEquals(2, GameMenuScreen.unlocks[1]);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForScreen(GameMenuScreen.settingsMenu);

        // Language: every menu text switches at once, the game's menus too, and the choice is stored.
        String english = Strings.text(7);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("the language list", new GameHost.Condition()
        {
            public boolean holds()
            {
                // The language list has one item more than there are languages.
                return BaseCanvas.currentScreen instanceof MenuList && BaseCanvas.transitionPhase == 1
                        && ((MenuList) BaseCanvas.currentScreen).items.size() == Strings.languageCount + 1;
            }
        });
        // One DOWN and FIRE picks the language whose locale code is "de".
        choose(1, GameMenuScreen.settingsMenu);
        assertEquals("de", Strings.localeCode());
        assertNotEquals(english, Strings.text(7));
        assertEquals(Strings.text(7), ((TextLabel) GameMenuScreen.startButton.content).text);
        assertEquals(Strings.text(163), ((TextLabel) GameSession.rootHeader.content).text);
        // The game's sound button shares its content object with the menu's sound button.
        assertSame(GameMenuScreen.soundButton.content, GameSession.buttonSound.content);
        assertEquals("de", record("locale").readUTF());
        DataInputStream frontEnd = record("frontEnd");
        // The frontEnd store begins with unlocks[0] written as an int.
        assertEquals(DifficultyTable.optionValues.length, frontEnd.readInt());

        // At the next start the stored locale wins over the language in use.
        Strings.setLanguage(0);
        Strings.readLocale(record("locale"));
        Strings.load("/ml.bin");
        assertEquals("de", Strings.localeCode());
    }
}
