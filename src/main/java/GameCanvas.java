import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas that holds game, AI and menu state, draws into an off-screen buffer and
 * listens for record store changes.
 * <p>
 * Main game screen: draws the map, dialogs and menus, and handles the player's actions. Pieces
 * live in troops[side][index], where pieceCounts[side] bounds each side's slots and null marks an
 * empty slot.
 * <p>
 * Key input is routed by actionPhase: 0 scrolls the view, 1 moves a cursor over
 * offset hex rows, 3 drives the window in currentWindow, and 4 is the HUD menu. A saved game is
 * restored from the record store.
 * <p>
 * Draws the staggered-row board, the 4 px-per-cell map, the combat columns and the side panels
 * through the graphics field, which must be set before any of these methods run. The drawing
 * and music routines draw into the graphics field, so they must run while that field holds the
 * current paint target.
 * <p>
 * The RecordListener callbacks below are empty, so store changes trigger
 * nothing here.
 */
public class GameCanvas extends Canvas implements RecordListener {
   private static final int ITEM_LIMIT = 11;
   private static final byte SAVE_SLOTS = 4;
   private static final int BOX_COLOR = 14997681;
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
   /**
    * drawConnectors indexes this 0 to 5, so it needs at least six entries.
    */
   private static final int lineColors[];
   private static final int BLANK_COLOR = 16777215;
   private static final int GRAY = 8421504;
   private static final byte RESULT_STRIP_HEIGHT = 16;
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
   private static final short KEY_NUM4 = 52;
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
   static final byte SAVE_NOTICE_WINDOW = 6;
   static final int TIMEOUT_SECONDS = 60;
   private static final short BOARD_SIZE = 3;
   private static final int TEXT_COLOR = 16777215;
   /**
    * 0xFF8000 as RGB.
    */
   private static final int HIGHLIGHT_COLOR = 16744448;
   /**
    * One colour per side, indexed 0 to 2 by drawMiniMap.
    */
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
   /**
    * -1 means no cell is selected.
    */
   byte selectedUnit;
   int originX;
   int originY;
   byte levelStep;
   /**
    * Side index whose turn it is; it alternates between 0 and 1.
    */
   public byte currentSide;
   private short[] enemyScores;
   private byte maxUnlockedLevel;
   byte castleCount;
   private static final byte MAX_LINES = 6;
   private static final byte MIN_CITIES = 3;
   private static final int itemCounts[]; // upper bound of commandCode for each levelIndex
   private static final int DIFFICULTY_COUNT = 3;
   static final byte menuOptionCounts[];
   private byte stackSize;
   /**
    * Number of entries in use per side in cells, for sides 0 to 2.
    */
   byte pieceCounts[];
   private byte attackerCount;
   private byte attackerBonus;
   private byte attackerTerrain;
   private byte attackerSide;
   private byte[] attackerDamage;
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
   /**
    * One visibility bit per layer, with layers 0..4 tested by isVisible.
    */
   static final int[] bitMasks = {1, 2, 4, 8, 16};
   static final byte abilityIndex[];
   private int blinkX;
   private int blinkY;
   private boolean blinkOn;
   private int unitRowOffsetY;
   private byte chosenBuildSlot;
   private static final int researchCosts[];
   private boolean showRange;
   boolean buildBlocked;
   boolean rallyBlocked;
   private static final byte levelRanges[];
   private int replaceCastle;
   private byte currentCastle;
   private int activeCastle;
   private static final byte levelIncomes[];
   Piece castles[];
   private static final byte TONG = 20;
   private boolean targetIsCastle;
   private static byte[] keySequence;
   private byte dirFlag;
   private byte overlayHeight;
   private byte overlayWidth;
   private byte cursorX;
   private byte baseX;
   private byte cursorY;
   private byte baseY;
   private static final byte PHASE_WINDOW = 3;
   private int commandCode;
   byte dialogIndex;
   private int menuBarIndex;
   int boardCols;
   int currentWindow;
   RepaintTimer repaintTimer;
   private byte defenderCount;
   private byte defenderBonus;
   private byte defenderTerrain;
   private byte defenderSide;
   private byte[] defenderDamage;
   private byte[] defenderIds;
   private int targetColumn;
   private int targetRow;
   private static final byte defenseValues[];
   byte gameDifficulty;
   boolean canMove;
   private boolean battleReady;
   private short[] playerScores;
   private static final byte PLAYER_COUNT = 2;
   private static final int TILE_LIMIT = 34;
   private Font font;
   private Font smallFont;
   int[] treasury;
   private RecordStore recordStore;
   private Graphics graphics;
   private byte nextWaveTurn;
   private byte wavePieceType;
   private boolean[] stackDetached;
   static final byte MAX_NAME = 10;
   int screenHeight;
   byte mapHeight;
   private int innerHeight;
   private int panelHeight;
   private int lineHeight;
   private int boxHeight;
   byte gridHeight;
   private int boardHeightPx;
   private static final int PANEL_TOP = 105;
   private int highScore;
   private byte targetCastle;
   Image[] tileImages;
   Image splash;
   Image backgroundImage;
   Image arrowLeft;
   int loadProgress;
   Image arrowRight;
   Image background;
   Image imgBackground;
   Image waterImage;
   Image iconImage;
   Image imgCursor;
   Image buttonImage;
   Image footer;
   boolean introShown;
   boolean campaignMode;
   private boolean loadingGame;
   private boolean generatingMap;
   boolean exitFlag;
   private boolean hasSavedGame;
   private boolean saving;
   boolean isGameStarted;
   KeyRepeater inputTask;
   byte[][] mapGrid;
   Font largeFont;
   private int rightColumnX;
   boolean loadingShown;
   int loadBarWidth;
   LoadTask loadTask;
   boolean splashShown;
   private boolean gameLost;
   GameMidlet midlet;
   byte[][] visibilityMap;
   private byte visibleRows;
   private byte visibleCols;
   private byte battleStage;
   private int innerOffset;
   private byte mapViewMode;
   private int moveColumnX;
   private boolean busy;
   private byte maxStep; //pixels to shift display on a map move command
   MoveTask moveTask;
   private int leftColumnX;
   private boolean aiOnlyBattle;
   private boolean showTargets;
   byte[] visibleRange;
   private int currentPlayer;
   boolean routePending;
   private static final int MAX_CHARS = 65;
   private int lineSpacing;
   private static final int SCORE_ROW = 35;
   private byte aiResearchCastle;
   byte cheatIndex;
   byte lastSelected;
   private byte focusIndex;
   private byte stackColumn;
   private byte colOffset;
   private byte stackRow;
   private byte rowOffset;
   private int replaceSlot;
   byte menuIndex;
   byte castleListStart;
   private int panelOffsetY;
   private byte researchStart;
   private static final byte buildCosts[];
   private int lineY;
   private byte researchType;
   Player menuPlayer;
   private String levelName;
   int viewCols;
   int viewRows;
   private Image frameBuffer;
   private int pendingWindow;
   static final byte SIDE_COUNT = 4;
   AutoBattle autoBattle;
   boolean menuBarShown;
   boolean dirty;
   private byte mapSize;
   private Font highlightFont;
   boolean wallsSold;
   boolean piecesDeserted;
   Player musicPlayer;
   boolean soundOn;
   private static final byte MENU_COLS = 12;
   static final byte terrainCosts[];
   static final byte speedValues[];
   byte[][] cellStates;
   byte arrowIndex;
   byte tileOffset;
   byte hoverRow;
   byte hoverColumn;
   boolean isClosing;
   /**
    * Indexed by terrain value. Index 10 is the troop marker used in setupBattle, whose defence
    * there comes from the troop instead.
    */
   private static final byte terrainDefense[];
   private static final byte pieceWeights[];
   short[] pathCost;
   Thread repaintThread;
   Thread loadThread;
   Thread inputThread;
   Thread aiThread;
   private static final byte buildTimes[];
   private int headerOffset;
   private static final int BOTTOM_MARGIN = 18;
   /**
    * Half-turn counter, starting at 1.
    */
   public int halfTurn;
   private byte upgradeButton;
   private int upkeepColumnX;
   private static final byte upkeepCosts[];
   private byte waypointButton;
   Vector openQueue;
   private byte actionPhase;
   VolumeControl volumeControl;
   boolean[] aiHasTarget;
   byte[] aiTargetCol;
   byte[] aiTargetRow;
   /**
    * For each ai piece this holds a state letter, 100 for a piece never planned, or a value below
    * 50 naming a unit to join.
    */
   byte[] aiState;
   /**
    * Indexed [side][index]; null entries are skipped when drawing.
    */
   public Unit troops[][];
   private byte[] stackPieces;
   boolean aiDone;
   private boolean researchDone;
   boolean timerStarted = false;
   int screenWidth;
   byte boardWidth;
   private int menuWidths[];
   private int textWidth[];
   private int barAreaWidth;
   private int panelWidth;
   private int totalWidth;
   private int boxWidth;
   private byte gridSize;
   private int boardWidthPx;
   private static final int PANEL_HEIGHT = 140;
   private Menu window;
   private Menu backWindow;
   private Menu helpWindow;
   private boolean gameWon;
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
      this.gameDifficulty = 0;
      this.isClosing = false;
      this.selectedUnit = -1;
      this.canMove = false;
      this.wallsSold = false;
      this.piecesDeserted = false;
      this.rallyBlocked = false;
      this.buildBlocked = false;
      this.lastSelected = 0;
      this.originX = 0;
      this.originY = 0;
      this.viewCols = 11;
      this.viewRows = 14;
      this.currentWindow = -1;
      this.pendingWindow = -1;
      this.menuBarShown = false;
      this.dirty = false;
      this.graphics = null;
      this.actionPhase = 1;
      this.cursorX = 0;
      this.cursorY = 0;
      this.dirFlag = 1;
      this.tileImages = new Image[11];
      this.routePending = false;
      // font is bold and smallFont plain, both small; wrapText measures lines with one or the
      // other.
      this.font = Font.getFont(0, 1, 8);
      this.smallFont = Font.getFont(0, 0, 8);
      this.actionMode = 0;
      this.researchStart = 1;
      this.waypointButton = 0;
      this.chosenBuildSlot = 0;
      this.upgradeButton = 0;
      this.highlightFont = Font.getFont(0, 0, 8);
      // Depends on smallFont being set above. The left button x is 44 plus the width of label 7,
      // and the right one is 10 pixels past that plus the width of label 8.
      this.upkeepColumnX = 44 + this.smallFont.charsWidth(GameTexts.statLabels[7].toCharArray(), 0, GameTexts.statLabels[7].length());
      this.moveColumnX = this.upkeepColumnX + 10
         + this.smallFont.charsWidth(GameTexts.statLabels[8].toCharArray(), 0, GameTexts.statLabels[8].length());
      this.maxStep = 1;
      this.mapViewMode = 0;
      this.lineSpacing = 17;
      this.defenderIds = new byte[6];
      this.attackerIds = new byte[6];
      this.defenderDamage = new byte[6];
      this.attackerDamage = new byte[6];
      this.battleReady = false;
      this.unitRowOffsetY = 17;
      this.blinkOn = false;
      this.aiOnlyBattle = false;
      this.textWidth = new int[3];
      this.menuWidths = new int[3];
      this.menuBarIndex = 0;
      this.commandCode = 1;
      // These per-piece arrays hold 60 entries, more than the 58 slots addPiece fills per side.
      this.aiState = new byte[60];
      this.aiTargetCol = new byte[60];
      this.aiTargetRow = new byte[60];
      this.aiResearchCastle = 0;
      this.researchDone = false;
      this.aiHasTarget = new boolean[60];
      this.currentSide = 0;
      this.campaignMode = true;
      this.levelStep = 0;
      this.highScore = 0;
      this.maxUnlockedLevel = 0;
      this.saving = false;
      this.loadingGame = false;
      this.aiDone = false;
      this.menuIndex = 0;
      this.dialogIndex = 0;
      this.visibleItems = 7;
      this.visibleRange = new byte[]{0, 6};
      this.largeFont = Font.getFont(0, 1, 16);
      this.loadBarWidth = 0;
      this.cheatIndex = 0;
      this.replaceSlot = 0;
      // panelX is still 0 here, so leftColumnX is 6 and menuTop is -30.
      this.leftColumnX = this.panelX + 6;
      this.rightColumnX = this.panelX - 30;
      this.castleListStart = 0;
      this.stackPieces = new byte[6];
      this.stackDetached = new boolean[6];
      this.selectedIndex = 0;
      this.backWindow = null;
      this.helpWindow = null;
      this.showTargets = false;
      this.showRange = false;
      this.gridSize = 31;
      this.gridHeight = 31;
      this.mapSize = 0;
      this.generatingMap = false;
      this.gameWon = false;
      this.gameLost = false;
      this.busy = false;
      this.splashShown = false;
      this.introShown = false;
      this.loadingShown = false;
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

      this.repaintTimer = new RepaintTimer(this.midlet);
      // The sound thread is created here but not started.
      this.repaintThread = new Thread(this.repaintTimer);

