/*
 * Plays fights on a scene from Game.alone: keys go in through Input, Game.frame runs one frame,
 * and Game.until runs frames until its condition holds or its limit passes; the tests then check
 * health, positions, states and score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FighterTest {

    @Test
    public void theHerosHitHurtsAnEnemyInReachAndItsDeathScores() {
        GameScene scene = Game.alone(0);
        Character enemy = Game.enemy(scene, null, 0, 20);
        enemy.points = 300;
        // Backdated so that a recent stateStartTime can only come from the hit.
        enemy.stateStartTime -= 500;
        scene.player.face(false);
        Game.press(Input.FIRE);
        assertTrue(Game.until(() -> enemy.health < 100, 1000));
        // Without a weapon a hit takes 25, so 100 drops to 75.
        assertEquals(75, enemy.health);
        assertTrue("the hit restarts the hurt state", enemy.state == 2 && Sys.now() - enemy.stateStartTime < 400);
        // Points are only added when a hit takes health to zero or below.
        assertEquals(0, scene.scoreValue);
        assertTrue(Game.until(() -> scene.player.action == 0, 1000));
        // The next hit of 25 takes 20 below zero and adds the 300 points once.
        enemy.health = 20;
        Game.press(Input.FIRE);
        assertTrue(Game.until(() -> enemy.health <= 0, 1000));
        assertEquals(300, scene.scoreValue);
    }

    @Test
    public void aBlockingFatTakesNoDamage() {
        GameScene scene = Game.alone(0);
        Character fat = Game.enemy(scene, scene.fatSprites, 1, 20);
        fat.setState((byte) 3);
        assertTrue(fat.tryBlock());
        scene.player.face(false);
        Game.press(Input.FIRE);
        assertTrue(Game.until(() -> scene.player.action == 0, 2000));
        // A blocked hit shows one spark and skips the damage, so the fat keeps all 300.
        assertEquals(300, fat.health);
    }

    @Test
    public void theHeroWalksOnKeysButStaysInsideTheScrollWindowAndBand() {
        GameScene scene = Game.alone(0);
        Pickup hero = scene.player;
        int x = hero.posX;
        Input.press(Input.RIGHT);
        Game.frame();
        Input.release(Input.RIGHT);
        // One frame of RIGHT steps 4 pixels.
        assertEquals(x + 4, hero.posX);
        Input.press(Input.LEFT | Input.DOWN);
        // 40 frames would move 160 left and 120 down, more than the bounds allow, so both axes end
        // at their limit.
        for (int i = 0; i < 40; i++) {
            Game.frame();
        }
        Input.release(Input.LEFT | Input.DOWN);
        assertEquals(0, hero.posX);
        // The scene refuses a whole 3-pixel step past maxY instead of cutting it short, so the
        // hero stops up to 2 short of it.
        assertTrue(hero.posY <= scene.stage.maxY && hero.posY > scene.stage.maxY - 3);
    }

    @Test
    public void anEnemyWanderingNearTheWindowsEndStepsToTheHerosLeftInsideTheWindow() {
        GameScene scene = Game.alone(0);
        Pickup hero = scene.player;
        hero.posX = 60;
        Character joker = Game.enemy(scene, scene.jokerSprites, 4, scene.stage.maxScroll - 10 - 60);
        joker.setState((byte) 6);
        assertTrue(Game.until(() -> joker.state == 7, 2000));
        assertTrue(Game.until(() -> joker.state != 7, 4000));
        assertTrue(joker.posX < hero.posX && joker.posX >= scene.stage.minScroll);
    }

    @Test
    public void anEnemyWhoseApproachAndRetreatColumnsAreBothOutsideAShortWindowStandsInsideIt() {
        GameScene scene = Game.alone(0);
        scene.player.posX = 20;
        scene.stage.stops[0] = 40; // a 40 px segment: a reach of 36 puts both columns past its edges
        Character rogue = Game.enemy(scene, null, 0, 19);
        rogue.setTactic((byte) 2);
        rogue.posY -= 15;
        rogue.stateStartTime -= 800;
        assertFalse(Game.until(() -> rogue.posX < 0 || rogue.posX > 40, 2000));
    }

    @Test
    public void aShotFliesHurtsTheHeroOnContactAndIsThenRemoved() {
        GameScene scene = Game.alone(0);
        Pickup hero = scene.player;
        Projectile shot = new Projectile(scene, scene.fireSprites, hero.posX + 40, hero.posY, (byte) 5, true);
        scene.addSprite(shot);
        Game.frame();
        // A kind-5 shot moves 6 a frame to the left: 40 - 6 = 34.
        assertEquals(hero.posX + 34, shot.posX);
        assertTrue(Game.until(() -> shot.isDone(), 1000));
        assertTrue(hero.health < 1000);
        assertEquals(2, hero.action);
        Game.frame();
        // After one more frame the finished shot is gone from the first 20 slots.
        for (int i = 0; i < 20; i++) {
            assertTrue(scene.sprites[i] != shot);
        }
    }

    @Test
    public void beatenRoguesDropAtMostTwoWeaponsAndTheHeroTakesOne() {
        GameScene scene = Game.alone(0);
        for (int i = 0; i < 3; i++) {
            Game.enemy(scene, null, 0, 60 + 10 * i).onDefeated();
        }
        int lying = 0;
        for (int i = 0; i < 20; i++) {
            lying += scene.sprites[i] != null && scene.sprites[i].kind == 1 ? 1 : 0;
        }
        assertEquals(2, lying);
        scene.dropWeapon(2, scene.player.posX, scene.player.posY);
        // The weapon lies at the hero's feet, inside the 12 by 8 reach, so one frame takes it with
        // full ammo.
        Game.frame();
        Pickup hero = scene.player;
        assertEquals(hero.maxAmmo, hero.ammo);
        Character enemy = Game.enemy(scene, null, 0, 20);
        hero.face(false);
        Game.press(Input.FIRE);
        assertTrue(Game.until(() -> enemy.health < 100, 1000));
        // Weapon 2 deals 60, so 100 drops to 40, and each enemy struck costs 100 ammo.
        assertEquals(40, enemy.health);
        assertEquals(hero.maxAmmo - 100, hero.ammo);
    }

    @Test
    public void theRunnerExplodesAndItsDeathWinsStageOne() {
        GameScene scene = Game.alone(1);
        Character runner = Game.enemy(scene, scene.motoSprites, 3, 20);
        scene.hazardActive = true;
        runner.health = 0;
        runner.setState((byte) 2);
        assertTrue(Game.until(() -> runner.state == 15, 1000));
        assertFalse(runner.deathEffect == null);
        assertTrue(Game.until(() -> scene.phase == 3, 5000));
        assertFalse(runner.alive);
    }
}
