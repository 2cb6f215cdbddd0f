/*
 * Runs the start-up in real time and checks its sequence of canvas states and the effect of JAD
 * properties. The first test paints frames through the timed screens with stay, picks the second
 * of two languages and compares one of its strings with the French text file, answers the sound
 * question with #, and follows the states to the menu. The second test gives one language, a
 * 176x208 screen and soft key codes -101 and -102, jumps to states 12 and 5 by setting
 * MainCanvas.state, and uses those codes in place of the defaults.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class StartupTest extends TableTestBase {
    @Test
    public void theStartUpRunsLogoSplashLanguageSoundAndTitleInRealTime() throws Exception {
        MidletHost.start(new String[][] { { "HO-LangList", "en-GB,fr-FR" } });
        canvas = MainCanvas.instance;
        MidletHost.frames(1);
        assertEquals(0, MainCanvas.state);
        // Because stay paints every 50 ms, a screen held for about two seconds measures at least
        // 1950 ms.
        assertTrue(stay(0) >= 1950L);
        assertEquals(2, MainCanvas.state);
        assertTrue(stay(2) >= 1950L);
        assertEquals(12, MainCanvas.state);
        MidletHost.frames(1);
        assertEquals(1, MainCanvas.state);
        // Down twice wraps back to the first of the two languages; up wraps to the last.
        key(6);
        key(6);
        assertEquals(0, canvas.selectedIndex);
        key(1);
        assertEquals(1, canvas.selectedIndex);
        key(8);
        assertEquals(13, MainCanvas.state);
        // Index 1 is fr-FR in the HO-LangList order, so id 162 must match the French file.
        assertEquals(french(162), MainCanvas.getString(162));
        // The right soft key answers no, over a saved yes.
        PlayerProfile.getInstance().soundEnabled = true;
        PlayerProfile.getInstance().save();
        MidletHost.press(35);
        PlayerProfile saved = new PlayerProfile();
        saved.load();
        assertFalse(saved.soundEnabled);
        assertEquals(3, MainCanvas.state);
        MidletHost.frames(1);
        assertEquals(4, MainCanvas.state);
        // State 4 is held for about three seconds.
        assertTrue(stay(4) >= 2950L);
        until(() -> MainCanvas.state == 6);
        assertEquals(0, canvas.gameTable.state);
    }

    @Test
    public void jadPropertiesSetTheOnlyLanguageTheScreenSizeAndTheSoftKeys() throws Exception {
        MidletHost.start(new String[][] { { "HO-LangList", "fr-FR" }, { "HO-WIDTH", "176" },
                { "HO-HEIGHT", "208" }, { "HO-LSK", "-101" }, { "HO-RSK", "-102" } });
        canvas = MainCanvas.instance;
        assertEquals(176, MainCanvas.screenWidth);
        assertEquals(208, MainCanvas.screenHeight);
        // 88 is half of the 176-pixel width.
        assertEquals(88, MainCanvas.centerX);
        // Setting state 12 directly skips the timed screens; with only one language listed, a
        // single frame moves on to state 13 with no choice.
        MainCanvas.state = 12;
        MidletHost.frames(1);
        assertEquals(13, MainCanvas.state);
        assertEquals(1, MainCanvas.babbleLanguage);
        PlayerProfile.getInstance().soundEnabled = true;
        MidletHost.press(-102);
        assertFalse(PlayerProfile.getInstance().soundEnabled);
        assertEquals(3, MainCanvas.state);
        TableScreen.loadAssets();
        MainCanvas.state = 5;
        until(() -> MainCanvas.state == 6);
        for (int i = 0; i < 3; i++) {
            key(6);
        }
        MidletHost.press(-101);   // selects HELP
        assertEquals(10, canvas.gameTable.state);
        MidletHost.press(-102);   // back
        assertEquals(0, canvas.gameTable.state);
    }

    /** Frames every 50 ms while the canvas stays in this state; returns how long it stayed. */
    static long stay(int state) throws Exception {
        long start = System.currentTimeMillis();
        while (MainCanvas.state == state) {
            // The 6-second bound fails the test instead of letting a state that never ends hang
            // it.
            assertTrue(System.currentTimeMillis() - start < 6000L);
            MidletHost.frames(1);
            Thread.sleep(50);
        }
        return System.currentTimeMillis() - start;
    }

    /** The text of this id in src/main/babble/fr-FR.txt ("id<TAB>text" lines). */
    static String french(int id) throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        for (String line : Files.readAllLines(Paths.get("src/main/babble/fr-FR.txt"), StandardCharsets.UTF_8)) {
            // Matching the id together with its tab keeps id 16 from matching a line for 162.
            if (line.startsWith(id + "\t")) {
                return line.substring(line.indexOf('\t') + 1);
            }
        }
        throw new AssertionError("no string " + id);
    }
}
