/**
 * Record with a kind, a level, a name and fifteen equipIds set to -1; count and registry are
 * shared statics.
 */
public final class Slot {
	public byte kind;
	public short level;
	public String name;
	public byte[] equipIds;
	public static short count;
	public static Slot[] registry;

	public Slot() {
		this.equipIds = new byte[15];
		this.level = 0;

		for (int i = 0; i < 15; ++i) {
			this.equipIds[i] = -1;
		}

	}
}
