/**
 * Holds a castle's owner, level, grid position, and build and rally state. A new piece starts with
 * one build turn, no build slot and no rally, and has troop type 1 in the first of three slots
 * while the others stay -1.
 */
class Piece {
	boolean upgraded;
	byte ownerSide, castleLevel, leftCol, topRow, buildTurns, nameIndex, buildSlot, rallyDelay, rallyTarget;

	boolean wallSold, rallyOn;
	byte troopTypes[];

	public Piece(byte castleLevel, byte leftCol, byte topRow, byte ownerSide, byte nameIndex) {
		this.upgraded = false;
		this.wallSold = false;
		this.buildTurns = 1;
		this.buildSlot = -1;
		this.rallyTarget = -1;
		this.rallyDelay = -1;
		this.rallyOn = false;
		this.ownerSide = ownerSide;
		this.leftCol = leftCol;
		this.topRow = topRow;
		this.nameIndex = nameIndex;
		this.castleLevel = castleLevel;
		this.troopTypes = new byte[3];
		for (byte i = 0; i < 3; i++)
			this.troopTypes[i] = -1;
		this.troopTypes[0] = 1;
	}
}
