class Piece {
	boolean hit;
	byte column, row, bowRow, bowCol, phase, heading, shotTime, lifeTimer, hits;

	boolean sunk, flagged;
	byte parts[];

	public Piece(byte row, byte bowRow, byte bowCol, byte column, byte heading) {
		this.hit = false;
		this.sunk = false;
		this.phase = 1;
		this.shotTime = -1;
		this.hits = -1;
		this.lifeTimer = -1;
		this.flagged = false;
		this.column = column;
		this.bowRow = bowRow;
		this.bowCol = bowCol;
		this.heading = heading;
		this.row = row;
		this.parts = new byte[3];
		for (byte i = 0; i < 3; i++)
			this.parts[i] = -1;
		this.parts[0] = 1;
	}
}