      this.isClosing = true;

   }

   public void createCastle(byte index, byte owner, byte column, byte row, byte level) {
      this.castles[index] = new Piece(level, column, row, owner, index);
   }

   // Inserts the index into the queue, keeping it ordered by ascending unit score.
   void insertSorted(int index) {
      // An empty queue just takes the index. Entries are Integer indexes into pathCost.
      if (this.openQueue.size() > 0) {
         int pos;
         for (pos = this.openQueue.size() - 1; pos >= 0; --pos) {
            // Scanning from the back, the new index goes right after the last entry whose score is
            // not greater, so equal scores keep arrival order. For example, with queued scores 3,
            // 5, 5, a new 5 is placed at position 3.
            if (this.pathCost[index] >= this.pathCost[((Integer) this.openQueue.elementAt(pos)).intValue()]) {
               if (pos < this.openQueue.size()) {
                  this.openQueue.insertElementAt(new Integer(index), pos + 1);
               } else {
                  this.openQueue.addElement(new Integer(index));
               }
               // -2 marks a placed entry. The loop only ends at -1 when every queued score is
               // greater, which puts the index at the front.
               pos = -2;
               break;
            }
         }

         if (pos == -1) {
            this.openQueue.insertElementAt(new Integer(index), 0);
         }
      } else {
         this.openQueue.addElement(new Integer(index));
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
      // line is fixed before the recursive call bumps menu.lineCount, so each call writes its own row
      // once the deeper calls return.
      byte line = menu.lineCount;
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
            // The limit is menu.winWidth minus twice menu.paddingX. Width is measured in the bold font
            // when the menu is visible and in the plain small font otherwise, and the line must
            // stay strictly narrower than the limit.
            if (!menu.boldText
               && this.smallFont.charsWidth(lineText.toString().toCharArray(), 0, lineText.length())
                  + this.smallFont.charsWidth(word.toString().toCharArray(), 0, word.length()) < menu.winWidth - 2 * menu.paddingX
               || menu.boldText
               && this.font.charsWidth(lineText.toString().toCharArray(), 0, lineText.length())
                  + this.font.charsWidth(word.toString().toCharArray(), 0, word.length()) < menu.winWidth - 2 * menu.paddingX) {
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

      // The deepest call allocates wrappedLines with menu.lineCount entries, so earlier lines can only be
      // stored after the recursion returns. Storing before the recursive call would write into the
      // array that is about to be replaced.
      if (overflow && pos != text.length()) {
         ++menu.lineCount;
         this.wrapText(windowId, text.substring(pos));
         menu.wrappedLines[line] = lineText.toString().trim();
      } else {
         ++menu.lineCount;
         // Line numbers continue from the tag the menu had on the outer call, so a nonzero
         // starting tag leaves the lower entries of the new array null.
         menu.wrappedLines = new String[menu.lineCount];
         menu.wrappedLines[line] = lineText.toString().trim();
         // kind never exceeds the number of lines.
         if (menu.visibleLines > menu.lineCount) {
            menu.visibleLines = menu.lineCount;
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
         if (this.troops[side][slot] == null) {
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
         this.troops[side][slot] = unit;
         this.setVisibility(column, row, side);
         // Only side 0 also gets markRadius with 4 around the new piece.
         if (side == 0) {
            this.markRadius((byte) 0, column, row, (byte) 4);
         }

      }
   }

   /**
    * An attacker's strike is attackPower plus defenseValues[type] plus a terrain or battle bonus
    * plus its tier; a defender's cost is built the same way from attackerBonus and attackValues. For
    * example, attackPower 1 with a type-2 piece on tile 0 at tier 1 gives 1 + 2 + 2 + 1 = 6.
    */
   public void updateBattleStrengths() {
      // defenderCount and attackerCount must stay at or below 6, the length of the id, strike and
      // cost arrays.
      for (byte idx = 0; idx < this.defenderCount; ++idx) {
         this.defenderDamage[idx] = 0;
         this.defenderDamage[idx] += this.defenderBonus;
         this.defenderDamage[idx] += defenseValues[this.troops[this.defenderSide][this.defenderIds[idx]].type];
         switch (this.troops[this.defenderSide][this.defenderIds[idx]].type) {
            case 1:
               if (this.mapGrid[this.targetColumn][this.targetRow] == 0) {
                  this.defenderDamage[idx]++;
               }
               break;
            case 2:
               if (this.mapGrid[this.targetColumn][this.targetRow] == 0) {
                  this.defenderDamage[idx] += 2;
               }
               break;
            case 3:
               if (this.mapGrid[this.targetColumn][this.targetRow] == 2) {
                  this.defenderDamage[idx]++;
               }
               break;
            case 4:
               if (this.targetIsCastle) {
                  this.defenderDamage[idx] += 2;
               }
               break;
            default:
               break;
         }

         this.defenderDamage[idx] += this.getUnitTier(this.defenderSide, this.defenderIds[idx]);
      }

      // penaltyApplied is local and starts false on every call. So each call during a battle with
      // a type-5 defender takes another 2 off attackPower.
      boolean penaltyApplied = false;
      for (byte idx = 0; idx < this.attackerCount; ++idx) {
         this.attackerDamage[idx] = 0;
         this.attackerDamage[idx] += this.attackerBonus;
         this.attackerDamage[idx] += attackValues[this.troops[this.attackerSide][this.attackerIds[idx]].type];
         switch (this.troops[this.attackerSide][this.attackerIds[idx]].type) {
            case 1:
               if (this.mapGrid[this.fromColumn][this.fromRow] == 0) {
                  this.attackerDamage[idx]++;
               }
               break;
            case 2:
               if (this.mapGrid[this.fromColumn][this.fromRow] == 0) {
                  this.attackerDamage[idx] += 2;
               }
               break;
            case 3:
               if (this.mapGrid[this.fromColumn][this.fromRow] == 2) {
                  this.attackerDamage[idx]++;
               }
               break;
            case 5:
               // weakens all attackers once per battle
               if (this.targetIsCastle && !penaltyApplied) {
                  this.defenderBonus -= 2;

                  // All 6 strike entries are lowered and clamped at 0, including those beyond
                  // defenderCount. Attackers are computed first, so the penalty lands on finished
                  // values.
                  for (byte strike = 0; strike < 6; ++strike) {
                     this.defenderDamage[strike] -= 2;
                     if (this.defenderBonus < 0) {
                        this.defenderBonus = 0;
                     }

                     if (this.defenderDamage[strike] < 0) {
                        this.defenderDamage[strike] = 0;
                     }
                  }

                  penaltyApplied = true;
               }
               break;
            default:
               break;
         }

         this.attackerDamage[idx] += this.getUnitTier(this.attackerSide, this.attackerIds[idx]);
      }

   }

   void updateTargets() {
      for (byte unit = 0; unit < this.castleCount; ++unit) {
         // column is used as a side index here and in the else branch.
         if (this.castles[unit].ownerSide == 1) {
            // A row-0 unit is raised to 1 and marked hit, which blocks the threat raise below;
            // nothing here clears hit.
            if (this.castles[unit].castleLevel == 0) {
               this.castles[unit].castleLevel++;
               this.castles[unit].upgraded = true;
            }

            this.playerScores[unit] = 0;
            for (byte idx = 0; idx < this.pieceCounts[0]; ++idx) {
               if (this.troops[0][idx] != null
                  && this.distanceCost(this.troops[0][idx].column, this.troops[0][idx].row, (byte) (this.castles[unit].leftCol + 1),
                     (byte) (this.castles[unit].topRow + 2)) < 9) {
                  this.playerScores[unit] += pieceWeights[this.troops[0][idx].type];
               }
            }

            // A threat raises row by one per call and never past 3.
            if (this.playerScores[unit] > 0 && !this.castles[unit].upgraded && this.castles[unit].castleLevel < 3) {
               this.castles[unit].castleLevel++;
            }

            this.enemyScores[unit] = 0;

            for (byte idx = 0; idx < this.pieceCounts[1]; ++idx) {
               if (this.troops[1][idx] != null
                  && this.distanceCost(this.troops[1][idx].column, this.troops[1][idx].row,
                     (byte) (this.castles[unit].leftCol + 1), (byte) (this.castles[unit].topRow + 2)) < 9) {
                  this.enemyScores[unit] += pieceWeights[this.troops[1][idx].type];
                  if (this.playerScores[unit] > 0) {
                     // A nearby side-1 piece gets this unit's index in aiState, the same array
                     // that holds the codes planMoves writes and compares against 50 and 55.
                     this.aiState[idx] = unit;
                  }
               }
            }
         } else {
            byte side = this.castles[unit].ownerSide;
            this.playerScores[unit] = 0;

            for (byte idx = 0; idx < this.pieceCounts[side]; ++idx) {
               if (this.troops[side][idx] != null && this.troops[side][idx].column == this.castles[unit].leftCol + 1
                  && this.troops[side][idx].row == this.castles[unit].topRow + 2) {
                  // Each piece on the cell adds its defense value plus 2 plus the unit's row. Two
                  // type-3 pieces at row 1 give 2 × (3 + 2 + 1) = 12.
                  this.playerScores[unit] += defenseValues[this.troops[side][idx].type] + 2 + this.castles[unit].castleLevel;
               }
            }
         }
      }

   }

   void planMoves() {
      for (byte piece = 0; piece < this.pieceCounts[1]; ++piece) {
         // Only pieces with a negative target are planned; the rest only move from a code above 50
         // to 100.
         if (this.troops[1][piece] != null && this.troops[1][piece].leaderIndex < 0 && (this.aiState[piece] != 55 || this.aiState[piece] == 100)) {
            boolean canAdvance = true;
            boolean onCity = false;

            for (byte unit = 0; unit < this.castleCount; ++unit) {
               if (this.castles[unit].ownerSide == 1
                  && this.castles[unit].leftCol + 1 == this.troops[1][piece].column
                  && this.castles[unit].topRow + 2 == this.troops[1][piece].row) {
                  onCity = true;
                  break;
               }
            }

            if (onCity) {
               // While fewer than 6 side-1 pieces stand on the city cell, this piece stays to hold
               // it.
               if (this.countPieces((byte) 1, this.troops[1][piece].column, this.troops[1][piece].row) < 6) {
                  canAdvance = false;
               } else if (this.aiState[piece] > 55) {
                  this.aiState[piece] = 75;
               }

               if (this.troops[1][piece].leaderIndex == -1) {
                  this.linkUnitGroup(this.troops[1][piece].column, this.troops[1][piece].row, (byte) 1);
               }
            }

            if (canAdvance && this.aiState[piece] != 75) {
               short ownWeight = 0;
               short enemyWeight = 0;

               for (byte idx = 0; idx < this.pieceCounts[0]; ++idx) {
                  if (this.troops[0][idx] != null
                     && this.distanceCost(this.troops[0][idx].column, this.troops[0][idx].row, this.troops[1][piece].column,
                        this.troops[1][piece].row) < 9) {
                     enemyWeight += pieceWeights[this.troops[0][idx].type];
                  }
               }

               for (byte idx = 0; idx < this.pieceCounts[1]; ++idx) {
                  if (this.troops[1][idx] != null
                     && this.distanceCost(this.troops[1][idx].column, this.troops[1][idx].row,
                        this.troops[1][piece].column, this.troops[1][piece].row) < 9) {
                     ownWeight += pieceWeights[this.troops[1][idx].type];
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
               piece = (byte) this.linkUnitGroup(this.troops[1][piece].column, this.troops[1][piece].row, (byte) 1);
               // Each group member counts as its attack value plus one. A type-3 leader with one
               // linked type-5 piece gives 4 + 6 = 10.
               short strength = (short) (attackValues[this.troops[1][piece].type] + 1);

               for (byte member = 0; member < 5; ++member) {
                  byte linked = this.troops[1][piece].memberIndexes[member];
                  if (linked != -1 && this.troops[1][linked] != null) {
                     strength += attackValues[this.troops[1][linked].type] + 1;
                  }
               }

               for (byte unit = 0; unit < this.castleCount; ++unit) {
                  if (this.castles[unit].ownerSide != 1) {
                     short distance = this.distanceCost((byte) (this.castles[unit].leftCol + 1), (byte) (this.castles[unit].topRow + 2),
                        this.troops[1][piece].column, this.troops[1][piece].row);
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
                  if (this.castleCount <= this.halfTurn + 2) {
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
    * Returns the highest level from 3 to 11 whose researchCosts entry is at most treasury[0], or 2 when
    * treasury[0] is below 100. For example, 250 gives 6 because 270 is too high, 450 gives 10, and
    * 500 or more gives 11.
    */
   public byte highestAffordableType() {
      byte level;

      for (level = 3; researchCosts[level] <= this.treasury[0] && level < ITEM_LIMIT; ++level) {
      }

      if (level != ITEM_LIMIT) {
         --level;
      } else if (researchCosts[level] > this.treasury[0]) {
         --level;
      }

      return level;
   }

   static {
      terrainDefense = new byte[]{0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 3};

      terrainCosts = new byte[]{2, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1};

      levelRanges = new byte[]{6, 8, 10, 12};

      levelIncomes = new byte[]{20, 18, 16, 14};

      // These three tables are indexed by piece type and hold 12 entries, for types 0 to 11.
      pieceWeights = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      attackValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      defenseValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      speedValues = new byte[]{0, 12, 8, 10, 12, 8, 10, 12, 9, 10, 10, 12};

      upkeepCosts = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4};

      buildTimes = new byte[]{0, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5};

      buildCosts = new byte[]{0, 2, 4, 6, 6, 6, 6, 7, 8, 10, 12, 18};

      // Must stay ascending, because highestAffordableType scans it linearly and stops at the first cost above
      // the score.
      researchCosts = new int[]{0, 10, 60, 100, 120, 200, 230, 270, 320, 380, 400, 500};

      abilityIndex = new byte[]{0, 0, 0, 6, 1, 5, 4, 6, 4, 2, 6, 6};

      lineColors = new int[]{16777215, 65280, 41215, 16749568, 13380652, 16771328};

      PALETTE = new int[]{16711680, 255, 8421504};

      colorTable = new int[]{8839302, 3709951, 33792, 13546337, 16777215};

      itemCounts = new int[]{1, 3, 3};

      menuOptionCounts = new byte[]{7, 4, 6, 3, 2, 3};

      keySequence = new byte[]{56, 51, 55, 54, 52, 54, 50, 56, 54, 55};

   }

    /**
     * Checks whether piece unit of side may go from (fromX, fromY) to (toX, toY); extra is the
     * number of pieces arriving with it. ignoreTerrain skips only the terrain-1 crossing rule, and
     * tiles of kind 3 are always refused.
     */
    boolean isValidTarget(byte fromX, byte fromY, byte toX, byte toY, byte side, byte unit, byte arrivingCount,
            boolean ignoreTerrain) {
        boolean valid = true;
        // (0, 0) is never a valid destination.
        if (toX == 0 && toY == 0) {
            valid = false;
        }
        // Water and land tiles cannot be crossed into each other unless one of them is terrain 4.
        if (valid && ((mapGrid[fromX][fromY] == 1 ? 1 : 0) ^ (mapGrid[toX][toY] != 1 ? 1 : 0)) == 0
                && mapGrid[fromX][fromY] != 4 && mapGrid[toX][toY] != 4 && !ignoreTerrain) {
            valid = false;
        }
        if (valid && isVisible(toX, toY, 3)) {
            valid = false;
        }
        // Staying on the piece's own cell skips the occupancy and stack checks. Side 0 may not
        // enter tiles of kind 1 or 2, and any other side may not enter kind 0 or 2.
        if (valid && (toX != troops[side][unit].column || toY != troops[side][unit].row)) {
            if (side == 0) {
                if (isVisible(toX, toY, 1) || isVisible(toX, toY, 2)) {
                    valid = false;
                }
            } else if (isVisible(toX, toY, 0) || isVisible(toX, toY, 2)) {
                valid = false;
            }
            // At most six pieces of one side may share a cell, counting the arrivals: 4 already
            // there plus 3 arriving is refused.
            if (valid && countPieces(side, toX, toY) + arrivingCount > 6) {
                valid = false;
            }
        }
        return valid;
    }

    void reinsertSorted(int index) {
        // Searches from the end and removes only the last matching entry, so one queued copy fires
        // per call. With no match nothing happens.
        for (int i = openQueue.size() - 1; i >= 0; i--) {
            if (index == ((Integer) openQueue.elementAt(i)).intValue()) {
                openQueue.removeElementAt(i);
                insertSorted(index);
                break;
            }
        }
    }

    public void checkCheat(int key) {
        // keySequence needs at least ten entries. A wrong key restarts the sequence and is not
        // itself tested as its first key.
        if (keySequence[cheatIndex] == key) {
            cheatIndex++;
            // Full sequence entered: reveal the map, reset all units and clear the enemy pieces.
            if (cheatIndex == 10) {
                for (int x = 0; x < boardWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        setVisibility(x, y, 4);
                    }
                }
                for (int i = 0; i < castleCount; i++) {
                    castles[i].ownerSide = 0;
                }
                // These slots become null but pieceCounts is left unchanged, so loops still visit
                // the indexes and rely on their null checks.
                for (int i = 0; i < pieceCounts[1]; i++) {
                    troops[1][i] = null;
                }
                for (int i = 0; i < pieceCounts[2]; i++) {
                    troops[2][i] = null;
                }
                cheatIndex = 0;
                return;
            }
        } else {
            cheatIndex = 0;
        }
    }

    private void handleAction(byte column, byte row, byte action) {
        if (isVisible(column, row, 4) && action == 0) {
            int found = 0;
            for (int i = 0; i < castleCount && found == 0; i++) {
                // Hit test over a unit's footprint on staggered rows: three cells on rows tileY
                // and tileY + 2, and four on row tileY + 1, starting at tileX on odd tileY and at
                // tileX - 1 on even tileY. The cell (tileX + 1, tileY + 2) is left out. Only units
                // whose ownerSide equals currentSide respond, and the first match wins.
                if ((column >= castles[i].leftCol && column <= castles[i].leftCol + 2 && row == castles[i].topRow
                        || castles[i].topRow % 2 == 1 && column >= castles[i].leftCol && column <= castles[i].leftCol + 3
                        && row == castles[i].topRow + 1 || castles[i].topRow % 2 == 0 && column >= castles[i].leftCol - 1
                        && column <= castles[i].leftCol + 2 && row == castles[i].topRow + 1
                        || column >= castles[i].leftCol && column <= castles[i].leftCol + 2 && row == castles[i].topRow + 2)
                        && (castles[i].ownerSide == currentSide
                        && (column != castles[i].leftCol + 1 || row != castles[i].topRow + 2))) {
                    currentCastle = (byte) i;
                    actionMode = 0;
                    switchWindow(100);
                    found = 1;
                }
            }
            if (found == 0) {
                // Clicking the selected piece's own cell while other own pieces share it opens the
                // stack menu (window 80). The checks below still run afterwards.
                if (selectedUnit != -1 && isVisible(column, row, 0) && column == troops[0][selectedUnit].column
                        && row == troops[0][selectedUnit].row && countPieces((byte) 0, column, row) > 1) {
                    openStackInfo(column, row);
                    sortStack();
                    switchWindow(80);
                }
                if (selectedUnit == -1 && isVisible(column, row, 0)) {
                    selectedUnit = findBestUnit((byte) 0, column, row);
                } else if (selectedUnit != -1) {
                    // A second click on the proposed destination, or on the attack target for type
                    // 1, while awaiting confirmation runs the move on its own thread. The running
                    // flag keeps a second thread from starting.
                    if ((moveTask.mode == 1 && moveTask.targetCol == column && moveTask.targetRow == row
                            || moveTask.mode != 1 && column == moveTask.destCol && row == moveTask.destRow)
                            && selectedUnit == moveTask.unit && 0 == moveTask.side && routePending) {
                        if (!moveTask.moving && routePending) {
                            showRange = false;
                            showTargets = false;
                            new Thread(moveTask).start();
                        }
                    } else if (!isVisible(column, row, 3)) {
                        findPath(column, row, (byte) 0, selectedUnit);
                    } else if (currentSide == 0 && soundOn) {
                        playMusicTrack((byte) 0);
                    }
                }
            }
        }
        if (action == 1) {
            // Back acts in layers: first it drops a pending confirmation, then the selection, and
            // only with nothing selected does it cycle pieces.
            if (routePending) {
                routePending = false;
                showRange = false;
                showTargets = false;
            } else if (selectedUnit != -1) {
                showRange = false;
                canMove = false;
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
                } while ((troops[0][index] == null || troops[0][index].leaderIndex >= 0
                        || groupMovePoints((byte) 0, index) <= 0 || findCityAt((byte) 0, index) != -1)
                        && lastSelected != index);
                // The loop can also end on lastSelected itself, which may not qualify, so the same
                // test is repeated before selecting.
                if (troops[0][index] != null && troops[0][index].leaderIndex < 0 && groupMovePoints((byte) 0, index) > 0
                        && findCityAt((byte) 0, index) == -1) {
                    lastSelected = index;
                    centerView(troops[0][index].column, troops[0][index].row);
                    // Cursor coordinates are relative to the view: map position minus scroll.
                    cursorX = (byte) (troops[0][index].column - originX);
                    cursorY = (byte) (troops[0][index].row - originY);
                    selectedUnit = index;
                    // Focus, which the stats dialog below needs, is set only when the piece is
                    // alone on its cell.
                    if (countPieces((byte) 0, troops[0][index].column, troops[0][index].row) == 1) {
                        canMove = true;
                    }
                }
            }
        }
        if (action == 2) {
            // Shows stats for the focused piece. Otherwise the command menu bar opens, but not
            // while a move is running.
            if (canMove && selectedUnit != -1 && troops[0][selectedUnit] != null) {
                byte type = troops[0][selectedUnit].type;
                window = new Menu(midlet);
                window.setInfo(2, panelX, frameY - 10, panelWidth, panelHeight + 20, (byte) 0,
                        GameTexts.unitNames[type]);
                window.select(2, new StringBuffer().append(GameTexts.gameMessages[12]).append(attackValues[type])
                        .append(" \n ").append(GameTexts.gameMessages[13]).append(defenseValues[type]).append(" \n ")
                        .append(GameTexts.gameMessages[4]).append(speedValues[type]).append(" \n ").append(GameTexts.gameMessages[10])
                        .append(groupMovePoints((byte) 0, selectedUnit)).append(" \n ").append(GameTexts.gameMessages[11])
                        .append(troops[0][selectedUnit].experience).append(" \n ").append(GameTexts.gameMessages[8])
                        .append(upkeepCosts[type]).append(" \n ").append(GameTexts.gameMessages[9])
                        .append(GameTexts.unitBonuses[abilityIndex[type]]).append(" ").toString(), 32, (byte) 5);
                window.addItem(2, GameTexts.buttonLabels[0], 24, window.winHeight - 22, 0);
                window.addItem(2, GameTexts.buttonLabels[16], window.winWidth - 55, window.winHeight - 22, 1);
                window.context = 1;
                currentWindow = 2;
                actionPhase = 3;
                dirty = false;
            } else if (!moveTask.moving) {
                currentWindow = -1;
                menuBarIndex = 0;
                commandCode = 1;
                menuBarShown = true;
                actionPhase = 4;
            }
        }
        if (action == 3 && (selectedUnit != -1 && troops[0][selectedUnit] != null)) {
            centerView(troops[0][selectedUnit].column, troops[0][selectedUnit].row);
            cursorX = (byte) (troops[0][selectedUnit].column - originX);
            cursorY = (byte) (troops[0][selectedUnit].row - originY);
        }
    }

    private void closeWindow(int windowId) {
        switch (windowId) {
            case 50:
                menuBarShown = false;
                dirty = true;
                stopSound();
                break;
            case 110:
                {
                    byte index = this.focusIndex;
                    byte start = index;
                    int wrapped = 0;
                    // Skips empty slots from focusIndex, wrapping to 0. wrapped stops the scan
                    // after one full round, so an all-empty list cannot loop forever.
                    while (troops[0][index] == null && wrapped == 0) {
                        if (index < pieceCounts[0] - 1) {
                            index++;
                        } else {
                            index = 0;
                        }
                        if (index == start) {
                            wrapped = 1;
                        }
                    }
                    if (troops[0][index] != null) {
                        if (troops[0][index].leaderIndex < 0) {
                            selectedUnit = index;
                        } else {
                            index = troops[0][index].leaderIndex;
                            selectedUnit = index;
                        }
                        cursorX = (byte) (troops[0][index].column - originX);
                        cursorY = (byte) (troops[0][index].row - originY);
                    }
                    clampCursor();
                    routePending = false;
                    break;
                }
            case 200:
                dirty = true;
                break;
            default:
                break;
        }
        // Every window close ends here: dialog dropped, overlays hidden, input and soft keys
        // reset.
        window = null;
        showTargets = false;
        showRange = false;
        currentWindow = -1;
        actionPhase = 1;
        dirty = true;
        // The flag is cleared before stopping, so one request stops the music at most once.
        if (windowId == 90 && autoBattle.inProgress && battleReady) {
            battleReady = false;
            autoBattle.wakeUp();
        }
    }

    void setCastleOwner(byte castle, byte owner) {
        castles[castle].ownerSide = owner;
        if (owner == 0) {
            markCastleRange(castle, (byte) 0);
        }
        // Any castle linked to this one loses the link once its owner changes.
        for (byte i = 0; i < castleCount; i++) {
            if (castles[i].rallyTarget == castle) {
                castles[i].rallyTarget = -1;
            }
        }
    }

    private void fixCursorEdge(byte edgeShift) {
        // On staggered rows the cell at viewCols - 1 + edgeShift exists only when the row's parity
        // matches originY's; otherwise the cursor steps back one.
        if (cursorY % 2 == 0 && cursorX == viewCols - 1 + edgeShift && originY % 2 == 1) {
            cursorX--;
        }
        if (cursorY % 2 == 1 && cursorX == viewCols - 1 + edgeShift && originY % 2 == 0) {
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
        if (originY % 2 == 0 && cursorY % 2 == 0 || originY % 2 == 1 && cursorY % 2 == 1) {
            columns = viewCols;
        } else {
            columns = viewCols - 1;
        }
        // With viewCols 10 and originY 0, cursorY 1 allows cursorX 0 to 8 and cursorY 2 allows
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
                blinkX = boardX + 4;
                blinkY = panelY + unitRowOffsetY;
            } else {
                blinkX = boardX + barAreaWidth / 2 - 21;
                blinkY = panelY + unitRowOffsetY;
            }
        } else if (button > 2) {
            blinkX = boardX + barAreaWidth - 21;
            blinkY = panelY + unitRowOffsetY;
        } else {
            blinkX = boardX + barAreaWidth / 2 + 4;
            blinkY = panelY + unitRowOffsetY;
        }
        repaint();
        blinkY += button % 3 * 21;
        blinkOn = true;
        refreshCanvas();
        // Blocks the calling thread for about a second, half shown and half hidden.
        pause(500);
        blinkOn = false;
        refreshCanvas();
        pause(500);
    }

    public void removePiece(byte side, byte index) {
        if (troops[side][index] != null) {
            // The tile is cleared only when this is the side's last piece on it.
            if (countPieces(side, troops[side][index].column, troops[side][index].row) == 1) {
                clearVisibility(troops[side][index].column, troops[side][index].row, side);
            }
            if (troops[side][index].leaderIndex != -1) {
                if (troops[side][index].leaderIndex == -2) {
                    // A target of -2 marks a leader whose targets array lists up to five member
                    // indexes, and a target of 0 or more is the index of that piece's leader.
                    // Removing a leader frees every listed member. Removing a member clears its
                    // slot in the leader's list.
                    for (byte i = 0; i < 5; i++) {
                        if (troops[side][index].memberIndexes[i] >= 0 && troops[side][troops[side][index].memberIndexes[i]] != null) {
                            troops[side][troops[side][index].memberIndexes[i]].leaderIndex = -1;
                        }
                    }
                } else if (troops[side][troops[side][index].leaderIndex] != null) {
                    for (byte i = 0; i < 5; i++) {
                        if (troops[side][troops[side][index].leaderIndex].memberIndexes[i] == index) {
                            troops[side][troops[side][index].leaderIndex].memberIndexes[i] = -1;
                        }
                    }
                }
            }
        }
        if (selectedUnit == index) {
            selectedUnit = -1;
        }
        troops[side][index] = null;
    }

    private void drawButton(int windowId, int button, boolean highlighted) {
        int x = window.winX;
        int y = window.winY;
        // Width is the label's text width plus padding on both sides: 30 pixels of text with
        // paddingX 4 gives 38. The box is drawn two pixels taller than height.
        int width = font.charsWidth(window.labels[button].toCharArray(), 0, window.labels[button].length())
                + window.paddingX * 2;
        int height = 16 + window.paddingY * 2;
        graphics.setFont(font);
        if (highlighted) {
            graphics.setColor(12632256);
        } else {
            graphics.setColor(8421504);
        }
        graphics.fillRect(x + window.xs[button], y + window.ys[button], width, height + 2);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x + window.xs[button], y + window.ys[button], width, height + 2);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawString(window.labels[button], x + window.paddingX + window.xs[button] + 1,
                y + window.paddingY + window.ys[button], 20);
    }

    public void drawMenuBar() {
        graphics.setFont(smallFont);
        drawFramedBox(0, 0, screenWidth - 1, lineHeight + 2);
        highlightMenuTitle(menuBarIndex, true);
        graphics.setColor(0);
        int left = 10;
        // Titles run left to right, each advancing 10 plus its text width: with widths 30 and 40
        // they start at x 13, 53 and 103.
        for (int i = 0; i < 3; i++) {
            graphics.drawString(GameTexts.commandMenus[i][0], left + 3, 3, 20);
            left += 10 + textWidth[i];
        }
        drawMenuList(menuBarIndex);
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
        graphics.setColor(15196358);
        graphics.fillRect(left + 5, lineHeight, 20 + menuWidths[menu], lineHeight * itemCounts[menu]);
        graphics.setColor(0);
        graphics.drawRect(left + 5, lineHeight, 20 + menuWidths[menu], lineHeight * itemCounts[menu]);
        highlightMenuItem(menuBarIndex, commandCode, true);
        graphics.setColor(0);
        // Entry 0 of each commandMenus row is the title, so items start at index 1. Items are
        // 1-based, matching item * lineHeight in highlightMenuItem.
        for (int i = 0; i < itemCounts[menu]; i++) {
            graphics.drawString(GameTexts.commandMenus[menu][i + 1], left + 10 + 4, (i + 1) * lineHeight + 3, 20);
        }
    }

    private void drawScrollArrows(int windowId) {
        // visibleLines of -1 marks a dialog without scrolling text. The down arrow shows while
        // lines remain below, and the up arrow while firstLine > 0.
        if (window.visibleLines != -1) {
            if (window.firstLine + window.visibleLines < window.lineCount) {
                drawArrowMarker((byte) 1, window.winX + window.winWidth / 2 - 5,
                        window.winY + window.visibleLines * 16 + window.textTop + 2);
            }
            if (window.firstLine > 0) {
                drawArrowMarker((byte) 0, window.winX + window.winWidth / 2 - 5, window.winY + window.textTop - 8 + 2 - 4);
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
            graphics.setColor(13871522);
        } else {
            graphics.setColor(15196358);
        }
        graphics.fillRect(left + 5 + 1, item * lineHeight + 1, 20 + menuWidths[menu] - 1, lineHeight - 1);
    }

    private void highlightMenuTitle(int menu, boolean highlighted) {
        int left = 0;
        for (int i = 0; i < menu; i++) {
            left += 10 + textWidth[i];
        }
        if (highlighted) {
            graphics.setColor(13871522);
        } else {
            graphics.setColor(15196358);
        }
        graphics.fillRect(left + 5 + 2, 1, textWidth[menu] + 10 + 1, lineHeight);
    }

    private void drawDialogText(int windowId) {
        if (!window.boldText) {
            graphics.setFont(smallFont);
        } else {
            graphics.setFont(font);
        }
        graphics.setColor(0);
        // Expects firstLine + visibleLines not to exceed the number of lines. Lines are 16 pixels
        // apart, and align 1 centres on the screen, not on the dialog, using anchor 17 (TOP |
        // HCENTER).
        for (int line = window.firstLine; line < window.firstLine + window.visibleLines; line++) {
            int top = window.winY + window.textTop + (line - window.firstLine) * 16;
            if (window.textAlign == 1) {
                graphics.drawString(window.wrappedLines[line], screenWidth / 2, top, 17);
            } else {
                graphics.drawString(window.wrappedLines[line], window.winX + 5, top, 20);
            }
        }
    }

    private void drawWindow(int windowId) {
        System.out.println(new StringBuffer().append("tmpWinId=").append(windowId).toString());
        switch (windowId) {
            case 50:
                drawMainMenu();
                break;
            case 80:
                drawStackInfo();
                break;
            case 90:
                drawBattleWindow();
                break;
            case 100:
                drawCastleFrame();
                drawCastleTabs();
                switch (actionMode) {
                    case 0:
                        drawDetailPanel();
                        break;
                    case 1:
                        drawBuildTab();
                        break;
                    case 2:
                        drawResearchTab();
                        break;
                    case 3:
                        drawUpgradeTab();
                        break;
                    case 4:
                        drawRallyTab();
                        break;
                    case 5:
                        drawExitTab();
                        break;
                    default:
                        break;
                }
                break;
            case 101:
                drawReplaceSlotPanel();
                break;
            case 102:
                {
                    byte castle = nextCity();
                    if (castle != -1) {
                        // Tile coordinates become pixels at 16 per column and 12 per row, relative
                        // to the scroll position.
                        centerView((byte) (castles[castle].leftCol + 1), (byte) (castles[castle].topRow + 1));
                        graphics.setColor(16777215);
                        graphics.drawRect((castles[castle].leftCol - originX) * 16, (castles[castle].topRow - originY) * 12, 64, 43);
                        graphics.setColor(65280);
                        graphics.drawRect((castles[castle].leftCol - originX) * 16 + 1, (castles[castle].topRow - originY) * 12 + 1,
                                62, 41);
                    }
                    drawCastleList();
                    drawActionBar();
                    repaint();
                    break;
                }
            case 110:
                drawArmyWindow();
                break;
            case 130:
                drawStats();
                break;
            case 200:
                drawMapWindow();
                break;
            default:
                break;
        }
        // Ids below 15 are plain dialogs drawn over whatever the case above painted. Ids below 8
        // other than 5 get a frame and buttons; the rest get the background image.
        if (windowId < 15) {
            int x = window.winX;
            int y = window.winY;
            int width = window.winWidth;
            int height = window.winHeight;
            if (windowId < 8 && windowId != 5) {
                drawFramedBox(x, y, width, height);
                if (window.titleText != "") {
                    graphics.setFont(font);
                    graphics.drawString(window.titleText, screenWidth / 2, y + 2, 17);
                    graphics.drawLine(x, y + 16 + 4, x + width, y + 16 + 4);
                }
                if (window.lastButton != -1) {
                    for (int i = 0; i <= window.lastButton; i++) {
                        if (window.selectedButton != i) {
                            drawButton(windowId, i, false);
                        } else {
                            drawButton(windowId, i, true);
                        }
                    }
                }
            } else {
                graphics.drawImage(imgBackground, 0, 0, 20);
                if (window.titleText != "") {
                    graphics.setFont(font);
                    graphics.setColor(0);
                    graphics.drawString(window.titleText, screenWidth / 2, y + 9, 17);
                }
            }
            drawScrollArrows(windowId);
            if (window.visibleLines != -1) {
                drawDialogText(windowId);
            }
            graphics.setColor(16711680);
            if (windowId != 3 && currentWindow != 8 && currentWindow != 5 && currentWindow != 0 && currentWindow != 6
                    && currentWindow != 2 && currentWindow != 9 && currentWindow != 10 && currentWindow != 11
                    && currentWindow != 12) {
                // Small triangle marking the left soft key.
                graphics.setColor(255);
                // Each row is two pixels narrower and one lower, seven rows in all.
                for (int i = 0; i < 7; i++) {
                    graphics.fillRect(2 + i, 191 + i, 13 - 2 * i, 1);
                }
                return;
            }
        }
    }

    public void exit() {
        repaintTimer.finished = true;
        // If the loop thread has already ended, the MIDlet is destroyed at once; otherwise only
        // the stop request is left set.
        if (!repaintThread.isAlive()) {
            midlet.notifyDestroyed();
        } else {
            repaintTimer.finished = true;
        }
    }

    public byte countPieces(byte side, byte column, byte row) {
        byte count = 0;
        for (byte i = 0; i < pieceCounts[side]; i++) {
            if (troops[side][i] != null && (troops[side][i].column == column && troops[side][i].row == row)) {
                count++;
            }
        }
        return count;
    }

    boolean canFly(byte side, byte index) {
        boolean airborne = false;
        // Only pieces of class 6 (by abilityIndex) can be airborne. An ungrouped one always is, and a
        // grouped one only when its leader and every listed member are class 6. Every listed
        // member slot must be non-null.
        if (abilityIndex[troops[side][index].type] == 6) {
            if (troops[side][index].leaderIndex == -1) {
                airborne = true;
            } else {
                airborne = true;
                byte anchor;
                if (troops[side][index].leaderIndex == -2) {
                    anchor = index;
                } else {
                    anchor = troops[side][index].leaderIndex;
                }
                if (abilityIndex[troops[side][anchor].type] != 6) {
                    airborne = false;
                }
                if (airborne) {
                    for (byte i = 0; i < 5; i++) {
                        if (troops[side][anchor].memberIndexes[i] != -1
                                && abilityIndex[troops[side][troops[side][anchor].memberIndexes[i]].type] != 6) {
                            return false;
                        }
                    }
                    return airborne;
                }
            }
        }
        return airborne;
    }

    public void revealOwnAreas() {
        // Marks radius 4 around every own piece, then draws the troop range for each unit whose
        // column is 0.
        for (byte i = 0; i < pieceCounts[0]; i++) {
            if (troops[0][i] != null) {
                markRadius((byte) 0, troops[0][i].column, troops[0][i].row, (byte) 4);
            }
        }
        for (byte i = 0; i < castleCount; i++) {
            if (castles[i].ownerSide == 0) {
                markCastleRange(i, (byte) 0);
            }
        }
    }

   public void generateMap() {
      if (this.mapSize < 2) {
         this.gridSize = (byte)(31 + 10 * this.mapSize);
         this.gridHeight = (byte)(31 + 10 * this.mapSize);
      } else {
         this.gridSize = (byte)(31 + 10 * this.mapSize);
         this.gridHeight = (byte)(31 + 10 * (this.mapSize - 1));
      }

      this.mapGrid = new byte[this.gridSize][this.gridHeight];
      this.visibilityMap = new byte[this.gridSize][this.gridHeight];
      Random rand = new Random();

      for(byte i = 0; i < 2; ++i) {
         byte j;
         byte l;
         byte k;
         if (i == 1) {
            // one city in every 10x10 block of the map
            this.castleCount = (byte)(this.gridSize / 10 * (this.gridHeight / 10));
            this.castles = new Piece[this.castleCount];
            j = 0;

            for(k = 0; k < this.gridHeight / 10; ++k) {
               for(byte p = 0; p < this.gridSize / 10; ++p) {
                  // (rand.nextInt() >>> 1) clears the sign bit so the remainder is never negative.
                  // The city's row lands 2 to 7 tiles into its block, e.g. block column p = 1
                  // gives 12 to 17.
                  l = (byte)((rand.nextInt() >>> 1) % 6 + 2 + p * 10);
                  byte cityRow = (byte)((rand.nextInt() >>> 1) % 6 + 2 + k * 10);
                  if (cityRow > this.gridHeight - 3) {
                     cityRow = (byte)(this.gridHeight - 3);
                  }

                  if (l > this.gridSize - 4) {
                     cityRow = (byte)(this.gridSize - 4);
                  }

                  this.createCastle((byte)(k * (this.gridSize / 10) + p), (byte)2, l, cityRow, (byte)((rand.nextInt() >>> 1) % 2));
                  if ((rand.nextInt() >>> 1) % 2 == 0) {
                     this.paintRadius((byte)0, (byte)(l + 1), (byte)(cityRow + 2), (byte)2);
                  } else {
                     this.paintRadius((byte)2, (byte)(l + 1), (byte)(cityRow + 2), (byte)2);
                  }

                  for(byte s = 0; s < 3; ++s) {
                     this.setVisibility(l + s, cityRow, 3);
                     this.setVisibility(l + s, cityRow + 2, 3);
                  }

                  // Odd and even columns are offset by half a tile, so the four-tile middle row of
                  // the city starts one tile earlier on even columns.
                  byte shift = (byte)(cityRow % 2 == 0 ? -1 : 0);

                  for(byte dx = shift; dx < 4 + shift; ++dx) {
                     this.setVisibility(l + dx, cityRow + 1, 3);
                  }

                  this.clearVisibility(l + 1, cityRow + 2, 3);
                  // Terrain 3 marks the city's gate tile. findCityAt and the road search below
                  // both use this tile at (leftCol + 1, topRow + 2).
                  this.mapGrid[l + 1][cityRow + 2] = 3;
               }
            }
         }

         // Stroke count is random in 0..4+difficulty plus (difficulty + 2) * 4. The first four
         // groups of difficulty + 2 strokes each start in a fixed quadrant (top-left, top-right,
         // bottom-left, bottom-right), and any extra stroke starts anywhere.
         for(j = 0; (byte)j < (rand.nextInt() >>> 1) % (5 + this.mapSize) + (this.mapSize + 2) * 4; ++j) {
            do {
               if ((byte)j < this.mapSize + 2) {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize / 2));
                  k = (byte)((rand.nextInt() >>> 1) % (this.gridHeight / 2));
               } else if ((byte)j < (this.mapSize + 2) * 2) {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize / 2) + this.gridSize / 2);
                  k = (byte)((rand.nextInt() >>> 1) % (this.gridHeight / 2));
               } else if ((byte)j < (this.mapSize + 2) * 3) {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize / 2));
                  k = (byte)((rand.nextInt() >>> 1) % (this.gridHeight / 2) + this.gridHeight / 2);
               } else if ((byte)j < (this.mapSize + 2) * 4) {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize / 2) + this.gridSize / 2);
                  k = (byte)((rand.nextInt() >>> 1) % (this.gridHeight / 2) + this.gridHeight / 2);
               } else {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize - 10) + 1);
                  k = (byte)((rand.nextInt() >>> 1) % (this.gridHeight - 10) + 1);
               }
            } while (this.mapGrid[l][k] != 0);

            // Each stroke step moves one tile along the second index and drifts -2..+1 tiles along
            // the first.
            for(byte p = 0; p < (rand.nextInt() >>> 1) % (8 + this.mapSize) + (5 + this.mapSize); ++p) {
               // Pass 0 paints terrain 1 before any city exists. Pass 1 paints terrain 2 after the
               // cities are placed.
               if (i == 0) {
                  this.paintRadius((byte)1, l, k, (byte)1);
               } else {
                  this.paintRadius((byte)2, l, k, (byte)1);
               }

               ++k;
               int drift = (rand.nextInt() >>> 1) % 4;
               l = (byte)(l + (-2 + drift));
            }
         }
      }

      // connect every city to a random neighbouring block
      for(byte fromCastle = 0; fromCastle < this.castleCount; ++fromCastle) {
         // The gate is set to 3 again because pass-1 strokes ran after the cities were placed and
         // may have painted over it.
         this.mapGrid[this.castles[fromCastle].leftCol + 1][this.castles[fromCastle].topRow + 2] = 3;
         boolean foundDir = false;
         byte toCastle = -1;

         // Blocks are numbered row by row with gridSize / 10 blocks per row. Directions 0..7 go
         // clockwise from straight up, and the loop redraws until the chosen neighbour passes its
         // edge test.
         while(!foundDir) {
            byte dir = (byte)((rand.nextInt() >>> 1) % 8);
            if (dir == 0 && fromCastle > this.gridSize / 10 - 1) {
               toCastle = (byte)(fromCastle - this.gridSize / 10);
               foundDir = true;
            } else if (dir == 1 && fromCastle > this.gridSize / 10 - 1 && (fromCastle + 1) % (this.gridSize / 10) != 0) {
               toCastle = (byte)(fromCastle - this.gridSize / 10 + 1);
               foundDir = true;
            } else if (dir == 2 && (fromCastle + 1) % (this.gridSize / 10) != 0) {
               toCastle = (byte)(fromCastle + 1);
               foundDir = true;
            } else if (dir == 3 && (fromCastle + 1) % (this.gridSize / 10) != 0 && fromCastle < this.gridSize / 10 * (this.gridHeight / 10) - this.gridSize / 10) {
               toCastle = (byte)(fromCastle + this.gridSize / 10 + 1);
               foundDir = true;
            } else if (dir == 4 && fromCastle < this.gridSize / 10 * (this.gridHeight / 10) - this.gridSize / 10) {
               toCastle = (byte)(fromCastle + this.gridSize / 10);
               foundDir = true;
            } else if (dir == 5 && fromCastle < this.gridSize / 10 * (this.gridHeight / 10) - this.gridSize / 10 && fromCastle % (this.gridSize / 10) != 0) {
               toCastle = (byte)(fromCastle + this.gridSize / 10 - 1);
               foundDir = true;
            } else if (dir == 6 && fromCastle % (this.gridSize / 10) != 0) {
               toCastle = (byte)(fromCastle - 1);
               foundDir = true;
            } else if (dir == 7 && fromCastle % (this.gridSize / 10) != 0 && this.gridSize / 10 - 1 < fromCastle) {
               toCastle = (byte)(fromCastle - this.gridSize / 10 - 1);
               foundDir = true;
            }
         }

         this.buildRoad((byte)(this.castles[fromCastle].leftCol + 1), (byte)(this.castles[fromCastle].topRow + 2), (byte)(this.castles[toCastle].leftCol + 1), (byte)(this.castles[toCastle].topRow + 2));
      }

      this.mapGrid[0][0] = 1;
      this.castles[0].ownerSide = 0;
      // Player 1 starts with the last city. For a 31x31 map, 3 * 31 / 10 - 1 = 8, which is
      // castleCount - 1. Evaluation runs left to right, so this is not literally (gridSize / 10) *
      // (gridHeight / 10) - 1.
      this.castles[this.gridSize / 10 * this.gridHeight / 10 - 1].ownerSide = 1;
      this.boardWidth = this.gridSize;
      this.mapHeight = this.gridHeight;
      // The generator is only needed here, so it is dropped and collected to free heap.
      rand = null;
      System.gc();
   }

   public byte nextCity() {
      byte start = this.castleListStart;
      byte c = (byte)(this.castleListStart + 1);
      if (c >= this.castleCount) {
         c = 0;
      }

      // Walks forward from the current city, wrapping at castleCount, and skips cities not owned by
      // currentPlayer as well as activeCastle. It returns -1 once a full lap finds none, including
      // the starting city itself.
      while(this.castles[c].ownerSide != this.currentPlayer || c == this.activeCastle) {
         if (start == c) {
            break;
         }

         ++c;
         if (c >= this.castleCount) {
            c = 0;
         }
      }

      if (c != start) {
         return c;
      } else if (this.castles[c].ownerSide == this.currentPlayer && c != this.activeCastle) {
         return c;
      } else {
         return -1;
      }
   }

   byte getUnitTier(byte side, byte index) {
      // experience 0..1 gives tier 0, 2..3 gives tier 1, and 4 or more gives tier 2.
      if (this.troops[side][index].experience >= 2 && this.troops[side][index].experience < 4) {
         return 1;
      } else {
         return (byte)(this.troops[side][index].experience >= 4 ? 2 : 0);
      }
   }

   public int totalIncome(byte player) {
      int s = 0;

      for(byte c = 0; c < this.castleCount; ++c) {
         if (this.castles[c].ownerSide == player) {
            s += levelIncomes[this.castles[c].castleLevel];
         }
      }

      return s;
   }

   short distanceCost(byte x1, byte y1, byte x2, byte y2) {
      // Passes the squared Euclidean distance through integerSqrt, so (0,0) to (3,4) gives
      // integerSqrt(25).
      return (short)this.integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
   }

   byte tileCost(byte xPos, byte yPos, byte player, byte index) {
      // Terrain 4 costs depend on the unit's type. Every other terrain uses its fixed entry in
      // costs.
      return this.mapGrid[xPos][yPos] == 4 ? speedValues[this.troops[player][index].type] : terrainCosts[this.mapGrid[xPos][yPos]];
   }

   short computeMoveCost(int currPos, byte player, byte index) {
      short cost = 32000;
      boolean airborne = false;
      // A airborne unit is charged 1 regardless of terrain.
      if (this.canFly(player, index)) {
         airborne = true;
         cost = 1;
      }

      if (!airborne) {
         // unpack the tile position into column x and row y
         short y = (short)(currPos * 10 / (this.boardWidth * 10 - 5));
         short x = (short)(currPos - (y * this.boardWidth - y / 2));
         if (this.mapGrid[x][y] == 4) {
            cost = (short)speedValues[this.troops[player][index].type];
         } else {
            cost = (short)terrainCosts[this.mapGrid[x][y]];
         }

         // A negative table cost is clamped to 0.
         if (cost < 0) {
            cost = 0;
         }
      }

      return cost;
   }

   public int totalUpkeep(byte player) {
      int upkeep = 0;

      // Slots of removed units are null and must be skipped.
      for(byte j = 0; j < this.pieceCounts[player]; ++j) {
         if (this.troops[player][j] != null) {
            upkeep += upkeepCosts[this.troops[player][j].type];
         }
      }

      return upkeep;
   }

   /**
    * target -1 means a lone unit, -2 means a group leader whose members are in targets, and any
    * other value is the leader's index. The result is the lowest health in the group, starting
    * from a cap of 100 and floored at 0.
    */
   short groupMovePoints(byte player, byte index) {
      short minPoints = 100;
      if (this.troops[player][index].leaderIndex != -1) {
         if (this.troops[player][index].leaderIndex == -2) {
            if (this.troops[player][index].movePoints < minPoints) {
               minPoints = (short)this.troops[player][index].movePoints;
            }

            for(byte b = 0; b < 5; ++b) {
               byte next = this.troops[player][index].memberIndexes[b];
               if (next >= 0 && this.troops[player][next] != null && this.troops[player][next].movePoints < minPoints) {
                  minPoints = (short)this.troops[player][next].movePoints;
               }
            }
         } else {
            byte leader = this.troops[player][index].leaderIndex;
            if (this.troops[player][leader].movePoints < minPoints) {
               minPoints = (short)this.troops[player][leader].movePoints;
            }

            for(byte b = 0; b < 5; ++b) {
               byte next = this.troops[player][leader].memberIndexes[b];
               if (next >= 0 && this.troops[player][next] != null && this.troops[player][next].movePoints < minPoints) {
                  minPoints = (short)this.troops[player][next].movePoints;
               }
            }
         }
      } else {
         minPoints = (short)this.troops[player][index].movePoints;
      }

      if (minPoints < 0) {
         minPoints = 0;
      }

      return minPoints;
   }

   public byte findBestUnit(byte player, byte column, byte row) {
      byte best = -1;
      int bestWeight = 0;
      boolean stop = false;
      int loopCount = 0;

      for(byte b = 0; b < this.pieceCounts[player] && !stop; ++b) {
         if (this.troops[player][b] != null && this.troops[player][b].column == column && this.troops[player][b].row == row) {
            if (researchCosts[this.troops[player][b].type] > bestWeight) {
               bestWeight = researchCosts[this.troops[player][b].type];
               best = b;
            }

            // A group leader on the tile ends the search and is always returned.
            if (this.troops[player][b].leaderIndex == -2) {
               stop = true;
               best = b;
               loopCount = 40;
            }
         }
      }

      return best;
   }

   /**
    * Requires at least one of the player's units on the tile and at most 6, since group holds the
    * leader plus the five targets slots.
    */
   public byte linkUnitGroup(byte column, byte row, byte player) {
      byte[] group = new byte[6];

      for(byte k = 0; k < 6; ++k) {
         group[k] = -1;
      }

      byte count = 0;

      for(byte b = 0; b < this.pieceCounts[player]; ++b) {
         if (this.troops[player][b] != null && this.troops[player][b].column == column && this.troops[player][b].row == row) {
            group[count] = b;
            ++count;
         }
      }

      // the strongest unit of the group becomes its leader
      for(byte k = 0; k < count; ++k) {
         if (this.troops[player][group[k]].type > this.troops[player][group[0]].type) {
            byte tmp = group[0];
            group[0] = group[k];
            group[k] = tmp;
         }
      }

      for(byte k = 0; k < 5; ++k) {
         this.troops[player][group[0]].memberIndexes[k] = -1;
      }

      this.troops[player][group[0]].leaderIndex = -2;

      for(byte k = 1; k < count; ++k) {
         this.troops[player][group[k]].leaderIndex = group[0];
         this.troops[player][group[0]].memberIndexes[k - 1] = group[k];
      }

      return group[0];
   }

   protected void hideNotify() {
      if (this.isGameStarted) {
         this.saveGame();
      }

      // Saving happens only while a game is running, but the pause flag is set on every hide.
      GameMidlet.paused = true;
   }

   public void refreshScreen() {
      loadBarWidth += 8;
      repaint();
      // Blocks until the repaint has been drawn, so the following gc runs after painting.
      serviceRepaints();
      System.gc();
   }

   private void markCastleTiles() {
      for(byte b = 0; b < this.castleCount; ++b) {
         for(byte i = 0; i < 3; ++i) {
            this.setVisibility(this.castles[b].leftCol + i, this.castles[b].topRow, 3);
            this.setVisibility(this.castles[b].leftCol + i, this.castles[b].topRow + 2, 3);
         }

         int k = 0;
         if (this.castles[b].topRow % 2 == 0) {
            k = -1;
         }

         for(byte i = 0; i < 4; ++i) {
            this.setVisibility(this.castles[b].leftCol + i + k, this.castles[b].topRow + 1, 3);
         }

         this.clearVisibility(this.castles[b].leftCol + 1, this.castles[b].topRow + 2, 3);
         if (this.castles[b].ownerSide == 0) {
            this.centerView(this.castles[b].leftCol, this.castles[b].topRow);
         }
      }

   }

   public void loadLevel(byte levelIndex) {
      try {
         // Levels are read from "/<index>.lev". Any failure, including a missing resource, is
         // swallowed and leaves the level state as loadLevel left it.
         InputStream is = this.getClass().getResourceAsStream("/" + levelIndex + ".lev");
         this.loadLevel(new DataInputStream(is));
         is.close();
      } catch (Exception ignored) {
      }

   }

   public void measureMenuBar() {
      this.lineHeight = 22;
      this.textWidth[0] = this.smallFont.charsWidth(GameTexts.commandMenus[0][0].toCharArray(), 0, GameTexts.commandMenus[0][0].length());
      this.textWidth[1] = this.smallFont.charsWidth(GameTexts.commandMenus[1][0].toCharArray(), 0, GameTexts.commandMenus[1][0].length());
      this.textWidth[2] = this.smallFont.charsWidth(GameTexts.commandMenus[2][0].toCharArray(), 0, GameTexts.commandMenus[2][0].length());

      // totalWidth is added to, not reset, so a second call adds to the earlier total.
      for(int j = 0; j < 3; ++j) {
         this.totalWidth += this.textWidth[j];
      }

      this.totalWidth += 33;

      for(int j = 0; j < 3; ++j) {
         // Entry 0 of each menu is its heading. Items run from 1 to itemCounts[j].
         for(int i = 1; i <= itemCounts[j]; ++i) {
            if (this.smallFont.charsWidth(GameTexts.commandMenus[j][i].toCharArray(), 0, GameTexts.commandMenus[j][i].length()) > this.menuWidths[j]) {
               this.menuWidths[j] = this.smallFont.charsWidth(GameTexts.commandMenus[j][i].toCharArray(), 0, GameTexts.commandMenus[j][i].length());
            }
         }
      }

      this.refreshScreen();
   }

   public void readSettings() {
      try {
         this.recordStore = RecordStore.openRecordStore("goldenWarStore", true);
         if (this.recordStore.getNumRecords() == 0) {
            // first run: store the default settings record
            byte[] b = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
               dos.writeByte(this.gameDifficulty);
               dos.writeBoolean(this.soundOn);
               dos.writeByte(0);
               dos.writeInt(0);
               dos.writeBoolean(false);
            } catch (Exception ignored) {
            }

            b = baos.toByteArray();
            this.recordStore.addRecord(b, 0, b.length);
         } else {
            try {
               // The first record added to a store gets id 1. A read failure stops partway and
               // keeps the current values of the fields not yet read.
               byte[] data = this.recordStore.getRecord(1);
               ByteArrayInputStream bais = new ByteArrayInputStream(data);
               DataInputStream dis = new DataInputStream(bais);
               this.gameDifficulty = dis.readByte();
               this.soundOn = dis.readBoolean();
               this.maxUnlockedLevel = dis.readByte();
               this.highScore = dis.readInt();
               this.hasSavedGame = dis.readBoolean();
            } catch (Exception ignored) {
            }
         }

         this.recordStore.closeRecordStore();
      } catch (Exception ignored) {
      }

      // Runs even when the store cannot be opened, so the game starts with its in-memory settings.
      this.resetMenuCursor();
      this.refreshScreen();
   }

   public void computeLayout() {
      // The overview draws 4 px per tile and shows at most 37 columns and 36 rows, centred on
      // screen.
      if (this.boardWidth < 37) {
         this.visibleCols = this.boardWidth;
      } else {
         this.visibleCols = 37;
      }

      if (this.mapHeight < 36) {
         this.visibleRows = this.mapHeight;
      } else {
         this.visibleRows = 36;
      }

      this.boardOffsetX = (this.screenWidth - 4 * this.visibleCols) / 2;
      this.boardOffsetY = (this.screenHeight - 4 * this.visibleRows) / 2;
      this.boardWidthPx = 4 * this.visibleCols;
      this.boardHeightPx = 4 * this.visibleRows;
      this.colOffset = 0;
      this.rowOffset = 0;
      // The viewport bar is scaled to the share of the board it covers. With boardWidth 51: 37 *
      // 148 / 51 = 107 px.
      this.barWidth = this.visibleCols * this.boardWidthPx / this.boardWidth;
      this.barHeight = this.visibleRows * this.boardHeightPx / this.mapHeight;
      // For a 31-wide board this gives 2, and it never drops below 1.
      this.maxStep = (byte)(this.boardWidth / 10 - 1);
      if (this.maxStep < 1) {
         this.maxStep = 1;
      }

      this.baseX = 0;
      this.baseY = 0;
      byte screenCols = (byte)this.viewCols;
      byte screenRows = (byte)this.viewRows;
      this.overlayWidth = screenCols;
      this.overlayHeight = screenRows;
   }

   public byte findLosingSide() {
      byte loser = -1;
      boolean gameFinished = false;
      if (this.halfTurn != 9999) {
         int score1 = 0;
         int score2 = 0;

         for(byte j = 0; j < 2; ++j) {
            byte numCities = 0;
            boolean citiesDecided = true;
            boolean unitsGone = true;
            // Returns 0 when loser 0 holds no city and has no units, and 1 when loser 0 holds
            // every city and loser 1 has no units. Otherwise it returns -1. A halfTurn of 9999
            // forces 0.
            if (j == 0) {
               for(byte c = 0; c < this.castleCount; ++c) {
                  if (this.castles[c].ownerSide == j) {
                     ++numCities;
                  }
               }

               if (numCities > 0) {
                  citiesDecided = false;
               }
            } else {
               citiesDecided = false;

               for(byte c = 0; c < this.castleCount; ++c) {
                  if (this.castles[c].ownerSide == 0) {
                     ++numCities;
                  }
               }

               if (numCities == this.castleCount) {
                  citiesDecided = true;
               }
            }

            for(byte c = 0; c < this.pieceCounts[j]; ++c) {
               if (this.troops[j][c] != null) {
                  unitsGone = false;
                  break;
               }
            }

            if (citiesDecided && unitsGone) {
               loser = j;
               break;
            }
         }
      } else {
         loser = 0;
      }

      // These level-step checks run last and override the result above. Step 3 needs more than 13
      // cities.
      if (this.campaignMode && this.levelStep == 3 && this.castles[13].ownerSide == 0) {
         loser = 1;
      }

      if (this.campaignMode && this.levelStep == 4 && this.halfTurn > 100) {
         loser = 0;
      }

      return loser;
   }

   public byte findCityAt(byte side, byte index) {
      byte city = -1;

      for(byte j = 0; j < this.castleCount; ++j) {
         // A unit is at a city when it stands on that city's gate tile.
         if (this.castles[j].leftCol + 1 == this.troops[side][index].column && this.castles[j].topRow + 2 == this.troops[side][index].row) {
            city = j;
            break;
         }
      }

      return city;
   }

   boolean isVisible(int column, int row, int layer) {
      // layer must be 0..4, the range of bitMasks.
      return (this.visibilityMap[column][row] & bitMasks[layer]) != 0;
   }

    protected void keyPressed(int keyCode) {
        // map soft keys to the codes used below
        if (keyCode == -21 || keyCode == -6) {
            keyCode = 21;
        } else if (keyCode == -22 || keyCode == -7) {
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
            // There any key is passed to closeWindow(90).
            if (!this.autoBattle.inProgress) {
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
                            // full view (mapHeight - viewRows).
                            case 50: {
                                this.originY -= 3;
                                if (this.originY < 0) {
                                    this.originY = 0;
                                }
                                this.fixCursorEdge((byte) rowShift);
                                break;
                            }
                            case 56: {
                                this.originY += 3;
                                if (this.originY > this.mapHeight - this.viewRows) {
                                    this.originY = this.mapHeight - this.viewRows;
                                }
                                this.fixCursorEdge((byte) rowShift);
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
                                if (this.originX > this.boardWidth - this.viewCols) {
                                    this.originX = this.boardWidth - this.viewCols;
                                }
                                break;
                            }
                            case 48:
                            case 53: {
                                this.actionPhase = 1;
                                break;
                            }
                            case 21: {
                                this.menuBarIndex = 0;
                                this.commandCode = 1;
                                this.menuBarShown = true;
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
                        if (this.pendingWindow != -1) {
                            this.handleState(this.pendingWindow);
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
                                this.handleZeroKey(this.currentWindow);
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
                                this.switchMenu(1);
                                break;
                            }
                            case 52: {
                                this.switchMenu(0);
                                break;
                            }
                            case 56: {
                                this.changeMenuItem(1);
                                break;
                            }
                            case 50: {
                                this.changeMenuItem(0);
                                break;
                            }
                            case 53:
                            case 22: {
                                this.runMenuCommand();
                                break;
                            }
                            case 48:
                            case 21: {
                                this.menuBarShown = false;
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
                    // Cursor mode. checkCheat sees every key before navigation, and rowShift is
                    // worked out before the cursor moves.
                    case 1: {
                        this.checkCheat(keyCode);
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
                                    this.fixCursorEdge((byte) rowShift);
                                } else {
                                    if (this.originY > 3) {
                                        this.originY -= 3;
                                    } else {
                                        this.originY = 0;
                                    }
                                    this.fixCursorEdge((byte) rowShift);
                                }
                                this.updateCanMove();
                                break;
                            }
                            // On the last visible row the view scrolls by 3 only while at least 4
                            // rows of slack remain. Otherwise it snaps to the last full view. With
                            // mapHeight 30 and viewRows 10 the maximum origin is 20: originY 15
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
                                if (this.cursorY < this.viewRows - 1) {
                                    ++this.cursorY;
                                    this.fixCursorEdge((byte) rowShift);
                                } else {
                                    if (this.originY < this.mapHeight - this.viewRows - 3 - 1) {
                                        this.originY += 3;
                                    } else {
                                        this.originY = (byte) (this.mapHeight - this.viewRows);
                                    }
                                    this.fixCursorEdge((byte) rowShift);
                                }
                                this.updateCanMove();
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
                                this.updateCanMove();
                                break;
                            }
                            // The right edge allows one column fewer on odd absolute rows.
                            // Scrolling uses the same shifted limit before snapping to boardWidth
                            // - viewCols.
                            case 54: {
                                if (this.cursorX < this.viewCols - 1 + rowShift) {
                                    ++this.cursorX;
                                } else if (this.originX < this.boardWidth - 3 - this.viewCols - 1 + rowShift) {
                                    this.originX += 3;
                                } else {
                                    this.originX = (byte) (this.boardWidth - this.viewCols);
                                }
                                this.updateCanMove();
                                break;
                            }
                            // The third handleAction argument tells which key acted on the cell: 0
                            // for 5 or keyCode 8, 1 for 0, 2 for 22 and 3 for 21. The cell is
                            // given in board coordinates, origin plus cursor.
                            case 8:
                            case 53: {
                                this.handleAction((byte)(this.originX + this.cursorX), (byte)(this.originY + this.cursorY), (byte)0);
                                this.updateCanMove();
                                break;
                            }
                            case 21: {
                                this.handleAction((byte)(this.originX + this.cursorX), (byte)(this.originY + this.cursorY), (byte)3);
                                break;
                            }
                            case 22: {
                                this.handleAction((byte)(this.originX + this.cursorX), (byte)(this.originY + this.cursorY), (byte)2);
                                break;
                            }
                            case 48: {
                                this.handleAction((byte)(this.originX + this.cursorX), (byte)(this.originY + this.cursorY), (byte)1);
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
                                this.updateCanMove();
                                break;
                            }
                            case 51: {
                                if (this.originY % 2 == 0) {
                                    if (this.cursorY % 2 == 0 && this.cursorY > 0 && this.cursorX < this.viewCols - 1) {
                                        --this.cursorY;
                                    } else if (this.cursorY % 2 == 1 && this.cursorX < this.viewCols + rowShift) {
                                        ++this.cursorX;
                                        --this.cursorY;
                                        this.fixCursorEdge((byte) rowShift);
                                    }
                                } else if (this.cursorY % 2 == 1 && this.cursorY > 0 && this.cursorX < this.viewCols - 1) {
                                    --this.cursorY;
                                } else if (this.cursorY % 2 == 0 && this.cursorX < this.viewCols - 1 && this.cursorY > 0) {
                                    ++this.cursorX;
                                    --this.cursorY;
                                    this.fixCursorEdge((byte) rowShift);
                                }
                                this.updateCanMove();
                                break;
                            }
                            case 57: {
                                if (this.originY % 2 == 0) {
                                    if (this.cursorY % 2 == 0 && this.cursorX < this.viewCols - 1 && this.cursorY < this.viewRows - 1) {
                                        ++this.cursorY;
                                    } else if (this.cursorY < this.viewRows - 1 && this.cursorX < this.viewCols - 1) {
                                        ++this.cursorY;
                                        ++this.cursorX;
                                    }
                                } else if (this.cursorY % 2 == 1 && this.cursorX < this.viewCols - 1 && this.cursorY < this.viewRows - 1) {
                                    ++this.cursorY;
                                } else if (this.cursorY % 2 == 0 && this.cursorY < this.viewRows - 1 && this.cursorX < this.viewCols - 1) {
                                    ++this.cursorY;
                                    ++this.cursorX;
                                }
                                this.updateCanMove();
                                break;
                            }
                            case 55: {
                                if (this.originY % 2 == 0) {
                                    if (this.cursorY % 2 == 0 && this.cursorX > 0 && this.cursorY < this.viewRows - 1) {
                                        --this.cursorX;
                                        ++this.cursorY;
                                    } else if (this.cursorY % 2 == 1 && this.cursorY < this.viewRows - 1) {
                                        ++this.cursorY;
                                    }
                                } else if (this.cursorY % 2 == 1 && this.cursorX > 0 && this.cursorY < this.viewRows - 1) {
                                    --this.cursorX;
                                    ++this.cursorY;
                                } else if (this.cursorY % 2 == 0 && this.cursorY < this.viewRows - 1) {
                                    ++this.cursorY;
                                }
                                this.updateCanMove();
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
            } else if (this.autoBattle.inProgress && this.battleReady && this.currentWindow == 90) {
                this.closeWindow(90);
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
        if (keyCode == -21 || keyCode == -6) {
            keyCode = 21;
        } else if (keyCode == -22 || keyCode == -7) {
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
        if (keyCode == -21 || keyCode == -6) {
            keyCode = 21;
        } else if (keyCode == -22 || keyCode == -7) {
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
        this.moveTask = new MoveTask(this);
        this.panelX = (this.screenWidth - (this.panelWidth = 127)) / 2;
        this.frameY = (this.screenHeight - (this.panelHeight = 122)) / 2;
        this.innerOffset = 23;
        this.headerOffset = 20;
        this.panelOffsetY = this.headerOffset + 5;
        this.lineY = this.panelOffsetY + 17 + 3;
        this.actionMode = 0;
        this.waypointButton = 0;
        this.aiResearchCastle = 0;
        this.frameX = (this.screenWidth - 140) / 2;
        this.frameTop = (this.screenHeight - 105) / 2;
        this.autoBattle = new AutoBattle(this.midlet);
        this.nextWaveTurn = 6;
        this.wavePieceType = 1;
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
                this.halfTurn = dataInputStream.readInt();
                this.campaignMode = dataInputStream.readBoolean();
                this.nextWaveTurn = dataInputStream.readByte();
                this.wavePieceType = dataInputStream.readByte();
                // Only a non-active save stores its own map, column by column (x outer, y inner),
                // and the units passed to createCastle. An active save rebuilds these through
                // loadLevel(levelStep).
                if (!this.campaignMode) {
                    this.boardWidth = dataInputStream.readByte();
                    this.mapHeight = dataInputStream.readByte();
                    this.mapGrid = new byte[this.boardWidth][this.mapHeight];
                    for (byte x = 0; x < this.boardWidth; ++x) {
                        for (byte y = 0; y < this.mapHeight; ++y) {
                            this.mapGrid[x][y] = dataInputStream.readByte();
                        }
                    }
                    this.castleCount = dataInputStream.readByte();
                    this.castles = new Piece[this.castleCount];
                    for (byte unit = 0; unit < this.castleCount; ++unit) {
                        this.createCastle(unit, dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
                    }
                }
                this.levelStep = dataInputStream.readByte();
                if (this.campaignMode) {
                    // In an active save levelStep counts from 1, hence the -1 index.
                    this.levelName = GameTexts.menuOptions[2][this.levelStep - 1];
                } else {
                    this.levelName = GameTexts.menuOptions[1][1];
                }
                if (this.campaignMode) {
                    this.loadLevel(this.levelStep);
                }
                // A second unit count precedes the per-unit state. units must already exist from
                // createCastle or loadLevel, and the count must not exceed its length.
                this.castleCount = dataInputStream.readByte();
                // One extra row and column on each axis.
                this.visibilityMap = new byte[this.boardWidth + 1][this.mapHeight + 1];
                for (byte unit = 0; unit < this.castleCount; ++unit) {
                    this.castles[unit].castleLevel = dataInputStream.readByte();
                    this.castles[unit].leftCol = dataInputStream.readByte();
                    this.castles[unit].topRow = dataInputStream.readByte();
                    this.castles[unit].ownerSide = dataInputStream.readByte();
                    this.castles[unit].rallyTarget = dataInputStream.readByte();
                    this.castles[unit].rallyDelay = dataInputStream.readByte();
                    this.castles[unit].nameIndex = dataInputStream.readByte();
                    this.castles[unit].buildSlot = dataInputStream.readByte();
                    this.castles[unit].buildTurns = dataInputStream.readByte();
                    dataInputStream.read(this.castles[unit].troopTypes, 0, 3);
                    this.castles[unit].upgraded = dataInputStream.readBoolean();
                    this.castles[unit].wallSold = dataInputStream.readBoolean();
                    this.castles[unit].rallyOn = dataInputStream.readBoolean();
                }
                // Called after all unit records are read and before the per-side data, which is
                // read from the same stream afterwards.
                this.markCastleTiles();
                this.initSides();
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
                    this.treasury[side] = dataInputStream.readInt();
                    for (byte piece = 0; piece < this.pieceCounts[side]; ++piece) {
                        if (dataInputStream.readBoolean()) {
                            this.troops[side][piece] = new Unit(dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
                            this.troops[side][piece].leaderIndex = dataInputStream.readByte();
                            this.troops[side][piece].hitPoints = dataInputStream.readByte();
                            this.troops[side][piece].experience = dataInputStream.readByte();
                            dataInputStream.read(this.troops[side][piece].memberIndexes, 0, 5);
                            this.troops[side][piece].movePoints = dataInputStream.readByte();
                            this.setVisibility((int) this.troops[side][piece].column, (int) this.troops[side][piece].row, (int) side);
                        }
                    }
                }
                this.routePending = false;
                this.selectedUnit = -1;
                // Reached only when the whole record was read. startTileAnimation starts the game
                // thread.
                this.allocateArrays();
                this.startTileAnimation();
            } catch (Exception exception) {
                // empty catch block
            }
            this.recordStore.closeRecordStore();
        } catch (Exception exception) {
            // empty catch block
        }
        this.gameWon = false;
        this.gameLost = false;
        this.currentSide = 0;
    }

    /**
     * Puts (col, row) in the middle of the view, then clamps the origin to the board. For example,
     * col 12 with viewCols 8 gives originX 8. The cursor is clamped afterwards because the origin
     * may have moved.
     */
    public void centerView(byte col, byte row) {
        this.originX = col - this.viewCols / 2;
        this.originY = row - this.viewRows / 2;
        if (this.originX < 0) {
            this.originX = 0;
        }
        if (this.originY < 0) {
            this.originY = 0;
        }
        if (this.originX > this.boardWidth - this.viewCols) {
            this.originX = this.boardWidth - this.viewCols;
        }
        if (this.originY > this.mapHeight - this.viewRows) {
            this.originY = this.mapHeight - this.viewRows;
        }
        this.clampCursor();
    }

    public void startTileAnimation() {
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
        if (!this.timerStarted) {
            this.repaintTimer.finished = false;
            this.timerStarted = true;
            this.repaintThread.start();
        }
    }

    /**
     * stackPieces[0] is the leading piece of side 0. Followers from slot 1 are linked to it until
     * stackSize is reached or a disabled piece is met. The remaining slots up to 5 are cleared and
     * their pieces removed. Does nothing unless stackSize > 1 and piece 0 is enabled.
     */
    private void linkSelectedGroup() {
        if (this.stackSize <= 1 || this.stackDetached[0]) {
            return;
        }
        byte index = 1;
        while (index < this.stackSize && !this.stackDetached[index]) {
            this.troops[0][this.stackPieces[index]].leaderIndex = this.stackPieces[0];
            this.troops[0][this.stackPieces[0]].memberIndexes[index - 1] = this.stackPieces[index];
            ++index;
        }
        // stackPieces must hold at least 6 entries, and targets 5, since slot index maps to
        // targets[index - 1].
        while (index < 6) {
            this.troops[0][this.stackPieces[0]].memberIndexes[index - 1] = -1;
            if (this.stackPieces[index] != -1 && this.troops[0][this.stackPieces[index]] != null) {
                this.unlinkPiece(this.stackPieces[index]);
            }
            ++index;
        }
        // The leader's target ends up -2 if it kept any linked piece and -1 otherwise.
        this.troops[0][this.stackPieces[0]].leaderIndex = -1;
        for (byte slot = 0; slot < 5; ++slot) {
            if (this.troops[0][this.stackPieces[0]].memberIndexes[slot] == -1) continue;
            this.troops[0][this.stackPieces[0]].leaderIndex = -2;
            break;
        }
        this.selectedUnit = this.stackPieces[0];
    }

    /**
     * Marks a hex-shaped area around (col, row): with value -1 each cell gets visibility layer 3,
     * otherwise the terrain in mapGrid is overwritten with value. Cells outside gridSize by
     * gridHeight are skipped. For radius 2 the rows at distance 2 get 3 cells, distance 1 gets 4
     * and the centre row gets 5 (col-2 to col+2).
     */
    private void paintRadius(byte value, byte col, byte row, byte radius) {
        if (col >= 0 && col < this.gridSize && row >= 0 && row < this.gridHeight) {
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
                    if (upperRow >= 0 && upperRow < this.gridHeight) {
                        if (value != -1) {
                            this.mapGrid[startCol + offset][upperRow] = value;
                        } else {
                            this.setVisibility(startCol + offset, upperRow, 3);
                        }
                    }
                    // row + 1 > 0 is the same as row >= 0.
                    if (row + 1 > 0 && row + dist < this.gridHeight) {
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
            if (x < 0 || x >= this.gridSize || row < 0 || row >= this.gridHeight) continue;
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

   //==========================================================================
   // shortest path over the hex grid from (startCol, startRow) to (targetCol, targetRow);
   // the cells along the found route are then marked in mapGrid
   public void buildRoad(byte targetCol, byte targetRow, byte startCol, byte startRow) {
      openQueue = new Vector();
      short next = -1;
      int maxCost = 1000;
      int found = 0;
      // Odd rows hold gridSize-1 cells, so row r starts at index r*gridSize - r/2. With gridSize
      // 10, rows start at 0, 10, 19 and 29, and four rows hold 40 - 2 = 38 cells.
      short cellCount = (short) (gridSize * gridHeight - gridHeight / 2);
      short target = (short) (targetRow * gridSize + targetCol - targetRow / 2);
      short start = (short) (startRow * gridSize + startCol - startRow / 2);
      short[] previous = new short[cellCount];
      pathCost = new short[cellCount];
      boolean[] visited = new boolean[cellCount];
      for (short i = 0; i < cellCount; i++) {
         pathCost[i] = 32000;
         previous[i] = 0;
         visited[i] = false;
      }
      pathCost[start] = 0;
      visited[start] = true;
      short current = start;
      int done = 0;
      while (current != target && done == 0) {
         // A row holds gridSize - 0.5 cells on average, and scaling by 10 keeps that in integers.
         // With gridSize 10 the divisor is 95, so index 18 gives row 1 and index 19 gives row 2,
         // which matches the row starts for every index.
         short row = (short) (current * 10 / (gridSize * 10 - 5));
         short col = (short) (current - (row * gridSize - row / 2));
         short rowLength;
         //odd rows hold one cell less
         if (row % 2 == 0) {
            rowLength = (short) gridSize;
         } else {
            rowLength = (short) (gridSize - 1);
         }
         short offset = 1000;
         //check the six neighbours of the current cell
         for (short dir = 0; dir < 6; dir++) {
            switch (dir) {
               case 0:
                  if (row % 2 == 0 && row > 0 && col > 0 || row % 2 == 1) {
                     offset = (short) -gridSize;
                  }
                  break;
               case 1:
                  if (row > 0 && col < gridSize - 1) {
                     offset = (short) (-gridSize + 1);
                  }
                  break;
               case 2:
                  if (col < rowLength - 1) {
                     offset = 1;
                  }
                  break;
               case 3:
                  if (col < gridSize - 1 && row < gridHeight - 1) {
                     offset = (short) gridSize;
                  }
                  break;
               case 4:
                  if (row % 2 == 0 && row < gridHeight - 1 && col > 0 || row % 2 == 1 && row < gridHeight - 1) {
                     offset = (short) (gridSize - 1);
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
            // An offset of 1000 means there is no neighbour in this direction.
            if (offset != 1000) {
               short neighbourRow = (short) ((current + offset) * 10 / (gridSize * 10 - 5));
               // Cells where isVisible(...,3) holds are never entered, and every step costs 1.
               if (!isVisible((short) (current + offset - (neighbourRow * gridSize - neighbourRow / 2)), neighbourRow, 3)
                     && pathCost[current + offset] > pathCost[current] + 1) {
                  // 32000 marks a cell not reached yet, which joins the open queue. A queued cell
                  // that gets a shorter route is reordered instead.
                  if (pathCost[current + offset] == 32000) {
                     pathCost[current + offset] = (short) (pathCost[current] + 1);
                     insertSorted(current + offset);
                  } else {
                     pathCost[current + offset] = (short) (pathCost[current] + 1);
                     reinsertSorted(current + offset);
                  }
                  previous[current + offset] = current;
               }
            }
            // Reset here so a direction whose edge check fails does not reuse the previous
            // direction's offset.
            offset = 1000;
         }
         if (openQueue.size() == 0) {
            done = 1;
         } else {
            next = ((Integer) openQueue.elementAt(0)).shortValue();
            openQueue.removeElementAt(0);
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
      //walk back from the end of the path and mark its cells
      int onWater = 0;
      byte runLength = 0;
      for (; current != start; current = previous[current]) {
         short row = (short) (current * 10 / (gridSize * 10 - 5));
         short col = (short) (current - (row * gridSize - row / 2));
         if (mapGrid[col][row] != 1) {
            if (onWater != 0) {
               if (runLength == 0) {
                  mapGrid[col][row] = 1;
               } else {
                  mapGrid[col][row] = 4;
                  runLength = 0;
               }
               onWater = 0;
            } else {
               mapGrid[col][row] = 3;
               runLength++;
            }
         } else if (onWater == 0) {
            mapGrid[col][row] = 4;
            runLength = 0;
            onWater = 1;
         } else {
            runLength++;
         }
      }
      // Both are only needed during one search and are dropped afterwards.
      openQueue = null;
      pathCost = null;
   }

   //==========================================================================
   // compute the score, capped at 30000, and keep the best one
   public int computeScore() {
      // Example: boardWidth 20, mapHeight 15, castleCount 5, treasury[0] 1000 and halfTurn 3 give 300
      // + 500 + 1000 - 30 = 1770. There is no lower bound, so the result can be negative.
      int score = boardWidth * mapHeight + 100 * castleCount + treasury[0] - 10 * halfTurn;
      if (score > 30000) {
         score = 30000;
      }
      if (score > highScore) {
         highScore = score;
      }
      // Settings are saved on every call, also when highScore did not change.
      saveSettings();
      return score;
   }

   //================================================
   void planAiMove(byte u) {
      // Only side-1 pieces that still exist are planned, and aiDone is cleared so the 'F' search
      // can run again.
      if (troops[1][u] != null) {
         aiDone = false;
         planMove(u);
      }
      System.gc();
   }

   //highlight the selected cell
   public void drawSelectionOutline() {
      if (selectedUnit != -1 && troops[0][selectedUnit] != null) {
         int x1, y1;

         // Cells are 16 px wide with a 12 px row pitch, and odd rows are shifted 8 px right. The
         // outline peaks at y1 and y1+17, with straight sides from y1+5 to y1+13.
         if (troops[0][selectedUnit].row % 2 == 0) {
            x1 = (troops[0][selectedUnit].column - originX) * 16;
            y1 = (troops[0][selectedUnit].row - originY) * (12);
         } else {
            x1 = (troops[0][selectedUnit].column - originX) * 16 + 8;
            y1 = (((troops[0][selectedUnit].row - originY) * (12)) - 0 );
         }
         graphics.setColor(0xffff00);

         graphics.drawLine(x1 + 1, y1 + 5 - 1, x1 + 8, y1);
         graphics.drawLine(x1 + 8, y1, x1 + 16 - 1, y1 + 5 - 1);

         graphics.drawLine(x1, y1 + 5, x1, y1 + 5 + 7 + 1);

         graphics.drawLine(x1 + 16, y1 + 5, x1 + 16, y1 + 5 + 7 + 1);

         graphics.drawLine(x1 + 1, y1 + 5 + 7 + 2, x1 + 8, y1 + 17);
         graphics.drawLine(x1 + 8, y1 + 17, x1 + 16 - 1, y1 + 5 + 7 + 2);
      }

      else if (selectedUnit != -1) {
         // The selected piece is gone, so the selection is cleared.
         selectedUnit = -1;
      }

   }

   //move the overlay forward in y first, then scroll the map
   public void scrollView() {

      // The overlay moves first until its edge reaches visibleRows, and then rowOffset scrolls,
      // clamped to mapHeight - visibleRows. Example: visibleRows 10, overlayHeight 4, baseY 5 and
      // maxStep 3 give 8, which is clamped to 6.
      if (baseY + overlayHeight < visibleRows) {
         baseY += maxStep;

         if (baseY + overlayHeight >= visibleRows) {
            baseY = (byte) (visibleRows - overlayHeight);
         }
      } else if (rowOffset + visibleRows < mapHeight) {
         rowOffset += maxStep;

         if (rowOffset + visibleRows >= mapHeight) {
            rowOffset = (byte) (mapHeight - visibleRows);
         }

      }

   }

   //move the overlay back in x first, then scroll the map
   public void panBack() {
      if (baseX > 0) {
         baseX -= maxStep;

         if (baseX < 0) {
            baseX = 0;
         }
      } else if (colOffset > 0) {
         colOffset -= maxStep;

         if (colOffset < 0) {
            colOffset = 0;
         }

      }

   }

   /**
    * The same rule applies across: baseX goes up to visibleCols - overlayWidth, then colOffset
    * goes up to boardWidth - visibleCols.
    */
   public void panForward() {
      if (baseX + overlayWidth < visibleCols) {
         baseX += maxStep;

         if (baseX + overlayWidth >= visibleCols) {
            baseX = (byte) (visibleCols - overlayWidth);
         }
      } else if (colOffset + visibleCols < boardWidth) {
         colOffset += maxStep;

         if (colOffset + visibleCols >= boardWidth) {
            colOffset = (byte) (boardWidth - visibleCols);
         }

      }

   }

   /**
    * keyCode picks the screen, dir 0 steps back and dir 1 steps forward. The ranges kept are
    * selectedIndex 0..stackSize-1, chosenBuildSlot 0..3, upgradeButton and waypointButton 0..1, and replaceSlot
    * 0..2.
    */
   private void handleKey(int windowId, int dir) {
      switch (windowId) {
         case 80:
            if (dir == 0) {
               if (selectedIndex > 0) {
                  selectedIndex--;
               }
            } else {
               if (dir == 1) {
                  if (selectedIndex < (stackSize - 1)) {
                     selectedIndex++;
                  }
               }
            }
            break;

         case 100:
            switch (actionMode) {
               case 1:
                  if (dir == 0) {

                     if (chosenBuildSlot > 0) {
                        chosenBuildSlot--;
                     }
                  }

                  if (dir == 1) {
                     if (chosenBuildSlot < 3) {
                        chosenBuildSlot++;
                     }
                  }
                  break;

               case 2:
                  //wraps around between 1 and highestAffordableType()
                  if (dir == 0) {
                     // Going down from 1 reaches 0 and jumps to highestAffordableType(), and going up past
                     // highestAffordableType() jumps to 1.
                     researchStart--;

                     if (researchStart == 0) {
                        researchStart = highestAffordableType();
                     }
                  } else {
                     researchStart++;
                     if (researchStart > highestAffordableType()) {
                        researchStart = 1;
                     }
                  }
                  break;

               case 3:
                  if (dir == 0) {
                     if (upgradeButton > 0) {
                        upgradeButton--;
                     }
                  } else {
                     if (upgradeButton < (1)) {
                        upgradeButton++;
                     }
                  }
                  break;

               case 4:
                  if (dir == 0) {
                     if (waypointButton > 0) {
                        waypointButton--;
                     }
                  } else {
                     if (waypointButton < (1)) {
                        waypointButton++;
                     }
                  }
                  break;
               default:
                  break;
            }
            repaint();
            break;

         case 101:
            if (dir == 0) {
               if (replaceSlot > 0) {
                  replaceSlot--;
               }
            }

            if (dir == 1) {
               if (replaceSlot < (2)) {
                  replaceSlot++;
               }
            }
            break;

         case 200:
            if (dir == 1) {
               panForward();
            } else if (dir == 0) {
               panBack();
            }
            repaint();
            break;

         default:

            break;
      }

      //=================================
      if (windowId < 15) {
         if (window.lastButton > 0) {
            if (dir == 0) {

               if (window.selectedButton > 0) {
                  drawButton(windowId, window.selectedButton - 1, true); //draw new
                  drawButton(windowId, window.selectedButton, false);    //draw old
                  window.selectedButton--;
               }
            }

            if (dir == 1) {
               if (window.selectedButton < window.lastButton) {
                  drawButton(windowId, window.selectedButton + 1, true); //draw new
                  drawButton(windowId, window.selectedButton, false);    //draw old
                  window.selectedButton++;
               }
            }
         }
      }
   }

   //====================================
   private void changeMenuItem(int dir) {
      // commandCode stays within 1..itemCounts[levelIndex].
      highlightMenuItem(menuBarIndex, 2, true);
      if (dir == 0) {
         if (commandCode > 1) {
            commandCode--;
         }
      } else if (commandCode < itemCounts[menuBarIndex]) {
         commandCode++;
      }
   }

   public void switchMenu(int dir) {
      if (dir == 0) {
         if (menuBarIndex > 0) {
            menuBarIndex--;
            // Reset so commandCode never exceeds the bound of the new levelIndex.
            commandCode = 1;
         }
      } else if (menuBarIndex < 2) {
         menuBarIndex++;
         commandCode = 1;
      }

      repaint();
   }

   //up
   public void scrollBack() {

      if (baseY > 0) {
         baseY -= maxStep;

         if (baseY < 0) {
            baseY = 0;
         }
      } else if (rowOffset > 0) {
         rowOffset -= maxStep;

         if (rowOffset < 0) {
            rowOffset = 0;
         }

      }

   }

   //plan the ai's move: choose a destination for the ai piece depending on its state
   void planMove(byte index) {
      byte u;
      short bestCost;
      byte best;
      byte linkedPiece;
      byte index2 = index;

      // Only pieces without a target are planned, and state 100 is never planned.
      if (troops[1][index].leaderIndex < 0 && aiState[index] != 100)  //ai does not have a target
      {
         if (aiState[index] == 'A') { //nearest unit of side 1 with fewer than 6 pieces
            bestCost = 1000;
            best = -1;
            for (u = 0; u < castleCount; u++) {
               if (castles[u].ownerSide == 1) {
                  short cost = distanceCost((byte) (castles[u].leftCol + 1), (byte) (castles[u].topRow + 2), troops[1][index].column, troops[1][index].row);
                  // A unit only qualifies while its cell holds fewer than 6 pieces.
                  if (cost < bestCost && countPieces((byte) 1, (byte) (castles[u].leftCol + 1), (byte) (castles[u].topRow + 2)) < 6) {
                     bestCost = cost;
                     best = u;
                  }
               }
            }

            if (best != -1) {
               aiTargetCol[index] = (byte) (castles[(byte) (best)].leftCol + 1);
               aiTargetRow[index] = (byte) (castles[(byte) (best)].topRow + 2);
               aiHasTarget[index] = true;
            } else {
               aiState[index] = 'F';
            }
         }

         if (aiState[index] == '7') //waiting
         {
            aiHasTarget[index] = false;
         }

         // The state letters are all 55 or more, so a value below 50 is taken as a unit index.
         if (aiState[index] < 50)  //the state holds a unit index to pile up on
         {
            // The piece joins that unit while both piles together hold at most 6. A piece already
            // standing there turns to waiting instead.
            if (countPieces((byte) 1, (byte) (castles[(byte) aiState[index]].leftCol + 1), (byte) (castles[(byte) aiState[index]].topRow + 2)) + countPieces((byte) 1, (byte) troops[1][index].column, (byte) troops[1][index].row) <= 6) {

               aiTargetCol[index] = (byte) (castles[(byte) (aiState[index])].leftCol + 1);
               aiTargetRow[index] = (byte) (castles[(byte) (aiState[index])].topRow + 2);
               aiHasTarget[index] = true;
            } else if (troops[1][index].column == castles[(byte) (aiState[index])].leftCol + 1 && troops[1][index].row == castles[(byte) (aiState[index])].topRow + 2) {
               aiHasTarget[index] = false;
               aiState[index] = '7';
            } else {
               aiState[index] = 'F';
            }
         }

         if (aiState[index] == 'F' && aiDone == false) //head for the closest piece of side 0
         {
            best = -1;
            bestCost = 1000;
            for (u = 0; u < pieceCounts[0]; u++) {
               if (troops[0][u] != null) {
                  short cost = distanceCost(troops[1][index].column, troops[1][index].row, troops[0][u].column, troops[0][u].row);
                  if (cost < bestCost) {
                     best = u;
                     bestCost = cost;
                  }
               }
            }

            if (best != -1) {
               aiTargetCol[index2] = (byte) troops[0][best].column;
               aiTargetRow[index2] = (byte) troops[0][best].row;
               aiHasTarget[index2] = true;
            } else {

               // With no side-0 piece left, aiDone stops later pieces from searching, and this
               // piece goes on to the 'K' block.
               aiState[index2] = 'K';
               aiDone = true;
            }
         } else {
            // Once aiDone is set, every other piece reaching this point goes to waiting '7'.
            if (aiDone == true)
            {
               aiHasTarget[index] = false;
               aiState[index] = '7';
            }
         }

         if (aiState[index] == 'K'
                ||  aiState[index] == 'L'
                ||  aiState[index] == 'M')

         {
            bestCost = 1000;
            best = -1;
            // For group strength, each piece counts its attackValues entry plus 1, and targets
            // holds up to 5 neighbours, with -1 for none. Example: a piece of value 3 with two
            // neighbours of value 2 gives 4 + 3 + 3 = 10.
            short attackerScore = attackValues[troops[1][index].type];
            attackerScore += 1;

            //add the values of the adjacent ai pieces
            for (int i = 0; i < 5; i++) {
               linkedPiece = troops[1][index].memberIndexes[i];

               if (linkedPiece != -1) {
                  if (troops[1][linkedPiece] != null) {
                     attackerScore += attackValues[troops[1][linkedPiece].type] + 1;
                  }
               }
            }

            for (u = 0; u < castleCount; u++) {

               if (castles[u].ownerSide != 1) {
                  // 'K' and 'M' take the nearest unit not on side 1. 'L' only considers one once
                  // halfTurn reaches castleCount, and only if the group outscores that unit's
                  // playerScores entry.
                  if (halfTurn >= castleCount || castles[u].ownerSide == 1
                         || aiState[index] != 'L') {
                     short cost = distanceCost((byte) (castles[u].leftCol + 1), (byte) (castles[u].topRow + 2), troops[1][index].column, troops[1][index].row);

                     if ((cost < bestCost && (aiState[index] == 'K' || aiState[index] == 'M'))
                            || (attackerScore > playerScores[u] && cost < bestCost && aiState[index] == 'L')) {
                        bestCost = cost;
                        best = u;
                     }

                  }
               }
            }

            if (best != -1) {
               // 'M' only moves when the group outscores the unit, otherwise it falls back to 'P'.
               if (aiState[index] == 'M' && attackerScore <= playerScores[best]) {
                  aiState[index] = 'P';
               } else {
                  aiTargetCol[index] = (byte) (castles[best].leftCol + 1);
                  aiTargetRow[index] = (byte) (castles[best].topRow + 2);
                  aiHasTarget[index] = true;
               }
            } else {
               if (aiState[index] == 'L' || aiState[index] == 'M'
                      || aiDone == true) {
                  aiState[index] = 'P';
               } else {
                  // The nested call plans again with state 'F'.
                  aiState[index] = 'F';
                  planMove(index);
               }
            }
         } else {
            if (aiDone == true) {
               aiHasTarget[index] = false;
               aiState[index] = '7';
            }
         }

         //========
         if (aiState[index] == 'P') {

            //this piece and its adjacent ai pieces
            byte cnt = 1;

            // This runs only when isVisible for the cell one row up is false.
            if (isVisible(troops[1][index].column, troops[1][index].row - 1, 3) == false)
            {
               for (byte i = 0; i < 5; i++) {
                  linkedPiece = troops[1][index].memberIndexes[i];

                  if (linkedPiece != -1) {
                     if (troops[1][linkedPiece] != null) {
                        cnt++;
                     }
                  }
               }

               //closest unit of side 1 that still has room for them
               best = -1;
               bestCost = 1000;
               for (byte cityIndex = 0; cityIndex < castleCount; cityIndex++) {

                  if (castles[cityIndex].ownerSide == 1)
                  {

                     short cost = distanceCost(troops[1][index].column, troops[1][index].row, (byte) (castles[cityIndex].leftCol + 1), (byte) (castles[cityIndex].topRow + 2));

                     // The unit's cell must have room for the whole group, staying strictly under
                     // 6 pieces.
                     if (cost < bestCost
                                 && countPieces((byte) 1, (byte) (castles[(byte) (cityIndex)].leftCol + 1), (byte) (castles[(byte) (cityIndex)].topRow + 2)) + cnt < 6)
                     {
                        best = cityIndex;
                        bestCost = cost;
                     }
                  }
               }

               if (best != -1) {
                  aiHasTarget[index] = true;
                  aiTargetCol[index] = (byte) (castles[(byte) (best)].leftCol + 1);
                  aiTargetRow[index] = (byte) (castles[(byte) (best)].topRow + 2);
                  return;
               } else {
                  aiState[index] = 'F';
                  planMove(index);
                  return;
               }
            }
         }
      }
   }

  private void openHelpWindow() {
    window = new Menu(midlet);

    window.setInfo(13, 0, 0, screenWidth - 1, screenHeight - 1,
                   (byte) 1, GameTexts.menuOptions[0][4]);
    window.select(13, GameTexts.introStory[5], 38,
                  (byte) 9);
  }

  private void openStageWindow(byte stage) {
    window = new Menu(midlet);
    // The window id is 8 + stage, and the title and story text are taken from the same stage
    // index.
    window.setInfo(8 + stage, 0, 0, screenWidth - 1, screenHeight - 1,
                   (byte) 1, GameTexts.menuOptions[2][stage]);
    window.select(8 + stage, GameTexts.introStory[stage],
                  38, (byte) 9);
  }

  void openNoMoneyWindow() {
    window = new Menu(midlet);
    // A fixed 120x110 box centered on the screen; a 240 px wide screen gives x = 60.
    window.setInfo(3, (screenWidth - 120) / 2,
                   (screenHeight - 110) / 2, 120,
                   110, (byte) 1,
                   GameTexts.gameMessages[0]);
    window.select(3, GameTexts.gameMessages[14], 22,
                  (byte) 3);
    // The button is centered across the window width and sits 20 px above window.winHeight.
    window.addItem(3, GameTexts.buttonLabels[0],
                   (window.winWidth - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                                  GameTexts.buttonLabels[0].length())) /
                   2,
                   window.winHeight - 20, 0);
  }

  void switchWindow(int windowId) {
    byte unitIndex, unitType;
    // Both flags are cleared before the switch; case 80 is the only one that sets them again.
    showRange = false;
    showTargets = false;
    switch (windowId) {
    case 1:
      // The saved window is restored once and the slot is cleared, so a second switch to 1 cannot
      // bring it back again.
      window = helpWindow;
      helpWindow = null;
      break;

    case 2:
      sortStack();
      unitIndex = stackPieces[selectedIndex];
      unitType = troops[0][unitIndex].type;
      window = new Menu(midlet);
      // 单位的面板
      window.setInfo(2, panelX, frameY - 10,
                     panelWidth, panelHeight + 20,
                     (byte) 0, GameTexts.unitNames[unitType]);
      window.select(2,
                    GameTexts.gameMessages[12] + attackValues[unitType] +
                    " \n " + GameTexts.gameMessages[13] +
                    defenseValues[unitType] + " \n " +
                    GameTexts.gameMessages[4] + speedValues[unitType] + " \n " +
                    GameTexts.gameMessages[10] +
                    groupMovePoints((byte)0, unitIndex) + " \n " +
                    GameTexts.gameMessages[11] + troops[0][unitIndex].experience +
                    " \n " + GameTexts.gameMessages[8] +
                    upkeepCosts[unitType] + " \n " +
                    GameTexts.gameMessages[9] +
                    GameTexts.unitBonuses[abilityIndex[unitType]] + " ",
                    32, (byte)5);
      // Both buttons share one row: one at x 24, the other 55 px in from window.winWidth.
      window.addItem(2, GameTexts.buttonLabels[0],
                     24, window.winHeight - 22, 0);
      window.addItem(2, GameTexts.buttonLabels[16],
                     window.winWidth - 55, window.winHeight - 22, 1);
      window.context = 0;
      break;

    case 4:
      // Same one-shot restore as case 1, for the help window.
      window = backWindow;
      backWindow = null;
      break;

    case 13:
      dirty = false;
      break;

    case 50:
      dirty = false;
      startMenuMusic();
      break;

    case 80:
      routePending = false;
      showTargets = true;
      showRange = true;
      break;

    case 110:
      resetUnitCursor();
      unitIndex = focusIndex;
      byte startIndex = unitIndex;
      // 没有己方人员，寻找有人的格子
      if (troops[0][unitIndex] == null) {
        // Steps cyclically through side 0's slots from focusIndex and wraps to 0 after the last
        // one. It stops either at an occupied slot or after a full lap back at the start.
        do
          if (unitIndex < pieceCounts[0] - 1)
            unitIndex++;
          else
            unitIndex = 0;
        while (troops[0][unitIndex] == null &&
               unitIndex != startIndex);
      }
      // If the whole lap found no unit, the view and cursor stay as they were.
      if (troops[0][unitIndex] != null) {
        centerView(troops[0][unitIndex].column,
                     troops[0][unitIndex].row);
        // The cursor is kept relative to the view, so it is computed only after centering has
        // moved originX and originY.
        cursorX = (byte) (troops[0][unitIndex].column - originX);
        cursorY = (byte) (troops[0][unitIndex].row - originY);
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
    // actionPhase to PHASE_WINDOW. That phase also hides the action button drawn in paint,
    // which needs phase 1.
    currentWindow = windowId;
    actionPhase = PHASE_WINDOW;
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
        drawTerrain();
        drawCastles();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 5);

        drawPieces();
        drawVisibleCells();
        drawSelectionOutline();
        // The cursor is hidden while a click is locked, the game is over or a menu is being drawn.
        if (currentSide == MODE_NONE && !busy && !saving && !loadingGame) {
          drawCursor();
        }

        if (routePending && moveTask.side == MODE_NONE)
          drawPathPreview();

        drawActionBar();
        if (menuBarShown)
          drawMenuBar();
      }
      drawNavButtons();
      // The button needs the selected slot to still hold a unit. A slot that has been emptied
      // hides it even though selectedUnit is not -1.
      if (canMove && selectedUnit != -1 && troops[MODE_NONE][selectedUnit] != null &&
          actionPhase == 1)

        drawButton((byte) 1, screenWidth - 14,
                   screenHeight - 18);
      if (currentWindow > -1) {
        drawWindow(currentWindow);
        // A pending window is painted after the current one, so it appears on top.
        if (pendingWindow != -1)
          drawWindow(pendingWindow);
      }
    } else {
      if (splashShown)
        drawSplash();
      else if (introShown)
        drawBackground();
      else if (loadingShown)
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
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawFramedBox(int x, int y, int w, int h) {
    graphics.setColor(BOX_COLOR);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(0);
    // MIDP drawRect outlines w+1 by h+1 pixels, so the border covers one pixel beyond the fill on
    // the right and bottom.
    graphics.drawRect(x, y, w, h);
  }

  private void drawBattlePanels() {
    drawTilePattern(attackerTerrain, 1);
    drawTilePattern(defenderTerrain, 2);
    graphics.setColor(0);
    graphics.drawRect(boardX, panelY, barAreaWidth, innerHeight);
    drawFramedBox(boardX, panelY + innerHeight - RESULT_STRIP_HEIGHT - 2,
                  barAreaWidth, RESULT_STRIP_HEIGHT + 2);
    // 中间的分隔线
    graphics.drawLine(boardX + barAreaWidth / 2, panelY, boardX + barAreaWidth / 2,
                      panelY + innerHeight);
    graphics.setFont(smallFont);
    // Mode 0 shows two values, one in each half of the bottom strip. Mode 1 covers the strip and
    // shows a single result line.
    if (battleStage == MODE_NONE) {
      graphics.drawString(GameTexts.battleResultTexts[MODE_NONE] +
                          attackerBonus, boardX,
                          panelY + innerHeight - RESULT_STRIP_HEIGHT -
                          1,
                          Graphics.TOP |
                          Graphics.LEFT);
      graphics.drawString(GameTexts.battleResultTexts[MODE_NONE] +
                          defenderBonus,
                          boardX + barAreaWidth / 2,
                          panelY + innerHeight - RESULT_STRIP_HEIGHT -
                          1,
                          Graphics.TOP |
                          Graphics.LEFT);
    } else if (battleStage == 1) {
      drawFramedBox(boardX, panelY + innerHeight - RESULT_STRIP_HEIGHT - 2,
                    barAreaWidth, RESULT_STRIP_HEIGHT + 2);
      // attackSucceeded decides whether attackerSide or defenderSide chooses between the two result texts.
      if (attackSucceeded && attackerSide == MODE_NONE ||
          !attackSucceeded && defenderSide == MODE_NONE)
        graphics.drawString(GameTexts.battleResultTexts[1], boardX + 3,
                            panelY + innerHeight - RESULT_STRIP_HEIGHT -
                            1,
                            Graphics.TOP |
                            Graphics.LEFT);
      else
        graphics.drawString(GameTexts.battleResultTexts[2], boardX + 3,
                            panelY + innerHeight - RESULT_STRIP_HEIGHT -
                            1,
                            Graphics.TOP |
                            Graphics.LEFT);
    }
  }

  public void drawCastleFrame() {
    // 边框
    drawFramedBox(panelX, frameY, panelWidth, panelHeight);

    graphics.drawLine(panelX + innerOffset, frameY, panelX + innerOffset, frameY + panelHeight); // 竖线
    graphics.drawLine(panelX + innerOffset, frameY + headerOffset, panelX + panelWidth, frameY + headerOffset); // 横线
  }

  private void drawScrollbars() {
    graphics.setColor(BOX_COLOR);
    // The margins around the board are painted over with the panel colour first, which keeps board
    // drawing from showing outside its area.
    graphics.fillRect(0, 0, boardOffsetX + 2, screenHeight);
    graphics.fillRect(screenWidth - boardOffsetX - 2, 0, boardOffsetX + 2, screenHeight);
    graphics.fillRect(boardOffsetX, 0, boardWidthPx, boardOffsetY);
    graphics.fillRect(boardOffsetX, screenHeight - boardOffsetY - 1, boardWidthPx, boardOffsetY + 1);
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
      graphics.fillRect(boardOffsetX + boardWidthPx + 1, boardOffsetY + rowOffset * (boardHeightPx - barHeight) / (mapHeight - visibleRows), 3, barHeight);
    }
  }

  public void drawBuildTab() {
    int cx = panelX + innerOffset + 4;
    int cy = frameY + panelOffsetY + 4;
    byte i = 0;
    // Three 17x17 slots on a 20 px pitch. A part of -1 leaves its slot grey, and the badge takes
    // the fourth position.
    for (; i < 3; i++) {
      graphics.setColor(0);
      graphics.drawRect(cx, cy, 17, 17);
      graphics.setGrayScale(170);
      graphics.fillRect(cx, cy, 17, 17);
      if (castles[currentCastle].troopTypes[i] != -1) {
        drawUnitSprite(cx, cy, castles[currentCastle].ownerSide, castles[currentCastle].troopTypes[i]);
      }
      cx += 20;
    }
    if (castles[currentCastle].buildSlot != -1) {
      drawBadge((byte) 0, cx, cy);
    } else {
      drawBadge((byte) 1, cx, cy);
    }
    graphics.setColor(0xff0000);
    // The red frame marks slot chosenBuildSlot (0..3) on the same 20 px pitch, one pixel larger on
    // each side.
    graphics.drawRect(panelX + innerOffset + 3 + chosenBuildSlot * 20, cy - 1, 19, 19);
    cy += 27;
    cx = panelX + innerOffset + 4;
    graphics.setFont(smallFont);
    graphics.setColor(0);
    // A buildSlot of -1 means none. Any other value is used as an index into troopTypes.
    if (castles[currentCastle].buildSlot == -1) {
      graphics.drawString(GameTexts.cityMenuLabels[5] + "无", cx, cy, Graphics.TOP | Graphics.LEFT);
    } else {
      String str = GameTexts.cityMenuLabels[5];
      graphics.drawString(str, cx, cy, Graphics.TOP | Graphics.LEFT);
      cx += smallFont.charsWidth(str.toCharArray(), 0, str.length());
      drawUnitSprite(cx, cy + 16 - 17 - 1, castles[currentCastle].ownerSide, castles[currentCastle].troopTypes[castles[currentCastle].buildSlot]);
      cx += 20;
      // A positive buildTurns is shown in preference to rallyDelay.
      if (castles[currentCastle].buildTurns > 0) {
        graphics.drawString(castles[currentCastle].buildTurns + "回合", cx, cy, Graphics.TOP | Graphics.LEFT);
      } else if (castles[currentCastle].rallyDelay > 0) {
        graphics.drawString(castles[currentCastle].rallyDelay + "回合", cx, cy, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The cost line and button appear only for the three part slots, not for the badge slot, and
    // only when that slot holds a part.
    if (chosenBuildSlot != 3 && castles[currentCastle].troopTypes[chosenBuildSlot] != -1) {
      cx = panelX + innerOffset + 4;
      cy += 18;
      graphics.drawLine(panelX + innerOffset, cy, panelX + panelWidth, cy);
      graphics.drawString(GameTexts.cityMenuLabels[12] + buildCosts[castles[currentCastle].troopTypes[chosenBuildSlot]], cx, cy + 3, Graphics.TOP | Graphics.LEFT);
      graphics.setFont(font);
      cy = frameY + panelHeight - 22;
      char[] c = GameTexts.buttonLabels[7].toCharArray();
      byte buildButtonWidth = (byte) font.charsWidth(c, 0, c.length);
      byte buildButtonX = (byte) (panelX + innerOffset + (panelWidth - innerOffset - buildButtonWidth) / 2);
      graphics.setColor(0xc0c0c0);
      graphics.fillRect(buildButtonX - 3, cy, buildButtonWidth + 3 * 2, 18);
      graphics.setColor(0);
      graphics.drawRect(buildButtonX - 3, cy, buildButtonWidth + 3 * 2, 18);
      graphics.drawString(GameTexts.buttonLabels[7], buildButtonX, cy, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawCastle(byte castleLevel, int tx, int ty) {
    // Each castleLevel value selects a band of tileImages[0] through a negative y offset under a clip
    // sized to that band. Any other value draws nothing, but the clip is still reset.
    switch (castleLevel) {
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
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawCastleLevels() {
    byte i = 0;
    for (; i < castleCount; i++) {
      int compensate;
      // Minimap cells are 4 px. Labels on even rows move 1 px left.
      if (castles[i].topRow % 2 != 0) {
        compensate = 0;
      } else {
        compensate = 1;
      }
      graphics.setColor(0xffffff);
      graphics.setFont(smallFont);
      int rightEdge = boardOffsetX + (castles[i].leftCol - colOffset) * 4 + 4 - compensate;
      int topEdge = boardOffsetY + (castles[i].topRow - rowOffset) * 4 - 1;
      graphics.drawString("" + castles[i].castleLevel, rightEdge + 1, topEdge, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawCastles() {
    byte castleIndex = 0;
    for (; castleIndex < castleCount; castleIndex++) {
      byte bx = castles[castleIndex].leftCol;
      byte by = castles[castleIndex].topRow;
      byte rowEndCol;
      if (by % 2 == 0) {
        if (viewCols + originX + 1 < boardWidth) {
          rowEndCol = (byte) (viewCols + originX + 1);
        } else {
          rowEndCol = (byte) (viewCols + originX);
        }
      } else {
        if (viewCols + originX < boardWidth) {
          rowEndCol = (byte) (viewCols + originX);
        } else {
          rowEndCol = (byte) (viewCols + originX - 1);
        }
      }
      int extraLeftCol = 0;
      if (originX > 0) {
        extraLeftCol = -1;
      }
      // Only tiles that overlap the viewport are drawn. The right bound rowEndCol depends on row parity
      // because odd rows are staggered by half a column. When the view is scrolled right, one
      // extra column on the left is admitted so a partly visible tile still shows.
      if (bx + 2 >= originX + extraLeftCol && bx < rowEndCol && by + 2 >= originY && by < originY + viewRows) {
        // Rows pair up into 24 px bands and each column is 2 * CELL_PX = 16 px wide. Which rows
        // get the half-cell (CELL_PX) shift depends on the parity of both originY and the tile's
        // row.
        if (originY % 2 == 0) {
          if (by % 2 == 0) {
            drawCastle(castles[castleIndex].castleLevel, (bx - originX) * CELL_PX * 2, (by - originY) / 2 * 24);
            drawFlag(castles[castleIndex].ownerSide, (bx - originX + 1) * CELL_PX * 2 - CELL_PX, (by - originY) / 2 * 24 - 7 + 4);
            drawFlag(castles[castleIndex].ownerSide, (bx - originX + 3) * CELL_PX * 2 - 2 - CELL_PX, (by - originY) / 2 * 24 - 7 + 4);
          } else {
            drawCastle(castles[castleIndex].castleLevel, (bx - originX) * CELL_PX * 2 + CELL_PX, (by - originY) * 12);
            drawFlag(castles[castleIndex].ownerSide, (bx - originX + 1) * CELL_PX * 2, (by - originY - 1) * 12 + CELL_PX - 2);
            drawFlag(castles[castleIndex].ownerSide, (bx - originX + 3) * CELL_PX * 2 - 2, (by - originY - 1) * 12 + CELL_PX - 2);
          }
        } else {
          if (by % 2 != 0) {
            drawCastle(castles[castleIndex].castleLevel, (bx - originX) * CELL_PX * 2 + CELL_PX, (by - originY) / 2 * 24);
            drawFlag(castles[castleIndex].ownerSide, (bx - originX + 1) * CELL_PX * 2, (by - originY - 1) * 12 + CELL_PX - 2);
            drawFlag(castles[castleIndex].ownerSide, (bx - originX + 3) * CELL_PX * 2 - 2, (by - originY - 1) * 12 + CELL_PX - 2);
          } else {
            drawCastle(castles[castleIndex].castleLevel, (bx - originX) * CELL_PX * 2, (by - originY) * 12);
            // On this parity the pips are drawn only below the top view row, so they are never
            // placed above the screen.
            if (by > originY) {
              drawFlag(castles[castleIndex].ownerSide, (bx - originX + 1) * CELL_PX * 2 - CELL_PX, (by - originY) / 2 * 24 + CELL_PX - 2);
              drawFlag(castles[castleIndex].ownerSide, (bx - originX + 3) * CELL_PX * 2 - 2 - CELL_PX, (by - originY) / 2 * 24 + CELL_PX - 2);
            }
          }
        }
        int f;
        int column;
        for (column = 0; column < 3; column++) {
          if (castles[castleIndex].topRow % 2 == 1) {
            f = -1;
          } else {
            f = 0;
          }
          if (castles[castleIndex].topRow - 2 >= 0 &&
              !isVisible(castles[castleIndex].leftCol + column, castles[castleIndex].topRow - 2,
                         4) ||
              castles[castleIndex].leftCol + column < 0 ||
              castles[castleIndex].leftCol + column >= boardWidth + f) {
            drawFogAt((byte) (castles[castleIndex].leftCol + column), (byte) (castles[castleIndex].topRow - 2));
          }
          if (!isVisible(castles[castleIndex].leftCol + column, castles[castleIndex].topRow, 4) ||
              castles[castleIndex].leftCol + column < 0 ||
              castles[castleIndex].leftCol + column >= boardWidth + f) {
            drawFogAt((byte) (castles[castleIndex].leftCol + column), castles[castleIndex].topRow);
          }
          if (!isVisible(castles[castleIndex].leftCol + column, castles[castleIndex].topRow + 2, 4) ||
              castles[castleIndex].leftCol + column < 0 ||
              castles[castleIndex].leftCol + column >= boardWidth + f) {
            drawFogAt((byte) (castles[castleIndex].leftCol + column), (byte) (castles[castleIndex].topRow + 2));
          }
        }

        for (column = 0; column < 4; column++) {
          if (castles[castleIndex].topRow % 2 == 0) {
            f = -1;
          } else {
            f = 0;
          }
          if (castles[castleIndex].leftCol + column + f >= boardWidth ||
              castles[castleIndex].leftCol + column + f < boardWidth &&
              !isVisible(castles[castleIndex].leftCol + column + f, castles[castleIndex].topRow - 1,
                         4) ||
              castles[castleIndex].leftCol + column < 0 ||
              castles[castleIndex].leftCol + column >= boardWidth) {
            drawFogAt((byte) (castles[castleIndex].leftCol + column + f), (byte) (castles[castleIndex].topRow - 1));
          }
          if (castles[castleIndex].leftCol + column + f >= boardWidth ||
              castles[castleIndex].leftCol + column + f < boardWidth &&
              !isVisible(castles[castleIndex].leftCol + column + f, castles[castleIndex].topRow + 1,
                         4) ||
              castles[castleIndex].leftCol + column < 0 ||
              castles[castleIndex].leftCol + column >= boardWidth) {
            drawFogAt((byte) (castles[castleIndex].leftCol + column + f), (byte) (castles[castleIndex].topRow + 1));
          }
        }

      }

    }
  }

  private void drawMinimapCastles() {
    int edgeRowShift = 0, middleRowShift = 0;
    byte castleIndex = 0;
    for (; castleIndex < castleCount; castleIndex++) {
      byte bx = castles[castleIndex].leftCol;
      byte by = castles[castleIndex].topRow;
      // PALETTE is indexed by the tile's column value, so that value must stay within the palette.
      graphics.setColor(PALETTE[castles[castleIndex].ownerSide]);

      if (by % 2 == 0)
        edgeRowShift = 0;
      else
        edgeRowShift = 2;

      byte i = 0;
      // The top and bottom lines of a tile each cover 3 minimap cells; on odd rows they are
      // shifted right by 2 px.
      for (; i < 3; i++) {
        if (bx + i >= colOffset && bx + i < colOffset + visibleCols && by >= rowOffset &&
            by < rowOffset + visibleRows)
          graphics.fillRect(boardOffsetX + (bx - colOffset + i) * 4 + edgeRowShift, boardOffsetY + (by - rowOffset) * 4, 4, 4);
        if (bx + i >= colOffset && bx + i < colOffset + visibleCols && by + 2 >= rowOffset &&
            by + 2 < rowOffset + visibleRows)
          graphics.fillRect(boardOffsetX + (bx - colOffset + i) * 4 + edgeRowShift, boardOffsetY + (by - rowOffset + 2) * 4, 4, 4);
      }

      // On even rows the 4-cell middle line starts one column to the left. bx is moved here and
      // restored right after the loop, so the badge below still uses the tile's own column.
      if (by % 2 == 0)
        bx--;

      byte c = 0;
      for (; c < 4; c++) {
        if (by % 2 == 0)
          middleRowShift = 2;
        else
          middleRowShift = 0;
        if (bx + c >= colOffset && bx + c < colOffset + visibleCols && by + 1 >= rowOffset &&
            by + 1 < rowOffset + visibleRows)
          graphics.fillRect(boardOffsetX + (bx - colOffset + c) * 4 + middleRowShift, boardOffsetY + (by - rowOffset + 1) * 4, 4, 4);
      }

      if (by % 2 == 0)
        bx++;

      byte endCol;
      if (by % 2 == 0)
        endCol = (byte) (visibleCols + colOffset);
      else
        endCol = (byte) (visibleCols + colOffset - 1);

      if (bx + 2 >= colOffset && bx < endCol && by + 2 >= rowOffset &&
          by < rowOffset + visibleRows)
        drawBadge((byte) 3, boardOffsetX + (bx - colOffset) * 4 - middleRowShift, boardOffsetY + (by - rowOffset) * 4);
    }
  }

  private void drawCursorFrame() {
    graphics.setColor(0xffffff);
    // The width is taken from overlayWidth and the height from overlayHeight, each scaled by 4 px per
    // cell.
    graphics.drawRect(baseX * 4 + boardOffsetX, baseY * 4 + boardOffsetY, overlayWidth * 4, overlayHeight * 4);
  }

  public void drawExitTab() {
    graphics.setFont(font);
    int buttonY = frameY + panelHeight - 22;
    char[] c = GameTexts.buttonLabels[9].toCharArray();
    int buttonWidth = font.charsWidth(c, 0, c.length);
    // The button is centered in the part of the frame right of innerOffset, with 3 px of padding
    // on each side and a height of 18, ending 4 px above the frame bottom.
    int buttonX = panelX + innerOffset + (panelWidth - innerOffset - buttonWidth) / 2;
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


	void drawStats() {
		drawFramedBox(frameX, frameTop, 140, 105);

		int dividerY = frameTop + 18 + 1;
		graphics.drawLine(frameX, dividerY, frameX + 140, dividerY);
		graphics.setFont(font);

		String title = GameTexts.statLabels[2];
		int cy = frameTop + 18; // vertical cursor
		graphics.drawString(title, screenWidth / 2, frameTop + 1, 1 | 16);

		cy += 2;
		int leftX = frameX + 8 + 1;

		cy += 5;
		graphics.setColor(0);
		graphics.setFont(font);
		graphics.drawString(GameTexts.statLabels[6], leftX, cy, 4 | 16);

		int goldAmount = treasury[0];
		String str = new StringBuffer().append("").append(goldAmount).toString();
		// Right-aligns the value: right edge, minus the 8-pixel margin, minus the string width.
		graphics.drawString(str, frameX + 140 - 8 - font.charsWidth(str.toCharArray(), 0, str.length()), cy, 4 | 16);

		cy += 16 + 2;

		graphics.setFont(smallFont);
		graphics.drawString(GameTexts.statLabels[3], leftX, cy, 4 | 16);
		int incomeTotal = totalIncome((byte) 0);
		String incomeText = new StringBuffer().append("").append(incomeTotal).toString();
		graphics.drawString(incomeText, frameX + 140 - 8 - smallFont.charsWidth(incomeText.toCharArray(), 0, incomeText.length()), cy, 4 | 16);
											
		cy += 16;
		cy += 2;

		graphics.drawString(GameTexts.statLabels[4], leftX, cy, 4 | 16);
		int upkeepTotal = totalUpkeep((byte) 0);
		String upkeepText;
		// A positive attack total is shown as a deduction. Zero or less is shown as 0, but the raw
		// value is still subtracted below.
		if (upkeepTotal > 0)
			upkeepText = new StringBuffer().append("-").append(upkeepTotal).toString();
		else
			upkeepText = "0";

		graphics.drawString(upkeepText, frameX + 140 - 8 - smallFont.charsWidth(upkeepText.toCharArray(), 0, upkeepText.length()), cy, 4 | 16);

		cy += 16;
		cy += 2;

		graphics.fillRect(frameX + 8, cy + 1, 127, 2);
		cy += 5;

		graphics.setFont(font);
		graphics.drawString(GameTexts.statLabels[5], leftX, cy, 4 | 16);
		int remaining = incomeTotal - upkeepTotal;
		String totalStr = new StringBuffer().append("").append(remaining).toString();
		graphics.drawString(totalStr, frameX + 140 - 8 - font.charsWidth(totalStr.toCharArray(), 0, totalStr.length()), cy, 4 | 16);
	}

	/** Paints a marker. */
	public void drawMarker(byte markerSide, byte pieceCount, int xCord, int yCord) {
		graphics.setClip(xCord, yCord, 14, 5);
		// Column frame from tileOffset; row from markerSide, in 15-pixel blocks, plus pieceCount, in
		// 5-pixel steps.
		graphics.drawImage(tileImages[10], xCord - 14 * tileOffset, yCord
					- markerSide * 15 - pieceCount * 5, Graphics.TOP | Graphics.LEFT );
		graphics.setClip(0, 0, screenWidth, screenHeight);

	}

	public void drawVisibleCells() {
			// Row and column are bytes, so this only works while the board stays within 127 cells
			// each way.
			for (byte row = (byte) originY; row < viewRows + originY; row++) {

				int maxCol = 0;
				// what is the maximum corrdinat of col.

				if (row % 2 == 0) {
					// Even rows have one more cell than odd rows. The bound is capped at the board
					// width so the loop never indexes past the map.
					if (viewCols + originX + 1 < boardWidth)
						maxCol = viewCols + originX + 1;
					else
						maxCol = viewCols + originX;
				} else {
					if (viewCols + originX < boardWidth)
						maxCol = viewCols + originX;
					else
						maxCol = viewCols + originX - 1;
				}
				// When scrolled right, also draw the column just left of the view, because the
				// shifted half cell at the left edge is partly on screen.
				int   addition = 0;

				if (this.originX > 0)
					addition = -1;

				for (byte col = (byte) (originX + addition); col < maxCol; col++) {
					// Cells without visibility flag 4 are covered with frame 5.
					if (this.isVisible((int) col, (int) row, 4) == false) {
						drawFogAt(col, row);
					}
				}
			}
	}
	
	private void drawEmptyCells() {
		graphics.setColor(0);
		int rowStart = this.boardOffsetY;
		// Minimap at 4 pixels per cell. Odd rows are shifted 2 pixels and hold one cell fewer,
		// following the main board's half-cell offset.
		for (byte row = (byte) rowOffset; row < this.visibleRows + this.rowOffset; row++) {
			int cellX;
			if (row % 2 == 0)
				cellX = this.boardOffsetX;
			else
				cellX = this.boardOffsetX + 2;
			byte maxCol;
			if (row % 2 == 0)
				maxCol = this.visibleCols;
			else
				maxCol = (byte) (this.visibleCols - 1);

			for (byte col = this.colOffset; col < maxCol + this.colOffset; col++) {
				if (!isVisible((int) col, (int) row, 4))
					graphics.fillRect(cellX, rowStart, 4, 4);
				cellX += 4;
			}
			rowStart += 4;
		}
	}

	private void drawCursor() {
		int drawX;
		int drawY;

		// Odd rows are shifted right by half a cell, 8 of 16 pixels. Whether a screen row counts
		// as odd depends on the parity of originY, so the shift swaps when originY is odd.
		if (originY % 2 == 0) {
			if (cursorY % 2 == 0) {
				drawX = cursorX * 16;
				drawY = cursorY * 12;
			} else {
				drawX = cursorX * 16 + 8;
				drawY = cursorY * 12;
			}
		} else {
			if (cursorY % 2 == 0) {
				drawX = cursorX * 16 + 8;
				drawY = cursorY * 12;
			} else {
				drawX = cursorX * 16;
				drawY = cursorY * 12;
			}
		}

		drawX += 8;
		drawY += 8;
		
		// The cursor sprite holds two 13-pixel frames. The first is shown over a visible cell
		// flagged 1 or 2 while a unit is selected; otherwise the image is moved left to show the
		// second.
		graphics.setClip(drawX, drawY, 13, 12 + 2);
		if (isVisible(originX + cursorX, originY + cursorY, 4)
				&& (isVisible(originX + cursorX, originY + cursorY, 1) || isVisible(
						originX + cursorX, originY + cursorY, 2))
				&& selectedUnit != -1 && troops[0][selectedUnit] != null) {

			graphics.drawImage(tileImages[5], drawX, drawY, Graphics.TOP
					| Graphics.LEFT);
		} else {
			graphics.drawImage(tileImages[5], drawX - 13, drawY, Graphics.TOP
					| Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Paints the HP bar of a unit.
	 * @param side - side of the unit */
	public void drawHealthBar(short x, short y, byte side, byte index) {
		synchronized (this) {
			graphics.setColor(0);
			graphics.drawRect(x, y, 2, 17);
			graphics.setColor(0xFFFFFF);

			graphics.drawLine(x + 1, y + 1, x + 1, y + 17 - 1);
			int yCordinat;
			// A range of 0 or less draws only the empty frame.
			if (troops[side][index].hitPoints > 0) {
				// Integer maths gives barH = 15 * range / 10, so range 10 fills the 15-pixel
				// interior of the frame. For example, range 4 gives barH 6. The byte cast keeps
				// the value correct only while 15 * range / 10 stays under 128.
				byte barH = (byte) (15 * (10 * troops[side][index].hitPoints / 10) / 10);
				// The bar height as a percentage of the 15-pixel interior, so range 4 gives 40,
				// which falls in the second band, and a full bar gives 100.
				int healthPct = barH * 100 / 15;
				
				if (healthPct <= 25) {
					graphics.setColor(16711680);
				} else if (healthPct <= 50) {
					graphics.setColor(16776960);
				} else if (healthPct <= 75) {
					graphics.setColor(65280);
				} else {
					graphics.setColor(255);
				}
				yCordinat = y + 17 - 1;
				
				graphics.drawLine(x + 1, yCordinat, x + 1, yCordinat - barH);

			}
		}
	}

	public void drawDetailPanel() {
		// draws details of the current unit.

		int textX = panelX + innerOffset + 6;
		int textY = frameY + headerOffset + 6;
		graphics.setColor(0); //black
		
		graphics.setFont(smallFont);
		
		graphics.drawString(GameTexts.castleNames[castles[currentCastle].nameIndex], textX, textY, 4 | 16);
		textY += 16;
		
		// The row is shown counted from 1.
		graphics.drawString(new StringBuffer().
				append(GameTexts.cityMenuLabels[9]).
				append(castles[currentCastle].castleLevel + 1).toString(), textX, textY, 4 | 16);
		
		textY += 16;
		graphics.drawString(new StringBuffer().
				append(GameTexts.cityMenuLabels[10]).
				append(levelIncomes[castles[currentCastle].castleLevel]).toString(), textX, textY,4 | 16);
		
		textY += 16;
		graphics.drawString(GameTexts.cityMenuLabels[11], textX, textY, 4 | 16);
		int dotX = textX + smallFont.charsWidth(GameTexts.cityMenuLabels[11].toCharArray(),
		0, GameTexts.cityMenuLabels[11].length());
		drawFlag(castles[currentCastle].ownerSide, dotX, textY);
	}

	private void drawBackground() {
		graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawTerrain() {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		int dy = 0;
		for (int mapRow = originY; mapRow < viewRows + originY; mapRow++) {
			// what is the maximum corrdinat of col
			int rowEndCol = 0;
			if (mapRow % 2 == 0) {
				if (viewCols + originX + 1 < boardWidth)
					rowEndCol = viewCols + originX + 1;
				else
					rowEndCol = viewCols + originX;
			} else {
				if (viewCols + originX < boardWidth)
					rowEndCol = viewCols + originX;
				else
					rowEndCol = viewCols + originX - 1;
			}

			int addition = 0;

			if (originX > 0)
				addition = -1;
			for (int i = originX + addition; i < rowEndCol; i++) {
				if (isVisible(i, mapRow, 4)) {
					if (originY % 2 == 0) {
						if (mapRow % 2 == 0)
							drawCell(mapGrid[i][mapRow], (i - originX) * 16, (mapRow - originY) / 2 * 24, cellStates[i][mapRow]);
						else
							drawCell(mapGrid[i][mapRow], (i - originX) * 16 + 8,
									(mapRow - originY) * 12, cellStates[i][mapRow]);
					} else {
						if (mapRow % 2 != 0)
							drawCell(mapGrid[i][mapRow], (i - originX) * 16 + 8,
									(mapRow - originY) / 2 * 24, cellStates[i][mapRow]);
						else
							drawCell(mapGrid[i][mapRow], (i - originX) * 16, (mapRow - originY) * 12, cellStates[i][mapRow]);
					}
				}
			}
		}

	}

	public void drawCell(byte terrainType, int x, int y, byte animStep) {
			// Every sprite draw works the same way: clip to one frame, then shift the sheet left
			// by frame index times frame width. The clip is then restored to the full screen,
			// which later drawing depends on.
			graphics.setClip(x, y, 16, 16 + 1);
			if (terrainType == 1) {
				graphics.drawImage(waterImage, x - animStep * 16, y, Graphics.TOP | Graphics.LEFT);
			} else if (terrainType == 2) {
				graphics.drawImage(iconImage, x - animStep * 16, y, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(tileImages[2], x - terrainType * 16, y, Graphics.TOP	| Graphics.LEFT);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawBattleTile(byte tileKind, int x, int y) {
			graphics.setClip(x, y, 16, 16);
			if (tileKind == 1) {
				graphics.drawImage(arrowLeft, x - arrowIndex * 16, y, Graphics.TOP | Graphics.LEFT);
			} else if (tileKind == 2) {
				graphics.drawImage(arrowRight, x - arrowIndex * 16, y, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(tileImages[2], x - tileKind * 16, y - 17, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawColorCells() {
		graphics.setColor(0);
		graphics.fillRect(this.boardOffsetX, this.boardOffsetY, boardWidthPx, boardHeightPx);

		int rowDy = this.boardOffsetY;
		for (byte row = this.rowOffset; row < this.visibleRows + this.rowOffset; row++) {

			int columnX;
			if (row % 2 == 0)
				columnX = this.boardOffsetX;
			else
				columnX = this.boardOffsetX + 2;
			byte columnCount;

			if (row % 2 == 0)
				columnCount = this.visibleCols;
			else
				columnCount = (byte) (this.visibleCols - 1);

			for (byte col = this.colOffset; col < columnCount + this.colOffset; col++) {
				// colorTable is indexed by the terrain value, so it needs an entry for every value
				// that mapGrid can hold.
				graphics.setColor(colorTable[this.mapGrid[col][row]]);
				graphics.fillRect(columnX, rowDy, 4, 4);
				columnX += 4;
			}

			rowDy += 4;
		}
	}

	private void drawFooter() {
			// Only the first loadBarWidth pixels of the footer show, so raising loadBarWidth reveals it
			// from left to right.
			graphics.setClip(0, screenHeight - 15, this.loadBarWidth, 15);
			graphics.drawImage(footer, 0, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawSplash() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	void drawTierMark(int xCord, int yCord, byte pieceSide, byte pieceSlot) {
		xCord += 12;
		yCord += 12;
		byte unitTier = getUnitTier(pieceSide, pieceSlot);
		// Only tiers 1 and 2 have a marker; any other tier draws nothing.
		if (unitTier == 1) {
			graphics.setClip(xCord, yCord, 6, 6);
			graphics.drawImage(tileImages[6], xCord - 72, yCord - 26,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else if (unitTier == 2) {
			graphics.setClip(xCord, yCord, 6, 6);
			graphics.drawImage(tileImages[6], xCord - 78, yCord - 26, 20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/** paints the current menu in the action box */
	public void drawCastleTabs() {
		graphics.setColor(0); //black
		graphics.setFont(font);
		if (actionMode != 5) {
			graphics.drawString(GameTexts.cityMenuLabels[actionMode], 
						(screenWidth + this.innerOffset) / 2, frameY + 2, 
							Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString(GameTexts.cityMenuLabels[24],
					(screenWidth + this.innerOffset) / 2, frameY + 2,
						Graphics.HCENTER | Graphics.TOP);
		}
		graphics.setColor(13871522);
		// The highlight is 21 pixels tall at 20-pixel spacing, so it overlaps the next slot by one
		// pixel.
		graphics.fillRect(panelX + 1, frameY + 1 + actionMode * 20,
				this.innerOffset - 1, 21);
		graphics.drawImage(tileImages[1], panelX + 2, frameY + 1, Graphics.TOP | Graphics.LEFT);
	}

	public void drawBadge(byte badgeIndex, int badgeX, int badgeY) {
		graphics.setClip(badgeX, badgeY, 18, 18);
		graphics.drawImage(tileImages[6], badgeX - badgeIndex * 18, badgeY - 13, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);

	}

	public void drawIcon(byte type, int xCord, int yCord) {
		graphics.setClip(xCord, yCord, 11, 11);
		graphics.drawImage(tileImages[4], xCord, yCord - type * 11, Graphics.TOP
				| Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawPathPreview() {
		graphics.setColor(0xFFFFFF);
		byte column, row;
		short hp;

		column = troops[moveTask.side][moveTask.unit].column;
		row = troops[moveTask.side][moveTask.unit].row;
		int acc;
		acc = 0;
		hp = groupMovePoints(moveTask.side,	moveTask.unit);

		int stepRow = 0;

		if (moveTask.path[0] > 0) {
			// path[0] holds the step count. Steps run from path[path[0]] down to path[2] here;
			// path[1] is the last step and is handled after the loop.
			for (int i = moveTask.path[0]; i > 1; i--) {
				// Converts a linear cell index from the path into a row. Even rows hold boardWidth
				// cells and odd rows one fewer, so a row averages boardWidth - 0.5 cells; scaling
				// by 10 keeps this in integers. With boardWidth 10 and index 25: 250 / 95 = row 2.
				stepRow = (int) ((moveTask.path[i] * 10) / (boardWidth * 10 - 5));
				// Column within the row: the index minus the cells in all earlier rows. Continuing
				// the example, rows 0 and 1 hold 19 cells, so 25 - 19 gives column 6.
				int stepCol = moveTask.path[i] - (stepRow * boardWidth - (stepRow / 2));
				if (hp
						- computeMoveCost(moveTask.path[i], moveTask.side,moveTask.unit) < 0) {
					if (hp <= 0 || mapGrid[stepCol][stepRow] != 4) {
						// The colour is never reset, so once one step cannot be afforded, that
						// step and every later marker use this colour.
						graphics.setColor(16744448);
					}
				}

				if (stepCol >= originX && stepCol <= originX + viewCols
						&& stepRow >= originY && stepRow <= originY + viewRows)
					drawStepMarker((byte) stepCol, (byte) stepRow);
				// Entering terrain 4 with points left uses up all remaining points, or only one
				// when canFly is true, instead of computeMoveCost.
				if (mapGrid[stepCol][stepRow] == 4 && hp > 0) {
					if (!canFly(moveTask.side, moveTask.unit))
						hp = 0;
					else
						--hp;
				} else
					hp -= computeMoveCost(moveTask.path[i], moveTask.side, moveTask.unit);
			}

			short health = 0;
			stepRow = (int) ((moveTask.path[1] * 10) / (boardWidth * 10 - 5));
			int stepCol = moveTask.path[1] - (stepRow * boardWidth - (stepRow / 2));
			if (stepCol >= originX && stepCol <= originX + viewCols && stepRow >= originY
					&& stepRow <= originY + viewRows) {
				int iconX = 16 * (stepCol - originX);
				int iconY = 12 * (stepRow - originY);
				if (stepRow % 2 != 0)
					iconX += 8;
				if (mapGrid[stepCol][stepRow] == 4 && hp > 0) {
					health = 0;
				} else
					health = (short) (hp - computeMoveCost(
							moveTask.path[1], moveTask.side,
							moveTask.unit));

				// A cost of 0 only marks the end cell. Otherwise the end cell is also selected and
				// the target cell's terrain cost is charged before its icon is chosen.
				if (moveTask.mode == 0) {
					graphics.setClip(iconX, iconY, 11, 11);
					if (health >= 0)
						drawIcon((byte) 1, iconX + 4, iconY + 3);
					else {
						drawIcon((byte) 0, iconX + 3, iconY + 3);
					}
				} else {
					if (health < 0 && (health <= 0 || mapGrid[stepCol][stepRow] != 4))
						graphics.setColor(16744448);
					drawStepMarker((byte) stepCol, (byte) stepRow);
					iconX = 16 * (moveTask.targetCol - originX);
					iconY = 12 * (moveTask.targetRow - originY);
					if (moveTask.targetRow % 2 != 0)
						iconX += 8;
					health -= terrainCosts[mapGrid[moveTask.targetCol][moveTask.targetRow]];
					if (health >= 0)
						drawIcon((byte) 2, iconX + 3, iconY + 3);
					else {
						drawIcon((byte) 0, iconX + 3, iconY + 3);
					}
				}
			}
		} else {
			if (moveTask.mode == 1) {
				int iconX = 16 * (moveTask.targetCol - originX);
				int iconY = 12 * (moveTask.targetRow - originY);
				if (moveTask.targetRow % 2 != 0)
					iconX += 8;
				if ((short) (groupMovePoints(moveTask.side, moveTask.unit) - terrainCosts[mapGrid[moveTask.targetCol][moveTask.targetRow]]) >= 0)
					drawIcon((byte) 2, iconX + 3, iconY + 3);
				else {
					drawIcon((byte) 0, iconX + 3, iconY + 3);
				}
			}
		}

	}

	public void drawFlag(byte flagSide, int flagX, int flagY) {
			graphics.setClip(flagX, flagY, 9, 16);
			graphics.drawImage(tileImages[3], flagX - 9 * tileOffset, flagY - 16 * flagSide, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawNavButtons() {
		//draw left naviagte button 
		if (showTargets)
			drawButton((byte) 0, 2, screenHeight - 18);

		if (showRange	&& currentWindow == 80) {
			drawButton((byte) 1, screenWidth - 14,	screenHeight - 18);
		}
	}

	public void drawFogAt(byte cellCol, byte cellRow) {
		int px;
		int py;

		if (originY % 2 == 0) {
			if (cellRow % 2 == 0) {
				px = (cellCol - originX) * 16;
				py = (cellRow - originY) / 2 * 24;
			} else {
				px = (cellCol - originX) * 16 + 8;
				py = (cellRow - originY) * 12;
			}
		} else {
			if (cellRow % 2 != 0) {
				px = (cellCol - originX) * 16 + 8;
				py = (cellRow - originY) / 2 * 24;
			} else {
				px = (cellCol - originX) * 16;
				py = (cellRow - originY) * 12;
			}
		}

		// Cells starting at or beyond the right edge are skipped.
		if (px < screenWidth)
			drawCell((byte) 5, px, py, (byte) 0);
	}

	private void drawActionBar() {
		graphics.setColor(0x000000);
		graphics.fillRect(0, screenHeight - 24, screenWidth, 24);
		graphics.setFont(font);
		graphics.setColor(0xFFFFFF);
		// Order of precedence: the busy or AI message, then game over, then the menu notice, and
		// only then the phase buttons and score.
		if (autoBattle.inProgress == true || busy == true) {
			graphics.drawString(GameTexts.actionLabels[0], screenWidth / 2, screenHeight - 20, 17);
		} else {
			// draw different frame depend on phase
			if (saving == true) {
				graphics.drawString(GameTexts.actionLabels[2], screenWidth / 2, screenHeight - 20, 17);
			} else {
				if (loadingGame == true)
					graphics.drawString(GameTexts.actionLabels[3], screenWidth / 2, screenHeight - 20, 17);
				else {
					switch (actionPhase) {
					case 0:
						drawButton((byte) 2, 35, screenHeight - 18);
						if (canMove == false)
							drawButton((byte) 4, screenWidth - 14, screenHeight - 18);
						break;
					case 1:
					case 3:
						if ((this.canMove == false) && actionPhase == 1)
							drawButton((byte) 4, screenWidth - 14,	screenHeight - 18);
						drawButton((byte) 5, 35, screenHeight - 18);
						if (actionPhase == 1) {
							if (selectedUnit != -1 && troops[0][selectedUnit] != null)
								drawUnitSprite(2, screenHeight - 17, (byte) 0, troops[0][selectedUnit].type);
						}
						break;
					case 4:
						drawButton((byte) 4, 35, screenHeight - 18);
						if (canMove == false)
							drawButton((byte) 4, screenWidth - 14,	screenHeight - 18);
						break;
					case 2:
						break;
					}// end switch

					graphics.setFont(font);
					graphics.setColor(0xFFFFFF);
					graphics.drawString(new StringBuffer().append("").append(treasury[0]).toString(),	84, screenHeight - 19, 20);
					drawButton((byte) 3, 65, screenHeight - 18);
				}
			}
		}
	}

	private void drawButton(byte buttonFrame, int xCord, int yCord) {
		// Button frames are 13 pixels apart; frame 5 is clipped to 8 pixels wide.
		if (buttonFrame != 5)
			graphics.setClip(xCord, yCord, 13, 13);
		else
			graphics.setClip(xCord, yCord, 8, 13);
		graphics.drawImage(tileImages[6], xCord - buttonFrame * 13, yCord, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawHeader() {
		graphics.setColor(0);
		graphics.drawRect(0, 0, screenWidth - 1, lineHeight + 2);

		graphics.setFont(font);
		graphics.setColor(0);

		// A mapViewMode outside 0 to 2 leaves the title empty.
		if (mapViewMode == 0) {
			graphics.drawString(GameTexts.modeNames[1], screenWidth / 2, 1, 1 | 16);
		} else if (mapViewMode == 1) {
			graphics.drawString(GameTexts.modeNames[2], screenWidth / 2, 1, 1 | 16);
		} else if (mapViewMode == 2) {
			graphics.drawString(GameTexts.modeNames[3], screenWidth / 2, 1, 1 | 16);
		}

		graphics.setColor(0);
		graphics.drawRect(0, screenHeight - lineHeight - 3, screenWidth - 1,
				lineHeight + 2);

		graphics.setFont(font);
		graphics.drawString(GameTexts.modeNames[0], screenWidth / 2, screenHeight
				- lineHeight - 2, 1 | 16);
	}

	public void drawStepMarker(byte i, byte j) {

		// Odd rows are offset 8 pixels, matching the board's half-cell shift.
		if (j % 2 == 0)
			graphics.drawRect(16 * (i - originX) + 5, 12 * (j - originY) + 6, 5, 4);
		else
			graphics.drawRect(8 + 16 * (i - originX) + 5, 12 * (j - originY) + 6, 5, 4);
	}

	private void drawResearchTab() {
		// Clamps researchStart so the carousel never starts past the highest level.
		if (researchStart > highestAffordableType())
			researchStart = highestAffordableType();
		drawArrowMarker((byte) 2, panelX + innerOffset + 4, frameY + 4
				+ panelOffsetY);
		drawArrowMarker((byte) 3, panelX + innerOffset + 15 + 16 * 3 + 6, frameY
				+ 4 + panelOffsetY);

		// Shows three consecutive entries from researchStart, wrapping past highestAffordableType() back to 1. With
		// level 3 and researchStart 2 the order is 2, 3, 1.
		byte k = researchStart;
		for (byte slotIndex = 0; slotIndex <= 2; slotIndex++) {
			drawUnitSprite(panelX + innerOffset + 12 + (16 * slotIndex + 1), frameY
					+ panelOffsetY, castles[currentCastle].ownerSide, k);
			if (k == highestAffordableType())
				k = 0;
			k++;
		}

		graphics.setColor(0x000000);
		graphics.drawLine(panelX + innerOffset + 12 + 16 + 2, frameY + panelOffsetY
				- 2, panelX + innerOffset + 12 + 32 + 1, frameY + panelOffsetY
				- 2);
		graphics.drawLine(panelX + innerOffset + 12 + 16 + 2, frameY + panelOffsetY + 1
				+ 17, panelX + innerOffset + 12 + 32 + 1, frameY + panelOffsetY
				+ 1 + 17);

		graphics.setFont(font);
		int labelY = frameY + lineY;

		// The described entry is the middle one of the three drawn, researchStart + 1 with the same wrap.
		// The lines below frame that middle slot.
		researchType = (byte) (researchStart + 1);
		if (researchType > highestAffordableType())
			researchType = 1;
		graphics.drawString(GameTexts.unitNames[researchType], panelX + innerOffset
				+ 5, labelY, 20);

		graphics.setFont(smallFont);
		labelY += 16 + 6;
		graphics.drawString(new StringBuffer().
				append(GameTexts.cityMenuLabels[19]).
				append(researchCosts[researchType]).toString(),
					panelX + innerOffset + 5, labelY, 20);
		
		labelY += 16;
		graphics.setFont(font);
		
		int width = font.charsWidth(GameTexts.buttonLabels[12].toCharArray(), 0,
						GameTexts.buttonLabels[12].length());
		int infoButtonY = frameY + panelHeight - 20 - 2;
		int infoButtonX = panelX + innerOffset + ((panelWidth - innerOffset) - width)
						/ 2;

		graphics.setColor(12632256);
		graphics.fillRect(infoButtonX, infoButtonY, width, 18);

		graphics.setColor(0x000000);
		graphics.drawRect(infoButtonX, infoButtonY, width, 18);

		graphics.drawString(GameTexts.buttonLabels[12], infoButtonX + 1, infoButtonY, 20);

	}

    private void drawMinimapProduction()
    {
        int i;
        int x;
        int y;

        for(i = 0; i < castleCount; i++)
        {
            if(castles[i].ownerSide == 0)
            {
                // Here leftCol is the horizontal and topRow the vertical map position.
                x = castles[i].leftCol;
                y = castles[i].topRow;
                graphics.setColor(0x808080);
                // The 17 px box sits one map row (4 px) above the unit's row and is cleared to
                // grey before the frame or cross is drawn.
                graphics.fillRect(boardOffsetX+(x-colOffset)*4,boardOffsetY+(y-rowOffset - 1)*4,17,17);
                // buildSlot indexes troopTypes, whose entry is the frame level; -1 draws a cross
                // instead.
                if(castles[i].buildSlot != -1)
                {
                    drawUnitSprite(boardOffsetX+(x-colOffset)*4,boardOffsetY+(y-rowOffset - 1)*4,(byte)0,castles[i].troopTypes[castles[i].buildSlot]);
                    graphics.setFont(smallFont);
                    // the number goes to the right of the cell if it still fits in the map, else to the left
                    if(boardOffsetX+(x-colOffset)*4+16+7 <= boardOffsetX + boardWidthPx)
                    {
                        graphics.setColor(0x808080);
                        graphics.fillRect(boardOffsetX+(x-colOffset)*4+16,boardOffsetY+(y-rowOffset - 1)*4,7,17);
                        graphics.setColor(255,255,255);
                        graphics.drawString(""+castles[i].buildTurns,boardOffsetX+(x-colOffset)*4+16+1,boardOffsetY+(y-rowOffset - 1)*4+1,Graphics.TOP|Graphics.LEFT);
                    }
                    else
                    {
                        graphics.setColor(0x808080);
                        graphics.fillRect(boardOffsetX+(x-colOffset)*4-7,boardOffsetY+(y-rowOffset - 1)*4,7,17);
                        graphics.setColor(255,255,255);
                        graphics.drawString(""+castles[i].buildTurns,boardOffsetX+(x-colOffset)*4-6,boardOffsetY+(y-rowOffset - 1)*4+1,Graphics.TOP|Graphics.LEFT);
                    }
                }
                else
                {
                    graphics.setColor(255,255,255);
                    graphics.drawLine(boardOffsetX+(x-colOffset)*4,boardOffsetY+(y-rowOffset - 1)*4,boardOffsetX+(x-colOffset)*4+16,boardOffsetY+(y-rowOffset - 1)*4 + 17 - 1);
                    graphics.drawLine(boardOffsetX+(x-colOffset)*4,boardOffsetY+(y-rowOffset - 1)*4 + 17 - 1,boardOffsetX+(x-colOffset)*4+16,boardOffsetY+(y-rowOffset - 1)*4);
                }
            }
        }
    }

    private void drawTilePattern(int battleTerrain, int panelHalf)
    {
        int startx;
        int lastx;
        int lasty;

        // 1 draws the left half of the bar area, anything else the right half
        if(panelHalf == 1)
        {
            startx = boardX;
        }
        else
        {
            startx = boardX+(barAreaWidth/2);
        }

        lastx = startx;

        // Patterns 0, 1 and 3 fill with the arrow of the same number, and 4 fills with arrow 1.
        // Pattern 2 puts arrow 2 across the top row over a fill of 0, and battleTerrain 10 puts arrow 4
        // over a fill of 3. Any other value draws nothing.
        switch(battleTerrain)
        {
            case 0:
            case 1:
                // Only whole 16 px tiles are drawn. With barAreaWidth 100 a half is 50 px, so 3
                // columns fit and 2 px stay bare; rows are truncated from innerHeight the same
                // way.
                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    lasty = panelY;
                    for(int l = 0; l < innerHeight / 16; l++)
                    {
                        drawBattleTile((byte)battleTerrain,lastx,lasty);
                        lasty += 16;
                    }
                    lastx += 16;
                }
                break;

            case 2:
                lasty = panelY;
                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    drawBattleTile((byte)2,lastx,lasty);
                    lastx += 16;
                }
                lastx = startx;

                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    lasty = panelY + 16;
                    for(int l = 1; l < innerHeight / 16; l++)
                    {
                        drawBattleTile((byte)0,lastx,lasty);
                        lasty += 16;
                    }
                    lastx += 16;
                }
                break;

            case 3:
                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    lasty = panelY;
                    for(int l = 0; l < innerHeight / 16; l++)
                    {
                        drawBattleTile((byte)3,lastx,lasty);
                        lasty += 16;
                    }
                    lastx += 16;
                }
                break;

            case 4:
                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    lasty = panelY;
                    for(int l = 0; l < innerHeight / 16; l++)
                    {
                        drawBattleTile((byte)1,lastx,lasty);
                        lasty += 16;
                    }
                    lastx += 16;
                }
                break;

            case 10:
                lasty = panelY;
                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    drawBattleTile((byte)4,lastx,lasty);
                    lastx += 16;
                }
                lastx = startx;

                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    lasty = panelY + 16;
                    for(int l = 1; l < innerHeight / 16; l++)
                    {
                        drawBattleTile((byte)3,lastx,lasty);
                        lasty += 16;
                    }
                    lastx += 16;
                }
                break;

            default:
                break;
        }
    }

    public void drawProgressNotice(byte idx)
    {
        // The box starts 23 px above the bottom and is as tall as the font plus 6.
        drawFramedBox(0,screenHeight - 16 - 7,screenWidth - 1,font.getHeight() + 6);
        graphics.setColor(0,0,0);
        graphics.setFont(font);
        graphics.drawString(GameTexts.actionLabels[idx],
                            screenWidth / 2,
                            screenHeight - 5 - 16,
                            Graphics.TOP|Graphics.HCENTER);
    }

    private void drawUpgradeTab()
    {
        int sellWidth;
        int buyWidth;
        int tabButtonX;
        int dy;
        int dx = panelX+innerOffset + 6;
        int yy = frameY+headerOffset + 6;

        graphics.setColor(0,0,0);
        graphics.setFont(smallFont);
// Размеры кнопок с надписями
        buyWidth = font.charsWidth(GameTexts.buttonLabels[11].toCharArray(),0,GameTexts.buttonLabels[11].length());
        sellWidth = font.charsWidth(GameTexts.buttonLabels[13].toCharArray(),0,GameTexts.buttonLabels[13].length());

        // Upgrade details and buttons show only while row is below 3 and the unit is neither hit
        // nor wallSold.
        if((castles[currentCastle].castleLevel < 3)
            && !castles[currentCastle].upgraded
            && !castles[currentCastle].wallSold)
        {
            graphics.drawString(GameTexts.cityMenuLabels[14]+20,
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 16;

            // levelIncomes holds bytes, so the concatenation appends the value as a decimal number.
            // row+1 is at most 3 here because this branch needs row < 3.
            graphics.drawString(GameTexts.cityMenuLabels[15]+levelIncomes[castles[currentCastle].castleLevel+1],
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 16;

            graphics.drawString(GameTexts.cityMenuLabels[16]+(castles[currentCastle].castleLevel + 2),
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 16;

            graphics.drawString(GameTexts.cityMenuLabels[34]+10,
                                dx,yy,Graphics.TOP|Graphics.LEFT);

            // Button 11 always shows; button 13 joins it only when row is above 0. upgradeButton
            // picks the highlighted button in light grey: 0 for button 11, 1 for button 13.
            if (castles[currentCastle].castleLevel > 0)
            {
                dy = frameY + panelHeight - 22;
                // Two buttons with a 12 px gap are centred in the panel, and each rectangle adds 3
                // px of padding per side. Example: panelWidth-innerOffset=120 with widths 40 and
                // 30 starts the first label 19 px in.
                tabButtonX = panelX+innerOffset + (panelWidth - innerOffset - buyWidth - 12 - sellWidth)/2;
                graphics.setFont(font);
                if (upgradeButton == 0)
                {
                    graphics.setColor(192, 192, 192);
                }
                else
                {
                    graphics.setColor(128, 128, 128);
                }
                graphics.fillRect(tabButtonX - 3, dy, buyWidth + 6, 18);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(tabButtonX - 3, dy, buyWidth + 6, 18);
                graphics.drawString(GameTexts.buttonLabels[11], tabButtonX + 1, dy,
                                    Graphics.TOP | Graphics.LEFT);
                tabButtonX += buyWidth + 12;
                if (upgradeButton == 1)
                {
                    graphics.setColor(192, 192, 192);
                }
                else
                {
                    graphics.setColor(128, 128, 128);
                }
                graphics.fillRect(tabButtonX - 3, dy, sellWidth + 6, 18);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(tabButtonX - 3, dy, sellWidth + 6, 18);
                graphics.drawString(GameTexts.buttonLabels[13], tabButtonX + 1, dy,
                                    Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                dy = frameY + panelHeight - 22;
                tabButtonX = panelX+innerOffset + (panelWidth - innerOffset - buyWidth)/2;
                graphics.setFont(font);
                graphics.setColor(192, 192, 192);
                graphics.fillRect(tabButtonX - 3, dy, buyWidth + 6, 18);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(tabButtonX - 3, dy, buyWidth + 6, 18);
                graphics.drawString(GameTexts.buttonLabels[11], tabButtonX + 1, dy,
                                    Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            if((castles[currentCastle].upgraded)
                || (castles[currentCastle].wallSold))
            {
                // The selection is pinned to 1 even though this branch draws no button.
                upgradeButton = 1;
                graphics.setFont(font);
                if (castles[currentCastle].upgraded)
                {
                    graphics.drawString(GameTexts.cityMenuLabels[20],
                                        dx, yy, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    graphics.drawString(GameTexts.cityMenuLabels[33],
                                        dx, yy, Graphics.TOP | Graphics.LEFT);
                }
                yy += 16;

                graphics.setFont(smallFont);
                graphics.drawString(GameTexts.cityMenuLabels[21],
                                    dx, yy, Graphics.TOP | Graphics.LEFT);
                yy += 16;

                graphics.drawString(GameTexts.cityMenuLabels[22],
                                    dx, yy, Graphics.TOP | Graphics.LEFT);
                yy += 16;

                graphics.drawString(GameTexts.cityMenuLabels[23],
                                    dx, yy, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Only button 13 is offered here, so the selection is forced to 1 and that button
                // always draws highlighted.
                upgradeButton = 1;
                graphics.drawString(GameTexts.cityMenuLabels[17],
                                    dx, yy, Graphics.TOP | Graphics.LEFT);
                yy += 16;

                graphics.drawString(GameTexts.cityMenuLabels[18],
                                    dx, yy, Graphics.TOP | Graphics.LEFT);
                yy += 16;

                graphics.drawString(GameTexts.cityMenuLabels[34] + 10,
                                    dx, yy, Graphics.TOP | Graphics.LEFT);

                dy = frameY + panelHeight - 22;
                tabButtonX = panelX+innerOffset + (panelWidth - innerOffset - sellWidth)/2;
                graphics.setFont(font);
                if (upgradeButton == 1)
                {
                    graphics.setColor(192, 192, 192);
                }
                else
                {
                    graphics.setColor(128, 128, 128);
                }
                graphics.fillRect(tabButtonX - 3, dy, sellWidth + 6, 18);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(tabButtonX - 3, dy, sellWidth + 6, 18);
                graphics.drawString(GameTexts.buttonLabels[13], tabButtonX + 1, dy,
                                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void drawRallyTab()
    {
        int toggleWidth;
        int selectWidth;
        int tabButtonX;
        int dy;
        int dx = panelX+innerOffset + 6;
        int yy = frameY+headerOffset + 6;

        graphics.setFont(smallFont);
        graphics.setColor(0,0,0);
        graphics.drawString(GameTexts.cityMenuLabels[25],
                            dx,yy,Graphics.TOP|Graphics.LEFT);
        // The name or fallback text continues on the same line, just after label 25 as measured in
        // smallFont.
        dx += smallFont.charsWidth(GameTexts.cityMenuLabels[25].toCharArray(),0,GameTexts.cityMenuLabels[25].length());

        // rallyTarget holds the index of another unit in units, or -1 for none. That unit's nameIndex picks
        // the name from castleNames.
        if(castles[currentCastle].rallyTarget != -1)
        {
            graphics.drawString(GameTexts.castleNames[castles[castles[currentCastle].rallyTarget].nameIndex],
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 24;
            dx = panelX+innerOffset + 6;

            if(castles[currentCastle].rallyOn)
            {
                graphics.drawString(GameTexts.cityMenuLabels[27]+GameTexts.cityMenuLabels[28],
                                    dx,yy,Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                graphics.drawString(GameTexts.cityMenuLabels[27]+GameTexts.cityMenuLabels[29],
                                    dx,yy,Graphics.TOP|Graphics.LEFT);
            }
        }
        else
        {
            graphics.drawString(GameTexts.cityMenuLabels[26],
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 24;
            dx = panelX+innerOffset + 6;

            if(castles[currentCastle].rallyOn)
            {
                graphics.drawString(GameTexts.cityMenuLabels[27]+GameTexts.cityMenuLabels[28],
                                    dx,yy,Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                graphics.drawString(GameTexts.cityMenuLabels[27]+GameTexts.cityMenuLabels[29],
                                    dx,yy,Graphics.TOP|Graphics.LEFT);
            }
        }

        if(castles[currentCastle].rallyOn)
        {
            toggleWidth = font.charsWidth(GameTexts.buttonLabels[15].toCharArray(),0,GameTexts.buttonLabels[15].length());
        }
        else
        {
            toggleWidth = font.charsWidth(GameTexts.buttonLabels[14].toCharArray(),0,GameTexts.buttonLabels[14].length());
        }
        selectWidth = font.charsWidth(GameTexts.buttonLabels[10].toCharArray(),0,GameTexts.buttonLabels[10].length());

        dy = frameY + panelHeight - 22;
        // This uses the same two-button centring as the status panel. The second button's label
        // and width follow rallyOn, and waypointButton chooses which button is highlighted.
        tabButtonX = panelX+innerOffset + (panelWidth - innerOffset - selectWidth - 12 - toggleWidth)/2;

        graphics.setFont(font);
        if(waypointButton == 0)
        {
            graphics.setColor(0xC0,0xC0,0xC0);
        }
        else
        {
            graphics.setColor(0x80,0x80,0x80);
        }
        graphics.fillRect(tabButtonX-3,dy,selectWidth+6,18);
        graphics.setColor(0,0,0);
        graphics.drawRect(tabButtonX-3,dy,selectWidth+6,18);
        graphics.drawString(GameTexts.buttonLabels[10],tabButtonX,dy,Graphics.TOP|Graphics.LEFT);

        tabButtonX += selectWidth+12;
        if(waypointButton == 1)
        {
            graphics.setColor(0xC0,0xC0,0xC0);
        }
        else
        {
            graphics.setColor(0x80,0x80,0x80);
        }

        graphics.fillRect(tabButtonX-3,dy,toggleWidth+6,18);
        graphics.setColor(0,0,0);
        graphics.drawRect(tabButtonX-3,dy,toggleWidth+6,18);
        if(!castles[currentCastle].rallyOn)
        {
            graphics.drawString(GameTexts.buttonLabels[14],tabButtonX+1,dy,Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            graphics.drawString(GameTexts.buttonLabels[15],tabButtonX+1,dy,Graphics.TOP|Graphics.LEFT);
        }
    }

    private void drawConnectors()
    {
        int i;
        byte colorIndex = 0;
        int vx;
        int vy;
        int tx;
        int ty;
        int dx;
        int dy;

        for(i = 0; i < castleCount; i++)
        {
            // Arrows are drawn only for side-0 castles that are rallyOn and have a target in rallyTarget.
            if((castles[i].ownerSide == 0)
                && (castles[i].rallyOn)
                && (castles[i].rallyTarget != -1))
            {
                // cycle through the six line colours
                graphics.setColor(lineColors[colorIndex]);
                colorIndex++;
                if(colorIndex == 6) colorIndex = 0;
                // +8 and +6 aim at the middle of each unit's mark on the 4 px-per-cell map.
                vx = boardOffsetX+(castles[i].leftCol-colOffset)*4+8;
                vy = boardOffsetY+(castles[i].topRow-rowOffset)*4+6;
                tx = boardOffsetX+(castles[castles[i].rallyTarget].leftCol-colOffset)*4+8;
                ty = boardOffsetY+(castles[castles[i].rallyTarget].topRow-rowOffset)*4+6;

                graphics.drawLine(vx,
                                  vy,
                                  tx,
                                  ty);
                dx = tx-vx;
                dy = ty-vy;

                // vx+dx equals tx, so the arrow head sits on the target unit, not the source.
                int backx = vx + dx;
                int backy = vy + dy;

                // perpendicular to the line, for the arrow head's width
                int dx2 = dy;
                int dy2 = 0 - dx;

                int top1x = 0;
                int top2x = 0;
                int top1y = 0;
                int top2y = 0;

                // The wing offsets are the line's direction scaled to about 10 px back along it
                // and 4 px across it. If integerSqrt(10000) is 100, a line with dx=100, dy=0 gives
                // top1=(10,0) and top2=(0,-4), so the wings end at (tx-10, ty+4) and (tx-10,
                // ty-4). Each divisor is tested for zero first: lines shorter than 10 px get no
                // backward offset, and lines shorter than 4 px get no sideways one.
                if(Math.abs(integerSqrt(dx*dx+dy*dy)/10)!=0)
                top1x = dx/Math.abs(integerSqrt(dx*dx+dy*dy)/10);

                if(Math.abs(integerSqrt(dx*dx+dy*dy)/10)!=0)
                top1y = dy/Math.abs(integerSqrt(dx*dx+dy*dy)/10);

                if(Math.abs(integerSqrt(dx2*dx2+dy2*dy2)/4)!=0)
                top2x = dx2/Math.abs(integerSqrt(dx2*dx2+dy2*dy2)/4);

                if(Math.abs(integerSqrt(dx2*dx2+dy2*dy2)/4)!=0)
                top2y = dy2/Math.abs(integerSqrt(dx2*dx2+dy2*dy2)/4);

                int arrowx1 = backx - top1x - top2x;
                int arrowy1 = backy - top1y - top2y;
                int arrowx2 = backx - top1x + top2x;
                int arrowy2 = backy - top1y + top2y;
                graphics.drawLine(backx, backy, arrowx2, arrowy2);
                graphics.drawLine(backx, backy, arrowx1, arrowy1);
            }
        }
    }

    void drawUnitSprite(int x, int y, byte side, byte pieceType) {
        // Everything, clip included, lands one pixel below the y passed in.
        y++;
        // the strip images hold one 16 px frame per pieceType
        graphics.setClip(x, y, 16, 17);
        switch (side) {
            case 0: {
                // Example: pieceType 3 moves the strip 48 px left, so its pixels 48 to 63 fall in the
                // clip.
                graphics.drawImage(tileImages[7], x - (16 * pieceType), y, Graphics.TOP|Graphics.LEFT);
                break;
            }
            case 1: {
                graphics.drawImage(tileImages[8], x - (16 * pieceType), y, Graphics.TOP|Graphics.LEFT);
                break;
            }
            case 2:
            case 5: {
                // Side 2 and 5 strips start at pieceType 1 and sit 5 px further right. At pieceType 0 the
                // byte cast gives -1, the strip starts 21 px right of x, and nothing falls inside
                // the 16 px clip.
                graphics.drawImage(tileImages[9], x - (16 * (byte)(pieceType - 1)) + 5, y, Graphics.TOP|Graphics.LEFT);
                break;
            }
            default:
                break;
        }
        // Reset so later drawing is not confined to the 16x17 window.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawPieces()
    {
        int i, j;
        int ii;
        int jj;
        int rowEndCol;
        int viewEndRow;
        int border = 0;
        int rx;
        int ry;
        byte cellPieceCount[][] = new byte[viewCols+2][viewRows+2];
        byte shownSide[][] = new byte[viewCols+2][viewRows+2];
        byte shownSlot[][] = new byte[viewCols+2][viewRows+2];

        // When the view is scrolled right, one column to the left is also collected, so pieces
        // overlapping the left edge are still drawn.
        if (originX > 0)
        {
            border = -1;
        }

        // per visible cell: how many pieces stand there, the side and index of the one to draw
        for (i = 0; i < 3; i++) {
            // pieceCounts[i] bounds the scan of side i; null slots are skipped.
            for (j = 0; j < pieceCounts[i]; j++) {
                if(troops[i][j] != null)
                {
                    ii = troops[i][j].column;
                    jj = troops[i][j].row;

                    if(isVisible(ii, jj, 4))
                    {
                        rowEndCol = originX+viewCols;
                        viewEndRow = originY+viewRows;

                        // rowEndCol is this row's right edge. Even rows reach one column further while
                        // the board allows it; odd rows stop one column short once rowEndCol is not below
                        // boardWidth.
                        if ((jj & 1) == 0)
                        {
                            if (rowEndCol + 1 < boardWidth)
                                rowEndCol++;
                        }
                        else
                        {
                            if (!(rowEndCol < boardWidth))
                                rowEndCol--;
                        }

                        if ((ii >= originX+border) && (ii < rowEndCol) && (jj >= originY) && (jj < viewEndRow))
                        {
                            // rx counts from originX+border, so with border -1 the column left of
                            // the window lands at rx 0. The arrays are two wider than viewCols to
                            // hold that column and the extra one on the right.
                            rx = ii - (originX+border);
                            ry = jj - originY;

                            if (cellPieceCount[rx][ry] == 0)
                            {
                                cellPieceCount[rx][ry]++;
                                shownSlot[rx][ry] = (byte)j;
                                shownSide[rx][ry] = (byte)i;
                            }
                            else
                            {
                                // A later piece replaces the one to be shown only when its type is
                                // higher. While scanning side 0, the piece at selectedUnit is
                                // never displaced.
                                if (
                                    ((i != 0) || (shownSlot[rx][ry] != selectedUnit))
                                    &&
                                    (troops[i][j].type > troops[shownSide[rx][ry]][shownSlot[rx][ry]].type)
                                   )
                                {
                                    shownSlot[rx][ry] = (byte)j;
                                    shownSide[rx][ry] = (byte)i;
                                }

                                cellPieceCount[rx][ry]++;
                            }
                        }
                    }
                }
            }
        }

        ii = 0;
        jj = 0;

        if (originX > 0)
        {
            border = -1;
        }
        else
            border = 0;

        for (j = 0; j < viewRows; j++)
        {
            if (originX > 0)
            {
                border = -1;
            }
            else
                border = 0;

            for (i = 0; i < viewCols - (border * 2); i++)
            {
                if ((cellPieceCount[i][j] > 0))
                {
                    // Rows are 12 px apart and every other row is shifted 8 px right. Which rows
                    // shift follows the parity of originY, so the stagger stays tied to the board
                    // row, not the screen row. Example: originY even, i=2, j=3, border 0 gives
                    // (40, 36).
                    if (originY % 2 == 0)
                    {
                        if (j % 2 == 0)
                        {
                            ii=(i+border)*16;
                            jj=(j/2)*24;
                        }
                        else
                        {
                            ii=(i+border)*16+8;
                            jj=(j)*12;
                        }
                    }
                    else
                    {
                        if (j % 2 != 0)
                        {
                            ii=(i+border)*16;
                            jj=(j)*12;
                        }
                        else
                        {
                            ii=(i+border)*16+8;
                            jj=(j)*12;
                        }
                    }

                    // on map tiles 1 and 4 the piece is drawn at level 0 unless canFly holds
                    if(((mapGrid[i+border+originX][j+originY] != 1)
                        && (mapGrid[i+border+originX][j+originY] != 4))
                        || canFly(shownSide[i][j],shownSlot[i][j]))
                    {
                        drawUnitSprite(ii,jj,shownSide[i][j],troops[shownSide[i][j]][shownSlot[i][j]].type);
                    }
                    else
                    {
                        drawUnitSprite(ii,jj,shownSide[i][j],(byte)0);
                    }

                    drawTierMark(ii,jj,shownSide[i][j],shownSlot[i][j]);
                }
            }
        }

        // Markers and health bars get their own pass after every piece, so no neighbouring piece
        // is drawn over them.
        for (j = 0; j < viewRows; j++)
        {
            if (originX > 0)
            {
                border = -1;
            }
            else
                border = 0;

            for (i = 0; i < viewCols - (border * 2); i++)
            {
                if ((cellPieceCount[i][j] > 0))
                {
                    if (j % 2 == 0)
                    {
                        ii=(i+border)*16-3;
                        jj=(j/2)*24-5;
                    }
                    else
                    {
                        ii=(i+border)*16-3+8+1;
                        jj=(j)*12-5;
                    }

                    if (originY % 2 == 1)
                    {
                        if (j % 2 == 1)
                            ii = ii - 8;
                        else
                            ii = ii + 8;
                    }

                    // This local hides the field markerSize; the field is left untouched. One or two
                    // pieces give size 0, three or four size 1, five or more size 2.
                    int markerSize;

                    // marker size grows with the number of pieces in the cell
                    if(2 >= cellPieceCount[i][j])
                        markerSize = 0;
                    else if (4 >= cellPieceCount[i][j])
                        markerSize = 1;
                    else
                        markerSize = 2;

                    drawMarker(shownSide[i][j],(byte)markerSize,ii,jj);
                    drawHealthBar((short)ii,(short)(jj-1),shownSide[i][j],shownSlot[i][j]);
                }
            }
        }

        cellPieceCount = null;
        shownSlot = null;
        shownSide = null;
    }

    private void drawBattleUnits()
    {
        int i;
        int x;
        int y;

        // Counts and id lists are read under the canvas monitor, so code that changes them while
        // synchronized on this cannot do it mid-draw.
        synchronized(this)
        {
            x = boardX + (barAreaWidth/2) + 4;
            y = panelY+unitRowOffsetY;
            for(i = 0; i < defenderCount; i++)
            {
                if(defenderDamage[i] != -1)
                {
                    drawUnitSprite(x,y,defenderSide,troops[defenderSide][defenderIds[i]].type);
                    drawTierMark(x,y,defenderSide,defenderIds[i]);
                    drawHealthBar((short)(x-3),(short)(y-1),defenderSide,defenderIds[i]);
                }

                // The slot advances even for entries marked -1, so each attacker keeps a fixed
                // place. After the third slot (i == 2), drawing moves to the outer column; no
                // third column is ever started.
                y += 21;
                // three per column, then the next column
                if(i == 2)
                {
                    // Attackers fill the right half: first 4 px right of the centre, then 21 px in
                    // from the right edge.
                    x = boardX + barAreaWidth-21;
                    y = panelY+unitRowOffsetY;
                }
            }

            // Defenders mirror this in the left half: first beside the centre, then at the left
            // edge.
            x = boardX + (barAreaWidth/2) - 21;
            y = panelY+unitRowOffsetY;
            for(i = 0; i < attackerCount; i++)
            {
                if(attackerDamage[i] != -1)
                {
                    drawUnitSprite(x,y,attackerSide,troops[attackerSide][attackerIds[i]].type);
                    drawTierMark(x,y,attackerSide,attackerIds[i]);
                    drawHealthBar((short)(x-3),(short)(y-3),attackerSide,attackerIds[i]);
                }

                y += 21;
                if(i == 2)
                {
                    x = boardX + 4;
                    y = panelY+unitRowOffsetY;
                }
            }
            return;
        }
    }

    private void drawMiniMap()
    {
        int i;
        int j;
        int ii;
        int jj;

        for(j = 0; j < 3; j++)
        {
            for(i = 0; i < pieceCounts[j]; i++)
            {
                if(troops[j][i] != null)
                {
                    ii = troops[j][i].column;
                    jj = troops[j][i].row;

                    if(
                        (ii >= colOffset)
                         && (ii < colOffset + visibleCols)
                         && (jj >= rowOffset)
                         && (jj < rowOffset + visibleRows)
                         && (isVisible(ii,jj,4) == true)
                       )
                    {
                        // Each piece is a 4x4 square at 4 px per cell. It is drawn only inside the
                        // window starting at colOffset and rowOffset, and only if isVisible allows it.
                        graphics.setColor(PALETTE[j]);
                        // odd rows are shifted by half a cell
                        if(jj % 2 == 0)
                            graphics.fillRect(boardOffsetX+4*(ii-colOffset),boardOffsetY+4*(jj-rowOffset),4,4);
                        else
                            graphics.fillRect(boardOffsetX+4*(ii-colOffset)+2,boardOffsetY+4*(jj-rowOffset),4,4);
                    }
                }
            }
        }
    }


	/**
	 * Draws a boxed table with a header, column labels and one occupied player-0 cell, plus two
	 * arrow markers at the right edge.
	 */
	void drawArmyWindow() {
		byte rowHeight = 17;
		byte headerHeight = 18;
		int boxWidth = 140;
		byte padding = 4;
		int headerY = frameTop;
		// The box height uses the initial row height of 17: 18 + 17*2 + 4*2 = 60 px.
		drawFramedBox(frameX, headerY, boxWidth, headerHeight + rowHeight * 2
				+ padding * 2);
		graphics.drawLine(frameX, headerY + headerHeight, frameX + boxWidth,
				headerY + headerHeight);
		graphics.setFont(font);
		graphics.drawString(GameTexts.statLabels[0], screenWidth / 2,
				headerY + 1, Graphics.TOP | Graphics.HCENTER);

		int startX = frameX + 8;
		// Rows below the labels are spaced 21 px apart, not 17. The box height above is already
		// fixed.
		rowHeight = 21;
		int column2X = frameX + 34;
		int column3X = frameX + upkeepColumnX;
		int column4X = frameX + moveColumnX;
		int rowY = headerY + headerHeight + padding - 2;

		graphics.setFont(smallFont);
		graphics.setColor(0);
		graphics.drawString(GameTexts.statLabels[7], column2X - 25, rowY,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameTexts.statLabels[8], column3X - 32, rowY,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameTexts.statLabels[9], column4X - 25, rowY,
				Graphics.TOP | Graphics.LEFT);
		rowY += rowHeight;

		byte shown = 0;
		byte idx = focusIndex;
		final byte startSlot = focusIndex;
		// Scans forward from focusIndex, wrapping to 0 after pieceCounts[0] - 1. It stops at the
		// first occupied cell or after one full cycle. focusIndex must be below pieceCounts[0], or
		// the wrap never returns to it and the loop never ends when no cell is occupied.
		do {
			if (troops[0][idx] != null) {
				graphics.setColor(0x00ff872b);
				graphics.fillRect(frameX + 1, rowY - 2, boxWidth - 1,
						rowHeight);
				drawUnitSprite(startX, rowY, (byte) 0, troops[0][idx].type);
				drawTierMark(startX, rowY, (byte) 0, idx);
				drawHealthBar((short) (startX - 4), (short) rowY, (byte) 0, idx);

				// The "G" mark shows when target is -2 or any value of 0 or more. Only -1 and
				// other negatives leave it off.
				if (troops[0][idx].leaderIndex == -2 || troops[0][idx].leaderIndex > -1) {
					graphics.setColor(0x00ffffff);
					graphics.setFont(highlightFont);
					graphics.drawString("G", startX + 16, rowY,
							Graphics.TOP | Graphics.LEFT);
				}
				rowY++;

				graphics.setFont(smallFont);
				graphics.setColor(0);
				// values are right-aligned under their column labels
				String s = "" + troops[0][idx].experience;
				// Example: a 30 px label and a 6 px value give column2X + 24, then shifted 20 px
				// left.
				int movesX = column2X
						+ smallFont.charsWidth(
								GameTexts.statLabels[7].toCharArray(), 0,
								GameTexts.statLabels[7].length())
						- smallFont.charsWidth(s.toCharArray(), 0, s.length());
				graphics.drawString(s, movesX - 20, rowY, Graphics.TOP
						| Graphics.LEFT);

				s = "" + upkeepCosts[troops[0][idx].type];
				int costX = column3X
						+ smallFont.charsWidth(
								GameTexts.statLabels[8].toCharArray(), 0,
								GameTexts.statLabels[8].length())
						- smallFont.charsWidth(s.toCharArray(), 0, s.length());
				graphics.drawString(s, costX - 40, rowY, Graphics.TOP
						| Graphics.LEFT);

				s = "" + groupMovePoints((byte) 0, idx);
				int movePointsX = column4X
						+ smallFont.charsWidth(
								GameTexts.statLabels[9].toCharArray(), 0,
								GameTexts.statLabels[9].length())
						- smallFont.charsWidth(s.toCharArray(), 0, s.length());
				graphics.drawString(s, movePointsX - 40, rowY, Graphics.TOP
						| Graphics.LEFT);

				shown++;
				rowY += rowHeight - 5;
			}
			// Wraps within the first pieceCounts[0] cells of row 0.
			if (idx < pieceCounts[0] - 1) {
				idx++;
			} else {
				idx = 0;
			}
		} while (shown < 1 && idx != startSlot);
		drawArrowMarker((byte) 0, frameX + boxWidth - 13, headerY + headerHeight
				+ 24);
		drawArrowMarker((byte) 1, frameX + boxWidth - 13, headerY + headerHeight
				+ 33);
	}

	public void drawBattleWindow() {
		drawBattlePanels();
		drawBattleUnits();
		if (blinkOn) {
			drawBadge((byte) 2, blinkX, blinkY);
		}
	}

	/**
	 * Draws the focused unit's three part slots, a red selector on slot replaceSlot, and a button.
	 */
	private void drawReplaceSlotPanel() {
		drawFramedBox(panelX, frameY, panelWidth, panelHeight);
		graphics.setFont(font);
		graphics.drawString(GameTexts.cityMenuLabels[6], panelX + panelWidth
				/ 2, frameY + 3, Graphics.TOP | Graphics.HCENTER);
		graphics.drawLine(panelX, frameY + headerOffset, panelX + panelWidth,
				frameY + headerOffset);

		byte slotSpacing = 23;
		int slotX = panelX + panelWidth / 2 - 31;
		int slotY = frameY + 16 + 10;
		// The slots are 17 px squares placed 23 px apart, starting 31 px left of the panel centre.
		// For example, centre 100 puts them at x = 69, 92 and 115.
		for (byte b = 0; b < 3; b++) {
			graphics.setColor(0);
			graphics.drawRect(slotX, slotY, 17, 17);
			graphics.setGrayScale(0xaa);
			graphics.fillRect(slotX, slotY, 17, 17);
			// A part of -1 marks an empty slot. It stays a plain grey square.
			if (castles[replaceCastle].troopTypes[b] != -1) {
				drawUnitSprite(slotX, slotY, castles[replaceCastle].ownerSide,
						castles[replaceCastle].troopTypes[b]);
			}
			slotX = slotX + slotSpacing;
		}
		slotY--;

		// The selector is one pixel left of and larger than its slot, so it frames the slot's
		// outline.
		final int selectorX = panelX + panelWidth / 2 - 31 - 1
				+ replaceSlot * slotSpacing;
		graphics.setColor(0x00ff0000);
		graphics.drawRect(selectorX, slotY, 18, 19);
		final int btnH = 18;
		int btnY = frameY + panelHeight - 25;
		graphics.setFont(font);
		byte width = (byte) font.charsWidth(GameTexts.buttonLabels[5]
				.toCharArray(), 0, GameTexts.buttonLabels[5].length());
		int btnX = panelX + (panelWidth - width) / 2;
		graphics.setColor(0xc0c0c0);
		graphics.fillRect(btnX, btnY, width, btnH);
		graphics.setColor(0);
		graphics.drawRect(btnX, btnY, width, btnH);
		graphics.drawString(GameTexts.buttonLabels[5], btnX + 1, btnY + 2,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws up to stackSize pieces, taken from troops[0] through stackPieces, only while
	 * currentSide is 0.
	 */
	private void drawStackInfo() {
		drawFramedBox(boxX, boxY, boxWidth, boxHeight);

		if (currentSide == 0) {
			int yy = boxY + 2;
			// Three pieces per row at a 24 px pitch. Pieces 3 to 5 go on a second row 20 px lower.
			// stackSize must not exceed the lengths of stackDetached and stackPieces.
			for (byte i = 0; i < stackSize; i++) {
				if (!stackDetached[i]) {
					drawUnitSprite(boxX + 6 + i % 3 * 24, yy + 3, (byte) 0,
							troops[0][stackPieces[i]].type);
					drawTierMark(boxX + 6 + i % 3 * 24, yy + 3, (byte) 0,
							stackPieces[i]);
					drawHealthBar((short) (boxX + 3 + i % 3 * 24),
							(short) (yy + 2), (byte) 0, stackPieces[i]);
				} else {
					// Disabled pieces draw their image with column 5 instead of 0. The hit and
					// health overlays stay the same.
					drawUnitSprite(boxX + 6 + i % 3 * 24, yy + 3, (byte) 5,
							troops[0][stackPieces[i]].type);
					drawTierMark(boxX + 6 + i % 3 * 24, yy + 3, (byte) 0,
							stackPieces[i]);
					drawHealthBar((short) (boxX + 3 + i % 3 * 24),
							(short) (yy + 2), (byte) 0, stackPieces[i]);
				}
				if (i == 2)
					yy += 20;
			}
			// With a single piece there is nothing to choose, so no selection frame is drawn.
			if (stackSize > 1) {
				graphics.setColor(0x00ff0000);
				int x = boxX + 2 + selectedIndex % 3 * 24;
				int y = boxY + 3;
				if (selectedIndex >= 3)
					y += 20;
				graphics.drawRect(x, y, 22, 20);
			}
		}
	}

	/**
	 * Draws menu dialogIndex over the background. menuOptionCounts gives its option count.
	 */
	public void drawMainMenu() {

		this.graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP
				| Graphics.LEFT);
		graphics.setFont(font);
		graphics.setColor(0x00990000);
		for (byte j = 0; j < menuOptionCounts[dialogIndex]; j++) {
			byte i;
			i = j;
			// In menu 2, options above maxUnlockedLevel are hidden, except option 5. Hidden options
			// still keep their slot, so a gap is left where they would be.
			if (dialogIndex == 2 && j > maxUnlockedLevel && j != 5)
				continue;

			// Maps the option position j to a label index. In menu 3, the first label follows
			// difficulty and the rest start at 3. In menu 5, the labels track soundOn and
			// gameDifficulty.
			if (dialogIndex == 3) {
				if (j == 0) {
					i = mapSize;
				} else {
					i = (byte) (j + 2);
				}
			} else if (dialogIndex == 4) {
				graphics.drawString("" + highScore, screenWidth / 2, 42,
						Graphics.TOP | Graphics.HCENTER);
			} else if (dialogIndex == 5) {
				if (j == 0) {
					if (soundOn) {
						i = 0;
					} else {
						i = 1;
					}
				} else if (j == 1) {
					i = (byte) (2 + gameDifficulty);
				} else {
					i = 5;
				}
			}
			final int optionSpacing = 23;
			// Options sit 23 px apart from y = 50. Their button and text are drawn 10 px higher.
			final int optionY = 50 + j * optionSpacing;
			final int labelY = optionY + 1 - 10;
			if (menuIndex == j) {
				this.graphics.drawImage(imgCursor, screenWidth / 2, optionY
						- 10, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0x00cc6600);
			} else {
				this.graphics.drawImage(this.buttonImage, screenWidth / 2,
						optionY - 10, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(0x00990000);
			}
			graphics.drawString(GameTexts.menuOptions[dialogIndex][i],
					screenWidth / 2, labelY + 1, Graphics.TOP
							| Graphics.HCENTER);
		}

		if (this.dialogIndex == 3) {
			if (this.generatingMap) {
				drawProgressNotice((byte) 1);
			} else if (this.dialogIndex == 1 && this.loadingGame) {
				drawProgressNotice((byte) 3);
			}
		} else if (dialogIndex == 2 && this.loadingGame) {
			drawProgressNotice((byte) 3);
		}
		// soft key arrows in the bottom corners
		graphics.setColor(0x00ff0000);
		// Each arrow is 7 one-pixel rows narrowing from 13 px to 1 px. The right arrow is always
		// drawn.
		for (int b = 0; b < 7; b++) {
			graphics.fillRect(163 + b, 191 + b, 13 - b * 2, 1);
		}
		System.out.println("currentMenu_ME=" + dialogIndex);
		// The left arrow is drawn only outside menu 0.
		if (this.dialogIndex != 0) {
			graphics.setColor(255);
			for (int b = 0; b < 7; b++) {
				graphics.fillRect(2 + b, 191 + b, 13 - b * 2, 1);
			}
		}

	}

	/**
	 * Draws the board layers in an order chosen by mapViewMode. Any value other than 0 to 2 draws
	 * only the overlay and header.
	 */
	public void drawMapWindow() {
		if (mapViewMode == 0) {
			drawColorCells();
			drawMiniMap();
			drawMinimapCastles();
			drawCastleLevels();
			drawEmptyCells();
			drawCursorFrame();
		} else if (mapViewMode == 1) {
			drawColorCells();
			drawMinimapCastles();
			drawEmptyCells();
			drawConnectors();
			drawCursorFrame();
		} else if (mapViewMode == 2) {
			drawColorCells();
			drawMinimapCastles();
			drawEmptyCells();
			drawMinimapProduction();
			drawCursorFrame();
		}
		// Overlay and header come last so they stay on top of the board.
		drawScrollbars();
		drawHeader();
	}

	/**
	 * Lists up to three units of currentPlayer, excluding activeCastle, cycling from castleListStart.
	 */
	private void drawCastleList() {
		byte rowSpacing = 6; // 行間隔
		byte rowsVisible = 3;
		drawFramedBox(panelX, frameY - 10, panelWidth, panelHeight + 20);
		graphics.drawLine(panelX, frameY + headerOffset - 10, panelX
				+ panelWidth, frameY + headerOffset - 10);
		graphics.setFont(font);
		graphics.drawString(GameTexts.cityMenuLabels[30], screenWidth / 2,
				frameY + 1 - 10, Graphics.TOP | Graphics.HCENTER);

		int displayedEntries = 0;
		byte castle = this.castleListStart;
		final byte start = this.castleListStart;
		int w;

		int y = frameY + headerOffset + rowSpacing - 10;

		graphics.setFont(smallFont);
		w = this.leftColumnX;
		graphics.drawString(GameTexts.cityMenuLabels[31], w, y, Graphics.TOP
				| Graphics.LEFT);
		w = this.rightColumnX;

		graphics.drawString(GameTexts.cityMenuLabels[32], w, y, Graphics.TOP
				| Graphics.LEFT);
		y += rowSpacing;

		graphics.setFont(smallFont);

		// Stops after three entries or one full cycle. castleListStart must be below castleCount for the
		// cycle to close.
		do {
			if (castles[castle].ownerSide == currentPlayer
					&& castle != activeCastle) {
				y += 21;
				w = this.leftColumnX;
				// The second listed entry is drawn highlighted.
				if (displayedEntries == 1) {
					graphics.setColor(0x00ff872b);
					graphics.fillRect(panelX + 1, y - 2, panelWidth - 1, 19);
				}
				graphics.setColor(0);
				graphics.drawString(GameTexts.castleNames[castles[castle].nameIndex],
						w, y, Graphics.TOP | Graphics.LEFT);
				w = this.rightColumnX;

				graphics.drawString("" + castles[castle].castleLevel, w, y,
						Graphics.TOP | Graphics.LEFT);
				displayedEntries++;
			}
			if (castle < castleCount - 1) {
				castle++;
			} else {
				castle = 0;
			}
		}

		while (displayedEntries < rowsVisible && castle != start);

		// with a single entry, redraw the row highlighted
		if (displayedEntries == 1) {
			w = this.leftColumnX;
			graphics.setColor(0x00ff872b);
			graphics.fillRect(panelX + 1, y - 2, panelWidth - 1, 18);
			graphics.setColor(0);
			graphics.drawString(GameTexts.castleNames[castles[castle].nameIndex], w,
					y, Graphics.TOP | Graphics.LEFT);
			w = this.rightColumnX;

			graphics.drawString("" + castles[castle].castleLevel, w, y,
					Graphics.TOP | Graphics.LEFT);
		}

		y = frameY + panelHeight + 10 - 22;

		int width = font.charsWidth(GameTexts.buttonLabels[10].toCharArray(),
				0, GameTexts.buttonLabels[10].length());
		int btnX = panelX + (panelWidth - width) / 2;
		graphics.setFont(font);
		graphics.setColor(0xc0c0c0);
		graphics.fillRect(btnX - 3, y, width + 6, 18);
		graphics.setColor(0);
		graphics.drawRect(btnX - 3, y, width + 6, 18);
		graphics.drawString(GameTexts.buttonLabels[10], btnX + 1, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Synchronized so that stopping and restarting the music cannot interleave with another
	 * caller.
	 */
	void startMenuMusic() {
		synchronized (this) {
			stopSound();
			if (soundOn) {
				// Any failure is ignored and leaves the menu silent.
				try {

					menuPlayer = Manager.createPlayer(this.getClass()
							.getResourceAsStream("/menu." + "mid"),
							"audio/midi");
					menuPlayer.realize();
					menuPlayer.prefetch();
					// A loop count of -1 repeats the track until stopped.
					menuPlayer.setLoopCount(-1);
					menuPlayer.start();
					System.gc();
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Plays "/<id>.mid", e.g. id 3 gives "/3.mid". Only one musicPlayer is held at a time.
	 */
	private void playMusicTrack(byte id) {
		try {
			// The previous player is released before the next one is created.
			if (musicPlayer != null) {
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			}
			musicPlayer = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			// 100 is the top of VolumeControl's 0 to 100 scale.
			if (volumeControl != null) {
				volumeControl.setLevel(100);
			}
			musicPlayer.start();
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Spending logic for player 1. It runs only for units in column 1, and only while
	 * totalIncome(1) exceeds totalUpkeep(1).
	 */
	private void planAiSpending() {
		byte i, j, k;
		byte chosenType;
		boolean eligible;

		for (i = 0; i < castleCount; i++) {
			if (castles[i].ownerSide == 1) {
				if (totalIncome((byte) 1) > totalUpkeep((byte) 1)) {

					// A buildSlot of -1 means no part is chosen yet. The loop picks the
					// highest-valued part that fits within treasury[1].
					if (castles[i].buildSlot == -1) {
						eligible = false;
						for (j = 0; j < 3; j++) {
							if (castles[i].troopTypes[j] != -1
									&& buildCosts[castles[i].troopTypes[j]] <= treasury[1]) {
								if ((eligible && castles[i].troopTypes[castles[i].buildSlot] < castles[i].troopTypes[j])
										|| !eligible) {
									castles[i].buildSlot = j;
									castles[i].buildTurns = buildTimes[castles[i].troopTypes[castles[i].buildSlot]];
									// Phase starts at the part's weight. It drops one step when
									// gameDifficulty > 0 and another when it is 2, never below 1.
									if (castles[i].buildTurns > 1 && gameDifficulty > 0)
										castles[i].buildTurns--;
									if (castles[i].buildTurns > 1 && gameDifficulty == 2)
										castles[i].buildTurns--;
									eligible = true;
								}
							}
						}
						// The chosen part is paid for once, after the scan.
						if (eligible) {
							treasury[1] -= buildCosts[castles[i].troopTypes[castles[i].buildSlot]];
						}
					} else {
						// A new part is sought only while phase still equals the chosen part's
						// full weight. Only a higher part that can be paid for replaces it.
						if (buildTimes[castles[i].troopTypes[castles[i].buildSlot]] == castles[i].buildTurns) {
							eligible = false;
							for (j = 0; j < 3; j++) {
								if (j != castles[i].buildSlot
										&& castles[i].troopTypes[j] > castles[i].troopTypes[castles[i].buildSlot]) {
									if (buildCosts[castles[i].troopTypes[j]] <= treasury[1]) {
										castles[i].buildSlot = j;
										castles[i].buildTurns = buildTimes[castles[i].troopTypes[castles[i].buildSlot]];
										if (castles[i].buildTurns > 1
												&& gameDifficulty > 0)
											castles[i].buildTurns--;
										if (castles[i].buildTurns > 1
												&& gameDifficulty == 2)
											castles[i].buildTurns--;
										eligible = true;
									}
								}
							}
							if (eligible) {
								treasury[1] -= buildCosts[castles[i].troopTypes[castles[i].buildSlot]];
							}
						}
					}

					// find the next unit of player 1 to upgrade
					j = aiResearchCastle;
					chosenType = 0;

					eligible = false;

					// After a failed upgrade (researchDone false) the same unit is retried. After a
					// success the search moves on.
					if (!researchDone && castles[aiResearchCastle].ownerSide == 1) {
						chosenType = 1;
					} else {
						// Advances aiResearchCastle round-robin to the next side-1 castle. Returning to
						// the start slot ends the search.
						do {
							aiResearchCastle++;
							if (aiResearchCastle == j) {
								eligible = true;
							}
							if (aiResearchCastle == castleCount) {
								aiResearchCastle = 0;
							}
							if (castles[aiResearchCastle].ownerSide == 1) {
								eligible = true;
								chosenType = 1;
							}
						} while (!eligible);
					}
					if (chosenType == 1 && treasury[1] >= j
							&& totalIncome((byte) 1) > totalUpkeep((byte) 1)) {

						byte highest = 1;
						for (k = 0; k < 3; k++) {
							if (castles[aiResearchCastle].troopTypes[k] > highest) {
								highest = castles[aiResearchCastle].troopTypes[k];
							}
						}

						chosenType = 1;
						// chosenType becomes the last index 0 to 11 whose researchCosts entry fits treasury[1].
						// researchCosts needs at least 12 entries.
						for (j = 0; j <= 11; j++) {
							if (researchCosts[j] <= treasury[1]) {
								chosenType = j;
							}
						}
						// replace the weakest part with the best affordable one
						if (chosenType > highest && chosenType > 2) {
							// Replaces the lowest part, so empty slots (-1) are filled first.
							// Parts are assumed below 20.
							k = 20;
							byte l = 0;
							for (j = 0; j < 3; j++) {
								if (castles[aiResearchCastle].troopTypes[j] < k) {
									k = castles[aiResearchCastle].troopTypes[j];
									l = j;
								}
							}
							castles[aiResearchCastle].troopTypes[l] = chosenType;
							treasury[1] -= researchCosts[chosenType];
							// Marks success, so the next call moves to another unit.
							researchDone = true;
						} else {
							researchDone = false;
						}
					} else {
						researchDone = false;
					}
				}
			}
		}
	}


    /**
     * Handles the confirm action for the window or state given in arg. Several branches rely on
     * window.selectedButton and window.context set when that window was built.
     */
    private void handleState(int windowId) {
        switch (windowId) {
            case 0:
                switch (window.selectedButton) {
                    case 0:
                        int duplicateFound = 0;
                        for (byte i = 0; i < 3; i++) {
                            if (castles[currentCastle].troopTypes[i] == this.researchType) {
                                duplicateFound = 1;
                            }
                        }
                        // A purchase is allowed only if treasury[0] stays at or above zero after
                        // paying researchCosts. A score of 50 against a cost of 30 leaves 20.
                        if (duplicateFound == 0 && treasury[0] - researchCosts[this.researchType] >= 0) {
                            boolean deployed = false;
                            // The type goes into the first of the three slots holding -1.
                            for (byte x = 0; x < 3 && !deployed; x++) {
                                if (castles[currentCastle].troopTypes[x] == -1) {
                                    castles[currentCastle].troopTypes[x] = this.researchType;
                                    deployed = true;
                                }
                            }
                            this.actionMode = 1;
                            closeWindow(0);
                            switchWindow(100);
                            // With no free slot the cost is still charged below, and window 101
                            // lets the player pick which slot to overwrite at no further cost.
                            // This is assigned after switchWindow(100) so it is the last value
                            // written.
                            if (!deployed) {
                                this.replaceCastle = currentCastle;
                                this.currentWindow = 101;
                            }
                            treasury[0] -= researchCosts[this.researchType];

                        } else if (duplicateFound != 0) {
                            this.actionMode = 1;
                            closeWindow(0);
                            switchWindow(100);
                        } else {
                            closeWindow(0);
                            openNoMoneyWindow();
                            // The money window's flag records which shortfall opened it: 1 for a
                            // row upgrade, 2 for a type purchase, 3 for a build start.
                            window.context = 2;
                            switchWindow(3);
                        }
                        break;
                    case 1:
                        closeWindow(0);
                        switchWindow(100);
                        break;
                }
                break;

            case 1:
                closeWindow(1);
                break;

            case 2:
                if (window.selectedButton == 1) {
                    if (window.context == 0) {
                        // Mode 1 with flag 0 removes the piece from the stack under stackColumn, stackRow
                        // and reopens that stack. Flag 1 removes the selected cell's piece and
                        // leaves target mode.
                        removePiece((byte) 0, stackPieces[selectedIndex]);
                        openStackInfo(stackColumn, stackRow);
                    } else if (window.context == 1) {
                        removePiece((byte) 0, selectedUnit);
                        canMove = false;
                    }

                }

                if (window.context == 0) {
                    byte rem = countPieces((byte) 0, stackColumn, stackRow);
                    // The stack window 80 reopens only while pieces remain at stackColumn, stackRow.
                    if (rem > 0) {
                        closeWindow(2);
                        switchWindow(80);
                    } else {
                        closeWindow(2);
                    }
                } else {
                    closeWindow(2);
                }
                break;

            case 3:
                // The flag is read before closeWindow(3), so the switch uses the flag of the
                // window open on entry.
                byte stored = window.context;

                closeWindow(3);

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
                closeWindow(4);
                if (wallsSold || piecesDeserted) {
                    switchWindow(1);
                }
                break;

            case 5:
                closeWindow(5);
                if (gameWon || gameLost) {
                    actionPhase = 3;
                    currentWindow = 50;
                    startMenuMusic();
                    dirty = false;
                    if (gameLost) {
                        menuIndex = 0;
                        dialogIndex = 0;
                    } else if (campaignMode && levelStep == maxUnlockedLevel + 1 && levelStep != 5) {
                        menuIndex = (byte) (maxUnlockedLevel + 1);
                        maxUnlockedLevel++;
                        saveSettings();
                        dialogIndex = 2;
                    }
                } else if (buildBlocked || rallyBlocked) {
                    switchWindow(4);
                } else if (wallsSold || piecesDeserted) {
                    switchWindow(1);
                }
                break;

            case 6:
                switch (window.context) {
                    case 0:
                        pendingWindow = -1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        closeWindow(6);
                        break;
                    case 4:
                        pendingWindow = -1;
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
                closeWindow(windowId);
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
                                currentSide = 0;
                                if (!gameLost && !gameWon) {
                                    if (isGameStarted) {
                                        closeWindow(50);
                                    } else {
                                        continueSavedGame();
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
                                openHelpWindow();
                                currentWindow = 13;
                                break;
                            case 5:
                                showInfoWindow();
                                currentWindow = 14;
                                break;
                            case 6:
                                exit();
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
                                continueSavedGame();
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
                            // handleState serves in its cases 8 to 12. loadingGame is held true
                            // across refresh and startLevel only.
                            loadingGame = true;
                            refreshCanvas();
                            levelStep = (byte) (menuIndex + 1);
                            startLevel((byte) (menuIndex + 1));
                            loadingGame = false;
                            closeWindow(50);
                            openStageWindow(menuIndex);
                            switchWindow(8 + menuIndex);
                        }
                        break;
                    case 3:
                        if (menuIndex == 0) {
                            // difficulty cycles 0, 1, 2.
                            mapSize++;
                            if (mapSize > 2) {
                                mapSize = 0;
                            }
                        }
                        if (menuIndex == 1) {
                            startSkirmish();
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
                            // gameDifficulty cycles 0, 1, 2 and is kept in the settings record.
                            gameDifficulty++;
                            if (gameDifficulty == 3) {
                                gameDifficulty = 0;
                            }
                        } else {
                            dialogIndex = 0;
                            menuIndex = 0;
                        }
                        saveSettings();
                        break;
                }
                break;

            case 80:
                // Either way the attackers are re-sorted so the order reflects the new disabled
                // state.
                if (stackDetached[selectedIndex]) {
                    stackDetached[selectedIndex] = false;
                    sortStack();
                } else {
                    stackDetached[selectedIndex] = true;
                    sortStack();
                }
                break;

            case 90:
                if (battleReady) {
                    closeWindow(90);
                }
                break;

            case 100:
                switch (actionMode) {
                    case 1:
                        // chosenBuildSlot is a slot index 0..2. The value 3 clears buildSlot, where -1
                        // means no type is building.
                        if (chosenBuildSlot == 3) {
                            castles[currentCastle].buildSlot = -1;
                        } else if (castles[currentCastle].troopTypes[chosenBuildSlot] != -1) {
                            if (treasury[0] - buildCosts[castles[currentCastle].troopTypes[chosenBuildSlot]] >= 0) {
                                // The cost is charged only when switching to a different slot, so
                                // reselecting the active slot is free. phase comes from the weight
                                // of the type in that slot.
                                if (chosenBuildSlot != castles[currentCastle].buildSlot) {
                                    castles[currentCastle].buildSlot = chosenBuildSlot;
                                    castles[currentCastle].buildTurns = buildTimes[castles[currentCastle].troopTypes[chosenBuildSlot]];
                                    treasury[0] -= buildCosts[castles[currentCastle].troopTypes[chosenBuildSlot]];
                                }
                            } else {
                                openNoMoneyWindow();
                                window.context = 3;
                                switchWindow(3);
                            }
                        }
                        break;
                    case 2:
                        window = new Menu(midlet);
                        window.setInfo(0, (screenWidth - panelWidth) / 2,
                                (screenHeight - panelHeight - 20) / 2, panelWidth,
                                panelHeight + 20, (byte) 0, GameTexts.unitNames[researchType]);
                        // researchType indexes seven parallel tables, so they must share the same
                        // length. abilityIndex maps it into unitBonuses.
                        window.select(0, new StringBuffer().append(GameTexts.gameMessages[3])
                                                .append(pieceWeights[researchType])
                                                .append(" \n ").append(GameTexts.gameMessages[4])
                                                .append(speedValues[researchType])
                                                .append(" \n ").append(GameTexts.gameMessages[5])
                                                .append(buildTimes[researchType])
                                                .append(" \n ").append(GameTexts.gameMessages[6])
                                                .append(buildCosts[researchType])
                                                .append(" \n ").append(GameTexts.gameMessages[7])
                                                .append(researchCosts[researchType])
                                                .append(" \n ").append(GameTexts.gameMessages[8])
                                                .append(upkeepCosts[researchType])
                                                .append(" \n ").append(GameTexts.gameMessages[9])
                                                .append(GameTexts.unitBonuses[abilityIndex[researchType]])
                                                .append(" ").toString(),
                                32, (byte) 5);
                        window.addItem(0, GameTexts.buttonLabels[6], 20, window.winHeight - 20 - 2, 0);
                        window.addItem(0, GameTexts.buttonLabels[1], window.winWidth - 33 - 20, window.winHeight - 20 - 2, 0);
                        currentWindow = 0;
                        dirty = false;
                        break;
                    case 3:
                        // upgraded or wallSold blocks further actions on this unit. upgradeButton 0 buys a
                        // row for 20 up to row 3. upgradeButton 1 sinks a unit whose row is above 0.
                        if (!castles[currentCastle].upgraded && !castles[currentCastle].wallSold) {
                            if (castles[currentCastle].castleLevel < 3 && upgradeButton == 0) {
                                if (treasury[0] - 20 >= 0) {
                                    treasury[0] -= 20;
                                    castles[currentCastle].castleLevel++;
                                    markCastleRange(currentCastle, (byte) 0);
                                    castles[currentCastle].upgraded = true;
                                } else {
                                    openNoMoneyWindow();
                                    window.context = 1;
                                    switchWindow(3);
                                }
                            } else if (castles[currentCastle].castleLevel > 0 && upgradeButton == 1) {
                                castles[currentCastle].wallSold = true;
                                sellWall((byte) 0, currentCastle);
                            } else if (castles[currentCastle].castleLevel == 0 && treasury[0] - 20 >= 0) {
                                treasury[0] -= 20;
                                castles[currentCastle].castleLevel++;
                                castles[currentCastle].upgraded = true;
                            }
                        }
                        break;
                    case 4:
                        if (waypointButton == 0) {
                            initCastleList();
                            currentWindow = 102;
                        } else if (waypointButton == 1) {
                            if (castles[currentCastle].rallyOn) {
                                castles[currentCastle].rallyOn = false;
                            } else {
                                castles[currentCastle].rallyOn = true;
                            }
                        }
                        break;
                    case 5:
                        closeWindow(100);
                        break;
                }
                break;

            case 101:
                // Overwrites the chosen slot. buildSlot and buildTurns are reset to -1 so no build stays
                // active on a slot whose type changed.
                castles[replaceCastle].troopTypes[replaceSlot] = researchType;
                castles[replaceCastle].buildSlot = -1;
                castles[replaceCastle].buildTurns = -1;
                currentWindow = 100;
                break;

            case 102:
                centerView((byte) (castles[currentCastle].leftCol + 1),
                        (byte) (castles[currentCastle].topRow + 1));
                // Find the next unit of the current player, skipping the active troop
                byte origin = this.castleListStart;
                // Round-robin search from the unit after castleListStart, wrapping at castleCount, for a
                // unit of currentPlayer other than activeCastle. With castleCount 4 and castleListStart 2
                // it tries 3, 0 and 1, then stops back at 2.
                byte candidate = (byte) (this.castleListStart + 1);

                if (candidate >= castleCount) {
                    candidate = 0;
                }

                while ((castles[candidate].ownerSide != currentPlayer || candidate == activeCastle) && origin != candidate) {
                    candidate++;
                    if (candidate >= castleCount) {
                        candidate = 0;
                    }
                }

                byte selected = -1;
                // The loop stops on reaching origin without testing it, so origin itself is
                // checked here. If nothing matches, selected stays -1 and rallyTarget and rallyDelay are
                // left unchanged.
                if (candidate != origin) {
                    selected = candidate;
                } else if ((castles[candidate].ownerSide == currentPlayer) && (candidate != activeCastle)) {
                    selected = candidate;
                }
                if (selected != -1) {
                    castles[currentCastle].rallyTarget = selected;
                    int maxDist = integerSqrt(
                            (boardWidth - 1) * (boardWidth - 1)
                            + (mapHeight - 1) * (mapHeight - 1));
                    int dist = integerSqrt(
                            (castles[currentCastle].leftCol - castles[selected].leftCol)
                            * (castles[currentCastle].leftCol - castles[selected].leftCol)
                            + (castles[currentCastle].topRow - castles[selected].topRow)
                            * (castles[currentCastle].topRow - castles[selected].topRow));
                    // rallyDelay is 2 plus up to 4 more in proportion to the distance over the
                    // board diagonal. On a 4x5 board maxDist is integerSqrt(9 + 16) = 5, so a
                    // target 5 tiles away gives 2 + 20/5 = 6 and one at distance 0 gives 2.
                    // maxDist must not be zero for this division.
                    castles[currentCastle].rallyDelay = (byte) (2 + (dist * 4) / maxDist);
                }

                currentWindow = 100;
                break;

            case 110:
                closeWindow(110);
                break;

            case 130:
                closeWindow(130);
                break;

            case 200:
                // The new origin is the base plus the current offsets, clamped before command 200
                // uses it.
                originX = baseX + colOffset;
                originY = baseY + rowOffset;
                clampCursor();
                closeWindow(200);
                break;
        }
    }

    /**
     * Cases 110, 130 and 200 return to play with the HUD hidden and no window (-1).
     */
    private void resetState(int windowId) {
        switch (windowId) {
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
                menuBarShown = false;
                currentWindow = -1;
                actionPhase = 1;
                break;
        }
    }

    /**
     * Dispatches on levelIndex then commandCode. The screen is refreshed on every call, including
     * unmatched codes.
     */
    public void runMenuCommand() {
        switch (menuBarIndex) {
            case 0:
                switch (commandCode) {
                    case 1:
                        menuBarShown = false;
                        actionPhase = 1;
                        endTurn();
                        break;
                }
                break;
            case 1:
                switch (commandCode) {
                    case 1:
                        menuBarShown = false;
                        switchWindow(110);
                        break;
                    case 2:
                        menuBarShown = false;
                        switchWindow(130);
                        break;
                    case 3:
                        menuBarShown = false;
                        switchWindow(200);
                        break;
                }
                break;

            case 2:
                switch (commandCode) {
                    case 1:
                        menuBarShown = false;
                        window = new Menu(midlet);
                        window.setInfo(SAVE_NOTICE_WINDOW, (screenWidth - 100) / 2,
                                (screenHeight - 50) / 2, 100, 50, (byte) 1, "");
                        // With a saved game the board is rebuilt behind the message (flag 2) and
                        // the cursor is centred. Otherwise the message uses flag 3.
                        if (hasSavedGame) {
                            loadingGame = true;
                            refreshCanvas();
                            loadSave();
                            computeLayout();
                            window.select(SAVE_NOTICE_WINDOW, GameTexts.gameMessages[32], 5, (byte) 1);
                            window.addItem(SAVE_NOTICE_WINDOW, GameTexts.buttonLabels[0],
                                    (window.winWidth
                                    - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                    GameTexts.buttonLabels[0].length()))
                                    / 2, window.winHeight - 20, 0);
                            window.context = 2;
                            loadingGame = false;
                            cursorX = (byte) (viewCols / 2);
                            cursorY = (byte) (viewRows / 2);
                        } else {
                            window.select(SAVE_NOTICE_WINDOW, GameTexts.gameMessages[33], 5, (byte) 1);
                            window.addItem(SAVE_NOTICE_WINDOW, GameTexts.buttonLabels[0],
                                    (window.winWidth
                                    - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                    GameTexts.buttonLabels[0].length()))
                                    / 2, window.winHeight - 20, 0);
                            window.context = 3;
                        }
                        switchWindow(SAVE_NOTICE_WINDOW);
                        break;
                    case 2:
                        menuBarShown = false;
                        // saving is true only across this refresh and saveGame.
                        saving = true;
                        refreshCanvas();
                        saveGame();
                        window = new Menu(midlet);
                        window.setInfo(SAVE_NOTICE_WINDOW, (screenWidth - 100) / 2,
                                (screenHeight - 50) / 2, 100, 50, (byte) 1, "");
                        window.select(SAVE_NOTICE_WINDOW, GameTexts.gameMessages[31], 5, (byte) 1);
                        window.addItem(SAVE_NOTICE_WINDOW, GameTexts.buttonLabels[0],
                                (window.winWidth
                                - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                GameTexts.buttonLabels[0].length()))
                                / 2, window.winHeight - 20, 0);
                        window.context = 1;
                        saving = false;
                        switchWindow(SAVE_NOTICE_WINDOW);
                        break;
                    case 3:
                        menuIndex = 0;
                        dialogIndex = 0;
                        menuBarShown = false;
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
                            for (byte i = 0; i < castleCount; i++) {
                                castles[i].ownerSide = 0;
                            }
                            // pieceCounts[1] bounds the clear, so troops[1] must hold at least that
                            // many entries.
                            for (byte i = 0; i < pieceCounts[1]; i++) {
                                troops[1][i] = null;
                            }
                        } else {
                            castles[13].ownerSide = 0;
                        }
                        menuBarShown = false;
                        actionPhase = 1;
                        break;
                    case 5:
                        for (byte x = 0; x < boardWidth; x++) {
                            for (byte y = 0; y < mapHeight; y++) {
                                setVisibility(x, y, 4);
                            }
                        }
                        for (byte i = 0; i < castleCount; i++) {
                            castles[i].ownerSide = 1;
                        }
                        for (byte i = 0; i < pieceCounts[0]; i++) {
                            troops[0][i] = null;
                        }
                        menuBarShown = false;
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
        refreshCanvas();
    }

    /**
     * With a saved game this rebuilds the board and enters command 50 directly. Otherwise it shows
     * a message with flag 4 and parks pendingWindow, which handleState case 6 resets to -1.
     */
    private void continueSavedGame() {
        if (hasSavedGame) {
            loadingGame = true;
            refreshCanvas();
            loadSave();
            computeLayout();
            loadingGame = false;
            closeWindow(50);
            cursorX = (byte) (viewCols / 2);
            cursorY = (byte) (viewRows / 2);
        } else {
            window = new Menu(midlet);
            window.setInfo(SAVE_NOTICE_WINDOW, (screenWidth - 100) / 2, (screenHeight - 50) / 2, 100, 50, (byte) 1, "");
            window.select(SAVE_NOTICE_WINDOW, GameTexts.gameMessages[33], 5, (byte) 1);
            window.addItem(SAVE_NOTICE_WINDOW, GameTexts.buttonLabels[0],
                    (window.winWidth
                    - font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                    GameTexts.buttonLabels[0].length())) / 2, window.winHeight - 20, 0);
            window.context = 4;
            pendingWindow = SAVE_NOTICE_WINDOW;
        }
    }

    private void runDeferredAction(int windowId) {
        if (windowId == 80) {
            linkSelectedGroup();
            closeWindow(80);
        }
    }

    /**
     * Case 200 cycles mapViewMode through 0, 1, 2.
     */
    private void handleZeroKey(int windowId) {
        switch (windowId) {
            case 100:
                closeWindow(100);
                break;
            case 110:
                showTargets = false;
                showRange = false;
                currentWindow = -1;
                actionPhase = 1;
                break;
            case 200:
                mapViewMode++;
                if (mapViewMode == 3) {
                    mapViewMode = 0;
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
            castleCount = in.readByte();
            castles = new Piece[castleCount];
            for (int i = 0; i < castleCount; i++) {
                byte owner = in.readByte();
                byte col = in.readByte();
                byte topRow = in.readByte();
                byte level = in.readByte();
                castles[i] = new Piece(level, col, topRow, owner, (byte) i);
                mapGrid[castles[i].leftCol + 1][castles[i].topRow + 2] = 3;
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
     * Record 1 layout: gameDifficulty, soundOn, maxUnlockedLevel, highScore, hasSavedGame. setRecord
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
                dos.writeByte(gameDifficulty);
                dos.writeBoolean(soundOn);
                dos.writeByte(maxUnlockedLevel);
                dos.writeInt(highScore);
                dos.writeBoolean(hasSavedGame);
            } catch (Exception e) {
            }
            data = bo.toByteArray();
            try {
                recordStore.setRecord(1, data, 0, data.length);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Record 2 layout: halfTurn, campaignMode, nextWaveTurn, wavePieceType, then the map and starting units
     * only when not active, then levelStep, the unit states, and three side blocks. Any reader
     * must follow this exact order.
     */
    public void saveGame() {
        try {
            recordStore = RecordStore.openRecordStore("goldenWarStore", true);
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bo);
                dos.writeInt(halfTurn);
                dos.writeBoolean(campaignMode);
                dos.writeByte(nextWaveTurn);
                dos.writeByte(wavePieceType);
                if (!campaignMode) {
                    dos.writeByte(boardWidth);
                    dos.writeByte(mapHeight);
                    for (byte col = 0; col < boardWidth; col++) {
                        for (byte row = 0; row < mapHeight; row++) {
                            dos.writeByte(mapGrid[col][row]);
                        }
                    }
                    dos.writeByte(castleCount);
                    for (byte u = 0; u < castleCount; u++) {
                        dos.writeByte(castles[u].ownerSide);
                        dos.writeByte(castles[u].leftCol);
                        dos.writeByte(castles[u].topRow);
                        dos.writeByte(castles[u].castleLevel);
                    }
                }
                dos.writeByte(levelStep);

                dos.writeByte(castleCount);
                for (byte u = 0; u < castleCount; u++) {
                    // Nine bytes per unit in this fixed order, followed by its parts array and
                    // three flags.
                    dos.write(new byte[]{castles[u].castleLevel,
                        castles[u].leftCol,
                        castles[u].topRow,
                        castles[u].ownerSide,
                        castles[u].rallyTarget,
                        castles[u].rallyDelay,
                        castles[u].nameIndex,
                        castles[u].buildSlot,
                        castles[u].buildTurns});
                    dos.write(castles[u].troopTypes);
                    dos.writeBoolean(castles[u].upgraded);
                    dos.writeBoolean(castles[u].wallSold);
                    dos.writeBoolean(castles[u].rallyOn);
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
                    dos.writeInt(treasury[s]);
                    for (byte p = 0; p < pieceCounts[s]; p++) {
                        // A leading boolean marks an empty slot, so null entries take one byte and
                        // keep the slot positions.
                        if (troops[s][p] == null) {
                            dos.writeBoolean(false);
                        } else {
                            dos.writeBoolean(true);
                            dos.writeByte(troops[s][p].type);
                            dos.writeByte(troops[s][p].column);
                            dos.writeByte(troops[s][p].row);
                            dos.writeByte(troops[s][p].leaderIndex);
                            dos.writeByte(troops[s][p].hitPoints);
                            dos.writeByte(troops[s][p].experience);
                            dos.write(troops[s][p].memberIndexes);
                            dos.writeByte(troops[s][p].movePoints);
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

    private void onKeyAction(int windowId, int dir) {
        switch (windowId) {
            case 110: // next piece of side 0
                if (dir == 1) {
                    byte from = focusIndex;
                    focusIndex++;
                    // Skips empty slots and stops after a full cycle back to the starting index.
                    while (troops[0][focusIndex] == null && from != focusIndex) {
                        focusIndex++;

                        if (focusIndex >= pieceCounts[0]) {
                            focusIndex = 0;

                        }
                    }
                } else if (dir == 0) {
                    byte from = focusIndex;
                    focusIndex--;

                    // With pieceCounts[0] of 0 the wrap would give -1, so it is clamped to 0.
                    if (focusIndex < 0) {
                        focusIndex = (byte) (pieceCounts[0] - 1);
                        if (focusIndex < 0) {
                            focusIndex = 0;
                        }
                    }

                    while (troops[0][focusIndex] == null && from != focusIndex) {
                        focusIndex--;
                        if (focusIndex < 0) {
                            focusIndex = (byte) (pieceCounts[0] - 1);
                            if (focusIndex < 0) {
                                focusIndex = 0;
                            }
                        }
                    }
                }
                byte fi = focusIndex;

                if (troops[0][fi] != null) {
                    centerView(troops[0][fi].column, troops[0][fi].row);
                    cursorX = (byte) (troops[0][fi].column - originX);
                    cursorY = (byte) (troops[0][fi].row - originY);
                }
                break;

            case 102: // next castle of the current player
                if (dir == 1) {
                    byte from = castleListStart;
                    castleListStart++;
                    if (castleListStart >= castleCount) {
                        castleListStart = 0;
                    }
                    // Picks the next castle whose ownerSide equals currentPlayer, other than
                    // activeCastle. If a full cycle finds none, it stops on the start index.
                    while (!((castles[castleListStart].ownerSide == currentPlayer) && (castleListStart != activeCastle))) {
                        if (from == castleListStart) {
                            break;
                        }
                        castleListStart++;
                        if (castleListStart >= castleCount) {
                            castleListStart = 0;
                        }
                    }
                }
                else if (dir == 0) {
                    byte from = castleListStart;
                    castleListStart--;
                    if (castleListStart < 0) {
                        castleListStart = (byte) (castleCount - 1);
                    }
                    while (!((castles[castleListStart].ownerSide == currentPlayer) && (castleListStart != activeCastle))) {
                        if (from == castleListStart) {
                            break;
                        }
                        castleListStart--;
                        if (castleListStart < 0) {
                            castleListStart = (byte) (castleCount - 1);
                        }
                    }
                }

                // Find the next matching troop after the current one, with wraparound
                byte origin = castleListStart;int candidate = castleListStart + 1;
                if (candidate >= castleCount) {
                    candidate = 0;
                }
                while (!((castles[candidate].ownerSide == currentPlayer && candidate != activeCastle))) {
                    if (origin == candidate) {
                        break;
                    }
                    candidate++;
                    if (candidate >= castleCount) {
                        candidate = 0;
                    }
                }
                int selected = -1;

                if (candidate == origin) {
                    if (castles[candidate].ownerSide == currentPlayer && candidate != activeCastle) {
                        selected = candidate;
                    }
                } else {
                    selected = candidate;
                }
                if (selected != -1) {
                    centerView((byte) (castles[selected].leftCol + 1), (byte) (castles[selected].topRow + 1));
                }
                break;

            case 100:
                if (dir == 1) {

                    if (actionMode < 5) {
                        actionMode++;
                    }
                } else {

                    if (actionMode > 0) {
                        actionMode--;
                    }
                }
                break;

            case 80: // page flip by three entries
                if (dir == 1) {
                    // Stack lists hold at most 6 entries, so there are only two pages, starting at
                    // 0 and 3. Paging forward needs at least 4 entries.
                    if (selectedIndex < 3 && stackSize > selectedIndex + 3) {
                        selectedIndex = ((byte) (selectedIndex + 3));
                    }
                } else if (dir == 0) {
                    if (selectedIndex >= 3) {
                        selectedIndex = ((byte) (selectedIndex - 3));
                    }
                }
                break;

            case 200:
                if (dir == 1) {
                    scrollView();
                } else if (dir == 0) {
                    scrollBack();
                }
                break;

            case 50: // menu selection
                // Dialog 4 ignores these keys. In dialog 2 the entries run 0..maxUnlockedLevel and then
                // jump to 5, e.g. maxUnlockedLevel 2 gives 0,1,2,5. Going back from 5 returns to maxUnlockedLevel.
                if (dialogIndex == 2 || dialogIndex == 4) {
                    if (dialogIndex != 4) {
                        if (dir == 1) {
                            if (menuIndex < 5) {
                                if (menuIndex + 1 > maxUnlockedLevel) {
                                    menuIndex = 5;

                                } else {
                                    menuIndex = ((byte) (menuIndex + 1));
                                }
                            }
                        } else {

                            if (menuIndex > 0) {
                                if (menuIndex == 5) {
                                    if (maxUnlockedLevel != 5) {
                                        menuIndex = maxUnlockedLevel;
                                    } else {
                                        menuIndex = ((byte) (menuIndex - 1));
                                    }
                                } else {
                                    menuIndex = ((byte) (menuIndex - 1));
                                }
                            }
                        }
                    }
                } else {
                    if (dir == 1) {
                        // Other dialogs move within 0..menuOptionCounts[dialogIndex]-1 without wrapping.
                        if (menuIndex < (menuOptionCounts[dialogIndex] - 1)) {
                            menuIndex = ((byte) (menuIndex + 1));
                        }
                    } else if (dir == 0) {
                        if (menuIndex > 0) {
                            menuIndex = ((byte) (menuIndex - 1));
                        }
                    }
                }
                break;
        }

        // Scroll the open menu for key codes below 15
        if (windowId < 15) {

            // Kind -1 means the menu does not scroll. Paging forward stops once page + kind
            // reaches tag.
            if (window.visibleLines != -1) {
                if (dir == 1) {
                    if (((window.firstLine + window.visibleLines) < window.lineCount)) {
                        window.firstLine++;
                    }

                } else {

                    if (window.firstLine > 0) {
                        window.firstLine--;
                    }
                }
            }
        }
    }

    public void markCastleRange(byte castle, byte side) {
        // The radius is looked up in levelRanges by the unit's row field. The centre is offset by
        // +1 and +2.
        byte hexRange = levelRanges[castles[castle].castleLevel];
        markRadius(side, (byte) (castles[castle].leftCol + 1), (byte) (castles[castle].topRow + 2), hexRange);
    }

    // Marks the hex area of the given radius around (col, row) with bit 4
    public void markRadius(byte side, byte col, byte row, byte radius) {
        // Only side 0 marks anything; other modes leave the map untouched.
        if (side == 0) {
            setVisibility(col, row, 4);
            int width = radius + 1;
            int startCol = (byte) (col - radius / 2);

            // Walks the rings from the outermost offset row inward. Each ring is one cell wider
            // than the last, and the centre row gets 2*radius+1 cells. For radius 2: offset rows of
            // 3, then 4, then a centre row of 5.
            for (byte dist = radius; dist > 0; dist--) {

                int upperRow = (byte) (row - dist);
                boolean wrapped = false;
                if (upperRow < 0) {
                    wrapped = true;
                    // Java's % keeps the sign of a negative operand, so a column left of 0 is
                    // shifted by 20 to test its parity; 20 is even, so parity is unchanged, e.g.
                    // -1 becomes 19, which is odd. The shift is undone below.
                    upperRow = (byte) (upperRow + 20);
                    row = (byte) (row + 20);
                }
                if ((upperRow % 2 == 1) && (row % 2 == 0) || (upperRow % 2 == 1) && (row % 2 == 1) && (upperRow != row - radius)) {
                    startCol--;

                }
                if (wrapped == true) {
                    upperRow = (byte) (upperRow - 20);
                    row = (byte) (row - 20);
                }
                for (int offset = 0; offset < width; offset++) {
                    if (startCol + offset >= 0 && (startCol + offset) < boardWidth) {
                        if (upperRow >= 0) {
                            setVisibility(startCol + offset, upperRow, 4);
                        }
                        if (row + dist < mapHeight) {
                            setVisibility(startCol + offset, row + dist, 4);
                        }
                    }

                }
                width++;
            }
            for (int x = (byte) (col - radius); x <= col + radius; x++) {

                if (x >= 0 && x < boardWidth) {
                    setVisibility(x, row, 4);
                }
            }

        }
    }

    /**
     * The 10 added here equals TILE_PX.
     */
    public void sellWall(byte side, byte castle) {
        castles[castle].castleLevel--;
        treasury[side] += 10;

    }

    /**
     * Sized from castleCount, so castleCount must be set first.
     */
    private void allocateArrays() {
        enemyScores = new short[castleCount];
        playerScores = new short[castleCount];
        researchDone = false;
        aiResearchCastle = 0;
    }

    void clearVisibility(int column, int row, int side) {
        visibilityMap[column][row] &= clearMasks[side];
    }

    // Moves the strongest pieces that are not detached to the front of the stack list
    public void sortStack() {
        // Selection sort by rank over the stack list. Detached entries and rank 0 are never
        // picked, and ties keep the earlier entry. The flags are swapped together with the ids.
        for (byte i = 0; i < stackSize; i++) {
            byte best = -1;
            byte bestRank = 0;
            for (byte k = i; k < stackSize; k++) {
                if (troops[0][stackPieces[k]].type > bestRank && !stackDetached[k]) {
                    best = k;
                    bestRank = troops[0][stackPieces[k]].type;
                }
            }
            if (best > i) {
                stackDetached[best] = stackDetached[i];
                stackDetached[i] = false;
                byte tmp = stackPieces[i];
                stackPieces[i] = stackPieces[best];
                stackPieces[best] = tmp;
            }
        }
    }

    void setVisibility(int column, int row, int side) {
        visibilityMap[column][row] |= bitMasks[side];
    }

    public void setupBattle(byte attackerSide, int attackerIndex, int targetColumn, int targetRow) {
        battleReady = false;
        this.attackerIndex = attackerIndex;
        this.attackerSide = attackerSide;
        this.targetColumn = targetColumn;
        this.targetRow = targetRow;
        // Takes the first side, in order 0 to 2, that occupies the target. If none does,
        // defenderSide keeps its previous value.
        for (byte side = 0; side < 3; side++) {
            if (isVisible(this.targetColumn, this.targetRow, side)) {
                defenderSide = side;
                break;
            }
        }
        byte count = 0;
        for (byte idx = 0; idx < pieceCounts[defenderSide]; idx++) {
            if (troops[defenderSide][idx] != null) {
                if (troops[defenderSide][idx].column == this.targetColumn && troops[defenderSide][idx].row == this.targetRow) {
                    defenderIds[count] = idx;
                    defenderDamage[count] = 0;
                    count++;
                }
                // At most 6 defenders are collected. Unused slots get id -1 and strike -1.
                if (count == 6) {
                    break;
                }
            }
        }
        defenderCount = count;
        if (count <= 5) {
            for (; count < 6; count++) {
                defenderIds[count] = -1;
                defenderDamage[count] = -1;
            }
        }
        // order defenders by rank, then by experience
        for (byte pass = 0; pass < defenderCount; pass++) {
            for (byte k = 0; k < defenderCount - pass - 1; k++) {
                if (troops[defenderSide][defenderIds[k]].type > troops[defenderSide][defenderIds[k + 1]].type
                        || troops[defenderSide][defenderIds[k]].type == troops[defenderSide][defenderIds[k + 1]].type
                        && troops[defenderSide][defenderIds[k]].experience >= troops[defenderSide][defenderIds[k + 1]].experience) {
                    byte tmp = defenderIds[k];
                    defenderIds[k] = defenderIds[k + 1];
                    defenderIds[k + 1] = tmp;
                }
            }
        }
        attackerIds[0] = (byte) this.attackerIndex;
        byte n = 1;
        // The attack group is the attacker plus up to 5 followers from its targets list, skipping
        // -1 and emptied slots. That gives at most 6.
        for (byte k = 0; k < 5; k++) {
            if (troops[this.attackerSide][this.attackerIndex].memberIndexes[k] != -1
                    && troops[this.attackerSide][troops[this.attackerSide][this.attackerIndex].memberIndexes[k]] != null) {
                attackerIds[n] = troops[this.attackerSide][this.attackerIndex].memberIndexes[k];
                attackerDamage[n] = 0;
                n++;
            }
        }
        fromColumn = troops[this.attackerSide][this.attackerIndex].column;
        fromRow = troops[this.attackerSide][this.attackerIndex].row;
        attackerCount = n;
        for (; n < 6; n++) {
            attackerIds[n] = -1;
            attackerDamage[n] = -1;
        }
        // order attackers by rank, then by experience
        for (byte pass = 0; pass < attackerCount; pass++) {
            for (byte k = 0; k < attackerCount - pass - 1; k++) {
                if (troops[this.attackerSide][attackerIds[k]].type > troops[this.attackerSide][attackerIds[k + 1]].type
                        || troops[this.attackerSide][attackerIds[k]].type == troops[this.attackerSide][attackerIds[k + 1]].type
                        && troops[this.attackerSide][attackerIds[k]].experience >= troops[this.attackerSide][attackerIds[k + 1]].experience) {
                    byte tmp = attackerIds[k];
                    attackerIds[k] = attackerIds[k + 1];
                    attackerIds[k + 1] = tmp;
                }
            }
        }
        defenderTerrain = mapGrid[this.targetColumn][this.targetRow];
        targetIsCastle = false;
        // defenderIds[0] is the weakest defender after sorting. If it belongs to a troop, terrain
        // value 10 marks this, and defence comes from that troop instead of the terrain table.
        targetCastle = findCityAt(defenderSide, defenderIds[0]);
        if (targetCastle != -1) {
            defenderTerrain = 10;
            targetIsCastle = true;
        }
        attackerTerrain = mapGrid[fromColumn][fromRow];
        if (defenderTerrain == 10) {
            defenderBonus = (byte) (castles[targetCastle].castleLevel + 1);
        } else {
            defenderBonus = terrainDefense[defenderTerrain];
        }
        attackerBonus = terrainDefense[attackerTerrain];
        battleStage = 0;
        // The battle counts as AI-only when neither side is 0.
        if (defenderSide != 0 && this.attackerSide != 0) {
            aiOnlyBattle = true;
        } else {
            aiOnlyBattle = false;
        }
        showTargets = false;
        showRange = false;
    }

    public void selectCastle(byte castle) {
        this.currentCastle = castle;
    }

    // Places the stack info box next to the tile and collects the side-0 pieces on it
    private void openStackInfo(byte stackColumn, byte stackRow) {
        // One tile is 16 by 12 pixels, and the box sits 17 pixels below the tile row.
        boxX = (stackColumn - originX) * 16;
        boxWidth = 75;
        boxY = (stackRow - originY) * 12 + 17;
        boxHeight = 49;
        // Flips the box left so that its right edge meets the tile's right edge, e.g. boxX 160 on
        // a 176-wide screen becomes 101.
        if (boxX + boxWidth > screenWidth) {
            boxX -= boxWidth - 16;
        }
        // Flips the box above the tile when it would run past the bottom.
        if (boxY + boxHeight > screenHeight) {
            boxY -= boxHeight + 17;
        }
        selectedIndex = 0;
        this.stackColumn = stackColumn;
        this.stackRow = stackRow;
        byte idx = 0;
        stackSize = 0;
        for (; idx < pieceCounts[0] && stackSize < 6; idx++) {
            if (troops[0][idx] != null && (troops[0][idx].column == this.stackColumn && troops[0][idx].row == this.stackRow)) {
                stackPieces[stackSize] = idx;
                // Keeps the piece with the highest researchCosts in slot 0 as pieces are found. The
                // first piece compares with itself and stays put.
                if (researchCosts[troops[0][stackPieces[0]].type] < researchCosts[troops[0][idx].type]) {
                    stackPieces[stackSize] = stackPieces[0];
                    stackPieces[0] = idx;
                }
                stackSize++;
            }
        }
        for (byte n = stackSize; n < 6; n++) {
            stackPieces[n] = -1;
        }
        for (byte n = 0; n < 6; n++) {
            stackDetached[n] = false;
        }
        // Pieces that do not follow the slot-0 piece are marked detached.
        for (byte n = 1; n < stackSize; n++) {
            if (troops[0][stackPieces[n]].leaderIndex != stackPieces[0]) {
                unlinkPiece(stackPieces[n]);
                stackDetached[n] = true;
            }
        }
    }

    public void resetMenuCursor(){
        menuIndex=0;
        dialogIndex=0;
    }

    public void updateViewport(){
        dirty=false;
        mapViewMode=0;
        // Centres the visible window on the origin, then clamps it to the map. E.g. originY 10,
        // visibleRows 9, overlayHeight 1 gives rowOffset 6.
        rowOffset=(byte) (originY - (visibleRows - overlayHeight) / 2);
        colOffset=(byte) (originX - (visibleCols - overlayHeight) / 2);

        if (rowOffset<0) rowOffset=0;
        if (colOffset<0) colOffset=0;

        if (rowOffset+visibleRows>mapHeight)
            rowOffset=(byte) (mapHeight-visibleRows);

        if (colOffset+visibleCols>boardWidth)
            colOffset=(byte) (boardWidth-visibleCols);

        // Stores the origin's position relative to the visible window.
        baseX=(byte) (originX-colOffset);
        baseY=(byte) (originY-rowOffset);
        repaint();
    }

    private void initCastleList(){
        activeCastle=currentCastle; currentPlayer=castles[activeCastle].ownerSide;

        leftColumnX=panelX+6;
        rightColumnX=panelX+panelWidth-44;

        // Starting from 0, the search begins at index 1. If no other troop of currentPlayer
        // exists, castleListStart ends at 0.
        castleListStart=0;
        byte from = castleListStart;
                    castleListStart++;
                    if (castleListStart >= castleCount) {
                        castleListStart = 0;
                    }
                    while (!((castles[castleListStart].ownerSide == currentPlayer) && (castleListStart != activeCastle))) {
                        if (from == castleListStart) {
                            break;
                        }
                        castleListStart++;
                        if (castleListStart >= castleCount) {
                            castleListStart = 0;
                        }
                    }
    }

    void resetUnitCursor(){
        focusIndex=0;
    }

    protected void showNotify(){
        if (currentWindow==50 || currentWindow==13){
            if (soundOn){
                stopSound();
                startMenuMusic();
            }
        }

        if(GameMidlet.paused){
            isClosing=false;

            // After a pause, the current cursor tile is re-sent with mode 2 unless the action
            // phase is done.
            if(actionPhase!=PHASE_WINDOW){
                handleAction((byte)(originX+cursorX),(byte)(originY+cursorY),(byte)2);
            }
        }
    }

    private void pause(int millisec){
        try{
            Thread.sleep(millisec);
        } catch (Exception e){

        }
    }

    public int integerSqrt(int n){
        int i;
        // Stops at the first i with i*i > n, e.g. n 10 ends at i 4 and returns 3. Any n below 1
        // returns 0.
        for (i=1;i*i<=n;i++);
        return i-1;
    }

    /**
     * Starts the game loop in a separate thread.
     */
    void startGameLoop(){
        // isClosing is set before the loop thread starts, so the thread already sees it.
        isClosing = true;

        loadTask = new LoadTask(this);

        loadThread = new Thread(loadTask);
        loadThread.start();
        System.gc();
    }

    public void resolveBattle() {
        battleReady = false;
        if (!aiOnlyBattle) {
            centerView((byte) targetColumn, (byte) targetRow);
            actionPhase = PHASE_WINDOW;
            currentWindow = 90;
            if (soundOn) {
                playMusicTrack((byte) 3);
            }
        }
        updateBattleStrengths();
        if (!aiOnlyBattle) {
            refreshScreen();
            pause(1000);
        }
        byte att = 0;
        byte def = 0;
        while (att < attackerCount && def < defenderCount) {
            // trade strikes until one of the two pieces is down
            while (troops[attackerSide][attackerIds[att]].hitPoints > 0 && troops[defenderSide][defenderIds[def]].hitPoints > 0) {
                troops[attackerSide][attackerIds[att]].hitPoints -= defenderDamage[def];
                troops[defenderSide][defenderIds[def]].hitPoints -= attackerDamage[att];
            }
            // A tie goes to the defender. The loser's strike slot is set to -1 to mark it for
            // removal. The winner's hp is floored at 1 so it survives this exchange.
            if (troops[attackerSide][attackerIds[att]].hitPoints > troops[defenderSide][defenderIds[def]].hitPoints) {
                defenderDamage[def] = -1;
                if (troops[attackerSide][attackerIds[att]].hitPoints <= 0) {
                    troops[attackerSide][attackerIds[att]].hitPoints = 1;
                }
                if (!aiOnlyBattle) {
                    blinkButton(false, def);
                }
                def++;
                continue;
            }
            attackerDamage[att] = -1;
            if (troops[defenderSide][defenderIds[def]].hitPoints <= 0) {
                troops[defenderSide][defenderIds[def]].hitPoints = 1;
            }
            if (!aiOnlyBattle) {
                blinkButton(true, att);
            }
            att++;
        }
        // The attack fails only when every attacker was beaten. With no defenders the loop never
        // runs, so the attack succeeds.
        if (att == attackerCount) {
            attackSucceeded = false;
        } else {
            attackSucceeded = true;
        }
        battleStage = 1;
        // Only entries before att or def can have lost, so later entries are not scanned for
        // removal.
        for (byte n = 0; n < att; n++) {
            if (attackerDamage[n] == -1) {
                removePiece(attackerSide, attackerIds[n]);
            }
        }
        for (byte n = att; n < attackerCount; n++) {
            // A survivor whose leader slot was emptied by a removal loses its target.
            if (troops[attackerSide][attackerIds[n]].leaderIndex >= 0
                    && troops[attackerSide][troops[attackerSide][attackerIds[n]].leaderIndex] == null) {
                troops[attackerSide][attackerIds[n]].leaderIndex = -1;
            }
        }
        for (byte n = 0; n < def; n++) {
            if (defenderDamage[n] == -1) {
                removePiece(defenderSide, defenderIds[n]);
            }
        }
        for (byte n = def; n < defenderCount; n++) {
            if (troops[defenderSide][defenderIds[n]].leaderIndex >= 0
                    && troops[defenderSide][troops[defenderSide][defenderIds[n]].leaderIndex] == null) {
                troops[defenderSide][defenderIds[n]].leaderIndex = -1;
            }
            if (troops[defenderSide][defenderIds[n]].leaderIndex == -2) {
                // pack the remaining followers to the front of the list
                byte packed = 0;
                // Compacts the follower list, e.g. {-1,4,-1,7,-1} becomes {4,7,-1,-1,-1}. Slot k
                // is cleared before slot packed is written, so when packed equals k the value is
                // kept.
                for (byte k = 0; k < 5; k++) {
                    if (troops[defenderSide][defenderIds[n]].memberIndexes[k] != -1 && troops[defenderSide][troops[defenderSide][defenderIds[n]].memberIndexes[k]] != null) {
                        byte moved = troops[defenderSide][defenderIds[n]].memberIndexes[k];
                        troops[defenderSide][defenderIds[n]].memberIndexes[k] = -1;
                        troops[defenderSide][defenderIds[n]].memberIndexes[packed] = moved;
                        packed++;
                    } else {
                        troops[defenderSide][defenderIds[n]].memberIndexes[k] = -1;
                    }
                }
            }
        }
        if (attackSucceeded) {
            clearVisibility(targetColumn, targetRow, defenderSide);
            setVisibility(targetColumn, targetRow, attackerSide);
            for (byte n = 0; n < 6; n++) {
                if (attackerIds[n] != -1 && troops[attackerSide][attackerIds[n]] != null) {
                    troops[attackerSide][attackerIds[n]].column = (byte) targetColumn;
                    troops[attackerSide][attackerIds[n]].row = (byte) targetRow;
                    // Surviving attackers gain experience up to 5. Defenders who hold the tile
                    // below only reach 4.
                    if (troops[attackerSide][attackerIds[n]].experience < 5) {
                        troops[attackerSide][attackerIds[n]].experience++;
                    }
                }
            }
            // The origin tile keeps the attacker's visibility bit while any attacker piece is
            // still on it.
            if (countPieces(attackerSide, (byte) fromColumn, (byte) fromRow) == 0) {
                clearVisibility(fromColumn, fromRow, attackerSide);
            }
            linkUnitGroup((byte) targetColumn, (byte) targetRow, attackerSide);
            if (targetIsCastle) {
                setCastleOwner(targetCastle, attackerSide);
            }
        } else {
            if (countPieces(attackerSide, (byte) fromColumn, (byte) fromRow) <= 0) {
                clearVisibility(fromColumn, fromRow, attackerSide);
            }
            for (byte n = 0; n < pieceCounts[defenderSide]; n++) {
                if (troops[defenderSide][n] != null && (troops[defenderSide][n].column == targetColumn
                        && troops[defenderSide][n].row == targetRow && troops[defenderSide][n].experience < 4)) {
                    troops[defenderSide][n].experience++;
                }
            }
            linkUnitGroup((byte) targetColumn, (byte) targetRow, defenderSide);
        }
        repaint();
        battleReady = true;
        // In an AI-only battle the next step is handed to autoBattle, with battleReady cleared
        // again. Otherwise effect 2 plays when side 0 won its part, and effect 1 when it lost.
        if (aiOnlyBattle && autoBattle.inProgress) {
            battleReady = false;
            autoBattle.wakeUp();
        } else if (soundOn) {
            if (attackSucceeded && attackerSide == 0 || !attackSucceeded && defenderSide == 0) {
                playMusicTrack((byte) 2);
            } else {
                playMusicTrack((byte) 1);
            }
        }
    }

    void stopSound(){
        // Synchronized so stopping cannot interleave with another call on this canvas. The player
        // is stopped, then deallocated, then closed, and any failure is ignored.
        synchronized(this){
            if (soundOn){
                try{
                    if(menuPlayer!=null){
                        menuPlayer.stop();
                        menuPlayer.deallocate();
                        menuPlayer.close();
                        menuPlayer=null; System.gc();
                    }
                }catch(Exception e){}
            }
        }
    }


    // Shortest-path search over the hex grid from a piece to the target tile; hands the route to the mover
    void findPath(byte targetX, byte targetY, byte side, byte pieceIndex) {
        // Holds the open nodes of this search only. It is cleared again before the method returns.
        this.openQueue = new Vector();
        byte start = pieceIndex;
        if (start != -1 && !this.moveTask.moving) {
            short next = -1;
            int limit = 1000;
            int count = 0;
            byte linkCount = 0;
            // Counts only the filled link slots that come before the first -1, up to 5. The moving
            // group is those followers plus the piece itself.
            for (short s1 = 0; s1 < 5; s1++) {
                if (this.troops[side][pieceIndex].memberIndexes[linkCount] != -1) {
                    linkCount++;
                }
            }
            byte groupSize = (byte) (linkCount + 1);
            int targetFull = 0;
            // A tile holds at most 6 pieces of one side, and the whole group must fit.
            if (this.countPieces(side, targetX, targetY) + groupSize > 6) {
                targetFull = 1;
            }
            boolean ignoresTerrain = this.canFly(side, pieceIndex);
            // The node count subtracts one cell for each short odd row. With boardWidth 10 and
            // mapHeight 8 that is 80 - 4 = 76 nodes.
            short nodeCount = (short) (this.boardWidth * this.mapHeight - this.mapHeight / 2);
            // Rows alternate boardWidth and boardWidth - 1 cells, so a tile's node index is row *
            // boardWidth + column - row / 2. With boardWidth 10, tile (4, 3) is node 30 + 4 - 1 =
            // 33.
            short goal = (short) (targetY * this.boardWidth + targetX - targetY / 2);
            short origin = (short) (this.troops[side][start].row * this.boardWidth + this.troops[side][start].column
                    - this.troops[side][start].row / 2);
            if (goal != origin && targetFull == 0) {
                int enemyAtGoal = 0;
                // Recovers the row by dividing by the average row length (boardWidth - 0.5),
                // scaled by 10 to stay in integers. With boardWidth 10, node 33 gives 330 / 95 =
                // 3, and the column is 33 - (30 - 1) = 4.
                byte goalRow = (byte) (goal * 10 / (this.boardWidth * 10 - 5));
                byte goalCol = (byte) (goal - (goalRow * this.boardWidth - goalRow / 2));
                for (byte other = 0; other < 3; other++) {
                    if (other != side && this.isVisible(goalCol, goalRow, other)) {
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
                                if (row % 2 == 0 && row < this.mapHeight - 1 && col > 0 || row % 2 == 1 && row < this.mapHeight - 1) {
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
                            if (this.isValidTarget(col, row, nextCol, nextRow, side, start, groupSize, ignoresTerrain)
                                    || current + offset == goal && enemyAtGoal != 0
                                    && ((this.mapGrid[col][row] == 1 ^ this.mapGrid[nextCol][nextRow] != 1)
                                    || this.mapGrid[col][row] == 4 || this.mapGrid[nextCol][nextRow] == 4
                                    || ignoresTerrain)) {
                                byte stepCost;
                                if (ignoresTerrain) {
                                    stepCost = 1;
                                } else {
                                    stepCost = this.tileCost(nextCol, nextRow, side, start);
                                }
                                if (this.pathCost[current + offset] > this.pathCost[current] + stepCost) {
                                    // 32000 in pathCost means the node has never been queued, so
                                    // it is pushed. A node already in the queue only has its cost
                                    // lowered.
                                    if (this.pathCost[current + offset] == 32000) {
                                        this.pathCost[current + offset] = (short) (this.pathCost[current] + stepCost);
                                        this.insertSorted(current + offset);
                                    } else {
                                        this.pathCost[current + offset] = (short) (this.pathCost[current] + stepCost);
                                        this.reinsertSorted(current + offset);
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
                    if (this.openQueue.size() == 0) {
                        done = 1;
                    } else {
                        next = ((Integer) this.openQueue.elementAt(0)).shortValue();
                        this.openQueue.removeElementAt(0);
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
                                    if (row % 2 == 0 && row < this.mapHeight - 1 && col > 0 || row % 2 == 1 && row < this.mapHeight - 1) {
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
                                if (this.isValidTarget(col, row, (byte) (goal + offset - (nextRow * this.boardWidth - nextRow / 2)),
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
                    this.routePending = true;
                    if (enemyAtGoal != 0) {
                        this.moveTask.setTarget(targetX, targetY);
                        this.moveTask.setup(path, side, start, (byte) 1);
                    } else {
                        this.moveTask.setup(path, side, start, (byte) 0);
                    }
                } else {
                    // Every path that leaves without starting a move sets failed instead.
                    this.moveTask.moveFailed = true;
                }
            } else {
                this.moveTask.moveFailed = true;
            }
        } else {
            this.moveTask.moveFailed = true;
        }
        // The queue and the cost table live only for the duration of one search. They are released
        // here so the memory can be reclaimed.
        this.openQueue = null;
        this.pathCost = null;
    }

    private void initSides() {
        this.lastSelected = 0;
        this.pieceCounts = new byte[3];
        this.treasury = new int[3];
        this.treasury[0] = 100;
        this.treasury[1] = 100;
        // Three sides with up to 60 piece slots each. Sides 0 and 1 start with a score of 100, and
        // side 2 starts with 0.
        this.troops = new Unit[3][60];
    }

    public void startLevel(byte level) {
        this.routePending = false;
        this.gameWon = false;
        this.gameLost = false;
        this.campaignMode = true;
        this.loadLevel(level);
        // Sized from boardWidth and mapHeight as they stand after loadLevel. The extra column is
        // kept on purpose.
        this.visibilityMap = new byte[this.boardWidth + 1][this.mapHeight];
        this.currentSide = 0;
        // level is 1-based.
        this.levelName = GameTexts.menuOptions[2][level - 1];
        this.markCastleTiles();
        this.nextWaveTurn = 6;
        this.wavePieceType = 1;
        this.initSides();
        this.allocateArrays();
        this.revealOwnAreas();
        this.menuBarShown = false;
        this.actionPhase = 1;
        this.currentWindow = -1;
        this.computeLayout();
        this.halfTurn = 1;
        this.startTileAnimation();
    }

    public void startSkirmish() {
        this.gameWon = false;
        this.gameLost = false;
        this.dirty = false;
        // restarting stays true for the whole reset and is cleared just before the start pieces
        // are placed.
        this.generatingMap = true;
        this.resetUnitCursor();
        this.routePending = false;
        this.generateMap();
        this.initSides();
        this.currentSide = 0;
        this.levelName = GameTexts.menuOptions[1][1];
        this.campaignMode = false;
        this.revealOwnAreas();
        this.halfTurn = 1;
        this.menuBarShown = false;
        this.actionPhase = 1;
        this.currentWindow = -1;
        this.computeLayout();
        this.allocateArrays();
        this.markCastleTiles();
        this.nextWaveTurn = 6;
        this.wavePieceType = 1;
        this.generatingMap = false;
        this.menuBarShown = false;
        this.actionPhase = 1;
        this.currentWindow = -1;
        this.resetMenuCursor();
        this.startTileAnimation();
    }

    void resetTurnState() {
        this.planAiSpending();
        for (byte b = 0; b < this.pieceCounts[1]; b++) {
            // Every AI piece value restarts at 100 and its flag is cleared before the AI plans its
            // turn.
            this.aiState[b] = 100;
            this.aiHasTarget[b] = false;
        }
        for (byte b = 0; b < this.castleCount; b++) {
            this.enemyScores[b] = 0;
            this.playerScores[b] = 0;
        }
        this.updateTargets();
        this.planMoves();
    }

    void endTurn() {
        // Memory is collected around the turn switch. busy stays true until the new turn's windows
        // are built.
        System.gc();
        this.busy = true;
        this.actionPhase = 0;
        this.routePending = false;
        resetUnitCursor();
        this.gameWon = false;
        this.gameLost = false;
        int i = 0;
        this.halfTurn++;
        byte loser = this.findLosingSide();
        if (loser == -1) {
            // Periodic reinforcements for side 2
            if (this.halfTurn == this.nextWaveTurn && this.halfTurn < 50) {
                for (byte b = 0; b < this.castleCount; b++) {
                    if (this.castles[b].ownerSide == 2) {
                        // A unit's tile is (leftCol + 1, topRow + 2). The same mapping is used for
                        // healing and spawning below. wavePieceType is the piece type added in this
                        // wave.
                        this.addPiece(this.wavePieceType, (byte) (this.castles[b].leftCol + 1), (byte) (this.castles[b].topRow + 2), (byte) 2);
                        // Only on the third wave (wavePieceType 3) does row rise for side 2's units,
                        // and only while it is below 3.
                        if (this.wavePieceType % 3 == 0 && this.castles[b].castleLevel < 3) {
                            this.castles[b].castleLevel++;
                        }
                    }
                }
                this.nextWaveTurn += this.nextWaveTurn + 2;
                ++this.wavePieceType;
            }
            // The turn alternates between sides 0 and 1. Side 2 never gets a turn of its own here.
            ++this.currentSide;
            if (this.currentSide == 2) {
                this.currentSide = 0;
            }
            byte side = this.currentSide;
            for (byte b = 0; b < this.pieceCounts[side]; b++) {
                if (this.troops[side][b] != null) {
                    this.troops[side][b].movePoints = GameCanvas.speedValues[this.troops[side][b].type];
                }
            }
            byte current = this.currentSide;
            for (byte b = 0; b < this.pieceCounts[current]; b++) {
                // Pieces standing on a unit tile regain 3 range, capped at 10. For example, 8
                // becomes 10, not 11.
                if (this.troops[current][b] != null && this.troops[current][b].hitPoints < 10) {
                    for (byte castle = 0; castle < this.castleCount; castle++) {
                        if (this.castles[castle].leftCol + 1 == this.troops[current][b].column && this.castles[castle].topRow + 2 == this.troops[current][b].row) {
                            this.troops[current][b].hitPoints += 3;
                            if (this.troops[current][b].hitPoints > 10) {
                                this.troops[current][b].hitPoints = 10;
                            }
                            break;
                        }
                    }
                }
            }
            // Setting up necessary arrays and flags
            final boolean[] overcrowded = new boolean[this.castleCount];
            final boolean[] relocated = new boolean[this.castleCount];
            this.rallyBlocked = false;
            this.buildBlocked = false;
            final boolean[] unpaidUnits = new boolean[this.castleCount];
            final int[] lostPieces = new int[12];
            // Income and upkeep run on odd half-turns only. Both start values are 1 and 0, so odd
            // halfTurn always coincides with side 0's turn.
            if (this.halfTurn % 2 != 0) {
                for (byte player = 0; player < 2; player++) {
                    // currentSide is borrowed as the side being processed. It is reset to 0
                    // afterwards, which matches the toggle above because of that parity.
                    this.currentSide = player;
                    this.treasury[this.currentSide] += this.totalIncome(this.currentSide);
                    if (this.currentSide == 1) {
                        // Side 1 gets extra income: double at gameDifficulty 1 and four times at
                        // gameDifficulty 2.
                        if (this.gameDifficulty == 1) {
                            this.treasury[this.currentSide] += this.totalIncome(this.currentSide);
                        } else if (this.gameDifficulty == 2) {
                            this.treasury[this.currentSide] += 3 * this.totalIncome(this.currentSide);
                        }
                    }
                    // Upkeep: a piece that cannot be paid for costs a unit action or is removed
                    byte payingSide = this.currentSide;
                    byte payer = 0;
                    for (byte b = 0; b < this.pieceCounts[payingSide]; b++) {
                        if (this.troops[payingSide][b] != null) {
                            // A piece whose upkeep exceeds the remaining score is not charged.
                            // Instead the first unit of that side with row > 0 spends an action,
                            // and the search resumes at the last unit charged. If no such unit
                            // exists, the piece is removed and counted by type.
                            if (this.treasury[payingSide] - GameCanvas.upkeepCosts[this.troops[payingSide][b].type] < 0) {
                                boolean paid = false;
                                for (byte attempt = 0; attempt < this.castleCount; attempt++) {
                                    if (this.castles[payer].ownerSide == payingSide && this.castles[payer].castleLevel > 0) {
                                        this.sellWall(payingSide, payer);
                                        unpaidUnits[payer] = true;
                                        paid = true;
                                        break;
                                    }
                                    ++payer;
                                    if (payer >= this.castleCount) {
                                        payer = 0;
                                    }
                                }
                                if (!paid) {
                                    lostPieces[this.troops[payingSide][b].type]++;
                                    this.removePiece(payingSide, b);
                                }
                                continue;
                            }
                            this.treasury[payingSide] -= GameCanvas.upkeepCosts[this.troops[payingSide][b].type];
                        }
                    }
                    // Units producing new pieces
                    for (byte b = 0; b < this.castleCount; b++) {
                        this.castles[b].upgraded = false;
                        this.castles[b].wallSold = false;
                        if (this.castles[b].ownerSide == this.currentSide && this.castles[b].buildSlot != -1) {
                            byte spawnIndex = 0;
                            // phase counts down to the next spawn. A spawn resets it to the
                            // buildTimes entry of the piece type produced.
                            if (this.castles[b].buildTurns > 0) {
                                this.castles[b].buildTurns--;
                            }
                            if (this.castles[b].rallyOn && this.castles[b].rallyTarget >= 0 && this.castles[b].rallyDelay > 0 && this.castles[b].buildTurns == 0) {
                                this.castles[b].rallyDelay--;
                            }
                            if (this.castles[b].buildTurns == 0) {
                                boolean canSpawn = true;
                                boolean relinked = false;
                                // A unit rallyOn with rallyTarget >= 0 spawns at unit rallyTarget instead of its
                                // own tile, and only after rallyDelay has also run down to 0.
                                if (this.castles[b].rallyOn && this.castles[b].rallyTarget >= 0) {
                                    if (this.castles[b].rallyDelay == 0) {
                                        spawnIndex = this.castles[b].rallyTarget;
                                        final int maxDist = this.integerSqrt((this.boardWidth - 1) * (this.boardWidth - 1) + (this.mapHeight - 1) * (this.mapHeight - 1));
                                        final int dist = this.integerSqrt((this.castles[b].leftCol - this.castles[spawnIndex].leftCol)
                                                * (this.castles[b].leftCol - this.castles[spawnIndex].leftCol)
                                                + (this.castles[b].topRow - this.castles[spawnIndex].topRow)
                                                * (this.castles[b].topRow - this.castles[spawnIndex].topRow));
                                        // The new delay grows with the distance between the two
                                        // units relative to the board diagonal, giving a range of
                                        // 2 to 6. On a 7 x 9 board the diagonal is sqrt(36 + 64) =
                                        // 10; units 3 and 4 apart are 5 away, so the delay is 2 +
                                        // 20 / 10 = 4.
                                        this.castles[b].rallyDelay = (byte) (2 + dist * 4 / maxDist);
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
                                    if (this.countPieces(this.currentSide, (byte) (this.castles[spawnIndex].leftCol + 1), (byte) (this.castles[spawnIndex].topRow + 2)) < 6) {
                                        this.addPiece(this.castles[b].troopTypes[this.castles[b].buildSlot], (byte) (this.castles[spawnIndex].leftCol + 1), (byte) (this.castles[spawnIndex].topRow + 2), this.currentSide);
                                        this.castles[b].buildTurns = GameCanvas.buildTimes[this.castles[b].troopTypes[this.castles[b].buildSlot]];
                                    } else {
                                        this.castles[b].buildTurns++;
                                        // Only side 0 falls back to its own tile or gets the
                                        // overcrowded or relocated report. Side 1's production
                                        // simply waits.
                                        if (this.currentSide != 1) {
                                            if (relinked) {
                                                this.rallyBlocked = true;
                                                relocated[spawnIndex] = true;
                                                byte own = b;
                                                if (this.countPieces(this.currentSide, (byte) (this.castles[own].leftCol + 1), (byte) (this.castles[own].topRow + 2)) < 6) {
                                                    this.addPiece(this.castles[b].troopTypes[this.castles[b].buildSlot], (byte) (this.castles[own].leftCol + 1), (byte) (this.castles[own].topRow + 2), this.currentSide);
                                                    this.castles[b].buildTurns = GameCanvas.buildTimes[this.castles[b].troopTypes[this.castles[b].buildSlot]];
                                                }
                                            } else {
                                                overcrowded[spawnIndex] = true;
                                                this.buildBlocked = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.currentSide = 0;
            }
            // Only side 0 sees the turn summary. Side 1 instead starts the AI on its own thread.
            if (this.currentSide == 0) {
                this.actionPhase = 1;
                (this.window = new Menu(this.midlet)).setInfo(5, 0, 0, this.screenWidth - 1, this.screenHeight - 1, (byte) 1, GameTexts.gameMessages[18]);
                // halfTurn / 2 is the turn number shown. halfTurn 3 shows turn 1.
                this.window.select(5, this.levelName + " \n \n " + this.halfTurn / 2 + ". " + GameTexts.gameMessages[19] + " \n \n " + GameTexts.gameMessages[20] + " ", (this.screenHeight - 1) / 2 - 48 - 9, (byte) 6);
                this.wallsSold = false;
                for (byte b = 0; b < this.castleCount; b++) {
                    // wallsSold records that some unit paid upkeep, and piecesDeserted records that
                    // pieces were lost. Each opens its own report window.
                    if (unpaidUnits[b]) {
                        this.wallsSold = true;
                        break;
                    }
                }
                this.piecesDeserted = false;
                for (byte b = 0; b < 12; b++) {
                    if (lostPieces[b] > 0) {
                        this.piecesDeserted = true;
                        break;
                    }
                }
                if (this.buildBlocked || this.rallyBlocked) {
                    (this.backWindow = new Menu(this.midlet)).setInfo(4, this.panelX, this.frameY - 15, this.panelWidth, this.panelHeight + 25, (byte) 0, GameTexts.gameMessages[15]);
                    String blockedReport = "";
                    if (this.buildBlocked) {
                        blockedReport = GameTexts.gameMessages[16] + " ";
                        for (byte b3 = 0; b3 < this.castleCount; b3++) {
                            // Reports list only units owned by side 0.
                            if (overcrowded[b3] && this.castles[b3].ownerSide == 0) {
                                blockedReport = blockedReport + " \n " + GameTexts.castleNames[this.castles[b3].nameIndex];
                            }
                        }
                        if (this.rallyBlocked) {
                            blockedReport += " \n  \n ";
                        }
                    }
                    if (this.rallyBlocked) {
                        blockedReport = blockedReport + GameTexts.gameMessages[17] + " ";
                        for (byte b3 = 0; b3 < this.castleCount; b3++) {
                            if (relocated[b3] && this.castles[b3].ownerSide == 0) {
                                blockedReport = blockedReport + " \n " + GameTexts.castleNames[this.castles[b3].nameIndex] + " ";
                            }
                        }
                    }
                    this.backWindow.addItem(4, GameTexts.buttonLabels[0], (this.backWindow.winWidth - this.font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())) / 2 - 2, this.backWindow.winHeight - 20, 0);
                    this.backWindow.select(4, blockedReport, 34, (byte) 5);
                }
                if (this.wallsSold || this.piecesDeserted) {
                    (this.helpWindow = new Menu(this.midlet)).setInfo(1, this.panelX, this.frameY - 15, this.panelWidth, this.panelHeight + 25, (byte) 0, GameTexts.gameMessages[0]);
                    String upkeepReport = "";
                    if (this.wallsSold) {
                        upkeepReport = GameTexts.gameMessages[1] + " ";
                        for (byte b3 = 0; b3 < this.castleCount; b3++) {
                            if (unpaidUnits[b3] && this.castles[b3].ownerSide == 0) {
                                upkeepReport = upkeepReport + " \n " + GameTexts.castleNames[this.castles[b3].nameIndex] + " " + 10;
                            }
                        }
                        if (this.piecesDeserted) {
                            upkeepReport += " \n  \n ";
                        }
                    }
                    if (this.piecesDeserted) {
                        upkeepReport = upkeepReport + GameTexts.gameMessages[2] + " ";
                        for (byte b3 = 0; b3 < 12; b3++) {
                            if (lostPieces[b3] > 0) {
                                upkeepReport = upkeepReport + " \n " + lostPieces[b3] + " " + GameTexts.unitNames[11 + b3] + " ";
                            }
                        }
                    }
                    this.helpWindow.addItem(1, GameTexts.buttonLabels[0], (this.helpWindow.winWidth - this.font.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())) / 2 - 2, this.helpWindow.winHeight - 20, 0);

                    this.helpWindow.select(1, upkeepReport, 34, (byte) 5);
                }
                this.switchWindow(5);
            } else if (this.currentSide == 1) {
                this.resetTurnState();
                this.autoBattle.reset();
                this.aiThread = new Thread(this.autoBattle);
                this.aiThread.start();
            }
        } else {
            this.window = new Menu(this.midlet);
            // findLosingSide returns -1 while the game goes on. A result of 0 and any other
            // result lead to different end screens and music.
            if (loser != 0) {
                this.window.setInfo(5, 0, 0, this.screenWidth - 1, this.screenHeight - 1, (byte) 1, GameTexts.gameMessages[27]);
                this.window.select(5, GameTexts.gameMessages[28] + " \n \n " + this.halfTurn / 2 + ". " + GameTexts.gameMessages[19] + " \n \n" + GameTexts.gameMessages[30] + this.computeScore() + " \n \n" + GameTexts.gameMessages[20] + " ", (this.screenHeight - 112) / 2 - 2, (byte) 8);
                this.gameWon = true;
                this.gameLost = false;
                if (this.soundOn) {
                    this.playMusicTrack((byte) 2);
                }
            } else {
                this.window.setInfo(5, 0, 0, this.screenWidth - 1, this.screenHeight - 1, (byte) 1, GameTexts.gameMessages[26]);
                this.window.select(5, GameTexts.gameMessages[29] + " \n \n " + this.halfTurn / 2 + ". " + GameTexts.gameMessages[19] + " \n \n " + GameTexts.gameMessages[20] + " ", (this.screenHeight - 80) / 2 - 2, (byte) 8);
                this.gameLost = true;
                this.gameWon = false;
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
        // Links run both ways: leaderIndex names the leader and memberIndexes[] lists up to 5 followers. Both
        // sides are cleared, only for side 0.
        if (this.troops[0][b].leaderIndex > -1 && this.troops[0][this.troops[0][b].leaderIndex] != null) {
            for (byte b2 = 0; b2 < 5; b2 = (byte) (b2 + 1)) {
                if (this.troops[0][this.troops[0][b].leaderIndex].memberIndexes[b2] == b) {
                    this.troops[0][this.troops[0][b].leaderIndex].memberIndexes[b2] = -1;
                    break;
                }
            }
        }
        for (byte b3 = 0; b3 < 5; b3 = (byte) (b3 + 1)) {
            this.troops[0][b].memberIndexes[b3] = -1;
        }
        this.troops[0][b].leaderIndex = -1;
    }

    private void updateCanMove() {
        if (this.currentSide == 0) {
            // Only on side 0's turn. Moving is allowed only when the selected piece stands on the
            // cursor tile (origin + coord) and is the only side 0 piece there.
            if (this.selectedUnit != -1 && this.troops[0][this.selectedUnit] != null && this.troops[0][this.selectedUnit].column == this.originX + this.cursorX && this.troops[0][this.selectedUnit].row == this.originY + this.cursorY && this.countPieces((byte) 0, (byte) (this.originX + this.cursorX), (byte) (this.originY + this.cursorY)) == 1) {
                this.canMove = true;
            } else {
                this.canMove = false;
            }
        }
    }

    private void showInfoWindow() {
        this.window = new Menu(this.midlet);
        this.window.setInfo(14, 0, 0, this.screenWidth - 1, this.screenHeight - 1, (byte) 1, GameTexts.menuOptions[0][5]);
        this.window.select(14, GameTexts.introStory[6], 38, (byte) 9);
    }
}
