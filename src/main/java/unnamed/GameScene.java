/*
 * Drives a play scene on a 128 by 160 pixel screen through numbered phases: 0 loads assets one
 * chunk per update while a splash is painted, 2 opens or closes black bars between rounds, 1 is
 * play, and 3 and 4 show a result image and wait for a key. update, paint and handleKeys all
 * return early outside phase 0 until the inherited loaded flag is set, and each checks
 * Config.dialogOpen and Config.introOpen, which hand keys and the top layer of the screen to
 * Layout. During play a fixed 20-slot sprite table holds the player, the enemies of the current
 * segment, kind-1 projectiles, kind-2 carts and other actors. update advances and prunes that
 * table, paint sorts it by y, and loadSegment rebuilds it when the player passes a stop. A
 * six-slot particle array, a timed train cycle on stage 0 and timed enemy waves run beside the
 * table.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameObject
{
    /**
     * Each private image backs the sprite sheet with the same stem and is loaded by loadAssets.
     * onStop clears most of them again (all but l0Image, l1Image and resultImage) and leaves the
     * Level fields set.
     */
    private Image rogueImage;
    private Image fatImage;
    private Image bitchImage;
    private Image motoImage;
    private Image jokerImage;
    private Image heroImage;
    private Image effectImage;
    private Image goImage;
    private Image itemImage;
    private Image ieImage;
    private Image bombImage;
    private Image fireImage;
    private Image bombExploreImage;
    private Image grenadeImage;
    /**
     * The l0 and l1 images and sheets are loaded only when Config.stageIndex is 0, together with
     * tb0, tb1 and fz.
     */
    private Image l0Image;
    private Image l1Image;
    public Level l0Sprites;
    public Level l1Sprites;
    private Image trainImage;
    public Image tb0Image;
    public Image tb1Image;
    public Level truckSprites;
    public Level itemSprites;
    public Image fzImage;
    public Level fzSprites;
    /**
     * The win, p, pai, street and pip images and sheets are loaded only for stage 1.
     */
    public Image win0Image;
    public Image win1Image;
    public Image p0Image;
    public Image p1Image;
    public Image p3Image;
    public Image pai3Image;
    public Image pai4Image;
    public Image p2Image;
    public Image streetImage;
    public Image pip0Image;
    public Image pip1Image;
    public Image pip2Image;
    public Level streetSprites;
    public Level p0Sprites;
    public Level p1Sprites;
    public Level p3Sprites;
    public Level p2Sprites;
    public Image huoImage;
    /**
     * The steel, pail, net, npc3x and huo resources are loaded only for stage 2.
     */
    public Image steelImage;
    public Image pailImage;
    public Image netImage;
    public Image npc31Image;
    public Image npc32Image;
    public Image npc33Image;
    public Image npc34Image;
    public Level npc31Sprites;
    public Level npc32Sprites;
    public Level npc33Sprites;
    public Level npc34Sprites;
    public Level huoSprites;
    /**
     * The shadow images are loaded in the same chunk as the effect, item and bomb sheets.
     */
    public Image shadow0Image;
    public Image shadow1Image;
    private Image coinImage;
    /**
     * num2 is a strip of ten equal-width digit glyphs read by drawNumber. num3 is a strip of
     * eleven glyphs read by drawHud.
     */
    private Image num2Image;
    private Image num3Image;
    private Image resultImage;
    public Level rogueSprites;
    public Level fatSprites;
    public Level bitchSprites;
    public Level motoSprites;
    public Level jokerSprites;
    public Level heroSprites;
    public Level effectSpriteSheet;
    public Level itemSpriteSheet;
    public Level ieSprites;
    public Level bombSprites;
    public Level fireSprites;
    public Level bombExploreSprites;
    public Level grenadeSprites;
    public Level trainSprites;
    /**
     * Built over trainSprites at the end of the stage chunk in loadAssets. updateHazardCycle
     * drives it and drawHazard paints it.
     */
    public TrainAnimator trainAnimator;
    public Pickup player;
    /**
     * Pool from which loadSegment copies enemies into the sprite table by x position.
     */
    public Character[] enemies;
    /**
     * Fixed table of 20 actor slots, where null marks a free slot. addSprite fills the first free
     * slot and update nulls finished actors. paint reorders the slots by posY on every frame, so
     * an actor's index can change from one frame to the next.
     */
    public Actor[] sprites;
    /**
     * Three entries, one per weapon index 0 to 2. loadAssets fills wImages, whSprites, wrSprites
     * and woSprites together in one loop.
     */
    public Image[] wImages;
    public Level[] whSprites;
    public Level[] wrSprites;
    public Level[] woSprites;
    /**
     * Set while the player must walk past the next stop. checkLevelEnd then calls loadSegment for
     * that stop and clears the flag.
     */
    public boolean waitingForPlayer;
    /**
     * While set, isInBounds drops the player's right scroll limit, and checkLevelEnd starts the
     * closing fade once the player passes stage.maxX.
     */
    public boolean levelEnding;
    public boolean paused;
    /**
     * Set by loadSegment when the segment holds a type-4 enemy, or a type-3 enemy on stage 1.
     * spawnRoadsters requires it, and every new round clears it.
     */
    public boolean hazardActive;
    /**
     * Timestamp in Sys.currentTime units, where zero means no wave is pending. spawnRoadsters
     * fires 5000 after a nonzero value and sets the field back to zero.
     */
    public long lastRoadsterTime;
    public TileMap stage;
    public Image stageBackground;
    /**
     * fadeY is the height of each curtain bar drawn by drawCurtain and grows in stepFade. fadeX is
     * stored beside it by setCounters.
     */
    public int fadeX;
    public int fadeY;
    public int curtainColour;
    public boolean curtainVisible;
    /**
     * initFadeSteps sets fadeMax to 80 and fadeStep to 16, so the curtain closes in five steps.
     */
    public int fadeMax;
    public int fadeStep;
    /**
     * Drawn by drawHud to the right of the coin icon.
     */
    public int scoreValue;
    /**
     * Player health and ammo stored before each new round's map is loaded. A fresh load starts
     * them at 1000 and 0.
     */
    public int savedHealth;
    public int savedAmmo;
    /**
     * Six effect slots. findFreeSlot hands out an index, and removeDoneEffects frees expired
     * entries on each update.
     */
    public Particle[] particles;
    /**
     * Train cycle timings in Sys.currentTime units: hazardOnTime is how long the train runs in
     * cycle phase 1, and hazardOffTime is the idle gap before the next cycle starts.
     */
    public int hazardOnTime;
    public int hazardOffTime;
    public long hazardStartTime;
    public long lastEventTime;
    public boolean hazardRunning;
    /**
     * Step of a running train cycle, 0 to 2. It is meaningful only while hazardRunning is set.
     */
    public int hazardPhase;
    /**
     * fadeHeight is the height of each black bar in scene phase 2 and stays between 0 and 80.
     * fadingIn tells updateLevelFade whether the bars shrink to reveal the stage or grow to hide
     * it.
     */
    public boolean fadingIn;
    public int fadeHeight;
    
    /**
     * Sets defaults only; no resources are read until enter and the phase 0 updates run. Fixed
     * sizes are chosen here: three weapon variants and six particles. sprites stays null until
     * enter.
     */
    public GameScene(final Config config, final int n) {
        super(config, n);
        this.rogueImage = null;
        this.fatImage = null;
        this.bitchImage = null;
        this.motoImage = null;
        this.jokerImage = null;
        this.heroImage = null;
        this.effectImage = null;
        this.goImage = null;
        this.itemImage = null;
        this.ieImage = null;
        this.bombImage = null;
        this.fireImage = null;
        this.bombExploreImage = null;
        this.grenadeImage = null;
        this.l0Image = null;
        this.l1Image = null;
        this.l0Sprites = null;
        this.l1Sprites = null;
        this.trainImage = null;
        this.tb0Image = null;
        this.tb1Image = null;
        this.truckSprites = null;
        this.itemSprites = null;
        this.fzImage = null;
        this.fzSprites = null;
        this.win0Image = null;
        this.win1Image = null;
        this.p0Image = null;
        this.p1Image = null;
        this.p3Image = null;
        this.pai3Image = null;
        this.pai4Image = null;
        this.p2Image = null;
        this.streetImage = null;
        this.pip0Image = null;
        this.pip1Image = null;
        this.pip2Image = null;
        this.streetSprites = null;
        this.p0Sprites = null;
        this.p1Sprites = null;
        this.p3Sprites = null;
        this.p2Sprites = null;
        this.huoImage = null;
        this.steelImage = null;
        this.pailImage = null;
        this.netImage = null;
        this.npc31Image = null;
        this.npc32Image = null;
        this.npc33Image = null;
        this.npc34Image = null;
        this.npc31Sprites = null;
        this.npc32Sprites = null;
        this.npc33Sprites = null;
        this.npc34Sprites = null;
        this.huoSprites = null;
        this.shadow0Image = null;
        this.shadow1Image = null;
        this.coinImage = null;
        this.num2Image = null;
        this.num3Image = null;
        this.resultImage = null;
        this.rogueSprites = null;
        this.fatSprites = null;
        this.bitchSprites = null;
        this.motoSprites = null;
        this.jokerSprites = null;
        this.heroSprites = null;
        this.effectSpriteSheet = null;
        this.itemSpriteSheet = null;
        this.ieSprites = null;
        this.bombSprites = null;
        this.fireSprites = null;
        this.bombExploreSprites = null;
        this.grenadeSprites = null;
        this.trainSprites = null;
        this.trainAnimator = null;
        this.player = null;
        this.enemies = null;
        this.sprites = null;
        this.wImages = new Image[3];
        this.whSprites = new Level[3];
        this.wrSprites = new Level[3];
        this.woSprites = new Level[3];
        this.waitingForPlayer = false;
        this.levelEnding = false;
        this.paused = false;
        this.hazardActive = false;
        this.lastRoadsterTime = 0L;
        this.stage = null;
        this.stageBackground = null;
        this.fadeX = 0;
        this.fadeY = 0;
        this.curtainColour = 0;
        this.curtainVisible = false;
        this.fadeMax = 0;
        this.fadeStep = 0;
        this.scoreValue = 0;
        this.savedHealth = 0;
        this.savedAmmo = 0;
        this.particles = new Particle[6];
        this.hazardOnTime = 2500;
        this.hazardOffTime = 6000;
        this.hazardStartTime = 0L;
        this.lastEventTime = 0L;
        this.hazardRunning = false;
        this.hazardPhase = 0;
        this.fadingIn = false;
        this.fadeHeight = 0;
    }
    
    @Override
    public final void enter() {
        try {
            // A startPhase of -1 or 0 means a fresh start with full loading. Any other value
            // resumes directly in that phase.
            if (this.startPhase == -1 || this.startPhase == 0) {
                this.resetCounters();
                this.initFadeSteps();
                // First sprite table. loadSegment replaces it with a rebuilt one later.
                this.sprites = new Actor[20];
                this.phase = 0;
                // paint draws this splash during phase 0 while loadAssets works through its
                // chunks.
                SceneManager.splash = new SplashScreen();
            }
            else {
                // Resuming skips loading, so update, paint and handleKeys still do nothing unless
                // loaded is already set.
                this.phase = this.startPhase;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public final void onShow() {
        Input.poll();
        // While the level intro is open, only the player's mode 1 is turned back to 0. The input
        // lock and the pause layout are skipped.
        if (Config.introOpen) {
            if (this.player.mode == 1) {
                this.player.setMode((byte)0);
            }
            return;
        }
        // On any other return to this scene input is locked. In play the pause layout also opens,
        // and that holds update back until the layout is closed.
        Config.inputLocked = true;
        if (this.phase == 1) {
            this.beginStage();
            if (this.player.mode == 1) {
                this.player.setMode((byte)0);
            }
            Config.dialogOpen = true;
        }
    }
    
    /**
     * Opens the pause layout 13 and recomputes its geometry each time. usableHeight is 160 minus
     * the line height, the 10-pixel header and 6 pixels. cellCount is that height, less twice the
     * padding, divided by the cell size. For example, lineHeight 12 and padding 4 give 132 and
     * then (132 - 8) / 12 = 10 cells.
     */
    private void beginStage() {
        Config.dialogOpen = true;
        Layout.headerHeight = 10;
        Layout.cellSize = (Layout.lineHeight = Config.lineHeight);
        Layout.usableHeight = 160 - Layout.lineHeight - Layout.headerHeight - 6;
        Layout.cellCount = (Layout.usableHeight - (Config.padding << 1)) / Layout.cellSize;
        // A line height larger than the usable area would give 0 cells, so at least one cell is
        // kept.
        if (Layout.cellCount == 0) {
            Layout.cellCount = 1;
        }
        Layout.select(13);
        if (this.player.mode == 1) {
            this.player.setMode((byte)0);
        }
    }
    
    @Override
    public final void onHide() {
        Input.poll();
    }
    
    @Override
    public final void onStop() {
        // Releases image references when the scene stops. The Level fields are not cleared, and
        // stage.tileset still refers to the background image.
        this.goImage = null;
        this.coinImage = null;
        this.num2Image = null;
        this.num3Image = null;
        this.effectImage = null;
        this.itemImage = null;
        this.ieImage = null;
        this.shadow0Image = null;
        this.shadow1Image = null;
        this.bombImage = null;
        this.fireImage = null;
        this.bombExploreImage = null;
        this.grenadeImage = null;
        for (int i = 0; i < 3; ++i) {
            this.wImages[i] = null;
        }
        this.stageBackground = null;
        this.trainImage = null;
        this.heroImage = null;
        this.rogueImage = null;
        this.fatImage = null;
        this.bitchImage = null;
        this.motoImage = null;
        this.jokerImage = null;
    }
    
    @Override
    public final void paint(final Graphics g) {
        try {
            // Outside phase 0 nothing is painted until loading has finished, so a partly built
            // stage is never drawn.
            if (this.phase != 0 && !super.loaded) {
                return;
            }
            // Clears the whole 128 by 160 screen with colour 0 before any layer is drawn.
            Renderer.fillRect(g, 0, 0, 0, 128, 160);
            if (this.phase == 1 || this.phase == 3 || this.phase == 4 || this.phase == 2) {
                this.stage.render(g);
                this.stage.drawFrontSprites(g);
                // On stage 0 the train is painted after drawFrontSprites and before
                // drawBackSprites, so it lies between those two stage layers.
                if (Config.stageIndex == 0) {
                    this.drawHazard(g);
                }
                this.stage.drawBackSprites(g);
                // The overlay for a beaten player is drawn before the actors, so the actors stay
                // above it.
                if (this.player.isBeaten()) {
                    Config.drawOverlay(g);
                }
                // Sorting by posY on every frame makes actors further down the screen paint over
                // those above them.
                sortSprites(this.sprites);
                for (int i = 0; i < this.sprites.length; ++i) {
                    if (this.sprites[i] != null) {
                        // Kind-1 projectiles are drawn through paintOverlay instead of paint.
                        if (this.sprites[i].kind == 1) {
                            ((Projectile)this.sprites[i]).paintOverlay(g);
                        }
                        else {
                            this.sprites[i].paint(g);
                        }
                    }
                }
                this.drawEffects(g);
                this.drawHint(g);
                this.drawHud(g);
                // The result screen shows in phases 3 and 4 only while no dialog is open. Anchor 3
                // (HCENTER|VCENTER) centres the image at the screen middle, and anchor 33
                // (HCENTER|BOTTOM) sets the label on the bottom edge.
                if ((this.phase == 3 || this.phase == 4) && !Config.dialogOpen) {
                    Config.drawOverlay(g);
                    g.drawImage(this.resultImage, 64, 80, 3);
                    Widgets.drawLabel(g, Widgets.formatLabel(Config.getText(24), Config.font, Config.resultLabelWidth), Config.font, 64, 160, 33, 16777215);
                }
                if (this.phase == 2) {
                    this.drawFadeBars(g);
                }
                if (this.phase == 1) {
                    Config.drawPanel(g, 1, 0, 160, 36);
                }
                if (this.curtainVisible) {
                    this.drawCurtain(g);
                }
                // The dialog layout is painted last, so it covers the HUD and every other layer.
                if (Config.dialogOpen || Config.introOpen) {
                    Config.drawOverlay(g);
                    Layout.drawLayout(g);
                }
            }
            else if (this.phase == 0) {
                // The splash gets the inherited timer, which loadAssets raises in steps up to 100.
                SceneManager.splash.paint(g, super.timer);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public final void handleKeys() {
        if (this.phase != 0 && !super.loaded) {
            return;
        }
        // While a dialog or the intro is open, keys go only to Layout.confirm.
        if (Config.dialogOpen || Config.introOpen) {
            Layout.confirm();
        }
        else if (this.phase == 1) {
            // The pause key reopens the pause layout. The player receives keys only while no
            // curtain is shown.
            if (Input.isHeld(Input.PAUSE)) {
                this.beginStage();
            }
            else if (!this.curtainVisible) {
                this.player.handleKeys();
            }
        }
        else if (this.phase == 3) {
            // Phase 3 waits for a press. With fewer than three stages unlocked, finishing the
            // latest unlocked stage unlocks the next one: unlockedStages 2 and stageIndex 1 give
            // 3, while replaying stage 0 leaves it at 2.
            if (Input.wasPressed()) {
                Input.poll();
                if (Config.unlockedStages < 3) {
                    if (Config.stageIndex == Config.unlockedStages - 1) {
                        ++Config.unlockedStages;
                    }
                    Music.stop();
                    SceneManager.changeScene(2, 5);
                }
                else if (Config.stageIndex == 2) {
                    Config.dialogOpen = true;
                    Layout.headerHeight = 10;
                    Layout.cellSize = (Layout.lineHeight = Config.lineHeight);
                    Layout.usableHeight = 160 - Layout.lineHeight - Layout.headerHeight - 6;
                    Layout.cellCount = (Layout.usableHeight - (Config.padding << 1)) / Layout.cellSize;
                    if (Layout.cellCount == 0) {
                        Layout.cellCount = 1;
                    }
                    Layout.select(26);
                }
                else {
                    SceneManager.changeScene(2, 5);
                }
            }
        }
        else if (this.phase == 4 && Input.wasPressed()) {
            // In phase 4 any press leaves with the second argument 4 instead of the 5 used after
            // phase 3.
            SceneManager.changeScene(2, 4);
        }
    }
    
    @Override
    public final void update() {
        try {
            if (this.phase != 0 && !super.loaded) {
                return;
            }
            // An open dialog freezes everything below, including the asset loading in phase 0.
            if (!Config.dialogOpen && !Config.introOpen) {
                if (this.phase == 1 || this.phase == 3 || this.phase == 4 || this.phase == 2) {
                    // In phase 1, the dialog layout 27 opens once per level. introShown stops it
                    // reopening, and it is reset on each load.
                    if (this.phase == 1 && !Config.introShown) {
                        Layout.headerHeight = 10;
                        Layout.cellSize = (Layout.lineHeight = Config.lineHeight);
                        Layout.usableHeight = 160 - Layout.lineHeight - Layout.headerHeight - 6;
                        Layout.cellCount = (Layout.usableHeight - (Config.padding << 1)) / Layout.cellSize;
                        if (Layout.cellCount == 0) {
                            Layout.cellCount = 1;
                        }
                        Layout.select(27);
                        Config.introShown = true;
                        Config.introOpen = true;
                    }
                    // super.state counts ticks of play. drawHint and drawHud read it for their
                    // blinking.
                    ++super.state;
                    // The curtain keeps growing by one fadeStep per tick while it is visible,
                    // until it reaches fadeMax.
                    if (this.curtainVisible) {
                        this.stepFade();
                    }
                    this.stage.updateSprites();
                    if (Config.stageIndex == 0) {
                        this.updateHazardCycle();
                    }
                    // Each slot is handled by kind. Kind 1 is only checked against
                    // stage.isBehindMin and is not advanced in this loop. Kind 2 is dropped when
                    // it is behind or done. Kind 3 and every other kind are dropped when done and
                    // advanced otherwise.
                    if (this.sprites != null) {
                        for (int i = 0; i < this.sprites.length; ++i) {
                            if (this.sprites[i] != null) {
                                final int kind = this.sprites[i].kind;
                                if (kind == 1) {
                                    final Projectile projectile = (Projectile)this.sprites[i];
                                    if (this.stage.isBehindMin(projectile)) {
                                        this.sprites[i] = null;
                                    }
                                }
                                else if (kind == 2) {
                                    final Truck truck = (Truck)this.sprites[i];
                                    if (this.stage.isBehindMin(truck)) {
                                        this.sprites[i] = null;
                                    }
                                    if (truck.isDone()) {
                                        this.sprites[i] = null;
                                    }
                                    if (truck != null) {
                                        truck.advance();
                                    }
                                }
                                else if (kind == 3) {
                                    if (this.sprites[i].isDone()) {
                                        this.sprites[i] = null;
                                    }
                                    else {
                                        ((Obstacle)this.sprites[i]).advance();
                                    }
                                }
                                else if (this.sprites[i].isDone()) {
                                    this.sprites[i] = null;
                                }
                                else {
                                    this.sprites[i].advance();
                                }
                            }
                        }
                    }
                    // The stage is moved toward the player after the actors have moved, so the end
                    // checks that follow see the new positions.
                    this.stage.moveToward(this.player);
                    this.removeDoneEffects();
                    this.checkLevelEnd();
                    this.spawnRoadsters();
                    // The round fade runs after spawnRoadsters, which does nothing outside phase
                    // 1.
                    if (this.phase == 2) {
                        this.updateLevelFade();
                    }
                }
                else if (this.phase == 0) {
                    // Phase 0 loads one chunk per update, and the last chunk switches the scene to
                    // phase 2.
                    this.loadAssets();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs only in phase 1. When levelEnding is set and the player has passed stage.maxX, the
     * fade-out to the next round starts. In round 0, a stage whose event has not been shown
     * schedules event 3 instead and stays in phase 1. An unknown stageIndex returns without ending.
     */
    private void checkLevelEnd() {
        if (this.phase == 1) {
            if (this.levelEnding) {
                if (this.player.posX <= this.stage.maxX) {
                    return;
                }
                // Only round 0 can be held back by a stage event. Later rounds fade out straight
                // away.
                if (Config.round == 0) {
                    switch (Config.stageIndex) {
                        case 0: {
                            if (!Config.stage0EventShown) {
                                Scheduler.schedule(this, 3);
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (!Config.stage1EventShown) {
                                Scheduler.schedule(this, 3);
                                return;
                            }
                            break;
                        }
                        case 2: {
                            if (!Config.stage2EventShown) {
                                Scheduler.schedule(this, 3);
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Starts the closing fade: with fadingIn false the bars grow from 0. levelEnding
                // is cleared so this branch runs only once.
                this.phase = 2;
                this.levelEnding = false;
                this.fadeHeight = 0;
                this.fadingIn = false;
            }
            else if (this.waitingForPlayer && this.stage.passedStop(this.player)) {
                // The stop the player just passed selects the segment to load. waitingForPlayer is
                // cleared afterwards, so the next stop has to be armed again.
                this.loadSegment(this.stage.stopIndex);
                this.waitingForPlayer = false;
            }
        }
    }
    
    /**
     * Blinks the go image while the player must move on. Ticks where state mod 10 is 0 or 1 are
     * skipped, so the image shows on 8 of every 10 ticks. Anchor 40 (RIGHT|BOTTOM) places it at x
     * 118, four tile heights above the screen bottom; tileHeight 16 gives y 96.
     */
    private void drawHint(final Graphics g) {
        if ((this.waitingForPlayer || this.levelEnding) && MathUtil.remainder(super.state, 10) != 0) {
            if (MathUtil.remainder(super.state, 10) == 1) {
                return;
            }
            final int n = 160 - (this.stage.tileHeight << 2);
            g.drawImage(this.goImage, 118, n, 40);
        }
    }
    
    /**
     * Draws the health bar at y 2, the ammo bar at y 9 with its unit counter, and the coin with
     * the score at y 16. Each bar has a frame, a background and a fill made of three one-pixel
     * rows whose middle row uses a second colour.
     */
    private void drawHud(final Graphics g) {
        try {
            int height = 0;
            g.setColor(5197647);
            g.fillRect(2, 2, 54, 7);
            // The health frame flashes on even ticks when health falls below a sixth of maxHealth.
            // With maxHealth 1000 the limit is 166.
            if (this.player.health < this.player.maxHealth / 6 && MathUtil.remainder(super.state, 2) == 0) {
                g.setColor(16777215);
            }
            else {
                g.setColor(0);
            }
            g.fillRect(3, 3, 52, 5);
            g.setColor(16252928);
            g.fillRect(4, 4, 50, 3);
            // Health is scaled to 50 pixels, so 300 of 1000 gives 15. A small positive health that
            // would round to 0 still gets one pixel, and the bar empties only at 0.
            int fillRect = this.player.health * 50 / this.player.maxHealth;
            if (this.player.health > 0 && fillRect == 0) {
                fillRect = 1;
            }
            g.setColor(14853376);
            g.fillRect(4, 4, fillRect, 1);
            g.setColor(16316416);
            g.fillRect(4, 5, fillRect, 1);
            g.setColor(14853376);
            g.fillRect(4, 6, fillRect, 1);
            g.setColor(5197647);
            g.fillRect(2, 9, 44, 7);
            // Ammo is split into units of 200: the quotient counts full units and the remainder
            // fills the bar. Ammo 450 gives quotient 2, remainder 50 and a width of 50 * 40 / 200
            // = 10.
            final int quotient = MathUtil.quotient(this.player.ammo, 200);
            final int remainder = MathUtil.remainder(this.player.ammo, 200);
            // The frame flashes on even ticks at full ammo, and it takes the highlight colour on
            // any tick where ammoDirty is set. The flag is cleared further down after one frame.
            if ((this.player.ammo == this.player.maxAmmo && MathUtil.remainder(super.state, 2) == 0) || this.player.ammoDirty) {
                g.setColor(16777215);
            }
            else {
                g.setColor(0);
            }
            g.fillRect(3, 10, 42, 5);
            g.setColor(141948);
            g.fillRect(4, 11, 40, 3);
            // A quotient of 9 shows a full bar whatever the remainder is.
            if (quotient == 9) {
                height = 40;
            }
            else {
                height = remainder * 40 / 200;
            }
            if (remainder > 0 && height == 0) {
                height = 1;
            }
            g.setColor(40929);
            g.fillRect(4, 11, height, 1);
            g.setColor(2021883);
            g.fillRect(4, 12, height, 1);
            g.setColor(40929);
            g.fillRect(4, 13, height, 1);
            if (quotient > 0) {
                final int n3;
                // num3 glyphs are a twelfth... each glyph is one eleventh of the strip width. A
                // strip 88 pixels wide gives 8-pixel glyphs. A glyph 7 pixels tall is offset by (9
                // - 7) >> 1 = 1, which centres it in the 9-pixel row starting at y 9, just right
                // of the bar at x 50.
                final int n4 = n3 = this.num3Image.getWidth() / 11;
                final int height2;
                final int n5 = height2 = this.num3Image.getHeight();
                final int n6 = 9 - n5 >> 1;
                // glyph 10 of the strip, then the leading digit of the quotient
                final int digit = Integer.toString(quotient).charAt(0) - '0';
                Renderer.drawRegion(g, this.num3Image, 10 * n4, 0, n4, height2, 50, 9 + n6, 20);
                Renderer.drawRegion(g, this.num3Image, digit * n4, 0, n4, height2, 50 + n3, 9 + n6, 20);
                Renderer.flush(g);
            }
            this.player.ammoDirty = false;
            // The coin sits top-left anchored at (2, 16). The score starts 2 pixels to its right
            // and is centred against the coin's height.
            g.drawImage(this.coinImage, 2, 16, 20);
            drawNumber(g, this.scoreValue, this.num2Image, 2 + this.coinImage.getWidth() + 2, 16 + (this.coinImage.getHeight() - this.num2Image.getHeight()) / 2, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws a non-negative int as one glyph per decimal digit from a strip of ten equal glyphs;
     * negative values draw nothing. The anchor uses the Graphics bits: 1 centres and 8
     * right-aligns horizontally, 2 centres and 32 bottom-aligns vertically. Other bits, such as
     * TOP|LEFT (20), leave x and y as given. For 250 with 6-pixel glyphs the width is 18, so
     * centring moves x left by 9.
     */
    private static void drawNumber(final Graphics g, final int n, final Image image, int n2, int n3, int n4) {
        if (n < 0) {
            return;
        }
        final String string = Integer.toString(n);
        int i = 0;
        final int n5 = image.getWidth() / 10;
        final int n6 = image.getHeight();
        final char[] charArray = string.toCharArray();
        final int length = n5 * charArray.length;
        final int n7;
        final int n8 = n7 = n6;
        if ((n4 & 0x1) != 0x0) {
            n2 -= length >> 1;
        }
        if ((n4 & 0x8) != 0x0) {
            n2 -= length;
        }
        if ((n4 & 0x2) != 0x0) {
            n3 -= n8 >> 1;
        }
        if ((n4 & 0x20) != 0x0) {
            n3 -= n7;
        }
        while (i < charArray.length) {
            // The glyph index is the digit character minus '0', so '7' reads the glyph starting at
            // 7 glyph widths.
            Renderer.drawRegion(g, image, (charArray[i] - '0') * n5, 0, n5, n8, n2 + n5 * i, n3, 20);
            ++i;
        }
        Renderer.flush(g);
    }
    
    /**
     * Loads resources in chunks keyed by the inherited timer, one chunk per call, and sets timer
     * to the next threshold: 10, 35, 50, 60, 70, 90 and then 100. The call that finds timer at 100
     * finishes set-up, and every later call returns at once. A chunk that throws leaves timer
     * unchanged, so the same chunk runs again on the next update.
     */
    private void loadAssets() {
        try {
            int n = 0;
            if (super.timer > 100) {
                return;
            }
            if (super.timer < 10) {
                this.goImage = Image.createImage("/go.png");
                this.coinImage = Image.createImage("/coin.png");
                this.num2Image = Image.createImage("/num2.png");
                this.num3Image = Image.createImage("/num3.png");
                super.timer = 10;
            }
            else if (super.timer < 35) {
                this.effectImage = Image.createImage("/effect.png");
                this.effectSpriteSheet = new Level("/e.dat", this.effectImage);
                this.itemImage = Image.createImage("/item.png");
                this.itemSpriteSheet = new Level("/item.dat", this.itemImage);
                this.ieImage = Image.createImage("/ie.png");
                this.ieSprites = new Level("/ie.dat", this.ieImage);
                this.shadow0Image = Image.createImage("/shadow0.png");
                this.shadow1Image = Image.createImage("/shadow1.png");
                this.bombImage = Image.createImage("/bomb.png");
                this.bombSprites = new Level("/bomb.dat", this.bombImage);
                this.fireImage = Image.createImage("/fire.png");
                this.fireSprites = new Level("/fire.dat", this.fireImage);
                this.bombExploreImage = Image.createImage("/bombexplore.png");
                this.bombExploreSprites = new Level("/bombexplore.dat", this.bombExploreImage);
                this.grenadeImage = Image.createImage("/grenade.png");
                this.grenadeSprites = new Level("/grenade.dat", this.grenadeImage);
                for (int i = 0; i < 3; ++i) {
                    // Each of the three w images backs three sheets: wh, wr and wo. createEnemy
                    // indexes wrSprites, and dropWeapon indexes woSprites, by this same 0 to 2
                    // index.
                    this.wImages[i] = Image.createImage("/w" + i + ".png");
                    this.whSprites[i] = new Level("/wh" + i + ".dat", this.wImages[i]);
                    this.wrSprites[i] = new Level("/wr" + i + ".dat", this.wImages[i]);
                    this.woSprites[i] = new Level("/wo" + i + ".dat", this.wImages[i]);
                }
                super.timer = 35;
            }
            else if (super.timer < 50) {
                // Every known stage gets four rounds. An unknown stageIndex leaves roundCount as
                // it was.
                switch (Config.stageIndex) {
                    case 0: {
                        Config.roundCount = 4;
                        break;
                    }
                    case 1: {
                        Config.roundCount = 4;
                        break;
                    }
                    case 2: {
                        Config.roundCount = 4;
                        break;
                    }
                }
                this.stage = new TileMap(this);
                // The background is chosen by stage, so stage 1 reads /im1.png. The same image is
                // used as the stage tileset.
                this.stageBackground = Image.createImage("/im" + Config.stageIndex + ".png");
                this.stage.tileset = this.stageBackground;
                if (Config.stageIndex == 0) {
                    this.l0Image = Image.createImage("/l0.png");
                    this.l0Sprites = new Level("/l0.dat", this.l0Image);
                    this.l1Image = Image.createImage("/l1.png");
                    this.l1Sprites = new Level("/l1.dat", this.l1Image);
                    this.tb0Image = Image.createImage("/tb0.png");
                    this.tb1Image = Image.createImage("/tb1.png");
                    this.fzImage = Image.createImage("/fz.png");
                    this.fzSprites = new Level("/fz.dat", this.fzImage);
                }
                else if (Config.stageIndex == 1) {
                    this.win0Image = Image.createImage("/win0.png");
                    this.win1Image = Image.createImage("/win1.png");
                    this.p0Image = Image.createImage("/p0.png");
                    this.p1Image = Image.createImage("/p1.png");
                    this.p3Image = Image.createImage("/p3.png");
                    this.pai3Image = Image.createImage("/pai3.png");
                    this.pai4Image = Image.createImage("/pai4.png");
                    this.p2Image = Image.createImage("/p2.png");
                    this.streetImage = Image.createImage("/street.png");
                    this.pip0Image = Image.createImage("/pip0.png");
                    this.pip1Image = Image.createImage("/pip1.png");
                    this.pip2Image = Image.createImage("/pip2.png");
                    this.streetSprites = new Level("/street.dat", this.streetImage);
                    this.p0Sprites = new Level("/p0.dat", this.p0Image);
                    this.p1Sprites = new Level("/p1.dat", this.p1Image);
                    this.p3Sprites = new Level("/p3.dat", this.p3Image);
                    this.p2Sprites = new Level("/p2.dat", this.p2Image);
                }
                else if (Config.stageIndex == 2) {
                    this.steelImage = Image.createImage("/steel.png");
                    this.pailImage = Image.createImage("/pail.png");
                    this.netImage = Image.createImage("/net.png");
                    this.npc31Image = Image.createImage("/npc31.png");
                    this.npc32Image = Image.createImage("/npc32.png");
                    this.npc33Image = Image.createImage("/npc33.png");
                    this.npc34Image = Image.createImage("/npc34.png");
                    this.npc31Sprites = new Level("/npc31.dat", this.npc31Image);
                    this.npc32Sprites = new Level("/npc32.dat", this.npc32Image);
                    this.npc33Sprites = new Level("/npc33.dat", this.npc33Image);
                    this.npc34Sprites = new Level("/npc34.dat", this.npc34Image);
                    this.huoImage = Image.createImage("/huo.png");
                    this.huoSprites = new Level("/huo.dat", this.huoImage);
                }
                this.trainImage = Image.createImage("/train.png");
                this.trainSprites = new Level("/train.dat", this.trainImage);
                this.trainAnimator = new TrainAnimator(this.trainSprites);
                super.timer = 50;
            }
            else if (super.timer < 60) {
                // A fresh load starts the values carried between rounds at 1000 health and 0 ammo.
                this.savedHealth = 1000;
                this.savedAmmo = 0;
                // An already loaded hero image is reused, but the hero sheet is built again on
                // every load.
                if (this.heroImage == null) {
                    this.heroImage = Image.createImage("/hero.png");
                }
                this.heroSprites = new Level("/hero.dat", this.heroImage);
                super.timer = 60;
            }
            else if (super.timer < 70) {
                this.rogueImage = Image.createImage("/rogue.png");
                this.rogueSprites = new Level("/r1.dat", this.rogueImage);
                this.fatImage = Image.createImage("/fat.png");
                this.fatSprites = new Level("/fat.dat", this.fatImage);
                this.bitchImage = Image.createImage("/bitch.png");
                this.bitchSprites = new Level("/bitch.dat", this.bitchImage);
                this.motoImage = Image.createImage("/moto.png");
                this.motoSprites = new Level("/moto.dat", this.motoImage);
                // The joker sheet is not loaded on stage 1.
                if (Config.stageIndex != 1) {
                    this.jokerImage = Image.createImage("/joker.png");
                    this.jokerSprites = new Level("/joker.dat", this.jokerImage);
                }
                super.timer = 70;
            }
            else if (super.timer < 90) {
                // Round 0 map: n is 0, so stage 2 reads /dm20.mdb. The view covers the full 128 by
                // 160 screen.
                Config.round = 0;
                final String string = "/dm" + Config.stageIndex + n + ".mdb";
                this.stage.load(new DataInputStream(this.getClass().getResourceAsStream(string)));
                this.stage.setView(0, 0, 128, 160);
                this.stage.setBuffered(false);
                super.timer = 90;
            }
            else if (super.timer < 100) {
                // This step only moves timer to 100, so set-up completes on the next call.
                super.timer = 100;
            }
            else {
                // Final step: the stage is focused on the player, the tick counter and the event
                // clock restart, and introShown is cleared so phase 1 opens the intro layout.
                // Phase 2 starts with bars at the full 80 and fadingIn set, so updateLevelFade
                // reveals the stage over eight updates.
                this.stage.focusOn(this.player);
                super.state = 0;
                this.lastEventTime = Sys.currentTime();
                super.loaded = true;
                this.fadingIn = true;
                this.paused = false;
                Config.introShown = false;
                Config.resultShown = false;
                this.hazardActive = false;
                this.fadeHeight = 80;
                this.phase = 2;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void resetCounters() {
        this.fadeX = 0;
        this.fadeY = 0;
    }
    
    private void setCounters(final int fadeX, final int fadeY) {
        this.fadeX = fadeX;
        this.fadeY = fadeY;
    }
    
    private void initFadeSteps() {
        this.fadeMax = 80;
        // Five equal steps: 80 / 5 = 16.
        this.fadeStep = this.fadeMax / 5;
    }
    
    /**
     * Returns true once fadeY equals fadeMax, and otherwise grows fadeY by one step. The stop test
     * is an exact match, so fadeMax must be a multiple of fadeStep; with 80 and 16 it is reached
     * after five calls.
     */
    private boolean stepFade() {
        if (this.fadeY == this.fadeMax) {
            return true;
        }
        this.fadeY += this.fadeStep;
        this.setCounters(this.fadeX, this.fadeY);
        return false;
    }
    
    /**
     * Two bars of height fadeY grow from the top and the bottom. At 80 they meet at the middle of
     * the 160-pixel screen.
     */
    private void drawCurtain(final Graphics g) {
        Renderer.fillRect(g, this.curtainColour, 0, 0, 128, this.fadeY);
        Renderer.fillRect(g, this.curtainColour, 0, 160 - this.fadeY, 128, this.fadeY);
    }
    
    /**
     * Tests a proposed position. Every actor must keep y within minY to maxY. Only the player is
     * also held to x limits: at least minScroll, and at most maxScroll unless levelEnding is set,
     * which frees the right side so the player can walk out. equals decides which actor is the
     * player.
     */
    public final boolean isInBounds(final Actor actor, final int x, final int y) {
        if (!actor.equals(this.player)) {
            if (y < this.stage.minY || y > this.stage.maxY) {
                return false;
            }
        }
        else if (this.levelEnding) {
            if (x < this.stage.minScroll) {
                return false;
            }
            if (y < this.stage.minY || y > this.stage.maxY) {
                return false;
            }
        }
        else {
            if (x < this.stage.minScroll || x > this.stage.maxScroll) {
                return false;
            }
            if (y < this.stage.minY || y > this.stage.maxY) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Rebuilds the sprite table for a segment. It keeps enemies whose x lies strictly between the
     * previous stop (or 0) and this stop (or maxX past the last stop), then the player, live
     * projectiles (at most 2) and carts (at most 3). A negative segment is treated as 0.
     */
    public final void loadSegment(int segment) {
        if (segment < 0) {
            segment = 0;
        }
        // Example with stops {300, 700}: segment 1 keeps x from 301 to 699, and segment 2, past
        // the last stop, keeps 701 up to maxX - 1. An enemy standing exactly on a stop is in
        // neither segment.
        int start = 0;
        if (segment > 0) {
            start = this.stage.stops[segment - 1];
        }
        int end = this.stage.maxX;
        if (segment <= this.stage.stops.length - 1) {
            end = this.stage.stops[segment];
        }
        final int length = this.enemies.length;
        // Projectiles and carts are collected before the table is replaced, so they carry over
        // into the new segment.
        final Projectile[] weapons = this.getWeapons();
        final Truck[] carts = this.getCarts();
        this.sprites = new Actor[20];
        for (int i = 0; i < length; ++i) {
            int x;
            if ((x = this.enemies[i].posX) > start && x < end) {
                this.addSprite(this.enemies[i]);
                // These are the same enemy types that isFieldClear ignores.
                if (this.enemies[i].type == 4 || (this.enemies[i].type == 3 && Config.stageIndex == 1)) {
                    this.hazardActive = true;
                }
            }
        }
        // Actors are inserted in this order: enemies, player, projectiles, carts. addSprite drops
        // anything past 20 slots.
        this.addSprite(this.player);
        for (int j = 0; j < 2; ++j) {
            if (weapons[j] != null) {
                this.addSprite(weapons[j]);
            }
        }
        for (int k = 0; k < 3; ++k) {
            if (carts[k] != null) {
                this.addSprite((Actor)carts[k]);
            }
        }
    }
    
    /**
     * Puts the actor in the first empty slot. When all 20 slots are filled the actor is not added.
     * Duplicates are not checked.
     */
    public final void addSprite(final Actor actor) {
        for (int i = 0; i < 20; ++i) {
            if (this.sprites[i] == null) {
                this.sprites[i] = actor;
                return;
            }
        }
    }
    
    /**
     * True while fewer than three kind-2 actors are in the table; two carts leave one free slot.
     */
    public final boolean hasRoomForCart() {
        final int freeCartSlots = this.countFreeCartSlots();
        return freeCartSlots > 0 && freeCartSlots <= 3;
    }
    
    /**
     * Starts from three and subtracts one per kind-2 actor, so more than three carts give a
     * negative count.
     */
    private int countFreeCartSlots() {
        int free = 3;
        for (int i = 0; i < 20; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == 2) {
                --free;
            }
        }
        return free;
    }
    
    /**
     * Carts share the 20 slots through addSprite.
     */
    public final void addCart(final Truck truck) {
        this.addSprite(truck);
    }
    
    /**
     * Collects kind-2 actors in table order. Unused entries stay null.
     */
    private Truck[] getCarts() {
        final Truck[] array = new Truck[3];
        int count = 0;
        for (int i = 0; i < 20; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == 2) {
                array[count] = (Truck)this.sprites[i];
                ++count;
            }
        }
        return array;
    }
    
    /**
     * The free count starts at 2, so the result is true only while fewer than two kind-1 actors
     * are present.
     */
    public final boolean canDropWeapon() {
        final int freeWeaponSlots = this.countFreeWeaponSlots();
        int n = 3;
        if (this.player.fastReload) {
            n = 2;
        }
        return freeWeaponSlots > 0 && freeWeaponSlots <= n;
    }
    
    private int countFreeWeaponSlots() {
        int free = 2;
        for (int i = 0; i < 20; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == 1) {
                --free;
            }
        }
        return free;
    }
    
    /**
     * weapon indexes the three-entry woSprites, so it must be 0 to 2. The position is clamped by
     * the stage helpers before the item joins the table.
     */
    public final void dropWeapon(final int weapon, final int x, final int y) {
        final Projectile dropped = new Projectile(this, this.woSprites[weapon], weapon);
        dropped.posX = this.stage.clampToScroll(x);
        dropped.posY = this.stage.clampToTopBottom(y);
        this.addSprite(dropped);
    }
    
    /**
     * Returns up to 2 type-1 sprites. More than two would overflow the array, so callers keep the
     * count within 2 via canDropWeapon.
     */
    private Projectile[] getWeapons() {
        final Projectile[] array = new Projectile[2];
        int count = 0;
        for (int i = 0; i < 20; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == 1) {
                array[count] = (Projectile)this.sprites[i];
                ++count;
            }
        }
        return array;
    }
    
    /**
     * Tells whether the segment's fight is over. Any unfinished kind-0 actor other than the player
     * blocks it, except type 4 and, on stage 1, type 3.
     */
    public final boolean isFieldClear() {
        for (int length = this.sprites.length, i = 0; i < length; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == 0 && this.sprites[i].type != 4 && (this.sprites[i].type != 3 || Config.stageIndex != 1) && !this.sprites[i].equals(this.player) && !this.sprites[i].isDone()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Index of the first empty particle slot. With all six taken it returns 0, so a caller storing
     * there replaces the effect in slot 0.
     */
    public final int findFreeSlot() {
        for (int i = 0; i < 6; ++i) {
            if (this.particles[i] == null) {
                return i;
            }
        }
        return 0;
    }
    
    private void removeDoneEffects() {
        for (int i = 0; i < 6; ++i) {
            if (this.particles[i] != null && this.particles[i].isExpired()) {
                this.particles[i] = null;
            }
        }
    }
    
    /**
     * Particles are drawn after the sorted actors, so effects appear on top of them.
     */
    private void drawEffects(final Graphics g) {
        try {
            for (int i = 0; i < 6; ++i) {
                if (this.particles[i] != null) {
                    this.particles[i].paint(g);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private static void swap(final Actor[] array, final int n, final int n2) {
        final Actor actor = array[n];
        array[n] = array[n2];
        array[n2] = actor;
    }
    
    /**
     * Lomuto partition around a randomly chosen pivot: actors whose posY is at or below the
     * pivot's posY move to the left part. A null pivot uses y 0, and null slots are never moved
     * into the left part.
     */
    private static int partition(final Actor[] array, final int n, final int n2) {
        final int randomBetween = MathUtil.randomBetween(n, n2);
        int y = 0;
        if (array[randomBetween] != null) {
            y = array[randomBetween].posY;
        }
        swap(array, randomBetween, n2);
        int n3 = n;
        for (int i = n; i < n2; ++i) {
            if (array[i] != null && array[i].posY <= y) {
                swap(array, n3++, i);
            }
        }
        swap(array, n3, n2);
        return n3;
    }
    
    /**
     * Recursive quicksort over an inclusive index range. Empty and one-element ranges end the
     * recursion.
     */
    private static void quickSort(final Actor[] array, final int n, final int n2) {
        if (n2 > n) {
            final int partition = partition(array, n, n2);
            quickSort(array, n, partition - 1);
            quickSort(array, partition + 1, n2);
        }
    }
    
    /**
     * Sorts the whole table in place by posY, null slots included, for paint.
     */
    private static void sortSprites(final Actor[] array) {
        quickSort(array, 0, array.length - 1);
    }
    
    /**
     * Train cycle for stage 0. While idle it waits until more than hazardOffTime has passed since
     * lastEventTime, then arms cycle phase 0. Phase 0 waits for the animator and starts animation
     * 1. Phase 1 steps it until hazardOnTime has passed and then starts animation 2. Phase 2 waits
     * for the animator, resets it and restarts the idle clock. With the defaults a train appears
     * about 6000 after play starts and runs for 2500.
     */
    private void updateHazardCycle() {
        if (this.hazardRunning) {
            switch (this.hazardPhase) {
                case 0: {
                    if (this.trainAnimator.isReady()) {
                        this.trainAnimator.start(1);
                        ++this.hazardPhase;
                        this.hazardStartTime = Sys.currentTime();
                        break;
                    }
                    break;
                }
                case 1: {
                    this.trainAnimator.step();
                    if (Sys.currentTime() - this.hazardStartTime >= this.hazardOnTime) {
                        this.trainAnimator.start(2);
                        ++this.hazardPhase;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.trainAnimator.isReady()) {
                        this.trainAnimator.reset();
                        this.hazardRunning = false;
                        this.lastEventTime = Sys.currentTime();
                        break;
                    }
                    break;
                }
            }
        }
        else if (Sys.currentTime() - this.lastEventTime > this.hazardOffTime) {
            this.lastEventTime = Sys.currentTime();
            this.hazardRunning = true;
            this.hazardPhase = 0;
            this.trainAnimator.reset();
        }
    }
    
    /**
     * Paints the train only while a cycle runs, four tile heights above the view bottom. In cycle
     * phase 0 it is placed at x 128, the right edge of the 128-pixel view; in phases 1 and 2 it is
     * placed at x 0.
     */
    private void drawHazard(final Graphics g) {
        if (this.hazardRunning) {
            final int n = this.stage.viewHeight - (this.stage.tileHeight << 2);
            if (this.hazardPhase == 0) {
                this.trainAnimator.draw(g, 128, n);
            }
            else if (this.hazardPhase == 1) {
                this.trainAnimator.draw(g, 0, n);
            }
            else if (this.hazardPhase == 2) {
                this.trainAnimator.draw(g, 0, n);
            }
        }
    }
    
    /**
     * Spawns one wave of random enemies during play in a segment with hazardActive, once 5000 have
     * passed since a nonzero lastRoadsterTime. The timestamp is cleared first, so each arming
     * fires only one wave.
     */
    private void spawnRoadsters() {
        if (this.phase == 1 && this.hazardActive && this.lastRoadsterTime != 0L && Sys.currentTime() - this.lastRoadsterTime >= 5000L) {
            this.lastRoadsterTime = 0L;
            int i = 0;
            final int count = MathUtil.randomBetween(4, 7);
            while (i < count) {
                final int roll = MathUtil.randomBelow(100);
                Character enemy = null;
                int type;
                // On stage 0 a roll under 70 makes a rogue through createEnemy, and any other roll
                // makes a fatSprites enemy. On other stages a roll under 50 gives a rogue, 50 to
                // 80 a fatSprites enemy and above 80 a bitchSprites enemy.
                if (Config.stageIndex == 0) {
                    if (roll < 70) {
                        enemy = this.createEnemy((byte)(-1), (byte)(-1));
                        type = 0;
                    }
                    else {
                        type = 1;
                        enemy = new Character(this, this.fatSprites);
                    }
                }
                else if (roll < 50) {
                    enemy = this.createEnemy((byte)(-1), (byte)(-1));
                    type = 0;
                }
                else if (roll <= 80) {
                    type = 1;
                    enemy = new Character(this, this.fatSprites);
                }
                else {
                    type = 2;
                    enemy = new Character(this, this.bitchSprites);
                }
                // Points are a random multiple of 100; a roll of 3 gives 300.
                enemy.points = MathUtil.randomBetween(1, 4) * 100;
                enemy.reset();
                // reset runs before the position is set, and setup then applies the type. Each
                // spawn appears anywhere in the scroll and y ranges and is aggressive at once.
                enemy.posX = MathUtil.randomBetween(this.stage.minScroll, this.stage.maxScroll);
                enemy.posY = MathUtil.randomBetween(this.stage.minY, this.stage.maxY);
                enemy.setup((byte)type, (byte)0);
                enemy.isAggro = true;
                this.addSprite(enemy);
                ++i;
            }
        }
    }
    
    /**
     * Builds a rogue character. An argument of -1 for tactic or weapon means pick at random.
     * weapon is clamped to 0 to 2 because it indexes the three-entry wrSprites.
     */
    public final Character createEnemy(byte tactic, byte weapon) {
        final Character enemy = new Character(this, this.rogueSprites);
        if (tactic == -1) {
            tactic = (byte)MathUtil.randomBetween(0, 3);
        }
        enemy.setup((byte)0, (byte)0);
        enemy.setTactic(tactic);
        if (weapon == -1) {
            weapon = (byte)MathUtil.randomBetween(0, 2);
        }
        else {
            if (weapon > 2) {
                weapon = 2;
            }
            if (weapon < 0) {
                weapon = 0;
            }
        }
        // Each rogue gets its own Projectile built from wrSprites[weapon], carrying the same
        // weapon index.
        enemy.attachShot(new Projectile(this, this.wrSprites[weapon], weapon));
        return enemy;
    }
    
    /**
     * Two bars of colour 0 and height fadeHeight grow from the top and the bottom, laid out as in
     * drawCurtain. At 80 they cover the screen.
     */
    private void drawFadeBars(final Graphics g) {
        Renderer.fillRect(g, 0, 0, 0, 128, this.fadeHeight);
        Renderer.fillRect(g, 0, 0, 160 - this.fadeHeight, 128, this.fadeHeight);
    }
    
    /**
     * Moves fadeHeight by 10 on each update. Opening from 80 takes eight updates, after which play
     * resumes in phase 1 with the tick counter and event clock restarted. Closing from 0 also
     * takes eight updates, and at 80 the round advances.
     */
    private void updateLevelFade() {
        try {
            if (this.fadingIn) {
                this.fadeHeight -= 10;
                if (this.fadeHeight <= 0) {
                    super.state = 0;
                    this.lastEventTime = Sys.currentTime();
                    super.loaded = true;
                    this.phase = 1;
                }
            }
            else {
                this.fadeHeight += 10;
                if (this.fadeHeight < 80) {
                    return;
                }
                this.lastRoadsterTime = 0L;
                // The round is increased before the check, so with roundCount 4 the maps for
                // rounds 1 to 3 are loaded; stage 0 round 2 reads /dm02.mdb.
                ++Config.round;
                if (Config.round < Config.roundCount) {
                    // Health and ammo are stored before the new map is loaded.
                    this.savedHealth = this.player.health;
                    this.savedAmmo = this.player.ammo;
                    final String string = "/dm" + Config.stageIndex + Config.round + ".mdb";
                    this.stage.load(new DataInputStream(this.getClass().getResourceAsStream(string)));
                    this.stage.setView(0, 0, 128, 160);
                    this.stage.setBuffered(false);
                    this.stage.focusOn(this.player);
                    // The new round shows its intro layout again, and hazardActive waits for
                    // loadSegment to set it.
                    Config.introShown = false;
                    Config.resultShown = false;
                    this.hazardActive = false;
                    this.fadingIn = true;
                }
                else {
                    // After the last round the scene returns to phase 1 without a new map.
                    // fadeHeight stays at 80, but bars are drawn only in phase 2.
                    this.phase = 1;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Picks the image for the result screen: true loads /win.png and false loads /fail.png. If the
     * load throws, the previous image stays in place.
     */
    public final void loadResultImage(final boolean b) {
        try {
            if (b) {
                this.resultImage = Image.createImage("/win.png");
            }
            else {
                this.resultImage = Image.createImage("/fail.png");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * n must be a table index from 0 to 19.
     */
    public final boolean isTarget(final int n) {
        // A slot is a target only when it holds an unfinished actor that is not the player and
        // not type 1, 2 or 3.
        return this.sprites[n] != null && !this.sprites[n].equals(this.player) && this.sprites[n].kind != 1 && this.sprites[n].kind != 2 && this.sprites[n].kind != 3 && !this.sprites[n].isDone();
    }
}
