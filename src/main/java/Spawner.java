import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Handles spawning logic for spawner entities.
 */
public final class Spawner extends Sprite
{

	// - Types -

	// Per edge: use own bounds instead of the defaults?
	private byte[] useFlags = new byte[4];
	// Offsets to use
	private short[] offsets = new short[4];
	// Default offsets
	private static short[] defaultOffsets = new short[4];
	// Sprites to be spawned
	private short[] spawnIds;
	// Number of sprites registered
	private int registeredCount = 0;
	// Frames tick
	private int frameTick;
	// Activated?
	private boolean active = false;
	// Number of spawn rounds
	private short spawnCounter = 0;
	// Pending spawned sprites
	private Vector pending = null;
	// Current active spawner
	public static Spawner current;


	// - Methods -

	/**
	 * Initializes spawner.
	 */
	public final void initFrame()
	{
		// Sized for every counter index used below, up to 17; must be allocated before
		// super.initFrame() so the base sees the right array length.
		this.counters = new int[18];
		super.initFrame();
		// Counter 5 is the spawn mode: 2 and 3 spawn in rounds, 3 also scatters each spawned
		// sprite at a random point in the bounds.
		this.counters[5] = this.attributes[16];
		// Counter 6 picks the terminate condition handled in tryFinish, cases 0 to 5.
		this.counters[6] = this.attributes[17];
		this.counters[7] = this.attributes[18];
		this.counters[8] = this.attributes[19];
		this.counters[9] = this.attributes[20];
		this.counters[11] = this.attributes[26];
		this.counters[10] = this.attributes[21];
		this.counters[12] = this.attributes[27];
		// Set limits flags
		this.useFlags[0] = (byte) this.attributes[24];
		this.useFlags[1] = (byte) this.attributes[25];
		this.useFlags[2] = (byte) this.attributes[22];
		this.useFlags[3] = (byte) this.attributes[23];
		// Extended attributes
		this.counters[14] = this.attributes[28];
		this.counters[15] = this.attributes[29];
		this.counters[16] = this.attributes[30];
		this.counters[17] = this.attributes[31];
		// Create spawned list
		if (this.spawnIds == null)
		{
			// Ten slots at most; registerActor refuses sprites once all are taken, and spawn
			// counts are clamped to this length.
			this.spawnIds = new short[10];
		}
		for (int i = 0; i < this.spawnIds.length; i++)
		{
			this.spawnIds[i] = -1;
		}
		// Level state is recorded at init so the spawner keeps the value it was created under.
		this.counters[13] = World.level;
		// Set frame counter
		this.frameTick = 0;
	}

