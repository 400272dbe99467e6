import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas that holds game, AI and menu state, draws into an off-screen buffer and
 * listens for record store changes.
 */
public class GameCanvas extends Canvas implements RecordListener {
   private static final int ITEM_LIMIT = 11;
   private static final byte SAVE_SLOTS = 4;
   private static final int ROW_COLOR = 14997681;
   private static final int PANEL_COLOR = 15196358;
   private static final int WHITE = 16777215;
   private static final int MODE_NONE = 0;
   private static final byte BORDER_SIZE = 4;
   private static final int START_INDEX = 0;
   private static final int MAX_BYTE = 255;
   private static final int MENU_ITEM_COUNT = 6;
   private static final byte ICON_SIZE = 8;
   private static final int ROW_SPACING = 6;
   private static final byte TURN_LIMIT = 2;
   private static final byte CELL_PX = 8;
   private static final int lineColors[];
   private static final int BLANK_COLOR = 16777215;
   private static final int GRAY = 8421504;
   private static final byte PANEL_MARGIN = 16;
   private static final byte PANEL_PADDING = 16;
   private static final int MAX_PLAYERS = 10;
   private static final int GREEN = 65280;
   static final int FOCUS_LIMIT = 15;
   private static final int TEXT_ROW = 36;
   private static final int MENU_OFFSET = 17;
   private static final int LINE_HEIGHT = 16;
   private static final int STEP_SIZE = 8;
   private static final int HEADER_GAP = 5;
   private static final int MAX_SLOTS = 7;
   private static final short KEY_NUM8 = 56;
   private static final short KEY_NUM7 = 55;
   private static final short KEY_NUM9 = 57;
   private static final short PANEL_INSET = 52;
   private static final short KEY_NUM6 = 54;
   private static final short FONT_SIZE = 22;
   private static final short SOFT_LEFT_CODE = 21;
   private static final short KEY_NUM2 = 50;
   private static final short KEY_NUM1 = 49;
   private static final short KEY_NUM3 = 51;
   private static final int colorTable[];
   private static final int MENU_BG = 12632256;
   private static final int RED = 16711680;
   private static final int TAN_COLOR = 13871522;
   private static final int ORANGE = 16746283;
   private static final int ORANGE_ALT = 16746283;
   private static final int SPRITE_PAD = 4;
   private static final int MIN_LEVEL = 5;
   private static final int RIGHT_MARGIN = 5;
   private static final int ROW_COUNT = 6;
   static final byte CITY_COUNT = 6;
   static final int TIMEOUT_SECONDS = 60;
   private static final short BOARD_SIZE = 3;
   private static final int TEXT_COLOR = 16777215;
   private static final int HIGHLIGHT_COLOR = 16744448;
   private static final int PALETTE[];
   private static final int ALERT_COLOR = 16711680;
   static final int MODE_SINGLE = 1;
   private static final byte MAX_DEPTH = 10;
   static final int TILE_PX = 10;
   private static final int SCROLL_STEP = 5;
   byte visibleItems;
   private static final int ONE_SECOND = 1000;
   private static final byte BORDER = 8;
   private static final int TITLE_ROW = 37;
   private static final int YELLOW = 16776960;
   static final int STATE_BASE = 50;
   private int actionMode;
   private int selectedIndex;
   byte selectedUnit;
   int originX;
   int originY;
   byte levelStep;
   public byte pendingInput;
   private short[] enemyScores;
   private byte maxCursorLevel;
   byte unitCount;
   private static final byte MAX_LINES = 6;
   private static final byte MIN_CITIES = 3;
   private static final int itemCounts[];
   private static final int DIFFICULTY_COUNT = 3;
   static final byte levelCaps[];
   private byte gameLevel;
   byte pieceCounts[];
   private byte attackerCount;
   private byte cursorState;
   private byte attackerTerrain;
   private byte attackerSide;
   private byte[] enemyCosts;
   private int attackerIndex;
   private byte[] attackerIds;
   private boolean attackSucceeded;
   private int fromColumn;
   private int fromRow;
   private static final byte attackValues[];
   private int barWidth;
   private int barHeight;
   /**
    * Each clearMasks entry is the 8-bit complement of the bitMasks entry at the same index, so
    * the two arrays must change together.
    */
   static final int[] clearMasks = {254, 253, 251, 247, 239};
   static final int[] bitMasks = {1, 2, 4, 8, 16};
   static final byte charIndex[];
   private int blinkX;
   private int frameCounter;
   private boolean blinkOn;
   private int mapOffsetY;
   private byte difficulty4;
   private static final int bidCosts[];
   private boolean showRange;
   boolean leftPressed;
   boolean rightPressed;
   private static final byte pieceFlags[];
   private int focusSlot;
   private byte currentIndex;
   private int activeTroop;
   private static final byte digitChars[];
   Piece units[];
   private static final byte TONG = 20;
   private boolean targetHasTroop;
   private static byte[] keySequence;
   private byte dirFlag;
   private byte overlayHeight;
   private byte overlayWidth;
   private byte cursorX;
   private byte baseX;
   private byte cursorY;
   private byte baseY;
   private static final byte PHASE_DONE = 3;
   private int commandCode;
   byte dialogIndex;
   private int levelIndex;
   int boardCols;
   int currentWindow;
   RepaintTimer soundTrack;
   private byte defenderCount;
   private byte attackPower;
   private byte defenderTerrain;
   private byte defenderSide;
   private byte[] attackerStrikes;
   private byte[] defenderIds;
   private int targetColumn;
   private int targetRow;
   private static final byte defenseValues[];
   byte difficulty2;
   boolean canMove;
   private boolean battleReady;
   private short[] playerScores;
   private static final byte PLAYER_COUNT = 2;
   private static final int TILE_LIMIT = 34;
   private Font font;
   private Font smallFont;
   int[] scores;
   private RecordStore recordStore;
   private Graphics graphics;
   private byte playerSide;
   private byte versionTag;
   private boolean[] cardDisabled;
   static final byte MAX_NAME = 10;
   int screenHeight;
   byte mapHeight;
   private int innerHeight;
   private int panelHeight;
   private int lineHeight;
   private int boxHeight;
   byte mapHeight2;
   private int boardHeightPx;
   private static final int PANEL_TOP = 105;
   private int bestScore2;
   private byte targetTroop;
   Image[] tileImages;
   Image splash;
   Image backgroundImage;
   Image arrowLeft;
   int loadProgress;
   Image arrowRight;
   Image background;
   Image imgBackground;
   Image bannerImage;
   Image iconImage;
   Image imgCursor;
   Image buttonImage;
   Image footer;
   boolean isEndScreen;
   boolean active;
   private boolean drawingMenu;
   private boolean restarting;
   boolean exitFlag;
   private boolean hasSavedGame;
   private boolean gameOver;
   boolean isGameStarted;
   KeyRepeater inputTask;
   byte[][] mapGrid;
   Font largeFont;
   private int menuTop;
   boolean isPromptShown;
   int animFrame;
   LoadTask gameLoop;
   boolean isHelpShown;
   private boolean quitRequested;
   GameMidlet midlet;
   byte[][] visibilityMap;
   private byte visibleRows;
   private byte visibleCols;
   private byte cursorTile;
   private int innerOffset;
   private byte difficulty3;
   private int enemyColumnOffset;
   private boolean busy;
   private byte maxStep;
   MoveTask aiWorker;
   private int leftColumnX;
   private boolean aiOnlyBattle;
   private boolean showTargets;
   byte[] visibleRange;
   private int currentPlayer;
   boolean isTurnEnding;
   private static final int MAX_CHARS = 65;
   private int lineSpacing;
   private static final int SCORE_ROW = 35;
   private byte dealerSlot;
   byte cheatIndex;
   byte lastSelected;
   private byte focusIndex;
   private byte stackColumn;
   private byte colOffset;
   private byte stackRow;
   private byte dragY;
   private int rowOffsetX;
   byte menuIndex;
   byte currentLi;
   private int panelOffsetY;
   private byte aiMode;
   private static final byte cardCosts[];
   private int lineY;
   private byte tipIndex;
   Player menuPlayer;
   private String levelName;
   int viewCols;
   int viewRows;
   private Image frameBuffer;
   private int pendingTarget;
   static final byte SIDE_COUNT = 4;
   AutoBattle alert;
   boolean showHud;
   boolean dirty;
   private byte difficulty;
   private Font highlightFont;
   boolean autoPlay;
   boolean endTurnReady;
   Player musicPlayer;
   boolean soundOn;
   private static final byte MENU_COLS = 12;
   static final byte costs[];
   static final byte pieceIcons[];
   byte[][] cellStates;
   byte arrowIndex;
   byte tileOffset;
   byte hoverRow;
   byte hoverColumn;
   boolean isClosing;
   private static final byte terrainDefense[];
   private static final byte pieceWeights[];
   short[] pathCost;
   Thread gameThread;
   Thread gameThread2;
   Thread inputThread;
   Thread aiThread;
   private static final byte cardWeights[];
   private int headerOffset;
   private static final int BOTTOM_MARGIN = 18;
   public int bestScore;
   private byte damageValue;
   private int power;
   private static final byte cardScores[];
   private byte infoTab;
   Vector messageQueue;
   private byte actionPhase;
   VolumeControl volumeControl;
   boolean[] moved;
   byte[] buffer;
   byte[] savedData;
   byte[] aiState;
   public Unit cells[][];
   private byte[] blockedTiles;
   boolean aiDone;
   private boolean mapReady;
   boolean paused = false;
   int screenWidth;
   byte boardWidth;
   private int menuWidths[];
   private int textWidth[];
   private int barAreaWidth;
   private int panelRight;
   private int totalWidth;
   private int boxWidth;
   private byte gridSize;
   private int boardWidthPx;
   private static final int PANEL_HEIGHT = 140;
   private Menu window;
   private Menu backWindow;
   private Menu helpWindow;
   private boolean inputLocked;
   private int boardX;
   private int panelX;
   private int boxX;
   private int boardOffsetX;
   private int frameX;
   private int panelY;
   private int frameY;
   private int boxY;
   private int boardOffsetY;
   private int frameTop;

