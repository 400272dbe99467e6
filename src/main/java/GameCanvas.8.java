import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

/**
 * Draws the staggered-row board, the 4 px-per-cell map, the combat columns and the side panels
 * through the graphics field, which must be set before any of these methods run.
 */
public class GameCanvas extends Canvas implements RecordListener {
    /**
     * drawConnectors indexes this 0 to 5, so it needs at least six entries.
     */
    private static final int[] lineColors;
    private static final short DEFAULT_VALUE = 52;
    /**
     * One colour per side, indexed 0 to 2 by drawMiniMap.
     */
    private static final int[] PALETTE;
    byte selectedCell;
    int originX;
    int originY;
    byte unitCount;
    /**
     * Number of entries in use per side in cells, for sides 0 to 2.
     */
    byte[] pieceCounts;
    private byte defenderCount;
    private byte cursorFlag;
    private byte[] enemyCosts;
    private byte[] defenderIds;
    private int frameOffset;
    private int mapOffsetY;
    private byte currentIndex;
    private static final byte[] digitChars;
    Piece[] units;
    int playerTurn;
    private byte attackerCount;
    private byte enemySide;
    private byte[] attackerStrikes;
    private byte[] attackerIds;
    private Font font;
    private Font smallFont;
    private Graphics graphics;
    int screenHeight;
    private int innerHeight;
    private int panelHeight;
    Image[] tileImages;
    Image bannerImage;
    boolean active;
    private boolean gameOver;
    byte[][] mapGrid;
    private byte visibleRows;
    private byte visibleCols;
    private int innerOffset;
    private byte actionPhase;
    private byte colOffset;
    private byte dragY;
    int viewCols;
    int viewRows;
    boolean dirty;
    private int headerOffset;
    private byte damageValue;
    private int power;
    private byte infoTab;
    private byte statusFlag;
    byte[] view;
    /**
     * Indexed [side][index]; null entries are skipped when drawing.
     */
    public Unit[][] cells;
    int screenWidth;
    byte boardWidth;
    private int barAreaWidth;
    private int panelRight;
    private int boardWidthPx;
    private int boardX;
    private int panelX;
    private int boardOffsetX;
    private int panelY;
    private int frameY;
    private int boardOffsetY;

    private void drawCells()
    {
        int i;
        int x;
        int y;

        for(i = 0; i < unitCount; i++)
        {
            if(units[i].column == 0)
            {
                // Here bowRow is the horizontal and bowCol the vertical map position.
                x = units[i].bowRow;
                y = units[i].bowCol;
                graphics.setColor(0x808080);
                // The 17 px box sits one map row (4 px) above the unit's row and is cleared to
                // grey before the frame or cross is drawn.
                graphics.fillRect(boardOffsetX+(x-colOffset)*4,boardOffsetY+(y-dragY - 1)*4,17,17);
                // shotTime indexes parts, whose entry is the frame level; -1 draws a cross
                // instead.
                if(units[i].shotTime != -1)
                {
                    drawCellImage(boardOffsetX+(x-colOffset)*4,boardOffsetY+(y-dragY - 1)*4,(byte)0,units[i].parts[units[i].shotTime]);
                    graphics.setFont(smallFont);
                    // the number goes to the right of the cell if it still fits in the map, else to the left
                    if(boardOffsetX+(x-colOffset)*4+16+7 <= boardOffsetX + boardWidthPx)
                    {
                        graphics.setColor(0x808080);
                        graphics.fillRect(boardOffsetX+(x-colOffset)*4+16,boardOffsetY+(y-dragY - 1)*4,7,17);
                        graphics.setColor(255,255,255);
                        graphics.drawString(""+units[i].phase,boardOffsetX+(x-colOffset)*4+16+1,boardOffsetY+(y-dragY - 1)*4+1,Graphics.TOP|Graphics.LEFT);
                    }
                    else
                    {
                        graphics.setColor(0x808080);
                        graphics.fillRect(boardOffsetX+(x-colOffset)*4-7,boardOffsetY+(y-dragY - 1)*4,7,17);
                        graphics.setColor(255,255,255);
                        graphics.drawString(""+units[i].phase,boardOffsetX+(x-colOffset)*4-6,boardOffsetY+(y-dragY - 1)*4+1,Graphics.TOP|Graphics.LEFT);
                    }
                }
                else
                {
                    graphics.setColor(255,255,255);
                    graphics.drawLine(boardOffsetX+(x-colOffset)*4,boardOffsetY+(y-dragY - 1)*4,boardOffsetX+(x-colOffset)*4+16,boardOffsetY+(y-dragY - 1)*4 + 17 - 1);
                    graphics.drawLine(boardOffsetX+(x-colOffset)*4,boardOffsetY+(y-dragY - 1)*4 + 17 - 1,boardOffsetX+(x-colOffset)*4+16,boardOffsetY+(y-dragY - 1)*4);
                }
            }
        }
    }

