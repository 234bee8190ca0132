public class EntityStateMachine extends BaseCanvas implements FrameTables {
    public static int curX;
    public static int curY;
    public static int foodCount;
    public static int pointX1;
    public static int ammoCount;
    public static int pointX2;
    public static int bestTime;
    public static int bestCount;
    public static int bestKills;
    public static int bestWave;
    public static int cellWidth;
    public static int cellHeight;
    public static int difficulty = 0;
    public static int cameraX2;
    public static int cameraY2;
    public static int dashTimeA;
    public static int dashTimeB;
    public static int[][] unitState = new int[15][18];
    public Sprite2[][] spriteGrid;

    public boolean handleStep(int unit, int tileCol, int tileRow, int x, int y, int direction, int tileType) {
        boolean isblocked = false;
        int slopeCategory = getSlopeCategory();
        int halfWidth = dashTimeB;
        if (slopeCategory == 2 || slopeCategory == 1)
            halfWidth = dashTimeA;
        // Line through (curX, curY) with slope halfWidth / 1000
        int slopeY2 = (curY * 1000 - halfWidth * curX) / 1000;
        int slopeY1 = (halfWidth * x) / 1000 + slopeY2;
        if (slopeCategory == 2 || slopeCategory == 3) {
            isblocked = y < slopeY1;
        } else if (slopeCategory == 1 || slopeCategory == 0) {
            isblocked = y > slopeY1;
        }
        if (!isblocked && difficulty == 1) {
            int slopeCategory1 = getSlopeCategory();
            int halfWidth1 = dashTimeB;
            int halfWidth2 = dashTimeA;
            if (slopeCategory1 == 2 || slopeCategory1 == 1) {
                halfWidth1 = dashTimeA;
                halfWidth2 = dashTimeB;
            }
            scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
            scaleDown(x + cameraX2, y + cameraY2, halfWidth1);
            if (direction == 4) {
                if (tileType == 62) {
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    startLine++;
                    unitState[unit][6] = 0;
                    int interpolated = interpolatePacked(halfWidth1, startLine, halfWidth2, targetLine);
                    int lowVal = lowHalf(interpolated);
                    int highVal = highHalf(interpolated);
                    int deltaX = x + cameraX2 - lowVal;
                    int deltaY = y + cameraY2 - highVal;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                    int distance = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth2) - targetLine;
                    setStatus(new StringBuffer("distance ::").append(distance).toString());
                    if (distance != 0) {
                        int computed = packTriangleIndex(distance);
                        lowHalf(computed);
                        int speed = highHalf(computed);
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][5] = speed + 3;
                        setStatus(new StringBuffer(" :: ").append(unitState[unit][5]).toString());
                    } else {
                        unitState[unit][5] = 2;
                    }
                } else {
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    if (tileType == 64) {
                        curX = pointX1 + cellWidth;
                        curY = foodCount + cellHeight;
                    }
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    startLine += 2;
                    if (unitState[unit][0] != computeStatRow(unit, 231)) {
                        unitState[unit][0] = computeStatRow(unit, 231);
                        spriteGrid[1 + unitState[unit][16]][unit].setFrame(unitState[unit][0]);
                    }
                    unitState[unit][5] = 0;
                    int interpolated = interpolatePacked(halfWidth1, startLine, halfWidth2, targetLine);
                    int lowVal = lowHalf(interpolated);
                    int highVal = highHalf(interpolated);
                    int deltaX = x + cameraX2 - lowVal;
                    int deltaY = y + cameraY2 - highVal;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                }
            } else if (direction == 10) {
                if (tileType == 67) {
                    unitState[unit][6] = 0;
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    if (tileType == 61) {
                        curX = pointX1 - cellWidth;
                        curY = foodCount - cellHeight;
                    }
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    startLine++;
                    unitState[unit][5] = 0;
                    int interpolated = interpolatePacked(halfWidth1, startLine, halfWidth2, targetLine);
                    int lowVal = lowHalf(interpolated);
                    int highVal = highHalf(interpolated);
                    int deltaX = x + cameraX2 - lowVal;
                    int deltaY = y + cameraY2 - highVal;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                    int moveLine = scaleDown(pointX2 + cameraX2, ammoCount + cameraY2, halfWidth2);
                    setStatus(new StringBuffer(" ").append(moveLine).append(" ::: ").append(targetLine).toString());
                    int distance = targetLine - moveLine;
                    if (distance != 0) {
                        int computed = packTriangleIndex(distance);
                        lowHalf(computed);
                        int speed = highHalf(computed);
                        setStatus(new StringBuffer("before speedValue ::").append(speed).toString());
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][5] = -(speed + 2);
                        setStatus(new StringBuffer(" speedValue ::").append(speed).toString());
                    } else {
                        unitState[unit][5] = -2;
                    }
                } else {
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    if (tileType == 61) {
                        curX = pointX1 - cellWidth;
                        curY = foodCount - cellHeight;
                    }
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    startLine--;
                    if (unitState[unit][0] != computeStatRow(unit, 251)) {
                        unitState[unit][0] = computeStatRow(unit, 251);
                        spriteGrid[1 + unitState[unit][16]][unit].setFrame(unitState[unit][0]);
                    }
                    unitState[unit][5] = 0;
                    int interpolated = interpolatePacked(halfWidth1, startLine, halfWidth2, targetLine);
                    int lowVal = lowHalf(interpolated);
                    int highVal = highHalf(interpolated);
                    int deltaX = x + cameraX2 - lowVal;
                    int deltaY = y + cameraY2 - highVal;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                }
            } else if (direction == 1) {
                setStatus(new StringBuffer(String.valueOf(direction)).append(" point one ").append(tileType).append(" ::: ").append(unitState[unit][3]).toString());
                if (tileType == 62 && unitState[unit][3] == 1) {
                    setStatus("Here ");
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth1);
                    setStatus(new StringBuffer(" constY2 ::").append(targetLine).append(" ::").append(startLine).toString());
                    int distance = startLine - targetLine;
                    if (distance != 0) {
                        int computed = packTriangleIndex(distance);
                        lowHalf(computed);
                        int speed = highHalf(computed);
                        setStatus(new StringBuffer("before speedValue ::").append(speed).toString());
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][6] = speed + 1;
                        setStatus(new StringBuffer(" speedValue ::").append(speed).toString());
                    } else {
                        unitState[unit][6] = 2;
                    }
                    unitState[unit][5] = 0;
                } else if (tileType == 61) {
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    int moveLine = scaleDown(pointX2 + cameraX2, ammoCount + cameraY2, halfWidth2);
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    startLine += 2;
                    unitState[unit][5] = 0;
                    final int interpolated = interpolatePacked(halfWidth1, startLine, halfWidth2, targetLine);
                    final int lowVal = lowHalf(interpolated);
                    final int highVal = highHalf(interpolated);
                    int deltaX = x + cameraX2 - lowVal;
                    int deltaY = y + cameraY2 - highVal;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                    setStatus(new StringBuffer("const2 ::").append(targetLine).append(" moveConst2 ::").append(moveLine).toString());
                    int distance = moveLine - targetLine;
                    setStatus(new StringBuffer(" distance ::").append(distance).toString());
                    if (distance != 0) {
                        int computed = packTriangleIndex(distance);
                        lowHalf(computed);
                        int speed = highHalf(computed);
                        setStatus(new StringBuffer("before speedValue ::").append(speed).toString());
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][6] = speed + 1;
                        setStatus(new StringBuffer(" speedValue ::").append(speed).toString());
                    }
                } else {
                    if (tileType == 63) {
                        curX = pointX1 - cellWidth;
                        curY = foodCount + cellHeight;
                    }
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    startLine++;
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    if (unitState[unit][0] != computeStatRow(unit, 241)) {
                        unitState[unit][0] = computeStatRow(unit, 241);
                        spriteGrid[1 + unitState[unit][16]][unit].setFrame(unitState[unit][0]);
                    }
                    unitState[unit][6] = 0;
                    int interpolated = interpolatePacked(halfWidth1, startLine, halfWidth2, targetLine);
                    int lowVal = lowHalf(interpolated);
                    int highVal = highHalf(interpolated);
                    int deltaX = x + cameraX2 - lowVal;
                    int deltaY = y + cameraY2 - highVal;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                }
            } else if (direction == 7) {
                if (tileType != 72 && tileType != 66) {
                    if (tileType == 62) {
                        curX = pointX1 + cellWidth;
                        curY = foodCount - cellHeight;
                    }
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    startLine -= 2;
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    unitState[unit][6] = 0;
                    if (unitState[unit][0] != computeStatRow(unit, 261)) {
                        unitState[unit][0] = computeStatRow(unit, 261);
                        spriteGrid[1 + unitState[unit][16]][unit].setFrame(unitState[unit][0]);
                    }
                    int interpolated = interpolatePacked(halfWidth1, startLine, halfWidth2, targetLine);
                    int lowVal = lowHalf(interpolated);
                    final int highVal = highHalf(interpolated);
                    int deltaX = x + cameraX2 - lowVal;
                    int deltaY = y + cameraY2 - highVal;
                    unitState[unit][7] -= deltaX;
                    unitState[unit][8] -= deltaY;
                } else {
                    int startLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth1);
                    if (tileType == 72) {
                        startLine += 2;
                    } else {
                        startLine -= 2;
                    }
                    int currentLine = scaleDown(curX + cameraX2, curY + cameraY2, halfWidth2);
                    int targetLine = scaleDown(x + cameraX2, y + cameraY2, halfWidth2);
                    int distance = targetLine - currentLine;
                    if (distance != 0) {
                        int computed = packTriangleIndex(distance);
                        lowHalf(computed);
                        int speed = highHalf(computed);
                        if (speed < 2)
                            speed = 2;
                        unitState[unit][6] = -(speed + 1);
                    }
                    unitState[unit][5] = 0;
                    final int interpolated2 = interpolatePacked(halfWidth1, startLine, halfWidth2, targetLine);
                    final int lowVal2 = lowHalf(interpolated2);
                    final int highVal2 = highHalf(interpolated2);
                    int deltaX2 = x + cameraX2 - lowVal2;
                    int deltaY2 = y + cameraY2 - highVal2;
                    unitState[unit][7] -= deltaX2;
                    unitState[unit][8] -= deltaY2;
                }
            }
        }
        return isblocked;
    }

    public void configureBox(int tileCol, int tileRow, int tileType) {
        switch (tileType) {
            default:
                break;
            case 61:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                bestTime = 0;
                bestCount = 0;
                bestKills = cellWidth;
                bestWave = cellHeight;
                break;
            case 62:
                bestTime = 0;
                bestCount = 0;
                bestKills = cellWidth;
                bestWave = (cellHeight >> 1) - 2;
                break;
            case 63:
                bestTime = 0;
                bestCount = cellHeight >> 1;
                bestKills = cellWidth;
                bestWave = cellHeight >> 1;
                break;
        }
    }

    public boolean checkPoint(int tileCol, int tileRow, int px, int py) {
        int tileX = tileCol << 4;
        return containsPoint(tileX + -cameraX2 + bestTime, ((tileRow << 4) + -cameraY2) + bestCount, bestKills, bestWave, px, py);
    }

    public void adjustSpeed(int unit, int distance, int direction, int extra) {
        int speed = 0;
        if (distance != 0) {
            int packed = packTriangleIndex(distance);
            distance = lowHalf(packed);
            speed = highHalf(packed);
        } else if (distance == 0) {
            speed = 2;
            extra = 1;
        }
        switch (direction) {
            default:
                return;
            case 0:
                unitState[unit][7] -= distance;
                unitState[unit][5] = -(speed + extra);
                return;
            case 1:
                unitState[unit][7] += distance;
                unitState[unit][5] = speed + extra;
                return;
            case 2:
                unitState[unit][8] -= distance;
                unitState[unit][6] = -(speed + extra);
                return;
            case 3:
                unitState[unit][8] += distance;
                unitState[unit][6] = speed + extra;
                return;
        }
    }
}
