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
   private static final byte BOARD_GAP = 8;
   private static final int LEVEL_COLORS[];
   private static final int BLANK_COLOR = 16777215;
   private static final int GRAY = 8421504;
   private static final byte TILE_SIZE = 16;
   private static final byte TILE_HEIGHT = 16;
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
   private static final short SOFT_RIGHT_CODE = 22;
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
   private static final int SPLIT_AMT = 4;
   private static final int MIN_LEVEL = 5;
   private static final int RIGHT_MARGIN = 5;
   private static final int ROW_COUNT = 6;
   static final byte CITY_COUNT = 6;
   static final int MAX_UNITS = 60;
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
   private static final int MAX_DISTANCE = 1000;
   private static final byte FRAME_BORDER = 8;
   private static final int TITLE_ROW = 37;
   private static final int YELLOW = 16776960;
   static final int STATE_BASE = 50;
   private int animFrame;
   private int scrollTop;
   byte selectedPlayer;
   int viewX;
   int viewY;
   byte turnPhase;
   public byte gameState;
   private short[] enemyStrength;
   private byte menuIndex;
   byte unitCount;
   private static final byte MAX_LINES = 6;
   private static final byte MIN_CITIES = 3;
   private static final int itemCounts[];
   private static final int DIFFICULTY_COUNT = 3;
   static final byte levelCaps[];
   private byte currentTab;
   byte pieceCounts[];
   private byte defenderCount;
   private byte cursorState;
   private byte defenderBonus;
   private byte cursorFlag;
   private byte[] enemyCosts;
   private int battleTimer;
   private byte[] defenderIds;
   private boolean battleOver;
   private int defenderCol;
   private int cellWidth;
   private static final byte attackValues[];
   private int resultX;
   private int resultY;
   /**
    * Each CLEAR_MASKS entry is the 8-bit complement of the BIT_MASKS entry at the same index, so
    * the two arrays must change together.
    */
   static final int[] CLEAR_MASKS = {254, 253, 251, 247, 239};
   static final int[] BIT_MASKS = {1, 2, 4, 8, 16};
   static final byte TERRAIN_COST[];
   private int cameraX;
   private int cameraY;
   private boolean scrolling;
   private int lineHeight;
   private byte selectedOption;
   private static final int bidCosts[];
   private boolean soundEnabled;
   boolean isEndScreen;
   boolean isPromptShown;
   private static final byte TIMER_STEPS[];
   private int turnTimer;
   private byte timerIndex;
   private int elapsed;
   private static final byte TIMER_LIMITS[];
   Piece units[];
   private static final byte MAX_TURNS = 20;
   private boolean battleActive;
   private static byte[] keySequence;
   private byte musicLevel;
   private byte soundLevel;
   private byte sequenceIndex;
   private byte optionIndex;
   private byte speedSetting;
   private byte difficulty;
   private byte aiLevel;
   private static final byte MAX_SPEED = 3;
   private int zoomLevel;
   byte eventType;
   private int eventTimer;
   int cursorX;
   int cursorY;
   SoundTimer soundTrack;
   private byte attackerCount;
   private byte attackPower;
   private byte attackerBonus;
   private byte enemySide;
   private byte[] attackerStrikes;
   private byte[] attackerIds;
   private int selectedX;
   private int scrollOffset;
   private static final byte defenseValues[];
   byte screenMode;
   boolean inMenu;
   private boolean menuOpen;
   private short[] playerScores;
   private static final byte PLAYER_COUNT = 2;
   private static final int TILE_LIMIT = 34;
   private Font font;
   private Font smallFont;
   int[] scores;
   private RecordStore recordStore;
   private Graphics graphics;
   private byte saveSlot;
   private byte loadSlot;
   private boolean[] slotUsed;
   static final byte MAX_NAME = 10;
   int canvasHeight;
   byte playerColor;
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelHeight;
   byte mapH;
   private int popupTimer;
   private static final int PANEL_TOP = 105;
   private int menuScroll;
   private byte tutorialStep;
   Image[] tileImages;
   Image logoImage;
   Image backgroundImage;
   Image arrowLeft;
   int loadProgress;
   Image arrowRight;
   Image titleImage;
   Image cursorImage;
   Image panelImage;
   Image iconImage;
   Image frameImage;
   Image dialogImage;
   Image statusImage;
   boolean ready;
   boolean firstTurn;
   private boolean fogEnabled;
   private boolean hintShown;
   boolean showGrid;
   private boolean cheatsEnabled;
   private boolean aiThinking;
   boolean started;
   Board board;
   byte[][] tiles;
   Font largeFont;
   private int listTop;
   boolean demoMode;
   int frame;
   Popup popup;
   boolean confirmShown;
   private boolean exitRequested;
   Ma midlet;
   byte[][] visibility;
   private byte scrollX;
   private byte scrollY;
   private byte highlightIndex;
   private int highlightTimer;
   private byte tabIndex;
   private int buttonRightX;
   private boolean messageShown;
   private byte pageNumber;
   Effect effect;
   private int listBottom;
   private boolean mapScrolled;
   private boolean redraw;
   byte[] visibleRange;
   private int messageTimer;
   boolean loading;
   private static final int MAX_CHARS = 65;
   private int lineSpacing;
   private static final int SCORE_ROW = 35;
   private byte rankIndex;
   byte menuState;
   byte playerTurn;
   private byte nextState;
   private byte prevState;
   private byte selectedCity;
   private byte targetCity;
   private byte sourceCity;
   private int scrollPosition;
   byte messageType;
   byte infoPage;
   private int blinkTimer;
   private byte speed;
   private static final byte CARD_COSTS[];
   private int keyCode;
   private byte keyRepeat;
   Player midiPlayer;
   private String message;
   int viewCols;
   int viewRows;
   private Image frameBuffer;
   private int pendingKey;
   static final byte SIDE_COUNT = 4;
   Animator animator;
   boolean musicEnabled;
   boolean vibrationEnabled;
   private byte bonusLevel;
   private Font labelFont;
   boolean helpShown;
   boolean aboutShown;
   Player musicPlayer;
   boolean showHints;
   private static final byte MENU_COLS = 12;
   static final byte PIECE_COSTS[];
   static final byte pieceIcons[];
   byte[][] mapLayout;
   byte selectedRow;
   byte selectedColumn;
   byte hoverRow;
   byte hoverColumn;
   boolean isClosing;
   private static final byte TERRAIN_TYPES[];
   private static final byte pieceWeights[];
   short[] unitScores;
   Thread soundThread;
   Thread gameThread;
   Thread inputThread;
   Thread updateThread;
   private static final byte cardWeights[];
   private int infoTimer;
   private static final int BOTTOM_MARGIN = 18;
   public int highScore;
   private byte selectedItem;
   private int buttonLeftX;
   private static final byte ROUTE_COSTS[];
   private byte menuPage;
   Vector messageQueue;
   private byte gameSpeed;
   VolumeControl volumeControl;
   boolean[] unitMoved;
   byte[] unitGroups;
   byte[] unitTargets;
   byte[] aiState;
   public Unit pieces[][];
   private byte[] slotOrder;
   boolean autoEndTurn;
   private boolean queueDirty;
   boolean resyncNeeded = false;
   int canvasWidth;
   byte winner;
   private int textOffsets[];
   private int rowSpacing[];
   private int menuX;
   private int menuY;
   private int menuWidth;
   private int menuHeight;
   private byte mapW;
   private int mapOffset;
   private static final int LIST_HEIGHT = 140;
   private Menu window;
   private Menu backWindow;
   private Menu helpWindow;
   private boolean windowOpen;
   private int windowX;
   private int windowY;
   private int windowWidth;
   private int windowHeight;
   private int contentX;
   private int contentY;
   private int contentWidth;
   private int contentHeight;
   private int frameX;
   private int frameY;

   public GameCanvas(Ma midlet) {
      this.screenMode = 0;
      this.isClosing = false;
      this.selectedPlayer = -1;
      this.inMenu = false;
      this.helpShown = false;
      this.aboutShown = false;
      this.isPromptShown = false;
      this.isEndScreen = false;
      this.playerTurn = 0;
      this.viewX = 0;
      this.viewY = 0;
      this.viewCols = 11;
      this.viewRows = 14;
      this.cursorY = -1;
      this.pendingKey = -1;
      this.musicEnabled = false;
      this.vibrationEnabled = false;
      this.graphics = null;
      this.gameSpeed = 1;
      this.optionIndex = 0;
      this.difficulty = 0;
      this.musicLevel = 1;
      this.tileImages = new Image[11];
      this.loading = false;
      // font is bold and smallFont plain, both small; wrapText measures lines with one or the
      // other.
      this.font = Font.getFont(0, 1, 8);
      this.smallFont = Font.getFont(0, 0, 8);
      this.animFrame = 0;
      this.speed = 1;
      this.menuPage = 0;
      this.selectedOption = 0;
      this.selectedItem = 0;
      this.labelFont = Font.getFont(0, 0, 8);
      // Depends on smallFont being set above. The left button x is 44 plus the width of label 7,
      // and the right one is 10 pixels past that plus the width of label 8.
      this.buttonLeftX = 44 + this.smallFont.charsWidth(Texts.labels[7].toCharArray(), 0, Texts.labels[7].length());
      this.buttonRightX = this.buttonLeftX + 10
         + this.smallFont.charsWidth(Texts.labels[8].toCharArray(), 0, Texts.labels[8].length());
      this.pageNumber = 1;
      this.tabIndex = 0;
      this.lineSpacing = 17;
      this.attackerIds = new byte[6];
      this.defenderIds = new byte[6];
      this.attackerStrikes = new byte[6];
      this.enemyCosts = new byte[6];
      this.menuOpen = false;
      this.lineHeight = 17;
      this.scrolling = false;
      this.mapScrolled = false;
      this.rowSpacing = new int[3];
      this.textOffsets = new int[3];
      this.eventTimer = 0;
      this.zoomLevel = 1;
      // These per-piece arrays hold 60 entries, more than the 58 slots addPiece fills per side.
      this.aiState = new byte[60];
      this.unitGroups = new byte[60];
      this.unitTargets = new byte[60];
      this.rankIndex = 0;
      this.queueDirty = false;
      this.unitMoved = new boolean[60];
      this.gameState = 0;
      this.firstTurn = true;
      this.turnPhase = 0;
      this.menuScroll = 0;
      this.menuIndex = 0;
      this.aiThinking = false;
      this.fogEnabled = false;
      this.autoEndTurn = false;
      this.messageType = 0;
      this.eventType = 0;
      this.visibleItems = 7;
      this.visibleRange = new byte[]{0, 6};
      this.largeFont = Font.getFont(0, 1, 16);
      this.frame = 0;
      this.menuState = 0;
      this.scrollPosition = 0;
      // windowY is still 0 here, so listBottom is 6 and listTop is -30.
      this.listBottom = this.windowY + 6;
      this.listTop = this.windowY - 30;
      this.infoPage = 0;
      this.slotOrder = new byte[6];
      this.slotUsed = new boolean[6];
      this.scrollTop = 0;
      this.backWindow = null;
      this.helpWindow = null;
      this.redraw = false;
      this.soundEnabled = false;
      this.mapW = 31;
      this.mapH = 31;
      this.bonusLevel = 0;
      this.hintShown = false;
      this.windowOpen = false;
      this.exitRequested = false;
      this.messageShown = false;
      this.confirmShown = false;
      this.ready = false;
      this.demoMode = false;
      this.showHints = true;
      this.hoverRow = 0;
      this.hoverColumn = 0;
      this.selectedColumn = 0;
      this.selectedRow = 0;

      this.setFullScreenMode(true);
      this.started = false;
      this.midlet = midlet;

      this.canvasWidth = 176;
      this.canvasHeight = 204;
      // With 176 × 204 this gives 11 columns and (204 − 12) / 12 − 1 = 15 rows, replacing the 11
      // and 14 set above.
      this.viewCols = this.canvasWidth / 16;
      this.viewRows = (this.canvasHeight - 12) / 12 - 1;

      // All drawing goes to this off-screen image through graphics.
      this.frameBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
      this.graphics = this.frameBuffer.getGraphics();

      this.soundTrack = new SoundTimer(this.midlet);
      // The sound thread is created here but not started.
      this.soundThread = new Thread(this.soundTrack);

      this.isClosing = true;

   }

   public void setCell(byte index, byte owner, byte column, byte row, byte strength) {
      this.units[index] = new Piece(owner, column, row, strength, index);
   }

   // Inserts the index into the queue, keeping it ordered by ascending unit score.
   void insertSorted(int index) {
      // An empty queue just takes the index. Entries are Integer indexes into unitScores.
      if (this.messageQueue.size() > 0) {
         int pos;
         for (pos = this.messageQueue.size() - 1; pos >= 0; --pos) {
            // Scanning from the back, the new index goes right after the last entry whose score is
            // not greater, so equal scores keep arrival order. For example, with queued scores 3,
            // 5, 5, a new 5 is placed at position 3.
            if (this.unitScores[index] >= this.unitScores[((Integer) this.messageQueue.elementAt(pos)).intValue()]) {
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
         if (this.pieces[side][slot] == null) {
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
         this.pieces[side][slot] = unit;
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
      // attackerCount and defenderCount must stay at or below 6, the length of the id, strike and
      // cost arrays.
      for (byte idx = 0; idx < this.attackerCount; ++idx) {
         this.attackerStrikes[idx] = 0;
         this.attackerStrikes[idx] += this.attackPower;
         this.attackerStrikes[idx] += defenseValues[this.pieces[this.enemySide][this.attackerIds[idx]].type];
         switch (this.pieces[this.enemySide][this.attackerIds[idx]].type) {
            case 1:
               if (this.tiles[this.selectedX][this.scrollOffset] == 0) {
                  this.attackerStrikes[idx]++;
               }
               break;
            case 2:
               if (this.tiles[this.selectedX][this.scrollOffset] == 0) {
                  this.attackerStrikes[idx] += 2;
               }
               break;
            case 3:
               if (this.tiles[this.selectedX][this.scrollOffset] == 2) {
                  this.attackerStrikes[idx]++;
               }
               break;
            case 4:
               if (this.battleActive) {
                  this.attackerStrikes[idx] += 2;
               }
               break;
            default:
               break;
         }

         this.attackerStrikes[idx] += this.getUnitTier(this.enemySide, this.attackerIds[idx]);
      }

      // penaltyApplied is local and starts false on every call. So each call during a battle with
      // a type-5 defender takes another 2 off attackPower.
      boolean penaltyApplied = false;
      for (byte idx = 0; idx < this.defenderCount; ++idx) {
         this.enemyCosts[idx] = 0;
         this.enemyCosts[idx] += this.cursorState;
         this.enemyCosts[idx] += attackValues[this.pieces[this.cursorFlag][this.defenderIds[idx]].type];
         switch (this.pieces[this.cursorFlag][this.defenderIds[idx]].type) {
            case 1:
               if (this.tiles[this.defenderCol][this.cellWidth] == 0) {
                  this.enemyCosts[idx]++;
               }
               break;
            case 2:
               if (this.tiles[this.defenderCol][this.cellWidth] == 0) {
                  this.enemyCosts[idx] += 2;
               }
               break;
            case 3:
               if (this.tiles[this.defenderCol][this.cellWidth] == 2) {
                  this.enemyCosts[idx]++;
               }
               break;
            case 5:
               // weakens all attackers once per battle
               if (this.battleActive && !penaltyApplied) {
                  this.attackPower -= 2;

                  // All 6 strike entries are lowered and clamped at 0, including those beyond
                  // attackerCount. Attackers are computed first, so the penalty lands on finished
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

         this.enemyCosts[idx] += this.getUnitTier(this.cursorFlag, this.defenderIds[idx]);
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
               if (this.pieces[0][idx] != null
                  && this.distanceCost(this.pieces[0][idx].column, this.pieces[0][idx].row, (byte) (this.units[unit].bowRow + 1),
                     (byte) (this.units[unit].bowCol + 2)) < 9) {
                  this.playerScores[unit] += pieceWeights[this.pieces[0][idx].type];
               }
            }

            // A threat raises row by one per call and never past 3.
            if (this.playerScores[unit] > 0 && !this.units[unit].hit && this.units[unit].row < 3) {
               this.units[unit].row++;
            }

            this.enemyStrength[unit] = 0;

            for (byte idx = 0; idx < this.pieceCounts[1]; ++idx) {
               if (this.pieces[1][idx] != null
                  && this.distanceCost(this.pieces[1][idx].column, this.pieces[1][idx].row,
                     (byte) (this.units[unit].bowRow + 1), (byte) (this.units[unit].bowCol + 2)) < 9) {
                  this.enemyStrength[unit] += pieceWeights[this.pieces[1][idx].type];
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
               if (this.pieces[side][idx] != null && this.pieces[side][idx].column == this.units[unit].bowRow + 1
                  && this.pieces[side][idx].row == this.units[unit].bowCol + 2) {
                  // Each piece on the cell adds its defense value plus 2 plus the unit's row. Two
                  // type-3 pieces at row 1 give 2 × (3 + 2 + 1) = 12.
                  this.playerScores[unit] += defenseValues[this.pieces[side][idx].type] + 2 + this.units[unit].row;
               }
            }
         }
      }

   }

   void planMoves() {
      for (byte piece = 0; piece < this.pieceCounts[1]; ++piece) {
         // Only pieces with a negative target are planned; the rest only move from a code above 50
         // to 100.
         if (this.pieces[1][piece] != null && this.pieces[1][piece].target < 0 && (this.aiState[piece] != 55 || this.aiState[piece] == 100)) {
            boolean canAdvance = true;
            boolean onCity = false;

            for (byte unit = 0; unit < this.unitCount; ++unit) {
               if (this.units[unit].column == 1
                  && this.units[unit].bowRow + 1 == this.pieces[1][piece].column
                  && this.units[unit].bowCol + 2 == this.pieces[1][piece].row) {
                  onCity = true;
                  break;
               }
            }

            if (onCity) {
               // While fewer than 6 side-1 pieces stand on the city cell, this piece stays to hold
               // it.
               if (this.countPieces((byte) 1, this.pieces[1][piece].column, this.pieces[1][piece].row) < 6) {
                  canAdvance = false;
               } else if (this.aiState[piece] > 55) {
                  this.aiState[piece] = 75;
               }

               if (this.pieces[1][piece].target == -1) {
                  this.linkUnitGroup(this.pieces[1][piece].column, this.pieces[1][piece].row, (byte) 1);
               }
            }

            if (canAdvance && this.aiState[piece] != 75) {
               short ownWeight = 0;
               short enemyWeight = 0;

               for (byte idx = 0; idx < this.pieceCounts[0]; ++idx) {
                  if (this.pieces[0][idx] != null
                     && this.distanceCost(this.pieces[0][idx].column, this.pieces[0][idx].row, this.pieces[1][piece].column,
                        this.pieces[1][piece].row) < 9) {
                     enemyWeight += pieceWeights[this.pieces[0][idx].type];
                  }
               }

               for (byte idx = 0; idx < this.pieceCounts[1]; ++idx) {
                  if (this.pieces[1][idx] != null
                     && this.distanceCost(this.pieces[1][idx].column, this.pieces[1][idx].row,
                        this.pieces[1][piece].column, this.pieces[1][piece].row) < 9) {
                     ownWeight += pieceWeights[this.pieces[1][idx].type];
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
               piece = (byte) this.linkUnitGroup(this.pieces[1][piece].column, this.pieces[1][piece].row, (byte) 1);
               // Each group member counts as its attack value plus one. A type-3 leader with one
               // linked type-5 piece gives 4 + 6 = 10.
               short strength = (short) (attackValues[this.pieces[1][piece].type] + 1);

               for (byte member = 0; member < 5; ++member) {
                  byte linked = this.pieces[1][piece].targets[member];
                  if (linked != -1 && this.pieces[1][linked] != null) {
                     strength += attackValues[this.pieces[1][linked].type] + 1;
                  }
               }

               for (byte unit = 0; unit < this.unitCount; ++unit) {
                  if (this.units[unit].column != 1) {
                     short distance = this.distanceCost((byte) (this.units[unit].bowRow + 1), (byte) (this.units[unit].bowCol + 2),
                        this.pieces[1][piece].column, this.pieces[1][piece].row);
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
                  if (this.unitCount <= this.highScore + 2) {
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
      TERRAIN_TYPES = new byte[]{0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 3};

      PIECE_COSTS = new byte[]{2, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1};

      TIMER_STEPS = new byte[]{6, 8, 10, 12};

      TIMER_LIMITS = new byte[]{20, 18, 16, 14};

      // These three tables are indexed by piece type and hold 12 entries, for types 0 to 11.
      pieceWeights = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      attackValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      defenseValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10};

      pieceIcons = new byte[]{0, 12, 8, 10, 12, 8, 10, 12, 9, 10, 10, 12};

      ROUTE_COSTS = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4};

      cardWeights = new byte[]{0, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5};

      CARD_COSTS = new byte[]{0, 2, 4, 6, 6, 6, 6, 7, 8, 10, 12, 18};

      // Must stay ascending, because getLevel scans it linearly and stops at the first cost above
      // the score.
      bidCosts = new int[]{0, 10, 60, 100, 120, 200, 230, 270, 320, 380, 400, 500};

      TERRAIN_COST = new byte[]{0, 0, 0, 6, 1, 5, 4, 6, 4, 2, 6, 6};

      LEVEL_COLORS = new int[]{16777215, 65280, 41215, 16749568, 13380652, 16771328};

      PALETTE = new int[]{16711680, 255, 8421504};

      colorTable = new int[]{8839302, 3709951, 33792, 13546337, 16777215};

      itemCounts = new int[]{1, 3, 3};

      levelCaps = new byte[]{7, 4, 6, 3, 2, 3};

      keySequence = new byte[]{56, 51, 55, 54, 52, 54, 50, 56, 54, 55};

   }
}
