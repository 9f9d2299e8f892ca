/*
 * Tests of the dive. The first test plays a whole level from the map with key presses through the
 * emulator. The others build a Dive directly with dive(), then move its creatures with place()
 * before each shot. Private fields such as fish, film, finderX and lastValue are read by
 * reflection through Emulator.get, so renaming them breaks these tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The dive: played from the map as a player does, then its rules on class Dive itself.
 */
public class DiveTest {
    private static Dive dive(int level, int kind) throws Exception {
        Emulator.start();
        Dive dive = new Dive();
        dive.setUp(level, kind);
        // setUp comes first, then load for steps 2 to 5 in order, so every test starts from a Dive
        // that has run all of them.
        for(int step = 2; step < 6; step++)
            dive.load(step);
        return dive;
    }

    private static Creature[] fish(Dive dive) throws Exception {
        return (Creature[])Emulator.get(dive, "fish");
    }

    // puts creature n at (dx, dy) from the viewfinder's centre, held still, and the others far off
    private static void place(Dive dive, int n, int dx, int dy) throws Exception {
        Creature[] fish = fish(dive);
        // finderX and finderY are shifted right by 8 before dx and dy are added, so the offsets
        // are in the units place() takes.
        for(int k = 0; k < fish.length; k++)
            fish[k].place(k == n ? ((Integer)Emulator.get(dive, "finderX") >> 8) + dx : 0,
                k == n ? ((Integer)Emulator.get(dive, "finderY") >> 8) + dy : 0, 0, 0, 0);
    }

    // one shot, then the flash's wait
    private static int shoot(Dive dive) throws Exception {
        dive.press(5);
        dive.release(5);
        // run(1) lets the dive take the press before run(400) lets the wait pass; lastValue then
        // holds this shot's value.
        dive.run(1);
        dive.run(400);
        return (Integer)Emulator.get(dive, "lastValue");
    }

    @Test
    public void levelOneFromTheMapIsDivenScoredAndUnlocksLevelTwo() throws Exception {
        WaterWorld game = Emulator.map();
        Emulator.key('5');
        Emulator.waitState(11);
        // The loop is bounded, so a state that never changes fails in waitState instead of
        // hanging.
        for(int n = 0; n < 10 && Emulator.state() == 11; n++)
            Emulator.key('5');
        Emulator.waitState(3);
        Dive dive = (Dive)Emulator.get(game, "dive");
        int x = (Integer)Emulator.get(dive, "finderX");
        // The key is held for 300 ms through the canvas, because Emulator.key releases it at once.
        GameMIDlet.canvas.keyPressed('6');
        Thread.sleep(300);
        GameMIDlet.canvas.keyReleased('6');
        assertTrue("the viewfinder moves right", (Integer)Emulator.get(dive, "finderX") > x);
        Creature[] fish = fish(dive);
        assertEquals("the rare creature of level 1 swims", 18, fish[fish.length - 1].type);
        place(dive, fish.length - 1, 0, 0);
        Emulator.key('5');
        Emulator.waitState(17);
        // One shot leaves 7; in theDiveEndsWhenAirOrFilmRunsOut, eight shots leave 0.
        assertEquals(7, Emulator.get(dive, "film"));
        Emulator.key('5');
        Emulator.waitState(3);
        for(int n = 0; n < 40 && Emulator.state() == 3; n++)
            Emulator.key('5');
        Emulator.waitState(12);
        assertEquals(1, game.result[0][1]);
        assertNotNull("the best photo of the dive", game.result[1]);
        for(int n = 0; n < 40 && Emulator.state() != 7 && Emulator.state() != 9; n++)
            Emulator.key('5');
        assertEquals(2, Emulator.get(game, "maxLevel"));
        assertTrue("the rare creature's medal", ((Integer)Emulator.get(game, "medals") & 1 << 18) != 0);
        // assertEquals compares two arrays with equals, which for arrays is identity, so
        // savedPhoto must be the very array in result[1].
        assertEquals(game.result[1], Emulator.get(game, "savedPhoto"));
    }

    @Test
    public void aPhotoHoldsTheCreaturesInItsFrameWorthMoreWhenCentred() throws Exception {
        Dive dive = dive(1, 2);
        int type = fish(dive)[0].type;
        place(dive, 0, 0, 0);
        int centred = shoot(dive);
        place(dive, 0, 60, 40);
        int edge = shoot(dive);
        place(dive, 0, 90, 0);
        int outside = shoot(dive);
        assertTrue(centred > edge);
        assertTrue(edge > 0);
        assertEquals("a creature whose centre is outside counts nothing", 0, outside);
        // The centred shot scored highest of the three, so it is the best photo that result()
        // keeps.
        int[] best = dive.result()[1];
        assertEquals(centred, best[8]);
        assertEquals(1, best[0]);
        assertEquals(type, best[11]);
        assertEquals(1 << type, dive.result()[0][2]);
    }

    @Test
    public void theLevelPassesOnceTheScoreReachesItsGoal() throws Exception {
        Dive dive = dive(1, 0);
        assertEquals(0, dive.result()[0][1]);
        place(dive, 2, 0, 0);
        int common = shoot(dive);
        // One common creature scores between 1 and 49, short of the 50 this test treats as level
        // 1's goal.
        assertTrue(common > 0 && common < 50);
        assertEquals("below the goal of level 1", 0, dive.result()[0][1]);
        place(dive, fish(dive).length - 1, 0, 0);
        shoot(dive);
        int[] result = dive.result()[0];
        assertTrue(result[0] >= 50);
        assertEquals(1, result[1]);
        // Each creature photographed sets the bit of its type, so both the common one and the rare
        // type 18 show.
        assertEquals("the rare creature's bit is the level's medal", 1 << 18 | 1 << fish(dive)[2].type, result[2]);
    }

    @Test
    public void theRegionsSpeciesSwimAndTheRareOneOnlyForKindsZeroAndOne() throws Exception {
        for(int kind = 0; kind < 4; kind++) {
            Creature[] fish = fish(dive(4, kind));
            int rare = 0;
            // The album check below passes when the type's decimal digits occur anywhere in that
            // string.
            for(int k = 0; k < fish.length; k++)
                if(fish[k].type == 21)
                    rare++;
                else
                    assertTrue("region 1's album table", "10 8 11 4 9 5".indexOf("" + fish[k].type) >= 0);
            assertEquals(kind < 2 ? 1 : 0, rare);
        }
    }

    @Test
    public void theDiveEndsWhenAirOrFilmRunsOut() throws Exception {
        Dive dive = dive(2, 2);
        // The air runs out once run has been given 60000 in total: 59999 leaves the dive going,
        // and one more ends it.
        dive.run(59999);
        assertFalse(dive.over);
        dive.run(1);
        assertTrue("out of air", dive.over);
        dive = dive(2, 2);
        for(int n = 0; n < 8; n++)
            shoot(dive);
        assertEquals(0, Emulator.get(dive, "film"));
        // With the film at 0, the dive is not over until run(600) more has passed.
        assertFalse("the last photo still shows", dive.over);
        dive.run(600);
        assertTrue("out of film", dive.over);
    }
}
