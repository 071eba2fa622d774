/**
 * Drives an enemy that waits in state 0 until its target, the player by default, is inside its
 * bounds. It then jumps in state 10 to the start position or to one of four waypoints, turns
 * toward the player in state 14, and reaches a melee attack in state 5 through state 13. State 11
 * then sends it back to state 5 for a ranged attack, which is chosen by where it jumped. State 12
 * leads back to state 0, and any state gives way to state 8 once counters[5] drops to zero or
 * below.
 */
public final class Chaser extends MovingSprite
{
	private SpriteObject route = null;

	/**
	 * Holds four x/y pairs, one for each sprite id in counters[58..61]. It stays null until the
	 * first updateState call fills it.
	 */
	private short[][] waypoints = null;

	/**
	 * Holds one row per state, read in groups of four frames. A row of 12 serves variants 0 to 2,
	 * and a row of 8 serves lastChoice 0 and 1.
	 */
	private static short[][] frameTable = new short[][]
			{
				{ 0, 0, 1, 2 },
				{ 0, 0, 1, 2 },
				{ 0, 0, 1, 2 },
				new short[0],
				new short[0],
				{ 6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14 },
				{ 18, 18, 19, 20 },
				{ 15, 15, 16, 17 },
				{ 30, 30, 31, 32 },
				new short[0],
				{ 47, 47, 48, 49 },
				{ 54, 54, 55, 56, 57, 57, 58, 59 },
				{ 60, 60, 61, 62 },
				{ 50, 50, 51, 52 },
				{ 65, 65, 65, 65 },
				new short[0],
			};
	/** Last position choice: 0 = waypoint, 1 = start position */
	private static byte lastChoice;
	/** Starting position */
	private static short[] startPos = new short[2];
	/**
	 * Serves two uses: state 12 uses it to wait for the hero, and the variant 1 ranged attack uses
	 * it to pace its shots and to decide when to stop.
	 */
	private int idleTicks;


	// - Methods -

	/**
	 * Creates new chaser entity.
	 */
	public Chaser()
	{
		this.setFrames(Chaser.frameTable);
	}

	/**
	 * Initializes entity.
	 */
	public final void initFrame()
	{
		// Sized for the highest index used here, 61, and allocated before super.initFrame runs.
		this.counters = new int[62];
		super.initFrame();
		// counters[5] sends the chaser to state 8 once it reaches zero or below.
		this.counters[5] = this.counters[6] = this.attributes[27];
		this.counters[17] = this.attributes[35];
		this.counters[18] = this.attributes[36];
		this.counters[57] = this.attributes[19];
		this.counters[24] = this.attributes[33];
		// Sprites marking the waypoints
		this.counters[58] = this.attributes[60];
		this.counters[59] = this.attributes[61];
		this.counters[60] = this.attributes[62];
		this.counters[61] = this.attributes[63];
	}

