import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

//*******************************************************************************
// GameCanvas class
//*******************************************************************************
public class GameCanvas extends Canvas implements RecordListener {

   private static final int COLOR_WHITE = 0xFFFFFF;
   private static final short SPACING = 22;
   private static final int COLOR_ORANGE = 0xFF8000;
   private int actionMode;
   private int selectedIndex;
   /**
    * -1 means no cell is selected.
    */
   byte selectedCell;
   int originX;
   int originY;
   byte unitCount;
   private static final int[] itemCounts; // upper bound of commandCode for each levelIndex
   private byte gameLevel;
   byte[] pieceCounts;
   private int cellWidth;
   private int frameCounter;
   private byte difficulty4;
   Unit[] units;
   private byte overlayHeight;
   private byte overlayWidth;
   private byte baseX;
   private byte baseY;
   private int commandCode;
   private int levelIndex;
   private static final byte[] unitTable;
   private short[] playerScores;
   int[] scores;
   private Graphics graphics;
   byte mapHeight;
   byte mapHeight2;
   private int bestScore2;
   Image arrowLeft;
   byte[][] mapGrid;
   private byte visibleRows;
   private byte visibleCols;
   private byte cursorTile;
   private boolean active;
   private byte maxStep;  //pixels to shift display on a map move command
   private byte colOffset;
   private byte dragY;
   private int rowOffsetX;
   private byte aiMode;
   static final byte[] levelTable;
   short[] distances;
   public int bestScore;
   private byte damageValue;
   private int tickCount;
   private byte infoTab;
   Vector openQueue;
   boolean[] moved;
   byte[] buffer;
   byte[] savedData;
   /**
    * For each ai piece this holds a state letter, 100 for a piece never planned, or a value below
    * 50 naming a unit to join.
    */
   byte[] aiState;
   public Piece[][] cells;
   boolean aiDone;
   byte boardWidth;
   private byte gridSize;
   private MenuWindow window;
   private MenuWindow subWindow;
   private int scrollOffset;

