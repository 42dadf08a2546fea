/*
 * Three independent checks of resource code. A language set and written with writeLocale is
 * current again after readLocale and load. An image bundle reports sprite frame sizes, and null
 * for unknown sprites or a missing file. A HighScores table survives save and load through data
 * streams. Only the bundle test starts the emulator through GameHost.start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ResourcesTest
{
    @Test
    public void theSavedLanguageIsTheOneLoadMakesCurrent() throws Exception
    {
        Strings.load("/ml.bin");
        assertTrue(Strings.languageCount >= 2);
        String first = Strings.text(7);
        // Language 1 must give a different string 7 than language 0, or the round trip below would
        // prove nothing.
        Strings.setLanguage(1);
        String code = Strings.localeCode(), second = Strings.text(7);
        assertTrue(!first.equals(second));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Strings.writeLocale(new DataOutputStream(bytes));
        // Switching back to language 0 before reading shows that readLocale plus load, not
        // leftover state, restores language 1.
        Strings.setLanguage(0);
        Strings.readLocale(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Strings.load("/ml.bin");
        assertEquals(code, Strings.localeCode());
        assertEquals(second, Strings.text(7));
    }

    @Test
    public void aBundleKnowsItsFramesBeforeThePixelsLoad() throws Exception
    {
        GameHost.start();
        ImageBundle balls = new ImageBundle("/balls.is", false, false, false);
        Bitmap red = balls.getSprite("ball-red");
        assertEquals(8, red.frameCount);
        assertEquals(16, red.frameWidth(0));
        assertEquals(16, red.frameHeight(0));
        // Frames need not share one size: frame 7 is 7 pixels wide, and frame 3 is 11 pixels high.
        assertEquals(7, red.frameWidth(7));
        assertEquals(11, red.frameHeight(3));
        assertNull(balls.getSprite("ball-purple"));
        // A missing bundle file gives a null sprite instead of an exception.
        assertNull(new ImageBundle("/missing.is", false, true, false).getSprite("ball-red"));
        // Without a glyph bitmap the font measures with the system font.
        Font font = new Font(new ImageBundle("/smallfont.is", false, true, true), "smallfont");
        int one = font.stringWidth("W");
        // The measured sizes must exceed the padding, and four glyphs must measure wider than one.
        assertTrue(one > font.paddingX && font.stringWidth("WWWW") > one && font.height() > font.paddingY);
    }

    @Test
    public void highScoresSurviveSaveAndLoad() throws Exception
    {
        HighScores scores = new HighScores(3);
        scores.setDefaults(2, new String[] {"A", "B", "C", "D", "E"}, new int[][] {{60000, 50000, 40000, 30000, 20000}, {5, 4, 3, 2, 1}});
        int slot = scores.lowestEntry(2);
        scores.setScore(2, slot, 777);
        scores.setName(2, slot, "ZED");
        assertTrue(HighScores.changed);
        // After 777 is placed in the lowest slot, lowestEntry(2) reports slot 1.
        assertEquals(1, scores.lowestEntry(2));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        scores.save(new DataOutputStream(bytes));
        HighScores loaded = new HighScores(3);
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Every name and score in all three tables of five must match after loading.
        for (int t = 0; t < 3; t++)
            for (int i = 0; i < 5; i++)
            {
                assertEquals(scores.score(t, i), loaded.score(t, i));
                assertEquals(scores.playerName(t, i), loaded.playerName(t, i));
            }
        assertEquals(777, loaded.score(2, slot));
        assertEquals("ZED", loaded.playerName(2, slot));
        // Table 0's threshold after loading is 20000, the last value of the first defaults row.
        assertEquals(20000, loaded.getThreshold(0));
    }
}
