import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

/**
 * Game screen and state. The RecordListener callbacks below are empty, so store changes trigger
 * nothing here.
 */
public class GameCanvas extends Canvas implements RecordListener {
    private static final int MAX_MENU_ITEMS = 11;
    private static final byte BORDER_SIZE = 4;
    private static final int WHITE = 0xFFFFFF;
    private static final int BLANK_COLOR = 0xFFFFFF;
    static final byte MENU_ITEM_COUNT = 6;
    private static final int[] PALETTE;
    private static final int BANNER_DURATION = 1000;
    private int actionMode;
    private int selectedIndex;
    byte selectedCell;
    int originX;
    int originY;
    byte levelStep;
    public byte pendingInput;
    private byte maxCursorLevel;
    byte unitCount;
    byte[] pieceCounts;
    static final byte[] charIndex;
    private int tickCount;
    private boolean paused;
    private byte difficulty4;
    private static final int[] bidCosts;
    private boolean clickLocked;
    boolean leftPressed;
    boolean rightPressed;
    private int focusSlot;
    private byte currentIndex;
    private int activeTroop;
    Piece[] units;
    private byte selectedSlot;
    private byte cursorX;
    private byte baseX;
    private byte cursorY;
    private byte baseY;
    private int commandCode;
    byte dialogIndex;
    private int levelIndex;
    int turnNumber;
    int currentWindow;
    private int delayMs;
    byte difficulty2;
    boolean targetMode;
    private boolean actionPending;
    private Font font;
    int[] scores;
    private RecordStore recordStore;
    private byte playerSide;
    private byte versionTag;
    private boolean[] cardDisabled;
    int screenHeight;
    byte mapHeight;
    private int panelHeight;
    private int scrollOffset;
    private int bestScore2;
    boolean active;
    private boolean drawingMenu;
    private boolean hasSavedGame;
    private boolean gameOver;
    boolean isGameStarted;
    byte[][] mapGrid;
    boolean running;
    private boolean quitRequested;
    Ma midlet;
    private byte difficulty3;
    private boolean keyLocked;
    private int currentPlayer;
    private byte moveState;
    private byte bestX;
    private byte colOffset;
    private byte bestY;
    private byte dragY;
    private int focusIndex;
    byte menuIndex;
    byte currentCity;
    private static final byte[] cardCosts;
    private byte tipIndex;
    Player menuPlayer;
    int viewCols;
    int viewRows;
    private int pendingTarget;
    boolean showHud;
    boolean dirty;
    private byte difficulty;
    boolean autoPlay;
    boolean endTurnReady;
    boolean soundOn;
    static final byte[] pieceIcons;
    private static final byte[] pieceWeights;
    Thread gameThread;
    private static final byte[] cardWeights;
    public int bestScore;
    private byte damageValue;
    private int frameCounter;
    private static final byte[] cardScores;
    private byte infoTab;
    private byte actionPhase;
    byte[] buffer;
    public Unit[][] cells;
    private byte[] blockedTiles;
    int screenWidth;
    byte boardWidth;
    private int panelRight;
    private Menu window;
    private boolean inputLocked;