   public GameCanvas(GameMidlet midlet) {
      this.difficulty2 = 0;
      this.isClosing = false;
      this.selectedUnit = -1;
      this.canMove = false;
      this.autoPlay = false;
      this.endTurnReady = false;
      this.rightPressed = false;
      this.leftPressed = false;
      this.lastSelected = 0;
      this.originX = 0;
      this.originY = 0;
      this.viewCols = 11;
      this.viewRows = 14;
      this.currentWindow = -1;
      this.pendingTarget = -1;
      this.showHud = false;
      this.dirty = false;
      this.graphics = null;
      this.actionPhase = 1;
      this.cursorX = 0;
      this.cursorY = 0;
      this.dirFlag = 1;
      this.tileImages = new Image[11];
      this.isTurnEnding = false;
      // font is bold and smallFont plain, both small; wrapText measures lines with one or the
      // other.
      this.font = Font.getFont(0, 1, 8);
      this.smallFont = Font.getFont(0, 0, 8);
      this.actionMode = 0;
      this.aiMode = 1;
      this.infoTab = 0;
      this.difficulty4 = 0;
      this.damageValue = 0;
      this.highlightFont = Font.getFont(0, 0, 8);
      // Depends on smallFont being set above. The left button x is 44 plus the width of label 7,
      // and the right one is 10 pixels past that plus the width of label 8.
      this.power = 44 + this.smallFont.charsWidth(GameTexts.statLabels[7].toCharArray(), 0, GameTexts.statLabels[7].length());
      this.enemyColumnOffset = this.power + 10
         + this.smallFont.charsWidth(GameTexts.statLabels[8].toCharArray(), 0, GameTexts.statLabels[8].length());
      this.maxStep = 1;
      this.difficulty3 = 0;
      this.lineSpacing = 17;
      this.defenderIds = new byte[6];
      this.attackerIds = new byte[6];
      this.attackerStrikes = new byte[6];
      this.enemyCosts = new byte[6];
      this.battleReady = false;
      this.mapOffsetY = 17;
      this.blinkOn = false;
      this.aiOnlyBattle = false;
      this.textWidth = new int[3];
      this.menuWidths = new int[3];
      this.levelIndex = 0;
      this.commandCode = 1;
      // These per-piece arrays hold 60 entries, more than the 58 slots addPiece fills per side.
      this.aiState = new byte[60];
      this.buffer = new byte[60];
      this.savedData = new byte[60];
      this.dealerSlot = 0;
      this.mapReady = false;
      this.moved = new boolean[60];
      this.pendingInput = 0;
      this.active = true;
      this.levelStep = 0;
      this.bestScore2 = 0;
      this.maxCursorLevel = 0;
      this.gameOver = false;
      this.drawingMenu = false;
      this.aiDone = false;
      this.menuIndex = 0;
      this.dialogIndex = 0;
      this.visibleItems = 7;
      this.visibleRange = new byte[]{0, 6};
      this.largeFont = Font.getFont(0, 1, 16);
      this.animFrame = 0;
      this.cheatIndex = 0;
      this.rowOffsetX = 0;
      // panelX is still 0 here, so leftColumnX is 6 and menuTop is -30.
      this.leftColumnX = this.panelX + 6;
      this.menuTop = this.panelX - 30;
      this.currentLi = 0;
      this.blockedTiles = new byte[6];
      this.cardDisabled = new boolean[6];
      this.selectedIndex = 0;
      this.backWindow = null;
      this.helpWindow = null;
      this.showTargets = false;
      this.showRange = false;
      this.gridSize = 31;
      this.mapHeight2 = 31;
      this.difficulty = 0;
      this.restarting = false;
      this.inputLocked = false;
      this.quitRequested = false;
      this.busy = false;
      this.isHelpShown = false;
      this.isEndScreen = false;
      this.isPromptShown = false;
      this.soundOn = true;
      this.hoverRow = 0;
      this.hoverColumn = 0;
      this.tileOffset = 0;
      this.arrowIndex = 0;

      this.setFullScreenMode(true);
      this.isGameStarted = false;
      this.midlet = midlet;

      this.screenWidth = 176;
      this.screenHeight = 204;
      // With 176 × 204 this gives 11 columns and (204 − 12) / 12 − 1 = 15 rows, replacing the 11
      // and 14 set above.
      this.viewCols = this.screenWidth / 16;
      this.viewRows = (this.screenHeight - 12) / 12 - 1;

      // All drawing goes to this off-screen image through graphics.
      this.frameBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.graphics = this.frameBuffer.getGraphics();

      this.soundTrack = new RepaintTimer(this.midlet);
      // The sound thread is created here but not started.
      this.gameThread = new Thread(this.soundTrack);

      this.isClosing = true;

   }

