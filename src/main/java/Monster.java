/**
 * Keeps a sprite near a home sprite, found by the id in counters[61], and lets it shoot at
 * whatever the home is targeting. On its first update it resolves the home, registers as the
 * home's pet when the home is a PlayerHero, and copies the home's level minus one through
 * setLevel. updateState then runs state 9, moving toward home, and state 10, a down phase that
 * ends after counters[59] ticks with counters[5] refilled. checkRange compares the distance to
 * home with an outer and an inner box and snaps the sprite onto the home when it strays outside
 * the outer one. onIdle borrows the home's target, and onAttack fires projectiles at it.
 */
public final class Monster extends AbstractMapLayer {

	private GridMover home = null;

	private boolean patrolling = true;

	/**
	 * Each row is a state; entries are indexed by (variant << 2) + direction, so row 5 holds two
	 * four-direction sets for attack variants 0 and 1.
	 */
	private static short[][] frameTable = {
			{ 0, 0, 1, 2 } ,
			{ 0, 0, 1, 2 } ,
			{ 0, 0, 1, 2 } ,
			{ 3, 3, 4, 5 } ,
			{ 3, 3, 4, 5 } ,
			{ 9, 9, 10, 11, 9, 9, 9, 9, 12, 12, 13, 14, 12, 12, 12, 12 } ,// 攻击
			{ 24, 24, 25, 26 },
			{ 0, 0, 1, 2},
			{ 15, 15, 16, 17} ,
			{ 6, 6, 7, 8} ,
			{ 3, 3, 4, 5} ,
			{ 15, 15, 16, 17} ,
	} ;

	public Monster() {
		setFrames(frameTable);
	}

	/**
	 * Ticks spent in state 10; after counters[59] of them the sprite goes back to state 9.
	 */
	private int idleCount = 0;

	private int chaseTimer = 0;
	
	public final void initFrame() {

		// counters needs 64 slots before the base init; counters[5] and counters[6] start equal,
		// as the current value and the maximum it is refilled to.
		counters = new int[64];
		super.initFrame();
		
		counters[46] = 10;
		
		counters[6] = counters[5] = attributes[16];
		counters[18] = attributes[17];
		counters[17] = attributes[18];
		
		counters[48] = attributes[19];
		counters[49] = attributes[20];
		counters[50] = attributes[21];
		counters[51] = attributes[22];
		counters[52] = attributes[23];
		counters[53] = attributes[24];
		counters[16] = counters[53];
		counters[54] = attributes[25];
		counters[55] = attributes[26];
		counters[56] = attributes[27];
		counters[57] = attributes[28];
		counters[58] = attributes[29];
		counters[59] = attributes[30];
		counters[60] = attributes[31];
		counters[61] = attributes[32];

		counters[62] = 10;
		
		counters[9] = 1;
	}

	public final boolean updateState() {
		// A target in state 8 or with counters[5] at or below zero is dropped.
		if (target !=null) {
			if (target.attributes[3] == 8 ||
					target.counters[5] <= 0) {
				target = null;
			}
		}

		// The home is looked up once; until a sprite with id counters[61] exists, every update
		// returns false at once.
		if (home == null) {
			int id = counters[61];
			Monster self = this;
			self.home = (GridMover) World.getSprite(id);			

			if (self.home instanceof PlayerHero) {
				((PlayerHero) self.home).pet = self;
			}
			if (self.home == null) {
				return false;
			}
			// A home at level L above 1 sets this sprite to level L - 1; for example level 4 gives
			// level 3, so counters[6] = 750 + 150 = 900.
			if (self.home.counters[9] > 1) {
				self.setLevel(self.home.counters[9]-1);
			}
		} 
		
		// Dropping to zero sends it to state 10, and counters[5] is set to 1 so this branch fires
		// once per fall.
		if (counters[5]<=0) {
			setState((short) 10);
			counters[5] = 1;
		}
		TileMap.setTileAt((byte) 2, attributes[8], attributes[9],(byte)-1);
		// A true result from the base update ends this tick.
		if (super.updateState()) {
			return false;
		}

		switch (attributes[3]) {

		case 9:{
			Monster self = this;
			switch (self.checkRange()) {
			case 1:

				break;
			case 2:
				self.setState((short) 0);
				break;
			}

			if (self.isIdle()) {
				self.setFrameAndApply(self.directionTo(self.home, 0));

			}
			self.moveTowardTarget();
			break;}
		case 10:{
			Monster self = this;
			// Post-increment compares the old count: with counters[59] = 3 the return to state 9
			// happens on the fourth call.
			if ((idleCount++) >= self.counters[59]) {
				idleCount = 0;
				self.setState((short) 9);
				self.counters[5] = self.counters[6];				
			}
			break;}		
		default:
			break;
		}
		return false;
	}