    /**
     * Handles the confirm action for the window or state given in arg. Several branches rely on
     * window.mode and window.flag set when that window was built.
     */
    private void handleState(int arg) {
        switch (arg) {
            case 0:
                switch (window.mode) {
                    case 0:
                        int duplicateFound = 0;
                        for (byte i = 0; i < 2; i++) {
                            if (units[currentIndex].parts[i] == this.tipIndex) {
                                duplicateFound = 1;
                            }
                        }
                        // A purchase is allowed only if scores[0] stays at or above zero after
                        // paying bidCosts. A score of 50 against a cost of 30 leaves 20.
                        if (duplicateFound == 0 && scores[0] - bidCosts[this.tipIndex] >= 0) {
                            boolean deployed = false;
                            // The card goes into the first of the three slots holding -1.
                            for (byte x = 0; x < 3 && !deployed; x++) {
                                if (units[currentIndex].parts[x] == -1) {
                                    units[currentIndex].parts[x] = this.tipIndex;
                                    deployed = true;
                                }
                            }
                            this.actionMode = 1;
                            handleCommand(0);
                            switchWindow(100);
                            // With no free slot the cost is still charged below, and window 101
                            // lets the player pick which slot to overwrite at no further cost.
                            // This is assigned after switchWindow(100) so it is the last value
                            // written.
                            if (!deployed) {
                                this.focusSlot = currentIndex;
                                this.currentWindow = 101;
                            }
                            scores[0] -= bidCosts[this.tipIndex];

                        } else if (duplicateFound != 0) {
                            this.actionMode = 1;
                            handleCommand(0);
                            switchWindow(100);
                        } else {
                            handleCommand(0);
                            openResultWindow();
                            // The result window's flag records which shortfall opened it: 1 for a
                            // row upgrade, 2 for a card purchase, 3 for a card activation.
                            window.flag = 2;
                            switchWindow(3);
                        }
                        break;
                    case 1:
                        handleCommand(0);
                        switchWindow(100);
                        break;
                }
                break;

            case 1:
                handleCommand(1);
                break;

            case 2:
                if (window.mode == 1) {
                    if (window.flag == 0) {
                        // Mode 1 with flag 0 removes the piece from the stack under bestX, bestY
                        // and reopens that stack. Flag 1 removes the selected cell's piece and
                        // leaves target mode.
                        removePiece((byte) 0, blockedTiles[selectedIndex]);
                        openStackMenu(bestX, bestY);
                    } else if (window.flag == 1) {
                        removePiece((byte) 0, selectedCell);
                        targetMode = false;
                    }

                }

                if (window.flag == 0) {
                    byte rem = countPieces((byte) 0, bestX, bestY);
                    // The stack window 80 reopens only while pieces remain at bestX, bestY.
                    if (rem > 0) {
                        handleCommand(2);
                        switchWindow(80);
                    } else {
                        handleCommand(2);
                    }
                } else {
                    handleCommand(2);
                }
                break;

            case 3:
                // The flag is read before handleCommand(3), so the switch uses the flag of the
                // window open on entry.
                byte stored = window.flag;

                handleCommand(3);

                switch (stored) {
                    case 1:
                        switchWindow(100);
                        break;
                    case 2:
                        switchWindow(100);
                        break;
                    case 3:
                        switchWindow(100);
                        break;
                }
                break;

            case 4:
                handleCommand(4);
                if (autoPlay || endTurnReady) {
                    switchWindow(1);
                }
                break;

            case 5:
                handleCommand(5);
                if (inputLocked || quitRequested) {
                    actionPhase = 3;
                    currentWindow = 50;
                    startMenuMusic();
                    dirty = false;
                    if (quitRequested) {
                        menuIndex = 0;
                        dialogIndex = 0;
                    } else if (active && levelStep == maxCursorLevel + 1 && levelStep != 5) {
                        menuIndex = (byte) (maxCursorLevel + 1);
                        maxCursorLevel++;
                        saveSettings();
                        dialogIndex = 2;
                    }
                } else if (leftPressed || rightPressed) {
                    switchWindow(4);
                } else if (autoPlay || endTurnReady) {
                    switchWindow(1);
                }
                break;

            case 6:
                switch (window.flag) {
                    case 0:
                        pendingTarget = -1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        handleCommand(6);
                        break;
                    case 4:
                        pendingTarget = -1;
                        break;
                    default:
                        break;
                }
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                dirty = true;
                handleCommand(arg);
                break;

            case 13:
                dialogIndex = 0;
                menuIndex = 0;
                currentWindow = 50;
                break;

            case 50:
                switch (dialogIndex) {
                    case 0:
                        switch (menuIndex) {
                            case 0:
                                pendingInput = 0;
                                if (!quitRequested && !inputLocked) {
                                    if (isGameStarted) {
                                        handleCommand(50);
                                    } else {
                                        showStartMenu();
                                    }
                                }
                                break;
                            case 1:
                                dialogIndex = 1;
                                menuIndex = 0;
                                break;
                            case 2:
                                dialogIndex = 4;
                                menuIndex = 1;
                                break;
                            case 3:
                                dialogIndex = 5;
                                menuIndex = 0;
                                break;
                            case 4:
                                openMainWindow();
                                currentWindow = 13;
                                break;
                            case 5:
                                openInfoWindow();
                                currentWindow = 14;
                                break;
                            case 6:
                                exitGame();
                                break;
                        }
                        break;
                    case 1:
                        switch (menuIndex) {
                            case 0:
                                dialogIndex = 2;
                                menuIndex = 0;
                                break;
                            case 1:
                                dialogIndex = 3;
                                menuIndex = 0;
                                break;
                            case 2:
                                showStartMenu();
                                break;
                            case 3:
                                dialogIndex = 0;
                                menuIndex = 0;
                                break;
                        }
                        break;
                    case 2:
                        if (menuIndex == 5) {
                            dialogIndex = 1;
                            menuIndex = 0;
                        } else {
                            // menuIndex 0..4 starts levels 1..5 and opens windows 8..12, which
                            // handleState serves in its cases 8 to 12. drawingMenu is held true
                            // across refresh and startLevel only.
                            drawingMenu = true;
                            refresh();
                            levelStep = (byte) (menuIndex + 1);
                            startLevel((byte) (menuIndex + 1));
                            drawingMenu = false;
                            handleCommand(50);
                            openStageWindow(menuIndex);
                            switchWindow(8 + menuIndex);
                        }
                        break;
                    case 3:
                        if (menuIndex == 0) {
                            // difficulty cycles 0, 1, 2.
                            difficulty++;
                            if (difficulty > 2) {
                                difficulty = 0;
                            }
                        }
                        if (menuIndex == 1) {
                            resetGame();
                            dirty = true;
                        } else if (menuIndex == 2) {
                            dialogIndex = 1;
                            menuIndex = 0;
                        }
                        break;
                    case 4:
                        dialogIndex = 0;
                        menuIndex = 0;
                        break;
                    case 5:
                        if (menuIndex == 0) {
                            // Sound is stopped before the flag flips, so stopSound runs only when
                            // sound was on. Music is started only after it turns on.
                            if (soundOn) {
                                stopSound();
                            }
                            soundOn = !soundOn;
                            if (soundOn) {
                                startMenuMusic();
                            }
                        } else if (menuIndex == 1) {
                            // difficulty2 cycles 0, 1, 2 and is kept in the settings record.
                            difficulty2++;
                            if (difficulty2 == 3) {
                                difficulty2 = 0;
                            }
                        } else {
                            dialogIndex = 0;
                            menuIndex = 0;
                        }
                        break;
                }
                break;

            case 80:
                // Either way the attackers are re-sorted so the order reflects the new disabled
                // state.
                if (cardDisabled[selectedIndex]) {
                    cardDisabled[selectedIndex] = false;
                    sortAttackers();
                } else {
                    cardDisabled[selectedIndex] = true;
                    sortAttackers();
                }
                break;

            case 90:
                if (actionPending) {
                    handleCommand(90);
                }
                break;

            case 100:
                switch (actionMode) {
                    case 1:
                        // difficulty4 is a slot index 0..2. The value 3 clears shotTime, where -1
                        // means no card is active.
                        if (difficulty4 == 3) {
                            units[currentIndex].shotTime = -1;
                        } else if (units[currentIndex].parts[difficulty4] != -1) {
                            if (scores[0] - cardCosts[units[currentIndex].parts[difficulty4]] >= 0) {
                                // The cost is charged only when switching to a different slot, so
                                // reselecting the active slot is free. phase comes from the weight
                                // of the card in that slot.
                                if (difficulty4 != units[currentIndex].shotTime) {
                                    units[currentIndex].shotTime = difficulty4;
                                    units[currentIndex].phase = cardWeights[units[currentIndex].parts[difficulty4]];
                                    scores[0] -= cardCosts[units[currentIndex].parts[difficulty4]];
                                }
                            } else {
                                openResultWindow();
                                window.flag = 3;
                                switchWindow(3);
                            }
                        }
                        break;
                    case 2:
                        window = new Menu(midlet);
                        window.setInfo(0, (screenWidth - panelRight) / 2,
                                (screenHeight - panelHeight - 20) / 2, panelRight,
                                panelHeight + 20, (byte) 0, GameTexts.unitNames[tipIndex]);
                        // tipIndex indexes seven parallel tables, so they must share the same
                        // length. charIndex maps it into terrainBonuses.
                        window.select(0, new StringBuffer().append(GameTexts.gameMessages[3])
                                                .append(pieceWeights[tipIndex])
                                                .append(" \n ").append(GameTexts.gameMessages[4])
                                                .append(pieceIcons[tipIndex])
                                                .append(" \n ").append(GameTexts.gameMessages[5])
                                                .append(cardWeights[tipIndex])
                                                .append(" \n ").append(GameTexts.gameMessages[6])
                                                .append(cardCosts[tipIndex])
                                                .append(" \n ").append(GameTexts.gameMessages[7])
                                                .append(bidCosts[tipIndex])
                                                .append(" \n ").append(GameTexts.gameMessages[8])
                                                .append(cardScores[tipIndex])
                                                .append(" \n ").append(GameTexts.gameMessages[9])
                                                .append(GameTexts.terrainBonuses[charIndex[tipIndex]])
                                                .append(" ").toString(),
                                32, (byte) 5);
                        window.addItem(0, GameTexts.buttonLabels[6], 20, window.index - 20 - 2, 0);
                        window.addItem(0, GameTexts.buttonLabels[1], window.cost - 33 - 20, window.index - 20 - 2, 0);
                        currentWindow = 0;
                        dirty = false;
                        break;
                    case 3:
                        // hit or sunk blocks further actions on this unit. damageValue 0 buys a
                        // row for 20 up to row 3. damageValue 1 sinks a unit whose row is above 0.
                        if (!units[currentIndex].hit && !units[currentIndex].sunk) {
                            if (units[currentIndex].row < 3 && damageValue == 0) {
                                if (scores[0] - 20 >= 0) {
                                    scores[0] -= 20;
                                    units[currentIndex].row++;
                                    drawTroopRange((byte) 0, currentIndex);
                                    units[currentIndex].hit = true;
                                } else {
                                    openResultWindow();
                                    window.flag = 1;
                                    switchWindow(3);
                                }
                            } else if (units[currentIndex].row > 0 && damageValue == 1) {
                                units[currentIndex].sunk = true;
                                spendTroopAction((byte) 0, currentIndex);
                            } else if (units[currentIndex].row == 0) {
                                scores[0] -= 20;
                                units[currentIndex].row++;
                                units[currentIndex].hit = true;
                            }
                        }
                        break;
                    case 4:
                        if (infoTab == 0) {
                            selectFirstTroop();
                            currentWindow = 102;
                        } else if (infoTab == 1) {
                            if (units[currentIndex].flagged) {
                                units[currentIndex].flagged = false;
                            } else {
                                units[currentIndex].flagged = true;
                            }
                        }
                        break;
                    case 5:
                        handleCommand(100);
                        break;
                }
                break;

            case 101:
                // Overwrites the chosen slot. shotTime and phase are reset to -1 so no card stays
                // active on a slot whose card changed.
                units[focusSlot].parts[focusIndex] = tipIndex;
                units[focusSlot].shotTime = -1;
                units[focusSlot].phase = -1;
                currentWindow = 100;
                break;

            case 102:
                markArea((byte) (units[currentIndex].bowRow + 1),
                        (byte) (units[currentIndex].bowCol + 1));
                // Find the next unit of the current player, skipping the active troop
                byte origin = this.currentCity;
                // Round-robin search from the unit after currentCity, wrapping at unitCount, for a
                // unit of currentPlayer other than activeTroop. With unitCount 4 and currentCity 2
                // it tries 3, 0 and 1, then stops back at 2.
                byte candidate = (byte) (this.currentCity + 1);

                if (candidate >= unitCount) {
                    candidate = 0;
                }

                while ((units[candidate].column != currentPlayer || candidate == activeTroop) && origin != candidate) {
                    candidate++;
                    if (candidate >= unitCount) {
                        candidate = 0;
                    }
                }

                byte selected = -1;
                // The loop stops on reaching origin without testing it, so origin itself is
                // checked here. If nothing matches, selected stays -1 and hits and lifeTimer are
                // left unchanged.
                if (candidate != origin) {
                    selected = candidate;
                } else if ((units[candidate].column == currentPlayer) && (candidate != activeTroop)) {
                    selected = candidate;
                }
                if (selected != -1) {
                    units[currentIndex].hits = selected;
                    int maxDist = integerSqrt(
                            (boardWidth - 1) * (boardWidth - 1)
                            + (mapHeight - 1) * (mapHeight - 1));
                    int dist = integerSqrt(
                            (units[currentIndex].bowRow - units[selected].bowRow)
                            * (units[currentIndex].bowRow - units[selected].bowRow)
                            + (units[currentIndex].bowCol - units[selected].bowCol)
                            * (units[currentIndex].bowCol - units[selected].bowCol));
                    // lifeTimer is 2 plus up to 4 more in proportion to the distance over the
                    // board diagonal. On a 4x5 board maxDist is integerSqrt(9 + 16) = 5, so a
                    // target 5 tiles away gives 2 + 20/5 = 6 and one at distance 0 gives 2.
                    // maxDist must not be zero for this division.
                    units[currentIndex].lifeTimer = (byte) (2 + (dist * 4) / maxDist);
                }

                currentWindow = 100;
                break;

            case 110:
                handleCommand(110);
                break;

            case 130:
                handleCommand(130);
                break;

            case 200:
                // The new origin is the base plus the current offsets, clamped before command 200
                // uses it.
                originX = baseX + colOffset;
                originY = baseY + dragY;
                clampCursor();
                handleCommand(200);
                break;
        }
    }