    private void drawTilePattern(int pattern, int xOff)
    {
        int startx;
        int lastx;
        int lasty;

        // 1 draws the left half of the bar area, anything else the right half
        if(xOff == 1)
        {
            startx = boardX;
        }
        else
        {
            startx = boardX+(barAreaWidth/2);
        }

        lastx = startx;

        // Patterns 0, 1 and 3 fill with the arrow of the same number, and 4 fills with arrow 1.
        // Pattern 2 puts arrow 2 across the top row over a fill of 0, and pattern 10 puts arrow 4
        // over a fill of 3. Any other value draws nothing.
        switch(pattern)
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
                        drawArrow((byte)pattern,lastx,lasty);
                        lasty += 16;
                    }
                    lastx += 16;
                }
                break;

            case 2:
                lasty = panelY;
                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    drawArrow((byte)2,lastx,lasty);
                    lastx += 16;
                }
                lastx = startx;

                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    lasty = panelY + 16;
                    for(int l = 1; l < innerHeight / 16; l++)
                    {
                        drawArrow((byte)0,lastx,lasty);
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
                        drawArrow((byte)3,lastx,lasty);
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
                        drawArrow((byte)1,lastx,lasty);
                        lasty += 16;
                    }
                    lastx += 16;
                }
                break;

            case 10:
                lasty = panelY;
                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    drawArrow((byte)4,lastx,lasty);
                    lastx += 16;
                }
                lastx = startx;

                for(int k = 0; k < barAreaWidth / 2/16; k++)
                {
                    lasty = panelY + 16;
                    for(int l = 1; l < innerHeight / 16; l++)
                    {
                        drawArrow((byte)3,lastx,lasty);
                        lasty += 16;
                    }
                    lastx += 16;
                }
                break;

            default:
                break;
        }
    }

    public void drawMenuItem(byte idx)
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

    private void drawStatusPanel()
    {
        int mx;
        int mw;
        int dcf;
        int dy;
        int dx = panelX+innerOffset + 6;
        int yy = frameY+headerOffset + 6;

        graphics.setColor(0,0,0);
        graphics.setFont(smallFont);
// Размеры кнопок с надписями
        mw = font.charsWidth(GameTexts.buttonLabels[11].toCharArray(),0,GameTexts.buttonLabels[11].length());
        mx = font.charsWidth(GameTexts.buttonLabels[13].toCharArray(),0,GameTexts.buttonLabels[13].length());

        // Upgrade details and buttons show only while row is below 3 and the unit is neither hit
        // nor sunk.
        if((units[currentIndex].row < 3)
            && !units[currentIndex].hit
            && !units[currentIndex].sunk)
        {
            graphics.drawString(GameTexts.cityMenuLabels[14]+20,
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 16;

            // digitChars holds bytes, so the concatenation appends the value as a decimal number.
            // row+1 is at most 3 here because this branch needs row < 3.
            graphics.drawString(GameTexts.cityMenuLabels[15]+digitChars[units[currentIndex].row+1],
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 16;

            graphics.drawString(GameTexts.cityMenuLabels[16]+(units[currentIndex].row + 2),
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 16;

            graphics.drawString(GameTexts.cityMenuLabels[34]+10,
                                dx,yy,Graphics.TOP|Graphics.LEFT);

            // Button 11 always shows; button 13 joins it only when row is above 0. damageValue
            // picks the highlighted button in light grey: 0 for button 11, 1 for button 13.
            if (units[currentIndex].row > 0)
            {
                dy = frameY + panelHeight - 22;
                // Two buttons with a 12 px gap are centred in the panel, and each rectangle adds 3
                // px of padding per side. Example: panelRight-innerOffset=120 with widths 40 and
                // 30 starts the first label 19 px in.
                dcf = panelX+innerOffset + (panelRight - innerOffset - mw - 12 - mx)/2;
                graphics.setFont(font);
                if (damageValue == 0)
                {
                    graphics.setColor(192, 192, 192);
                }
                else
                {
                    graphics.setColor(128, 128, 128);
                }
                graphics.fillRect(dcf - 3, dy, mw + 6, 18);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(dcf - 3, dy, mw + 6, 18);
                graphics.drawString(GameTexts.buttonLabels[11], dcf + 1, dy,
                                    Graphics.TOP | Graphics.LEFT);
                dcf += mw + 12;
                if (damageValue == 1)
                {
                    graphics.setColor(192, 192, 192);
                }
                else
                {
                    graphics.setColor(128, 128, 128);
                }
                graphics.fillRect(dcf - 3, dy, mx + 6, 18);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(dcf - 3, dy, mx + 6, 18);
                graphics.drawString(GameTexts.buttonLabels[13], dcf + 1, dy,
                                    Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                dy = frameY + panelHeight - 22;
                dcf = panelX+innerOffset + (panelRight - innerOffset - mw)/2;
                graphics.setFont(font);
                graphics.setColor(192, 192, 192);
                graphics.fillRect(dcf - 3, dy, mw + 6, 18);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(dcf - 3, dy, mw + 6, 18);
                graphics.drawString(GameTexts.buttonLabels[11], dcf + 1, dy,
                                    Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            if((units[currentIndex].hit)
                || (units[currentIndex].sunk))
            {
                // The selection is pinned to 1 even though this branch draws no button.
                damageValue = 1;
                graphics.setFont(font);
                if (units[currentIndex].hit)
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
                damageValue = 1;
                graphics.drawString(GameTexts.cityMenuLabels[17],
                                    dx, yy, Graphics.TOP | Graphics.LEFT);
                yy += 16;

                graphics.drawString(GameTexts.cityMenuLabels[18],
                                    dx, yy, Graphics.TOP | Graphics.LEFT);
                yy += 16;

                graphics.drawString(GameTexts.cityMenuLabels[34] + 10,
                                    dx, yy, Graphics.TOP | Graphics.LEFT);

                dy = frameY + panelHeight - 22;
                dcf = panelX+innerOffset + (panelRight - innerOffset - mx)/2;
                graphics.setFont(font);
                if (damageValue == 1)
                {
                    graphics.setColor(192, 192, 192);
                }
                else
                {
                    graphics.setColor(128, 128, 128);
                }
                graphics.fillRect(dcf - 3, dy, mx + 6, 18);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(dcf - 3, dy, mx + 6, 18);
                graphics.drawString(GameTexts.buttonLabels[13], dcf + 1, dy,
                                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void drawInfoPanel()
    {
        int mw;
        int ff;
        int dcf;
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

        // hits holds the index of another unit in units, or -1 for none. That unit's heading picks
        // the name from mapNames.
        if(units[currentIndex].hits != -1)
        {
            graphics.drawString(GameTexts.mapNames[units[units[currentIndex].hits].heading],
                                dx,yy,Graphics.TOP|Graphics.LEFT);
            yy += 24;
            dx = panelX+innerOffset + 6;

            if(units[currentIndex].flagged)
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

            if(units[currentIndex].flagged)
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

        if(units[currentIndex].flagged)
        {
            mw = font.charsWidth(GameTexts.buttonLabels[15].toCharArray(),0,GameTexts.buttonLabels[15].length());
        }
        else
        {
            mw = font.charsWidth(GameTexts.buttonLabels[14].toCharArray(),0,GameTexts.buttonLabels[14].length());
        }
        ff = font.charsWidth(GameTexts.buttonLabels[10].toCharArray(),0,GameTexts.buttonLabels[10].length());

        dy = frameY + panelHeight - 22;
        // This uses the same two-button centring as the status panel. The second button's label
        // and width follow flagged, and infoTab chooses which button is highlighted.
        dcf = panelX+innerOffset + (panelRight - innerOffset - ff - 12 - mw)/2;

        graphics.setFont(font);
        if(infoTab == 0)
        {
            graphics.setColor(0xC0,0xC0,0xC0);
        }
        else
        {
            graphics.setColor(0x80,0x80,0x80);
        }
        graphics.fillRect(dcf-3,dy,ff+6,18);
        graphics.setColor(0,0,0);
        graphics.drawRect(dcf-3,dy,ff+6,18);
        graphics.drawString(GameTexts.buttonLabels[10],dcf,dy,Graphics.TOP|Graphics.LEFT);

        dcf += ff+12;
        if(infoTab == 1)
        {
            graphics.setColor(0xC0,0xC0,0xC0);
        }
        else
        {
            graphics.setColor(0x80,0x80,0x80);
        }

        graphics.fillRect(dcf-3,dy,mw+6,18);
        graphics.setColor(0,0,0);
        graphics.drawRect(dcf-3,dy,mw+6,18);
        if(!units[currentIndex].flagged)
        {
            graphics.drawString(GameTexts.buttonLabels[14],dcf+1,dy,Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            graphics.drawString(GameTexts.buttonLabels[15],dcf+1,dy,Graphics.TOP|Graphics.LEFT);
        }
    }

    private void drawConnectors()
    {
        int i;
        byte twt = 0;
        int vx;
        int vy;
        int tx;
        int ty;
        int dx;
        int dy;

        for(i = 0; i < unitCount; i++)
        {
            // Arrows are drawn only for column-0 units that are flagged and have a target in hits.
            if((units[i].column == 0)
                && (units[i].flagged)
                && (units[i].hits != -1))
            {
                // cycle through the six line colours
                graphics.setColor(lineColors[twt]);
                twt++;
                if(twt == 6) twt = 0;
                // +8 and +6 aim at the middle of each unit's mark on the 4 px-per-cell map.
                vx = boardOffsetX+(units[i].bowRow-colOffset)*4+8;
                vy = boardOffsetY+(units[i].bowCol-dragY)*4+6;
                tx = boardOffsetX+(units[units[i].hits].bowRow-colOffset)*4+8;
                ty = boardOffsetY+(units[units[i].hits].bowCol-dragY)*4+6;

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

    void drawCellImage(int x, int y, byte side, byte level) {
        // Everything, clip included, lands one pixel below the y passed in.
        y++;
        // the strip images hold one 16 px frame per level
        graphics.setClip(x, y, 16, 17);
        switch (side) {
            case 0: {
                // Example: level 3 moves the strip 48 px left, so its pixels 48 to 63 fall in the
                // clip.
                graphics.drawImage(tileImages[7], x - (16 * level), y, Graphics.TOP|Graphics.LEFT);
                break;
            }
            case 1: {
                graphics.drawImage(tileImages[8], x - (16 * level), y, Graphics.TOP|Graphics.LEFT);
                break;
            }
            case 2:
            case 5: {
                // Side 2 and 5 strips start at level 1 and sit 5 px further right. At level 0 the
                // byte cast gives -1, the strip starts 21 px right of x, and nothing falls inside
                // the 16 px clip.
                graphics.drawImage(tileImages[9], x - (16 * (byte)(level - 1)) + 5, y, Graphics.TOP|Graphics.LEFT);
                break;
            }
            default:
                break;
        }
        // Reset so later drawing is not confined to the 16x17 window.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawBoard()
    {
        int i, j;
        int ii;
        int jj;
        int xx;
        int yy;
        int border = 0;
        int rx;
        int ry;
        byte button_die[][] = new byte[viewCols+2][viewRows+2];
        byte button_armour[][] = new byte[viewCols+2][viewRows+2];
        byte button_low[][] = new byte[viewCols+2][viewRows+2];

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
                if(cells[i][j] != null)
                {
                    ii = cells[i][j].column;
                    jj = cells[i][j].row;

                    if(isVisible(ii, jj, 4))
                    {
                        xx = originX+viewCols;
                        yy = originY+viewRows;

                        // xx is this row's right edge. Even rows reach one column further while
                        // the board allows it; odd rows stop one column short once xx is not below
                        // boardWidth.
                        if ((jj & 1) == 0)
                        {
                            if (xx + 1 < boardWidth)
                                xx++;
                        }
                        else
                        {
                            if (!(xx < boardWidth))
                                xx--;
                        }

                        if ((ii >= originX+border) && (ii < xx) && (jj >= originY) && (jj < yy))
                        {
                            // rx counts from originX+border, so with border -1 the column left of
                            // the window lands at rx 0. The arrays are two wider than viewCols to
                            // hold that column and the extra one on the right.
                            rx = ii - (originX+border);
                            ry = jj - originY;

                            if (button_die[rx][ry] == 0)
                            {
                                button_die[rx][ry]++;
                                button_low[rx][ry] = (byte)j;
                                button_armour[rx][ry] = (byte)i;
                            }
                            else
                            {
                                // A later piece replaces the one to be shown only when its type is
                                // higher. While scanning side 0, the piece at selectedCell is
                                // never displaced.
                                if (
                                    ((i != 0) || (button_low[rx][ry] != selectedCell))
                                    &&
                                    (cells[i][j].type > cells[i][button_low[rx][ry]].type)
                                   )
                                    button_low[rx][ry] = (byte)j;

                                button_die[rx][ry]++;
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
                if ((button_die[i][j] > 0))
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

                    // on map tiles 1 and 4 the piece is drawn at level 0 unless isTrapped holds
                    if(((mapGrid[i+border+originX][j+originY] != 1)
                        && (mapGrid[i+border+originX][j+originY] != 4))
                        || isTrapped(button_armour[i][j],button_low[i][j]))
                    {
                        drawCellImage(ii,jj,button_armour[i][j],cells[button_armour[i][j]][button_low[i][j]].type);
                    }
                    else
                    {
                        drawCellImage(ii,jj,button_armour[i][j],(byte)0);
                    }

                    drawHit(ii,jj,button_armour[i][j],button_low[i][j]);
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
                if ((button_die[i][j] > 0))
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

                    // This local hides the field power; the field is left untouched. One or two
                    // pieces give size 0, three or four size 1, five or more size 2.
                    int power;

                    // marker size grows with the number of pieces in the cell
                    if(2 >= button_die[i][j])
                        power = 0;
                    else if (4 >= button_die[i][j])
                        power = 1;
                    else
                        power = 2;

                    drawMarker(button_armour[i][j],(byte)power,ii,jj);
                    drawHealthBar((short)ii,(short)(jj-1),button_armour[i][j],button_low[i][j]);
                }
            }
        }

        button_die = null;
        button_low = null;
        button_armour = null;
    }

    private void drawHighlights()
    {
        int i;
        int x;
        int y;

        // Counts and id lists are read under the canvas monitor, so code that changes them while
        // synchronized on this cannot do it mid-draw.
        synchronized(this)
        {
            x = boardX + (barAreaWidth/2) + 4;
            y = panelY+mapOffsetY;
            for(i = 0; i < attackerCount; i++)
            {
                if(attackerStrikes[i] != -1)
                {
                    drawCellImage(x,y,enemySide,cells[enemySide][attackerIds[i]].type);
                    drawHit(x,y,enemySide,attackerIds[i]);
                    drawHealthBar((short)(x-3),(short)(y-1),enemySide,attackerIds[i]);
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
                    y = panelY+mapOffsetY;
                }
            }

            // Defenders mirror this in the left half: first beside the centre, then at the left
            // edge.
            x = boardX + (barAreaWidth/2) - 21;
            y = panelY+mapOffsetY;
            for(i = 0; i < defenderCount; i++)
            {
                if(enemyCosts[i] != -1)
                {
                    drawCellImage(x,y,cursorFlag,cells[cursorFlag][defenderIds[i]].type);
                    drawHit(x,y,cursorFlag,defenderIds[i]);
                    drawHealthBar((short)(x-3),(short)(y-3),cursorFlag,defenderIds[i]);
                }

                y += 21;
                if(i == 2)
                {
                    x = boardX + 4;
                    y = panelY+mapOffsetY;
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
                if(cells[j][i] != null)
                {
                    ii = cells[j][i].column;
                    jj = cells[j][i].row;

                    if(
                        (ii >= colOffset)
                         && (ii < colOffset + visibleCols)
                         && (jj >= dragY)
                         && (jj < dragY + visibleRows)
                         && (isVisible(ii,jj,4) == true)
                       )
                    {
                        // Each piece is a 4x4 square at 4 px per cell. It is drawn only inside the
                        // window starting at colOffset and dragY, and only if isVisible allows it.
                        graphics.setColor(PALETTE[j]);
                        // odd rows are shifted by half a cell
                        if(jj % 2 == 0)
                            graphics.fillRect(boardOffsetX+4*(ii-colOffset),boardOffsetY+4*(jj-dragY),4,4);
                        else
                            graphics.fillRect(boardOffsetX+4*(ii-colOffset)+2,boardOffsetY+4*(jj-dragY),4,4);
                    }
                }
            }
        }
    }

}
