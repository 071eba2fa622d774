/*
 * Drives a fighting sprite. It wanders until its target is within the close box, then approaches
 * in state 10, picks an attack variant by chance once inside the attack box, can leap away in
 * state 14, and blocks hits in state 7 with odds that depend on how it faces its target. initFrame
 * copies tuning values from attributes into counters. updateState refreshes the target in states
 * 0, 3, 5 and 10 before the base update, then handles states 10 to 14 itself, while the on-hooks
 * handle the other phases. The leap spans several calls: updateState sets pendingLeap, onIdle
 * saves the step size and enters state 14, and state 14 restores the step when it ends.
 */
import javax.microedition.lcdui.Graphics;

public final class Warrior extends MovingSprite {
	
	/**
	 * Holds counters[16] across a leap so state 14 can restore it.
	 */
	private int savedStep = 4;
	/**
	 * Set by updateState when the leap roll succeeds; consumed by the next onIdle.
	 */
	private boolean pendingLeap = false;

	/**
	 * Rows 5 and 6 hold three four-direction sets each, chosen by variant or subState times four
	 * plus the direction.
	 */
	private static short[][] frameTable = {
		{ 0, 0, 1, 2 },
		{ 0, 0, 1, 2 },
		{ 0, 0, 1, 2 },
		{ 3, 3, 4, 5 },
		{ 3, 3, 4, 5 },
		{ 6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14 },// 攻击
		{ 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26 },
		{ 15, 15, 16, 17 },
		{ 30, 30, 31, 32 },
		{ 3, 3, 4, 5 },
		{ 3, 3, 4, 5 },
		{ 3, 3, 4, 5 },
		{ 27, 27, 28, 29 },
		{ 33, 33, 34, 35 },
		{ 40, 40, 42, 41 },
	};

	public Warrior() {
		
		setFrames(frameTable);

	}

	public final void initFrame(){

		// counters needs 71 slots before the base init. Slots 57/58, 59/60 and 68/66 are the width
		// and height of the close, attack and leap boxes that GameUtil.inRange tests in the facing
		// direction.
		counters = new int[71];
		super.initFrame();
		
		counters[9] = attributes[25];
		
		counters[17] = attributes[35];
		counters[18] = attributes[36];
		
		counters[59] = attributes[42];
		counters[60] = attributes[41];

		counters[57] = attributes[40];
		counters[58] = attributes[39];				
		
		counters[15] = counters[16] = attributes[26];
		counters[1] = attributes[59];
		counters[62] = attributes[37];
		counters[65] = attributes[38];
		counters[61] = attributes[44];
		counters[64] = attributes[57];
		counters[63] = attributes[58];
		
		counters[26] = attributes[60];

		counters[32] = attributes[61];
		counters[33] = attributes[63];
		counters[27] = attributes[62];
		counters[34] = attributes[65];
		counters[28] = attributes[64];	
		
		counters[5] = counters[6] = attributes[27];
		counters[10] = attributes[28];
		counters[36] = attributes[71];
		counters[35] = attributes[66];
		counters[37] = attributes[67];
		counters[68] = attributes[56];
		counters[66] = attributes[55];
		counters[67] = attributes[54];
		counters[69] = attributes[53];
		
		counters[70] = attributes[43];
		counters[44] = attributes[51];
		counters[45] = attributes[52];
		counters[40] = attributes[45];
		counters[41] = attributes[46];
		counters[42] = attributes[47];
		counters[43] = attributes[48];
		counters[38] = attributes[49];
		counters[39] = attributes[50];
		counters[22] = attributes[31];
		counters[23] = attributes[30];
		counters[21] = attributes[29];
		counters[24] = attributes[33];
		counters[25] = attributes[34];
		counters[12] = attributes[32];
		counters[56] = attributes[24];
		
		counters[47] = 0;

		initialized = true;

	}
	/**
	 * Choose the proper frame from the frame table based on the sprite's state
	 * and direction.
	 */
	public final void applyFrame() {
		// Example: state 6 with subState 2 facing 1 gives index 9, so frameTable[6][9] = 24; a
		// negative state with positive attributes[7] shows that image instead.
		byte sel = 0;
		switch (attributes[3]) {
		case 5:
			sel = variant;
			break;
		case 6:
			sel = subState;
			break;
		}
		if (attributes[3] < 0 && attributes[7] > 0) {
			setImage(attributes[7]);
			return;
		}

		if ((sel << 2) + attributes[15] < frameTable[attributes[3]].length) {
			setImage(frameTable[attributes[3]][(sel << 2) + attributes[15]]);
		}
	}

