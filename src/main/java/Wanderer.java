/**
 * Contains AI algorithms for wanderers.
 */
public final class Wanderer extends MovingSprite
{
	// - Types -

	private int waitTicks = 0;
	/**
	 * Holds one row per state, read in groups of four; only state 5 has three groups, selected by
	 * the variant that faceHero sets.
	 */
	private static short[][] frameTable = new short[][]
			{
				{ 3, 3, 4, 5 },
				{ 3, 3, 4, 5 },
				{ 3, 3, 4, 5 },
				{ 9, 9, 10, 11 },
				{ 9, 9, 10, 11 },
				{ 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8 },
				{ 12, 12, 13, 14 },
				{ 3, 3, 4, 5 },
				{ 15, 15, 16, 17 },
				{ 9, 9, 10, 11 },
				{ 0, 0, 1, 2 },
				{ 9, 9, 10, 11 },
			};
	// Current direction
	private boolean movingUp = true;
	// Number of step attempts
	private int turnCount = 0;
	private int phase = 0;


	// - Methods -

	/**
	 * Creates new wanderer.
	 */
	public Wanderer()
	{
		this.setFrames(Wanderer.frameTable);
	}

	/**
	 * Initializes entity.
	 */
	public final void initFrame()
	{
		// Initialize from binding
		this.counters = new int[60];
		// The 60-entry counters array is allocated before super.initFrame and covers every index
		// used below, up to 59.
		super.initFrame();
		this.counters[9] = this.attributes[25];
		this.counters[17] = this.attributes[35];
		this.counters[18] = this.attributes[36];
		this.counters[15] = this.counters[16] = this.attributes[26];
		this.counters[1] = this.attributes[48];
		this.counters[57] = this.attributes[37];
		this.counters[58] = this.attributes[38];
		this.counters[5] = this.counters[6] = this.attributes[27];
		this.counters[10] = this.attributes[28];
		this.counters[59] = this.attributes[39];
		this.counters[44] = this.attributes[46];
		this.counters[45] = this.attributes[47];
		this.counters[40] = this.attributes[40];
		this.counters[41] = this.attributes[41];
		this.counters[42] = this.attributes[42];
		this.counters[43] = this.attributes[43];
		this.counters[38] = this.attributes[44];
		this.counters[39] = this.attributes[45];
		this.counters[22] = this.attributes[31];
		this.counters[23] = this.attributes[30];
		this.counters[21] = this.attributes[29];
		this.counters[24] = this.attributes[33];
		this.counters[25] = this.attributes[34];
		this.counters[12] = this.attributes[32];
		this.counters[56] = this.attributes[24];
		this.counters[47] = 0;
		this.initialized = true;
	}

	/**
	 * Updates animation.
	 */
	public final void applyFrame()
	{
		byte choice = 0;
		switch (this.attributes[3])
		{
			case 5:
				choice = this.variant;
				break;
		}
		// A negative state with a positive attributes[7] shows that image directly instead of a
		// table frame.
		if (this.attributes[3] < 0
				&& this.attributes[7] > 0)
		{
			this.setImage(this.attributes[7]);
		}
		else
		{
			// The index is variant * 4 + attributes[15]; for example, state 5 with variant 2 and
			// frame 3 gives index 11, which is image 8. An index beyond the row leaves the image
			// unchanged.
			if (((choice << 2) + this.attributes[15]) < Wanderer.frameTable[this.attributes[3]].length)
			{
				this.setImage(Wanderer.frameTable[this.attributes[3]][(choice << 2) + this.attributes[15]]);
			}
		}
	}

	/**
	 * Updates entity.
	 * @return True if the state was handled here.
	 */
	public final boolean updateState()
	{
		// Start waiting if hero is near
		if (this.isHeroInBounds())
		{
			// Checked before the base update, so while the hero is in bounds, every 30th tick
			// interrupts any state with a wait in state 11.
			if (this.tickCount
					% 30 == 0)
			{
				this.waitTicks = GameUtil.randomRange(2, 5);
				this.setState((short) 11);
			}
		}
		// Returns true only when state 10 or 11 is handled here.
		if (!super.updateState())
		{
			switch (this.attributes[3])
			{
				case 10:
				{
					// Finish animation
					if (this.isIdle())
					{
						this.setState((short) 0);
						this.waitTicks = GameUtil.randomRange(1, 5);
					}
					return true;
				}
				case 11: // Wait, then go back
				{
					this.countdown();
					if (this.waitTicks <= 0)
					{
						this.setState((short) 0);
						World.player.counters[58] = 0;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Waits, then approaches the hero or steps.
	 */
	public final void onIdle()
	{
		this.countdown();
		// Update if time is up
		if (this.waitTicks <= 0)
		{
			// movingUp picks the step direction in onAiTick and also decides here whether the wait
			// ends in an attack (state 5) or a step (state 3).
			if (this.movingUp)
			{
				this.faceHero();
				this.waitTicks = GameUtil.randomRange(2, 5);
				this.setState((short) 5);
			}
			else
			{
				this.setState((short) 3);
			}
		}
	}

	/**
	 * Turn around during step.
	 */
	public final void onAiTick()
	{
		// Change direction if blocked
		if (this.turnCount++ < 4)
		{
			// turnCount counts every call since the last turn, not only failures: the first four
			// calls may move, and the fifth forces a turn. A failed tryMove turns at once.
			if (this.tryMove(this.movingUp ? 2 : 3))
			{
				return;
			}
		}
		// Turn around
		this.movingUp = !this.movingUp;
		this.setState((short) 0);
		this.waitTicks = GameUtil.randomRange(1, 3);
		this.turnCount = 0;
	}

	/**
	 * Faces towards the hero.
	 */
	private void faceHero()
	{
		// Uses a 30-unit dead zone. For example, the player at x 150 and the wanderer at 100 gives
		// 150 > 130, so variant 2; within 30 either way gives variant 1.
		if (World.player.attributes[8] > this.attributes[8] + 30)
		{
			this.variant = 2;
		}
		else if (World.player.attributes[8] < this.attributes[8] - 30)
		{
			this.variant = 0;
		}
		else
		{
			this.variant = 1;
		}
	}

	/**
	 * Chases player and attacks.
	 */
	public final void onAttack()
	{
		this.countdown();
		// The switch to state 3 does not stop the rest of this call from running.
		if (this.waitTicks <= 0)
		{
			this.setState((short) 3);
		}
		if (this.isIdle())
		{
			this.faceHero();
			// Applied right after faceHero so the new variant shows in the same update.
			this.applyFrame();
		}
		super.onAttack();
		if (this.isActionFrame())
		{
			this.strike(World.player);
		}
	}

	/**
	 * Sprite begins following path.
	 */
	public final void beginPath()
	{
		// Spawner calls beginPath on each MovingSprite it spawns. This then starts state 10 facing
		// the player, which updateState ends in state 0 with a fresh wait.
		super.beginPath();
		this.setFlag(FLAG_3);
		this.setFlag(FLAG_4);
		{
			this.setState((short) 10);
			this.setFrameIndex(this.directionTo(World.player, 0));
		}
	}

	/**
	 * Reduces waiting ticks.
	 */
	private void countdown()
	{
		// waitTicks drops by one only on calls where isTick(1) holds, and it can go below zero, so
		// callers test <= 0.
		if (this.isTick(1))
		{
			this.waitTicks--;
		}
	}

}