	/**
	 * Updates spawner.
	 * @return Always true.
	 */
	public final boolean updateState()
	{
		// A finished spawner has FLAG_4 cleared by tryFinish and stays idle.
		if (!this.hasFlag(FLAG_4))
		{
			return true;
		}
		if (!this.active)
		{
			// The spawner arms once per cycle; it stays active until tryFinish resets it.
			if (this.overlaps(World.player))
			{
				this.active = true;
				// Trigger event if set
				if (this.counters[9] >= 0)
				{
					Flags.values[this.counters[9]] = 1;
				}
				// Set limits
				this.applyOffsets(this);
				// Link spawned sprites with spawner
				for (int i = 0; i < this.spawnIds.length; i++)
				{
					if (this.spawnIds[i] != -1)
					{
						// Assumes every registered id resolves to a MovingSprite; a missing or
						// other sprite would throw here.
						MovingSprite sprite = (MovingSprite) World.getSprite(this.spawnIds[i]);
						sprite.blocker = this;
						// In round modes the sprites stay hidden until spawned, so their flags are
						// cleared now.
						if (this.counters[5] == 2
								|| this.counters[5] == 3)
						{
							// Random or one by one: sprites are spawned later
							sprite.clearFlag(FLAG_2);
							sprite.clearFlag(FLAG_3);
							sprite.clearFlag(FLAG_4);
						}
						else
						{
							sprite.setFlag(FLAG_2);
						}
					}
				}
				// Link spawner with hero
				World.player.blocker = this;
			}
		}
		// Spawn sprites if random or one by one, once armed
		if (this.active && (this.counters[5] == 2
				|| this.counters[5] == 3))
		{
			if (this.pending == null)
			{
				this.pending = new Vector();
			}
			// A new round starts only after every sprite from the previous round has finished.
			int size = this.pending.size();
			int count;
			if (size > 0)
			{
				// Remove finished pending
				for (int i = 0; i < size; i++)
				{
					Sprite sprite = (Sprite) this.pending.elementAt(i);
					if (sprite.hasFlag(FLAG_DEAD))
					{
						// Removing shifts later elements down, so the next element is skipped this
						// frame and picked up on a later update.
						this.pending.removeElement(sprite);
						size--;
					}
				}
			}
			else
			{
				// Evaluate spawn count
				if (this.spawnCounter < this.counters[15])
				{
					count = this.counters[14];
				}
				else
				{
					count = this.counters[16];
				}
				// Example: counter 14 of 12 with 10 slots spawns only 10 per round.
				if (count > this.spawnIds.length) // Overflow check
				{
					count = this.spawnIds.length;
				}
				// Spawn random or one by one
				int index;
				int lastIndex = -1;
				int kinds = 0;
				for (int i = 0; i < this.spawnIds.length; i++)
				{
					if (this.spawnIds[i] != -1)
					{
						kinds++;
					}
				}
				for (int i = 0; i < count; i++)
				{
					// Loops until a different index comes up, unless only one slot can be picked.
					do
					{
						// Pick random sprite
						index = GameUtil.pickIndex(this.spawnIds);
					} while (index == lastIndex && kinds > 1); // Don't get the last one
					// Spawn sprite
					Sprite template = World.getSprite(this.spawnIds[index]);
					Sprite sprite = World.claim(template);
					sprite.setFlag(FLAG_3);
					sprite.setFlag(FLAG_4);
					if (this.counters[5] == 3)
					{
						// Random position in bounds
						short[] bounds = this.getBounds();
						sprite.attributes[8] = (short) GameUtil.randomRange(bounds[0], bounds[2]);
						sprite.attributes[9] = (short) GameUtil.randomRange(bounds[1], bounds[3]);
					}
					if (sprite instanceof MovingSprite)
					{
						((MovingSprite) sprite).beginPath();
					}
					this.pending.addElement(sprite);
					lastIndex = index;
				}
				// Counted once per round, not per sprite; tryFinish compares it against the round
				// limits.
				this.spawnCounter++;
			}
		}
		// Check terminate conditions
		if (this.active)
		{
			this.tryFinish();
		}
		return true;
	}

	/**
	 * Sets limits.
	 * @param spawner Spawner to take limits from, or null for defaults.
	 */
	private void applyOffsets(Spawner spawner)
	{
		// Load custom limits if required
		short[] bounds;
		byte[] useFlags;
		// Makes the given spawner the shared current one; null clears it.
		if (spawner != Spawner.current)
		{
			Spawner.current = spawner;
		}
		if (Spawner.current == null)
		{
			bounds = Spawner.defaultOffsets;
			useFlags = new byte[] { 1, 1, 1, 1 };
		}
		else
		{
			// Own bounds are used only on edges whose flag is 1; other edges fall back to the
			// defaults.
			bounds = spawner.getBounds();
			useFlags = spawner.useFlags;
		}
		// Evaluate bounds
		short left
				= useFlags[0] == 1
				? bounds[0]
				: Spawner.defaultOffsets[0],
		top
				= useFlags[2] == 1
				? bounds[1]
				: Spawner.defaultOffsets[1],
		right
				= useFlags[1] == 1
				? bounds[2]
				: Spawner.defaultOffsets[2],
		bottom
				= useFlags[3] == 1
				? bounds[3]
				: Spawner.defaultOffsets[3];
		// Apply them
		this.offsets[0] = left;
		this.offsets[1] = top;
		this.offsets[2] = right;
		this.offsets[3] = bottom;
	}

	/**
	 * Checks if spawner is active.
	 * @return True/false.
	 */
	public final boolean isActive()
	{
		return this.active;
	}