   public void setCell(byte index, byte owner, byte column, byte row, byte strength) {
      this.units[index] = new Piece(strength, column, row, owner, index);
   }

   // Inserts the index into the queue, keeping it ordered by ascending unit score.
   void insertSorted(int index) {
      // An empty queue just takes the index. Entries are Integer indexes into pathCost.
      if (this.messageQueue.size() > 0) {
         int pos;
         for (pos = this.messageQueue.size() - 1; pos >= 0; --pos) {
            // Scanning from the back, the new index goes right after the last entry whose score is
            // not greater, so equal scores keep arrival order. For example, with queued scores 3,
            // 5, 5, a new 5 is placed at position 3.
            if (this.pathCost[index] >= this.pathCost[((Integer) this.messageQueue.elementAt(pos)).intValue()]) {
               if (pos < this.messageQueue.size()) {
                  this.messageQueue.insertElementAt(new Integer(index), pos + 1);
               } else {
                  this.messageQueue.addElement(new Integer(index));
               }
               // -2 marks a placed entry. The loop only ends at -1 when every queued score is
               // greater, which puts the index at the front.
               pos = -2;
               break;
            }
         }

         if (pos == -1) {
            this.messageQueue.insertElementAt(new Integer(index), 0);
         }
      } else {
         this.messageQueue.addElement(new Integer(index));
      }

   }

