import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public class GameCanvas extends Canvas implements RecordListener {
  private static final int PANEL_COLOR = 0xE4D8B1;
  private static final int MODE_NONE = 0;
  private static final byte CELL_PX = 8;
  private static final int BLANK_COLOR = 0xFFFFFF;
  private static final byte PANEL_MARGIN = 16;
  private static final byte PANEL_PADDING = 16;
  static final int TIMEOUT_SECONDS = 60;
  private static final int PALETTE[];
  private int selectedIndex;
  byte selectedUnit;
  int viewX;
  int viewY;
  public byte difficulty;
  byte unitCount;
  byte[] unitsPerSide;
  private byte cursorState;
  private byte defenderTerrain;
  private byte cursorFlag;
  private boolean battleMode;
  private static final byte[] attackValues;
  private int barWidth;
  private int barHeight;
  static final byte[] charIndex;
  private int frameCounter;
  private byte difficulty4;
  private boolean busy;
  private byte currentIndex;
  Piece[] units;
  private static final byte TONG = 20;
  private static byte[] cheatSequence;
  private byte viewWidth;
  private byte viewHeight;
  private byte cursorX;
  private byte baseX;
  private byte cursorY;
  private byte baseY;
  private static final byte PHASE_PICK_MOVE = 3;
  byte focusIndex1;
  int focusIndex2;
  int currentWindow;
  private byte attackPower;
  private byte rightBar;
  private byte enemySide;
  private static final byte[] defenseValues;
  boolean canMove;
  private Font font;
  private Font smallFont;
  private Graphics graphics;
  int screenHeight1;
  byte mapHeight;
  private int innerHeight;
  private int boxHeight;
  private int frameEndTime;
  private int boardHeightPx;
  Image[] tileImages;
  Image bannerImage;
  Image iconImage;
  boolean isEndScreen;
  private boolean drawingMenu;
  boolean exitFlag;
  private boolean gameOver;
  boolean isPromptShown;
  boolean isHelpShown;
  GameMidlet midlet;
  private byte visibleRows;
  private byte visibleCols;
  private byte cursorTile;
  private int innerOffset;
  private boolean clickLocked;
  MoveTask aiWorker;
  private boolean turnReady;
  boolean isTurnEnding;
  byte dialogIndex;
  private byte focusIndex;
  private byte colOffset;
  private byte dragY;
  private int bonusTimer;
  private int panelOffsetY;
  private static final byte[] cardCosts;
  int viewCols;
  int viewRows;
  private Image frameBuffer;
  private int pendingTarget;
  boolean showHud;
  boolean dirty;
  boolean soundOn;
  static final byte[] pieceIcons;
  boolean isClosing;
  private int headerOffset;
  private byte loadSlotPos;
  private int damageValue;
  private static final byte[] cardScores;
  private byte actionPhase;
  public Unit[][] cells;
  private byte[] blockedTiles;
  int screenWidth;
  byte boardWidth;
  private int panelWidth;
  private int frameWidth;
  private int boardWidthPx;
  private Menu window;
  private Menu helpWindow;
  private Menu backWindow;
  private int panelX;
  private int frameX;
  private int boardOffsetX;
  private int panelY;
  private int frameY;
  private int boardOffsetY;

  private void openMainWindow() {
    window = new Menu(midlet);

    window.setInfo(13, 0, 0, screenWidth - 1, screenHeight1 - 1,
                   (byte) 1, GameTexts.menuOptions[0][4]);
    window.select(13, GameTexts.introStory[5], 38,
                  (byte) 9);
  }

  private void openStageWindow(byte stage) {
    window = new Menu(midlet);
    // The window id is 8 + stage, and the title and story text are taken from the same stage
    // index.
    window.setInfo(8 + stage, 0, 0, screenWidth - 1, screenHeight1 - 1,
                   (byte) 1, GameTexts.menuOptions[2][stage]);
    window.select(8 + stage, GameTexts.introStory[stage],
                  38, (byte) 9);
  }

  void openResultWindow() {
    window = new Menu(midlet);
    // A fixed 120x110 box centered on the screen; a 240 px wide screen gives x = 60.
    window.setInfo(3, (screenWidth - 120) / 2,
                   (screenHeight1 - 110) / 2, 120,
                   110, (byte) 1,
                   GameTexts.gameMessages[0]);
    window.select(3, GameTexts.gameMessages[14], 22,
                  (byte) 3);
    // The button is centered across the window width and sits 20 px above window.index.
    window.addItem(3, GameTexts.buttonLabels[0],
                   (window.cost - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                                  GameTexts.buttonLabels[0].length())) /
                   2,
                   window.index - 20, 0);
  }

  void switchWindow(int windowId) {
    byte unitIndex, unitType;
    // Both flags are cleared before the switch; case 80 is the only one that sets them again.
    busy = false;
    turnReady = false;
    switch (windowId) {
    case 1:
      // The saved window is restored once and the slot is cleared, so a second switch to 1 cannot
      // bring it back again.
      window = backWindow;
      backWindow = null;
      break;

    case 2:
      updateRowOffset();
      unitIndex = blockedTiles[selectedIndex];
      unitType = cells[0][unitIndex].type;
      window = new Menu(midlet);
      // 单位的面板
      window.setInfo(2, frameX, frameY - 10,
                     frameWidth, boxHeight + 20,
                     (byte) 0, GameTexts.unitNames[unitType]);
      window.select(2,
                    GameTexts.gameMessages[12] + attackValues[unitType] +
                    " \n " + GameTexts.gameMessages[13] +
                    defenseValues[unitType] + " \n " +
                    GameTexts.gameMessages[4] + pieceIcons[unitType] + " \n " +
                    GameTexts.gameMessages[10] +
                    minNeighborHp((byte)0, unitIndex) + " \n " +
                    GameTexts.gameMessages[11] + cells[0][unitIndex].moves +
                    " \n " + GameTexts.gameMessages[8] +
                    cardScores[unitType] + " \n " +
                    GameTexts.gameMessages[9] +
                    GameTexts.terrainBonuses[charIndex[unitType]] + " ",
                    32, (byte)5);
      // Both buttons share one row: one at x 24, the other 55 px in from window.cost.
      window.addItem(2, GameTexts.buttonLabels[0],
                     24, window.index - 22, 0);
      window.addItem(2, GameTexts.buttonLabels[16],
                     window.cost - 55, window.index - 22, 1);
      window.flag = 0;
      break;

    case 4:
      // Same one-shot restore as case 1, for the help window.
      window = helpWindow;
      helpWindow = null;
      break;

    case 13:
      dirty = false;
      break;

    case 50:
      dirty = false;
      startMenuMusic();
      break;

    case 80:
      isTurnEnding = false;
      turnReady = true;
      busy = true;
      break;

    case 110:
      resetUnitCursor();
      unitIndex = focusIndex;
      byte startIndex = unitIndex;
      // 没有己方人员，寻找有人的格子
      if (cells[0][unitIndex] == null) {
        // Steps cyclically through side 0's slots from focusIndex and wraps to 0 after the last
        // one. It stops either at an occupied slot or after a full lap back at the start.
        do
          if (unitIndex < unitsPerSide[0] - 1)
            unitIndex++;
          else
            unitIndex = 0;
        while (cells[0][unitIndex] == null &&
               unitIndex != startIndex);
      }
      // If the whole lap found no unit, the view and cursor stay as they were.
      if (cells[0][unitIndex] != null) {
        centerViewOn(cells[0][unitIndex].column,
                     cells[0][unitIndex].row);
        // The cursor is kept relative to the view, so it is computed only after centering has
        // moved viewX and viewY.
        cursorX = (byte) (cells[0][unitIndex].column - viewX);
        cursorY = (byte) (cells[0][unitIndex].row - viewY);
      }
      break;

    case 130:
      resetUnitCursor();
      break;

    case 200:
      dirty = false;
      updateViewport();
      break;

    default:
      break;
    }
    // Every window switch, including an id with no case, ends by recording the id and returning
    // actionPhase to PHASE_PICK_MOVE. That phase also hides the action button drawn in paint,
    // which needs phase 1.
    currentWindow = windowId;
    actionPhase = PHASE_PICK_MOVE;
  }

  /**
   * 游戏绘制。
   *
   * @param g Graphics
   */
  public void paint(Graphics g) {
    System.out.println("currentWindow1 = " + currentWindow);
    if (exitFlag)
      return;

    if (!isClosing) {
      // When dirty is false the board is not redrawn. The frame buffer keeps the last board, and
      // only the buttons and windows below are painted over it.
      if (dirty) {
        drawBoard2();
        drawVisibleTiles();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 5);

        drawBoard();
        drawVisibleCells();
        drawCursor2();
        // The cursor is hidden while a click is locked, the game is over or a menu is being drawn.
        if (difficulty == MODE_NONE && !clickLocked && !gameOver && !drawingMenu) {
          drawCursor();
        }

        if (isTurnEnding && aiWorker.side == MODE_NONE)
          drawTrail();

        drawStatus();
        if (showHud)
          paintMenuBar();
      }
      drawNavButtons();
      // The button needs the selected slot to still hold a unit. A slot that has been emptied
      // hides it even though selectedUnit is not -1.
      if (canMove && selectedUnit != -1 && cells[MODE_NONE][selectedUnit] != null &&
          actionPhase == 1)

        drawButton((byte) 1, screenWidth - 14,
                   screenHeight1 - 18);
      if (currentWindow > -1) {
        paintWindow(currentWindow);
        // A pending window is painted after the current one, so it appears on top.
        if (pendingTarget != -1)
          paintWindow(pendingTarget);
      }
    } else {
      if (isHelpShown)
        drawSplash();
      else if (isEndScreen)
        drawBackground();
      else if (isPromptShown)
        drawFooter();
    }
    // 将屏幕缓存的内容拷贝到 Canvas 中
    g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public void drawArrowMarker(byte direction, int tx, int ty) {
    // Directions 0 and 1 cut a 10x7 slice from the same sheet, with the row chosen by direction *
    // 7. Directions 2 and up cut 6x10 slices stepping 6 px right; for example, direction 3 uses
    // offset 72 + 6 = 78.
    if (direction < 2) {
      graphics.setClip(tx, ty, 10, 7);
      graphics.drawImage(tileImages[6], tx - 73, ty - direction * 7,
                      Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.setClip(tx, ty, 6, 10);
      graphics.drawImage(tileImages[6], tx - 72 - (direction - 2) * 6,
                      ty - 14, Graphics.TOP | Graphics.LEFT);
    }
    // The clip is reset to the full screen so later drawing is not cut to the marker's slice.
    graphics.setClip(0, 0, screenWidth, screenHeight1);
  }

  private void drawFramedBox(int x, int y, int w, int h) {
    graphics.setColor(PANEL_COLOR);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(0);
    // MIDP drawRect outlines w+1 by h+1 pixels, so the border covers one pixel beyond the fill on
    // the right and bottom.
    graphics.drawRect(x, y, w, h);
  }

  private void drawPlayerPanels() {
    drawTilePattern(defenderTerrain, 1);
    drawTilePattern(rightBar, 2);
    graphics.setColor(0);
    graphics.drawRect(panelX, panelY, panelWidth, innerHeight);
    drawFramedBox(panelX, panelY + innerHeight - PANEL_MARGIN - 2,
                  panelWidth, PANEL_MARGIN + 2);
    // 中间的分隔线
    graphics.drawLine(panelX + panelWidth / 2, panelY, panelX + panelWidth / 2,
                      panelY + innerHeight);
    graphics.setFont(smallFont);
    // Mode 0 shows two values, one in each half of the bottom strip. Mode 1 covers the strip and
    // shows a single result line.
    if (cursorTile == MODE_NONE) {
      graphics.drawString(GameTexts.battleResultTexts[MODE_NONE] +
                          cursorState, panelX,
                          panelY + innerHeight - PANEL_MARGIN -
                          1,
                          Graphics.TOP |
                          Graphics.LEFT);
      graphics.drawString(GameTexts.battleResultTexts[MODE_NONE] +
                          attackPower,
                          panelX + panelWidth / 2,
                          panelY + innerHeight - PANEL_MARGIN -
                          1,
                          Graphics.TOP |
                          Graphics.LEFT);
    } else if (cursorTile == 1) {
      drawFramedBox(panelX, panelY + innerHeight - PANEL_MARGIN - 2,
                    panelWidth, PANEL_MARGIN + 2);
      // battleMode decides whether cursorFlag or enemySide chooses between the two result texts.
      if (battleMode && cursorFlag == MODE_NONE ||
          !battleMode && enemySide == MODE_NONE)
        graphics.drawString(GameTexts.battleResultTexts[1], panelX + 3,
                            panelY + innerHeight - PANEL_MARGIN -
                            1,
                            Graphics.TOP |
                            Graphics.LEFT);
      else
        graphics.drawString(GameTexts.battleResultTexts[2], panelX + 3,
                            panelY + innerHeight - PANEL_MARGIN -
                            1,
                            Graphics.TOP |
                            Graphics.LEFT);
    }
  }

  public void drawGridLines() {
    // 边框
    drawFramedBox(frameX, frameY, frameWidth, boxHeight);

    graphics.drawLine(frameX + innerOffset, frameY, frameX + innerOffset, frameY + boxHeight); // 竖线
    graphics.drawLine(frameX + innerOffset, frameY + headerOffset, frameX + frameWidth, frameY + headerOffset); // 横线
  }

  private void drawScrollbars() {
    graphics.setColor(PANEL_COLOR);
    // The margins around the board are painted over with the panel colour first, which keeps board
    // drawing from showing outside its area.
    graphics.fillRect(0, 0, boardOffsetX + 2, screenHeight1);
    graphics.fillRect(screenWidth - boardOffsetX - 2, 0, boardOffsetX + 2, screenHeight1);
    graphics.fillRect(boardOffsetX, 0, boardWidthPx, boardOffsetY);
    graphics.fillRect(boardOffsetX, screenHeight1 - boardOffsetY - 1, boardWidthPx, boardOffsetY + 1);
    if (visibleCols < boardWidth) {
      // 滚动条
      graphics.setColor(BLANK_COLOR);
      graphics.fillRect(boardOffsetX + 2, boardOffsetY + boardHeightPx + 2, boardWidthPx - 1 - 4, 4);
      graphics.setColor(0);
      graphics.drawRect(boardOffsetX + 2, boardOffsetY + boardHeightPx + 2, boardWidthPx - 1 - 4, 4);
      // 滚动条-块
      graphics.fillRect(boardOffsetX + 2 + colOffset * (boardWidthPx - barWidth - 4) / (boardWidth - visibleCols), boardOffsetY + boardHeightPx + 1 + 2, barWidth, 3);
    }
    if (visibleRows < mapHeight) {
      // 滚动条
      graphics.setColor(BLANK_COLOR);
      graphics.fillRect(boardOffsetX + boardWidthPx, boardOffsetY, 4, boardHeightPx - 1);
      graphics.setColor(0);
      graphics.drawRect(boardOffsetX + boardWidthPx, boardOffsetY, 4, boardHeightPx - 1);
      // 滚动条-块
      graphics.fillRect(boardOffsetX + boardWidthPx + 1, boardOffsetY + dragY * (boardHeightPx - barHeight) / (mapHeight - visibleRows), 3, barHeight);
    }
  }

  public void drawSkillBar() {
    int cx = frameX + innerOffset + 4;
    int cy = frameY + panelOffsetY + 4;
    byte i = 0;
    // Three 17x17 slots on a 20 px pitch. A part of -1 leaves its slot grey, and the badge takes
    // the fourth position.
    for (; i < 3; i++) {
      graphics.setColor(0);
      graphics.drawRect(cx, cy, 17, 17);
      graphics.setGrayScale(170);
      graphics.fillRect(cx, cy, 17, 17);
      if (units[currentIndex].parts[i] != -1) {
        drawCellImage(cx, cy, units[currentIndex].column, units[currentIndex].parts[i]);
      }
      cx += 20;
    }
    if (units[currentIndex].shotTime != -1) {
      drawBadge((byte) 0, cx, cy);
    } else {
      drawBadge((byte) 1, cx, cy);
    }
    graphics.setColor(0xff0000);
    // The red frame marks slot difficulty4 (0..3) on the same 20 px pitch, one pixel larger on
    // each side.
    graphics.drawRect(frameX + innerOffset + 3 + difficulty4 * 20, cy - 1, 19, 19);
    cy += 27;
    cx = frameX + innerOffset + 4;
    graphics.setFont(smallFont);
    graphics.setColor(0);
    // A shotTime of -1 means none. Any other value is used as an index into parts.
    if (units[currentIndex].shotTime == -1) {
      graphics.drawString(GameTexts.cityMenuLabels[5] + "无", cx, cy, Graphics.TOP | Graphics.LEFT);
    } else {
      String str = GameTexts.cityMenuLabels[5];
      graphics.drawString(str, cx, cy, Graphics.TOP | Graphics.LEFT);
      cx += smallFont.charsWidth(str.toCharArray(), 0, str.length());
      drawCellImage(cx, cy + 16 - 17 - 1, units[currentIndex].column, units[currentIndex].parts[units[currentIndex].shotTime]);
      cx += 20;
      // A positive phase is shown in preference to lifeTimer.
      if (units[currentIndex].phase > 0) {
        graphics.drawString(units[currentIndex].phase + "回合", cx, cy, Graphics.TOP | Graphics.LEFT);
      } else if (units[currentIndex].lifeTimer > 0) {
        graphics.drawString(units[currentIndex].lifeTimer + "回合", cx, cy, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The cost line and button appear only for the three part slots, not for the badge slot, and
    // only when that slot holds a part.
    if (difficulty4 != 3 && units[currentIndex].parts[difficulty4] != -1) {
      cx = frameX + innerOffset + 4;
      cy += 18;
      graphics.drawLine(frameX + innerOffset, cy, frameX + frameWidth, cy);
      graphics.drawString(GameTexts.cityMenuLabels[12] + cardCosts[units[currentIndex].parts[difficulty4]], cx, cy + 3, Graphics.TOP | Graphics.LEFT);
      graphics.setFont(font);
      cy = frameY + boxHeight - 22;
      char[] c = GameTexts.buttonLabels[7].toCharArray();
      byte nWidth = (byte) font.charsWidth(c, 0, c.length);
      byte nLeft = (byte) (frameX + innerOffset + (frameWidth - innerOffset - nWidth) / 2);
      graphics.setColor(0xc0c0c0);
      graphics.fillRect(nLeft - 3, cy, nWidth + 3 * 2, 18);
      graphics.setColor(0);
      graphics.drawRect(nLeft - 3, cy, nWidth + 3 * 2, 18);
      graphics.drawString(GameTexts.buttonLabels[7], nLeft, cy, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawTileFace(byte tile, int tx, int ty) {
    // Each tile value selects a band of tileImages[0] through a negative y offset under a clip
    // sized to that band. Any other value draws nothing, but the clip is still reset.
    switch (tile) {
    case 0:
      graphics.setClip(tx + 4, ty + 8, 42, 29);
      graphics.drawImage(tileImages[0], tx + 4, ty + 8, Graphics.TOP | Graphics.LEFT);
      break;

    case 1:
      graphics.setClip(tx + 3, ty + 9, 42, 28);
      graphics.drawImage(tileImages[0], tx + 3, ty - 21, Graphics.TOP | Graphics.LEFT);
      break;

    case 2:
      graphics.setClip(tx + 3, ty + 7, 42, 31);
      graphics.drawImage(tileImages[0], tx + 3, ty - 50, Graphics.TOP | Graphics.LEFT);
      break;

    case 3:
      graphics.setClip(tx + 3, ty + 4, 42, 34);
      graphics.drawImage(tileImages[0], tx + 3, ty - 85, Graphics.TOP | Graphics.LEFT);
      break;

    default:
      break;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight1);
  }

  private void drawUnitNumbers() {
    byte i = 0;
    for (; i < unitCount; i++) {
      int compensate;
      // Minimap cells are 4 px. Labels on even rows move 1 px left.
      if (units[i].bowCol % 2 != 0) {
        compensate = 0;
      } else {
        compensate = 1;
      }
      graphics.setColor(0xffffff);
      graphics.setFont(smallFont);
      int rightEdge = boardOffsetX + (units[i].bowRow - colOffset) * 4 + 4 - compensate;
      int topEdge = boardOffsetY + (units[i].bowCol - dragY) * 4 - 1;
      graphics.drawString("" + units[i].row, rightEdge + 1, topEdge, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawVisibleTiles() {
    byte visibleCount = 0;
    for (; visibleCount < unitCount; visibleCount++) {
      byte bx = units[visibleCount].bowRow;
      byte by = units[visibleCount].bowCol;
      byte r;
      if (by % 2 == 0) {
        if (viewCols + viewX + 1 < boardWidth) {
          r = (byte) (viewCols + viewX + 1);
        } else {
          r = (byte) (viewCols + viewX);
        }
      } else {
        if (viewCols + viewX < boardWidth) {
          r = (byte) (viewCols + viewX);
        } else {
          r = (byte) (viewCols + viewX - 1);
        }
      }
      int tmpBx = 0;
      if (viewX > 0) {
        tmpBx = -1;
      }
      // Only tiles that overlap the viewport are drawn. The right bound r depends on row parity
      // because odd rows are staggered by half a column. When the view is scrolled right, one
      // extra column on the left is admitted so a partly visible tile still shows.
      if (bx + 2 >= viewX + tmpBx && bx < r && by + 2 >= viewY && by < viewY + viewRows) {
        // Rows pair up into 24 px bands and each column is 2 * CELL_PX = 16 px wide. Which rows
        // get the half-cell (CELL_PX) shift depends on the parity of both viewY and the tile's
        // row.
        if (viewY % 2 == 0) {
          if (by % 2 == 0) {
            drawTileFace(units[visibleCount].row, (bx - viewX) * CELL_PX * 2, (by - viewY) / 2 * 24);
            drawPip(units[visibleCount].column, (bx - viewX + 1) * CELL_PX * 2 - CELL_PX, (by - viewY) / 2 * 24 - 7 + 4);
            drawPip(units[visibleCount].column, (bx - viewX + 3) * CELL_PX * 2 - 2 - CELL_PX, (by - viewY) / 2 * 24 - 7 + 4);
          } else {
            drawTileFace(units[visibleCount].row, (bx - viewX) * CELL_PX * 2 + CELL_PX, (by - viewY) * 12);
            drawPip(units[visibleCount].column, (bx - viewX + 1) * CELL_PX * 2, (by - viewY - 1) * 12 + CELL_PX - 2);
            drawPip(units[visibleCount].column, (bx - viewX + 3) * CELL_PX * 2 - 2, (by - viewY - 1) * 12 + CELL_PX - 2);
          }
        } else {
          if (by % 2 != 0) {
            drawTileFace(units[visibleCount].row, (bx - viewX) * CELL_PX * 2 + CELL_PX, (by - viewY) / 2 * 24);
            drawPip(units[visibleCount].column, (bx - viewX + 1) * CELL_PX * 2, (by - viewY - 1) * 12 + CELL_PX - 2);
            drawPip(units[visibleCount].column, (bx - viewX + 3) * CELL_PX * 2 - 2, (by - viewY - 1) * 12 + CELL_PX - 2);
          } else {
            drawTileFace(units[visibleCount].row, (bx - viewX) * CELL_PX * 2, (by - viewY) * 12);
            // On this parity the pips are drawn only below the top view row, so they are never
            // placed above the screen.
            if (by > viewY) {
              drawPip(units[visibleCount].column, (bx - viewX + 1) * CELL_PX * 2 - CELL_PX, (by - viewY) / 2 * 24 + CELL_PX - 2);
              drawPip(units[visibleCount].column, (bx - viewX + 3) * CELL_PX * 2 - 2 - CELL_PX, (by - viewY) / 2 * 24 + CELL_PX - 2);
            }
          }
        }
        int f;
        int column;
        for (column = 0; column < 3; column++) {
          if (units[visibleCount].bowCol % 2 == 1) {
            f = -1;
          } else {
            f = 0;
          }
          if (units[visibleCount].bowCol - 2 >= 0 &&
              !isVisible(units[visibleCount].bowRow + column, units[visibleCount].bowCol - 2,
                         4) ||
              units[visibleCount].bowRow + column < 0 ||
              units[visibleCount].bowRow + column >= boardWidth + f) {
            drawCellAt((byte) (units[visibleCount].bowRow + column), (byte) (units[visibleCount].bowCol - 2));
          }
          if (!isVisible(units[visibleCount].bowRow + column, units[visibleCount].bowCol, 4) ||
              units[visibleCount].bowRow + column < 0 ||
              units[visibleCount].bowRow + column >= boardWidth + f) {
            drawCellAt((byte) (units[visibleCount].bowRow + column), units[visibleCount].bowCol);
          }
          if (!isVisible(units[visibleCount].bowRow + column, units[visibleCount].bowCol + 2, 4) ||
              units[visibleCount].bowRow + column < 0 ||
              units[visibleCount].bowRow + column >= boardWidth + f) {
            drawCellAt((byte) (units[visibleCount].bowRow + column), (byte) (units[visibleCount].bowCol + 2));
          }
        }

        for (column = 0; column < 4; column++) {
          if (units[visibleCount].bowCol % 2 == 0) {
            f = -1;
          } else {
            f = 0;
          }
          if (units[visibleCount].bowRow + column + f >= boardWidth ||
              units[visibleCount].bowRow + column + f < boardWidth &&
              !isVisible(units[visibleCount].bowRow + column + f, units[visibleCount].bowCol - 1,
                         4) ||
              units[visibleCount].bowRow + column < 0 ||
              units[visibleCount].bowRow + column >= boardWidth) {
            drawCellAt((byte) (units[visibleCount].bowRow + column + f), (byte) (units[visibleCount].bowCol - 1));
          }
          if (units[visibleCount].bowRow + column + f >= boardWidth ||
              units[visibleCount].bowRow + column + f < boardWidth &&
              !isVisible(units[visibleCount].bowRow + column + f, units[visibleCount].bowCol + 1,
                         4) ||
              units[visibleCount].bowRow + column < 0 ||
              units[visibleCount].bowRow + column >= boardWidth) {
            drawCellAt((byte) (units[visibleCount].bowRow + column + f), (byte) (units[visibleCount].bowCol + 1));
          }
        }

      }

    }
  }

  private void drawTileCells() {
    int row = 0, col = 0;
    byte visibleCount = 0;
    for (; visibleCount < unitCount; visibleCount++) {
      byte bx = units[visibleCount].bowRow;
      byte by = units[visibleCount].bowCol;
      // PALETTE is indexed by the tile's column value, so that value must stay within the palette.
      graphics.setColor(PALETTE[units[visibleCount].column]);

      if (by % 2 == 0)
        row = 0;
      else
        row = 2;

      byte i = 0;
      // The top and bottom lines of a tile each cover 3 minimap cells; on odd rows they are
      // shifted right by 2 px.
      for (; i < 3; i++) {
        if (bx + i >= colOffset && bx + i < colOffset + visibleCols && by >= dragY &&
            by < dragY + visibleRows)
          graphics.fillRect(boardOffsetX + (bx - colOffset + i) * 4 + row, boardOffsetY + (by - dragY) * 4, 4, 4);
        if (bx + i >= colOffset && bx + i < colOffset + visibleCols && by + 2 >= dragY &&
            by + 2 < dragY + visibleRows)
          graphics.fillRect(boardOffsetX + (bx - colOffset + i) * 4 + row, boardOffsetY + (by - dragY + 2) * 4, 4, 4);
      }

      // On even rows the 4-cell middle line starts one column to the left. bx is moved here and
      // restored right after the loop, so the badge below still uses the tile's own column.
      if (by % 2 == 0)
        bx--;

      byte c = 0;
      for (; c < 4; c++) {
        if (by % 2 == 0)
          col = 2;
        else
          col = 0;
        if (bx + c >= colOffset && bx + c < colOffset + visibleCols && by + 1 >= dragY &&
            by + 1 < dragY + visibleRows)
          graphics.fillRect(boardOffsetX + (bx - colOffset + c) * 4 + col, boardOffsetY + (by - dragY + 1) * 4, 4, 4);
      }

      if (by % 2 == 0)
        bx++;

      byte endCol;
      if (by % 2 == 0)
        endCol = (byte) (visibleCols + colOffset);
      else
        endCol = (byte) (visibleCols + colOffset - 1);

      if (bx + 2 >= colOffset && bx < endCol && by + 2 >= dragY &&
          by < dragY + visibleRows)
        drawBadge((byte) 3, boardOffsetX + (bx - colOffset) * 4 - col, boardOffsetY + (by - dragY) * 4);
    }
  }

  private void drawCursorFrame() {
    graphics.setColor(0xffffff);
    // The width is taken from viewHeight and the height from viewWidth, each scaled by 4 px per
    // cell.
    graphics.drawRect(baseX * 4 + boardOffsetX, baseY * 4 + boardOffsetY, viewHeight * 4, viewWidth * 4);
  }

  public void drawTitleLabels() {
    graphics.setFont(font);
    int buttonY = frameY + boxHeight - 22;
    char[] c = GameTexts.buttonLabels[9].toCharArray();
    int buttonWidth = font.charsWidth(c, 0, c.length);
    // The button is centered in the part of the frame right of innerOffset, with 3 px of padding
    // on each side and a height of 18, ending 4 px above the frame bottom.
    int buttonX = frameX + innerOffset + (frameWidth - innerOffset - buttonWidth) / 2;
    graphics.setColor(0xc0c0c0);
    graphics.fillRect(buttonX - 3, buttonY, buttonWidth + 3 * 2, 18);
    graphics.setColor(0);
    graphics.drawRect(buttonX - 3, buttonY, buttonWidth + 3 * 2, 18);
    graphics.drawString(GameTexts.buttonLabels[9], buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
    buttonY = frameY + headerOffset + 5;
    graphics.setFont(font);
    // The label is centered on the full screen width, not on the frame.
    graphics.drawString(GameTexts.cityMenuLabels[7], screenWidth / 2, buttonY + 1, Graphics.HCENTER | Graphics.TOP);
  }

}
