// Holds the shared unit table and the anchor-point geometry built around it.
public class EntityStateMachine extends BaseCanvas implements FrameTables {

    static final int MAX_ENTITIES = 15;
    static final int FIELD_SIZE   = 18;

    public static int[][] unitState = new int[MAX_ENTITIES][FIELD_SIZE];

    static final int AXIS_ANGLE = 90;

    public static int bestWave;

    // Selects which key mapping isDirectionHeld uses.
    public static int difficulty = 0;

    static final int SHOOT_ORIGIN = 30;

    public static int[][] anchorPoints;
    static final int COORD_SCALE = 10000;

    public static int cellWidth;

    static final int ANGLES_PER_HALF = 180;
    static final int ANGLES_PER_TURN = 360;

    // Lays out the anchor points for the kind given in scale and, when the
    // box check passes, pulls unit "key" back by the amount it went past the
    // chosen edge and moves it along the axis the kind selects.
    public void applyKeyMove(int id, int x, int y, int key, int scale,
                             int pitch, int altitude, int mode) {
        int ceiling = 1;
        int head = 1;      // +1 for the top-edge kinds, -1 for the bottom-edge ones

        switch (scale) {
            case 64:
            case 66:
            case 72:
            case 70:
            case 73:
            case 68:
                placeAnchors(id, x, 62);
                ceiling = anchorPoints[3][1];
                break;
            case 65:
            case 67:
            case 75:
            case 74:
            case 71:
            case 69:
                head = -1;
                placeAnchors(id, x, 63);
                ceiling = anchorPoints[9][1];
                break;
            default:
                break;
        }

        if (!isBoxInside(id, x, y, ceiling)) {
            return;
        }
        unitState[key][6] = 0;
        int overshoot = ceiling - (altitude + bestWave + head);
        unitState[key][8] -= overshoot;

        // These kinds take their direction from mode.
        if (scale == 75 || scale == 72 || scale == 69 || scale == 68) {
            if (mode == 8 || mode == 7 || mode == 4 || mode == 5) {
                scale = 64;
            } else if (mode == 10 || mode == 11 || mode == 2 || mode == 1) {
                scale = 66;
            }
        }

        if (scale == 64 || scale == 65 || scale == 70 || scale == 71) {
            nudgeUnit(key, pitch + cellWidth - y, 1, 1);
        } else if (scale == 66 || scale == 67 || scale == 73 || scale == 74) {
            nudgeUnit(key, y - pitch, 0, 1);
        }
    }

    // 100 plus value when the tile class at (row, col) is 3, else 0.
    public int bonusFor(int row, int col, int value) {
        if (getTileClass(row, col) == 3) {
            return 100 + value;
        }
        return 0;
    }

    // Returns the first slot whose column 10 is 0 or whose column 4 is 3,
    // or 0 when there is none.
    public int findFreeSlot() {
        for (int i = 0; i < MAX_ENTITIES; i++) {
            if (unitState[i][10] == 0
                    || unitState[i][4] == 3) {
                return i;
            }
        }
        return 0;
    }

    // Returns an index in 1..6, or -1 when nothing matches.
    public int classify(int strength, int position) {
        int index = -1;

        // Values above 60 are treated as 60.
        if (strength > 60) {
            strength = 60;
        }

        switch (strength) {
            case 40:
                if (position >= 50 && position <= 79) {
                    index = 6;
                }
                break;
            case 60:
                if (position >= 50 && position <= 79) {
                    index = 5;
                }
                break;
            case 80:
                if (position >= 60 && position <= 80) {
                    index = 4;
                } else if (position >= 50 && position <= 59) {
                    index = 3;
                }
                break;
            case 100:
                if (position >= 70 && position <= 80) {
                    index = 2;
                } else if (position >= 50 && position <= 69) {
                    index = 1;
                }
                break;
            default:
                break;
        }

        return index;
    }

    public boolean containsPoint(int x, int y, int w, int h, int px, int py) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    // Unlike containsPoint the two ends may be given in either order.
    public boolean between(int from, int to, int value) {
        boolean result = false;

        if (from < to) {
            if (value >= from && value <= to) result = true;
        } else {
            if (value <= from && value >= to) result = true;
        }

        return result;
    }

    // True when, for both angleA and angleB, the scaled value of the third
    // point lies between those of the first two.
    public boolean triangleOverlaps(int p1x, int p1y, int p2x, int p2y,
                                    int p3x, int p3y, int angleA, int angleB) {
        int axisStart = scaleDown(p1x, p1y, angleA);
        int axisMid   = scaleDown(p2x, p2y, angleA);
        int axisEnd   = scaleDown(p3x, p3y, angleA);

        int altStart  = scaleDown(p1x, p1y, angleB);
        int altMid    = scaleDown(p2x, p2y, angleB);
        int altEnd    = scaleDown(p3x, p3y, angleB);

        return between(axisStart, axisMid, axisEnd)
                && between(altStart, altMid, altEnd);
    }