   // Splits the text into lines that fit the chosen window, one line per recursion step.
   public void wrapText(int windowId, String text) {
      Menu menu;
      if (windowId == 4) {
         menu = this.backWindow;
      } else if (windowId == 1) {
         menu = this.helpWindow;
      } else {
         menu = this.window;
      }

      int pos = 0;
      // line is fixed before the recursive call bumps menu.tag, so each call writes its own row
      // once the deeper calls return.
      byte line = menu.tag;
      boolean overflow = false;
      StringBuffer word = new StringBuffer();
      StringBuffer lineText = new StringBuffer();

      // Empty text skips the loop and still yields one empty line.
      for (; pos < text.length() && !overflow; ++pos) {
         // The last character never joins word here; it goes to the branches below and is appended
         // by the final-character step.
         if (text.charAt(pos) != ' ' && text.charAt(pos) != '\n' && pos < text.length() - 1) {
            word.append(text.charAt(pos));
         } else if (text.charAt(pos) == ' ') {
            // The limit is menu.cost minus twice menu.maxItems. Width is measured in the bold font
            // when the menu is visible and in the plain small font otherwise, and the line must
            // stay strictly narrower than the limit.
            if (!menu.visible
               && this.smallFont.charsWidth(lineText.toString().toCharArray(), 0, lineText.length())
                  + this.smallFont.charsWidth(word.toString().toCharArray(), 0, word.length()) < menu.cost - 2 * menu.maxItems
               || menu.visible
               && this.font.charsWidth(lineText.toString().toCharArray(), 0, lineText.length())
                  + this.font.charsWidth(word.toString().toCharArray(), 0, word.length()) < menu.cost - 2 * menu.maxItems) {
               lineText.append(word);
               lineText.append(' ');
               word = null;
               word = new StringBuffer();
            } else {
               // step back so that the word that did not fit starts the next line
               pos = pos - word.length() - 1;
               // A space at 10 after a 4-letter word sets pos to 5, and the loop increment brings
               // it to 6, the word's first letter.
               overflow = true;
            }
         } else {
            // A newline also ends the line, and the loop increment moves past it, so the next line
            // starts after the break.
            overflow = true;
         }

         if (pos == text.length() - 1) {
            word.append(text.charAt(pos));
            lineText.append(word);
         }
      }

      // The deepest call allocates hints with menu.tag entries, so earlier lines can only be
      // stored after the recursion returns. Storing before the recursive call would write into the
      // array that is about to be replaced.
      if (overflow && pos != text.length()) {
         ++menu.tag;
         this.wrapText(windowId, text.substring(pos));
         menu.hints[line] = lineText.toString().trim();
      } else {
         ++menu.tag;
         // Line numbers continue from the tag the menu had on the outer call, so a nonzero
         // starting tag leaves the lower entries of the new array null.
         menu.hints = new String[menu.tag];
         menu.hints[line] = lineText.toString().trim();
         // kind never exceeds the number of lines.
         if (menu.kind > menu.tag) {
            menu.kind = menu.tag;
         }
      }

      if (windowId == 4) {
         this.backWindow = menu;
      } else if (windowId == 1) {
         this.helpWindow = menu;
      } else {
         this.window = menu;
      }

   }

