import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements RecordListener {
   private static final int ITEM_LIMIT = 11;
   private static final byte BOARD_GAP = 8;
   static final int TILE_PX = 10;
   int originY;
   byte levelStep;
   private short[] enemyScores;
   private byte maxCursorLevel;
   byte unitCount;
   private static final int[] itemCounts;
   byte[] pieceCounts;
   private int cellWidth;
   private int barWidth;
   private int barHeight;
   /**
    * One visibility bit per layer, with layers 0..4 tested by isVisible.
    */
   static final int[] bitMasks = new int[]{1, 2, 4, 8, 16};
   private int frameCounter;
   private int mapOffsetY;
   private byte difficulty4;
   private static final int[] bidCosts;
   private static final byte[] pieceFlags;
   private int activeTroop;
   private static final byte[] digitChars;
   Piece[] units;
   private byte overlayHeight;
   private byte overlayWidth;
   private byte baseX;
   private byte baseY;
   int boardCols;
   byte difficulty2;
   private Font smallFont;
   private RecordStore recordStore;
   int screenHeight;
   byte mapHeight;
   private int headerHeight;
   byte mapHeight2;
   private int boxHeight;
   private int bestScore2;
   Image arrowRight;
   boolean isEndScreen;
   boolean active;
   private boolean hasSavedGame;
   private boolean gameOver;
   boolean isGameStarted;
   byte[][] mapGrid;
   int animFrame;
   byte[][] visibilityMap;
   private byte visibleRows;
   private byte visibleCols;
   private byte cursorTile;
   private byte maxStep;
   private int currentPlayer;
   private byte dealerSlot;
   private byte colOffset;
   private byte dragY;
   byte currentCity;
   int viewCols;
   int viewRows;
   private byte difficulty;
   private Font highlightFont;
   boolean soundOn;
   static final byte[] costs;
   static final byte[] pieceIcons;
   public int bestScore;
   private int bonusTimer;
   private static final byte[] cardScores;
   private byte actionPhase;
   byte[] aiState;
   public Unit[][] cells;
   private byte[] blockedTiles;
   int screenWidth;
   byte boardWidth;
   private int[] maxItemWidth;
   private int[] itemWidths;
   private int totalWidth;
   private byte gridSize;
   private int boardWidthPx;
   private int boardOffsetX;
   private int boardOffsetY;

   public void generateMap() {
      if (this.difficulty < 2) {
         this.gridSize = (byte)(31 + 10 * this.difficulty);
         this.mapHeight2 = (byte)(31 + 10 * this.difficulty);
      } else {
         this.gridSize = (byte)(31 + 10 * this.difficulty);
         this.mapHeight2 = (byte)(31 + 10 * (this.difficulty - 1));
      }

      this.mapGrid = new byte[this.gridSize][this.mapHeight2];
      this.visibilityMap = new byte[this.gridSize][this.mapHeight2];
      Random rand = new Random();

      for(byte i = 0; i < 2; ++i) {
         byte j;
         byte l;
         byte k;
         if (i == 1) {
            // one city in every 10x10 block of the map
            this.unitCount = (byte)(this.gridSize / 10 * (this.mapHeight2 / 10));
            this.units = new Piece[this.unitCount];
            j = 0;

            for(k = 0; k < this.mapHeight2 / 10; ++k) {
               for(byte p = 0; p < this.gridSize / 10; ++p) {
                  // (rand.nextInt() >>> 1) clears the sign bit so the remainder is never negative.
                  // The city's row lands 2 to 7 tiles into its block, e.g. block column p = 1
                  // gives 12 to 17.
                  l = (byte)((rand.nextInt() >>> 1) % 6 + 2 + p * 10);
                  byte startCol = (byte)((rand.nextInt() >>> 1) % 6 + 2 + k * 10);
                  if (startCol > this.mapHeight2 - 3) {
                     startCol = (byte)(this.mapHeight2 - 3);
                  }

                  if (l > this.gridSize - 4) {
                     startCol = (byte)(this.gridSize - 4);
                  }

                  this.setCell((byte)(k * (this.gridSize / 10) + p), (byte)2, l, startCol, (byte)((rand.nextInt() >>> 1) % 2));
                  if ((rand.nextInt() >>> 1) % 2 == 0) {
                     this.paintBlock((byte)0, (byte)(l + 1), (byte)(startCol + 2), (byte)2);
                  } else {
                     this.paintBlock((byte)2, (byte)(l + 1), (byte)(startCol + 2), (byte)2);
                  }

                  for(byte s = 0; s < 3; ++s) {
                     this.setVisibility(l + s, startCol, 3);
                     this.setVisibility(l + s, startCol + 2, 3);
                  }

                  // Odd and even columns are offset by half a tile, so the four-tile middle row of
                  // the city starts one tile earlier on even columns.
                  byte shift = (byte)(startCol % 2 == 0 ? -1 : 0);

                  for(byte dx = shift; dx < 4 + shift; ++dx) {
                     this.setVisibility(l + dx, startCol + 1, 3);
                  }

                  this.clearVisibility(l + 1, startCol + 2, 3);
                  // Terrain 3 marks the city's gate tile. findCityAt and the road search below
                  // both use this tile at (bowRow + 1, bowCol + 2).
                  this.mapGrid[l + 1][startCol + 2] = 3;
               }
            }
         }

         // Stroke count is random in 0..4+difficulty plus (difficulty + 2) * 4. The first four
         // groups of difficulty + 2 strokes each start in a fixed quadrant (top-left, top-right,
         // bottom-left, bottom-right), and any extra stroke starts anywhere.
         for(j = 0; (byte)j < (rand.nextInt() >>> 1) % (5 + this.difficulty) + (this.difficulty + 2) * 4; ++j) {
            do {
               if ((byte)j < this.difficulty + 2) {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize / 2));
                  k = (byte)((rand.nextInt() >>> 1) % (this.mapHeight2 / 2));
               } else if ((byte)j < (this.difficulty + 2) * 2) {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize / 2) + this.gridSize / 2);
                  k = (byte)((rand.nextInt() >>> 1) % (this.mapHeight2 / 2));
               } else if ((byte)j < (this.difficulty + 2) * 3) {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize / 2));
                  k = (byte)((rand.nextInt() >>> 1) % (this.mapHeight2 / 2) + this.mapHeight2 / 2);
               } else if ((byte)j < (this.difficulty + 2) * 4) {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize / 2) + this.gridSize / 2);
                  k = (byte)((rand.nextInt() >>> 1) % (this.mapHeight2 / 2) + this.mapHeight2 / 2);
               } else {
                  l = (byte)((rand.nextInt() >>> 1) % (this.gridSize - 10) + 1);
                  k = (byte)((rand.nextInt() >>> 1) % (this.mapHeight2 - 10) + 1);
               }
            } while (this.mapGrid[l][k] != 0);

            // Each stroke step moves one tile along the second index and drifts -2..+1 tiles along
            // the first.
            for(byte p = 0; p < (rand.nextInt() >>> 1) % (8 + this.difficulty) + (5 + this.difficulty); ++p) {
               // Pass 0 paints terrain 1 before any city exists. Pass 1 paints terrain 2 after the
               // cities are placed.
               if (i == 0) {
                  this.paintBlock((byte)1, l, k, (byte)1);
               } else {
                  this.paintBlock((byte)2, l, k, (byte)1);
               }

               ++k;
               int drift = (rand.nextInt() >>> 1) % 4;
               l = (byte)(l + (-2 + drift));
            }
         }
      }

      // connect every city to a random neighbouring block
      for(byte iStart = 0; iStart < this.unitCount; ++iStart) {
         // The gate is set to 3 again because pass-1 strokes ran after the cities were placed and
         // may have painted over it.
         this.mapGrid[this.units[iStart].bowRow + 1][this.units[iStart].bowCol + 2] = 3;
         boolean foundDir = false;
         byte k = -1;

         // Blocks are numbered row by row with gridSize / 10 blocks per row. Directions 0..7 go
         // clockwise from straight up, and the loop redraws until the chosen neighbour passes its
         // edge test.
         while(!foundDir) {
            byte dir = (byte)((rand.nextInt() >>> 1) % 8);
            if (dir == 0 && iStart > this.gridSize / 10 - 1) {
               k = (byte)(iStart - this.gridSize / 10);
               foundDir = true;
            } else if (dir == 1 && iStart > this.gridSize / 10 - 1 && (iStart + 1) % (this.gridSize / 10) != 0) {
               k = (byte)(iStart - this.gridSize / 10 + 1);
               foundDir = true;
            } else if (dir == 2 && (iStart + 1) % (this.gridSize / 10) != 0) {
               k = (byte)(iStart + 1);
               foundDir = true;
            } else if (dir == 3 && (iStart + 1) % (this.gridSize / 10) != 0 && iStart < this.gridSize / 10 * (this.mapHeight2 / 10) - this.gridSize / 10) {
               k = (byte)(iStart + this.gridSize / 10 + 1);
               foundDir = true;
            } else if (dir == 4 && iStart < this.gridSize / 10 * (this.mapHeight2 / 10) - this.gridSize / 10) {
               k = (byte)(iStart + this.gridSize / 10);
               foundDir = true;
            } else if (dir == 5 && iStart < this.gridSize / 10 * (this.mapHeight2 / 10) - this.gridSize / 10 && iStart % this.gridSize / 10 != 0) {
               k = (byte)(iStart + this.gridSize / 10 - 1);
               foundDir = true;
            } else if (dir == 6 && iStart % this.gridSize / 10 != 0) {
               k = (byte)(iStart - 1);
               foundDir = true;
            } else if (dir == 7 && iStart % this.gridSize / 10 != 0 && this.gridSize / 10 - 1 < iStart) {
               k = (byte)(iStart - this.gridSize / 10 - 1);
               foundDir = true;
            }
         }

         this.findPath((byte)(this.units[iStart].bowRow + 1), (byte)(this.units[iStart].bowCol + 2), (byte)(this.units[k].bowRow + 1), (byte)(this.units[k].bowCol + 2));
      }

      this.mapGrid[0][0] = 1;
      this.units[0].column = 0;
      // Player 1 starts with the last city. For a 31x31 map, 3 * 31 / 10 - 1 = 8, which is
      // unitCount - 1. Evaluation runs left to right, so this is not literally (gridSize / 10) *
      // (mapHeight2 / 10) - 1.
      this.units[this.gridSize / 10 * this.mapHeight2 / 10 - 1].column = 1;
      this.boardWidth = this.gridSize;
      this.mapHeight = this.mapHeight2;
      // The generator is only needed here, so it is dropped and collected to free heap.
      rand = null;
      System.gc();
   }

   public byte nextCity() {
      byte start = this.currentCity;
      byte c = (byte)(this.currentCity + 1);
      if (c >= this.unitCount) {
         c = 0;
      }

      // Walks forward from the current city, wrapping at unitCount, and skips cities not owned by
      // currentPlayer as well as activeTroop. It returns -1 once a full lap finds none, including
      // the starting city itself.
      while(this.units[c].column != this.currentPlayer || c == this.activeTroop) {
         if (start == c) {
            break;
         }

         ++c;
         if (c >= this.unitCount) {
            c = 0;
         }
      }

      if (c != start) {
         return c;
      } else if (this.units[c].column == this.currentPlayer && c != this.activeTroop) {
         return c;
      } else {
         return -1;
      }
   }

   byte getUnitTier(byte column, byte row) {
      // moves 0..1 gives tier 0, 2..3 gives tier 1, and 4 or more gives tier 2.
      if (this.cells[column][row].moves >= 2 && this.cells[column][row].moves < 4) {
         return 1;
      } else {
         return (byte)(this.cells[column][row].moves >= 4 ? 2 : 0);
      }
   }

   public int sumPopulation(byte player) {
      int s = 0;

      for(byte c = 0; c < this.unitCount; ++c) {
         if (this.units[c].column == player) {
            s += digitChars[this.units[c].row];
         }
      }

      return s;
   }

   short distanceCost(byte x1, byte y1, byte x2, byte y2) {
      // Passes the squared Euclidean distance through integerSqrt, so (0,0) to (3,4) gives
      // integerSqrt(25).
      return (short)this.integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
   }

   byte tileCost(byte xPos, byte yPos, byte player, byte city) {
      // Terrain 4 costs depend on the unit's type. Every other terrain uses its fixed entry in
      // costs.
      return this.mapGrid[xPos][yPos] == 4 ? pieceIcons[this.cells[player][city].type] : costs[this.mapGrid[xPos][yPos]];
   }

   short computeMoveCost(int currPos, byte player, byte city) {
      short cost = 32000;
      boolean trapped = false;
      // A trapped unit is charged 1 regardless of terrain.
      if (this.isTrapped(player, city)) {
         trapped = true;
         cost = 1;
      }

      if (!trapped) {
         // unpack the tile position into column x and row y
         short y = (short)(currPos * 10 / (this.boardWidth * 10 - 5));
         short x = (short)(currPos - (y * this.boardWidth - y / 2));
         if (this.mapGrid[x][y] == 4) {
            cost = (short)pieceIcons[this.cells[player][city].type];
         } else {
            cost = (short)costs[this.mapGrid[x][y]];
         }

         // A negative table cost is clamped to 0.
         if (cost < 0) {
            cost = 0;
         }
      }

      return cost;
   }

   public int totalAttack(byte player) {
      int attack = 0;

      // Slots of removed units are null and must be skipped.
      for(byte j = 0; j < this.pieceCounts[player]; ++j) {
         if (this.cells[player][j] != null) {
            attack += cardScores[this.cells[player][j].type];
         }
      }

      return attack;
   }

   /**
    * target -1 means a lone unit, -2 means a group leader whose members are in targets, and any
    * other value is the leader's index. The result is the lowest health in the group, starting
    * from a cap of 100 and floored at 0.
    */
   short minNeighborHp(byte player, byte city) {
      short minHp = 100;
      if (this.cells[player][city].target != -1) {
         if (this.cells[player][city].target == -2) {
            if (this.cells[player][city].health < minHp) {
               minHp = (short)this.cells[player][city].health;
            }

            for(byte b = 0; b < 5; ++b) {
               byte next = this.cells[player][city].targets[b];
               if (next >= 0 && this.cells[player][next] != null && this.cells[player][next].health < minHp) {
                  minHp = (short)this.cells[player][next].health;
               }
            }
         } else {
            byte k = this.cells[player][city].target;
            if (this.cells[player][k].health < minHp) {
               minHp = (short)this.cells[player][k].health;
            }

            for(byte b = 0; b < 5; ++b) {
               byte next = this.cells[player][k].targets[b];
               if (next >= 0 && this.cells[player][next] != null && this.cells[player][next].health < minHp) {
                  minHp = (short)this.cells[player][next].health;
               }
            }
         }
      } else {
         minHp = (short)this.cells[player][city].health;
      }

      if (minHp < 0) {
         minHp = 0;
      }

      return minHp;
   }

   public byte findBestUnit(byte player, byte column, byte row) {
      byte best = -1;
      int bestWeight = 0;
      boolean stop = false;
      int loopCount = 0;

      for(byte b = 0; b < this.pieceCounts[player] && !stop; ++b) {
         if (this.cells[player][b] != null && this.cells[player][b].column == column && this.cells[player][b].row == row) {
            if (this.cells[player][b].type > bestWeight) {
               bestWeight = bidCosts[this.cells[player][b].type];
               best = b;
            }

            // A group leader on the tile ends the search and is always returned.
            if (this.cells[player][b].target == -2) {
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
         if (this.cells[player][b] != null && this.cells[player][b].column == column && this.cells[player][b].row == row) {
            group[count] = b;
            ++count;
         }
      }

      // the strongest unit of the group becomes its leader
      for(byte k = 0; k < count; ++k) {
         if (this.cells[player][group[k]].type > this.cells[player][group[0]].type) {
            byte tmp = group[0];
            group[0] = group[k];
            group[k] = tmp;
         }
      }

      for(byte k = 0; k < 5; ++k) {
         this.cells[player][group[0]].targets[k] = -1;
      }

      this.cells[player][group[0]].target = -2;

      for(byte k = 1; k < count; ++k) {
         this.cells[player][group[k]].target = group[0];
         this.cells[player][group[0]].targets[k - 1] = group[k];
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
      animFrame += 8;
      repaint();
      // Blocks until the repaint has been drawn, so the following gc runs after painting.
      serviceRepaints();
      System.gc();
   }

   private void drawCities() {
      for(byte b = 0; b < this.unitCount; ++b) {
         for(byte i = 0; i < 3; ++i) {
            this.setVisibility(this.units[b].bowRow + i, this.units[b].bowCol, 3);
            this.setVisibility(this.units[b].bowRow + i, this.units[b].bowCol + 2, 3);
         }

         int k = 0;
         if (this.units[b].bowCol % 2 == 0) {
            k = -1;
         }

         for(byte i = 0; i < 4; ++i) {
            this.setVisibility(this.units[b].bowRow + i + k, this.units[b].bowCol + 1, 3);
         }

         this.clearVisibility(this.units[b].bowRow + 1, this.units[b].bowCol + 2, 3);
         if (this.units[b].column == 0) {
            this.markHomeCity(this.units[b].bowRow, this.units[b].bowCol);
         }
      }

   }

   public void loadLevel(byte levelIndex) {
      try {
         // Levels are read from "/<index>.lev". Any failure, including a missing resource, is
         // swallowed and leaves the level state as readLevel left it.
         InputStream is = this.getClass().getResourceAsStream("/" + levelIndex + ".lev");
         this.readLevel(new DataInputStream(is));
         is.close();
      } catch (Exception ignored) {
      }

   }

   public void measureFonts() {
      this.headerHeight = 22;
      this.itemWidths[0] = this.smallFont.charsWidth(GameTexts.commandMenus[0][0].toCharArray(), 0, GameTexts.commandMenus[0][0].length());
      this.itemWidths[1] = this.smallFont.charsWidth(GameTexts.commandMenus[1][0].toCharArray(), 0, GameTexts.commandMenus[1][0].length());
      this.itemWidths[2] = this.smallFont.charsWidth(GameTexts.commandMenus[1][0].toCharArray(), 0, GameTexts.commandMenus[1][0].length());

      // totalWidth is added to, not reset, so a second call adds to the earlier total.
      for(int j = 0; j < 3; ++j) {
         this.totalWidth += this.itemWidths[j];
      }

      this.totalWidth += 33;

      for(int j = 0; j < 3; ++j) {
         // Entry 0 of each menu is its heading. Items run from 1 to itemCounts[j].
         for(int i = 1; i <= itemCounts[j]; ++i) {
            if (this.smallFont.charsWidth(GameTexts.commandMenus[j][i].toCharArray(), 0, GameTexts.commandMenus[j][i].length()) > this.maxItemWidth[j]) {
               this.maxItemWidth[j] = this.smallFont.charsWidth(GameTexts.commandMenus[j][i].toCharArray(), 0, GameTexts.commandMenus[j][i].length());
            }
         }
      }

      this.refreshScreen();
   }

   public void loadGame() {
      try {
         this.recordStore = RecordStore.openRecordStore("goldenWarStore", true);
         if (this.recordStore.getNumRecords() == 0) {
            // first run: store the default settings record
            byte[] b = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
               dos.writeByte(this.difficulty2);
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
               this.difficulty2 = dis.readByte();
               this.soundOn = dis.readBoolean();
               this.maxCursorLevel = dis.readByte();
               this.bestScore2 = dis.readInt();
               this.hasSavedGame = dis.readBoolean();
            } catch (Exception ignored) {
            }
         }

         this.recordStore.closeRecordStore();
      } catch (Exception ignored) {
      }

      // Runs even when the store cannot be opened, so the game starts with its in-memory settings.
      this.resetState();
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
      this.boxHeight = 4 * this.visibleRows;
      this.colOffset = 0;
      this.dragY = 0;
      // The viewport bar is scaled to the share of the board it covers. With boardWidth 51: 37 *
      // 148 / 51 = 107 px.
      this.barWidth = this.visibleCols * this.boardWidthPx / this.boardWidth;
      this.barHeight = this.visibleRows * this.boxHeight / this.mapHeight;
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

   public byte getActivePlayer() {
      byte player = -1;
      boolean gameFinished = false;
      if (this.bestScore != 9999) {
         int score1 = 0;
         int score2 = 0;

         for(byte j = 0; j < 2; ++j) {
            byte numCities = 0;
            boolean citiesDecided = true;
            boolean unitsGone = true;
            // Returns 0 when player 0 holds no city and has no units, and 1 when player 0 holds
            // every city and player 1 has no units. Otherwise it returns -1. A bestScore of 9999
            // forces 0.
            if (j == 0) {
               for(byte c = 0; c < this.unitCount; ++c) {
                  if (this.units[c].column == j) {
                     ++numCities;
                  }
               }

               if (numCities > 0) {
                  citiesDecided = false;
               }
            } else {
               citiesDecided = false;

               for(byte c = 0; c < this.unitCount; ++c) {
                  if (this.units[c].column == 0) {
                     ++numCities;
                  }
               }

               if (numCities == this.unitCount) {
                  citiesDecided = true;
               }
            }

            for(byte c = 0; c < this.pieceCounts[j]; ++c) {
               if (this.cells[j][c] != null) {
                  unitsGone = false;
                  break;
               }
            }

            if (citiesDecided && unitsGone) {
               player = j;
               break;
            }
         }
      } else {
         player = 0;
      }

      // These level-step checks run last and override the result above. Step 3 needs more than 13
      // cities.
      if (this.active && this.levelStep == 3 && this.units[13].column == 0) {
         player = 1;
      }

      if (this.active && this.levelStep == 4 && this.bestScore > 100) {
         player = 0;
      }

      return player;
   }

   public byte findCityAt(byte who, byte i) {
      byte city = -1;

      for(byte j = 0; j < this.unitCount; ++j) {
         // A unit is at a city when it stands on that city's gate tile.
         if (this.units[j].bowRow + 1 == this.cells[who][i].column && this.units[j].bowCol + 2 == this.cells[who][i].row) {
            city = j;
            break;
         }
      }

      return city;
   }

   boolean isVisible(int floorX, int floorY, int floorZ) {
      // floorZ must be 0..4, the range of bitMasks.
      return (this.visibilityMap[floorX][floorY] & bitMasks[floorZ]) != 0;
   }
}
