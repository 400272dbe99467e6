import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen: draws the map, dialogs and menus, and handles the player's actions. Pieces
 * live in cells[side][index], where pieceCounts[side] bounds each side's slots and null marks an
 * empty slot.
 */
public class GameCanvas extends Canvas implements RecordListener {
    private static final int COLOR_BLACK = 0;
    private static final byte SCROLL_STEP = 8;
    private static final int COLOR_WHITE = 16777215;
    private static final int ONE_SECOND = 1000;
    private static final byte ARROW_SIZE = 8;
    private int infoPage;
    byte selectedUnit;
    int scrollX;
    int scrollY;
    public byte currentPlayer;
    byte unitCount;
    private static final int[] menuItemCounts;
    private byte menuDepth;
    byte[] pieceCounts;
    private byte turnPhase;
    private int frameCount;
    private static final byte[] unitAttack;
    static final byte[] charIndex;
    private int blinkX;
    private int blinkY;
    private boolean blinkOn;
    private int panelOffsetY;
    private boolean showRange;
    private static final byte[] moveCosts;
    private byte detailUnit;
    private static final byte[] defenseBonus;
    Unit[] units;
    private static final byte MARGIN = 20;
    private static byte[] cheatButtons;
    private byte cursorX;
    private byte cursorY;
    private int menuItem;
    private int menuIndex;
    int previousWindow;
    int currentWindow;
    GameLoop gameLoop;
    private int turnNumber;
    private static final byte[] unitDefense;
    boolean unitFocused;
    private boolean stopMusicOnClose;
    private Font font;
    private Font smallFont;
    private RecordStore recordStore;
    private Graphics gc;
    byte mapHeight;
    private int dialogHeight;
    private int lineHeight;
    private int lastKey;
    Image imgTiles;
    Image imgBackground;
    Image imgUnits;
    Image imgIcons;
    Image imgCursor;
    private boolean initialized;
    byte[][] terrain;
    GameMidlet midlet;
    private byte difficulty;
    private boolean loaded;
    PendingMove pendingMove;
    private boolean showTargets;
    boolean awaitingConfirm;
    byte cheatIndex;
    byte lastSelected;
    private byte listSelection;
    Player player;
    int viewColumns;
    int viewRows;
    Music music;
    boolean menuOpen;
    boolean inputEnabled;
    boolean allowTileAction;
    static final byte[] unitMove;
    Thread gameThread;
    private byte loadStep;
    private int timer;
    private static final byte[] unitCost;
    Vector messageQueue;
    private byte softKeys;
    byte[] flags;
    public Piece[][] cells;
    private boolean dirty;
    boolean suspended = false;
    int screenWidth;
    byte mapWidth;
    private int[] menuWidths;
    private int[] textWidth;
    private int panelWidth;
    private int dialogWidth;
    private static final int PANEL_HEIGHT = 140;
    private Dialog dialog;
    private Dialog menuDialog;
    private Dialog confirmDialog;
    private int panelX;
    private int dialogX;
    private int panelY;
    private int dialogY;
    private int maxScroll;
    private int selectionIndex;

    /**
     * Checks whether piece unit of side may go from (fromX, fromY) to (toX, toY); extra is the
     * number of pieces arriving with it. ignoreTerrain skips only the terrain-1 crossing rule, and
     * tiles of kind 3 are always refused.
     */
    boolean isValidTarget(byte fromX, byte fromY, byte toX, byte toY, byte side, byte unit, byte extra,
            boolean ignoreTerrain) {
        boolean valid = true;
        // (0, 0) is never a valid destination.
        if (toX == 0 && toY == 0) {
            valid = false;
        }
        // Water and land tiles cannot be crossed into each other unless one of them is terrain 4.
        if (valid && ((terrain[fromX][fromY] == 1 ? 1 : 0) ^ (terrain[toX][toY] != 1 ? 1 : 0)) == 0
                && terrain[fromX][fromY] != 4 && terrain[toX][toY] != 4 && !ignoreTerrain) {
            valid = false;
        }
        if (valid && isTileOf(toX, toY, 3)) {
            valid = false;
        }
        // Staying on the piece's own cell skips the occupancy and stack checks. Side 0 may not
        // enter tiles of kind 1 or 2, and any other side may not enter kind 0 or 2.
        if (valid && (toX != cells[side][unit].column || toY != cells[side][unit].row)) {
            if (side == 0) {
                if (isTileOf(toX, toY, 1) || isTileOf(toX, toY, 2)) {
                    valid = false;
                }
            } else if (isTileOf(toX, toY, 0) || isTileOf(toX, toY, 2)) {
                valid = false;
            }
            // At most six pieces of one side may share a cell, counting the arrivals: 4 already
            // there plus 3 arriving is refused.
            if (valid && countPieces(side, toX, toY) + extra > 6) {
                valid = false;
            }
        }
        return valid;
    }