	/**
	 * Updates the state of the sprite.
	 */
	public final boolean updateState() {
		// The target is refreshed only in these states, so a leap or a recovery keeps the target
		// chosen earlier.
		if (isState((short) 0) || isState((short) 3)
				|| isState((short) 5) || isState((short) 10)) {
			target = findTarget();
		}

		if (super.updateState()) {
			return false;
		}

		switch (attributes[3]) {
		case 10:
			{
				Warrior self = this;
				// Facing is reset toward the target on entry or when the animation ends, but only
				// while holdTicks is 0; holdTicks is then loaded from counters[65].
				if (self.tickCount == 1 || self.isIdle()) {
					if (self.holdTicks == 0) {
						self.setFrameAndApply(
							
							self.directionTo(self.target, 0)
								);
						
						self.holdTicks = (byte) self.counters[65];
					}
				}
				boolean moved = self.tryMove(self.attributes[15]);

				// Leaving close range or a blocked step ends the approach with a 15-tick cooldown
				// in state 0; the attack checks below still run and can override that state.
				if (self.inCloseRange() && moved) {
				} else {
					self.cooldown = 15;
					self.setState((short) 0);
				}
				//以下是欲使 Warrior攻击Enemy的
				Warrior self1 = self;
				// Inside the attack box with actionTimer at 0: variant 2 has even odds when
				// counters[70] is positive; otherwise a roll on counters[61] picks variant 0,
				// keeping the old one if the animation is still running, and failing that a 50/50
				// roll picks 1 or 0.
				if (GameUtil.inRange(DirectionTable.angleAt(self.attributes[15]),
						self1.attributes[8], self1.attributes[9], self1.counters[59], self1.counters[60],
						self1.target.attributes[8], self1.target.attributes[9])
						&& self.actionTimer == 0) {
					
					if (self.counters[70] > 0) {
						if (GameUtil.roll(50)) {
							self.variant = 2;
						} else
							self.variant = 0;
					} else if (GameUtil.roll(self.counters[61])) {
						if (self.isIdle()) {
							self.variant = 0;
						}
					} else if (GameUtil.roll(50)) {
						self.variant = 1;
					} else
						self.variant = 0;
					self.setState((short) 5);
				} else if (GameUtil.inRange(DirectionTable.angleAt(self.attributes[15]), 
						self1.attributes[8], self1.attributes[9], self1.counters[68], self1.counters[66], 
						self1.target.attributes[8], self1.target.attributes[9])
						&& GameUtil.roll(self.counters[67])){
					// A roll on counters[67] inside the leap box arms the leap, which onIdle then
					// starts from state 0.
					self.pendingLeap = true;
					self.setState((short) 0);
				} else if (self.inCloseRange()) {
						// In close range only variant 2 is tried, and only when counters[70] is
						// positive and actionTimer is 0.
						if (self.actionTimer == 0) {
						if (self.counters[70] > 0) {
							if (GameUtil.roll(self.counters[61])) {
								if (self.isIdle()) {
									self.variant = 2;
									self.setState((short) 5);
								}
							}
						}
					}
				}
				return true;
			}
		case 11:
			return true;
		case 12:
			if (isIdle()) {
				setState((short) 13);
			}
			return true;
		case 13:
			if (isIdle()) {
				setState((short) 0);
			}
			return true;
		case 14:
			{
				Warrior self = this;
				short sheet = self.attributes[6];
				SpriteAnimation anim = ResourceLoader.shapes[sheet];
				
				// During the leap in state 14, the step size comes from the current animation
				// frame's data. savedStep restores it when the leap ends.
				self.counters[16] = anim.getFrameStep(
						frameTable[self.attributes[3]][self.attributes[15]],
						self.frameOffset[0]);
				self.tryMove(self.attributes[15]);

				// When the leap animation ends, the normal step is restored and the sprite turns
				// to face the opposite way.
				if (self.isIdle()) {
					self.counters[16] = self.savedStep;
					self.setFrameAndApply(self.backDirection());
					self.setState((short) 0);
				}
				break;
			}
		}
		
		return false;
	}
	
