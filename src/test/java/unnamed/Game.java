package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: runs the scenes frame by frame as Config's loop does, on an off-screen image. */
final class Game {
    /**
     * Passed to Input.press like any key, for screens that wait for any key.
     */
    static final int ANY_KEY = 1 << 20;
    static Image screen;
    static Graphics g;

    /** Opens the stage select, picks the stage with FIRE and plays until the round's dialog is closed. */
    static GameScene start(int stage, int unlocked) {
        open(stage, unlocked);
        press(Input.FIRE);
        GameScene scene = (GameScene) SceneManager.current;
        until(() -> Config.introOpen, 3000);
        press(ANY_KEY);
        return scene;
    }

    /** Opens the stage select with its cursor on the given stage. */
    static void open(int stage, int unlocked) {
        Headless.init();
        screen = Image.createImage(128, 160);
        g = screen.getGraphics();
        // These statics outlive a test in the same JVM, so every test resets them here.
        Config.dialogOpen = Config.introOpen = Config.hintsOff = false;
        Config.stage0EventShown = Config.stage1EventShown = Config.stage2EventShown = false;
        Config.unlockedStages = unlocked;
        Config.stageIndex = stage;
        Input.poll();
        // Scene 2 is the stage select, which reads stageIndex and unlockedStages set above.
        SceneManager.changeScene(2, 0);
    }

    /** The scene with nothing in its table but the hero. */
    static GameScene alone(int stage) {
        GameScene scene = start(stage, 3);
        // A fresh table drops the enemies the map put there; the hero is added back so he still
        // updates.
        scene.sprites = new Actor[20];
        scene.addSprite(scene.player);
        return scene;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare with plain RGB values like 0xFFFFFF.
        return rgb[0] & 0xFFFFFF;
    }

    static void frame() {
        SceneManager.current.handleKeys();
        SceneManager.current.update();
        // Painting comes last, so pixel() sees what this frame drew.
        SceneManager.current.paint(g);
    }

    static void press(int key) {
        Input.press(key);
        // The key is released before the frame runs, so Input must keep the press until handleKeys
        // reads it.
        Input.release(key);
        frame();
    }

    /** Runs frames until the condition holds; false when ms pass first. */
    static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // The condition is tested before the clock, so an already true condition returns true
            // without running a frame.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frame();
            try {
                // Scene timers run on wall-clock time, so the sleep lets real milliseconds pass
                // between frames.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** An enemy of the given kind, aggressive, standing in front of the hero, held still for 800 ms by a hurt state. */
    static Character enemy(GameScene scene, Level sheet, int type, int dx) {
        Character enemy = type == 0 ? scene.createEnemy((byte) 0, (byte) 0) : new Character(scene, sheet);
        enemy.reset();
        enemy.posX = scene.player.posX + dx;
        enemy.posY = scene.player.posY;
        enemy.setup((byte) type, (byte) 0);
        enemy.setState((byte) 2);
        scene.addSprite(enemy);
        return enemy;
    }
}