    /**
     * Cases 110, 130 and 200 return to play with the HUD hidden and no window (-1).
     */
    private void resetState(int state) {
        switch (state) {
            case 13:
            case 14:
                dialogIndex = 0;
                menuIndex = 0;
                currentWindow = 50;
                break;

            case 50:
                dialogIndex = 0;
                menuIndex = 0;
                break;

            case 80:
                switchWindow(2);
                break;

            case 110:
            case 130:
            case 200:
                dirty = true;
                showHud = false;
                currentWindow = -1;
                actionPhase = 1;
                break;
        }
    }

    /**
     * Dispatches on levelIndex then commandCode. The screen is refreshed on every call, including
     * unmatched codes.
     */
    public void updateScreen() {
        switch (levelIndex) {
            case 0:
                switch (commandCode) {
                    case 1:
                        showHud = false;
                        actionPhase = 1;
                        resumePlay();
                        break;
                }
                break;
            case 1:
                switch (commandCode) {
                    case 1:
                        showHud = false;
                        switchWindow(110);
                        break;
                    case 2:
                        showHud = false;
                        switchWindow(130);
                        break;
                    case 3:
                        showHud = false;
                        switchWindow(200);
                        break;
                }
                break;

            case 2:
                switch (commandCode) {
                    case 1:
                        showHud = false;
                        window = new Menu(midlet);
                        window.setInfo(MENU_ITEM_COUNT, (screenWidth - 100) / 2,
                                (screenHeight - 50) / 2, 100, 50, (byte) 1, "");
                        // With a saved game the board is rebuilt behind the message (flag 2) and
                        // the cursor is centred. Otherwise the message uses flag 3.
                        if (hasSavedGame) {
                            drawingMenu = true;
                            refresh();
                            computeLayout();
                            prepareBoard();
                            window.select(MENU_ITEM_COUNT, GameTexts.gameMessages[32], 5, (byte) 1);
                            window.addItem(MENU_ITEM_COUNT, GameTexts.buttonLabels[0],
                                    (window.cost
                                    - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                    GameTexts.buttonLabels[0].length()))
                                    / 2, window.index - 20, 0);
                            window.flag = 2;
                            drawingMenu = false;
                            cursorX = (byte) (viewCols / 2);
                            cursorY = (byte) (viewRows / 2);
                        } else {
                            window.select(MENU_ITEM_COUNT, GameTexts.gameMessages[33], 5, (byte) 1);
                            window.addItem(MENU_ITEM_COUNT, GameTexts.buttonLabels[0],
                                    (window.cost
                                    - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                    GameTexts.buttonLabels[0].length()))
                                    / 2, window.index - 20, 0);
                            window.flag = 3;
                        }
                        switchWindow(MENU_ITEM_COUNT);
                        break;
                    case 2:
                        showHud = false;
                        // gameOver is true only across this refresh and saveGame.
                        gameOver = true;
                        refresh();
                        saveGame();
                        window = new Menu(midlet);
                        window.setInfo(MENU_ITEM_COUNT, (screenWidth - 100) / 2,
                                (screenHeight - 50) / 2, 100, 50, (byte) 1, "");
                        window.select(MENU_ITEM_COUNT, GameTexts.gameMessages[31], 5, (byte) 1);
                        window.addItem(MENU_ITEM_COUNT, GameTexts.buttonLabels[0],
                                (window.cost
                                - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                GameTexts.buttonLabels[0].length()))
                                / 2, window.index - 20, 0);
                        window.flag = 1;
                        gameOver = false;
                        switchWindow(MENU_ITEM_COUNT);
                        break;
                    case 3:
                        menuIndex = 0;
                        dialogIndex = 0;
                        showHud = false;
                        isGameStarted = true;
                        switchWindow(50);
                        break;
                    case 4:
                        for (byte x = 0; x < boardWidth; x++) {
                            for (byte y = 0; y < mapHeight; y++) {
                                setVisibility(x, y, 4);
                            }
                        }
                        // On levels other than 3 every unit passes to side 0 and side 1's cells
                        // are cleared. Level 3 flips only unit 13, so that level needs more than
                        // 13 units.
                        if (levelStep != 3) {
                            for (byte i = 0; i < unitCount; i++) {
                                units[i].column = 0;
                            }
                            // pieceCounts[1] bounds the clear, so cells[1] must hold at least that
                            // many entries.
                            for (byte i = 0; i < pieceCounts[1]; i++) {
                                cells[1][i] = null;
                            }
                        } else {
                            units[13].column = 0;
                        }
                        showHud = false;
                        actionPhase = 1;
                        break;
                    case 5:
                        for (byte x = 0; x < boardWidth; x++) {
                            for (byte y = 0; y < mapHeight; y++) {
                                setVisibility(x, y, 4);
                            }
                        }
                        for (byte i = 0; i < unitCount; i++) {
                            units[i].column = 1;
                        }
                        for (byte i = 0; i < pieceCounts[0]; i++) {
                            cells[0][i] = null;
                        }
                        showHud = false;
                        actionPhase = 1;
                        break;
                    case 6:
                        for (byte y = 0; y < mapHeight; y++) {
                            for (byte x = 0; x < boardWidth; x++) {
                                setVisibility(x, y, 4);
                            }
                        }
                        break;
                }
                break;
        }
        refresh();
    }

    /**
     * With a saved game this rebuilds the board and enters command 50 directly. Otherwise it shows
     * a message with flag 4 and parks pendingTarget, which handleState case 6 resets to -1.
     */
    private void showStartMenu() {
        if (hasSavedGame) {
            drawingMenu = true;
            refresh();
            computeLayout();
            prepareBoard();
            drawingMenu = false;
            handleCommand(50);
            cursorX = (byte) (viewCols / 2);
            cursorY = (byte) (viewRows / 2);
        } else {
            window = new Menu(midlet);
            window.setInfo(MENU_ITEM_COUNT, (screenWidth - 100) / 2, (screenHeight - 50) / 2, 100, 50, (byte) 1, "");
            window.select(MENU_ITEM_COUNT, GameTexts.gameMessages[33], 5, (byte) 1);
            window.addItem(MENU_ITEM_COUNT, GameTexts.buttonLabels[0],
                    (window.cost
                    - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                    GameTexts.buttonLabels[0].length())) / 2, window.index - 20, 0);
            window.flag = 4;
            pendingTarget = MENU_ITEM_COUNT;
        }
    }

    private void runDeferredAction(int deferredCmd) {
        if (deferredCmd == 80) {
            clearSelection();
            handleCommand(80);
        }
    }

    /**
     * Case 200 cycles difficulty3 through 0, 1, 2.
     */
    private void handleTimedState(int timerFlag) {
        switch (timerFlag) {
            case 100:
                handleCommand(100);
                break;
            case 110:
                keyLocked = false;
                clickLocked = false;
                currentWindow = -1;
                actionPhase = 1;
                break;
            case 200:
                difficulty3++;
                if (difficulty3 == 3) {
                    difficulty3 = 0;
                }
                break;
        }
    }

    /**
     * Stream layout: width byte, height byte, a UTF terrain string, a unit count, then four bytes
     * per unit in the order type, col, unitIndex, row. Piece takes them as row, col, unitIndex,
     * type. Any exception ends loading silently, leaving whatever was read so far.
     */
    public void loadLevel(DataInputStream in) {
        try {
            boardWidth = in.readByte();
            mapHeight = in.readByte();
            mapGrid = new byte[boardWidth][mapHeight];
            String hex = in.readUTF();
            int pos = -1;
            int terrain = 1;
            // Odd rows hold one tile fewer; each character encodes a terrain type
            for (int row = 0; row < mapHeight; row++) {
                int cols = row % 2 == 1 ? boardWidth - 1 : boardWidth;
                for (int col = 0; col < cols; col++) {
                    pos++;
                    // An unlisted character reuses the previous tile's terrain, which starts as 1.
                    switch (hex.charAt(pos)) {
                        case '~':
                            terrain = 1;
                            break;
                        case 'H':
                            terrain = 4;
                            break;
                        case ';':
                            terrain = 3;
                            break;
                        case '=':
                            terrain = 2;
                            break;
                        case '.':
                            terrain = 0;
                            break;
                    }
                    mapGrid[col][row] = (byte) terrain;
                }
            }
            unitCount = in.readByte();
            units = new Piece[unitCount];
            for (int i = 0; i < unitCount; i++) {
                byte type = in.readByte();
                byte col = in.readByte();
                byte unitIndex = in.readByte();
                byte row = in.readByte();
                units[i] = new Piece(row, col, unitIndex, type, (byte) i);
                mapGrid[units[i].bowRow + 1][units[i].bowCol + 2] = 3;
            }
            in = null;
        } catch (Exception ex) {
        }
    }

    public void recordAdded(RecordStore store, int index) {
    }

    public void recordChanged(RecordStore store, int index) {
    }

    public void recordDeleted(RecordStore store, int index) {
    }

    public void onIdle() {
    }

    /**
     * Record 1 layout: difficulty2, soundOn, maxCursorLevel, bestScore2, hasSavedGame. setRecord
     * needs record 1 to exist already. Any RMS error is swallowed and the settings stay as they
     * were on the store.
     */
    public void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("goldenWarStore", true);
            byte[] data = null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bo);
            try {
                dos.writeByte(difficulty2);
                dos.writeBoolean(soundOn);
                dos.writeByte(maxCursorLevel);
                dos.writeInt(bestScore2);
                dos.writeBoolean(hasSavedGame);
            } catch (Exception e) {
            }
            data = bo.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Record 2 layout: bestScore, active, playerSide, versionTag, then the map and starting units
     * only when not active, then levelStep, the unit states, and three side blocks. Any reader
     * must follow this exact order.
     */
    public void saveGame() {
        try {
            recordStore = RecordStore.openRecordStore("goldenWarStore", true);
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bo);
                dos.writeInt(bestScore);
                dos.writeBoolean(active);
                dos.writeByte(playerSide);
                dos.writeByte(versionTag);
                if (!active) {
                    dos.writeByte(boardWidth);
                    dos.writeByte(mapHeight);
                    for (byte col = 0; col < boardWidth; col++) {
                        for (byte row = 0; row < mapHeight; row++) {
                            dos.writeByte(mapGrid[col][row]);
                        }
                    }
                    dos.writeByte(unitCount);
                    for (byte u = 0; u < unitCount; u++) {
                        dos.writeByte(units[u].column);
                        dos.writeByte(units[u].bowRow);
                        dos.writeByte(units[u].bowCol);
                        dos.writeByte(units[u].row);
                    }
                }
                dos.writeByte(levelStep);

                dos.writeByte(unitCount);
                for (byte u = 0; u < unitCount; u++) {
                    // Nine bytes per unit in this fixed order, followed by its parts array and
                    // three flags.
                    dos.write(new byte[]{units[u].row,
                        units[u].bowRow,
                        units[u].bowCol,
                        units[u].column,
                        units[u].hits,
                        units[u].lifeTimer,
                        units[u].heading,
                        units[u].shotTime,
                        units[u].phase});
                    dos.write(units[u].parts);
                    dos.writeBoolean(units[u].hit);
                    dos.writeBoolean(units[u].sunk);
                    dos.writeBoolean(units[u].flagged);
                }
                for (byte s = 0; s < 3; s++) {
                    // DataOutputStream.write(int) writes only the low 8 bits, so each count takes
                    // one byte.
                    dos.write(pieceCounts[s]);
                    // The visibility grid is written once, inside side 0's block, between its
                    // count and its score.
                    if (s == 0) {
                        for (byte col = 0; col < boardWidth; col++) {
                            for (byte row = 0; row < mapHeight; row++) {
                                dos.writeBoolean(isVisible(col, row, 4));
                            }
                        }
                    }
                    dos.writeInt(scores[s]);
                    for (byte p = 0; p < pieceCounts[s]; p++) {
                        // A leading boolean marks an empty slot, so null entries take one byte and
                        // keep the slot positions.
                        if (cells[s][p] == null) {
                            dos.writeBoolean(false);
                        } else {
                            dos.writeBoolean(true);
                            dos.writeByte(cells[s][p].type);
                            dos.writeByte(cells[s][p].column);
                            dos.writeByte(cells[s][p].row);
                            dos.writeByte(cells[s][p].target);
                            dos.writeByte(cells[s][p].range);
                            dos.writeByte(cells[s][p].moves);
                            dos.write(cells[s][p].targets);
                            dos.writeByte(cells[s][p].health);
                        }
                    }
                }
                byte[] data = bo.toByteArray();
                // With fewer than two records the new record is added, relying on record 1 already
                // holding the settings so that this one gets id 2.
                if (recordStore.getNumRecords() < 2) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(2, data, 0, data.length);
                }
                // Set only after the record is written, and persisted by the saveSettings call
                // below.
                hasSavedGame = true;
            } catch (Exception e) {
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        saveSettings();
    }

}
