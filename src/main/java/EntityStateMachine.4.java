public class EntityStateMachine extends BaseCanvas implements FrameTables {

    // Unit records: 15 units, 18 fields each.
    public static int[][] P = new int[15][18];
    public static int[][] item_data;
    // Number of items; enemy sprites follow the item sprites in sprites[0].
    public static int count1 = 0;
    public static int[][] enemy_data;
    public static int en2 = 0;
    public static int dirFrameCount = 0;
    public static int dirFrameBase = 0;
    public static int mapMode = 0;
    public static int baseFrameCount = 0;
    public static int baseFrameOffset = 0;
    public static int frameStep = 0;
    public static int achtung = 0;
    public static int viewport = 0;
    public static boolean flock_batt2 = false;
    public static int[] plold = new int[10];
    public Sprite2[][] sprites;
    public EnemyLogic enemyLogic;
    // Probe points (x, y) checked against the tile map around a unit.
    public static int[][] probeOffsets;
    public boolean unitDone = false;
    public static int yport;
    public static int core_speed;
    public static int scrollY;
    public static boolean target;
    public static int sy;
    public static int rx;

    /**
     * Moves enemies in states 17-23 back by seven states when the unit they
     * follow is in one of the listed unit states.
     */
    public void promoteEnemies() {
        for (int i = 0; i < en2; i++) {
            if (enemy_data[i][5] == 0) {
                switch (enemy_data[i][3]) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        if ((enemy_data[i][3] >= 17) || (enemy_data[i][3] >= 17)) {
                            int plid2 = enemy_data[i][7];
                            if (P[plid2][4] == 13 || P[plid2][4] == 14 || P[plid2][4] == 2 || P[plid2][4] == 3 || P[plid2][4] == 15 || P[plid2][4] == 12) {
                                enemy_data[i][3] = enemy_data[i][3] - 7;
                                sprites[0][count1 + i].setAnim(enemy_data[i][3]);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Collect every unit still able to move and select the one after the current one. */
    public void collectEligibleUnits() {
        int[] status = new int[20];
        int eligible = 0;
        achtung = 0;
        viewport = 0;
        for (int k = 0; k < 15; k++)
        {
            if (P[k][4] != 2 && P[k][4] != 12 && P[k][4] != 14 && P[k][4] != 3 && P[k][4] != 13 && P[k][10] > 0)
            {
                plold[eligible++] = k;
                if (k == yport) viewport = eligible - 1;
            }
        }
        if (viewport + 1 >= eligible)
        {
            if (eligible != 0)
                yport = plold[0];
        }
        else
            yport = plold[++viewport];
    }

    public void selectNextUnitExcept(int excludeIndex) {
        for (int k = 0; k < 15; k++)
            if (P[k][4] != 2 && P[k][4] != 12 && P[k][4] != 14 && P[k][4] != 3 && P[k][4] != 13 && P[k][10] > 0) {
                if (k != excludeIndex)
                    yport = k;
            }
    }

    /** Runs the per-frame logic of every enemy and item. */
    public boolean runRuleActions(int a) {
        boolean player_triggered_block = false;
        if (mapMode == 0) {
            for (int i = 0; i < en2; i++) {
                if (enemy_data[i][5] == 0) {
                    switch (enemy_data[i][3]) {
                        case 8:
                            enemyLogic.updateWaiting(enemy_data[i], i, a);
                            break;
                        case 9:
                            if (sprites[0][count1 + i].getAnimFrame() >= enemyLogic.frameLimit(9)) {
                                enemy_data[i][6] = -1;
                                enemy_data[i][3] = -1;
                            }
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            enemyLogic.updateWalker(enemy_data[i], i, a);
                            break;
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                            enemyLogic.updateJumper(enemy_data[i], i, a);
                            break;
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                            enemyLogic.updateShooter(enemy_data[i], i, a);
                            break;
                        case 116:
                        case 117:
                        case 118:
                        case 119:
                            enemyLogic.updateBouncer(enemy_data[i], i, a);
                            break;
                        case 125:
                        case 126:
                        case 127:
                        case 128:
                        case 129:
                        case 130:
                        case 131:
                            enemyLogic.updateJumper(enemy_data[i], i, a);
                            break;
                        default:
                            break;
                    }
                    if ((enemy_data[i][3] >= 17) && (enemy_data[i][3] < 24) && sprites[0][count1 + i].getAnimFrame() >= enemyLogic.frameLimit(18)) {
                        enemy_data[i][3] = enemy_data[i][3] - 7;
                        sprites[0][count1 + i].setAnim(enemy_data[i][3]);
                    }
                } else
                if (enemy_data[i][8] >= 1) {
                    enemyLogic.updateCarried(enemy_data[i], i, a);
                } else
                if (enemy_data[i][8] == 0 && enemy_data[i][3] >= 1 && enemy_data[i][3] <= 14) {
                    enemyLogic.updateFalling(enemy_data[i], i, a);
                }
            }
        }
        for (int i = 0; i < count1; i++)
            switch (item_data[i][0]) {
                case 9:
                    if (item_data[i][3] == 1)
                        enemyLogic.updateActiveItem(item_data[i], i, a);
                    else
                        enemyLogic.updateIdleItem(item_data[i], i, a);
                    break;
                default:
                    break;
            }
        return player_triggered_block;
    }

    /** Animation id for unit b: base id c shifted by the unit's stat, capped at 60. */
    public int calc_ints(int b, int c) {
        int ch;
        ch = P[b][10];
        if (ch > 60)
            ch = 60;
        return c + 5 - ch / 20;
    }

    /** Resolve horizontal motion against scene collision piecewise. */
    public int xcol_fall(int a, int x, int y, int dx, int dy) {
        int vy = edgeOffset(x, y, sy);
        int x1 = x + dx;
        int y1 = resolveY(x1, y) + vy;
        int sy2 = edgeOffset(x1, y1, rx);
        int y2 = y1 + dy;
        resolveX(x1, y1, sy2);
        return y2;
    }

    /** Resolve vertical motion against scene collision piecewise. */
    public int ycol_fall(int a, int x, int y, int dx, int dy) {
        int sy2 = edgeOffset(x, y, rx);
        int y1 = y + dy;
        int x1 = resolveX(x, y1, sy2);
        edgeOffset(x1, y1, sy);
        int x2 = x1 + dx;
        resolveY(x1, y1);
        return x2;
    }

    public void xy_fall(int a) {
        int xv, yv;

        xv = (int)P[a][5];
        yv = (int)P[a][6];

        if (mapMode == 0)
        {
            /* move without collision */
            P[a][7] += xv;
            P[a][8] += yv;
        }
        else
        {
            if (yv == 0)
            {
                P[a][7] += xv;
                /* x velocity only, evaluate collision with moving x */
                P[a][8] = xcol_fall(a, P[a][1], P[a][2], xv, yv);
            }
            else if (xv == 0)
            {
                P[a][8] += yv;
                /* y velocity only, evaluate collision with moving y */
                P[a][7] = ycol_fall(a, P[a][1], P[a][2], xv, yv);
            }
            else
            {
                P[a][7] += xv;
                P[a][8] = xcol_fall(a, P[a][1], P[a][2], xv, yv);
                P[a][8] += yv;
                P[a][7] = ycol_fall(a, P[a][1], P[a][2], xv, yv);
            }
        }
    }

    public void setAnimFrames(int a)
    {
        int pl_typ;

        pl_typ = P[a][3];

        if (mapMode == 0)
        {
            dirFrameCount = 4;
            dirFrameBase = 0;
            baseFrameCount = 3;
            baseFrameOffset = 0;
            frameStep = 3;
        }
        else
        {
            baseFrameCount = 4;
            baseFrameOffset = 2;
            frameStep = 3;

            if (pl_typ == 3)
            {
                dirFrameCount = 7;
                dirFrameBase = 6;
            }
            else if (pl_typ == 1)
            {
                dirFrameCount = 7;
                dirFrameBase = 6;
            }
            else if (pl_typ == 2)
            {
                dirFrameCount = 6;
                dirFrameBase = 9;
            }
            else if (pl_typ == 0)
            {
                dirFrameCount = 4;
                dirFrameBase = 6;
            }
        }
    }

    /** Table entry for a stat value capped at 60; column 0 is a width, column 1 a height. */
    public int lookupStatTable(int b, int c) {
        int ch;
        ch = b;
        if (ch > 60)
            ch = 60;
        return FrameTables.pers_prop[5 - ch / 20][c];
    }

    /**
     * Moves the unit from its start position, lays out its probe points and
     * checks them; true when the probes report 99.
     */
    public boolean tryFinishUnit(int a) {
        int boxw, boxh;

        P[a][7] = P[a][1];
        P[a][8] = P[a][2];
        xy_fall(a);
        boxw = lookupStatTable(P[a][10], 0);
        boxh = lookupStatTable(P[a][10], 1);
        layoutPoints(
               P[a][7] - core_speed,
               P[a][8] - scrollY - (boxh + 2),
               boxw,
               boxh);
        setAnimFrames(a);

        if (mapMode != 0) {
            if (scanPlayerTiles(a) == 99) {
                if (a == yport) {
                    target = true;
                    flock_batt2 = true;
                    unitDone = true;
                }
                return true;
            }
        }
        else if (scanEnemyTiles(a) == 99)
        {
            if (a == yport)
            {
                target = true;
                flock_batt2 = true;
                unitDone = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the 15 probe points of unit a against the tile map; returns 99
     * when probe 9 is blocked, else 0.
     */
    public byte scanPlayerTiles(int a) {
        byte terrain = 0;
        int return1 = 0;
        int alt = -1;
        byte[] hit_pool3 = new byte[15]; // probes that hit a blocking tile
        int hit_pool4 = 0;               // number of such probes

        for (int i = 0; i < 15; i++)
        {
            int ind = (i < 15) ? i : i - 15;
            int x2 = probeOffsets[ind][0];
            int y2 = probeOffsets[ind][1];
            int tile_x = (x2 + core_speed) >> 4;
            int tile_y = (y2 + scrollY) >> 4;
            int tile_ind = tileAt(tile_x, tile_y);
            int ad = (mapMode == 0) ? 1 : 0;

            if (ind == 9 && tile_ind >= FrameTables.off_base[ad])
                P[a][12] = 1;
            else if (ind == 9 && tile_ind >= FrameTables.off_base2[ad])
                P[a][12] = 2;
            else if (ind == 9 && ((P[a][12] == 1) || (P[a][12] == 2)))
            {
                if (P[a][4] == 1 || P[a][4] == 0 || P[a][4] == 9) {
                    P[a][0] = calc_ints(a, mapMode == 0 ? 5 : 5);
                    sprites[1 + P[a][16]][a].setAnim(P[a][0]);
                }
                P[a][13] = 0;
                P[a][12] = 0;
            }

            int tile_flag = getTileClassAt(tile_x, tile_y, ind);

            if (tile_flag == 1)
            {
                initLevelSprites(tile_x, tile_y);

                if (!collisiongl((tile_x << 4) - core_speed, (tile_y << 4) - scrollY, x2, y2))
                {
                    if (ind == 9)
                    {
                        int tile_id = completePage(tile_x, tile_y);
                        if (tile_id == 32 || tile_id == 37)
                        {
                            P[a][3] = 2;
                            P[a][9] = -1;
                        }
                        else if (tile_id == 31 || tile_id == 38)
                        {
                            P[a][3] = 0;
                            P[a][9] = -1;
                        }
                        else if (tile_id == 33 || tile_id == 35)
                        {
                            P[a][3] = 3;
                            P[a][9] = 3;
                        }
                        else if (tile_id == 34 || tile_id == 36)
                        {
                            P[a][3] = 1;
                            P[a][9] = 1;
                        }
                        selectNextUnitExcept(a);
                        terrain = 99;
                    }
                    if (alt != 9)
                        alt = ind;
                    hit_pool3[hit_pool4] = (byte)ind;
                    hit_pool4++;
                }
            }
            else if (tile_flag == 2)
            {
                initLevelSprites(tile_x, tile_y);
                int tile_id = completePage(tile_x, tile_y);
                handleTileContact(a, (tile_x << 4) - core_speed, (tile_y << 4) - scrollY, x2, y2, ind, tile_id);
            }
            else if (tile_flag == 3)
            {
                boolean mk_aux = true;
                if (ind == 9)
                {
                    terrain = 99;
                    selectNextUnitExcept(a);
                }
                else
                {
                    if (alt != 9)
                        alt = ind;
                }
                hit_pool3[hit_pool4] = (byte)ind;
                hit_pool4++;
            }
        }

        if (hit_pool4 != 0 && terrain != 99)
        {
            for (int i = 0; i < hit_pool4; i++)
                if (hit_pool3[i] == 4 && collision(hit_pool3, hit_pool4, 4))
                {
                    if (P[a][6] >= -2)
                    {
                        P[a][3] = 2;
                        P[a][9] = -1;
                        P[a][0] = calc_ints(a, 116);
                        sprites[(P[a][16] + 1)][a].setAnim((P[a][0]));
                        i = hit_pool4;
                        P[a][4] = 8;
                    }
                }
                else
                if (hit_pool3[i] == 7 && collision(hit_pool3, hit_pool4, 7))
                {
                    if (P[a][5] >= -4)
                    {
                        P[a][3] = 0;
                        P[a][9] = -1;
                        P[a][0] = calc_ints(a, 106);
                        sprites[(P[a][16] + 1)][a].setAnim((P[a][0]));
                        i = hit_pool4;
                        P[a][4] = 8;
                    }
                }
                else
                if (hit_pool3[i] == 12 && collision(hit_pool3, hit_pool4, 12))
                {
                    if (P[a][6] < 2)
                    {
                        P[a][3] = 3;
                        P[a][9] = 3;
                        P[a][0] = calc_ints(a, 121);
                        sprites[(P[a][16] + 1)][a].setAnim((P[a][0]));
                        i = hit_pool4;
                        P[a][4] = 8;
                    }
                }
                else
                if (hit_pool3[i] == 13 && collision(hit_pool3, hit_pool4, 12))
                {
                    if (P[a][5] < 2)
                    {
                        P[a][3] = 1;
                        P[a][9] = 1;
                        P[a][0] = calc_ints(a, 111);
                        sprites[(P[a][16] + 1)][a].setAnim((P[a][0]));
                        i = hit_pool4;
                        P[a][4] = 8;
                    }
                }
        }
        return terrain;
    }

    public boolean collision(byte[] bar, int baz, int aaa) {
        for (int i = 0; i < baz; i++)
        {
            if (bar[i] == 11 && aaa == 4 ||
                bar[i] == 2 && aaa == 7 ||
                bar[i] == 14 && aaa == 12 ||
                bar[i] == 14 && aaa == 13)
                return true;
        }
        return false;
    }

    /** Counts how many of the probes 7, 9 and 10 are on tiles below off_base2[1]. */
    public int countNearbyTargets() {
        int ehit2 = 0;

        for (int c = 0; c < 3; c++)
        {
            int ehit = 7;
            if (c == 1)
                ehit = 9;
            else if (c == 2)
                ehit = 10;
            int x1, y1;
            x1 = probeOffsets[ehit][0];
            y1 = probeOffsets[ehit][1];
            if (tileAt(((x1 + core_speed) >> 4), ((y1 + scrollY) >> 4)) < FrameTables.off_base2[1])
            {
                ehit2++;
            }
        }
        return ehit2;
    }

    /**
     * Checks the 14 probe points of unit a against the tile map; returns 99
     * when three neighbouring probes around 0, 3, 6 or 9 are blocked, else 0.
     */
    public byte scanEnemyTiles(int a) {
        int aux = 0;
        byte terrain = 0;
        byte[] envs = new byte[14];
        byte envs_num = 0;
        for (int i = 0; i < 14; i++)
        {
            int ind = (i < 14) ? i : i - 14;
            int x2 = probeOffsets[ind][0];
            int y2 = probeOffsets[ind][1];
            int tile_x = (x2 + core_speed) >> 4;
            int tile_y = (y2 + scrollY) >> 4;

            byte ad = 1;
            int tile_ind = tileAt(tile_x, tile_y);

            if ((ind == 9 || ind == 7 || ind == 10) && tile_ind >= FrameTables.off_base[ad] &&
                ((P[a][12] == 0) || (P[a][12] == 2)))
            {
                P[a][12] = 1;
            }
            else if ((ind == 9 || ind == 7 || ind == 10) && tile_ind >= FrameTables.off_base2[ad] && tile_ind < FrameTables.off_base[ad] &&
                    ((P[a][12] == 0) || (P[a][12] == 1)))
                P[a][12] = 2;
            else if (ind == 9 && ((P[a][12] == 1) || (P[a][12] == 2)))
            {
                if (countNearbyTargets() == 3)
                {
                    P[a][13] = 0;
                    P[a][12] = 0;
                }
            }

            int tile_flag = getTileClass(tile_x, tile_y);

            if (tile_flag == 1)
            {
                initLevelSprites(tile_x, tile_y);
                boolean mk_aux = !collisiongl((tile_x << 4) - core_speed, (tile_y << 4) - scrollY, x2, y2);
            }
            else if (tile_flag == 2)
            {
                if (ind < 12)
                {
                    /* contact codes 100 and up name the probe they stand for */
                    int contact = resolveContact(a, tile_x, tile_y, x2, y2, ind);
                    if (contact == 101 || contact == 105 ||
                        contact == 107 || contact == 110 ||
                        contact == 106 || contact == 100 ||
                        contact == 111)
                    {
                        int select = contact - 100;
                        envs[envs_num] = (byte)select;
                        envs_num++;
                    }
                }
            }
            else if (tile_flag == 3)
            {
                if (ind < 12)
                {
                    envs[envs_num] = (byte)ind;
                    envs_num++;
                }
            }
        }

        if (envs_num != 0 && P[a][4] != 13 && P[a][4] != 14 && P[a][4] != 2)
        {
            for (int i = 0; i < envs_num; i++)
            {
                if (((envs[i] == 9) && isTripleCluster(envs, envs_num, 9) && P[a][6] < 3) ||
                    ((envs[i] == 3) && isTripleCluster(envs, envs_num, 3) && P[a][6] > -3 ) ||
                    ((envs[i] == 6) && isTripleCluster(envs, envs_num, 6) && P[a][5] > -3 ) ||
                    ((envs[i] == 0) && isTripleCluster(envs, envs_num, 0) && P[a][5] < 3 ) )
                {
                    P[a][4] = 8;

                    if (envs[i] == 9)
                    {
                        P[a][3] = 3;
                        P[a][0] = calc_ints(a, 50);
                    }
                    else if (envs[i] == 0)
                    {
                        P[a][3] = 1;
                        if (!isColumnOpen(0))
                            P[a][0] = calc_ints(a, 40);
                        else
                            P[a][0] = calc_ints(a, 318);
                    }
                    else if (envs[i] == 3)
                    {
                        P[a][3] = 2;
                        P[a][0] = calc_ints(a, 45);
                    }
                    else if (envs[i] == 6)
                    {
                        P[a][3] = 0;
                        if (!isColumnOpen(6))
                            P[a][0] = calc_ints(a, 35);
                        else
                            P[a][0] = calc_ints(a, 323);
                    }
                    sprites[1 + P[a][16]][a].setAnim(P[a][0]);
                }
                else if (envs[i] == 9 || envs[i] == 3 ||
                         envs[i] == 6 || envs[i] == 0)
                {
                    if (envs[i] == 9 && isTripleCluster(envs, envs_num, 9))
                    {
                        P[a][3] = 3;
                        terrain = 99;
                        selectNextUnitExcept(a);
                    }
                    else if (envs[i] == 3 && isTripleCluster(envs, envs_num, 3))
                    {
                        P[a][3] = 2;
                        terrain = 99;
                        selectNextUnitExcept(a);
                    }
                    else if (envs[i] == 6 && isTripleCluster(envs, envs_num, 6))
                    {
                        P[a][3] = 0;
                        terrain = 99;
                        selectNextUnitExcept(a);
                    }
                    else if (envs[i] == 0 && isTripleCluster(envs, envs_num, 0))
                    {
                        P[a][3] = 1;
                        terrain = 99;
                        selectNextUnitExcept(a);
                    }
                }
            }
        }

        return terrain;
    }

    public boolean isTripleCluster(byte[] b, byte i, int type) {
        int num = 0;
        int next, previous;

        next = type + 1;
        previous = type - 1;
        if (previous == -1)
            previous = 11;
        for (int j = 0; j < i; j++)
        {
/* count the entries equal to the type or to its neighbours, wrapping
 * from 0 to 11
 */
            if (b[j] == type || b[j] == next || b[j] == previous)
                num++;
        }
        if (num == 3)
            return true;
        return false;
    }

    /** False when both tiles below probe x are of class 3. */
    public boolean isColumnOpen(int x) {
        int x2 = probeOffsets[x][0];
        int y2 = probeOffsets[x][1];
        int tile_x = (x2 + core_speed) >> 4;
        int tile_y = (y2 + scrollY) >> 4;
        if (getTileClass(tile_x, tile_y + 1) == 3 &&
            getTileClass(tile_x, tile_y + 2) == 3)
            return false;
        return true;
    }

    /** Packs the slope (in 1/1000) and offset of the line through two points. */
    public int interpolate(int x1, int y1, int x2, int y2)
    {
        int dy = y2 - y1;
        int dx2 = (x1 - x2) / 1000;
        int slope = dy / dx2;
        return combine(slope, x2 * slope / 1000 + y2);
    }

    /** 0 or 1 by the sign of dx when mag(dx) >= mag(dy), else 2 or 3 by the sign of dy. */
    public int dominantDirection(int dx, int dy) {
        int ax = mag(dx);
        int ay = mag(dy);
        int unset = -1;
        int dir;
        if (ax >= ay) {
            if (dx < 0)
                dir = 0;
            else
                dir = 1;
        } else if (dy < 0) {
            dir = 2;
        } else {
            dir = 3;
        }
        return dir;
    }

    /**
     * Subtracts 5, 10, 15, ... from a until it is used up or small enough;
     * packs the rest (low half) with the number of steps (high half).
     */
    public int mold(int a) {
        int done = 0;
        int steps = 0;
        while (done == 0)
        {
            steps++;
            a -= steps * 5;
            if (a < 0)
            {
                done = 1;
                a = 0;
                continue;
            }
            if (a == 0)
            {
                done = 1;
                continue;
            }
            if (a <= steps * 5 + 1)
                done = 1;
        }
        return combine(a, steps);
    }

    public int combine(int low, int high) {
        int tot = 0;
        return high << 16 | low;
    }

    public int getRightBit(int val) {
        return val & 0xFFFF;
    }

    public int getLeftBit(int val) {
        return (val >> 16) & 0xFFFF;
    }

}
