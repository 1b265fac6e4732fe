/*
 * Drives the game's scenes one frame at a time through the Game helper and checks the flow between
 * them. Covered are the stage select's loading bar, dialogs that block walking, segment stops,
 * carrying health and ammo from round 0 into round 1, boss and hero deaths, and the timed train
 * and roadster hazards. The tests share static state in Config, Input and SceneManager.current,
 * which Game.open resets before each run. They read scene.phase as 0 while loading and 1 in play,
 * 2 between rounds, 3 after the boss dies and 4 after the hero dies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest {

    @Test
    public void stageSelectStartsTheChosenStageBehindAGrowingLoadingBar() {
        // Cursor on stage 0, three stages unlocked.
        Game.open(0, 3);
        // DOWN is held for four frames, but the check on stageIndex below expects a single step,
        // from 0 to 1.
        Input.press(Input.DOWN);
        for (int i = 0; i < 4; i++) {
            Game.frame();
        }
        Input.release(Input.DOWN);
        // Game.press releases the key before its one frame runs, so the GameScene is current once
        // it returns.
        Game.press(Input.FIRE);
        GameScene scene = (GameScene) SceneManager.current;
        assertEquals(1, Config.stageIndex);
        int last = -1;
        while (scene.phase == 0) {
            // The bar starts at x 14, row 77, and is timer * 4100 / 4096 pixels wide.
            int width = (100 * scene.timer) * 41 >> 12;
            // Only widths from 1 to 98 are checked, which keeps both probed pixels on the bar;
            // timer 50 gives 5000 * 41 >> 12 = 50, so (63, 77) must be white and (65, 77) black.
            if (width > 0 && width < 99) {
                assertEquals(0xFFFFFF, Game.pixel(14 + width - 1, 77));
                assertEquals(0, Game.pixel(14 + width + 1, 77));
                // Each checked frame must show a wider bar than the last, so a frame whose width
                // stays the same fails.
                assertTrue(width > last);
                last = width;
            }
            Game.frame();
        }
        // The loop stops once phase leaves 0, and by then the bar must have reached at least 90
        // pixels.
        assertTrue(last >= 90);
        assertTrue(Game.until(() -> scene.phase == 1, 2000));
        Game.frame();
        assertTrue("the round's dialog opens", Config.introOpen);
    }

    @Test
    public void roundDialogAndPauseDialogCloseOnAKeyAndPlayGoesOn() {
        // Game.start has already closed the round's dialog with ANY_KEY.
        GameScene scene = Game.start(0, 1);
        assertFalse(Config.introOpen || Config.dialogOpen);
        Game.press(Input.PAUSE);
        assertTrue(Config.dialogOpen);
        int x = scene.player.posX;
        Input.press(Input.RIGHT);
        Game.frame();
        assertEquals("no walking under a dialog", x, scene.player.posX);
        // Only ANY_KEY is released here, so RIGHT is still held for the next frame and the hero
        // walks.
        Game.press(Game.ANY_KEY);
        assertFalse(Config.dialogOpen);
        Game.frame();
        Input.release(Input.RIGHT);
        assertTrue(scene.player.posX > x);
    }

    @Test
    public void clearingTheLastEnemyOfASegmentAdvancesTheStopAndPassingItLoadsTheNext() {
        GameScene scene = Game.alone(0);
        // The enemy stands 20 pixels in front of the hero, and zero health plus state 2 kill it,
        // which clears the segment.
        Character enemy = Game.enemy(scene, null, 0, 20);
        enemy.health = 0;
        enemy.setState((byte) 2);
        assertTrue(Game.until(() -> scene.waitingForPlayer, 8000));
        assertEquals(1, scene.stage.stopIndex);
        // Once the stop advances, the scroll limit becomes 448.
        assertEquals(448, scene.stage.maxScroll);
        // Standing at x 300, past the first stop at 256, ends the wait on the next frame and loads
        // segment 1's wave.
        scene.player.posX = 300;
        Game.frame();
        assertFalse(scene.waitingForPlayer);
        boolean wave = false;
        for (int i = 0; i < 20; i++) {
            wave |= scene.sprites[i] instanceof Character && scene.sprites[i].posX > 256;
        }
        assertTrue("segment 1's wave is in the table", wave);
    }

    @Test
    public void roundZeroEndsOnlyAfterItsEventAndTheNextRoundKeepsHealth() {
        GameScene scene = Game.alone(0);
        // With levelEnding set, stepping past maxX ends the round.
        scene.levelEnding = true;
        scene.player.health = 700;
        // One frame after weapon 1 drops at the hero's feet, he holds it; ammo 500 is then the
        // value to compare after the round change.
        scene.dropWeapon(1, scene.player.posX, scene.player.posY);
        Game.frame();
        scene.player.ammo = 500;
        scene.player.posX = scene.stage.maxX + 1;
        Game.frame();
        assertTrue(Config.stage0EventShown);
        // Stage 0's event dialog opens before the round ends, with phase still 1.
        assertTrue(Config.dialogOpen);
        assertEquals(1, scene.phase);
        Game.press(Game.ANY_KEY);
        Game.frame();
        assertEquals(2, scene.phase);
        assertTrue(Game.until(() -> scene.phase == 1, 2000));
        assertEquals(1, Config.round);
        assertEquals(700, scene.player.health);
        assertEquals(500, scene.player.ammo);
        assertTrue(Game.until(() -> Config.introOpen, 1000));
        Game.press(Game.ANY_KEY);
        Character enemy = Game.enemy(scene, null, 0, 20);
        scene.player.face(false);
        Game.press(Input.FIRE);
        // Firing at the enemy must bring ammo from 500 down to 400 within a second.
        assertTrue("his hits still use the weapon", Game.until(() -> scene.player.ammo == 400, 1000));
        // Round 1 places the hero at x 40.
        assertEquals(40, scene.player.posX);
    }

    @Test
    public void theBossDeathWinsTheStageAndAKeyUnlocksTheNext() {
        GameScene scene = Game.alone(0);
        Config.unlockedStages = 1;
        // Type 4 on the jokerSprites sheet is this test's boss.
        Character boss = Game.enemy(scene, scene.jokerSprites, 4, 20);
        boss.health = 0;
        boss.setState((byte) 2);
        assertTrue(Game.until(() -> scene.phase == 3, 12000));
        Game.press(Game.ANY_KEY);
        assertEquals(2, Config.unlockedStages);
        assertTrue(SceneManager.current instanceof StageSelect);
    }

    @Test
    public void theHerosDeathShowsTheFailScreenAndAKeyReturns() {
        GameScene scene = Game.alone(2);
        scene.player.damage(2000);
        assertTrue(Game.until(() -> scene.phase == 4, 5000));
        Game.press(Game.ANY_KEY);
        assertTrue(SceneManager.current instanceof StageSelect);
        // Losing keeps unlockedStages at the 3 that Game.alone set.
        assertEquals(3, Config.unlockedStages);
    }

    @Test
    public void theTrainComesStandsAndLeaves() {
        GameScene scene = Game.alone(0);
        // Moving the last event 7000 ms into the past makes the train start on the next frame.
        scene.lastEventTime -= 7000;
        Game.frame();
        assertTrue(scene.hazardRunning);
        assertTrue(Game.until(() -> scene.hazardPhase == 1, 3000));
        assertEquals(1, scene.trainAnimator.animation);
        // Moving the hazard start 3000 ms back switches the train to animation 2 on the next
        // frame.
        scene.hazardStartTime -= 3000;
        Game.frame();
        assertEquals(2, scene.trainAnimator.animation);
        assertTrue(Game.until(() -> !scene.hazardRunning, 3000));
    }

    @Test
    public void aClearedWaveBesideTheBossBringsRoadstersAfterFiveSeconds() {
        GameScene scene = Game.alone(1);
        scene.hazardActive = true;
        // The roadster timer is set to 4000 ms ago, which one frame leaves at a single kind-0
        // sprite; another 1000 ms back, five seconds in all, must bring at least five.
        scene.lastRoadsterTime = Sys.now() - 4000;
        Game.frame();
        assertEquals(1, count(scene));
        scene.lastRoadsterTime -= 1000;
        Game.frame();
        assertTrue(count(scene) >= 5);
    }

    /**
     * Counts the non-null sprites of kind 0 in the table's 20 slots.
     */
    private static int count(GameScene scene) {
        int n = 0;
        for (int i = 0; i < 20; i++) {
            n += scene.sprites[i] != null && scene.sprites[i].kind == 0 ? 1 : 0;
        }
        return n;
    }
}