	/**
	 * Sets default limits.
	 * @param left Left limit.
	 * @param top Top limit.
	 * @param right Right limit.
	 * @param bottom Bottom limit.
	 */
	public static void setDefaultOffsets(int left, int top, int right, int bottom)
	{
		// Only right and bottom are stored; left and top are always zero.
		Spawner.defaultOffsets[0] = 0;
		Spawner.defaultOffsets[1] = 0;
		Spawner.defaultOffsets[2] = (short) (right + 0);
		Spawner.defaultOffsets[3] = (short) (bottom + 0);
	}

	/**
	 * Registers sprite into spawner.
	 * @param sprite Sprite pointer.
	 * @return True if registered successfully.
	 */
	public final boolean registerActor(Sprite sprite)
	{
		int free = -1;
		for (int i = 0; i < this.spawnIds.length; i++)
		{
			// Track free slots
			if (this.spawnIds[i] == -1)
			{
				if (free == -1)
				{
					free = i;
				}
			}
			// Sprite already registered
			if (this.spawnIds[i] != -1)
			{
				// A sprite whose id is already listed is not added again and the call returns
				// false.
				if (this.spawnIds[i] == sprite.attributes[1])
				{
					free = -1;
					break;
				}
			}
		}
		if (free == -1)
		{
			return false;
		}
		this.spawnIds[free] = sprite.attributes[1];
		// Counts registrations; reset to zero when the spawner finishes.
		this.registeredCount++;
		return true;
	}

	/**
	 * Checks the terminate condition
	 * and resets the spawner when it is met.
	 */
	public final void tryFinish()
	{
		// Ticks once per update while armed, and is reset when the spawner completes.
		this.frameTick++;
		boolean completed = false;
		switch (this.counters[6])
		{
			case 0:
			{
				// Trigger oid is not used,
				// just complete when out of range
				if (!this.overlaps(World.player))
				{
					completed = true;
				}
				break;
			}
			case 1:
			{
				// Check if entity has finished
				if (this.counters[8] < 0)
				{
					completed = true;
				}
				else
				{
					Sprite sprite = World.getSprite(this.counters[8]);
					// Finishes when the watched sprite is gone, flagged finished, or done moving.
					if (sprite == null
							|| sprite.hasFlag(FLAG_DEAD)
							|| ((MovingSprite) sprite).isFinished())
					{
						completed = true;
					}
				}
				break;
			}
			case 2:
			{
				// Check each sprite status
				completed = true;
				for (int i = 0; i < this.spawnIds.length; i++)
				{
					if (this.spawnIds[i] != -1)
					{
						MovingSprite sprite = (MovingSprite) World.getSprite(this.spawnIds[i]);
						if (!sprite.hasFlag(FLAG_DEAD))
						{
							completed = false;
							break;
						}
					}
				}
				// Spawn in random or one by one mode
				// Terminate only if spawn limit is reached
				if (this.counters[5] == 2
						|| this.counters[5] == 3)
				{
					// Example: counter 15 of 3 and counter 17 of 2 finish after 5 rounds,
					// overriding the per-sprite check.
					if (this.spawnCounter >= this.counters[15] + this.counters[17])
					{
						completed = true;
					}
					else
					{
						completed = false;
					}
				}
				break;
			}
			case 3:
			{
				// Check flag slot OID
				if (this.counters[7] >= 0)
				{
					// The flag is consumed on read so it triggers completion once.
					if (Flags.values[this.counters[7]] > 0)
					{
						completed = true;
						// Reset flag after reading
						Flags.values[this.counters[7]] = 0;
					}
				}
				break;
			}
			case 4:
			{
				// Check frame count
				int seconds = this.frameTick / 15;
				if (seconds >= this.counters[7])
				{
					completed = true;
				}
				break;
			}
			case 5:
			{
				// Spawn in random or one by one mode
				// Terminate only if spawn limit is reached
				if (this.counters[5] == 2
						|| this.counters[5] == 3)
				{
					if (this.spawnCounter >= this.counters[15] + this.counters[17])
					{
						completed = true;
					}
					else
					{
						completed = false;
					}
				}
				break;
			}
		}
		if (completed)
		{
			// Reset everything
			this.clearFlag(FLAG_3);
			this.clearFlag(FLAG_4);
			if (this.counters[10] >= 0) // Set flag on completion
			{
				Flags.values[this.counters[10]] = 1;
			}
			if (this.counters[12] >= 0) // Update counter
			{
				// Counts how many times this spawner has completed.
				Flags.values[this.counters[12]]++;
			}
			// Passing null clears current, so the offsets fall back to the defaults.
			this.applyOffsets(null);
			// Always false after the call above, since current was just set to null.
			if (this.counters[5] == 1
					&& Spawner.current == this)
			{
				Spawner.current = null;
			}
			// Reset entities
			for (int i = 0; i < this.spawnIds.length; i++)
			{
				if (this.spawnIds[i] != -1)
				{
					// Unlike update, a missing sprite is tolerated here.
					MovingSprite sprite = (MovingSprite) World.getSprite(this.spawnIds[i]);
					if (sprite != null)
					{
						sprite.blocker = null;
						sprite.clearFlag(FLAG_2);
					}
				}
			}
			World.player.blocker = null;
			this.spawnCounter = 0;
			this.frameTick = 0;
			this.registeredCount = 0;
			this.pending = null;
			this.active = false;
		}
	}