	/**
	 * Needs a non-null target; tests the close box counters[57] by counters[58] in the facing
	 * direction.
	 */
	private boolean inCloseRange(){
		return GameUtil.inRange(DirectionTable.angleAt(attributes[15]),
				attributes[8], attributes[9], counters[57], counters[58],
				target.attributes[8], target.attributes[9]);
	}
	
	/**
	 * A pending leap comes first: the step is saved, the sprite faces away from a freshly found
	 * target and enters state 14. Otherwise, once cooldown has counted down to 0, it goes to state
	 * 10 if the target is close and to state 3 if not.
	 */
	public final void onIdle() {
		super.onIdle();
		if (pendingLeap) {
			pendingLeap = false;
			savedStep = counters[16];
			setFrameAndApply(DirectionTable.oppositeDirection(directionTo(findTarget(), 0)));
			setState((short) 14);
			return;
		}
		if (cooldown > 0) {
			cooldown--;
		} else {
			//以下是欲使 Warrior攻击Enemy的
			if (inCloseRange()) {
				setState((short) 10);
			} else {
				setState((short) 3);
			}
		}
	}

	/**
	 * A blocked step turns the sprite around for a 10-tick pause; reaching close range switches to
	 * state 10, and the end of the animation picks a random facing with randomInt(4).
	 */
	public final void onAiTick() {

		boolean moved = tryMove(getFrame());

		if (!moved) {
			setFrameAndApply(backDirection());
			cooldown = 10;
			setState((short) 0);
		}

		if (inCloseRange()) {
			setState((short) 10);
		} else if (isIdle()) {
			setFrameAndApply((short) GameUtil.randomInt(4));
			cooldown = 10;
			setState((short) 0);
		}
	}

	public final void onAttack() {
		super.onAttack();
		
		// Adds one more getTickRate() to frameOffset[1] on each call while the sprite is not
		// stopped.
		if (!isStopped() && getTickRate() > 0) {
			frameOffset[1] += getTickRate();
		}

		if (isActionFrame()) {

			beginAttack();

			if (isReady()) {

				//以下是欲使Warrior朝Enemy生成投影物
				faceTarget(target);
				// Only variant 2 with counters[70] equal to 1 fires a projectile, from spawnPoint
				// toward 18 pixels above the target, with strength counters[17] plus counters[19].
				if (variant == 2) {
					if (counters[70] == 1) {
						short[] offset = spawnPoint();
						int angle = GameUtil.angleOf(
								target.attributes[8] - offset[0],
								target.attributes[9]
										- 18 - offset[1]);
						int direction = Projectile.mapDirection(DirectionTable.sectorFor(angle, 2));
						Projectile.spawn(null, 5, attributes[6],
								direction + 47, 39,
								offset[0], offset[1], 0, 0, angle,
								13, counters[17]
										+ counters[19], this, false);
					}
				}
			}
		}
		if (isIdle()) {

			// actionTimer from counters[62] blocks the next attack choice in state 10 until it is
			// back to 0.
			actionTimer = (short) counters[62];
			setState((short) 0);
		}
	}

