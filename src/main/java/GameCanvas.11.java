import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordListener;

// Main game canvas: input, turns, battles and dialogs
public class GameCanvas extends Canvas implements RecordListener {
    private static final short FONT_SIZE = 22;
    private static final int HIGHLIGHT_COLOR = 0xFF8000;
    private static final int[] PALETTE;
    static final int SCORE_STEP = 10;
    private int actionMode;
    private int selectedLevel;
    int originX;
    int originY;
    private short[] enemyScores;
    private byte iPeople;
    byte unitCount;
    static final byte[] levelCaps;
    private byte gameLevel;
    byte[] pieceCounts;
    private byte attackerCount;
    private byte atkPower;
    private byte attackerTerrain;
    private byte attackerSide;
    private byte[] attackerStrikes;
    private int attackerIndex;
    private byte[] attackerIds;
    private boolean attackSucceeded;
    private int fromColumn;
    private int fromRow;

    /**
     * Each entry is the 8-bit complement of the bitMasks entry at the same index. One bit per
     * side, 0 to 4, in visibilityMap.
     */
    static final int[] clearMasks={
        0xFE, 0xFD, 0xFB, 0xF7, 0xEF
    };

    static final int[] bitMasks={
        0x01, 0x02, 0x04, 0x08, 0x10
    };

    private int frameCounter;
    private static final int[] rankWeights;
    private boolean resultClosed;
    private static final byte[] pieceFlags;
    private byte selectedTroop;
    private int activeTroop;
    Troop[] units;
    private boolean targetHasTroop;
    private byte viewMargin;
    private byte cursorX;
    private byte baseX;
    private byte cursorY;
    private byte baseY;
    private static final byte PHASE_DONE = 3;
    byte dialogIndex;
    int roundNumber;
    int currentWindow;
    private byte defenderCount;
    private byte defPower;
    private byte defenderTerrain;
    private byte defenderSide;
    private byte[] defenderStrikes;
    private byte[] defenderIds;
    private int targetColumn;
    private int targetRow;
    private boolean battleReady;
    private short[] playerScores;
    int[] scores;
    private Graphics g2;
    private boolean[] detached;
    int screenHeight;
    byte mapHeight;
    private int boxHeight;
    private byte targetTroop;
    Image bufferImage;
    Image overlayImage;
    private boolean needsRedraw;
    byte[][] terrainMap;
    private int panelRight;
    LoadTask gameLoop;
    byte[][] visibilityMap;
    private byte visibleRows;
    private byte visibleCols;
    private byte battleStage;
    private byte viewScroll;
    private int leftColumnX;
    private boolean aiOnlyBattle;
    private boolean resultShown;
    private int currentPlayer;
    private byte scoreIndex;
    private byte focusIndex;
    private byte stackColumn;
    private byte colOffset;
    private byte stackRow;
    private byte dragY;
    byte menuIndex;
    byte currentLi;
    Player musicPlayer;
    int volume;
    AutoBattle autoBattle;
    boolean dirty;
    boolean menuShowing;
    boolean soundOn;
    boolean isClosing;
    /**
     * Indexed by terrain value. Index 10 is the troop marker used in setupBattle, whose defence
     * there comes from the troop instead.
     */
    private static final byte[] terrainDefense = {0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 3};
    Thread gameThread2;
    private int animTick;
    private byte actionPhase;
    public Unit[][] pieces;
    private byte[] stackIds;
    private boolean scoresShown;
    int screenWidth;
    byte mapWidth;
    private int panelWidth;
    private int boxWidth;
    private Menu w;
    private int panelX;
    private int boxX;
    private int boxY;