   public void addPiece(byte type, byte column, byte row, byte side) {
      boolean reuseSlot = false;

      byte slot;
      // The first empty slot below pieceCounts[side] is reused before the count grows.
      for (slot = 0; slot < this.pieceCounts[side]; ++slot) {
         if (this.cells[side][slot] == null) {
            reuseSlot = true;
            break;
         }
      }

      // Only slots 0 to 57 are filled. Once a side's count reaches 58 with no empty slot, the
      // piece is dropped without any signal.
      if (slot < 58) {
         if (!reuseSlot) {
            slot = this.pieceCounts[side];
            ++this.pieceCounts[side];
         }

         Unit unit = new Unit(type, column, row);
         this.cells[side][slot] = unit;
         this.setVisibility(column, row, side);
         // Only side 0 also gets markRadius with 4 around the new piece.
         if (side == 0) {
            this.markRadius((byte) 0, column, row, (byte) 4);
         }

      }
   }

   /**
    * An attacker's strike is attackPower plus defenseValues[type] plus a terrain or battle bonus
    * plus its tier; a defender's cost is built the same way from cursorState and attackValues. For
    * example, attackPower 1 with a type-2 piece on tile 0 at tier 1 gives 1 + 2 + 2 + 1 = 6.
    */
   public void updateMoveCosts() {
      // defenderCount and attackerCount must stay at or below 6, the length of the id, strike and
      // cost arrays.
      for (byte idx = 0; idx < this.defenderCount; ++idx) {
         this.attackerStrikes[idx] = 0;
         this.attackerStrikes[idx] += this.attackPower;
         this.attackerStrikes[idx] += defenseValues[this.cells[this.defenderSide][this.defenderIds[idx]].type];
         switch (this.cells[this.defenderSide][this.defenderIds[idx]].type) {
            case 1:
               if (this.mapGrid[this.targetColumn][this.targetRow] == 0) {
                  this.attackerStrikes[idx]++;
               }
               break;
            case 2:
               if (this.mapGrid[this.targetColumn][this.targetRow] == 0) {
                  this.attackerStrikes[idx] += 2;
               }
               break;
            case 3:
               if (this.mapGrid[this.targetColumn][this.targetRow] == 2) {
                  this.attackerStrikes[idx]++;
               }
               break;
            case 4:
               if (this.targetHasTroop) {
                  this.attackerStrikes[idx] += 2;
               }
               break;
            default:
               break;
         }

         this.attackerStrikes[idx] += this.getUnitTier(this.defenderSide, this.defenderIds[idx]);
      }

      // penaltyApplied is local and starts false on every call. So each call during a battle with
      // a type-5 defender takes another 2 off attackPower.
      boolean penaltyApplied = false;
      for (byte idx = 0; idx < this.attackerCount; ++idx) {
         this.enemyCosts[idx] = 0;
         this.enemyCosts[idx] += this.cursorState;
         this.enemyCosts[idx] += attackValues[this.cells[this.attackerSide][this.attackerIds[idx]].type];
         switch (this.cells[this.attackerSide][this.attackerIds[idx]].type) {
            case 1:
               if (this.mapGrid[this.fromColumn][this.fromRow] == 0) {
                  this.enemyCosts[idx]++;
               }
               break;
            case 2:
               if (this.mapGrid[this.fromColumn][this.fromRow] == 0) {
                  this.enemyCosts[idx] += 2;
               }
               break;
            case 3:
               if (this.mapGrid[this.fromColumn][this.fromRow] == 2) {
                  this.enemyCosts[idx]++;
               }
               break;
            case 5:
               // weakens all attackers once per battle
               if (this.targetHasTroop && !penaltyApplied) {
                  this.attackPower -= 2;

                  // All 6 strike entries are lowered and clamped at 0, including those beyond
                  // defenderCount. Attackers are computed first, so the penalty lands on finished
                  // values.
                  for (byte strike = 0; strike < 6; ++strike) {
                     this.attackerStrikes[strike] -= 2;
                     if (this.attackPower < 0) {
                        this.attackPower = 0;
                     }

                     if (this.attackerStrikes[strike] < 0) {
                        this.attackerStrikes[strike] = 0;
                     }
                  }

                  penaltyApplied = true;
               }
               break;
            default:
               break;
         }

         this.enemyCosts[idx] += this.getUnitTier(this.attackerSide, this.attackerIds[idx]);
      }

   }