   //==========================================================================
   // shortest path over the hex grid from (startCol, startRow) to (targetCol, targetRow);
   // the cells along the found route are then marked in mapGrid
   public void findPath(byte targetCol, byte targetRow, byte startCol, byte startRow) {
      openQueue = new Vector();
      short next = -1;
      int maxCost = 1000;
      int found = 0;
      // Odd rows hold gridSize-1 cells, so row r starts at index r*gridSize - r/2. With gridSize
      // 10, rows start at 0, 10, 19 and 29, and four rows hold 40 - 2 = 38 cells.
      short cellCount = (short) (gridSize * mapHeight2 - mapHeight2 / 2);
      short target = (short) (targetRow * gridSize + targetCol - targetRow / 2);
      short start = (short) (startRow * gridSize + startCol - startRow / 2);
      short[] previous = new short[cellCount];
      distances = new short[cellCount];
      boolean[] visited = new boolean[cellCount];
      for (short i = 0; i < cellCount; i++) {
         distances[i] = 32000;
         previous[i] = 0;
         visited[i] = false;
      }
      distances[start] = 0;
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
                  if (col < gridSize - 1 && row < mapHeight2 - 1) {
                     offset = (short) gridSize;
                  }
                  break;
               case 4:
                  if (row % 2 == 0 && row < mapHeight2 - 1 && col > 0 || row % 2 == 1) {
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
                     && distances[current + offset] > distances[current] + 1) {
                  // 32000 marks a cell not reached yet, which joins the open queue. A queued cell
                  // that gets a shorter route is reordered instead.
                  if (distances[current + offset] == 32000) {
                     distances[current + offset] = (short) (distances[current] + 1);
                     insertOpen(current + offset);
                  } else {
                     distances[current + offset] = (short) (distances[current] + 1);
                     reorderOpen(current + offset);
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
      int inRoad = 0;
      byte runLength = 0;
      for (; current != start; current = previous[current]) {
         short row = (short) (current * 10 / (gridSize * 10 - 5));
         short col = (short) (current - (row * gridSize - row / 2));
         if (mapGrid[col][row] != 1) {
            if (inRoad != 0) {
               if (runLength == 0) {
                  mapGrid[col][row] = 1;
               } else {
                  mapGrid[col][row] = 4;
                  runLength = 0;
               }
               inRoad = 0;
            } else {
               mapGrid[col][row] = 3;
               runLength++;
            }
         } else if (inRoad == 0) {
            mapGrid[col][row] = 4;
            runLength = 0;
            inRoad = 1;
         } else {
            runLength++;
         }
      }
      // Both are only needed during one search and are dropped afterwards.
      openQueue = null;
      distances = null;
   }

   //==========================================================================
   // compute the score, capped at 30000, and keep the best one
   public int computeScore() {
      // Example: boardWidth 20, mapHeight 15, unitCount 5, scores[0] 1000 and bestScore 3 give 300
      // + 500 + 1000 - 30 = 1770. There is no lower bound, so the result can be negative.
      int score = boardWidth * mapHeight + 100 * unitCount + scores[0] - 10 * bestScore;
      if (score > 30000) {
         score = 30000;
      }
      if (score > bestScore2) {
         bestScore2 = score;
      }
      // Settings are saved on every call, also when bestScore2 did not change.
      saveSettings();
      return score;
   }

   //================================================
   void selectUnit(byte u) {
      // Only side-1 pieces that still exist are planned, and aiDone is cleared so the 'F' search
      // can run again.
      if (cells[1][u] != null) {
         aiDone = false;
         planMove(u);
      }
      System.gc();
   }

   //highlight the selected cell
   public void drawCursor2() {
      if (selectedCell != -1 && cells[0][selectedCell] != null) {
         int x1, y1;

         // Cells are 16 px wide with a 12 px row pitch, and odd rows are shifted 8 px right. The
         // outline peaks at y1 and y1+17, with straight sides from y1+5 to y1+13.
         if (cells[0][selectedCell].row % 2 == 0) {
            x1 = (cells[0][selectedCell].column - originX) * 16;
            y1 = (cells[0][selectedCell].row - originY) * (12);
         } else {
            x1 = (cells[0][selectedCell].column - originX) * 16 + 8;
            y1 = (((cells[0][selectedCell].row - originY) * (12)) - 0 );
         }
         graphics.setColor(0xffff00);

         graphics.drawLine(x1 + 1, y1 + 5 - 1, x1 + 8, y1);
         graphics.drawLine(x1 + 8, y1, x1 + 16 - 1, y1 + 5 - 1);

         graphics.drawLine(x1, y1 + 5, x1, y1 + 5 + 7 + 1);

         graphics.drawLine(x1 + 16, y1 + 5, x1 + 16, y1 + 5 + 7 + 1);

         graphics.drawLine(x1 + 1, y1 + 5 + 7 + 2, x1 + 8, y1 + 17);
         graphics.drawLine(x1 + 8, y1 + 17, x1 + 16 - 1, y1 + 5 + 7 + 2);
      }

      else if (selectedCell != -1) {
         // The selected piece is gone, so the selection is cleared.
         selectedCell = -1;
      }

   }

   //move the overlay forward in y first, then scroll the map
   public void scrollView() {

      // The overlay moves first until its edge reaches visibleRows, and then dragY scrolls,
      // clamped to mapHeight - visibleRows. Example: visibleRows 10, overlayHeight 4, baseY 5 and
      // maxStep 3 give 8, which is clamped to 6.
      if (baseY + overlayHeight < visibleRows) {
         baseY += maxStep;

         if (baseY + overlayHeight >= visibleRows) {
            baseY = (byte) (visibleRows - overlayHeight);
         }
      } else if (dragY + visibleRows < mapHeight) {
         dragY += maxStep;

         if (dragY + visibleRows >= mapHeight) {
            dragY = (byte) (mapHeight - visibleRows);
         }

      }

   }

   //move the overlay back in x first, then scroll the map
   public void settlePan() {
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
    * selectedIndex 0..gameLevel-1, difficulty4 0..3, damageValue and infoTab 0..1, and rowOffsetX
    * 0..2.
    */
   private void handleKey(int keyCode, int dir) {
      switch (keyCode) {
         case 80:
            if (dir == 0) {
               if (selectedIndex > 0) {
                  selectedIndex--;
               }
            } else {
               if (dir == 1) {
                  if (selectedIndex < (gameLevel - 1)) {
                     selectedIndex++;
                  }
               }
            }
            break;

         case 100:
            switch (actionMode) {
               case 1:
                  if (dir == 0) {

                     if (difficulty4 > 0) {
                        difficulty4--;
                     }
                  }

                  if (dir == 1) {
                     if (difficulty4 < 3) {
                        difficulty4++;
                     }
                  }
                  break;

               case 2:
                  //wraps around between 1 and getLevel()
                  if (dir == 0) {
                     // Going down from 1 reaches 0 and jumps to getLevel(), and going up past
                     // getLevel() jumps to 1.
                     aiMode--;

                     if (aiMode == 0) {
                        aiMode = getLevel();
                     }
                  } else {
                     aiMode++;
                     if (aiMode > getLevel()) {
                        aiMode = 1;
                     }
                  }
                  break;

               case 3:
                  if (dir == 0) {
                     if (damageValue > 0) {
                        damageValue--;
                     }
                  } else {
                     if (damageValue < (1)) {
                        damageValue++;
                     }
                  }
                  break;

               case 4:
                  if (dir == 0) {
                     if (infoTab > 0) {
                        infoTab--;
                     }
                  } else {
                     if (infoTab < (1)) {
                        infoTab++;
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
               if (rowOffsetX > 0) {
                  rowOffsetX--;
               }
            }

            if (dir == 1) {
               if (rowOffsetX < (2)) {
                  rowOffsetX++;
               }
            }
            break;

         case 200:
            if (dir == 1) {
               panForward();
            } else if (dir == 0) {
               settlePan();
            }
            repaint();
            break;

         default:

            break;
      }

      //=================================
      if (keyCode < 15) {
         if (window.count > 0) {
            if (dir == 0) {

               if (window.mode > 0) {
                  drawMenuItem(keyCode, window.mode - 1, true); //draw new
                  drawMenuItem(keyCode, window.mode, false);    //draw old
                  window.mode--;
               }
            }

            if (dir == 1) {
               if (window.mode < window.count) {
                  drawMenuItem(keyCode, window.mode + 1, true); //draw new
                  drawMenuItem(keyCode, window.mode, false);    //draw old
                  window.mode++;
               }
            }
         }
      }
   }

   //====================================
   private void changeLevel(int dir) {
      // commandCode stays within 1..itemCounts[levelIndex].
      fillMenuItem(levelIndex, 2, true);
      if (dir == 0) {
         if (commandCode > 1) {
            commandCode--;
         }
      } else if (commandCode < itemCounts[levelIndex]) {
         commandCode++;
      }
   }

   public void switchMode(int dir) {
      if (dir == 0) {
         if (levelIndex > 0) {
            levelIndex--;
            // Reset so commandCode never exceeds the bound of the new levelIndex.
            commandCode = 1;
         }
      } else if (levelIndex < 2) {
         levelIndex++;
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
      } else if (dragY > 0) {
         dragY -= maxStep;

         if (dragY < 0) {
            dragY = 0;
         }

      }

   }

   //plan the ai's move: choose a destination for the ai piece depending on its state
   void planMove(byte index) {
      byte u;
      short bestCost;
      byte best;
      byte u2;
      byte index2 = index;

      // Only pieces without a target are planned, and state 100 is never planned.
      if (cells[1][index].target < 0 && aiState[index] != 100)  //ai does not have a target
      {
         if (aiState[index] == 'A') { //nearest unit of side 1 with fewer than 6 pieces
            bestCost = 1000;
            best = -1;
            for (u = 0; u < unitCount; u++) {
               if (units[u].column == 1) {
                  short cost = distanceCost((byte) (units[u].bowRow + 1), (byte) (units[u].bowCol + 2), cells[1][index].column, cells[1][index].row);
                  // A unit only qualifies while its cell holds fewer than 6 pieces.
                  if (cost < bestCost && countPieces((byte) 1, (byte) (units[u].bowRow + 1), (byte) (units[u].bowCol + 2)) < 6) {
                     bestCost = cost;
                     best = u;
                  }
               }
            }

            if (best != -1) {
               buffer[index] = (byte) (units[(byte) (best)].bowRow + 1);
               savedData[index] = (byte) (units[(byte) (best)].bowCol + 2);
               moved[index] = true;
            } else {
               aiState[index] = 'F';
            }
         }

         if (aiState[index] == '7') //waiting
         {
            moved[index] = false;
         }

         // The state letters are all 55 or more, so a value below 50 is taken as a unit index.
         if (aiState[index] < 50)  //the state holds a unit index to pile up on
         {
            // The piece joins that unit while both piles together hold at most 6. A piece already
            // standing there turns to waiting instead.
            if (countPieces((byte) 1, (byte) (units[(byte) aiState[index]].bowRow), (byte) (units[(byte) aiState[index]].bowCol)) + countPieces((byte) 1, (byte) cells[1][index].column, (byte) cells[1][index].row) <= 6) {

               buffer[index] = (byte) (units[(byte) (aiState[index])].bowRow + 1);
               savedData[index] = (byte) (units[(byte) (aiState[index])].bowCol + 2);
               moved[index] = true;
            } else if (cells[1][index].column == units[(byte) (aiState[index])].bowRow + 1 && cells[1][index].row == units[(byte) (aiState[index])].bowCol + 2) {
               moved[index] = false;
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
               if (cells[0][u] != null) {
                  short cost = distanceCost(cells[1][index].column, cells[1][index].row, cells[0][u].column, cells[0][u].row);
                  if (cost < bestCost) {
                     best = u;
                     bestCost = cost;
                  }
               }
            }

            if (best != -1) {
               buffer[index2] = (byte) cells[0][best].column;
               savedData[index2] = (byte) cells[0][best].row;
               moved[index2] = true;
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
               moved[index] = false;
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
            short attackerScore = attackValues[cells[1][index].type];
            attackerScore += 1;

            //add the values of the adjacent ai pieces
            for (int i = 0; i < 5; i++) {
               u2 = cells[1][index].targets[i];

               if (u2 != -1) {
                  if (cells[1][u2] != null) {
                     attackerScore += attackValues[cells[1][u2].type] + 1;
                  }
               }
            }

            for (u = 0; u < unitCount; u++) {

               if (units[u].column != 1) {
                  // 'K' and 'M' take the nearest unit not on side 1. 'L' only considers one once
                  // bestScore reaches unitCount, and only if the group outscores that unit's
                  // playerScores entry.
                  if (bestScore >= unitCount || units[u].column == 1
                         || aiState[index] != 'L') {
                     short cost = distanceCost((byte) (units[u].bowRow + 1), (byte) (units[u].bowCol + 2), cells[1][index].column, cells[1][index].row);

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
                  buffer[index] = (byte) (units[best].bowRow + 1);
                  savedData[index] = (byte) (units[best].bowCol + 2);
                  moved[index] = true;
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
               moved[index] = false;
               aiState[index] = '7';
            }
         }

         //========
         if (aiState[index] == 'P') {

            //this piece and its adjacent ai pieces
            byte cnt = 1;

            // This runs only when isVisible for the cell one row up is false.
            if (isVisible(cells[1][index].column, cells[1][index].row - 1, 3) == false)
            {
               for (byte i = 0; i < 5; i++) {
                  u2 = cells[1][index].targets[i];

                  if (u2 != -1) {
                     if (cells[1][u2] != null) {
                        cnt++;
                     }
                  }
               }

               //closest unit of side 1 that still has room for them
               best = -1;
               bestCost = 1000;
               for (byte u3 = 0; u3 < unitCount; u3++) {

                  if (units[u3].column == 1)
                  {

                     short cost = distanceCost(cells[1][index].column, cells[1][index].row, (byte) (units[u3].bowRow + 1), (byte) (units[u3].bowCol + 2));

                     // The unit's cell must have room for the whole group, staying strictly under
                     // 6 pieces.
                     if (cost < bestCost
                                 && countPieces((byte) 1, (byte) (units[(byte) (u3)].bowRow + 1), (byte) (units[(byte) (u3)].bowCol + 2)) + cnt < 6)
                     {
                        best = u3;
                        bestCost = cost;
                     }
                  }
               }

               if (best != -1) {
                  moved[index] = true;
                  buffer[index] = (byte) (units[(byte) (best)].bowRow + 1);
                  savedData[index] = (byte) (units[(byte) (best)].bowCol + 2);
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
}
