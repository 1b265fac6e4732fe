/*
 * Checks the game's data files through the loaders that use them. One test covers the hero and
 * weapon sheets, their frame counts and their hit boxes, normal and flipped. Another checks a
 * stage 2 map's stops, hero start and first wave. A third loads all twelve maps, three stages by
 * four rounds each, and checks enemy placement and bosses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SheetTest {

    @Test
    public void theFighterSheetsGiveEveryStateItsFramesAndBoxes() throws Exception {
        Headless.init();
        Sprite2 hero = new Sprite2(new Level("/hero.dat", Image.createImage("/hero.png")));
        assertEquals(13, hero.level.frames.length);
        for (int i = 0; i < 3; i++) {
            // a rogue's weapon plays the state number, up to 15
            assertEquals(16, new Level("/wr" + i + ".dat", null).frames.length);
        }
        // Animation 9 has two frames.
        hero.setAnimation(9);
        assertEquals(2, hero.getFrameCount());
        // Frame 0 of animation 4 has no box; frame 2 has one.
        hero.setAnimation(4);
        assertEquals(0, hero.getBoxWidth());
        hero.setFrame(2);
        assertTrue(hero.getBoxWidth() > 0 && hero.getBoxHeight() > 0);
        assertArrayEquals(new int[] { 108, 76, 18, 12 }, hero.box(100, 100, Level.ATTACK));
        hero.flipped = true;
        // Flipping mirrors the box about x 100: 2 * 100 - 108 - 18 = 74, while y, width and height
        // stay the same.
        assertArrayEquals(new int[] { 74, 76, 18, 12 }, hero.box(100, 100, Level.ATTACK));
        // Here the body box is centred on x and ends at y: 100 - 20 / 2 = 90 and 100 - 40 = 60.
        assertArrayEquals(new int[] { 90, 60, 20, 40 }, hero.box(100, 100, Level.BODY));
    }

    @Test
    public void aMapLoadsItsStopsHeroAndTheFirstSegmentsWave() {
        GameScene scene = Game.start(2, 3);
        assertArrayEquals(new int[] { 256, 448 }, scene.stage.stops);
        assertEquals(40, scene.player.posX);
        assertEquals(128, scene.player.posY);
        assertEquals(96, scene.stage.minY);
        int inTable = 0;
        for (int i = 0; i < scene.enemies.length; i++) {
            // Every enemy already in the sprite table must lie in the first segment, left of the
            // stop at 256.
            boolean first = scene.enemies[i].posX < 256;
            for (int j = 0; j < 20; j++) {
                if (scene.sprites[j] == scene.enemies[i]) {
                    assertTrue(first);
                    inTable++;
                }
            }
        }
        assertTrue(inTable >= 2);
    }

    @Test
    public void everyMapHasAWaveInEachSegmentAndItsLastRoundTheStagesBoss() {
        for (int stage = 0; stage < 3; stage++) {
            GameScene scene = Game.start(stage, 3);
            for (int round = 0; round < 4; round++) {
                // Loads each round's map, for example "/dm21.mdb" for stage 2, round 1.
                scene.stage.load(new DataInputStream(getClass().getResourceAsStream("/dm" + stage + round + ".mdb")));
                int[] wave = new int[scene.stage.stops.length + 1];
                int bosses = 0;
                for (int i = 0; i < scene.enemies.length; i++) {
                    Character enemy = scene.enemies[i];
                    // Segments are cut at 256 and 448, so x 300 falls in segment 1.
                    int segment = enemy.posX < 256 ? 0 : (enemy.posX < 448 ? 1 : 2);
                    wave[segment]++;
                    // Stage 1's boss is type 3; the other stages use type 4.
                    bosses += enemy.type == (stage == 1 ? 3 : 4) ? 1 : 0;
                    assertTrue(enemy.posY >= scene.stage.minY && enemy.posY <= scene.stage.maxY);
                }
                for (int n : wave) {
                    assertTrue(n > 0);
                }
                // Only round 3 has a boss, and exactly one.
                assertEquals(round == 3 ? 1 : 0, bosses);
            }
        }
    }
}