   void updateTargets() {
      for (byte unit = 0; unit < this.unitCount; ++unit) {
         // column is used as a side index here and in the else branch.
         if (this.units[unit].column == 1) {
            // A row-0 unit is raised to 1 and marked hit, which blocks the threat raise below;
            // nothing here clears hit.
            if (this.units[unit].row == 0) {
               this.units[unit].row++;
               this.units[unit].hit = true;
            }

            this.playerScores[unit] = 0;
            for (byte idx = 0; idx < this.pieceCounts[0]; ++idx) {
               if (this.cells[0][idx] != null
                  && this.distanceCost(this.cells[0][idx].column, this.cells[0][idx].row, (byte) (this.units[unit].bowRow + 1),
                     (byte) (this.units[unit].bowCol + 2)) < 9) {
                  this.playerScores[unit] += pieceWeights[this.cells[0][idx].type];
               }
            }

            // A threat raises row by one per call and never past 3.
            if (this.playerScores[unit] > 0 && !this.units[unit].hit && this.units[unit].row < 3) {
               this.units[unit].row++;
            }

            this.enemyScores[unit] = 0;

            for (byte idx = 0; idx < this.pieceCounts[1]; ++idx) {
               if (this.cells[1][idx] != null
                  && this.distanceCost(this.cells[1][idx].column, this.cells[1][idx].row,
                     (byte) (this.units[unit].bowRow + 1), (byte) (this.units[unit].bowCol + 2)) < 9) {
                  this.enemyScores[unit] += pieceWeights[this.cells[1][idx].type];
                  if (this.playerScores[unit] > 0) {
                     // A nearby side-1 piece gets this unit's index in aiState, the same array
                     // that holds the codes planMoves writes and compares against 50 and 55.
                     this.aiState[idx] = unit;
                  }
               }
            }
         } else {
            byte side = this.units[unit].column;
            this.playerScores[unit] = 0;

            for (byte idx = 0; idx < this.pieceCounts[side]; ++idx) {
               if (this.cells[side][idx] != null && this.cells[side][idx].column == this.units[unit].bowRow + 1
                  && this.cells[side][idx].row == this.units[unit].bowCol + 2) {
                  // Each piece on the cell adds its defense value plus 2 plus the unit's row. Two
                  // type-3 pieces at row 1 give 2 × (3 + 2 + 1) = 12.
                  this.playerScores[unit] += defenseValues[this.cells[side][idx].type] + 2 + this.units[unit].row;
               }
            }
         }
      }

   }

