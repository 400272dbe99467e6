import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

/**
 * Game screen. Key input is routed by actionPhase: 0 scrolls the view, 1 moves a cursor over
 * offset hex rows, 3 drives the window in currentWindow, and 4 is the HUD menu. A saved game is
 * restored from the record store.
 */
public class GameCanvas extends Canvas implements RecordListener {
    static final byte[] pieceIcons;
    private static final byte BORDER_SIZE = 4;
    private static final short FONT_SIZE = 22;
    private static final int SPRITE_PAD = 4;
    /**
     * 0xFF8000 as RGB.
     */
    private static final int HIGHLIGHT_COLOR = 16744448;
    static final int TILE_PX = 10;
    private static final int FRAME_DELAY = 1000;
    private static final byte BORDER = 8;
    private static final int MENU_HEIGHT = 140;
    private int actionMode;
    byte selectedCell;
    int originX;
    int originY;
    byte levelStep;
    public byte pendingInput;
    byte unitCount;
    Piece[] units;
    private byte gameLevel;
    byte[] pieceCounts;
    private byte dirFlag;
    private byte cursorX;
    private byte cursorY;
    private int frameCounter;
    private int commandCode;
    private int levelIndex;
    int boardCols;
    int currentWindow;
    RepaintTimer quitTask;
    int[] scores;
    public int bestScore;
    private int scrollOffset;
    private boolean actionPending;
    private RecordStore recordStore;
    private byte difficulty4;
    private byte playerSide;
    private byte versionTag;
    private boolean[] cardDisabled;
    private byte infoTab;
    public Unit[][] cells;
    private byte[] blockedTiles;
    private byte dealerSlot;
    private int rowOffsetX;
    private int panelOffsetY;
    private int lineY;
    private String levelName;
    int viewWidth;
    int viewHeight;
    private int pendingTarget;
    AutoBattle ai;
    boolean showHud;
    private Font highlightFont;
    byte[][] cellStates;
    private int innerHeight;
    private byte damageValue;
    private int bonusTimer;
    private byte actionPhase;
    private byte gridSize;
    byte[][] mapGrid;
    private boolean quitRequested;
    private boolean inputLocked;
    private int frameTop;
    private int innerOffset;
    private int headerOffset;
    Ma midlet;
    boolean isPromptShown;
    MoveTask aiWorker;
    KeyRepeater inputTask;
    int screenWidth;
    byte boardWidth;
    private int barAreaWidth;
    byte mapHeight;
    int screenHeight;
    private int panelHeight;
    private int boardX;
    private int panelRight;
    private int panelX;
    private int frameY;
    private int panelY;
    private int frameX;
    boolean active;
    Image imgBackground;
    int animFrame;
    boolean paused = false;
    private Graphics graphics;
    boolean exitFlag;
    private boolean gameOver;
    byte mapHeight2;
    Image footer;
    byte[][] visibilityMap;
    boolean isTurnEnding;
    boolean isClosing;
    Player soundPlayer;
    Player musicPlayer;