	/**
	 * Updates entity.
	 * @return Always false.
	 */
	public final boolean updateState()
	{
		// Runs only on the first update, capturing the positions the chaser will jump between.
		if (this.waypoints == null)
		{
			// Remember start position and waypoints
			Chaser.startPos[0] = this.attributes[8];
			// startPos is static, so all chasers share one start position, set by whichever chaser
			// ran this block last.
			Chaser.startPos[1] = this.attributes[9];
			if (this.waypoints == null)
			{
				this.waypoints = new short[ 4 ][ 2 ];
				for (int i = 58; i <= 61; i++)
				{
					// If no sprite is found, the waypoint falls back to the chaser's own position
					// at capture time.
					Sprite points = World.getSprite(this.counters[i]);
					if (points == null) // No sprite: use own position
					{
						this.waypoints[i-58][0] = this.attributes[8];
						this.waypoints[i-58][1] = this.attributes[9];
					}
					else // Sprite found
					{
						this.waypoints[i-58][0] = points.attributes[8];
						this.waypoints[i-58][1] = points.attributes[9];
					}
				}
			}
		}
		// Checked before the base update, so a spent counters[5] forces state 8 from any state
		// except 8 itself.
		if (this.attributes[3] != 8)
		{
			if (this.counters[5] <= 0)
			{
				this.setState((short) 8);
			}
		}
		if (!super.updateState())
		{
			switch (this.attributes[3])
			{
				case 0:
					this.onIdle();
					break;
				case 5:
					this.onAttack();
					break;
				// Jump to start position or a random waypoint
				case 10:
					if (this.isIdle())
					{
						// If randomInt(3) returns 1, the chaser returns to the start position;
						// otherwise randomInt(4) indexes the waypoints directly, so its result
						// must stay within 0 to 3.
						if (GameUtil.randomInt(3) == 1)
						{
							this.attributes[8] = Chaser.startPos[0];
							this.attributes[9] = Chaser.startPos[1];
							// Recorded so that state 11 and applyFrame can pick the matching
							// attack and animation.
							Chaser.lastChoice = 1;
						}
						else
						{
							byte choice = (byte) GameUtil.randomInt(4);
							this.attributes[8] = this.waypoints[choice][0];
							this.attributes[9] = this.waypoints[choice][1];
							Chaser.lastChoice = 0;
						}
						this.setState((short) 14);
					}
					break;
				case 11:
					if (this.isIdle())
					{
						// A waypoint jump (0) gives variant 1, which fires aimed single shots; a
						// start jump (1) gives variant 2, which fires the ring of eleven
						// projectiles.
						if (Chaser.lastChoice == 0)
						{
							this.variant = 1;
						}
						else if (Chaser.lastChoice == 1)
						{
							this.variant = 2;
						}
						this.setState((short) 5);
					}
					break;
				case 12:
					if (this.counters[5] <= 0)
					{
						this.setState((short) 8);
					}
					else
					{
						this.variant = 0;
						// With the hero out of bounds, the chaser waits until idleTicks has passed
						// 46 before returning to state 0; with the hero inside, it returns at
						// once.
						if (!this.isHeroInBounds())
						{
							if (this.idleTicks++
									> 46)
							{
								this.setState((short) 0);
								this.idleTicks = 0;
							}
						}
						else
						{
							this.setState((short) 0);
						}
					}
					break;
				case 13:
					if (this.isIdle())
					{
						this.setState((short) 5);
					}
					break;
				// Face the hero
				case 14:
					if (this.isIdle())
					{
						this.setFrameAndApply(this.directionTo(World.player, 0));
						this.setState((short) 13);
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Handles what happens when moving stops.
	 */
	public final void onRecover()
	{
		super.onRecover();
		if (this.isIdle())
		{
			this.setState((short) 0);
		}
	}

	/**
	 * Chases target.
	 */
	public final void onIdle()
	{
		if (this.target == null)
		{
			this.target = World.player;
		}
		if (GameUtil.pointInBounds(this.target.attributes[8],
				this.target.attributes[9],
				this.getBounds()))
		{
			if (this.isIdle())
			{
				this.setState((short) 10);
			}
		}
	}

	/**
	 * Attacks target.
	 */
	public final void onAttack()
	{
		// A previous state of 11 selects the ranged pattern given by the variant; any other
		// previous state strikes the player on the action frame.
		if (this.prevState == 11)
		{
			// Shoot multiple projectiles
			if (this.isActionFrame())
			{
				if (this.variant == 2)
				{
					// Fires eleven projectiles at angles i << 5, that is 0, 32, 64 and so on up to
					// 320.
					for (int i = 0; i < 11; i++)
					{
						Projectile.spawn(null, 5,
								this.attributes[6], 64,
								-1, this.attributes[8], this.attributes[9],
								0, 0, i << 5,
								11, this.counters[17] << 1,
								this, false);
					}
				}
			}
			if (this.variant == 1)
			{
				// Because of the post-increment, the first shot fires at idleTicks 0 and then one
				// every 20 calls, at 20, 40 and so on, each aimed at the player's current
				// position.
				if (this.idleTicks++ % 20 == 0)
				{
					Projectile.spawn(null, 1029,
							this.attributes[6],
							63,
							-1, World.player.attributes[8],
							World.player.attributes[9],
							0, 0, 0,
							0, this.counters[17] << 1,
							this, false);
				}
			}
		}
		else if (this.isActionFrame())
		{
			this.strike(World.player);
		}
		if (this.isIdle())
		{
			// Variant 0 is the melee attack; it hands over to state 11 and returns early, leaving
			// attackTicks unchanged.
			if (this.variant == 0)
			{
				this.setState((short) 11);
				return;
			}
			if (this.variant == 2)
			{
				this.setState((short) 12);
			}
			else
			{
				// Variant 1 ends only once idleTicks has passed 40 while idle, which allows shots
				// at 0, 20 and 40 first.
				if (this.idleTicks
						> 40)
				{
					this.setState((short) 12);
					this.idleTicks = 0;
				}
			}
			this.attackTicks = 0;
		}
	}

	/**
	 * Updates frame animation.
	 */
	public final void applyFrame()
	{
		// Set appropriate animation
		byte choice = 0;
		// State 5 selects its frame group by variant, state 11 by lastChoice, and every other
		// state uses group 0. The frame index is choice * 4 + attributes[15]; for example, state 5
		// with variant 2 and frame 1 gives index 9, which is image 12.
		switch (this.attributes[3])
		{
			case 5:
				choice = this.variant;
				break;
			case 6:
				choice = 0;
				break;
			case 11:
				choice = Chaser.lastChoice;
				break;
		}
		// Empty rows, those of states 3, 4, 9 and 15, leave the image unchanged.
		int length = Chaser.frameTable[this.attributes[3]].length;
		if (length <= 0)
		{
			return;
		}
		// Loop around the four frames of a choice
		if (this.attributes[15] < 0)
		{
			this.attributes[15] = 0;
		}
		else if (this.attributes[15] >= 4)
		{
			// For example, a frame of 6 becomes 2, keeping the index inside one group of four.
			this.attributes[15] = (short) (this.attributes[15] % 4);
		}
		if (this.attributes[3] < 0)
		{
			this.setImage(this.attributes[7]);
		}
		else
		{
			// Load appropriate frame
			this.setImage(Chaser.frameTable[this.attributes[3]][(choice << 2) + this.attributes[15]]);
		}
	}

}