   void planMoves() {
      for (byte piece = 0; piece < this.pieceCounts[1]; ++piece) {
         // Only pieces with a negative target are planned; the rest only move from a code above 50
         // to 100.
         if (this.cells[1][piece] != null && this.cells[1][piece].target < 0 && (this.aiState[piece] != 55 || this.aiState[piece] == 100)) {
            boolean canAdvance = true;
            boolean onCity = false;

            for (byte unit = 0; unit < this.unitCount; ++unit) {
               if (this.units[unit].column == 1
                  && this.units[unit].bowRow + 1 == this.cells[1][piece].column
                  && this.units[unit].bowCol + 2 == this.cells[1][piece].row) {
                  onCity = true;
                  break;
               }
            }

            if (onCity) {
               // While fewer than 6 side-1 pieces stand on the city cell, this piece stays to hold
               // it.
               if (this.countPieces((byte) 1, this.cells[1][piece].column, this.cells[1][piece].row) < 6) {
                  canAdvance = false;
               } else if (this.aiState[piece] > 55) {
                  this.aiState[piece] = 75;
               }

               if (this.cells[1][piece].target == -1) {
                  this.linkUnitGroup(this.cells[1][piece].column, this.cells[1][piece].row, (byte) 1);
               }
            }

            if (canAdvance && this.aiState[piece] != 75) {
               short ownWeight = 0;
               short enemyWeight = 0;

               for (byte idx = 0; idx < this.pieceCounts[0]; ++idx) {
                  if (this.cells[0][idx] != null
                     && this.distanceCost(this.cells[0][idx].column, this.cells[0][idx].row, this.cells[1][piece].column,
                        this.cells[1][piece].row) < 9) {
                     enemyWeight += pieceWeights[this.cells[0][idx].type];
                  }
               }

               for (byte idx = 0; idx < this.pieceCounts[1]; ++idx) {
                  if (this.cells[1][idx] != null
                     && this.distanceCost(this.cells[1][idx].column, this.cells[1][idx].row,
                        this.cells[1][piece].column, this.cells[1][piece].row) < 9) {
                     ownWeight += pieceWeights[this.cells[1][idx].type];
                  }
               }

               if (enemyWeight >= ownWeight) {
                  this.aiState[piece] = 80;
               } else if (enemyWeight < ownWeight) {
                  this.aiState[piece] = 70;
               }

               // With no enemy weight in range the state is always 77, whatever the comparison
               // above chose.
               if (enemyWeight == 0) {
                  this.aiState[piece] = 77;
               }
            } else if (this.aiState[piece] > 55) {
               byte target = -1;
               short bestDistance = 1000;
               // The loop index is replaced by the index linkUnitGroup returns. The aiState
               // written below belongs to that piece, and the outer loop continues after it rather
               // than after the piece it started from.
               piece = (byte) this.linkUnitGroup(this.cells[1][piece].column, this.cells[1][piece].row, (byte) 1);
               // Each group member counts as its attack value plus one. A type-3 leader with one
               // linked type-5 piece gives 4 + 6 = 10.
               short strength = (short) (attackValues[this.cells[1][piece].type] + 1);

               for (byte member = 0; member < 5; ++member) {
                  byte linked = this.cells[1][piece].targets[member];
                  if (linked != -1 && this.cells[1][linked] != null) {
                     strength += attackValues[this.cells[1][linked].type] + 1;
                  }
               }

               for (byte unit = 0; unit < this.unitCount; ++unit) {
                  if (this.units[unit].column != 1) {
                     short distance = this.distanceCost((byte) (this.units[unit].bowRow + 1), (byte) (this.units[unit].bowCol + 2),
                        this.cells[1][piece].column, this.cells[1][piece].row);
                     // Only units scoring below the group's strength qualify, and among equal
                     // distances the first unit found is kept.
                     if (distance < bestDistance && strength > this.playerScores[unit]) {
                        bestDistance = distance;
                        target = unit;
                     }
                  }
               }

               // When no unit qualifies, aiState keeps its previous value.
               if (target != -1) {
                  if (this.unitCount <= this.bestScore + 2) {
                     this.aiState[piece] = 77;
                  } else {
                     this.aiState[piece] = 76;
                  }
               }
            }
         } else if (this.aiState[piece] > 50) {
            this.aiState[piece] = 100;
         }
      }

   }