	public final void onDefend() {
		if (tickCount == 1) {
			addMessage(-1, "防御");
		}
		// counters[16] is swapped for the current frame's step only for this backward move and
		// then put back, so the normal step is unchanged.
		short saved = (short) counters[16];
		counters[16] = ResourceLoader.shapes[attributes[6]].getFrameStep(
				attributes[7], frameOffset[0]);
		tryMove(backDirection());
		counters[16] = saved;
		if (isIdle()) {

			// At the end, a roll on counters[64] answers with attack variant 0; otherwise the
			// sprite returns to state 0.
			if (GameUtil.roll(counters[64])) {
				variant = 0;
				setState((short) 5);
			} else
				setState((short) 0);
		}
	}

	/**
	 * Every sub-state knocks back. Sub-state 2 can end early once the last frame is reached,
	 * frameOffset[1] exceeds 20 and roll(1, 100) succeeds, and it then leads through states 12 and
	 * 13 instead of straight to 0.
	 */
	public final void onRecover() {
		super.onRecover();
		boolean finished = false;
		switch (subState) {
		case 0:
			knockBack();
			break;

		case 1:
			knockBack();
			break;
		case 2:
			knockBack();

			if (frameOffset[0]
					+ 1 >= ResourceLoader.shapes[attributes[6]].entryCounts[attributes[7]]
					&& frameOffset[1] > 20 && GameUtil.roll(1, 100)) {
				finished = true;
			}
			break;
		}
		// tickCount > 1 keeps the phase from ending on its first tick.
		if (finished || (tickCount > 1 && isIdle())) {
			if (subState == 2) {
				setState((short) 12);
			} else {
				setState((short) 0);
			}
			subState = 0;
		}
	}

	public final void onEnd() {
		super.onEnd();
		TileMap.setTileAt((byte) 2, attributes[8], attributes[9], (byte)-1);
		// On death, the player heals by a tenth of counters[6], for example 10 from 100, up to the
		// maximum, and the occupancy tile is cleared.
		World.player.heal((short) (World.player.counters[6]/10));
	}


	/**
	 * States 7 and 1, and state 6 while charges remain, ignore hits and return false. The block
	 * chance is counters[63] when facing the target, a third when facing away, and two thirds from
	 * the side: with 30 that gives 30, 10 and 20.
	 */
	public final boolean onHitBy(Enemy attacker) {

		if (attributes[3] != 7 
				&& attributes[3] != 1 && !(attributes[3] == 6 && charges > 0 )) {
			int chance = counters[63];
			if (directionTo(target, 0) == attributes[15]) {

			} else if (backDirection() == directionTo(target, 0)) {
				chance = chance / 3;
			} else {
				chance = chance / 3 * 2;
			}

			// A block with immune[2] off turns toward the attacker and enters state 7 without
			// taking the hit.
			if (GameUtil.roll(chance) && !immune[2]) {

				setFrameAndApply(directionTo(attacker, 0));
				setState((short) 7);
				return false;
			}

			// In state 14 the sprite turns around before the base hit handling runs.
			if (attributes[3] == 14) {
				setFrameAndApply(backDirection());
			}
			if (super.onHitBy(attacker) && counters[5] > 0) {
				setFrameAndApply(directionTo(attacker, 0));
			}

			return isStopped();
		}
		return false;
	}

	/**
	 * Uses the same block rule as onHitBy but does not turn on a block; after a hit it faces
	 * attacker.parent.
	 */
	public final boolean onHit(SpriteBase attacker) {
		
		if (attributes[3] != 7 
				&& attributes[3] != 1 && !(attributes[3] == 6 && charges > 0 )) {
			int chance = counters[63];
			
			if (directionTo(target, 0) == attributes[15]) {

			} else if (backDirection() == directionTo(target, 0)) {
				chance = chance / 3;
			} else {
				chance = chance / 3 * 2;
			}
			
			if (GameUtil.roll(chance)
					&& !immune[2]) {
				setState((short) 7);
				return false;
			}
			
			if (super.onHit(attacker) && counters[5] > 0) {
				setFrameAndApply(directionTo(attacker.parent, 0));
			}

			return isStopped();
		}
		return false;
	}

	public final SpriteAnimation drawSprite(Graphics g, int alt, int placement) {
		SpriteAnimation bmp = null;
		bmp = super.drawSprite(g, alt, placement);
		return bmp;
	}

}
