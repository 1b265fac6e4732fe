/*
 * Runs one enemy through a state machine each tick and draws it, with separate branches for types
 * 0 to 4. advance reads the player, the stage view and the distances once, then branches on scene
 * phase, isAggro, state and type. Hurt, falling, death and attack states are handled inline, while
 * idle (0) and moving (1) states go to a per-type decide routine; type 0 picks one of four by
 * tactic. The decide routines and the target pickers (approachTarget, retreatTo, chaseStep,
 * wanderStep, startPatrol, leaveStage) share targetX, targetY, pathY and the approaching,
 * isOnPath, isWaiting and isPatrolling flags: a picker sets a target and a flag, and later ticks
 * move toward the target and act on arrival according to that flag. setup must run before advance
 * because reach comes from the sprite width, and a death removes the enemy and, once the field is
 * clear, calls onWaveCleared.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Character extends Actor2
{
	/**
	 * Stays false until the enemy sees the player, enters state 2 (or 5 for a type other than 3),
	 * or the scene is in phase 3 or 4 or paused. While it is false, advance only aims, animates
	 * and looks for the player.
	 */
	public boolean isAggro;
	/**
	 * Selects the fireProjectile branch for type 4. 0 is a melee hit, 1 is a volley of 2 to 5
	 * shots, 2 is one shot per pass, and 3 and 4 fire one shot of projectile kind 3 or 4. Set only
	 * through setAttackMode.
	 */
	public int attackMode;
	/**
	 * For type 4, the number of attack-animation passes in the current attack. For type 3, the
	 * number of runs toward the stage edge made since the last charge, from 0 to 3.
	 */
	public int burstCount;
	/**
	 * Counts completed passes of the type 4 attack animation and is reset to 0 together with
	 * burstCount when the attack ends.
	 */
	public int shotsFired;
	/**
	 * Explosion sprite that is created when type 3 enters state 15. Only advance and paint read
	 * it, and only in that state.
	 */
	public Sprite2 deathEffect;
	/**
	 * World position of the explosion. It is chosen at random within half a sprite width on each
	 * side of posX, and again each time the explosion finishes.
	 */
	public int effectX;
	public int effectY;
	/**
	 * Read through getTacticIndex by type 0 and directly by the weight getters. setTactic leaves
	 * it at 0 for every other type.
	 */
	private byte tactic;
	/**
	 * Set by approachTarget. On arrival it makes the decide routines test attack range instead of
	 * just stopping. While it is set, decideAggressive and decideBattle move with doubled step
	 * values.
	 */
	private boolean approaching;
	/**
	 * Set by retreatTo. While it is set, state 1 moves along the three-leg route in advancePath
	 * instead of going straight to the target.
	 */
	private boolean isOnPath;
	/**
	 * Has two uses. For type 3 it marks the hidden wait off the stage edge, started by
	 * startWaiting, and paint skips the body while it is set. For the other types chaseStep sets
	 * it so that arrival ends in state 0.
	 */
	public boolean isWaiting;
	/**
	 * Set by startPatrol. While it is set, state 1 moves vertically: the type 4 routine bounces
	 * posY between the stage bounds, and the others walk to the player's row.
	 */
	private boolean isPatrolling;
	/**
	 * Set only around the nested retreatTo call, so that at most one hand-off happens before
	 * approachTarget gives up and sets state 0.
	 */
	private boolean redirected;		// approachTarget has handed its blocked column to retreatTo
	/**
	 * Destination of the current move in world coordinates. Each picker sets it, and moveTo and
	 * hasReached consume it on later ticks.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Leg of the advancePath route, 0 to 3. retreatTo resets it to 0, and 3 means arrived.
	 */
	private int pathStep;
	/**
	 * Row used for the first two legs of a retreat path, clamped to the level's vertical bounds.
	 */
	private int pathY;
	/**
	 * One and a half sprite widths, set in setup. For example, a width of 24 gives 24 + 12 = 36.
	 * It spaces every target the pickers choose and sets the attack band in isInAttackRange.
	 */
	private int reach;
	private int verticalReach;
	/**
	 * Heading computed by MathUtil.angle. The type 1 leap in state 4 travels along it, and
	 * leaveStage records it toward the off-stage point.
	 */
	private int moveAngle;
	/**
	 * Time at which the type 3 hidden wait began. attackTarget reappears the enemy 3000 ms later.
	 */
	private long waitStart;
	/**
	 * Length of the current type 3 state 3 pause: 3000 ms on first sight, 2000 ms before a charge
	 * and 1000 ms after one.
	 */
	private long stateDuration;
	public int points;
	
	/**
	 * Only the fields are initialised here. reach stays 0 until setup runs, so before then
	 * isInAttackRange matches only dx of 0.
	 */
	public Character(GameScene scene, Level sheet)
	{
		super(scene, sheet);
		this.isAggro = false;
		this.attackMode = 0;
		this.burstCount = 0;
		this.shotsFired = 0;
		this.deathEffect = null;
		this.effectX = 0;
		this.effectY = 0;
		this.tactic = 0;
		this.approaching = false;
		this.isOnPath = false;
		this.isWaiting = false;
		this.isPatrolling = false;
		this.targetX = 0;
		this.targetY = 0;
		this.pathStep = 0;
		this.pathY = 0;
		this.reach = 0;
		this.verticalReach = 0;
		this.moveAngle = 0;
		this.waitStart = 0L;
		this.stateDuration = 0L;
	}
	
	public final void setup(byte type, byte dir)
	{
		// type is stored before setState because setState reads it to decide aggro for state 5.
		this.type = type;
		this.setState(dir);
		this.reach = this.sprite.getWidth() + (this.sprite.getWidth() >> 1);
		this.verticalReach = 20;
		// These 4 px values are passed to moveTo and hasReached as the per-axis step and tolerance
		// for ordinary moves. Some callers use twice or four times these values.
		this.hitW = 4;
		this.hitH = 4;
	}
	
	public final void advance()
	{
		// All failures in the tick are caught and printed, so an exception skips the rest of this
		// enemy's update for one frame only.
		try
		{
			Pickup player = this.scene.player;
			TileMap stage = this.scene.stage;
			int x = player.posX;
			int y = player.posY;
			// World x of screen columns 0 and viewWidth, found by inverting the screen mapping
			// that paint uses. attackTarget uses them to put a returning type 3 enemy back at the
			// edge of the view.
			int viewLeft = stage.scrollX - stage.viewX;
			int viewRight = stage.scrollX + stage.viewWidth - stage.viewX;
			// Distances, the frame and the clear-side flags are sampled once, before any movement.
			// Every branch in this tick therefore sees the positions as they were at the start of
			// the tick.
			int currentFrame = this.getCurrentFrame();
			int distance = this.getPlayerDistance(player);
			int dx = this.getDx(x);
			int dy = this.getDy(y);
			boolean leftClear = this.isClearLeft(player);
			boolean rightClear = this.isClearRight(player);
			Sprite2 s;
			// In phase 2 the enemy only faces the player and animates; no decision or damage
			// happens.
			if (this.scene.phase == 2)
			{
				this.setAim(player);
				this.tick();
			}
			else
			{
				if (this.scene.phase == 3 || this.scene.phase == 4 ||
						this.scene.paused)
				{
					this.isAggro = true;
				}
				// An idle enemy only looks for the player, and only while the player's x is inside
				// the scroll bounds.
				if (!this.isAggro)
				{
					this.setAim(player);
					this.tick();
					if (!stage.isOutsideScroll(player.posX))
					{
						if (this.canSee(stage))
						{
							this.isAggro = true;
							// On first sight, type 3 stands in state 3 for 3000 ms before its
							// first run.
							if (this.type == 3)
							{
								this.setState((byte) 3);
								this.stateDuration = 3000L;
							}
						}
					}
				}
				else if (!player.isDown())
				{
					if (this.state == 2)
					{
						// A kill while hurt sends type 3 into its exploding state 15 and every
						// other type into falling state 5.
						if (this.health <= 0)
						{
							if (this.type == 3)
							{
								this.setState((byte) 15);
								this.deathEffect = new Sprite2(this.scene.bombExploreSprites);
								this.effectX = this.posX +
										MathUtil.randomRange(-(this.sprite.getWidth() >> 1),
												this.sprite.getWidth() >> 1);
								this.effectY = this.posY -
										MathUtil.randomRange(2, this.sprite.getHeight());
								// markDeath stamps deathTime, which starts the 3000 ms explosion
								// in state 15.
								this.markDeath(Sys.now());
							}
							else
							{
								this.setState((byte) 5);
							}
						} else {
							// Shake left and right while hurt
							this.toggle ^= 1;
							if (this.toggle == 0)
							{
								this.shakeOffset = -1;
							}
							else if (this.toggle == 1)
							{
								this.shakeOffset = 1;
							}
							// A type 3 enemy hit while idle or pausing is pushed back, may run off
							// at random, and after 700 ms returns to idle. One hit while running
							// (prevState 1 or 4) only interrupts the run for 50 ms before it
							// resumes.
							if (this.type == 3)
							{
								if (this.prevState != 1 && this.prevState != 4)
								{
									this.knockback(-5);
									if (MathUtil.chance(5))
									{
										this.leaveStage(stage, y);
										this.approaching = false;
										this.burstCount = 0;
									}
									if (Sys.now() - this.stateStartTime > 700L &&
											this.canAct())
									{
										this.setState((byte) 0);
										this.approaching = false;
										this.burstCount = 0;
										// If the knockback left it more than 20 px outside the
										// stage bounds, it goes straight into the hidden wait in
										// state 1, which attackTarget ends 3000 ms later.
										if (this.posX < stage.minX - 20 ||
												this.posX > stage.maxX + 20)
										{
											this.startWaiting();
											this.setState((byte) 1);
										}
									}
								} else if (Sys.now() - this.stateStartTime > 50L && this.canAct()) {
									this.setState(this.prevState);
								}
							} else if (player.action != 11 && player.action != 10 || this.type == 3) {
								if (Sys.now() - this.stateStartTime > 800L && this.canAct()) {
									this.setState((byte) 0);
								}
							} else {
								this.setAim(player);
								if (Sys.now() - this.stateStartTime > 800L && this.canAct()) {
									this.setState((byte) 0);
								}
							}
						}
						
					}
					else if (this.state == 5 && this.type != 3)
					{
						// The fall is held still while the player's hurtTimer is positive;
						// animateFall and the move to state 8 wait until it reaches 0.
						if (player.hurtTimer > 0)
						{
							return;
						}
						this.animateFall(currentFrame, this.facingLeft());
						if (this.canAct())
						{
							this.setState((byte) 8);
						}
					}
					else if (this.state == 5 && this.type == 3)
					{
						if (this.canAct())
						{
							this.setState((byte) 6);
						}
					}
					else if (this.state == 11
							|| (this.state == 3 && this.type == 4)
							|| this.state == 9 ||
							this.state == 10 || this.state == 12)
					{
						if (this.isInAttackRange(dx, dy))
						{
							if (MathUtil.chance(20))
							{
								this.setAttackMode(0);
								return;
							}
							if (MathUtil.chance(8))
							{
								this.wanderStep(stage, x, y, leftClear, rightClear);
								return;
							}
						}
						if (this.canAct())
						{
							this.setState((byte) 0);
						}
					} else {
						// The explosion loops at new random points around the body until 3000 ms
						// after deathTime, and only then is the enemy removed.
						if (this.state == 15 && this.type == 3)
						{
							s = this.deathEffect;
							if (s.isFinished())
							{
								s.restart();
								this.effectX = this.posX + MathUtil.randomRange(-(this.sprite.getWidth() >> 1),
										this.sprite.getWidth() >> 1);
								this.effectY = this.posY - MathUtil.randomRange(2, this.sprite.getHeight());
							}
							if (Sys.now() - this.deathTime < 3000L) {
								return;
							}
							// With a hazard active on stage 1, this death ends the battle
							// directly instead of advancing the wave.
							if (this.scene.hazardActive && Config.stageIndex == 1) {
								this.scene.paused = true;
								this.alive = false;
								this.blinking = false;
								this.despawn();
								this.scene.loadResultImage(true);
								this.scene.phase = 3;
								player.changeState((byte) 0);
								return;
							}
							// After removal, isFieldClear decides whether this death also ends the
							// wave.
							this.alive = false;
							this.blinking = false;
							this.despawn();
							this.removeFromScene(stage);
							if (this.scene.isFieldClear())
							{
								this.onWaveCleared(stage);
							}
						}
						else
						{
							// State 8 is the lying state for every type other than 3, and it is
							// handled in the final else below.
							if (this.state != 8 || this.type == 3) {
								// State 7 is the wanderStep move at doubled step values. It ends
								// in idle on arrival, or as soon as moveTo reports no movement.
								if (this.state == 7 && this.type != 3)
								{
									int stepW = this.hitW << 1;
									int stepH = this.hitH << 1;
									this.tick();
									boolean moved = this.moveTo(this.targetX, this.targetY, stepW, stepH);
									if (moved && !this.hasReached(this.targetX, this.targetY, stepW, stepH))
									{
										return;
									}
									this.setState((byte) 0);
								}
								else if (this.state == 6 && this.type != 3)
								{
									if (this.canAct())
									{
										this.setState((byte) 0);
										if (this.type == 4)
										{
											this.wanderStep(stage, x, y, leftClear, rightClear);
										}
									}
								}
								else if (this.state == 6 && this.type == 3)
								{
									this.tick();
									if (player.isHittable())
									{
										if (dy < this.verticalReach && MathUtil.chance(30))
										{
											player.damage(10);
											player.changeState((byte) 2);
											player.shove(-5);
										}
									}
									if (Sys.now() - this.stateStartTime >= 800L)
									{
										this.setState((byte) 3);
										this.stateDuration = 1000L;
										this.approaching = false;
									}
								}
								else
								{
									if (this.state == 4 && this.type != 3)
									{
										// fireProjectile acts on the current frame each tick, and
										// canAct marks the end of a pass. For example, after
										// setAttackMode(2) with burstCount 3, passes one and two
										// replay animation 4 without calling setState, and after
										// the third pass shotsFired reaches 3 and the enemy goes
										// idle. A mode 1 volley ends in state 3 instead.
										if (this.type == 4)
										{
											this.fireProjectile(stage, player, currentFrame, leftClear, dy);
											if (this.canAct())
											{
												++this.shotsFired;
												if (this.shotsFired < this.burstCount)
												{
													this.sprite.setAnimation(4);
												}
												else
												{
													if (this.attackMode == 1)
													{
														this.setState((byte) 3);
													}
													else
													{
														this.setState((byte) 0);
													}
													this.shotsFired = 0;
													this.burstCount = 0;
												}
											}
											return;
										}
										// Melee damage is dealt only outside phase 3 and while the
										// scene is not paused. Type 0 strikes with its attached
										// overlay, so tryHit takes the damage, spark count and
										// knock-down rule from that projectile.
										if (this.scene.phase != 3 && !this.scene.paused)
										{
											if (this.type == 0)
											{
												this.tryHit(this.overlay, player, leftClear, dy);
											}
											else
											{
												this.tryHit(this, player, leftClear, dy);
											}
										}
										if (this.type == 1)
										{
											// The leap speed is indexed by the current frame, which
											// must be 0..9. Example: frame 3 gives 6, so
											// moveAtAngle gets 12 and 6. From frame 8 onward the
											// value is 0 and the leap stops moving.
											int[] array = { 8, 8, 8, 6, 4, 3, 2, 1, 0, 0 };
											int leapSpeed = array[currentFrame];
											this.moveAtAngle(this.moveAngle, leapSpeed << 1, leapSpeed);
										}
										// How long the attack lasts depends on type: type 0 holds
										// at least 700 ms and type 2 at least 250 ms before
										// returning to idle, and the remaining types leave as soon
										// as canAct allows.
										if (this.type == 0)
										{
											if (Sys.now() - this.stateStartTime > 700L)
											{
												if (this.canAct())
												{
													this.setState((byte) 0);
												}
											}
										}
										else if (this.type == 2)
										{
											if (Sys.now() - this.stateStartTime > 250L)
											{
												if (this.canAct())
												{
													this.setState((byte) 0);
												}
											}
										}
										else if (this.canAct())
										{
											this.setState((byte) 0);
										}
									} else {
										if (this.state == 14)
										{
											// This array has two entries, so getCurrentFrame() must be 0
											// or 1 here. The timer is reset before canAct is
											// checked, so a blocked transition waits a full period
											// again.
											final long[] array2 = { 500L, 600L };
											if (Sys.now() - this.stateStartTime > array2[this.getCurrentFrame()])
											{
												this.stateStartTime = Sys.now();
												if (this.canAct())
												{
													// Entering state 4 is what makes a type 1 enemy leap
													// along the moveAngle recorded when the wind-up
													// began.
													this.setState((byte) 4);
												}
											}
										}
										else if (this.state != 3 || this.type != 1)
										{
											// The type 3 pause ends after stateDuration. With
											// approaching set it leads to the charge (state 5,
											// then 6); otherwise it returns to idle and resets the
											// run count.
											if (this.state == 3 &&
													this.type == 3)
											{
												this.tick();
												if (Sys.now() - this.stateStartTime > this.stateDuration)
												{
													if (this.approaching)
													{
														this.setState((byte) 5);
													}
													else
													{
														this.setState((byte) 0);
														this.burstCount = 0;
													}
												}
											}
											else if (this.state == 3 && this.type == 2)
											{
												this.tryHit(this, player, leftClear, dy);
												if (Sys.now() - this.stateStartTime > 500L)
												{
													if (this.canAct())
													{
														this.setState((byte) 0);
													}
												}
											}
											else
											{
												// This branch never changes state, so after walkAway
												// the enemy stays at its target in state 13 until a
												// state change made elsewhere, such as a hit, moves
												// it on.
												if (this.state == 13)
												{
													this.tick();
													if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
													{
														this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH);
													}
													return;
												}
												// When the scene is in phase 3 or paused, each idle
												// or moving enemy walks 128 px away from the player
												// instead of deciding anything.
												if (this.scene.phase == 3 || this.scene.paused)
												{
													this.walkAway(x, y, leftClear);
												}
												else
												{
													// Type 3 keeps its current facing here, because
													// leaveStage picks the edge it runs to from that
													// facing.
													if (this.type != 3)
													{
														this.setAim(player);
													}
													if (this.type == 1)
													{
														this.decideLeap(stage, x, y, distance, dx, dy, leftClear, rightClear);
													}
													else
													{
														
														// Tactic 0 uses decideMelee, 1 decideRanged, 2
														// decideAggressive and 3 decideCautious.
														if (this.type == 0) {
															if (this.getTacticIndex() == 0) {
																this.decideMelee(stage, x, y, distance, dx, dy, leftClear, rightClear);
															} else {
																if (this.getTacticIndex() == 1) {
																	this.decideRanged(stage, x, y, distance, dx, dy, leftClear, rightClear);
																} else {
																	if (this.getTacticIndex() == 2) {
																		this.decideAggressive(stage, x, y, distance, dx, dy, leftClear, rightClear);
																	} else {
																		if (this.getTacticIndex() == 3) {
																			this.decideCautious(stage, x, y, distance, dx, dy, leftClear, rightClear);
																		}
																	}
																}
															}
														} else if (this.type == 4) {
															this.decideBattle(player, stage, x, y,
																	distance, dx, dy, leftClear, rightClear);
														} else {
															if (this.type == 2) {
																this.decideFlank(stage, x, y, dx, dy, leftClear, rightClear);
															} else {
																if (this.type == 3) {
																	this.attackTarget(player, stage, y, dy, leftClear,
																			viewLeft, viewRight);
																}
															}
														}
														
														
													}
												}
											}
										}
										else
										{
											// A type 1 enemy in state 3 is blocking, entered
											// through tryBlock. It keeps facing the player and
											// drops the block after 2000 ms.
											this.setAim(player);
											if (Sys.now() - this.stateStartTime > 2000L)
											{
												this.setState((byte) 0);
											}
										}
									}
								}
							} else if (this.health <= 0) {
								// Until isDeathDone reports true, the enemy blinks. After that it
								// waits 1000 ms past deathTime, or 5000 ms for type 4, before it
								// is removed.
								if (this.isDeathDone()) {
									long delay = 1000L;
									if (this.type == 4) {
										delay = 5000L;
									}
									if (Sys.now() - this.deathTime > delay) {
										this.alive = false;
										this.blinking = false;
										this.despawn();
										// Killing type 4 ends the battle directly: the result
										// image loads and phase 3 begins, and the method returns
										// before the enemy is taken off the scene or the wave test
										// runs.
										if (this.type == 0) {
											this.onDefeated();
										} else if (this.type == 4) {
											this.scene.loadResultImage(true);
											this.scene.phase = 3;
											this.scene.player.changeState((byte) 0);
											return;
										}
										this.removeFromScene(this.scene.stage);
										boolean cleared = this.scene.isFieldClear();
										if (cleared) {
											this.onWaveCleared(this.scene.stage);
										}
										return;
									}
								} else {
									// Pausing the scene when type 4 dies sends every other enemy
									// that reaches its decide step into walkAway.
									this.startDeathBlink();
									if (this.type == 4) {
										this.scene.paused = true;
									}
								}
								// This test runs on every tick of the death sequence for types 0,
								// 1 and 2 with at least 300 max health. The hint appears once 3000
								// ms have passed since Config.hintTime, unless hints are turned
								// off.
								if (Sys.now() - Config.hintTime >= 3000L && (this.type == 0 || this.type == 1 || this.type == 2) && !Config.hintsOff && this.maxHealth >= 300) {
									Director.showHint(this.scene, 6);
								}
							} else if (Sys.now() - this.stateStartTime > 1500L) {
								// While it still has health, a lying enemy gets up after 1500 ms
								// by moving to state 6.
								this.setState((byte) 6);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public final void paint(Graphics graphics)
	{
		try
		{
			if (this.hidden)
			{
				return;
			}
			TileMap stage = this.scene.stage;
			// Adding shakeOffset shifts the sprite by one pixel as the hurt shake flips it between
			// -1 and 1. The shadow subtracts it again so it stays still.
			int screenX = this.posX + stage.viewX - stage.scrollX + this.shakeOffset;
			int screenY = this.posY + stage.viewY - stage.scrollY + this.offsetY;
			Sprite2 sprite = this.sprite;
			// While blinking, frame flips on every draw, so the body, overlay and bar are drawn
			// only every other frame. The death effect below is drawn on every frame.
			if (this.blinking)
			{
				this.frame ^= 0x1;
			}
			else
			{
				this.frame = 0;
			}
			if (this.frame == 0)
			{
				// A type 3 enemy in its hidden wait draws no body or shadow; its health bar and
				// explosion are still drawn if their states apply.
				if (!this.isWaiting || this.type != 3)
				{
					if (this.type == 3 && this.state == 15)
					{
						sprite.draw(graphics, screenX, screenY);
					}
					else {
						// The shadow is anchored at its centre (HCENTER | VCENTER). Removing
						// shakeOffset and offsetY again keeps it fixed on the ground while the
						// body shakes or rises.
						graphics.drawImage(this.scene.shadow0Image, screenX - this.shakeOffset,
								screenY - this.offsetY, 3);
						sprite.draw(graphics, screenX, screenY);
					}
				}
				// The type 0 overlay copies the body's position, flip, state and frame before it
				// is drawn, so it stays in step with the body's animation. With no overlay
				// attached, this line throws and the catch below logs the error.
				if (this.type == 0)
				{
					Sprite2 overlaySprite = this.overlay.sprite;
					this.overlay.posX = this.posX;
					this.overlay.posY = this.posY;
					overlaySprite.flipped = sprite.flipped;
					overlaySprite.setAnimationFrame(this.state, sprite.currentFrame);
					this.overlay.drawAt(graphics, screenX, screenY);
				}
				// The bar is drawn in the hurt state (2) and the falling state (5): a 5 px tall
				// background one sprite width wide, with a 3 px fill inset by 1 px.
				if (this.state == 2 || this.state == 5)
				{
					// Health bar above the sprite
					int barWidth = sprite.getWidth();
					int barX = screenX - (barWidth >> 1);
					int barY = screenY - sprite.getHeight() - 5;
					graphics.setColor(5197647);
					graphics.fillRect(barX, barY, barWidth, 5);
					// Worked example: a bar width of 30 and 50 of 100 health give 50 * 28 / 100 =
					// 14 px. With 1 of 600 health the division gives 0, so the fill is raised to 1
					// px and a living enemy never shows an empty bar.
					int fill = this.health * (barWidth - 2) / this.maxHealth;
					if (this.health > 0 && fill == 0)
					{
						fill = 1;
					}
					graphics.setColor(16316416);
					graphics.fillRect(barX + 1, barY + 1, fill, 3);
				}
			}
			// The explosion is drawn outside the blink test, so it shows on every frame at its own
			// world point.
			if (this.type == 3 && this.state == 15)
			{
				int posX = stage.viewX + this.effectX - stage.scrollX;
				int posY = stage.viewY + this.effectY - stage.scrollY;
				Sprite2 effect = this.deathEffect;
				effect.draw(graphics, posX, posY);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.out.println("Enemy render error :  index == " + this.index + " type == " + this.type + "   " + ex);
		}
	}
	
	/**
	 * Picks a point one reach to the player's side with ±15 px of jitter. For example, with baseX
	 * 100, reach 30 and leftClear true, targetX falls between 115 and 145.
	 */
	private void approachTarget(TileMap stage, int dy, int baseX, int baseY, boolean leftClear, boolean rightClear)
	{
		int n;
		if (leftClear)
		{
			n = baseX + this.reach;
		}
		else
		{
			n = baseX - this.reach;
		}
		this.targetX = n + MathUtil.randomRange(-15, 15);
		// approachTarget and retreatTo call each other when their target column is blocked. Each
		// call draws a fresh random offset; when both columns stay blocked the enemy stands.
		if (stage.isOutsideScroll(this.targetX))
		{
			// Type 4 only moves targetX to the other side, without testing it again. State,
			// targetY and approaching are left as they were, and the method returns.
			if (this.type == 4)
			{
				if (leftClear)
				{
					this.targetX = baseX - this.reach;
				}
				else
				{
					this.targetX = baseX + this.reach;
				}
			}
			else if (!this.redirected)
			{
				this.redirected = true;
				this.retreatTo(stage, dy, baseX, baseY, leftClear, rightClear);
				this.redirected = false;
			}
			else
			{
				this.setState((byte) 0);
			}
			return;
		}
		// The row gets ±10 px of jitter, and both axes are then clamped to the stage, so the
		// accepted target can sit inside the bounds even if the jittered value did not.
		this.targetY = baseY + MathUtil.randomRange(-10, 10);
		this.targetX = stage.clampX(this.targetX);
		this.targetY = stage.clampToLevelY(this.targetY);
		this.setState((byte) 1);
		// With approaching set, the decide routines test attack range when the enemy arrives.
		this.approaching = true;
	}
	
	/**
	 * Picks a point reach + 20 px away on the side opposite to approachTarget's choice. For
	 * example, with baseX 100, reach 30 and leftClear true, the base is 50, giving 35 to 65 after
	 * jitter.
	 */
	private void retreatTo(TileMap stage, int dy, int baseX, int baseY, boolean leftClear, boolean rightClear)
	{
		if (leftClear)
		{
			this.targetX = baseX - this.reach - 20;
		}
		else
		{
			this.targetX = baseX + this.reach + 20;
		}
		this.targetX += MathUtil.randomRange(-15, 15);
		if (stage.isOutsideScroll(this.targetX))
		{
			this.approachTarget(stage, dy, baseX, baseY, leftClear, rightClear);
			return;
		}
		// If the enemy is more than verticalReach rows away, the first leg stays on its own row.
		// Otherwise it first steps verticalReach + 10 = 30 px above or below the player's row, so
		// the sideways leg passes around the player rather than through it.
		if (dy > this.verticalReach)
		{
			this.pathY = this.posY;
		}
		else if (rightClear)
		{
			this.pathY = baseY + this.verticalReach + 10;
		}
		else
		{
			this.pathY = baseY - this.verticalReach - 10;
		}
		this.pathY = stage.clampToLevelY(this.pathY);
		this.targetY = baseY + MathUtil.randomRange(-10, 10);
		this.targetY = stage.clampToLevelY(this.targetY);
		// A fresh path starts at leg 0. isOnPath routes the next state 1 ticks through advancePath
		// instead of a direct move.
		this.pathStep = 0;
		this.setState((byte) 1);
		this.isOnPath = true;
	}
	
	// Walks 128 px away to the side given by leftClear (state 13).
	private void walkAway(final int playerX, final int playerY, final boolean leftClear)
	{
		if (leftClear)
		{
			this.targetX = playerX + 128;
		}
		else
		{
			this.targetX = playerX - 128;
		}
		// The sprite is turned toward the side it walks to before the move starts.
		this.sprite.flipped = !leftClear;
		this.targetY = playerY;
		this.setState((byte) 13);
	}
	
	/**
	 * Chooses the same side as approachTarget, but with no scroll-bounds test: an out-of-range
	 * target is clamped instead. The row is verticalReach + 20 = 40 px off the player's row before
	 * ±10 px of jitter, so a baseY of 100 with rightClear gives 130 to 150.
	 */
	private void chaseStep(TileMap stage, int baseX, int baseY, boolean leftClear, boolean rightClear)
	{
		if (leftClear)
		{
			this.targetX = baseX + this.reach;
		}
		else
		{
			this.targetX = baseX - this.reach;
		}
		this.targetX += MathUtil.randomRange(-15, 15);
		if (rightClear)
		{
			this.targetY = baseY + this.verticalReach + 20;
		}
		else
		{
			this.targetY = baseY - this.verticalReach - 20;
		}
		this.targetY += MathUtil.randomRange(-10, 10);
		this.targetX = stage.clampX(this.targetX);
		this.targetY = stage.clampToLevelY(this.targetY);
		this.setState((byte) 1);
		// isWaiting makes arrival end in idle, so each chase step is short and the enemy decides
		// again afterward.
		this.isWaiting = true;
	}
	
	private void wanderStep(TileMap stage, int baseX, int baseY, boolean leftClear, boolean rightClear)
	{
		// A wander already in progress keeps its target, so repeated rolls within one move do not
		// restart it.
		if (this.state == 7 && this.type != 3)
		{
			return;
		}
		if (leftClear)
		{
			// Near the end of the stage, the wander target flips to the player's other side so it
			// does not get pinned against the edge. isNearStart does the same at the other end.
			if (!stage.isNearEnd(this.posX))
			{
				this.targetX = baseX + this.reach + 20;
			}
			else
			{
				this.targetX = baseX - this.reach - 20;
			}
		}
		else if (stage.isNearStart(this.posX))
		{
			this.targetX = baseX + this.reach + 20;
		}
		else
		{
			this.targetX = baseX - this.reach - 20;
		}
		if (rightClear)
		{
			this.targetY = baseY + this.verticalReach + 20;
		}
		else
		{
			this.targetY = baseY - this.verticalReach - 20;
		}
		this.targetX = stage.clampX(this.targetX);
		this.targetY = stage.clampToLevelY(this.targetY);
		this.setState((byte) 7);
	}
	
	/**
	 * Vertical patrol in state 1. verticalDir is read only by decideBattle, where 0 steps posY
	 * toward stage.minY and 1 toward stage.maxY; the other routines walk to the player's row
	 * instead.
	 */
	private void startPatrol(final boolean b)
	{
		this.setState((byte) 1);
		this.isPatrolling = true;
		if (b)
		{
			this.verticalDir = 0;
		}
		else
		{
			this.verticalDir = 1;
		}
	}
	
	/**
	 * Tactic 2. When the enemy is at mid range it rolls twice per idle tick: a small immediate
	 * roll (random(100) 5 or less approaches, 20 or less retreats), then, once getCooldownMs has
	 * passed, a larger roll (15 or less approaches, 70 or less retreats, anything else restarts
	 * the timer).
	 */
	private void decideAggressive(TileMap stage, int playerX, int playerY, int distance, int dx, int dy, boolean leftClear, boolean rightClear)
	{
		try
		{
			if (this.isInAttackRange(dx, dy) && (this.state == 0 || this.state == 1) &&
					MathUtil.chance(40))
			{
				this.setState((byte) 4);
				return;
			}
			if (this.state == 0)
			{
				this.tick();
				// An enemy outside the stage's x bounds always chases back in before any other
				// choice is made.
				if (this.posX < stage.minX || this.posX > stage.maxX)
				{
					this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
					return;
				}
				if (this.isNearTarget(dx, dy))
				{
					if (MathUtil.chance(70))
					{
						this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
					}
				}
				else if (distance > 100)
				{
					this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
				}
				else
				{
					final int roll = MathUtil.random(100);
					if (roll <= 5)
					{
						this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else if (roll <= 20)
					{
						this.retreatTo(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					// The first roll does not return, so this cooldown test still runs in the same
					// tick and can choose a second target.
					if (Sys.now() - this.stateStartTime <= this.getCooldownMs())
					{
						return;
					}
					final int roll2 = MathUtil.random(100);
					if (roll2 <= 15)
					{
						this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else if (roll2 <= 70)
					{
						this.retreatTo(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else
					{
						this.stateStartTime = Sys.now();
					}
				}
			}
			else
			{
				if (this.state != 1)
				{
					return;
				}
				this.tick();
				if (this.isOnPath)
				{
					if (!this.advancePath())
					{
						return;
					}
					if (this.isInAttackRange(dx, dy))
					{
						this.setState((byte) 4);
					}
					else
					{
						this.setState((byte) 0);
					}
					this.isOnPath = false;
				}
				else
				{
					int n = 0;
					int n2 = 0;
					if (this.approaching)
					{
						// An approach uses doubled step values, so this tactic closes in faster
						// than it backs off.
						n = this.hitW << 1;
						n2 = this.hitH << 1;
					}
					else
					{
						n = this.hitW;
						n2 = this.hitH;
					}
					if (this.moveTo(this.targetX, this.targetY, n, n2))
					{
						if (!this.hasReached(this.targetX, this.targetY, n, n2))
						{
							return;
						}
						if (this.approaching)
						{
							if (this.isInAttackRange(dx, dy))
							{
								this.setState((byte) 4);
							}
							else
							{
								this.setState((byte) 0);
							}
							this.approaching = false;
						}
						else
						{
							// With neither approaching nor isWaiting set, the enemy stays in state
							// 1 at the target until something else changes its state.
							if (!this.isWaiting)
							{
								return;
							}
							this.setState((byte) 0);
							this.isWaiting = false;
						}
					}
					else
					{
						// When moveTo reports that it could not move, the enemy drops to idle and
						// clears whichever flag drove the move.
						this.setState((byte) 0);
						if (!this.approaching)
						{
							if (this.isWaiting)
							{
								this.isWaiting = false;
							}
							return;
						}
						this.approaching = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tactic 3. It attacks on a chance(90) roll whenever the player is in range, rarely wanders
	 * when close, and at mid range rolls after only 300 ms: 50 or less approaches, 80 or less
	 * retreats.
	 */
	private void decideCautious(TileMap stage, int playerX, int playerY, int distance, int dx, int dy, boolean leftClear, boolean rightClear)
	{
		try
		{
			// stateStartTime moves forward 1 ms on every call, so the time elapsed since the state
			// began grows 1 ms less per tick than the wall clock, and the 300 ms wait stretches
			// accordingly.
			++this.stateStartTime;
			if (this.isInAttackRange(dx, dy) && (this.state == 0 || this.state == 1) && MathUtil.chance(90))
			{
				this.setState((byte) 4);
				return;
			}
			if (this.state == 0)
			{
				this.tick();
				if (this.posX < stage.minX || this.posX > stage.maxX)
				{
					this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
					return;
				}
				if (this.isNearTarget(dx, dy))
				{
					if (MathUtil.chance(10))
					{
						this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
					}
				}
				else if (distance > 100)
				{
					this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
				}
				else
				{
					if (Sys.now() - this.stateStartTime <= 300L)
					{
						return;
					}
					final int roll = MathUtil.random(100);
					if (roll <= 50)
					{
						this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else if (roll <= 80)
					{
						this.retreatTo(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else
					{
						this.stateStartTime = Sys.now();
					}
				}
			}
			else
			{
				if (this.state != 1)
				{
					return;
				}
				this.tick();
				if (this.isOnPath)
				{
					if (!this.advancePath())
					{
						return;
					}
					if (this.isInAttackRange(dx, dy))
					{
						this.setState((byte) 4);
					}
					else
					{
						this.setState((byte) 0);
					}
					this.isOnPath = false;
				}
				else
				{
					if (this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH))
					{
						if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
						{
							return;
						}
						if (this.approaching)
						{
							if (this.isInAttackRange(dx, dy))
							{
								this.setState((byte) 4);
							}
							else
							{
								this.setState((byte) 0);
							}
							this.approaching = false;
						}
						else
						{
							if (!this.isWaiting)
							{
								return;
							}
							this.setState((byte) 0);
							this.isWaiting = false;
						}
					}
					else
					{
						this.setState((byte) 0);
						if (!this.approaching)
						{
							if (this.isWaiting)
							{
								this.isWaiting = false;
							}
							return;
						}
						this.approaching = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tactic 1. For a player more than 100 px away it mostly stays put: a random(100) roll of 5 or
	 * less patrols, 20 or less chases, 25 or less retreats.
	 */
	private void decideRanged(TileMap stage, int playerX, int playerY, int distance, int dx, int dy, boolean leftClear, boolean rightClear)
	{
		try
		{
			if (this.isInAttackRange(dx, dy) && (this.state == 0 || this.state == 1) &&
					MathUtil.chance(5))
			{
				this.setState((byte) 4);
				return;
			}
			if (this.state == 0)
			{
				this.tick();
				if (this.isNearTarget(dx, dy) && MathUtil.chance(this.getLeapChance()))
				{
					this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
					return;
				}
				if (this.posX < stage.minX || this.posX > stage.maxX)
				{
					this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
					return;
				}
				if (distance > 100)
				{
					final int roll = MathUtil.random(100);
					if (roll <= 5)
					{
						this.startPatrol(rightClear);
					}
					else if (roll <= 20)
					{
						this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
					}
					else if (roll <= 25)
					{
						this.retreatTo(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					return;
				}
				// At mid range, a chance(3) roll wanders each tick. Otherwise, after the cooldown,
				// the roll is compared with the tactic weights: for tactic 1 the weights are 40
				// and 30, so 40 or less approaches, 70 or less retreats, and anything else
				// restarts the timer.
				if (!MathUtil.chance(3))
				{
					if (Sys.now() - this.stateStartTime > this.getCooldownMs())
					{
						final int roll = MathUtil.random(100);
						final int fleeWeight = this.getFleeWeight();
						final int aggroWeight = this.getAggroWeight();
						if (roll <= aggroWeight)
						{
							this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
						}
						else if (roll <= fleeWeight + aggroWeight)
						{
							this.retreatTo(stage, dy, playerX, playerY, leftClear, rightClear);
						}
						else
						{
							this.stateStartTime = Sys.now();
						}
					}
				}
				else
				{
					this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				}
			}
			else if (this.state == 1)
			{
				this.tick();
				if (this.isOnPath)
				{
					if (!this.advancePath())
					{
						return;
					}
					if (this.isInAttackRange(dx, dy))
					{
						this.setState((byte) 4);
					}
					else
					{
						this.setState((byte) 0);
					}
					this.isOnPath = false;
				}
				else if (this.isPatrolling)
				{
					// The patrol target is the enemy's own column on the player's row, so the
					// enemy lines up vertically. It is set again every tick as the player moves.
					this.targetX = this.posX;
					this.targetY = playerY;
					if (this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH))
					{
						if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
						{
							return;
						}
						final int roll = MathUtil.random(100);
						if (roll <= 3)
						{
							this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
						}
						else if (roll <= 6)
						{
							this.retreatTo(stage, dy, playerX, playerY, leftClear, rightClear);
						}
						else
						{
							this.setState((byte) 0);
						}
						this.isPatrolling = false;
					}
					else
					{
						this.setState((byte) 0);
						if (this.isPatrolling)
						{
							this.isPatrolling = false;
						}
					}
				}
				else if (this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH))
				{
					if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
					{
						return;
					}
					if (this.approaching)
					{
						if (this.isInAttackRange(dx, dy))
						{
							this.setState((byte) 4);
						}
						else
						{
							this.setState((byte) 0);
						}
						this.approaching = false;
					}
					else
					{
						if (!this.isWaiting)
						{
							return;
						}
						this.setState((byte) 0);
						this.isWaiting = false;
					}
				}
				else
				{
					this.setState((byte) 0);
					if (!this.approaching)
					{
						if (this.isWaiting)
						{
							this.isWaiting = false;
						}
					}
					else
					{
						this.approaching = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tactic 0. It rarely attacks (chance 2). At mid range, after the cooldown, only a random(100)
	 * roll no higher than getAggroWeight (5) approaches; anything else restarts the timer.
	 */
	private void decideMelee(TileMap stage, int playerX, int playerY, int distance, int dx, int dy, boolean leftClear, boolean rightClear)
	{
		try
		{
			if (this.isInAttackRange(dx, dy) && (this.state == 0 || this.state == 1) &&
					MathUtil.chance(2))
			{
				this.setState((byte) 4);
				return;
			}
			if (this.state == 0)
			{
				this.tick();
				if (this.isNearTarget(dx, dy) && MathUtil.chance(this.getLeapChance()))
				{
					this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
					return;
				}
				if (this.posX < stage.minX || this.posX > stage.maxX)
				{
					this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
					return;
				}
				if (distance > 100)
				{
					// A far player gives 20 or less to chase and 40 or less to patrol; on anything
					// else the enemy stays idle this tick.
					final int roll = MathUtil.random(100);
					if (roll <= 20)
					{
						this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
					}
					else if (roll <= 40)
					{
						this.startPatrol(rightClear);
					}
					return;
				}
				if (!MathUtil.chance(3))
				{
					if (Sys.now() - this.stateStartTime > this.getCooldownMs())
					{
						if (MathUtil.random(100) <= this.getAggroWeight())
						{
							this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
						}
						else
						{
							this.stateStartTime = Sys.now();
						}
					}
				}
				else
				{
					this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				}
			}
			else if (this.state == 1)
			{
				this.tick();
				if (this.isPatrolling)
				{
					this.targetX = this.posX;
					this.targetY = playerY;
					if (this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH))
					{
						if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
						{
							return;
						}
						final int roll = MathUtil.random(100);
						if (roll <= 3)
						{
							this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
						}
						else
						{
							this.setState((byte) 0);
						}
						this.isPatrolling = false;
					}
					else
					{
						this.setState((byte) 0);
						if (this.isPatrolling)
						{
							this.isPatrolling = false;
						}
					}
				}
				else if (this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH))
				{
					if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
					{
						return;
					}
					if (this.approaching)
					{
						if (this.isInAttackRange(dx, dy))
						{
							this.setState((byte) 4);
						}
						else
						{
							this.setState((byte) 0);
						}
						this.approaching = false;
					}
					else
					{
						if (!this.isWaiting)
						{
							return;
						}
						this.setState((byte) 0);
						this.isWaiting = false;
					}
				}
				else
				{
					this.setState((byte) 0);
					if (!this.approaching)
					{
						if (this.isWaiting)
						{
							this.isWaiting = false;
						}
					}
					else
					{
						this.approaching = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Type 1. Within 120 px and at least 50 px across, a chance(7) roll from idle or moving starts
	 * the state 14 wind-up and fixes the leap heading toward where the player is at that moment.
	 */
	private void decideLeap(TileMap stage, int playerX, int playerY, int distance, int dx, int dy, boolean leftClear, boolean rightClear)
	{
		if (distance <= 120)
		{
			if (dx >= 50)
			{
				if ((this.state == 0 || this.state == 1) && MathUtil.chance(7))
				{
					this.setState((byte) 14);
					this.moveAngle = MathUtil.angle(this.posX, this.posY, playerX, playerY);
					return;
				}
			}
			else if (MathUtil.chance(20))
			{
				this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
			}
		}
		if (this.state == 0)
		{
			this.tick();
			if (this.posX < stage.minX || this.posX > stage.maxX)
			{
				this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
				return;
			}
			if (this.isNearTarget(dx, dy))
			{
				if (MathUtil.chance(20))
				{
					this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				}
			}
			else
			{
				// At 120 px or more the enemy chases. Closer than that it waits 1500 ms and then
				// rolls (15 or less approaches, 60 or less retreats). Before the wait ends, each
				// tick has a chance(20) to retreat.
				if (distance >= 120)
				{
					this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
					return;
				}
				if (Sys.now() - this.stateStartTime >= 1500L)
				{
					final int roll = MathUtil.random(100);
					if (roll <= 15)
					{
						this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else if (roll <= 60)
					{
						this.retreatTo(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else
					{
						this.stateStartTime = Sys.now();
					}
				}
				else if (MathUtil.chance(20))
				{
					this.retreatTo(stage, dy, playerX, playerY, leftClear, rightClear);
				}
			}
		}
		else if (this.state == 1)
		{
			this.tick();
			if (this.isNearTarget(dx, dy) && MathUtil.chance(5))
			{
				this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				return;
			}
			if (this.isOnPath)
			{
				if (!this.advancePath())
				{
					return;
				}
				// Finishing a path or an approach still close enough for a leap gives a chance(30)
				// to start the wind-up; otherwise the enemy goes idle.
				if (distance <= 120 && dx >= 50 && MathUtil.chance(30))
				{
					this.moveAngle = MathUtil.angle(this.posX, this.posY, playerX, playerY);
					this.setState((byte) 14);
				}
				else
				{
					this.setState((byte) 0);
				}
				this.isOnPath = false;
			}
			else if (this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH))
			{
				if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
				{
					return;
				}
				if (this.approaching)
				{
					if (distance <= 120 && dx >= 50 && MathUtil.chance(30))
					{
						this.setState((byte) 14);
						this.moveAngle = MathUtil.angle(this.posX, this.posY, playerX, playerY);
					}
					else
					{
						this.setState((byte) 0);
					}
					this.approaching = false;
				}
				else
				{
					if (!this.isWaiting)
					{
						return;
					}
					this.setState((byte) 0);
					this.isWaiting = false;
				}
			}
			else
			{
				this.setState((byte) 0);
				if (!this.approaching)
				{
					if (this.isWaiting)
					{
						this.isWaiting = false;
					}
				}
				else
				{
					this.approaching = false;
				}
			}
		}
	}
	
	/**
	 * Type 2 works on horizontal and vertical gaps, not distance. The two zones overlap at 30 to
	 * 50 px across within 15 rows, where both a strike and a wander can fire.
	 */
	private void decideFlank(TileMap stage, int playerX, int playerY, int dx, int dy, boolean leftClear, boolean rightClear)
	{
		final boolean inStrikeZone = dx >= 30 && dx <= 120 && dy <= 20;
		final boolean tooClose = dx <= 50 && dy <= 15;
		if (inStrikeZone && MathUtil.chance(10))
		{
			this.chooseAttack();
			return;
		}
		if (this.state == 0)
		{
			this.tick();
			if (this.posX < stage.minX || this.posX > stage.maxX)
			{
				this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
				return;
			}
			if (tooClose)
			{
				if (MathUtil.chance(70))
				{
					this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				}
			}
			else
			{
				// At 160 px or more across it chases. From 120 to 159 a chance(12) roll patrols.
				// Closer than 120, every 1500 ms it rolls: 5 or less attacks, 15 or less
				// approaches, 20 or less wanders, anything else restarts the timer.
				if (dx >= 160)
				{
					this.chaseStep(stage, playerX, playerY, leftClear, rightClear);
					return;
				}
				if (dx >= 120)
				{
					if (MathUtil.chance(12))
					{
						this.startPatrol(rightClear);
					}
				}
				else
				{
					if (Sys.now() - this.stateStartTime < 1500L)
					{
						return;
					}
					final int roll = MathUtil.random(100);
					if (roll <= 5)
					{
						this.setState((byte) 4);
					}
					else if (roll <= 15)
					{
						this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else if (roll <= 20)
					{
						this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
					}
					else
					{
						this.stateStartTime = Sys.now();
					}
				}
			}
		}
		else
		{
			if (this.state != 1)
			{
				return;
			}
			this.tick();
			if (tooClose && MathUtil.chance(40))
			{
				this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				return;
			}
			if (this.isPatrolling)
			{
				this.targetX = this.posX;
				this.targetY = playerY;
				if (this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH))
				{
					if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
					{
						return;
					}
					// After lining up on the player's row, a random(100) roll of 30 or less
					// approaches; otherwise the enemy goes idle.
					if (MathUtil.random(100) <= 30)
					{
						this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
					}
					else
					{
						this.setState((byte) 0);
					}
					this.isPatrolling = false;
				}
				else
				{
					this.setState((byte) 0);
					if (this.isPatrolling)
					{
						this.isPatrolling = false;
					}
				}
			}
			else if (this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH))
			{
				if (!this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
				{
					return;
				}
				if (this.approaching)
				{
					if (inStrikeZone && MathUtil.chance(80))
					{
						this.chooseAttack();
					}
					else if (tooClose)
					{
						if (MathUtil.chance(40))
						{
							this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
							return;
						}
					}
					else
					{
						this.setState((byte) 0);
					}
					this.approaching = false;
				}
				else
				{
					if (!this.isWaiting)
					{
						return;
					}
					this.setState((byte) 0);
					this.isWaiting = false;
				}
			}
			else
			{
				this.setState((byte) 0);
				if (!this.approaching)
				{
					if (this.isWaiting)
					{
						this.isWaiting = false;
					}
				}
				else
				{
					this.approaching = false;
				}
			}
		}
	}
	
	/**
	 * Type 3. Arrival uses a tolerance of four times hitW and twice hitH, looser than the other
	 * routines, so an off-stage target counts as reached sooner.
	 */
	private void attackTarget(Pickup player, TileMap stage, int playerY, int dy, boolean leftClear, int viewLeft, int viewRight)
	{
		final int reachW = this.hitW << 2;
		final int reachH = this.hitH << 1;
		if (this.state == 0)
		{
			this.tick();
			// Type 3 cycle: three runs off the stage edge, then a 2000 ms state 3 with approaching
			// set. advance then moves to state 5, then 6, which is a charge that can hit. After that
			// comes a 1000 ms state 3 without approaching, which returns to state 0 and resets
			// burstCount.
			if (this.burstCount < 3)
			{
				// leaveStage aims 30 px past the stage edge the enemy faces, on the player's row.
				this.leaveStage(stage, playerY);
				++this.burstCount;
			}
			else
			{
				this.setState((byte) 3);
				this.stateDuration = 2000L;
				this.approaching = true;
			}
		}
		else
		{
			// Only the run states 1 and 4 move. In other states this routine does nothing.
			if (this.state != 1 && this.state != 4)
			{
				return;
			}
			this.tick();
			// While running to the off-stage target the runner can hit the player. On arrival it
			// starts a wait, and paint hides the sprite for type 3 while isWaiting is set.
			if (!this.isWaiting)
			{
				this.tryHit(this, player, leftClear, dy);
				this.moveTo(this.targetX, this.targetY, reachW, reachH);
				if (this.hasReached(this.targetX, this.targetY, reachW, reachH))
				{
					this.startWaiting();
				}
				return;
			}
			// Reappear inside the view after waiting off-screen
			if (Sys.now() - this.waitStart >= 3000L)
			{
				this.isWaiting = false;
				// The enemy reappears at the view edge on the side of its off-stage target. If the
				// target lies inside the view, posX is left where it was.
				if (this.targetX > viewRight)
				{
					this.posX = viewRight;
				}
				if (this.targetX < viewLeft)
				{
					this.posX = viewLeft;
				}
				// Runs after the first come back on a random row. Once three runs are done, the
				// enemy returns on the player's row, so the charge that follows starts level with
				// the player.
				if (this.burstCount < 3)
				{
					this.posY = MathUtil.randomRange(stage.minY, stage.maxY);
				}
				else
				{
					this.posY = playerY;
				}
				this.setAim(player);
				this.setState((byte) 0);
			}
		}
	}
	
	private void startWaiting()
	{
		this.waitStart = Sys.now();
		this.isWaiting = true;
	}
	
	/**
	 * Type 4. When the player is in range it first rolls a melee attack (chance 20) or a wander
	 * (chance 8), exactly as advance does for its pose states.
	 */
	private void decideBattle(Pickup player, TileMap stage, int playerX, int playerY, int distance, int dx, int dy, boolean leftClear, boolean rightClear)
	{
		if (this.isInAttackRange(dx, dy))
		{
			if (MathUtil.chance(20))
			{
				this.setAttackMode(0);
				return;
			}
			if (MathUtil.chance(8))
			{
				this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				return;
			}
		}
		if (this.state == 0)
		{
			this.tick();
			// Unlike the other routines, type 4 re-enters the stage with approachTarget, whose
			// blocked case flips the target to the other side.
			if (this.posX < stage.minX || this.posX > stage.maxX)
			{
				this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
				return;
			}
			if (this.isNearTarget(dx, dy))
			{
				if (MathUtil.chance(15))
				{
					this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				}
			}
			else
			{
				if (distance > 100)
				{
					if (MathUtil.chance(20))
					{
						this.startPatrol(rightClear);
						return;
					}
				}
				else if (MathUtil.chance(10))
				{
					this.startPatrol(rightClear);
					return;
				}
				// These rolls can start a ranged mode. The pose and approach rolls below still run
				// in the same tick and can replace the state that was just set.
				if (MathUtil.chance(10))
				{
					this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
				}
				else
				{
					if (MathUtil.chance(6))
					{
						this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
						return;
					}
					if (MathUtil.chance(10))
					{
						this.setAttackMode(2);
						this.isPatrolling = false;
					}
					else if (MathUtil.chance(10))
					{
						this.setAttackMode(1);
						this.isPatrolling = false;
					}
					else if (MathUtil.chance(6))
					{
						this.setAttackMode(4);
						this.isPatrolling = false;
					}
				}
				if (MathUtil.chance(20))
				{
					// Poses 9 to 11 are handled in advance, which repeats the in-range rolls and
					// then returns to idle.
					this.setState((byte) MathUtil.randomRange(9, 11));
				}
				else if (MathUtil.chance(20))
				{
					this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
				}
			}
		}
		else
		{
			if (this.state != 1)
			{
				return;
			}
			this.tick();
			if (this.isNearTarget(dx, dy) && MathUtil.chance(4))
			{
				this.wanderStep(stage, playerX, playerY, leftClear, rightClear);
				return;
			}
			if (this.isPatrolling)
			{
				// Patrol up and down between the stage's vertical bounds
				if (this.verticalDir == 0)
				{
					// posY changes by hitH per tick and the direction flips only after a bound is
					// passed. With minY 90 and hitH 4, a posY of 92 steps to 88 before turning.
					if (this.posY > stage.minY)
					{
						this.posY -= this.hitH;
					}
					else
					{
						this.verticalDir = 1;
					}
				}
				else if (this.verticalDir == 1)
				{
					if (this.posY < stage.maxY)
					{
						this.posY += this.hitH;
					}
					else
					{
						this.verticalDir = 0;
					}
				}
				if (MathUtil.chance(10))
				{
					this.approachTarget(stage, dy, playerX, playerY, leftClear, rightClear);
					this.isPatrolling = false;
				}
				else if (dy < 5)
				{
					if (MathUtil.chance(20))
					{
						this.setAttackMode(3);
						this.isPatrolling = false;
					}
				}
				else if (MathUtil.chance(10))
				{
					this.setAttackMode(2);
					this.isPatrolling = false;
				}
				else if (MathUtil.chance(10))
				{
					this.setAttackMode(4);
					this.isPatrolling = false;
				}
			}
			else if (this.approaching)
			{
				if (this.moveTo(this.targetX, this.targetY, this.hitW << 1, this.hitH << 1))
				{
					if (!this.hasReached(this.targetX, this.targetY, this.hitW << 1, this.hitH << 1))
					{
						return;
					}
					if (this.approaching)
					{
						// After an approach that ends in range, the melee strike also records a
						// heading toward the player's current position.
						if (this.isInAttackRange(dx, dy))
						{
							this.setAttackMode(0);
							this.moveAngle = MathUtil.angle(this.posX, this.posY, player.posX, player.posY);
						}
						else
						{
							this.setState((byte) 0);
						}
						this.approaching = false;
					}
				}
				else
				{
					this.setState((byte) 0);
					if (this.approaching)
					{
						this.approaching = false;
					}
				}
			}
		}
	}
	
	private void setAttackMode(int n)
	{
		// On stage 0, modes 1 and 2 are refused outright: attackMode, burstCount and state all
		// stay as they were.
		if (Config.stageIndex == 0)
		{
			if (n == 1 || n == 2)
			{
				return;
			}
		}
		// Mode 2 repeats its attack for 2 to 5 animation passes, and every other mode gets a
		// single pass. Entering state 4 hands control to advance, which calls fireProjectile each
		// tick and counts the passes.
		this.attackMode = n;
		if (this.attackMode == 2)
		{
			this.burstCount = MathUtil.randomRange(2, 5);
		}
		else
		{
			this.burstCount = 1;
		}
		this.setState((byte) 4);
	}
	
	/**
	 * A random(100) roll of 80 or less picks state 4 and anything higher picks state 3. For type
	 * 2, state 3 is the 500 ms attack in advance.
	 */
	private void chooseAttack()
	{
		if (MathUtil.random(100) <= 80)
		{
			this.setState((byte) 4);
		}
		else
		{
			this.setState((byte) 3);
		}
	}
	
	private void fireProjectile(TileMap stage, Pickup player, final int currentFrame, final boolean leftClear, final int dy)
	{
		// A shot spawns only when the frame passed in equals frameCount - 2. This fires once per
		// pass of the attack animation, not on every tick.
		final int frameCount = this.sprite.getFrameCount();
		switch (this.attackMode)
		{
			case 0:
			{
				this.tryHit(this, player, leftClear, dy);
				break;
			}
			case 1:
			{
				if (currentFrame == frameCount - 2)
				{
					// All 2 to 5 shots of the volley spawn in the same tick, at the enemy's
					// position and with the same direction.
					final int count = MathUtil.randomRange(2, 5);
					Projectile shot = null;
					boolean inside = false;
					// Projectile kind 1 is used when posY is more than 20 px inside both vertical
					// bounds, and kind 5 otherwise. With minY 100 and maxY 200, posY 121 to 179
					// gives kind 1, while 120 gives kind 5.
					if (this.posY > stage.minY + 20 && this.posY < stage.maxY - 20)
					{
						inside = true;
					}
					for (int i = 0; i < count; ++i)
					{
						if (inside)
						{
							shot = new Projectile(this.scene, this.scene.fireSprites, this.posX, this.posY, (byte) 1, leftClear);
						}
						else
						{
							shot = new Projectile(this.scene, this.scene.fireSprites, this.posX, this.posY, (byte) 5, leftClear);
						}
						this.scene.addSprite(shot);
					}
				}
				break;
			}
			case 2:
			{
				if (currentFrame == frameCount - 2)
				{
					Projectile shot = null;
					boolean inside = false;
					if (this.posY > stage.minY + 20 && this.posY < stage.maxY - 20)
					{
						inside = true;
					}
					if (inside)
					{
						shot = new Projectile(this.scene, this.scene.fireSprites, this.posX, this.posY, (byte) 1, leftClear);
					}
					else
					{
						shot = new Projectile(this.scene, this.scene.fireSprites, this.posX, this.posY, (byte) 5, leftClear);
					}
					this.scene.addSprite(shot);
				}
				break;
			}
			case 3:
			{
				if (currentFrame == frameCount - 2)
				{
					Projectile shot = new Projectile(this.scene, this.scene.fireSprites, this.posX, this.posY, (byte) 3, leftClear);
					this.scene.addSprite(shot);
				}
				break;
			}
			case 4:
			{
				if (currentFrame == frameCount - 2)
				{
					Projectile shot = new Projectile(this.scene, this.scene.fireSprites, this.posX, this.posY, (byte) 4, leftClear);
					this.scene.addSprite(shot);
				}
				break;
			}
		}
	}
	
	/**
	 * Only type 1 blocks: from idle or moving, a chance(30) roll enters state 3, and an enemy
	 * already in state 3 always blocks. For every other case it returns false.
	 */
	public final boolean tryBlock()
	{
		if (this.type == 1)
		{
			if (this.state == 0 || this.state == 1)
			{
				if (MathUtil.chance(30))
				{
					this.setState((byte) 3);
					return true;
				}
			}
			else if (this.state == 3)
			{
				return true;
			}
		}
		return false;
	}
	
	// Follows the path: vertically to pathY, then across to targetX, then to targetY.
	private boolean advancePath()
	{
		switch (this.pathStep)
		{
			case 0:
			{
				// Each leg takes at least one tick more than its moves, because arrival is only
				// noticed on the tick after the last moveTo.
				if (this.hasReached(this.posX, this.pathY, this.hitW, this.hitH))
				{
					++this.pathStep;
				}
				else
				{
					this.moveTo(this.posX, this.pathY, this.hitW, this.hitH);
				}
				return false;
			}
			case 1:
			{
				if (this.hasReached(this.targetX, this.pathY, this.hitW, this.hitH))
				{
					++this.pathStep;
				}
				else
				{
					this.moveTo(this.targetX, this.pathY, this.hitW, this.hitH);
				}
				return false;
			}
			case 2:
			{
				if (this.hasReached(this.targetX, this.targetY, this.hitW, this.hitH))
				{
					++this.pathStep;
				}
				else
				{
					this.moveTo(this.targetX, this.targetY, this.hitW, this.hitH);
				}
				return false;
			}
			case 3:
			{
				// pathStep stays at 3, so later calls keep reporting arrival until retreatTo
				// starts a new path.
				return true;
			}
			default:
			{
				// Any other pathStep value abandons the path and returns the enemy to idle.
				this.setState((byte) 0);
				this.isOnPath = false;
				return false;
			}
		}
	}
	
	public final void setState(byte state)
	{
		try
		{
			// Repeating the current state is ignored, except for states 2 and 3. Those are applied
			// again, so a fresh hit restarts the hurt state and state 3 restarts its timing.
			if ((this.state != state || this.state == 2 || this.state == 3))
			{
				if (state == 2 || (state == 5 && this.type != 3))
				{
					this.isAggro = true;
				}
				// prevState is captured only when the enemy enters state 2 from another state.
				// Repeated hits keep the state it had before the first hit, which the type 3 hurt
				// branch restores.
				if (this.state != 2 && state == 2)
				{
					this.prevState = this.state;
				}
				super.applyState(state);
				// States 13, 14 and 15 reuse animations 1, 9 and 2. Every other state plays the
				// animation with its own number.
				if (this.state == 13)
				{
					this.sprite.setAnimation(1);
				} else if (this.state == 14) {
					this.sprite.setAnimation(9);
				} else if (this.state == 15) {
					this.sprite.setAnimation(2);
				} else {
					this.sprite.setAnimation(state);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Full health for the kind its sheet shows, and alive again. Callers set the kind only after
	 * this, so the sheet tells it.
	 */
	public final void reset()
	{
		Level sheet = this.sprite.level;
		// Sheets are compared by identity with the scene's four sheets. Any other sheet gives 100.
		this.maxHealth = sheet == scene.jokerSprites ? 600 : (sheet == scene.fatSprites ? 300 : (sheet == scene.motoSprites ? 200 : (sheet == scene.bitchSprites ? 150 : 100)));
		this.health = this.maxHealth;
		this.alive = true;
	}
	
	public final void attachShot(Projectile shot)
	{
		// The attached projectile becomes the overlay that type 0 draws over its body and strikes
		// with in tryHit.
		this.overlay = shot;
	}
	
	public final void setTactic(byte tactic) {
		// For any type other than 0 the call is ignored and tactic stays 0.
		if (this.type == 0) {
			this.tactic = tactic;
		}
	}

	/**
	 * Only type 0 has a tactic. Any other type reports -1, which matches none of the tactic
	 * branches in advance.
	 */
	private byte getTacticIndex() {
		if (this.type == 0) {
			return this.tactic;
		}
		return (byte)-1;
	}

	/**
	 * Upper bound for a random(100) roll that approaches in decideMelee and decideRanged. Values
	 * outside 0 to 3 give 50.
	 */
	private int getAggroWeight() {
		switch (this.tactic) {
			case 0: return 5;
			case 1: return 40;
			case 2: return 20;
			case 3: return 80;
		}
		return 50;
	}

	/**
	 * Added to the aggro weight in decideRanged to form the retreat band. For example, tactic 1
	 * retreats on rolls from 41 to 70.
	 */
	private int getFleeWeight() {
		switch (this.tactic) {
			case 0: return 2;
			case 1: return 30;
			case 2: return 60;
			case 3: return 10;
		}
		return 50;
	}

	/**
	 * Wait before the mid-range roll in decideAggressive, decideRanged and decideMelee.
	 * decideCautious uses its own fixed 300 ms instead.
	 */
	private int getCooldownMs() {
		switch (this.tactic) {
			case 0: return 5000;
			case 1: return 5000;
			case 2: return 5000;
			case 3: return 1000;
		}
		return 5000;
	}

	/**
	 * Chance of wandering when close, used by decideRanged and decideMelee.
	 */
	private int getLeapChance() {
		switch (this.tactic) {
			case 0: return 10;
			case 1: return 20;
			case 2: return 40;
			case 3: return 10;
		}
		return 10;
	}

	/**
	 * Horizontal band from half a reach to one and a half reaches, within 10 rows. With reach 30
	 * that is dx from 15 to 45.
	 */
	private boolean isInAttackRange(int dx, int dy)
	{
		final int n = this.reach >> 1;
		return dx >= n && dx <= this.reach + n && dy <= 10;
	}
	
	/**
	 * Covers dx from 0 to half a reach, so at exactly half a reach it overlaps isInAttackRange.
	 */
	private boolean isNearTarget(int dx, int dy)
	{
		return dx <= this.reach >> 1 && dy <= 10;
	}
	
	private void tryHit(Actor attacker, Pickup target, boolean leftClear, int dy)
	{
		// A hit needs a hittable target, an attacker sprite with a non-zero box, overlapping
		// boxes, and a row gap under maxDy.
		if (target.isHittable())
		{
			final Sprite2 sprite = attacker.sprite;
			final boolean hasBox = sprite.getBoxWidth() != 0 && sprite.getBoxHeight() != 0;
			if (hasBox)
			{
				final int[] attackBox = attacker.getAttackBox();
				final int[] bodyBox = target.getBodyBox();
				final boolean overlaps = Config.intersects(attackBox, bodyBox);
				// Only an attacker of kind 1 is cast to Projectile. Its hit count, damage and
				// knock-down rule replace this enemy's.
				final boolean armed = attacker.kind == 1;
				Projectile weapon = null;
				if (armed)
				{
					weapon = (Projectile) attacker;
				}
				// The allowed row gap is 10 by default and for an armed attacker, 15 for type 1
				// and 6 for type 2. So a type 2 strike at a gap of 6 misses even when the boxes
				// overlap.
				int maxDy = 10;
				if (armed)
				{
					maxDy = 10;
				}
				else if (this.type == 1)
				{
					maxDy = 15;
				}
				else if (this.type == 2)
				{
					maxDy = 6;
				}
				if (overlaps && dy < maxDy)
				{
					// The sparks are centred on the attack box, read as x, y, width and height. A
					// box of 40, 60, 20, 10 gives the point 50, 65.
					final int hitX = attackBox[0] + (attackBox[2] >> 1);
					final int hitY = attackBox[1] + (attackBox[3] >> 1);
					int sparks = 2;
					if (armed)
					{
						sparks = weapon.getHitCount();
					}
					int damage = this.getDamage();
					if (armed)
					{
						damage = weapon.getDamage();
					}
					target.damage(damage);
					this.showHit(bodyBox, hitX, hitY, sparks);
					boolean knockDown;
					if (armed)
					{
						knockDown = weapon.knocksDown(target);
					}
					else
					{
						knockDown = this.knocksDown();
					}
					// The target is turned to face the attacker: it faces right when it stands on
					// the attacker's left.
					target.face(!leftClear);
					// A knock-down puts the target into state 5. Any other hit puts it in state 2
					// and pushes it back 5.
					if (knockDown)
					{
						target.changeState((byte) 5);
					}
					else
					{
						target.changeState((byte) 2);
						target.shove(-5);
					}
				}
			}
		}
	}
	
	/**
	 * Melee damage by type: 50 for type 1, 15 for type 2, 20 for type 3, 40 for type 4. Type 0 and
	 * any other type get 20.
	 */
	private int getDamage()
	{
		if (this.type == 1)
		{
			return 50;
		}
		if (this.type == 2)
		{
			return 15;
		}
		if (this.type == 3)
		{
			return 20;
		}
		if (this.type == 4)
		{
			return 40;
		}
		return 20;
	}
	
	/**
	 * Types 1, 3 and 4 always knock the player down, and type 0 never does. Type 2 does so only on
	 * the second-to-last frame of its state 3 attack.
	 */
	private boolean knocksDown()
	{
		if (this.type == 1)
		{
			return true;
		}
		if (this.type == 3)
		{
			return true;
		}
		if (this.type == 2)
		{
			return this.state == 3 && this.getCurrentFrame() == this.sprite.getFrameCount() - 2;
		}
		return this.type == 4;
	}
	
	/**
	 * Reports true for an enemy that has not yet seen the player, that lies on the ground (state 5
	 * or 8, not type 3), or, for type 3, that is hidden off stage or exploding.
	 */
	public final boolean isOutOfFight()
	{
		if (!this.isAggro)
		{
			return true;
		}
		if ((this.state == 5 || this.state == 8) && this.type != 3)
		{
			return true;
		}
		return (this.isWaiting || this.state == 15) && this.type == 3;
	}
	
	private void leaveStage(TileMap stage, int row)
	{
		if (this.facingLeft())
		{
			// The run ends 30 px beyond the stage's x bounds on the side the enemy faces, so with
			// minX 0 it stops at -30.
			this.targetX = stage.minX - 30;
		}
		else
		{
			this.targetX = stage.maxX + 30;
		}
		this.targetY = row;
		this.moveAngle = MathUtil.angle(this.posX, this.posY, this.targetX, this.targetY);
		// A chance(50) roll picks the run state 1 or 4. attackTarget moves in both, and the type 3
		// hurt branch restores either one after a hit.
		if (MathUtil.chance(50))
		{
			this.setState((byte) 1);
		}
		else
		{
			this.setState((byte) 4);
		}
	}
	
	/**
	 * With a hazard active, a cleared wave only restarts the hazard timer. Otherwise stopIndex
	 * moves on, and levelEnding is set only when that test fails.
	 */
	private void onWaveCleared(TileMap stage)
	{
		if (this.scene.hazardActive)
		{
			this.scene.lastRoadsterTime = Sys.now();
		}
		else if (stage.stopIndex <= stage.stops.length - 1)
		{
			++stage.stopIndex;
			// waitingForPlayer is raised each time the stop index moves on.
			this.scene.waitingForPlayer = true;
		}
		else
		{
			this.scene.levelEnding = true;
		}
	}
}