   /**
    * Returns the highest level from 3 to 11 whose bidCosts entry is at most scores[0], or 2 when
    * scores[0] is below 100. For example, 250 gives 6 because 270 is too high, 450 gives 10, and
    * 500 or more gives 11.
    */
   public byte getLevel() {
      byte level;

      for (level = 3; bidCosts[level] <= this.scores[0] && level < ITEM_LIMIT; ++level) {
      }

      if (level != ITEM_LIMIT) {
         --level;
      } else if (bidCosts[level] > this.scores[0]) {
         --level;
      }

      return level;
   }

   static {
      terrainDefense = new byte[]{0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 3};

      costs = new byte[]{2, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1};

      pieceFlags = new byte[]{6, 8, 10, 12};

      digitChars = new byte[]{20, 18, 16, 14};

      // These three tables are indexed by piece type and hold 12 entries, for types 0 to 11.
      pieceWeights = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      attackValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      defenseValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      pieceIcons = new byte[]{0, 12, 8, 10, 12, 8, 10, 12, 9, 10, 10, 12};

      cardScores = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4};

      cardWeights = new byte[]{0, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5};

      cardCosts = new byte[]{0, 2, 4, 6, 6, 6, 6, 7, 8, 10, 12, 18};

      // Must stay ascending, because getLevel scans it linearly and stops at the first cost above
      // the score.
      bidCosts = new int[]{0, 10, 60, 100, 120, 200, 230, 270, 320, 380, 400, 500};

      charIndex = new byte[]{0, 0, 0, 6, 1, 5, 4, 6, 4, 2, 6, 6};

      lineColors = new int[]{16777215, 65280, 41215, 16749568, 13380652, 16771328};

      PALETTE = new int[]{16711680, 255, 8421504};

      colorTable = new int[]{8839302, 3709951, 33792, 13546337, 16777215};

      itemCounts = new int[]{1, 3, 3};

      levelCaps = new byte[]{7, 4, 6, 3, 2, 3};

      keySequence = new byte[]{56, 51, 55, 54, 52, 54, 50, 56, 54, 55};

   }
}