    private void onKeyAction(int baseColor, int shadeStep) {
        switch (baseColor) {
            case 110: // next piece of side 0
                if (shadeStep == 1) {
                    byte from = focusIndex;
                    focusIndex++;
                    // Skips empty slots and stops after a full cycle back to the starting index.
                    while (pieces[0][focusIndex] == null && from != focusIndex) {
                        focusIndex++;

                        if (focusIndex >= pieceCounts[0]) {
                            focusIndex = 0;

                        }
                    }
                } else if (shadeStep == 0) {
                    byte from = focusIndex;
                    focusIndex--;

                    // With pieceCounts[0] of 0 the wrap would give -1, so it is clamped to 0.
                    if (focusIndex < 0) {
                        focusIndex = (byte) (pieceCounts[0] - 1);
                        if (focusIndex < 0) {
                            focusIndex = 0;
                        }
                    }


                    while (pieces[0][focusIndex] == null && from != focusIndex) {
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


                if (pieces[0][fi] != null) {
                    centerOn(pieces[0][fi].column, pieces[0][fi].row);
                    cursorX = (byte) (pieces[0][fi].column - originX);
                    cursorY = (byte) (pieces[0][fi].row - originY);
                }
                break;

            case 102: // next troop of the current player
                if (shadeStep == 1) {
                    byte from = currentLi;
                    currentLi++;
                    if (currentLi >= unitCount) {
                        currentLi = 0;
                    }
                    // Picks the next troop whose column equals currentPlayer, other than
                    // activeTroop. If a full cycle finds none, it stops on the start index.
                    while (!((units[currentLi].column == currentPlayer) && (currentLi != activeTroop))) {
                        if (from == currentLi) {
                            break;
                        }
                        currentLi++;
                        if (currentLi >= unitCount) {
                            currentLi = 0;
                        }
                    }
                }
                else if (shadeStep == 0) {
                    byte from = currentLi;
                    currentLi--;
                    if (currentLi < 0) {
                        currentLi = (byte) (unitCount - 1);
                    }
                    while (!((units[currentLi].column == currentPlayer) && (currentLi != activeTroop))) {
                        if (from == currentLi) {
                            break;
                        }
                        currentLi--;
                        if (currentLi < 0) {
                            currentLi = (byte) (unitCount - 1);
                        }
                    }
                }

                // Find the next matching troop after the current one, with wraparound
                byte d1 = currentLi;int d2 = currentLi + 1;
                if (d2 >= unitCount) {
                    d2 = 0;
                }
                while (!((units[d2].column == currentPlayer && d2 != activeTroop))) {
                    if (d1 == d2) {
                        break;
                    }
                    d2++;
                    if (d2 >= unitCount) {
                        d2 = 0;
                    }
                }
                int ni = -1;




                if (d2 == d1) {
                    if (units[d2].column == currentPlayer && d2 != activeTroop) {
                        ni = d2;
                    }
                } else {
                    ni = d2;
                }
                if (ni != -1) {
                    centerOn((byte) (units[ni].bowRow + 1), (byte) (units[ni].bowCol + 1));
                }
                break;

            case 100:
                if (shadeStep == 1) {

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
                if (shadeStep == 1) {
                    // Stack lists hold at most 6 entries, so there are only two pages, starting at
                    // 0 and 3. Paging forward needs at least 4 entries.
                    if (selectedLevel < 3 && gameLevel > selectedLevel + 3) {
                        selectedLevel = ((byte) (selectedLevel + 3));
                    }
                } else if (shadeStep == 0) {
                    if (selectedLevel >= 3) {
                        selectedLevel = ((byte) (selectedLevel - 3));
                    }
                }
                break;

            case 200:
                if (shadeStep == 1) {
                    scrollView();
                } else if (shadeStep == 0) {
                    scrollBack();
                }
                break;

            case 50: // menu selection
                // Dialog 4 ignores these keys. In dialog 2 the entries run 0..iPeople and then
                // jump to 5, e.g. iPeople 2 gives 0,1,2,5. Going back from 5 returns to iPeople.
                if (dialogIndex == 2 || dialogIndex == 4) {
                    if (dialogIndex != 4) {
                        if (shadeStep == 1) {
                            if (menuIndex < 5) {
                                if (menuIndex + 1 > iPeople) {
                                    menuIndex = 5;

                                } else {
                                    menuIndex = ((byte) (menuIndex + 1));
                                }
                            }
                        } else {

                            if (menuIndex > 0) {
                                if (menuIndex == 5) {
                                    if (iPeople != 5) {
                                        menuIndex = iPeople;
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
                    if (shadeStep == 1) {
                        // Other dialogs move within 0..levelCaps[dialogIndex]-1 without wrapping.
                        if (menuIndex < (levelCaps[dialogIndex] - 1)) {
                            menuIndex = ((byte) (menuIndex + 1));
                        }
                    } else if (shadeStep == 0) {
                        if (menuIndex > 0) {
                            menuIndex = ((byte) (menuIndex - 1));
                        }
                    }
                }
                break;
        }

        // Scroll the open menu for key codes below 15
        if (baseColor < 15) {


            // Kind -1 means the menu does not scroll. Paging forward stops once page + kind
            // reaches tag.
            if (w.kind != -1) {
                if (shadeStep == 1) {
                    if (((w.page + w.kind) < w.tag)) {
                        w.page++;
                    }

                } else {

                    if (w.page > 0) {
                        w.page--;
                    }
                }
            }
        }
    }



    public void drawTroopRange(byte mode, byte target) {
        // The radius is looked up in pieceFlags by the unit's row field. The centre is offset by
        // +1 and +2.
        byte hexRange = pieceFlags[units[mode].row];
        markRadius(target, (byte) (units[mode].bowRow + 1), (byte) (units[mode].bowCol + 2), hexRange);
    }

    // Marks the hex area of the given radius around (powi, type) with bit 4
    public void markRadius(byte mode, byte powi, byte type, byte type2) {
        // Only mode 0 marks anything; other modes leave the map untouched.
        if (mode == 0) {
            setVisibility(powi, type, 4);
            int type12 = type2 + 1;
            int type10 = (byte) (powi - type2 / 2);

            // Walks the rings from the outermost offset row inward. Each ring is one cell wider
            // than the last, and the centre row gets 2*type2+1 cells. For radius 2: offset rows of
            // 3, then 4, then a centre row of 5.
            for (byte type9 = type2; type9 > 0; type9--) {

                int type10B = (byte) (type - type9);
                boolean type13 = false;
                if (type10B < 0) {
                    type13 = true;
                    // Java's % keeps the sign of a negative operand, so a column left of 0 is
                    // shifted by 20 to test its parity; 20 is even, so parity is unchanged, e.g.
                    // -1 becomes 19, which is odd. The shift is undone below.
                    type10B = (byte) (type10B + 20);
                    type = (byte) (type + 20);
                }
                if ((type10B % 2 == 1) && (type % 2 == 0) || (type10B % 2 == 1) && (type % 2 == 1) && (type10B != type - type2)) {
                    type10--;

                }
                if (type13 == true) {
                    type10B = (byte) (type10B - 20);
                    type = (byte) (type - 20);
                }
                for (int type8 = 0; type8 < type12; type8++) {
                    if (type10 + type8 >= 0 && (type10 + type8) < mapWidth) {
                        if (type10B >= 0) {
                            setVisibility(type10 + type8, type10B, 4);
                        }
                        if (type + type9 < mapHeight) {
                            setVisibility(type10 + type8, type + type9, 4);
                        }
                    }

                }
                type12++;
            }
            for (int type8 = (byte) (powi - type2); type8 <= powi + type2; type8++) {

                if (type8 >= 0 && type8 < mapWidth) {
                    setVisibility(type8, type, 4);
                }
            }

        }
    }


    /**
     * The 10 added here equals SCORE_STEP.
     */
    public void spendTroopAction(byte type3, byte type2) {
        units[type2].row--;
        scores[type3] += 10;

    }

    /**
     * Sized from unitCount, so unitCount must be set first.
     */
    private void allocateArrays() {
        enemyScores = new short[unitCount];
        playerScores = new short[unitCount];
        scoresShown = false;
        scoreIndex = 0;
    }

    void clearVisibility(int column, int row, int side) {
        visibilityMap[column][row] &= clearMasks[side];
    }

    // Moves the strongest pieces that are not detached to the front of the stack list
    public void sortStack() {
        // Selection sort by rank over the stack list. Detached entries and rank 0 are never
        // picked, and ties keep the earlier entry. The flags are swapped together with the ids.
        for (byte i = 0; i < gameLevel; i++) {
            byte best = -1;
            byte bestRank = 0;
            for (byte k = i; k < gameLevel; k++) {
                if (pieces[0][stackIds[k]].rank > bestRank && !detached[k]) {
                    best = k;
                    bestRank = pieces[0][stackIds[k]].rank;
                }
            }
            if (best > i) {
                detached[best] = detached[i];
                detached[i] = false;
                byte tmp = stackIds[i];
                stackIds[i] = stackIds[best];
                stackIds[best] = tmp;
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
            if (isOccupiedBy(this.targetColumn, this.targetRow, side)) {
                defenderSide = side;
                break;
            }
        }
        byte count = 0;
        for (byte idx = 0; idx < pieceCounts[defenderSide]; idx++) {
            if (pieces[defenderSide][idx] != null) {
                if (pieces[defenderSide][idx].column == this.targetColumn && pieces[defenderSide][idx].row == this.targetRow) {
                    defenderIds[count] = idx;
                    defenderStrikes[count] = 0;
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
                defenderStrikes[count] = -1;
            }
        }
        // order defenders by rank, then by experience
        for (byte pass = 0; pass < defenderCount; pass++) {
            for (byte k = 0; k < defenderCount - pass - 1; k++) {
                if (pieces[defenderSide][defenderIds[k]].rank > pieces[defenderSide][defenderIds[k + 1]].rank
                        || pieces[defenderSide][defenderIds[k]].rank == pieces[defenderSide][defenderIds[k + 1]].rank
                        && pieces[defenderSide][defenderIds[k]].experience >= pieces[defenderSide][defenderIds[k + 1]].experience) {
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
            if (pieces[this.attackerSide][this.attackerIndex].targets[k] != -1
                    && pieces[this.attackerSide][pieces[this.attackerSide][this.attackerIndex].targets[k]] != null) {
                attackerIds[n] = pieces[this.attackerSide][this.attackerIndex].targets[k];
                attackerStrikes[n] = 0;
                n++;
            }
        }
        fromColumn = pieces[this.attackerSide][this.attackerIndex].column;
        fromRow = pieces[this.attackerSide][this.attackerIndex].row;
        attackerCount = n;
        for (; n < 6; n++) {
            attackerIds[n] = -1;
            attackerStrikes[n] = -1;
        }
        // order attackers by rank, then by experience
        for (byte pass = 0; pass < attackerCount; pass++) {
            for (byte k = 0; k < attackerCount - pass - 1; k++) {
                if (pieces[this.attackerSide][attackerIds[k]].rank > pieces[this.attackerSide][attackerIds[k + 1]].rank
                        || pieces[this.attackerSide][attackerIds[k]].rank == pieces[this.attackerSide][attackerIds[k + 1]].rank
                        && pieces[this.attackerSide][attackerIds[k]].experience >= pieces[this.attackerSide][attackerIds[k + 1]].experience) {
                    byte tmp = attackerIds[k];
                    attackerIds[k] = attackerIds[k + 1];
                    attackerIds[k + 1] = tmp;
                }
            }
        }
        defenderTerrain = terrainMap[this.targetColumn][this.targetRow];
        targetHasTroop = false;
        // defenderIds[0] is the weakest defender after sorting. If it belongs to a troop, terrain
        // value 10 marks this, and defence comes from that troop instead of the terrain table.
        targetTroop = troopAt(defenderSide, defenderIds[0]);
        if (targetTroop != -1) {
            defenderTerrain = 10;
            targetHasTroop = true;
        }
        attackerTerrain = terrainMap[fromColumn][fromRow];
        if (defenderTerrain == 10) {
            defPower = (byte) (units[targetTroop].row + 1);
        } else {
            defPower = terrainDefense[defenderTerrain];
        }
        atkPower = terrainDefense[attackerTerrain];
        battleStage = 0;
        // The battle counts as AI-only when neither side is 0.
        if (defenderSide != 0 && this.attackerSide != 0) {
            aiOnlyBattle = true;
        } else {
            aiOnlyBattle = false;
        }
        resultShown = false;
        resultClosed = false;
    }

    public void selectTroop(byte troop) {
        this.selectedTroop = troop;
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
        selectedLevel = 0;
        this.stackColumn = stackColumn;
        this.stackRow = stackRow;
        byte idx = 0;
        gameLevel = 0;
        for (; idx < pieceCounts[0] && gameLevel < 6; idx++) {
            if (pieces[0][idx] != null && (pieces[0][idx].column == this.stackColumn && pieces[0][idx].row == this.stackRow)) {
                stackIds[gameLevel] = idx;
                // Keeps the piece with the highest rankWeights in slot 0 as pieces are found. The
                // first piece compares with itself and stays put.
                if (rankWeights[pieces[0][stackIds[0]].rank] < rankWeights[pieces[0][idx].rank]) {
                    stackIds[gameLevel] = stackIds[0];
                    stackIds[0] = idx;
                }
                gameLevel++;
            }
        }
        for (byte n = gameLevel; n < 6; n++) {
            stackIds[n] = -1;
        }
        for (byte n = 0; n < 6; n++) {
            detached[n] = false;
        }
        // Pieces that do not follow the slot-0 piece are marked detached.
        for (byte n = 1; n < gameLevel; n++) {
            if (pieces[0][stackIds[n]].target != stackIds[0]) {
                markDetached(stackIds[n]);
                detached[n] = true;
            }
        }
    }

    public void resetMenuCursor(){
        menuIndex=0;
        dialogIndex=0;
    }

    public void updateViewport(){
        dirty=false;
        viewScroll=0;
        // Centres the visible window on the origin, then clamps it to the map. E.g. originY 10,
        // visibleRows 9, viewMargin 1 gives dragY 6.
        dragY=(byte) (originY - (visibleRows - viewMargin) / 2);
        colOffset=(byte) (originX - (visibleCols - viewMargin) / 2);

        if (dragY<0) dragY=0;
        if (colOffset<0) colOffset=0;

        if (dragY+visibleRows>mapHeight)
            dragY=(byte) (mapHeight-visibleRows);

        if (colOffset+visibleCols>mapWidth)
            colOffset=(byte) (mapWidth-visibleCols);

        // Stores the origin's position relative to the visible window.
        baseX=(byte) (originX-colOffset);
        baseY=(byte) (originY-dragY);
        repaint();
    }


    private void selectFirstTroop(){
        activeTroop=selectedTroop; currentPlayer=units[activeTroop].column;

        leftColumnX=panelX+6;
        panelRight=panelX+panelWidth-44;

        // Starting from 0, the search begins at index 1. If no other troop of currentPlayer
        // exists, currentLi ends at 0.
        currentLi=0;
        byte from = currentLi;
                    currentLi++;
                    if (currentLi >= unitCount) {
                        currentLi = 0;
                    }
                    while (!((units[currentLi].column == currentPlayer) && (currentLi != activeTroop))) {
                        if (from == currentLi) {
                            break;
                        }
                        currentLi++;
                        if (currentLi >= unitCount) {
                            currentLi = 0;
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
            if(actionPhase!=PHASE_DONE){
                handleTouch((byte)(originX+cursorX),(byte)(originY+cursorY),(byte)2);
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

        gameLoop = new LoadTask(this);

        gameThread2 = new Thread(gameLoop);
        gameThread2.start();
        System.gc();
    }

    public void resolveBattle() {
        battleReady = false;
        if (!aiOnlyBattle) {
            centerOn((byte) targetColumn, (byte) targetRow);
            actionPhase = PHASE_DONE;
            currentWindow = 90;
            if (soundOn) {
                playEffect((byte) 3);
            }
        }
        showBattle();
        if (!aiOnlyBattle) {
            refreshScreen();
            pause(1000);
        }
        byte att = 0;
        byte def = 0;
        while (att < attackerCount && def < defenderCount) {
            // trade strikes until one of the two pieces is down
            while (pieces[attackerSide][attackerIds[att]].hp > 0 && pieces[defenderSide][defenderIds[def]].hp > 0) {
                pieces[attackerSide][attackerIds[att]].hp -= defenderStrikes[def];
                pieces[defenderSide][defenderIds[def]].hp -= attackerStrikes[att];
            }
            // A tie goes to the defender. The loser's strike slot is set to -1 to mark it for
            // removal. The winner's hp is floored at 1 so it survives this exchange.
            if (pieces[attackerSide][attackerIds[att]].hp > pieces[defenderSide][defenderIds[def]].hp) {
                defenderStrikes[def] = -1;
                if (pieces[attackerSide][attackerIds[att]].hp <= 0) {
                    pieces[attackerSide][attackerIds[att]].hp = 1;
                }
                if (!aiOnlyBattle) {
                    showLoss(false, def);
                }
                def++;
                continue;
            }
            attackerStrikes[att] = -1;
            if (pieces[defenderSide][defenderIds[def]].hp <= 0) {
                pieces[defenderSide][defenderIds[def]].hp = 1;
            }
            if (!aiOnlyBattle) {
                showLoss(true, att);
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
            if (attackerStrikes[n] == -1) {
                removePiece(attackerSide, attackerIds[n]);
            }
        }
        for (byte n = att; n < attackerCount; n++) {
            // A survivor whose leader slot was emptied by a removal loses its target.
            if (pieces[attackerSide][attackerIds[n]].target >= 0
                    && pieces[attackerSide][pieces[attackerSide][attackerIds[n]].target] == null) {
                pieces[attackerSide][attackerIds[n]].target = -1;
            }
        }
        for (byte n = 0; n < def; n++) {
            if (defenderStrikes[n] == -1) {
                removePiece(defenderSide, defenderIds[n]);
            }
        }
        for (byte n = def; n < defenderCount; n++) {
            if (pieces[defenderSide][defenderIds[n]].target >= 0
                    && pieces[defenderSide][pieces[defenderSide][defenderIds[n]].target] == null) {
                pieces[defenderSide][defenderIds[n]].target = -1;
            }
            if (pieces[defenderSide][defenderIds[n]].target == -2) {
                // pack the remaining followers to the front of the list
                byte packed = 0;
                // Compacts the follower list, e.g. {-1,4,-1,7,-1} becomes {4,7,-1,-1,-1}. Slot k
                // is cleared before slot packed is written, so when packed equals k the value is
                // kept.
                for (byte k = 0; k < 5; k++) {
                    if (pieces[defenderSide][defenderIds[n]].targets[k] != -1 && pieces[defenderSide][defenderIds[n]] != null) {
                        byte moved = pieces[defenderSide][defenderIds[n]].targets[k];
                        pieces[defenderSide][defenderIds[n]].targets[k] = -1;
                        pieces[defenderSide][defenderIds[n]].targets[packed] = moved;
                        packed++;
                    } else {
                        pieces[defenderSide][defenderIds[n]].targets[k] = -1;
                    }
                }
            }
        }
        if (attackSucceeded) {
            clearVisibility(targetColumn, targetRow, defenderSide);
            setVisibility(targetColumn, targetRow, attackerSide);
            for (byte n = 0; n < 6; n++) {
                if (attackerIds[n] != -1 && pieces[attackerSide][attackerIds[n]] != null) {
                    pieces[attackerSide][attackerIds[n]].column = (byte) targetColumn;
                    pieces[attackerSide][attackerIds[n]].row = (byte) targetRow;
                    // Surviving attackers gain experience up to 5. Defenders who hold the tile
                    // below only reach 4.
                    if (pieces[attackerSide][attackerIds[n]].experience < 5) {
                        pieces[attackerSide][attackerIds[n]].experience++;
                    }
                }
            }
            // The origin tile keeps the attacker's visibility bit while any attacker piece is
            // still on it.
            if (countPiecesAt(attackerSide, (byte) fromColumn, (byte) fromRow) == 0) {
                clearVisibility(fromColumn, fromRow, attackerSide);
            }
            refreshTile((byte) targetColumn, (byte) targetRow, attackerSide);
            if (targetHasTroop) {
                captureTroop(targetTroop, attackerSide);
            }
        } else {
            if (countPiecesAt(attackerSide, (byte) fromColumn, (byte) fromRow) <= 0) {
                clearVisibility(fromColumn, fromRow, attackerSide);
            }
            for (byte n = 0; n < pieceCounts[defenderSide]; n++) {
                if (pieces[defenderSide][n] != null && (pieces[defenderSide][n].column == targetColumn
                        && pieces[defenderSide][n].row == targetRow && pieces[defenderSide][n].experience < 4)) {
                    pieces[defenderSide][n].experience++;
                }
            }
            refreshTile((byte) targetColumn, (byte) targetRow, defenderSide);
        }
        repaint();
        battleReady = true;
        // In an AI-only battle the next step is handed to autoBattle, with battleReady cleared
        // again. Otherwise effect 2 plays when side 0 won its part, and effect 1 when it lost.
        if (aiOnlyBattle && autoBattle.active) {
            battleReady = false;
            autoBattle.proceed();
        } else if (soundOn) {
            if (attackSucceeded && attackerSide == 0 || !attackSucceeded && defenderSide == 0) {
                playEffect((byte) 2);
            } else {
                playEffect((byte) 1);
            }
        }
    }


    void stopSound(){
        // Synchronized so stopping cannot interleave with another call on this canvas. The player
        // is stopped, then deallocated, then closed, and any failure is ignored.
        synchronized(this){
            if (soundOn){
                try{
                    if(musicPlayer!=null){
                        musicPlayer.stop();
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer=null; System.gc();
                    }
                }catch(Exception e){}
            }
        }
    }


}
