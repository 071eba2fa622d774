/**
 * Contains AI algorithms for sentries.
 */
public final class Sentry extends Enemy
{

	// - Types -

	private int useCount = 0;
	private static short[][] frameTable = new short[][]
			{
				{ 0, 0, 0, 0 },
				{ 0, 0, 0, 0 },
				{ 0, 0, 0, 0 },
				{ 1, 1, 1, 1 },
				new short[0],
				new short[0],
				{ 2, 2, 2, 2 },
				new short[0],
				{ 3, 3, 3, 3 }
			};
	// Behaviour mode
	private int mode = 0;


	// - Methods -

	/**
	 * Creates new sentry.
	 * @param direction Starting direction.
	 */
	public Sentry(int direction)
	{
		this.setFrames(Sentry.frameTable);
	}

	/**
	 * Initializes sentry.
	 */
	public final void initFrame()
	{
		this.counters = new int[50];
		super.initFrame();
		// Fixed health of 10, regardless of attributes.
		this.counters[5] = this.counters[6] = 10;
		this.counters[44] = this.attributes[22];
		this.counters[45] = this.attributes[23];
		this.counters[40] = this.attributes[16];
		this.counters[41] = this.attributes[17];
		this.counters[42] = this.attributes[18];
		this.counters[43] = this.attributes[19];
		this.counters[38] = this.attributes[20];
		this.counters[39] = this.attributes[21];
		this.counters[48] = this.attributes[24];
		// Hit limit
		this.counters[49] = this.attributes[25];
		this.counters[24] = this.attributes[26];
		this.counters[25] = this.attributes[27];
		this.counters[12] = this.attributes[28];
		// Change state
		this.setState((short) 0);
	}

	/**
	 * Handles respawn procedure of sprite.
	 */
	public final void checkContact()
	{
		super.checkContact();
		if (!this.hasFlag(FLAG_4))
		{
			if (this.isOnScreen())
			{
				this.setFlag(FLAG_3);
				this.setFlag(FLAG_4);
			}
		}
	}

	/**
	 * Reacts to the hero in range.
	 */
	public final void onIdle()
	{
		Sprite sprite = World.player;
		short[] range = this.getBounds();
		// Check if sprite is within range
		if (GameUtil.pointInRect(sprite.getX(), sprite.getY(),
				range[0], range[1], range[2], range[3]))
		{
			switch (this.mode)
			{
				case 0:
				{
					// React when key is pressed
					if (Input.isKeyDown(16384))
					{
						// A limit of zero or less allows unlimited reactions; otherwise the use
						// count caps them.
						if (this.counters[49] <= 0
								|| (this.useCount++ < this.counters[49]
								&& this.counters[49] > 0))
						{
							// Consumes the key so one press triggers only one reaction.
							Input.consume();
							this.setState((short) 6);
							this.setSpeed((short) 50);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Switches state when idle.
	 */
	public final void onRecover()
	{
		if (this.isIdle())
		{
			this.setState((short) 8);
		}
	}

	/**
	 * Completes current step.
	 */
	public final void onEnd()
	{
		// Every step resets the reaction count.
		this.useCount = 0;
		if (this.isIdle())
		{
			switch (this.mode)
			{
				case 0:
				{
					if (this.attributes[24] == 0)
					{
						this.setSpeed((short) 0);
					}
					else
					{
						this.setSpeed((short) 50);
					}
					super.onEnd();
					this.setFlag(FLAG_DEAD);
					this.clearFlag(FLAG_3);
					break;
				}
			}
		}
	}

	/**
	 * Called when sprite is hit by another.
	 * @param attacker Callback.
	 * @return True if sprite should prevent default behaviour.
	 */
	public final boolean onHitBy(Enemy attacker)
	{
		this.attacker = attacker;
		// Ignored while already in state 3, 8 or 6, or when there is no hit limit.
		if (this.attributes[3] != 3
				&& this.attributes[3] != 8
				&& this.attributes[3] != 6
				&& this.counters[49] > 0)
		{
			switch (this.mode)
			{
				case 0:
				{
					this.setState((short) 6);
					break;
				}
			}
			return true;
		}
		return false;
	}

}