    void consumeEvent(int event) {
        // Searches from the end and removes only the last matching entry, so one queued copy fires
        // per call. With no match nothing happens.
        for (int i = messageQueue.size() - 1; i >= 0; i--) {
            if (event == ((Integer) messageQueue.elementAt(i)).intValue()) {
                messageQueue.removeElementAt(i);
                triggerEvent(event);
                break;
            }
        }
    }

    public void checkCheat(int key) {
        // cheatButtons needs at least ten entries. A wrong key restarts the sequence and is not
        // itself tested as its first key.
        if (cheatButtons[cheatIndex] == key) {
            cheatIndex++;
            // Full sequence entered: reveal the map, reset all units and clear the enemy pieces.
            if (cheatIndex == 10) {
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        setTileState(x, y, 4);
                    }
                }
                for (int i = 0; i < unitCount; i++) {
                    units[i].column = 0;
                }
                // These slots become null but pieceCounts is left unchanged, so loops still visit
                // the indexes and rely on their null checks.
                for (int i = 0; i < pieceCounts[1]; i++) {
                    cells[1][i] = null;
                }
                for (int i = 0; i < pieceCounts[2]; i++) {
                    cells[2][i] = null;
                }
                cheatIndex = 0;
                return;
            }
        } else {
            cheatIndex = 0;
        }
    }

    private void handleAction(byte column, byte row, byte action) {
        if (isTileOf(column, row, 4) && action == 0) {
            int found = 0;
            for (int i = 0; i < unitCount && found == 0; i++) {
                // Hit test over a unit's footprint on staggered rows: three cells on rows tileY
                // and tileY + 2, and four on row tileY + 1, starting at tileX on odd tileY and at
                // tileX - 1 on even tileY. The cell (tileX + 1, tileY + 2) is left out. Only units
                // whose column equals currentPlayer respond, and the first match wins.
                if ((column >= units[i].tileX && column <= units[i].tileX + 2 && row == units[i].tileY
                        || units[i].tileY % 2 == 1 && column >= units[i].tileX && column <= units[i].tileX + 3
                        && row == units[i].tileY + 1 || units[i].tileY % 2 == 0 && column >= units[i].tileX - 1
                        && column <= units[i].tileX + 2 && row == units[i].tileY + 1
                        || column >= units[i].tileX && column <= units[i].tileX + 2 && row == units[i].tileY + 2)
                        && (units[i].column == currentPlayer
                        && (column != units[i].tileX + 1 || row != units[i].tileY + 2))) {
                    detailUnit = (byte) i;
                    infoPage = 0;
                    openWindow(100);
                    found = 1;
                }
            }
            if (found == 0) {
                // Clicking the selected piece's own cell while other own pieces share it opens the
                // stack menu (window 80). The checks below still run afterwards.
                if (selectedUnit != -1 && isTileOf(column, row, 0) && column == cells[0][selectedUnit].column
                        && row == cells[0][selectedUnit].row && countPieces((byte) 0, column, row) > 1) {
                    prepareStackMenu(column, row);
                    resetMenu();
                    openWindow(80);
                }
                if (selectedUnit == -1 && isTileOf(column, row, 0)) {
                    selectedUnit = unitAt((byte) 0, column, row);
                } else if (selectedUnit != -1) {
                    // A second click on the proposed destination, or on the attack target for type
                    // 1, while awaiting confirmation runs the move on its own thread. The running
                    // flag keeps a second thread from starting.
                    if ((pendingMove.type == 1 && pendingMove.attackX == column && pendingMove.attackY == row
                            || pendingMove.type != 1 && column == pendingMove.moveX && row == pendingMove.moveY)
                            && selectedUnit == pendingMove.unit && 0 == pendingMove.side && awaitingConfirm) {
                        if (!pendingMove.running && awaitingConfirm) {
                            showRange = false;
                            showTargets = false;
                            new Thread(pendingMove).start();
                        }
                    } else if (!isTileOf(column, row, 3)) {
                        moveUnit(column, row, (byte) 0, selectedUnit);
                    } else if (currentPlayer == 0 && allowTileAction) {
                        onOccupiedTile((byte) 0);
                    }
                }
            }
        }
        if (action == 1) {
            // Back acts in layers: first it drops a pending confirmation, then the selection, and
            // only with nothing selected does it cycle pieces.
            if (awaitingConfirm) {
                awaitingConfirm = false;
                showRange = false;
                showTargets = false;
            } else if (selectedUnit != -1) {
                showRange = false;
                unitFocused = false;
                lastSelected = selectedUnit;
                selectedUnit = -1;
            } else {
                // Cycle to the next own piece that can still act.
                byte index = lastSelected;
                do {
                    if (index < pieceCounts[0] - 1) {
                        index++;
                    } else {
                        index = 0;
                    }
                } while ((cells[0][index] == null || cells[0][index].target >= 0
                        || getMovesLeft((byte) 0, index) <= 0 || findOrder((byte) 0, index) != -1)
                        && lastSelected != index);
                // The loop can also end on lastSelected itself, which may not qualify, so the same
                // test is repeated before selecting.
                if (cells[0][index] != null && cells[0][index].target < 0 && getMovesLeft((byte) 0, index) > 0
                        && findOrder((byte) 0, index) == -1) {
                    lastSelected = index;
                    centerOn(cells[0][index].column, cells[0][index].row);
                    // Cursor coordinates are relative to the view: map position minus scroll.
                    cursorX = (byte) (cells[0][index].column - scrollX);
                    cursorY = (byte) (cells[0][index].row - scrollY);
                    selectedUnit = index;
                    // Focus, which the stats dialog below needs, is set only when the piece is
                    // alone on its cell.
                    if (countPieces((byte) 0, cells[0][index].column, cells[0][index].row) == 1) {
                        unitFocused = true;
                    }
                }
            }
        }
        if (action == 2) {
            // Shows stats for the focused piece. Otherwise the command menu bar opens, but not
            // while a move is running.
            if (unitFocused && selectedUnit != -1 && cells[0][selectedUnit] != null) {
                byte type = cells[0][selectedUnit].type;
                dialog = new Dialog(midlet);
                dialog.setup(2, dialogX, dialogY - 10, dialogWidth, dialogHeight + 20, (byte) 0,
                        Pack.unitNames[type]);
                dialog.setText(2, new StringBuffer().append(Pack.labels[12]).append(unitAttack[type])
                        .append(" \n ").append(Pack.labels[13]).append(unitDefense[type]).append(" \n ")
                        .append(Pack.labels[4]).append(unitMove[type]).append(" \n ").append(Pack.labels[10])
                        .append(getMovesLeft((byte) 0, selectedUnit)).append(" \n ").append(Pack.labels[11])
                        .append(cells[0][selectedUnit].health).append(" \n ").append(Pack.labels[8])
                        .append(unitCost[type]).append(" \n ").append(Pack.labels[9])
                        .append(Pack.classNames[charIndex[type]]).append(" ").toString(), 32, (byte) 5);
                dialog.addButton(2, Pack.buttonTexts[0], 24, dialog.height - 22, 0);
                dialog.addButton(2, Pack.buttonTexts[16], dialog.width - 55, dialog.height - 22, 1);
                dialog.focus = 1;
                currentWindow = 2;
                softKeys = 3;
                inputEnabled = false;
            } else if (!pendingMove.running) {
                currentWindow = -1;
                menuIndex = 0;
                menuItem = 1;
                menuOpen = true;
                softKeys = 4;
            }
        }
        if (action == 3 && (selectedUnit != -1 && cells[0][selectedUnit] != null)) {
            centerOn(cells[0][selectedUnit].column, cells[0][selectedUnit].row);
            cursorX = (byte) (cells[0][selectedUnit].column - scrollX);
            cursorY = (byte) (cells[0][selectedUnit].row - scrollY);
        }
    }

    private void closeWindow(int windowId) {
        switch (windowId) {
            case 50:
                menuOpen = false;
                inputEnabled = true;
                applyOptions();
                break;
            case 110:
                {
                    byte index = this.listSelection;
                    byte start = index;
                    int wrapped = 0;
                    // Skips empty slots from listSelection, wrapping to 0. wrapped stops the scan
                    // after one full round, so an all-empty list cannot loop forever.
                    while (cells[0][index] == null && wrapped == 0) {
                        if (index < pieceCounts[0] - 1) {
                            index++;
                        } else {
                            index = 0;
                        }
                        if (index == start) {
                            wrapped = 1;
                        }
                    }
                    if (cells[0][index] != null) {
                        if (cells[0][index].target < 0) {
                            selectedUnit = index;
                        } else {
                            index = cells[0][index].target;
                            selectedUnit = index;
                        }
                        cursorX = (byte) (cells[0][index].column - scrollX);
                        cursorY = (byte) (cells[0][index].row - scrollY);
                    }
                    clampCursor();
                    awaitingConfirm = false;
                    break;
                }
            case 200:
                inputEnabled = true;
                break;
            default:
                break;
        }
        // Every window close ends here: dialog dropped, overlays hidden, input and soft keys
        // reset.
        dialog = null;
        showTargets = false;
        showRange = false;
        currentWindow = -1;
        softKeys = 1;
        inputEnabled = true;
        // The flag is cleared before stopping, so one request stops the music at most once.
        if (windowId == 90 && music.playing && stopMusicOnClose) {
            stopMusicOnClose = false;
            music.stop();
        }
    }

    void assignColumn(byte unit, byte column) {
        units[unit].column = column;
        if (column == 0) {
            drawTroopRange((byte) 0, unit);
        }
        // Any unit linked to this one loses the link once its column changes.
        for (byte i = 0; i < unitCount; i++) {
            if (units[i].linkedUnit == unit) {
                units[i].linkedUnit = -1;
            }
        }
    }

    private void fixCursorEdge(byte extra) {
        // On staggered rows the cell at viewColumns - 1 + extra exists only when the row's parity
        // matches scrollY's; otherwise the cursor steps back one.
        if (cursorY % 2 == 0 && cursorX == viewColumns - 1 + extra && scrollY % 2 == 1) {
            cursorX--;
        }
        if (cursorY % 2 == 1 && cursorX == viewColumns - 1 + extra && scrollY % 2 == 0) {
            cursorX--;
        }
    }

    public void clampCursor() {
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        // The last visible row is never used: with 11 rows cursorY stays within 0 to 9.
        if (cursorY >= viewRows - 1) {
            cursorY = (byte) (viewRows - 2);
        }
        // Rows of the other parity hold one cell less.
        int columns;
        if (scrollY % 2 == 0 && cursorY % 2 == 0 || scrollY % 2 == 1 && cursorY % 2 == 1) {
            columns = viewColumns;
        } else {
            columns = viewColumns - 1;
        }
        // With viewColumns 10 and scrollY 0, cursorY 1 allows cursorX 0 to 8 and cursorY 2 allows
        // 0 to 9.
        if (cursorX >= columns) {
            cursorX = (byte) (columns - 1);
        }
    }

    public void blinkButton(boolean left, byte button) {
        if (left) {
            // Buttons 0 to 2 and 3 to 5 form two columns on each half of the panel. button % 3
            // picks the row, 21 pixels apart, so button 4 sits 21 pixels below button 3.
            if (button > 2) {
                blinkX = panelX + 4;
                blinkY = panelY + panelOffsetY;
            } else {
                blinkX = panelX + panelWidth / 2 - 21;
                blinkY = panelY + panelOffsetY;
            }
        } else if (button > 2) {
            blinkX = panelX + panelWidth - 21;
            blinkY = panelY + panelOffsetY;
        } else {
            blinkX = panelX + panelWidth / 2 + 4;
            blinkY = panelY + panelOffsetY;
        }
        repaint();
        blinkY += button % 3 * 21;
        blinkOn = true;
        refresh();
        // Blocks the calling thread for about a second, half shown and half hidden.
        pause(500);
        blinkOn = false;
        refresh();
        pause(500);
    }

    public void removePiece(byte side, byte index) {
        if (cells[side][index] != null) {
            // The tile is cleared only when this is the side's last piece on it.
            if (countPieces(side, cells[side][index].column, cells[side][index].row) == 1) {
                clearTile(cells[side][index].column, cells[side][index].row, side);
            }
            if (cells[side][index].target != -1) {
                if (cells[side][index].target == -2) {
                    // A target of -2 marks a leader whose targets array lists up to five member
                    // indexes, and a target of 0 or more is the index of that piece's leader.
                    // Removing a leader frees every listed member. Removing a member clears its
                    // slot in the leader's list.
                    for (byte i = 0; i < 5; i++) {
                        if (cells[side][index].targets[i] >= 0 && cells[side][cells[side][index].targets[i]] != null) {
                            cells[side][cells[side][index].targets[i]].target = -1;
                        }
                    }
                } else if (cells[side][cells[side][index].target] != null) {
                    for (byte i = 0; i < 5; i++) {
                        if (cells[side][cells[side][index].target].targets[i] == index) {
                            cells[side][cells[side][index].target].targets[i] = -1;
                        }
                    }
                }
            }
        }
        if (selectedUnit == index) {
            selectedUnit = -1;
        }
        cells[side][index] = null;
    }

    private void drawButton(int windowId, int button, boolean highlighted) {
        int x = dialog.x;
        int y = dialog.y;
        // Width is the label's text width plus padding on both sides: 30 pixels of text with
        // paddingX 4 gives 38. The box is drawn two pixels taller than height.
        int width = font.charsWidth(dialog.buttonLabels[button].toCharArray(), 0, dialog.buttonLabels[button].length())
                + dialog.paddingX * 2;
        int height = 16 + dialog.paddingY * 2;
        gc.setFont(font);
        if (highlighted) {
            gc.setColor(12632256);
        } else {
            gc.setColor(8421504);
        }
        gc.fillRect(x + dialog.buttonX[button], y + dialog.buttonY[button], width, height + 2);
        gc.setColor(0, 0, 0);
        gc.drawRect(x + dialog.buttonX[button], y + dialog.buttonY[button], width, height + 2);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        gc.drawString(dialog.buttonLabels[button], x + dialog.paddingX + dialog.buttonX[button] + 1,
                y + dialog.paddingY + dialog.buttonY[button], 20);
    }

    public void drawMenuBar() {
        gc.setFont(smallFont);
        drawFrame(0, 0, screenWidth - 1, lineHeight + 2);
        highlightMenuTitle(menuIndex, true);
        gc.setColor(0);
        int left = 10;
        // Titles run left to right, each advancing 10 plus its text width: with widths 30 and 40
        // they start at x 13, 53 and 103.
        for (int i = 0; i < 3; i++) {
            gc.drawString(Pack.commandMenus[i][0], left + 3, 3, 20);
            left += 10 + textWidth[i];
        }
        drawMenuList(menuIndex);
    }

    private void drawMenuList(int menu) {
        int left = 0;
        for (int i = 0; i < menu; i++) {
            left += 10 + textWidth[i];
        }
        // Pushes the drop-down left so its right edge stays on screen. highlightMenuItem repeats
        // this placement, and both must agree.
        if (left + 20 + menuWidths[menu] > screenWidth) {
            left = screenWidth - 20 - menuWidths[menu] - 1;
        }
        gc.setColor(15196358);
        gc.fillRect(left + 5, lineHeight, 20 + menuWidths[menu], lineHeight * menuItemCounts[menu]);
        gc.setColor(0);
        gc.drawRect(left + 5, lineHeight, 20 + menuWidths[menu], lineHeight * menuItemCounts[menu]);
        highlightMenuItem(menuIndex, menuItem, true);
        gc.setColor(0);
        // Entry 0 of each commandMenus row is the title, so items start at index 1. Items are
        // 1-based, matching item * lineHeight in highlightMenuItem.
        for (int i = 0; i < menuItemCounts[menu]; i++) {
            gc.drawString(Pack.commandMenus[menu][i + 1], left + 10 + 4, (i + 1) * lineHeight + 3, 20);
        }
    }

    private void drawScrollArrows(int windowId) {
        // visibleLines of -1 marks a dialog without scrolling text. The down arrow shows while
        // lines remain below, and the up arrow while firstLine > 0.
        if (dialog.visibleLines != -1) {
            if (dialog.firstLine + dialog.visibleLines < dialog.lineCount) {
                drawArrow((byte) 1, dialog.x + dialog.width / 2 - 5,
                        dialog.y + dialog.visibleLines * 16 + dialog.textTop + 2);
            }
            if (dialog.firstLine > 0) {
                drawArrow((byte) 0, dialog.x + dialog.width / 2 - 5, dialog.y + dialog.textTop - 8 + 2 - 4);
            }
        }
    }

    private void highlightMenuItem(int menu, int item, boolean highlighted) {
        int left = 0;
        for (int i = 0; i < menu; i++) {
            left += 10 + textWidth[i];
        }
        if (left + 20 + menuWidths[menu] > screenWidth) {
            left = screenWidth - 20 - menuWidths[menu] - 1;
        }
        if (highlighted) {
            gc.setColor(13871522);
        } else {
            gc.setColor(15196358);
        }
        gc.fillRect(left + 5 + 1, item * lineHeight + 1, 20 + menuWidths[menu] - 1, lineHeight - 1);
    }

    private void highlightMenuTitle(int menu, boolean highlighted) {
        int left = 0;
        for (int i = 0; i < menu; i++) {
            left += 10 + textWidth[i];
        }
        if (highlighted) {
            gc.setColor(13871522);
        } else {
            gc.setColor(15196358);
        }
        gc.fillRect(left + 5 + 2, 1, textWidth[menu] + 10 + 1, lineHeight);
    }

    private void drawDialogText(int windowId) {
        if (!dialog.boldText) {
            gc.setFont(smallFont);
        } else {
            gc.setFont(font);
        }
        gc.setColor(0);
        // Expects firstLine + visibleLines not to exceed the number of lines. Lines are 16 pixels
        // apart, and align 1 centres on the screen, not on the dialog, using anchor 17 (TOP |
        // HCENTER).
        for (int line = dialog.firstLine; line < dialog.firstLine + dialog.visibleLines; line++) {
            int top = dialog.y + dialog.textTop + (line - dialog.firstLine) * 16;
            if (dialog.align == 1) {
                gc.drawString(dialog.lines[line], screenWidth / 2, top, 17);
            } else {
                gc.drawString(dialog.lines[line], dialog.x + 5, top, 20);
            }
        }
    }

    private void drawWindow(int windowId) {
        System.out.println(new StringBuffer().append("tmpWinId=").append(windowId).toString());
        switch (windowId) {
            case 50:
                drawOptions();
                break;
            case 80:
                drawStackMenu();
                break;
            case 90:
                drawMessage();
                break;
            case 100:
                drawMap();
                drawSidebar();
                switch (infoPage) {
                    case 0:
                        drawCastleOverview();
                        break;
                    case 1:
                        drawCastleUnits();
                        break;
                    case 2:
                        drawCastleRecruit();
                        break;
                    case 3:
                        drawCastleUpgrade();
                        break;
                    case 4:
                        drawCastleTax();
                        break;
                    case 5:
                        drawCastleDefense();
                        break;
                    default:
                        break;
                }
                break;
            case 101:
                drawCastleMenu();
                break;
            case 102:
                {
                    byte castle = getCursorCastle();
                    if (castle != -1) {
                        // Tile coordinates become pixels at 16 per column and 12 per row, relative
                        // to the scroll position.
                        centerOn((byte) (units[castle].tileX + 1), (byte) (units[castle].tileY + 1));
                        gc.setColor(16777215);
                        gc.drawRect((units[castle].tileX - scrollX) * 16, (units[castle].tileY - scrollY) * 12, 64, 43);
                        gc.setColor(65280);
                        gc.drawRect((units[castle].tileX - scrollX) * 16 + 1, (units[castle].tileY - scrollY) * 12 + 1,
                                62, 41);
                    }
                    drawMarkers();
                    drawStatusBar();
                    repaint();
                    break;
                }
            case 110:
                drawUnitList();
                break;
            case 130:
                drawStatusWindow();
                break;
            case 200:
                drawHelp();
                break;
            default:
                break;
        }
        // Ids below 15 are plain dialogs drawn over whatever the case above painted. Ids below 8
        // other than 5 get a frame and buttons; the rest get the background image.
        if (windowId < 15) {
            int x = dialog.x;
            int y = dialog.y;
            int width = dialog.width;
            int height = dialog.height;
            if (windowId < 8 && windowId != 5) {
                drawFrame(x, y, width, height);
                if (dialog.title != "") {
                    gc.setFont(font);
                    gc.drawString(dialog.title, screenWidth / 2, y + 2, 17);
                    gc.drawLine(x, y + 16 + 4, x + width, y + 16 + 4);
                }
                if (dialog.lastButton != -1) {
                    for (int i = 0; i <= dialog.lastButton; i++) {
                        if (dialog.selectedButton != i) {
                            drawButton(windowId, i, false);
                        } else {
                            drawButton(windowId, i, true);
                        }
                    }
                }
            } else {
                gc.drawImage(imgBackground, 0, 0, 20);
                if (dialog.title != "") {
                    gc.setFont(font);
                    gc.setColor(0);
                    gc.drawString(dialog.title, screenWidth / 2, y + 9, 17);
                }
            }
            drawScrollArrows(windowId);
            if (dialog.visibleLines != -1) {
                drawDialogText(windowId);
            }
            gc.setColor(16711680);
            if (windowId != 3 && currentWindow != 8 && currentWindow != 5 && currentWindow != 0 && currentWindow != 6
                    && currentWindow != 2 && currentWindow != 9 && currentWindow != 10 && currentWindow != 11
                    && currentWindow != 12) {
                // Small triangle marking the left soft key.
                gc.setColor(255);
                // Each row is two pixels narrower and one lower, seven rows in all.
                for (int i = 0; i < 7; i++) {
                    gc.fillRect(2 + i, 191 + i, 13 - 2 * i, 1);
                }
                return;
            }
        }
    }

    public void exit() {
        gameLoop.stopRequested = true;
        // If the loop thread has already ended, the MIDlet is destroyed at once; otherwise only
        // the stop request is left set.
        if (!gameThread.isAlive()) {
            midlet.notifyDestroyed();
        } else {
            gameLoop.stopRequested = true;
        }
    }

    public byte countPieces(byte side, byte column, byte row) {
        byte count = 0;
        for (byte i = 0; i < pieceCounts[side]; i++) {
            if (cells[side][i] != null && (cells[side][i].column == column && cells[side][i].row == row)) {
                count++;
            }
        }
        return count;
    }

    boolean isTrapped(byte side, byte index) {
        boolean trapped = false;
        // Only pieces of class 6 (by charIndex) can be trapped. An ungrouped one always is, and a
        // grouped one only when its leader and every listed member are class 6. Every listed
        // member slot must be non-null.
        if (charIndex[cells[side][index].type] == 6) {
            if (cells[side][index].target == -1) {
                trapped = true;
            } else {
                trapped = true;
                byte anchor;
                if (cells[side][index].target == -2) {
                    anchor = index;
                } else {
                    anchor = cells[side][index].target;
                }
                if (charIndex[cells[side][anchor].type] != 6) {
                    trapped = false;
                }
                if (trapped) {
                    for (byte i = 0; i < 5; i++) {
                        if (cells[side][anchor].targets[i] != -1
                                && charIndex[cells[side][cells[side][anchor].targets[i]].type] != 6) {
                            return false;
                        }
                    }
                    return trapped;
                }
            }
        }
        return trapped;
    }

    public void resetBoard() {
        // Marks radius 4 around every own piece, then draws the troop range for each unit whose
        // column is 0.
        for (byte i = 0; i < pieceCounts[0]; i++) {
            if (cells[0][i] != null) {
                markRadius((byte) 0, cells[0][i].column, cells[0][i].row, (byte) 4);
            }
        }
        for (byte i = 0; i < unitCount; i++) {
            if (units[i].column == 0) {
                drawTroopRange(i, (byte) 0);
            }
        }
    }
}
