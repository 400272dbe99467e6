/**
 * Holds a unit's grid position, type and stats. A new unit starts with 10 hit points, no
 * experience, five empty member slots, no leader, and move points taken from its type's speed.
 */
public class Unit {
	public byte column, row;
	public byte hitPoints,experience, type, memberIndexes[] = new byte[5];
	public byte movePoints;
	public byte leaderIndex;

	public Unit(byte type,byte column,byte row) {
		this.column = column;
		this.row = row;
		this.type = type;
		for(byte i=0;i<5;i++)
			this.memberIndexes[i] = -1;
		this.leaderIndex = -1;
		this.movePoints = GameCanvas.speedValues[this.type];
		this.hitPoints = 10;
		this.experience = 0;
	}
}
