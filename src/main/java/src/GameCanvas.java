import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordListener;

public class GameCanvas extends Canvas implements RecordListener {
    private static final int BLANK_COLOR = 0xFFFFFF;
    private static final short FONT_SIZE = 22;
    private static final int SPRITE_PAD = 4;
    static final int TILE_PX = 10;
    private static final byte BORDER = 8;
    /**
     * Side index whose turn it is; it alternates between 0 and 1.
     */
    byte selectedCell;
    int originX;
    int originY;
    public byte pendingInput;
    private short[] enemyScores;
    byte unitCount;
    byte pieceCounts[];
    private int scrollX;
    private int scrollY;
    private byte coordZ;
    boolean leftPressed;
    boolean rightPressed;
    private byte cheatIndex;
    Piece[] units;
    private byte coordX;
    private byte coordY;
    int cursorTimer;
    int currentWindow;
    private byte[] cellOrder;
    byte difficulty2;
    boolean canMove;
    private short[] playerScores;
    private Font font;
    int[] scores;
    private Graphics graphics;
    private byte playerSide;
    private byte versionTag;
    int screenHeight;
    byte mapHeight;
    private int panelHeight;
    boolean levelMode;
    private boolean restarting;
    private boolean redrawAll;
    private boolean keyRepeat;
    boolean showGrid;
    byte[][] terrain;
    int frameCount;
    private boolean quitRequested;
    GameMidlet midlet;
    byte[][] markMap;
    private byte nextOp;
    private boolean busy;
    MoveAnimator mover;
    boolean isTurnEnding;
    private byte opArg;
    byte cursorIndex;
    private byte focusIndex;
    Player musicPlayer;
    private String levelName;
    AiPlayer ai;
    boolean infoShown;
    boolean hintShown;
    boolean autoPlay;
    boolean endTurnReady;
    boolean soundOn;
    static final byte[] pieceIcons;
    short pathCost[];
    Thread gameThread;
    Thread aiThread;
    private static final byte[] cardWeights;
    /**
     * Half-turn counter, starting at 1.
     */
    public int bestScore;
    private int tickCount;
    private static final byte[] cardScores;
    Vector messageQueue;
    private byte actionPhase;
    boolean[] aiPieceFlags;
    byte[] unitStates;
    byte[] aiPieceValues;
    /**
     * Pieces indexed as [side][slot].
     */
    public Unit[][] cells;
    private byte[] aiState;
    int screenWidth;
    byte boardWidth;
    private int panelRight;
    private Menu window;
    private Menu backWindow;
    private Menu helpWindow;
    private boolean inputLocked;
    private int panelX;
    private int frameY;