	/**
	 * The home's target is borrowed only while the home is not in state 8 and has positive
	 * counters[5], and the target itself must pass the same checks. An attack (state 5) starts
	 * only when the target stands inside the camera view.
	 */
	public final void onIdle() {
		Monster self = this;
		Enemy found = null;
		Enemy other = self.home != null ? (Enemy)self.home : null;
		if (other != null) {
			found = other.target!= null && other.attributes[3]!=8 && other.counters[5] > 0 ? other.target : null;
		}
		other = found;
		if (other != null) {
			if (other.attributes[3] == 8 ||
					other.counters[5] <= 0) {
				other = null;
			}
		}
		if (other != null) {

			self.target = other;
			if (self.isIdle()) {
				if (GameUtil.pointInBounds(this.target.attributes[8], this.target.attributes[9], Camera.getViewBounds())) {
					self.setState((short) 5);
				}
			}
			return;
		}


		if (target == null) {
			// checkRange result 1 sets state 9 and result 2 keeps the state; result 0 has already
			// placed the sprite on the home.
			switch (checkRange()) {
			case 1:
				setState((short) 9);
				break;
			case 2:

				break;
			case 3:
				setState((short) 3);
				break;
			}
			if (isIdle()) {
				setFrameAndApply(directionTo(home, 0));
			}	
		}
	}
	
	public final void onAttack() {
		super.onAttack();
		
		if (target == null) {
			setState((short) 9);
			return;
		}
		
		beginAttack();
		chaseTimer--;

		// Each action frame fires a projectile aimed 18 pixels above the target's position, except
		// at Sentry targets; the projectile strength is counters[17].
		if (patrolling) {
			if (isActionFrame() && target != null && !(target instanceof Sentry)) {

				int angle = GameUtil.angleOf(target.getX() - attributes[8],
						target.getY() - 18 - attributes[9]);
				Projectile.spawn(null, 25, attributes[6], 27, 28,
						attributes[8], attributes[9],0,0, angle, 13,
						counters[17], this, false);
				
				chaseTimer = 10;
			}
		} else {
			faceTarget(target);
			if (isIdle()) {

				beginAttack();			 
				setState((short) 0);
				if (GameUtil.roll(counters[63])) {
					variant = 1;
				} else {
					variant = 0;
				}
			}
		}

		// When the animation ends, the sprite goes back to state 9.
		if (isIdle()) {
			setState((short) 9);
		}
	}

	/**
	 * Steps along the current facing, commits the position, and stops in state 0 once inside the
	 * inner box.
	 */
	public final void moveTowardTarget() {
		stepInDirection(getFrame());
		setPosition(posX, posY);
		switch (checkRange()) {
		case 2:
			setState((short) 0);
			break;
		}
	}

	/**
	 * A negative state with positive attributes[7] shows that image directly; otherwise, for
	 * example, variant 2 facing 1 picks frameTable[5][9] = 12, and an index past the row's end
	 * leaves the image unchanged.
	 */
	public final void applyFrame() {
		byte sel = 0;
		switch (attributes[3]) {
		case 5:
			sel = variant;
			break;
		case 6:
			sel = 0;
			break;
		default:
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
	 * Compares the per-axis distance to home with the outer box counters[49] by counters[50] and
	 * the inner box counters[51] by counters[52]. It returns 2 inside the inner box, 1 between the
	 * two, and 0 outside, after dropping the target and placing the sprite on home. Example: outer
	 * 100 by 80 and inner 30 by 30 with offset 50,10 give 1.
	 */
	private byte checkRange() {

		short x1 = home.attributes[8];
		short y1 = home.attributes[9];
		short x2 = attributes[8];
		short y2 = attributes[9];
		int w = Math.abs(x1 - x2);
		int h = Math.abs(y1 - y2);

		if (w < counters[49] && h < counters[50]) {
			if (w < counters[51] && h < counters[52]) {
				return 2;
			} else {
				return 1;
			}
		}
		target = null;
		attributes[8] = home.attributes[8];
		attributes[9] = home.attributes[9];
		return 0;
	}

	public final void onEnd() {
		super.onEnd();
	}
	/**
	 * Level 1 gives counters[6] 800, counters[17] 32, counters[18] 20, counters[48] 100 and
	 * counters[63] 5, the roll that picks attack variant 1.
	 */
	public final void setLevel(int level) {
		counters[9] = level;
		counters[6] = 750 + (level) * 50;
		counters[17] = 30 + ((level) << 1);
		counters[18] = 20 + (level-1)*30;
		counters[60] = level;
		counters[48] = 100 + ((level -1) * 20);
		counters[63] = level * 5;
	}
}