    // Fills the anchor-point table around (x, y): the four axis ends, the
    // points at 30 and 60 degrees mirrored into all four quadrants, two lower
    // points on a slightly larger ellipse and one just below the bottom end.
    public void layoutPoints(int x, int y, int halfWidth, int halfHeight) {
        int[][] corner = new int[2][2];

        for (int i = 0; i < 2; i++) {
            corner[i][0] = x + offsetX(halfWidth, SHOOT_ORIGIN + SHOOT_ORIGIN * i);
            corner[i][1] = y + offsetY(halfHeight, SHOOT_ORIGIN + SHOOT_ORIGIN * i);
        }

        anchorPoints[0][0] = x + halfWidth;
        anchorPoints[0][1] = y;

        anchorPoints[3][0] = x;
        anchorPoints[3][1] = y - halfHeight;

        anchorPoints[6][0] = x - halfWidth;
        anchorPoints[6][1] = y;

        anchorPoints[9][0] = x;
        anchorPoints[9][1] = y + halfHeight;

        int dx = corner[0][0] - x;
        int dy = y - corner[0][1];

        anchorPoints[1][0]  = corner[0][0];
        anchorPoints[1][1]  = corner[0][1];

        anchorPoints[5][0]  = x - dx;
        anchorPoints[5][1]  = y - dy;

        anchorPoints[7][0]  = x - dx;
        anchorPoints[7][1]  = y + dy;

        anchorPoints[11][0] = x + dx;
        anchorPoints[11][1] = y + dy;

        dx = corner[1][0] - x;
        dy = y - corner[1][1];

        anchorPoints[2][0]  = corner[1][0];
        anchorPoints[2][1]  = corner[1][1];

        anchorPoints[4][0]  = x - dx;
        anchorPoints[4][1]  = y - dy;

        anchorPoints[8][0]  = x - dx;
        anchorPoints[8][1]  = y + dy;

        anchorPoints[10][0] = x + dx;
        anchorPoints[10][1] = y + dy;

        // The 60-degree points of an ellipse 3 larger, mirrored below (x, y).
        for (int i = 0; i < 2; i++) {
            corner[i][0] = x + offsetX(halfWidth + 3, SHOOT_ORIGIN + SHOOT_ORIGIN * i);
            corner[i][1] = y + offsetY(halfHeight + 3, SHOOT_ORIGIN + SHOOT_ORIGIN * i);
        }

        dx = corner[1][0] - x;
        dy = y - corner[1][1];

        anchorPoints[12][0] = x - dx;
        anchorPoints[12][1] = y + dy;

        anchorPoints[13][0] = x + dx;
        anchorPoints[13][1] = y + dy;

        // A point just below the bottom end.
        anchorPoints[14][0] = anchorPoints[9][0];
        anchorPoints[14][1] = anchorPoints[9][1] + 5;
    }

    // Scaled (x, y) on a circle of radius, depending on the quadrant.
    public final int offsetX(int radius, int angle) {
        if (angle <= AXIS_ANGLE) {
            return radius * curveTable[90 - angle] / 10000;
        } else if (angle > AXIS_ANGLE && angle <= ANGLES_PER_HALF) {
            return -radius * curveTable[angle - 90] / 10000;
        } else if (angle > ANGLES_PER_HALF && angle <= 270) {
            return -radius * curveTable[270 - angle] / 10000;
        } else if (angle > 270 && angle <= ANGLES_PER_TURN) {
            return radius * curveTable[angle - 270] / 10000;
        }
        return 0;
    }

    public final int offsetY(int radius, int angle) {
        if (angle <= AXIS_ANGLE) {
            return -radius * curveTable[angle] / COORD_SCALE;
        } else if (angle > AXIS_ANGLE && angle <= ANGLES_PER_HALF) {
            return -radius * curveTable[ANGLES_PER_HALF - angle] / COORD_SCALE;
        } else if (angle > ANGLES_PER_HALF && angle <= 270) {
            return radius * curveTable[angle - ANGLES_PER_HALF] / COORD_SCALE;
        } else if (angle > 270 && angle <= ANGLES_PER_TURN) {
            return radius * curveTable[ANGLES_PER_TURN - angle] / COORD_SCALE;
        }
        return 0;
    }

    // Whether direction dir (2, 4, 6 or 8) is held; the keys checked for
    // each direction depend on difficulty.
    public boolean isDirectionHeld(int dir) {
        boolean pressed = false;

        switch (dir) {
            case 2:
                if (difficulty == 1) {
                    pressed = isLeftPressed() || isFireHeld();
                } else {
                    pressed = isPausePressed() || isRightHeld();
                }
                break;
            case 6:
                if (difficulty == 1) {
                    pressed = isStartPressed() || isDownHeld();
                } else {
                    pressed = isLeftPressed() || isFireHeld();
                }
                break;
            case 8:
                if (difficulty == 1) {
                    pressed = isRightPressed() || isBackHeld();
                } else {
                    pressed = isStartPressed() || isDownHeld();
                }
                break;
            case 4:
                if (difficulty == 1) {
                    pressed = isPausePressed() || isRightHeld();
                } else {
                    pressed = isRightPressed() || isBackHeld();
                }
                break;
            default:
                break;
        }

        return pressed;
    }
}