    protected void keyPressed(int keyCode) {
        // map soft keys to the codes used below
        if (keyCode == -21) {
            keyCode = 21;
        } else if (keyCode == -22) {
            keyCode = 22;
        } else if (keyCode == -20) {
            keyCode = 53;
        }
        // While exitFlag is set, only key 21 gets through, and that key clears the flag before
        // being handled normally.
        if (this.exitFlag && keyCode != 21) {
            return;
        }
        if (this.exitFlag && keyCode == 21) {
            this.exitFlag = false;
        }
        if (!this.isClosing) {
            // While the AI turn runs, keys are ignored except in window 90 with an action pending.
            // There any key is passed to handleCommand(90).
            if (!this.ai.inProgress) {
                // '*' toggles between view scrolling (0) and cursor mode (1). In phases 3 and 4 it
                // does nothing here.
                if (keyCode == 42) {
                    if (this.actionPhase == 0) {
                        this.actionPhase = 1;
                    } else if (this.actionPhase == 1) {
                        this.actionPhase = 0;
                    }
                }
                // Stays 0 in view mode. Only cursor mode (phase 1) computes a row shift.
                int rowShift = 0;
                System.out.println(new StringBuffer().append("view_CU =").append(this.actionPhase).toString());
                switch (this.actionPhase) {
                    case 0:
                        switch (keyCode) {
                            // View mode scrolls by 3 cells per press, clamped to 0 and to the last
                            // full view (mapHeight - viewHeight).
                            case 50: {
                                this.originY -= 3;
                                if (this.originY < 0) {
                                    this.originY = 0;
                                }
                                this.adjustCursorX((byte) rowShift);
                                break;
                            }
                            case 56: {
                                this.originY += 3;
                                if (this.originY > this.mapHeight - this.viewHeight) {
                                    this.originY = this.mapHeight - this.viewHeight;
                                }
                                this.adjustCursorX((byte) rowShift);
                                break;
                            }
                            case 52: {
                                this.originX -= 3;
                                if (this.originX < 0) {
                                    this.originX = 0;
                                }
                                break;
                            }
                            case 54: {
                                this.originX += 3;
                                if (this.originX > this.boardWidth - this.viewWidth) {
                                    this.originX = this.boardWidth - this.viewWidth;
                                }
                                break;
                            }
                            case 48:
                            case 53: {
                                this.actionPhase = 1;
                                break;
                            }
                            case 21: {
                                this.levelIndex = 0;
                                this.commandCode = 1;
                                this.showHud = true;
                                // The menu opens with the HUD shown. Leaving it (0 or 21 in phase
                                // 4) goes to cursor mode, not back to view mode.
                                this.actionPhase = 4;
                                break;
                            }
                            default: {
                                // Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE are re-sent
                                // as the digit keys 2, 8, 4, 6 and 5. The nested call only gets a
                                // digit code, so the recursion stops there. It repaints as well.
                                switch (this.getGameAction(keyCode)) {
                                    case 1: {
                                        this.keyPressed(50);
                                        break;
                                    }
                                    case 6: {
                                        this.keyPressed(56);
                                        break;
                                    }
                                    case 2: {
                                        this.keyPressed(52);
                                        break;
                                    }
                                    case 5: {
                                        this.keyPressed(54);
                                        break;
                                    }
                                    case 8: {
                                        this.keyPressed(53);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    case 3: {
                        // A pending target takes any key and sends it to handleState instead of
                        // the window's own key handling.
                        if (this.pendingTarget != -1) {
                            this.handleState(this.pendingTarget);
                            break;
                        }
                        System.out.println(keyCode);
                        switch (keyCode) {
                            case 54: {
                                this.handleKey(this.currentWindow, 1);
                                break;
                            }
                            case 52: {
                                this.handleKey(this.currentWindow, 0);
                                break;
                            }
                            case 50: {
                                this.onKeyAction(this.currentWindow, 0);
                                break;
                            }
                            case 56: {
                                this.onKeyAction(this.currentWindow, 1);
                                break;
                            }
                            case 53: {
                                this.handleState(this.currentWindow);
                                break;
                            }
                            case 48: {
                                this.handleTimedState(this.currentWindow);
                                break;
                            }
                            case 21: {
                                System.out.println(new StringBuffer().append("currentWindow=").append(this.currentWindow).toString());
                                // Window 80 swaps the two soft keys: 21 runs the deferred action
                                // and 22 resets, the reverse of every other window.
                                if (this.currentWindow == 80) {
                                    this.runDeferredAction(this.currentWindow);
                                    break;
                                }
                                this.resetState(this.currentWindow);
                                break;
                            }
                            case 22: {
                                // In these windows key 22 first calls handleState and then still
                                // calls runDeferredAction below.
                                if (this.currentWindow == 50 || this.currentWindow == 8 || this.currentWindow == 9 || this.currentWindow == 10 || this.currentWindow == 11 || this.currentWindow == 12) {
                                    this.handleState(this.currentWindow);
                                }
                                if (this.currentWindow == 80) {
                                    this.resetState(this.currentWindow);
                                    break;
                                }
                                this.runDeferredAction(this.currentWindow);
                                break;
                            }
                            default: {
                                switch (this.getGameAction(keyCode)) {
                                    case 1: {
                                        this.keyPressed(50);
                                        break;
                                    }
                                    case 6: {
                                        this.keyPressed(56);
                                        break;
                                    }
                                    case 2: {
                                        this.keyPressed(52);
                                        break;
                                    }
                                    case 5: {
                                        this.keyPressed(54);
                                        break;
                                    }
                                    case 8: {
                                        this.keyPressed(53);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (keyCode) {
                            case 54: {
                                this.switchMode(1);
                                break;
                            }
                            case 52: {
                                this.switchMode(0);
                                break;
                            }
                            case 56: {
                                this.changeLevel(1);
                                break;
                            }
                            case 50: {
                                this.changeLevel(0);
                                break;
                            }
                            case 53:
                            case 22: {
                                this.updateScreen();
                                break;
                            }
                            case 48:
                            case 21: {
                                this.showHud = false;
                                this.actionPhase = 1;
                                break;
                            }
                            default: {
                                switch (this.getGameAction(keyCode)) {
                                    case 1: {
                                        this.keyPressed(50);
                                        break;
                                    }
                                    case 6: {
                                        this.keyPressed(56);
                                        break;
                                    }
                                    case 2: {
                                        this.keyPressed(52);
                                        break;
                                    }
                                    case 5: {
                                        this.keyPressed(54);
                                        break;
                                    }
                                    case 8: {
                                        this.keyPressed(53);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Cursor mode. onCheatKey sees every key before navigation, and rowShift is
                    // worked out before the cursor moves.
                    case 1: {
                        this.onCheatKey(keyCode);
                        // odd and even rows are offset against each other
                        if (this.originY % 2 == 0 && this.cursorY % 2 == 1) {
                            // The two tests together mean the absolute row originY + cursorY is
                            // odd; for example, originY 2 and cursorY 3 is row 5. Odd rows get
                            // rowShift -1, which lowers the right-hand cursor limit by one column
                            // (see key 54).
                            rowShift = -1;
                        }
                        if (this.originY % 2 == 1 && this.cursorY % 2 == 0) {
                            rowShift = -1;
                        }
                        switch (keyCode) {
                            case 50: {
                                // At the top of the view the cursor stays on row 0 and the view
                                // moves up 3 rows, or to 0 when fewer than 4 remain.
                                if (this.cursorY > 0) {
                                    --this.cursorY;
                                    this.adjustCursorX((byte) rowShift);
                                } else {
                                    if (this.originY > 3) {
                                        this.originY -= 3;
                                    } else {
                                        this.originY = 0;
                                    }
                                    this.adjustCursorX((byte) rowShift);
                                }
                                this.updateCursor();
                                break;
                            }
                            // On the last visible row the view scrolls by 3 only while at least 4
                            // rows of slack remain. Otherwise it snaps to the last full view. With
                            // mapHeight 30 and viewHeight 10 the maximum origin is 20: originY 15
                            // becomes 18, but 16 snaps to 20.
                            case 56: {
                                // dirFlag becomes 1 on an odd cursor row at column 0 and 0 on an
                                // even one. Elsewhere it is reduced to 0 or 1.
                                if (this.cursorX == 0 && this.cursorY % 2 == 1) {
                                    this.dirFlag = 1;
                                } else if (this.cursorX == 0) {
                                    this.dirFlag = 0;
                                } else {
                                    this.dirFlag = (byte)(this.dirFlag % 2);
                                }
                                if (this.cursorY < this.viewHeight - 1) {
                                    ++this.cursorY;
                                    this.adjustCursorX((byte) rowShift);
                                } else {
                                    if (this.originY < this.mapHeight - this.viewHeight - 3 - 1) {
                                        this.originY += 3;
                                    } else {
                                        this.originY = (byte) (this.mapHeight - this.viewHeight);
                                    }
                                    this.adjustCursorX((byte) rowShift);
                                }
                                this.updateCursor();
                                break;
                            }
                            case 52: {
                                if (this.cursorX > 0) {
                                    --this.cursorX;
                                } else if (this.originX > 3) {
                                    this.originX -= 3;
                                } else {
                                    this.originX = 0;
                                }
                                this.updateCursor();
                                break;
                            }
                            // The right edge allows one column fewer on odd absolute rows.
                            // Scrolling uses the same shifted limit before snapping to boardWidth
                            // - viewWidth.
                            case 54: {
                                if (this.cursorX < this.viewWidth - 1 + rowShift) {
                                    ++this.cursorX;
                                } else if (this.originX < this.boardWidth - 3 - this.viewWidth - 1 + rowShift) {
                                    this.originX += 3;
                                } else {
                                    this.originX = (byte) (this.boardWidth - this.viewWidth);
                                }
                                this.updateCursor();
                                break;
                            }
                            // The third handleTouch argument tells which key acted on the cell: 0
                            // for 5 or keyCode 8, 1 for 0, 2 for 22 and 3 for 21. The cell is
                            // given in board coordinates, origin plus cursor.
                            case 8:
                            case 53: {
                                this.handleTouch((byte)(this.originX + this.cursorX), (byte)(this.originY + this.cursorY), (byte)0);
                                this.updateCursor();
                                break;
                            }
                            case 21: {
                                this.handleTouch((byte)(this.originX + this.cursorX), (byte)(this.originY + this.cursorY), (byte)3);
                                break;
                            }
                            case 22: {
                                this.handleTouch((byte)(this.originX + this.cursorX), (byte)(this.originY + this.cursorY), (byte)2);
                                break;
                            }
                            case 48: {
                                this.handleTouch((byte)(this.originX + this.cursorX), (byte)(this.originY + this.cursorY), (byte)1);
                                break;
                            }
                            // Keys 1, 3, 7 and 9 move diagonally on the offset rows. Whether the
                            // column changes depends on the parity of both originY and cursorY.
                            // These moves stay inside the visible window and never scroll the
                            // view.
                            case 49: {
                                if (this.originY % 2 == 0) {
                                    if (this.cursorY % 2 == 1 && this.cursorY > 0) {
                                        --this.cursorY;
                                    } else if (this.cursorY % 2 == 0 && this.cursorY > 0 && this.cursorX > 0) {
                                        --this.cursorX;
                                        --this.cursorY;
                                    }
                                } else if (this.cursorY % 2 == 0 && this.cursorY > 0) {
                                    --this.cursorY;
                                } else if (this.cursorY % 2 == 1 && this.cursorY > 0 && this.cursorX > 0) {
                                    --this.cursorX;
                                    --this.cursorY;
                                }
                                this.updateCursor();
                                break;
                            }
                            case 51: {
                                if (this.originY % 2 == 0) {
                                    if (this.cursorY % 2 == 0 && this.cursorY > 0 && this.cursorX < this.viewWidth - 1) {
                                        --this.cursorY;
                                    } else if (this.cursorY % 2 == 1 && this.cursorX < this.viewWidth + rowShift) {
                                        ++this.cursorX;
                                        --this.cursorY;
                                        this.adjustCursorX((byte) rowShift);
                                    }
                                } else if (this.cursorY % 2 == 1 && this.cursorY > 0 && this.cursorX < this.viewWidth - 1) {
                                    --this.cursorY;
                                } else if (this.cursorY % 2 == 0 && this.cursorX < this.viewWidth - 1 && this.cursorY > 0) {
                                    ++this.cursorX;
                                    --this.cursorY;
                                    this.adjustCursorX((byte) rowShift);
                                }
                                this.updateCursor();
                                break;
                            }
                            case 57: {
                                if (this.originY % 2 == 0) {
                                    if (this.cursorY % 2 == 0 && this.cursorX < this.viewWidth - 1 && this.cursorY < this.viewHeight - 1) {
                                        ++this.cursorY;
                                    } else if (this.cursorY < this.viewHeight - 1 && this.cursorX < this.viewWidth - 1) {
                                        ++this.cursorY;
                                        ++this.cursorX;
                                    }
                                } else if (this.cursorY % 2 == 1 && this.cursorX < this.viewWidth - 1 && this.cursorY < this.viewHeight - 1) {
                                    ++this.cursorY;
                                } else if (this.cursorY % 2 == 0 && this.cursorY < this.viewHeight - 1 && this.cursorX < this.viewWidth - 1) {
                                    ++this.cursorY;
                                    ++this.cursorX;
                                }
                                this.updateCursor();
                                break;
                            }
                            case 55: {
                                if (this.originY % 2 == 0) {
                                    if (this.cursorY % 2 == 0 && this.cursorX > 0 && this.cursorY < this.viewHeight - 1) {
                                        --this.cursorX;
                                        ++this.cursorY;
                                    } else if (this.cursorY % 2 == 1 && this.cursorY < this.viewHeight - 1) {
                                        ++this.cursorY;
                                    }
                                } else if (this.cursorY % 2 == 1 && this.cursorX > 0 && this.cursorY < this.viewHeight - 1) {
                                    --this.cursorX;
                                    ++this.cursorY;
                                } else if (this.cursorY % 2 == 0 && this.cursorY < this.viewHeight - 1) {
                                    ++this.cursorY;
                                }
                                this.updateCursor();
                                break;
                            }
                            default: {
                                switch (this.getGameAction(keyCode)) {
                                    case 1: {
                                        this.keyPressed(50);
                                        break;
                                    }
                                    case 6: {
                                        this.keyPressed(56);
                                        break;
                                    }
                                    case 2: {
                                        this.keyPressed(52);
                                        break;
                                    }
                                    case 5: {
                                        this.keyPressed(54);
                                        break;
                                    }
                                    case 8: {
                                        this.keyPressed(53);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            } else if (this.ai.inProgress && this.actionPending && this.currentWindow == 90) {
                this.handleCommand(90);
            }
            // Repaints after every handled key, including keys that changed nothing. Nothing is
            // painted while closing.
            this.repaint();
        }
    }

    /**
     * Stops the key repeater only when the released key is the one it repeats. Soft keys are
     * mapped as in keyPressed so the codes match.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode == -21) {
            keyCode = 21;
        } else if (keyCode == -22) {
            keyCode = 22;
        } else if (keyCode == -20) {
            keyCode = 53;
        }
        if (this.exitFlag && keyCode != 21) {
            return;
        }
        if (!this.isClosing && keyCode == this.inputTask.keyCode) {
            this.inputTask.stopped = true;
        }
    }

    /**
     * Each start makes a new Thread around the same KeyRepeater, because a Java Thread can be
     * started only once. A thread starts only for a new key or after the repeater stopped.
     */
    protected void keyRepeated(int keyCode) {
        if (keyCode == -21) {
            keyCode = 21;
        } else if (keyCode == -22) {
            keyCode = 22;
        } else if (keyCode == -20) {
            keyCode = 53;
        }
        if (this.exitFlag && keyCode != 21) {
            return;
        }
        if (!this.isClosing) {
            if (keyCode != this.inputTask.keyCode) {
                this.inputTask.pressKey(keyCode);
                this.inputThread = null;
                this.inputThread = new Thread(this.inputTask);
                this.inputThread.start();
            } else if (this.inputTask.stopped) {
                this.inputTask.pressKey(keyCode);
                this.inputThread = new Thread(this.inputTask);
                this.inputThread.start();
            }
        }
    }

    Thread gameThread;
    Thread inputThread;

    /**
     * Panels are centred on the screen. Each size is assigned inside the expression that uses it,
     * for example barAreaWidth 96 on a 176-pixel screen gives boardX 40. lineY ends up 20 + 5 + 17
     * + 3 = 45. The input thread is created but not started here.
     */
    public void initGame() {
        this.inputTask = new KeyRepeater(this.midlet);
        this.inputThread = new Thread(this.inputTask);
        this.boardX = (this.screenWidth - (this.barAreaWidth = 96)) / 2;
        this.panelY = (this.screenHeight - (this.innerHeight = 96)) / 2;
        this.aiWorker = new MoveTask(this);
        this.panelX = (this.screenWidth - (this.panelRight = 127)) / 2;
        this.frameY = (this.screenHeight - (this.panelHeight = 122)) / 2;
        this.innerOffset = 23;
        this.headerOffset = 20;
        this.panelOffsetY = this.headerOffset + 5;
        this.lineY = this.panelOffsetY + 17 + 3;
        this.actionMode = 0;
        this.infoTab = 0;
        this.dealerSlot = 0;
        this.frameX = (this.screenWidth - 140) / 2;
        this.frameTop = (this.screenHeight - 105) / 2;
        this.ai = new AutoBattle(this.midlet);
        this.playerSide = 6;
        this.versionTag = 1;
        this.refreshScreen();
    }

    /**
     * Loads and prefetches the background MIDI. Any failure is swallowed: musicPlayer stays null
     * if creation failed, or may be set without being prefetched, so users of it must allow for
     * both.
     */
    public void loadMusic() {
        try {
            this.musicPlayer = Manager.createPlayer(((Object) this).getClass().getResourceAsStream("/0.mid"), "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            this.refreshScreen();
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Record 2 is read strictly in the order it was written; any change to the layout must match
     * the writer. A missing record, a short record or a read error ends loading at that point with
     * state partly restored, and the game thread is not started. The input flags below are reset
     * in every case.
     */
    public void loadSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("goldenWarStore", true);
            try {
                byte[] record = this.recordStore.getRecord(2);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                this.bestScore = dataInputStream.readInt();
                this.active = dataInputStream.readBoolean();
                this.playerSide = dataInputStream.readByte();
                this.versionTag = dataInputStream.readByte();
                // Only a non-active save stores its own map, column by column (x outer, y inner),
                // and the units passed to setCell. An active save rebuilds these through
                // loadLevel(levelStep).
                if (!this.active) {
                    this.boardWidth = dataInputStream.readByte();
                    this.mapHeight = dataInputStream.readByte();
                    this.mapGrid = new byte[this.boardWidth][this.mapHeight];
                    for (byte x = 0; x < this.boardWidth; ++x) {
                        for (byte y = 0; y < this.mapHeight; ++y) {
                            this.mapGrid[x][y] = dataInputStream.readByte();
                        }
                    }
                    this.unitCount = dataInputStream.readByte();
                    this.units = new Piece[this.unitCount];
                    for (byte unit = 0; unit < this.unitCount; ++unit) {
                        this.setCell(unit, dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
                    }
                }
                this.levelStep = dataInputStream.readByte();
                if (this.active) {
                    // In an active save levelStep counts from 1, hence the -1 index.
                    this.levelName = GameTexts.menuOptions[2][this.levelStep - 1];
                } else {
                    this.levelName = GameTexts.menuOptions[1][1];
                }
                if (this.active) {
                    this.loadLevel(this.levelStep);
                }
                // A second unit count precedes the per-unit state. units must already exist from
                // setCell or loadLevel, and the count must not exceed its length.
                this.unitCount = dataInputStream.readByte();
                // One extra row and column on each axis.
                this.visibilityMap = new byte[this.boardWidth + 1][this.mapHeight + 1];
                for (byte unit = 0; unit < this.unitCount; ++unit) {
                    this.units[unit].row = dataInputStream.readByte();
                    this.units[unit].bowRow = dataInputStream.readByte();
                    this.units[unit].bowCol = dataInputStream.readByte();
                    this.units[unit].column = dataInputStream.readByte();
                    this.units[unit].hits = dataInputStream.readByte();
                    this.units[unit].lifeTimer = dataInputStream.readByte();
                    this.units[unit].heading = dataInputStream.readByte();
                    this.units[unit].shotTime = dataInputStream.readByte();
                    this.units[unit].phase = dataInputStream.readByte();
                    dataInputStream.read(this.units[unit].parts, 0, 3);
                    this.units[unit].hit = dataInputStream.readBoolean();
                    this.units[unit].sunk = dataInputStream.readBoolean();
                    this.units[unit].flagged = dataInputStream.readBoolean();
                }
                // Called after all unit records are read and before the per-side data, which is
                // read from the same stream afterwards.
                this.drawCities();
                this.resetLevelState();
                // Three sides, each written as: piece count, then (side 0 only) a boardWidth by
                // mapHeight grid of layer-4 visibility flags, then the score, then per piece a
                // presence flag followed by its fields.
                for (byte side = 0; side < 3; ++side) {
                    this.pieceCounts[side] = dataInputStream.readByte();
                    if (side == 0) {
                        for (byte x = 0; x < this.boardWidth; ++x) {
                            for (byte y = 0; y < this.mapHeight; ++y) {
                                if (dataInputStream.readBoolean()) {
                                    this.setVisibility((int) x, (int) y, 4);
                                    continue;
                                }
                                this.clearVisibility(x, y, 4);
                            }
                        }
                    }
                    this.scores[side] = dataInputStream.readInt();
                    for (byte piece = 0; piece < this.pieceCounts[side]; ++piece) {
                        if (dataInputStream.readBoolean()) {
                            this.cells[side][piece] = new Unit(dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
                            this.cells[side][piece].target = dataInputStream.readByte();
                            this.cells[side][piece].range = dataInputStream.readByte();
                            this.cells[side][piece].moves = dataInputStream.readByte();
                            dataInputStream.read(this.cells[side][piece].targets, 0, 5);
                            this.cells[side][piece].health = dataInputStream.readByte();
                            this.setVisibility((int) this.cells[side][piece].column, (int) this.cells[side][piece].row, (int) side);
                        }
                    }
                }
                this.isTurnEnding = false;
                this.selectedCell = -1;
                // Reached only when the whole record was read. randomizeTerrain starts the game
                // thread.
                this.allocateArrays();
                this.randomizeTerrain();
            } catch (Exception exception) {
                // empty catch block
            }
        } catch (Exception exception) {
            // empty catch block
        }
        this.inputLocked = false;
        this.quitRequested = false;
        this.pendingInput = 0;
    }

    /**
     * Puts (col, row) in the middle of the view, then clamps the origin to the board. For example,
     * col 12 with viewWidth 8 gives originX 8. The cursor is clamped afterwards because the origin
     * may have moved.
     */
    public void centerView(byte col, byte row) {
        this.originX = col - this.viewWidth / 2;
        this.originY = row - this.viewHeight / 2;
        if (this.originX < 0) {
            this.originX = 0;
        }
        if (this.originY < 0) {
            this.originY = 0;
        }
        if (this.originX > this.boardWidth - this.viewWidth) {
            this.originX = this.boardWidth - this.viewWidth;
        }
        if (this.originY > this.mapHeight - this.viewHeight) {
            this.originY = this.mapHeight - this.viewHeight;
        }
        this.clampCursor();
    }

    public void randomizeTerrain() {
        Random random = new Random();
        this.cellStates = new byte[this.boardWidth][this.mapHeight];
        for (int i = 0; i < this.boardWidth; ++i) {
            for (int j = 0; j < this.mapHeight; ++j) {
                // The unsigned shift clears the sign bit, so the remainder is always 0, 1 or 2. A
                // plain % on a negative int would give -1 or -2.
                this.cellStates[i][j] = (byte)((random.nextInt() >>> 1) % 3);
            }
        }
        // The paused flag lets the game thread start only once; a second Thread.start would throw
        // IllegalThreadStateException. finished is reset before starting.
        if (!this.paused) {
            this.quitTask.finished = false;
            this.paused = true;
            this.gameThread.start();
        }
    }

    /**
     * blockedTiles[0] is the leading piece of side 0. Followers from slot 1 are linked to it until
     * gameLevel is reached or a disabled card is met. The remaining slots up to 5 are cleared and
     * their pieces removed. Does nothing unless gameLevel > 1 and card 0 is enabled.
     */
    private void linkSelectedGroup() {
        if (this.gameLevel <= 1 || this.cardDisabled[0]) {
            return;
        }
        byte index = 1;
        while (index < this.gameLevel && !this.cardDisabled[index]) {
            this.cells[0][this.blockedTiles[index]].target = this.blockedTiles[0];
            this.cells[0][this.blockedTiles[0]].targets[index - 1] = this.blockedTiles[index];
            ++index;
        }
        // blockedTiles must hold at least 6 entries, and targets 5, since slot index maps to
        // targets[index - 1].
        while (index < 6) {
            this.cells[0][this.blockedTiles[0]].targets[index - 1] = -1;
            if (this.blockedTiles[index] != -1 && this.cells[0][this.blockedTiles[index]] != null) {
                this.removeUnit(this.blockedTiles[index]);
            }
            ++index;
        }
        // The leader's target ends up -2 if it kept any linked piece and -1 otherwise.
        this.cells[0][this.blockedTiles[0]].target = -1;
        for (byte slot = 0; slot < 5; ++slot) {
            if (this.cells[0][this.blockedTiles[0]].targets[slot] == -1) continue;
            this.cells[0][this.blockedTiles[0]].target = -2;
            break;
        }
        this.selectedCell = this.blockedTiles[0];
    }

    /**
     * Marks a hex-shaped area around (col, row): with value -1 each cell gets visibility layer 3,
     * otherwise the terrain in mapGrid is overwritten with value. Cells outside gridSize by
     * mapHeight2 are skipped. For radius 2 the rows at distance 2 get 3 cells, distance 1 gets 4
     * and the centre row gets 5 (col-2 to col+2).
     */
    private void paintRadius(byte value, byte col, byte row, byte radius) {
        if (col >= 0 && col < this.gridSize && row >= 0 && row < this.mapHeight2) {
            if (value != -1) {
                this.mapGrid[col][row] = value;
            } else {
                this.setVisibility((int) col, (int) row, 3);
            }
        }
        byte width = (byte)(radius + 1);
        byte startCol = (byte)(col - radius / 2);
        int startMark = 0;
        // Works inwards from the outermost row pair; each step writes the row above (row - dist)
        // and the row below (row + dist) with the same columns, and widens the span by one.
        for (byte dist = radius; dist > 0; --dist) {
            byte upperRow = (byte)(row - dist);
            int wrapped = 0;
            // shift negative rows into range so the parity test works
            if (upperRow < 0) {
                wrapped = 1;
                // Java's % keeps the sign of the left operand, so -1 % 2 is -1 and a negative row
                // would fail the parity test; adding 20, which is even, keeps the parity and makes
                // the value non-negative. Both values are shifted back afterwards, which works
                // while upperRow is at least -20.
                upperRow = (byte)(upperRow + 20);
                row = (byte)(row + 20);
            }
            // On offset rows the span starts one column further left, so successive rows stay
            // centred on the hex around col.
            if (upperRow % 2 == 1 && row % 2 == 0 || upperRow % 2 == 1 && row % 2 == 1 && upperRow != row - radius) {
                --startCol;
            }
            if (wrapped != 0) {
                upperRow = (byte)(upperRow - 20);
                row = (byte)(row - 20);
            }
            byte offset = 0;
            while (offset < width) {
                if (startCol + offset >= 0 && startCol + offset < this.gridSize) {
                    if (upperRow >= 0 && upperRow < this.mapHeight2) {
                        if (value != -1) {
                            this.mapGrid[startCol + offset][upperRow] = value;
                        } else {
                            this.setVisibility(startCol + offset, upperRow, 3);
                        }
                    }
                    // row + 1 > 0 is the same as row >= 0.
                    if (row + 1 > 0 && row + dist < this.mapHeight2) {
                        if (value != -1) {
                            this.mapGrid[startCol + offset][row + dist] = value;
                        } else {
                            this.setVisibility(startCol + offset, row + dist, 3);
                        }
                    }
                }
                ++offset;
            }
            ++width;
        }
        int endMark = 0;
        // The centre row is the widest, 2 * radius + 1 cells, and is filled separately here.
        for (byte x = (byte)(col - radius); x <= col + radius; ++x) {
            if (x < 0 || x >= this.gridSize || row < 0 || row >= this.mapHeight2) continue;
            if (value != -1) {
                this.mapGrid[x][row] = value;
                continue;
            }
            this.setVisibility((int) x, (int) row, 3);
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the screen is up to date when
     * this returns.
     */
    public void refreshCanvas() {
        this.repaint();
        this.serviceRepaints();
    }
}
