/*
 * Tests of the game's frame, driven through the emulator as a player would drive it. The game
 * instance, its record stores and its settings last from one test to the next, so each test sets
 * what it relies on. maxLevel, for one, is saved and loaded back before a reset. Private fields
 * and methods are reached by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * The game's frame as a player meets it: splash, menu, map, sound, reset, back, exit.
 */
public class GameTest {
    @Test
    public void splashRunsBothPhasesAndAKeySkipsEach() throws Exception {
        WaterWorld game = Emulator.start();
        Emulator.menu();
        // runSplash's second argument is the time given. A key pressed at 1000 moves phase from 0
        // to 1 on the call at 1010.
        assertTrue(game.runSplash(10, 0));
        assertEquals(0, Emulator.get(game, "phase"));
        assertTrue(game.runSplash(10, 1000));
        game.pressed('5', 0);
        assertTrue(game.runSplash(10, 1010));
        assertEquals(1, Emulator.get(game, "phase"));
        assertTrue(game.runSplash(10, 2000));
        // The second phase still runs at 2000 and is over by 4000, when runSplash returns false
        // and phase becomes -1.
        assertFalse("the second phase ends after its time", game.runSplash(10, 4000));
        assertEquals(-1, Emulator.get(game, "phase"));
    }

    @Test
    public void playShowsTheFirstDiveHelpThenTheMapWithLevelOneOpen() throws Exception {
        WaterWorld game = Emulator.start();
        Emulator.menu();
        // A maxLevel above 1 gives the reset something to wipe;
        // resetProgressIsInertWithoutProgressAndWipesIt shows a reset does nothing without
        // progress.
        Emulator.set(game, "maxLevel", 2);
        game.saveProgress();
        game.loadProgress();
        Emulator.choose(2);
        Emulator.choose(0);
        Emulator.waitState(10);
        String[][] help = (String[][])Emulator.get(game, "pageLines");
        // The help page's first line must equal the first line of text 98 wrapped to the game's
        // textW.
        assertEquals("the first-dive help", TextUtil.wrap(Resources.text(98), (Integer)Emulator.get(game, "textW"), WaterWorld.font)[0], help[0][0]);
        for(int n = 0; n < 20 && Emulator.state() == 10; n++)
            Emulator.key('5');
        Emulator.waitState(2);
        assertEquals(1, Emulator.get(game, "maxLevel"));
        assertEquals("the pointer starts on level 1", 1, Emulator.get(game, "cursor"));
        Emulator.key('8');
        Emulator.key('5');
        assertEquals("level 2 is locked", 2, Emulator.state());
    }

    @Test
    public void soundOffStopsTheMusicAndSoundOnStartsIt() throws Exception {
        Emulator.start();
        Emulator.menu();
        // Setting 3 is 0 while music is on, so this turns the music on if it is off, and the next
        // choice starts from on.
        if(Store.setting(3) == 1)
            Emulator.choose(1);
        Emulator.choose(1);
        assertEquals(1, Store.setting(3));
        assertEquals(0, Emulator.get(GameMIDlet.music, "playing"));
        Emulator.choose(1);
        assertEquals(0, Store.setting(3));
        // playing holds the id passed to Music.play, and stop() sets it to 0, so these reads tell
        // whether a tune is playing.
        assertEquals(0x80000068, Emulator.get(GameMIDlet.music, "playing"));
    }

    @Test
    public void resetProgressIsInertWithoutProgressAndWipesIt() throws Exception {
        WaterWorld game = Emulator.map();
        Emulator.menu();
        Emulator.choose(2);
        // map() leaves maxLevel at 1, the case with no progress.
        assertTrue("reset does nothing without progress", GameMIDlet.menu.open);
        Emulator.set(game, "maxLevel", 4);
        game.saveProgress();
        game.loadProgress();
        Emulator.choose(2);
        Thread.sleep(300);
        assertTrue("the menu opens again", GameMIDlet.menu.open);
        assertEquals(1, Emulator.get(game, "maxLevel"));
        Emulator.set(game, "maxLevel", 7);
        // maxLevel is changed only in memory, so reading back 1 shows that the wipe reached the
        // store.
        game.loadProgress();
        assertEquals("the wiped progress was saved", 1, Emulator.get(game, "maxLevel"));
    }

    @Test
    public void backMidGameOpensTheMenuAndPlayGoesBack() throws Exception {
        Emulator.map();
        Emulator.key(-7);
        Thread.sleep(200);
        assertTrue(GameMIDlet.menu.open);
        // Setting 7 reads 1 here, marking a game under way.
        assertEquals(1, Store.setting(7));
        Emulator.choose(0);
        Thread.sleep(300);
        assertEquals("back at the map, not the help text", 2, Emulator.state());
    }

    @Test
    public void noInTheYesNoQuestionGoesOnWithoutOpeningTheMenu() throws Exception {
        WaterWorld game = Emulator.map();
        Emulator.set(game, "result", new int[][] {{0, 0, 0}, null});
        Method changeState = WaterWorld.class.getDeclaredMethod("changeState", int.class);
        changeState.setAccessible(true);
        // changeState is private, so it is called by reflection; result was given a value before
        // state 18 is entered.
        changeState.invoke(game, 18);
        Emulator.waitState(18);
        game.command((Command)Emulator.get(game, "cmdNo"));
        Emulator.waitState(13);
        assertFalse(GameMIDlet.menu.open);
    }

    @Test
    public void exitSavesAndProgressSurvivesARestart() throws Exception {
        WaterWorld game = Emulator.start();
        Emulator.menu();
        Emulator.set(game, "maxLevel", 5);
        // These values are set only in memory, so finding them after the restart shows that
        // exiting saved them.
        Emulator.set(game, "medals", 6);
        Emulator.choose(3);
        Thread.sleep(300);
        assertFalse("the loop ended", (Boolean)Emulator.get(GameMIDlet.class, game, "running"));
        // start() makes a new instance because running is now false.
        WaterWorld again = Emulator.start();
        assertTrue(again != game);
        assertEquals(5, Emulator.get(again, "maxLevel"));
        assertEquals(6, Emulator.get(again, "medals"));
    }
}
