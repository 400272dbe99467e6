public class Unit {
	public byte column, row;
	public byte range,moves, type, targets[] = new byte[5];
	public byte health;
	public byte target;

	public Unit(byte type,byte column,byte row) {
		this.column = column;
		this.row = row;
		this.type = type;
		for(byte i=0;i<5;i++)
			this.targets[i] = -1;
		this.target = -1;
		this.health = GameCanvas.pieceIcons[this.type];
		this.range = 10;
		this.moves = 0;
	}
}