    // Shortest-path search over the hex grid from a piece to the target tile; hands the route to the mover
    void findPath(byte targetX, byte targetY, byte side, byte pieceIndex) {
        // Holds the open nodes of this search only. It is cleared again before the method returns.
        this.messageQueue = new Vector();
        byte start = pieceIndex;
        if (start != -1 && !this.mover.moving) {
            short next = -1;
            int limit = 1000;
            int count = 0;
            byte linkCount = 0;
            // Counts only the filled link slots that come before the first -1, up to 5. The moving
            // group is those followers plus the piece itself.
            for (short s1 = 0; s1 < 5; s1++) {
                if (this.cells[side][pieceIndex].targets[linkCount] != -1) {
                    linkCount++;
                }
            }
            byte groupSize = (byte) (linkCount + 1);
            int targetFull = 0;
            // A tile holds at most 6 pieces of one side, and the whole group must fit.
            if (this.countPieces(side, targetX, targetY) + groupSize > 6) {
                targetFull = 1;
            }
            boolean ignoresTerrain = this.ignoresTerrain(side, pieceIndex);
            // The node count subtracts one cell for each short odd row. With boardWidth 10 and
            // mapHeight 8 that is 80 - 4 = 76 nodes.
            short nodeCount = (short) (this.boardWidth * this.mapHeight - this.mapHeight / 2);
            // Rows alternate boardWidth and boardWidth - 1 cells, so a tile's node index is row *
            // boardWidth + column - row / 2. With boardWidth 10, tile (4, 3) is node 30 + 4 - 1 =
            // 33.
            short goal = (short) (targetY * this.boardWidth + targetX - targetY / 2);
            short origin = (short) (this.cells[side][start].row * this.boardWidth + this.cells[side][start].column
                    - this.cells[side][start].row / 2);
            if (goal != origin && targetFull == 0) {
                int enemyAtGoal = 0;
                // Recovers the row by dividing by the average row length (boardWidth - 0.5),
                // scaled by 10 to stay in integers. With boardWidth 10, node 33 gives 330 / 95 =
                // 3, and the column is 33 - (30 - 1) = 4.
                byte goalRow = (byte) (goal * 10 / (this.boardWidth * 10 - 5));
                byte goalCol = (byte) (goal - (goalRow * this.boardWidth - goalRow / 2));
                for (byte other = 0; other < 3; other++) {
                    if (other != side && this.isOccupied(goalCol, goalRow, other)) {
                        enemyAtGoal = 1;
                        break;
                    }
                }
                int goalFull = 0;
                if (this.countPieces(side, goalCol, goalRow) + groupSize > 6) {
                    goalFull = 1;
                }
                short[] previous = new short[nodeCount];
                this.pathCost = new short[nodeCount];
                boolean[] visited = new boolean[nodeCount];
                for (short node = 0; node < nodeCount; node++) {
                    this.pathCost[node] = 32000;
                }
                this.pathCost[origin] = 0;
                visited[origin] = true;
                short current = origin;
                int done = 0;
                while (current != goal && done == 0) {
                    byte row = (byte) (current * 10 / (this.boardWidth * 10 - 5));
                    byte col = (byte) (current - (row * this.boardWidth - row / 2));
                    short rowLength;
                    if (row % 2 == 0) {
                        rowLength = (short) this.boardWidth;
                    } else {
                        rowLength = (short) (this.boardWidth - 1);
                    }
                    short offset = 1000;
                    // The six hex neighbours, each with a fixed index offset. The same offset
                    // lands one column apart on even and odd rows, which is why each case checks
                    // parity differently.
                    for (short dir = 0; dir < 6; dir++) {
                        switch (dir) {
                            case 0:
                                // On an odd row, subtracting boardWidth always reaches the same
                                // column of the even row above. On an even row it reaches column -
                                // 1 of the odd row above, so it needs col > 0 and a row above.
                                if (row % 2 == 0 && row > 0 && col > 0 || row % 2 == 1) {
                                    offset = (short) -this.boardWidth;
                                }
                                break;
                            case 1:
                                if (row > 0 && col < this.boardWidth - 1) {
                                    offset = (short) (-this.boardWidth + 1);
                                }
                                break;
                            case 2:
                                if (col < rowLength - 1) {
                                    offset = 1;
                                }
                                break;
                            case 3:
                                if (col < this.boardWidth - 1 && row < this.mapHeight - 1) {
                                    offset = (short) this.boardWidth;
                                }
                                break;
                            case 4:
                                if (row % 2 == 0 && row < this.mapHeight - 1 && col > 0 || row % 2 == 1) {
                                    offset = (short) (this.boardWidth - 1);
                                }
                                break;
                            case 5:
                                if (col > 0) {
                                    offset = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        // 1000 marks a direction with no neighbour. It is reset after every
                        // direction so that one valid offset cannot carry over to the next.
                        if (offset != 1000) {
                            byte nextRow = (byte) ((current + offset) * 10 / (this.boardWidth * 10 - 5));
                            byte nextCol = (byte) (current + offset - (nextRow * this.boardWidth - nextRow / 2));
                            // The goal tile may be entered when the piece could step there
                            // normally, or when an enemy holds it. An attack step is allowed if
                            // both tiles are terrain 1 or neither is, if either tile is terrain 4,
                            // or if the piece ignores terrain.
                            if (this.canStep(col, row, nextCol, nextRow, side, start, groupSize, ignoresTerrain)
                                    || current + offset == goal && enemyAtGoal != 0
                                    && ((this.terrain[col][row] == 1 ^ this.terrain[nextCol][nextRow] != 1)
                                    || this.terrain[col][row] == 4 || this.terrain[nextCol][nextRow] == 4
                                    || ignoresTerrain)) {
                                byte stepCost;
                                if (ignoresTerrain) {
                                    stepCost = 1;
                                } else {
                                    stepCost = this.moveCost(nextCol, nextRow, side, start);
                                }
                                if (this.pathCost[current + offset] > this.pathCost[current] + stepCost) {
                                    // 32000 in pathCost means the node has never been queued, so
                                    // it is pushed. A node already in the queue only has its cost
                                    // lowered.
                                    if (this.pathCost[current + offset] == 32000) {
                                        this.pathCost[current + offset] = (short) (this.pathCost[current] + stepCost);
                                        this.pushNode(current + offset);
                                    } else {
                                        this.pathCost[current + offset] = (short) (this.pathCost[current] + stepCost);
                                        this.updateNode(current + offset);
                                    }
                                    previous[current + offset] = current;
                                }
                            }
                        }
                        offset = 1000;
                    }
                    // The search ends when the queue runs dry, when no node comes back, or when
                    // the same node is popped twice in a row. In each of these cases done is set
                    // so the goal is treated as unreachable.
                    if (this.messageQueue.size() == 0) {
                        done = 1;
                    } else {
                        next = ((Integer) this.messageQueue.elementAt(0)).shortValue();
                        this.messageQueue.removeElementAt(0);
                    }
                    if (next == -1) {
                        done = 1;
                    }
                    if (current == next) {
                        done = 1;
                    }
                    current = next;
                    if (done == 0) {
                        visited[next] = true;
                    }
                }
                // done is still 0 only when the loop ended by popping the goal itself.
                if (done == 0) {
                    // Goal cannot be entered: stop on the cheapest reachable neighbour instead
                    if (enemyAtGoal == 1 || goalFull == 1) {
                        short best = goal;
                        byte row = (byte) (goal * 10 / (this.boardWidth * 10 - 5));
                        byte col = (byte) (goal - (row * this.boardWidth - row / 2));
                        short rowLength;
                        if (row % 2 == 0) {
                            rowLength = (short) this.boardWidth;
                        } else {
                            rowLength = (short) (this.boardWidth - 1);
                        }
                        short offset = 1000;
                        for (short dir = 0; dir < 6; dir++) {
                            switch (dir) {
                                case 0:
                                    if (row % 2 == 0 && row > 0 && col > 0 || row % 2 == 1) {
                                        offset = (short) -this.boardWidth;
                                    }
                                    break;
                                case 1:
                                    if (row > 0 && col < this.boardWidth - 1) {
                                        offset = (short) (-this.boardWidth + 1);
                                    }
                                    break;
                                case 2:
                                    if (col < rowLength - 1) {
                                        offset = 1;
                                    }
                                    break;
                                case 3:
                                    if (col < this.boardWidth - 1 && row < this.mapHeight - 1) {
                                        offset = (short) this.boardWidth;
                                    }
                                    break;
                                case 4:
                                    if (row % 2 == 0 && row < this.mapHeight - 1 && col > 0 || row % 2 == 1) {
                                        offset = (short) (this.boardWidth - 1);
                                    }
                                    break;
                                case 5:
                                    if (col > 0) {
                                        offset = -1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (offset != 1000) {
                                byte nextRow = (byte) ((goal + offset) * 10 / (this.boardWidth * 10 - 5));
                                if (this.canStep(col, row, (byte) (goal + offset - (nextRow * this.boardWidth - nextRow / 2)),
                                        nextRow, side, start, groupSize, ignoresTerrain)) {
                                    // best == goal means no enterable neighbour has been found
                                    // yet. If none is found, goal is left unchanged.
                                    if (best == goal) {
                                        best = (short) (goal + offset);
                                    } else if (this.pathCost[best] > this.pathCost[goal + offset]) {
                                        best = (short) (goal + offset);
                                    }
                                }
                            }
                            offset = 1000;
                        }
                        goal = best;
                    }
                    // path[0] holds the step count and path[1..] holds the nodes from the goal
                    // back towards the origin, not including the origin. The array is sized from
                    // the cost, so it holds one slot per cost unit plus the count.
                    short[] path = new short[this.pathCost[goal] + 1];
                    short length = 1;
                    while (goal != origin) {
                        path[length] = goal;
                        goal = previous[goal];
                        // Stops when the same node comes up twice in a row, so a repeated entry in
                        // previous cannot loop forever.
                        if (path[length] == path[length - 1]) {
                            break;
                        }
                        length++;
                    }
                    path[0] = (short) (length - 1);
                    // Set before the mover starts, so the turn is marked as ending while the move
                    // plays out.
                    this.isTurnEnding = true;
                    if (enemyAtGoal != 0) {
                        this.mover.setAttackTarget(targetX, targetY);
                        this.mover.startMove(path, side, start, (byte) 1);
                    } else {
                        this.mover.startMove(path, side, start, (byte) 0);
                    }
                } else {
                    // Every path that leaves without starting a move sets failed instead.
                    this.mover.failed = true;
                }
            } else {
                this.mover.failed = true;
            }
        } else {
            this.mover.failed = true;
        }
        // The queue and the cost table live only for the duration of one search. They are released
        // here so the memory can be reclaimed.
        this.messageQueue = null;
        this.pathCost = null;
    }

    private void initSides() {
        this.cursorIndex = 0;
        this.pieceCounts = new byte[3];
        this.scores = new int[3];
        this.scores[0] = 100;
        this.scores[1] = 100;
        // Three sides with up to 60 piece slots each. Sides 0 and 1 start with a score of 100, and
        // side 2 starts with 0.
        this.cells = new Unit[3][60];
    }

    public void startLevel(byte level) {
        this.isTurnEnding = false;
        this.inputLocked = false;
        this.quitRequested = false;
        this.levelMode = true;
        this.loadLevel(level);
        // Sized from boardWidth and mapHeight as they stand after loadLevel. The extra column is
        // kept on purpose.
        this.markMap = new byte[this.boardWidth + 1][this.mapHeight];
        this.pendingInput = 0;
        // level is 1-based.
        this.levelName = GameTexts.titles[2][level - 1];
        this.resetView();
        this.playerSide = 6;
        this.versionTag = 1;
        this.initSides();
        this.initUnits();
        this.initBoard();
        this.infoShown = false;
        this.actionPhase = 1;
        this.currentWindow = -1;
        this.resetCursor();
        this.bestScore = 1;
        this.startGame();
    }

    public void startSkirmish() {
        this.inputLocked = false;
        this.quitRequested = false;
        this.hintShown = false;
        // restarting stays true for the whole reset and is cleared just before the start pieces
        // are placed.
        this.restarting = true;
        this.resetGameState();
        this.isTurnEnding = false;
        this.clearBoard();
        this.initSides();
        this.pendingInput = 0;
        this.levelName = GameTexts.titles[1][1];
        this.levelMode = false;
        this.initBoard();
        this.bestScore = 1;
        this.infoShown = false;
        this.actionPhase = 1;
        this.currentWindow = -1;
        this.resetCursor();
        this.initUnits();
        this.resetView();
        this.playerSide = 6;
        this.versionTag = 1;
        this.restarting = false;
        this.infoShown = false;
        this.actionPhase = 1;
        this.currentWindow = -1;
        this.placeStartPieces();
        this.startGame();
    }

    void resetTurnState() {
        this.clearAiMoves();
        for (byte b = 0; b < this.pieceCounts[1]; b++) {
            // Every AI piece value restarts at 100 and its flag is cleared before the AI plans its
            // turn.
            this.aiPieceValues[b] = 100;
            this.aiPieceFlags[b] = false;
        }
        for (byte b = 0; b < this.unitCount; b++) {
            this.enemyScores[b] = 0;
            this.playerScores[b] = 0;
        }
        this.clearHighlights();
        this.initAiTurn();
    }

    void endTurn() {
        // Memory is collected around the turn switch. busy stays true until the new turn's windows
        // are built.
        System.gc();
        this.busy = true;
        this.actionPhase = 0;
        this.isTurnEnding = false;
        resetGameState();
        this.inputLocked = false;
        this.quitRequested = false;
        int i = 0;
        this.bestScore++;
        byte winner = this.getActivePlayer();
        if (winner == -1) {
            // Periodic reinforcements for side 2
            if (this.bestScore == this.playerSide && this.bestScore < 50) {
                for (byte b = 0; b < this.unitCount; b++) {
                    if (this.units[b].column == 2) {
                        // A unit's tile is (bowRow + 1, bowCol + 2). The same mapping is used for
                        // healing and spawning below. versionTag is the piece type added in this
                        // wave.
                        this.addPiece(this.versionTag, (byte) (this.units[b].bowRow + 1), (byte) (this.units[b].bowCol + 2), (byte) 2);
                        // Only on the third wave (versionTag 3) does row rise for side 2's units,
                        // and only while it is below 3.
                        if (this.versionTag % 3 == 0 && this.units[b].row < 3) {
                            this.units[b].row++;
                        }
                    }
                }
                this.playerSide += this.playerSide + 2;
                ++this.versionTag;
            }
            // The turn alternates between sides 0 and 1. Side 2 never gets a turn of its own here.
            ++this.pendingInput;
            if (this.pendingInput == 2) {
                this.pendingInput = 0;
            }
            byte side = this.pendingInput;
            for (byte b = 0; b < this.pieceCounts[side]; b++) {
                if (this.cells[side][b] != null) {
                    this.cells[side][b].health = GameCanvas.pieceIcons[this.cells[side][b].type];
                }
            }
            byte current = this.pendingInput;
            for (byte b = 0; b < this.pieceCounts[current]; b++) {
                // Pieces standing on a unit tile regain 3 range, capped at 10. For example, 8
                // becomes 10, not 11.
                if (this.cells[current][b] != null && this.cells[current][b].range < 10) {
                    for (byte b5 = 0; b5 < this.unitCount; b5++) {
                        if (this.units[b5].bowRow + 1 == this.cells[current][b].column && this.units[b5].bowCol + 2 == this.cells[current][b].row) {
                            this.cells[current][b].range += 3;
                            if (this.cells[current][b].range > 10) {
                                this.cells[current][b].range = 10;
                            }
                            break;
                        }
                    }
                }
            }
            // Setting up necessary arrays and flags
            final boolean[] overcrowded = new boolean[this.unitCount];
            final boolean[] relocated = new boolean[this.unitCount];
            this.rightPressed = false;
            this.leftPressed = false;
            final boolean[] unpaidUnits = new boolean[this.unitCount];
            final int[] lostPieces = new int[11];
            // Income and upkeep run on odd half-turns only. Both start values are 1 and 0, so odd
            // bestScore always coincides with side 0's turn.
            if (this.bestScore % 2 != 0) {
                for (byte player = 0; player < 2; player++) {
                    // pendingInput is borrowed as the side being processed. It is reset to 0
                    // afterwards, which matches the toggle above because of that parity.
                    this.pendingInput = player;
                    this.scores[this.pendingInput] += this.sumPopulation(this.pendingInput);
                    if (this.pendingInput == 1) {
                        // Side 1 gets extra income: double at difficulty2 1 and four times at
                        // difficulty2 2.
                        if (this.difficulty2 == 1) {
                            this.scores[this.pendingInput] += this.sumPopulation(this.pendingInput);
                        } else if (this.difficulty2 == 2) {
                            this.scores[this.pendingInput] += 3 * this.sumPopulation(this.pendingInput);
                        }
                    }
                    // Upkeep: a piece that cannot be paid for costs a unit action or is removed
                    byte payingSide = this.pendingInput;
                    byte payer = 0;
                    for (byte b10 = 0; b10 < this.unitCount; b10++) {
                        unpaidUnits[b10] = false;
                    }
                    for (byte b = 0; b < this.pieceCounts[payingSide]; b++) {
                        if (this.cells[payingSide][b] != null) {
                            // A piece whose upkeep exceeds the remaining score is not charged.
                            // Instead the first unit of that side with row > 0 spends an action,
                            // and the search resumes at the last unit charged. If no such unit
                            // exists, the piece is removed and counted by type.
                            if (this.scores[payingSide] - GameCanvas.cardScores[this.cells[payingSide][b].type] < 0) {
                                boolean paid = false;
                                for (byte b12 = 0; b12 < this.unitCount; b12++) {
                                    if (this.units[payer].column == payingSide && this.units[payer].row > 0) {
                                        this.spendTroopAction(payingSide, payer);
                                        unpaidUnits[payer] = true;
                                        paid = true;
                                        break;
                                    }
                                    ++payer;
                                    if (payer >= this.unitCount) {
                                        payer = 0;
                                    }
                                }
                                if (!paid) {
                                    lostPieces[this.cells[payingSide][b].type]++;
                                    this.removePiece(payingSide, b);
                                }
                                continue;
                            }
                            this.scores[payingSide] -= GameCanvas.cardScores[this.cells[payingSide][b].type];
                        }
                    }
                    // Units producing new pieces
                    for (byte b = 0; b < this.unitCount; b++) {
                        this.units[b].hit = false;
                        this.units[b].sunk = false;
                        if (this.units[b].column == this.pendingInput && this.units[b].shotTime != -1) {
                            byte spawnIndex = 0;
                            // phase counts down to the next spawn. A spawn resets it to the
                            // cardWeights entry of the piece type produced.
                            if (this.units[b].phase > 0) {
                                this.units[b].phase--;
                            }
                            if (this.units[b].flagged && this.units[b].hits >= 0 && this.units[b].lifeTimer > 0 && this.units[b].phase == 0) {
                                this.units[b].lifeTimer--;
                            }
                            if (this.units[b].phase == 0) {
                                boolean canSpawn = true;
                                boolean relinked = false;
                                // A unit flagged with hits >= 0 spawns at unit hits instead of its
                                // own tile, and only after lifeTimer has also run down to 0.
                                if (this.units[b].flagged && this.units[b].hits >= 0) {
                                    if (this.units[b].lifeTimer == 0) {
                                        spawnIndex = this.units[b].hits;
                                        final int n3 = this.integerSqrt((this.boardWidth - 1) * (this.boardWidth - 1) + (this.mapHeight - 1) * (this.mapHeight - 1));
                                        final int n4 = this.integerSqrt((this.units[this.cheatIndex].bowRow - this.units[spawnIndex].bowRow)
                                                * (this.units[this.cheatIndex].bowRow - this.units[spawnIndex].bowRow)
                                                + (this.units[this.cheatIndex].bowCol - this.units[spawnIndex].bowCol)
                                                * (this.units[this.cheatIndex].bowCol - this.units[spawnIndex].bowCol));
                                        // The new delay grows with the distance between the two
                                        // units relative to the board diagonal, giving a range of
                                        // 2 to 6. On a 7 x 9 board the diagonal is sqrt(36 + 64) =
                                        // 10; units 3 and 4 apart are 5 away, so the delay is 2 +
                                        // 20 / 10 = 4.
                                        this.units[b].lifeTimer = this.units[this.cheatIndex].lifeTimer = (byte) (2 + n4 * 4 / n3);
                                        relinked = true;
                                    } else {
                                        canSpawn = false;
                                    }
                                } else {
                                    spawnIndex = b;
                                }
                                if (canSpawn) {
                                    // A full spawn tile (6 pieces) delays production by one
                                    // half-turn through phase++.
                                    if (this.countPieces(this.pendingInput, (byte) (this.units[spawnIndex].bowRow + 1), (byte) (this.units[spawnIndex].bowCol + 2)) < 6) {
                                        this.addPiece(this.units[b].parts[this.units[b].shotTime], (byte) (this.units[spawnIndex].bowRow + 1), (byte) (this.units[spawnIndex].bowCol + 2), this.pendingInput);
                                        this.units[b].phase = GameCanvas.cardWeights[this.units[b].parts[this.units[b].shotTime]];
                                    } else {
                                        this.units[b].phase++;
                                        // Only side 0 falls back to its own tile or gets the
                                        // overcrowded or relocated report. Side 1's production
                                        // simply waits.
                                        if (this.pendingInput != 1) {
                                            if (relinked) {
                                                this.rightPressed = true;
                                                relocated[spawnIndex] = true;
                                                byte own = b;
                                                if (this.countPieces(this.pendingInput, (byte) (this.units[own].bowRow + 1), (byte) (this.units[own].bowCol + 2)) < 6) {
                                                    this.addPiece(this.units[b].parts[this.units[b].shotTime], (byte) (this.units[own].bowRow + 1), (byte) (this.units[own].bowCol + 2), this.pendingInput);
                                                    this.units[b].phase = GameCanvas.cardWeights[this.units[b].parts[this.units[b].shotTime]];
                                                }
                                            } else {
                                                overcrowded[spawnIndex] = true;
                                                this.leftPressed = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.pendingInput = 0;
            }
            // Only side 0 sees the turn summary. Side 1 instead starts the AI on its own thread.
            if (this.pendingInput == 0) {
                this.actionPhase = 1;
                (this.window = new Menu(this.midlet)).setInfo(5, 0, 0, this.screenWidth - 1, this.screenHeight - 1, (byte) 1, GameTexts.gameMessages[18]);
                // bestScore / 2 is the turn number shown. bestScore 3 shows turn 1.
                this.window.select(5, this.levelName + " \n \n " + this.bestScore / 2 + ". " + GameTexts.gameMessages[19] + " \n \n " + GameTexts.gameMessages[20] + " ", (this.screenHeight - 1) / 2 - 48 - 9, (byte) 6);
                this.autoPlay = false;
                for (byte b = 0; b < this.unitCount; b++) {
                    // autoPlay records that some unit paid upkeep, and endTurnReady records that
                    // pieces were lost. Each opens its own report window.
                    if (unpaidUnits[b]) {
                        this.autoPlay = true;
                        break;
                    }
                }
                this.endTurnReady = false;
                for (byte b = 0; b < 11; b++) {
                    if (lostPieces[b] > 0) {
                        this.endTurnReady = true;
                        break;
                    }
                }
                if (this.leftPressed || this.rightPressed) {
                    (this.backWindow = new Menu(this.midlet)).setInfo(4, this.panelX, this.frameY - 15, this.panelRight, this.panelHeight + 25, (byte) 0, GameTexts.gameMessages[15]);
                    String s2 = "";
                    if (this.leftPressed) {
                        s2 = GameTexts.gameMessages[16] + " ";
                        for (byte b3 = 0; b3 < this.unitCount; b3++) {
                            // Reports list only units owned by side 0.
                            if (overcrowded[b3] && this.units[b3].column == 0) {
                                s2 = s2 + " \n " + GameTexts.mapNames[this.units[b3].heading];
                            }
                        }
                        if (this.rightPressed) {
                            s2 += " \n  \n ";
                        }
                    }
                    if (this.rightPressed) {
                        s2 = s2 + GameTexts.gameMessages[17] + " ";
                        for (byte b3 = 0; b3 < this.unitCount; b3++) {
                            if (relocated[b3] && this.units[b3].column == 0) {
                                s2 = s2 + " \n " + GameTexts.mapNames[this.units[b3].heading] + " ";
                            }
                        }
                    }
                    this.backWindow.addItem(4, GameTexts.buttonLabels[0], (this.backWindow.cost - this.font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())) / 2 - 2, this.backWindow.index - 20, 0);
                    this.backWindow.select(4, s2, 34, (byte) 5);
                }
                if (this.autoPlay || this.endTurnReady) {
                    (this.helpWindow = new Menu(this.midlet)).setInfo(1, this.panelX, this.frameY - 15, this.panelRight, this.panelHeight + 25, (byte) 0, GameTexts.gameMessages[0]);
                    String s3 = "";
                    if (this.autoPlay) {
                        s3 = GameTexts.gameMessages[1] + " ";
                        for (byte b3 = 0; b3 < this.unitCount; b3++) {
                            if (unpaidUnits[b3] && this.units[b3].column == 0) {
                                s3 = s3 + " \n " + GameTexts.mapNames[this.units[b3].heading] + " " + 10;
                            }
                        }
                        if (this.endTurnReady) {
                            s3 += " \n  \n ";
                        }
                    }
                    if (this.endTurnReady) {
                        s3 = s3 + GameTexts.gameMessages[2] + " ";
                        for (byte b3 = 0; b3 < 11; b3++) {
                            if (lostPieces[b3] > 0) {
                                s3 = s3 + " \n " + lostPieces[b3] + " " + GameTexts.unitNames[11 + b3] + " ";
                            }
                        }
                    }
                    this.helpWindow.addItem(1, GameTexts.buttonLabels[0], (this.helpWindow.cost - this.font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())) / 2 - 2, this.helpWindow.index - 20, 0);

                    this.helpWindow.select(1, s3, 34, (byte) 5);
                }
                this.switchWindow(5);
            } else if (this.pendingInput == 1) {
                this.resetTurnState();
                this.ai.reset();
                this.aiThread = new Thread(this.ai);
                this.aiThread.start();
            }
        } else {
            this.window = new Menu(this.midlet);
            // getActivePlayer returns -1 while the game goes on. A result of 0 and any other
            // result lead to different end screens and music.
            if (winner != 0) {
                this.window.setInfo(5, 0, 0, this.screenWidth - 1, this.screenHeight - 1, (byte) 1, GameTexts.gameMessages[27]);
                this.window.select(5, GameTexts.gameMessages[28] + " \n \n " + this.bestScore / 2 + ". " + GameTexts.gameMessages[19] + " \n \n" + GameTexts.gameMessages[30] + this.computeScore() + " \n \n" + GameTexts.gameMessages[20] + " ", (this.screenHeight - 112) / 2 - 2, (byte) 8);
                this.inputLocked = true;
                this.quitRequested = false;
                if (this.soundOn) {
                    this.playMusicTrack((byte) 2);
                }
            } else {
                this.window.setInfo(5, 0, 0, this.screenWidth - 1, this.screenHeight - 1, (byte) 1, GameTexts.gameMessages[26]);
                this.window.select(5, GameTexts.gameMessages[29] + " \n \n " + this.bestScore / 2 + ". " + GameTexts.gameMessages[19] + " \n \n " + GameTexts.gameMessages[20] + " ", (this.screenHeight - 80) / 2 - 2, (byte) 8);
                this.quitRequested = true;
                this.inputLocked = false;
                if (this.soundOn) {
                    this.playMusicTrack((byte) 1);
                }
            }
            this.switchWindow(5);
        }
        this.busy = false;
        this.repaint();
        System.gc();
    }

    private void unlinkPiece(final byte b) {
        // Links run both ways: target names the leader and targets[] lists up to 5 followers. Both
        // sides are cleared, only for side 0.
        if (this.cells[0][b].target > -1 && this.cells[0][this.cells[0][b].target] != null) {
            for (byte b2 = 0; b2 < 5; b2 = (byte) (b2 + 1)) {
                if (this.cells[0][this.cells[0][b].target].targets[b2] == b) {
                    this.cells[0][this.cells[0][b].target].targets[b2] = -1;
                    break;
                }
            }
        }
        for (byte b3 = 0; b3 < 5; b3 = (byte) (b3 + 1)) {
            this.cells[0][b].targets[b3] = -1;
        }
        this.cells[0][b].target = -1;
    }

    private void updateCanMove() {
        if (this.pendingInput == 0) {
            // Only on side 0's turn. Moving is allowed only when the selected piece stands on the
            // cursor tile (origin + coord) and is the only side 0 piece there.
            if (this.selectedCell != -1 && this.cells[0][this.selectedCell] != null && this.cells[0][this.selectedCell].column == this.originX + this.coordX && this.cells[0][this.selectedCell].row == this.originY + this.coordY && this.countPieces((byte) 0, (byte) (this.originX + this.coordX), (byte) (this.originY + this.coordY)) == 1) {
                this.canMove = true;
            } else {
                this.canMove = false;
            }
        }
    }

    private void showInfoWindow() {
        this.window = new Menu(this.midlet);
        this.window.setInfo(14, 0, 0, this.screenWidth - 1, this.screenHeight - 1, (byte) 1, GameTexts.titles[0][4]);
        this.window.select(14, GameTexts.infoTexts[6], 38, (byte) 9);
    }

}