	/**
	 * Checks if sprite may move to the given position.
	 * @param sprite Moving sprite.
	 * @param x Target X position.
	 * @param y Target Y position.
	 * @return False if the move would leave the limits.
	 */
	public final boolean canMoveTo(Sprite sprite, int x, int y)
	{
		// Limit mode 4 disables all movement limits.
		if (this.active && this.counters[11] != 4)
		{
			// Check current position
			if (GameUtil.pointInRect(sprite.attributes[8], sprite.attributes[9],
					this.offsets[0], this.offsets[1], this.offsets[2], this.offsets[3]))
			{
				// Position after one step in the current direction
				int nextX = sprite.attributes[8];
				int nextY = sprite.attributes[9];
				int step = sprite.counters[16];
				switch (sprite.attributes[15])
				{
					case 0:
						nextX -= step;
						break;
					case 1:
						nextX += step;
						break;
					case 2:
						nextY -= step;
						break;
					case 3:
						nextY += step;
						break;
				}
				// A position of -1 keeps the computed step on that axis; any other value uses the
				// given target.
				if (x != -1)
				{
					nextX = x;
				}
				if (y != -1)
				{
					nextY = y;
				}
				// Block movement out of the limits
				if (!GameUtil.pointInRect(nextX, nextY, this.offsets[0], this.offsets[1], this.offsets[2], this.offsets[3]))
				{
					// The hero is always held inside the limits whatever the mode.
					if (sprite instanceof PlayerHero)
					{
						return false;
					}
					switch (this.counters[11])
					{
						case 0:
						{
							if (sprite instanceof PlayerHero)
							{
								return false;
							}
							break;
						}
						case 3:
						{
							// Mode 3 blocks every sprite.
							return false;
						}
						case 1:
						{
							if (sprite instanceof MovingSprite)
							{
								// Is the sprite spawned by this spawner?
								if (sprite.counters[52] == this.attributes[1])
								{
									return false;
								}
							}
							break;
						}
						case 2:
						{
							if (sprite instanceof MovingSprite)
							{
								// Is the sprite spawned by this spawner?
								if (sprite.counters[48] == 1)
								{
									if (sprite.counters[51] == this.attributes[1])
									{
										return false;
									}
								}
							}
							break;
						}
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Plays sprite animation.
	 * @param g2d Graphics instance.
	 * @param x X position.
	 * @param y Y position.
	 * @return SpriteAnimation instance.
	 */
	public final SpriteAnimation drawSprite(Graphics g2d, int x, int y)
	{
		return super.drawSprite(g2d, x, y);
	}

	/**
	 * Clears current spawner.
	 */
	public static void clearCurrent()
	{
		Spawner.current = null;
	}

}
