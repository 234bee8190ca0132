/*
 * Unit state logic that applies tile effects and movement rules for each unit.
 */
public class EntityStateMachine extends BaseCanvas implements FrameTables {

    public static int[][] unitState = new int[15][18];

    public int updateMotion(int unitIndex, int tileX, int tileY, int x, int y, int state) {
        int result = 0;
        int cellLeft = (tileX << 4) - cameraX2;
        int cellTop = (tileY << 4) - cameraY2;
        int tile = completePage(tileX, tileY);
        if (tile == 63 || ((tile == 62) && (state == 1 || state == 5 || state == 0 || state == 6)) || (tile == 67 && state == 11)) {
            configureBox(tileX, tileY, 61);
        } else {
            configureBox(tileX, tileY, tile);
        }
        if (checkPoint(tileX, tileY, x, y)) {
            int dir = unitState[unitIndex][3];
            int quad = quadrantOf(unitState[unitIndex][5], unitState[unitIndex][6]);
            if (state == 0) {
                if (tile != 69 && tile != 67 && tile != 63) {
                    if (tile != 66 && tile != 68) {
                        if (tile == 62) {
                            if (getTileClass(tileX, tileY + 1) == 3) {
                                result = 100 + state;
                            }
                        } else if (tile != 73 && tile != 74) {
                            if (tile != 72 && tile != 73) {
                                if (tile == 75) {
                                    if (quad == 1 || quad == 2) {
                                        int belowClass = getTileClass(anchorPoints[6][0] + cameraX2 >> 4, anchorPoints[6][1] + cameraY2 >> 4);
                                        if (completePage(anchorPoints[0][0] + cameraX2 >> 4, anchorPoints[9][1] + cameraY2 >> 4) == 75) {
                                            configureBox(tileX, tileY, 63);
                                        } else {
                                            configureBox(tileX, tileY, 61);
                                            tileY++;
                                        }
                                        if (belowClass == 0 && checkPoint(tileX, tileY, anchorPoints[0][0], anchorPoints[9][1])) {
                                            int anchorX = anchorPoints[9][0];
                                            adjustSpeed(unitIndex, magnitude(anchorPoints[9][1] - (cellTop + (cellWidth >> 1) - 1)), 2, 1);
                                            unitState[unitIndex][5] = 0;
                                            unitState[unitIndex][7] -= x - (cellLeft - 1);
                                        }
                                    }
                                } else if (tile == 61) {
                                    int mode = slideMode(state);
                                    if (mode == 0) {
                                        if (unitState[unitIndex][0] != computeStatRow(unitIndex, 70)) {
                                            unitState[unitIndex][0] = computeStatRow(unitIndex, 70);
                                            spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                        }
                                    } else if (mode != 0 && unitState[unitIndex][0] != computeStatRow(unitIndex, mode == 3 ? 80 : 75)) {
                                        int row = mode == 3 ? 80 : 75;
                                        unitState[unitIndex][0] = computeStatRow(unitIndex, row);
                                        spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                    }
                                    if (unitState[unitIndex][12] == 1) {
                                        unitState[unitIndex][5] = -stepX;
                                    } else {
                                        unitState[unitIndex][5] = 0;
                                    }
                                    unitState[unitIndex][7] -= x - (cellLeft - 1);
                                }
                            } else {
                                configureBox(tileX, tileY, 61);
                                if (checkPoint(tileX, tileY, x, y) && (quad == 1 || quad == 3)) {
                                    int anchorX = anchorPoints[3][0];
                                    int anchorY = anchorPoints[3][1];
                                    int down = magnitude(anchorY - (cellTop + 6));
                                    if (anchorY <= cellTop + 6) {
                                        adjustSpeed(unitIndex, down, 3, 1);
                                        unitState[unitIndex][5] = 0;
                                        unitState[unitIndex][7] -= x - (cellLeft - 1);
                                    }
                                }
                            }
                        } else if (quad == 1) {
                            int anchorY = anchorPoints[3][1];
                            int percent = ((tile == 74 ? cellHeight + cellTop + 1 : cellTop + 1) - anchorY) * 100 / (lookupStatTable(unitState[unitIndex][10], 1) << 1);
                            if (tile == 74) {
                                configureBox(tileX, tileY, 63);
                            } else {
                                configureBox(tileX, tileY, 62);
                            }
                            if (checkPoint(tileX, tileY, x, y)) {
                                if (unitState[unitIndex][0] != 183 && unitState[unitIndex][0] != 182 && unitState[unitIndex][0] != 180 && unitState[unitIndex][0] != 181
                                        && unitState[unitIndex][0] != 170 && unitState[unitIndex][0] != 173 && unitState[unitIndex][0] != 175 && unitState[unitIndex][0] != 174
                                        && unitState[unitIndex][0] != 171 && unitState[unitIndex][0] != 172 && unitState[unitIndex][0] != 176 && unitState[unitIndex][0] != 177
                                        && unitState[unitIndex][0] != 178 && unitState[unitIndex][0] != 179) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = classify(unitState[unitIndex][10], percent);
                                    if (splitIndex != -1) {
                                        int offset = flipped == 0 ? 0 : drops[5 - unitState[unitIndex][10] / 20];
                                        splitIndex += 14;
                                        unitState[unitIndex][0] = flipped == 0 ? colorSpecs[splitIndex][0] : colorSpecs[splitIndex][0] + offset;
                                        spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                        unitState[unitIndex][5] = 0;
                                        unitState[unitIndex][6] = 0;
                                    } else {
                                        int anchorX = anchorPoints[9][0];
                                        adjustSpeed(unitIndex, anchorPoints[9][1] - (cellTop + (cellHeight >> 1) - 1), 2, 1);
                                    }
                                } else if (spriteGrid[1 + unitState[unitIndex][16]][unitIndex].elapsedFrames() >= hud2.frameCount(unitState[unitIndex][0])) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = classify(unitState[unitIndex][10], percent);
                                    int c1 = colorSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                    int c2 = colorSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                    int add = splitBudget(unitState[unitIndex][10], unitState[unitIndex][17], c1, c2);
                                    int cc1 = lowHalf(add);
                                    int cc2 = highHalf(add);
                                    int freeSlot = findFreeSlot();
                                    int frame = spriteGrid[1 + unitState[unitIndex][16]][unitIndex].currentFrame();
                                    int[] parts = new int[5];
                                    animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 1);
                                    int partX1 = parts[0];
                                    int partY1 = parts[1];
                                    int partW1 = parts[2];
                                    int partH1 = parts[3];
                                    int unitX = unitState[unitIndex][7];
                                    int unitY = unitState[unitIndex][8];
                                    int minColor = c1 <= c2 ? c1 : c2;
                                    int cMin = minColor == c1 ? cc1 : cc2;
                                    if (freeSlot < 15) {
                                        spawnUnit(freeSlot, 1, minColor, 1, 4, 0, unitX + partX1, unitY + partY1, unitState[unitIndex][16], cMin);
                                    }
                                    int sameSlot = unitIndex;
                                    animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 0);
                                    int partX2 = parts[0];
                                    int partY2 = parts[1];
                                    int partW2 = parts[2];
                                    int partH2 = parts[3];
                                    int maxColor = c1 > c2 ? c1 : c2;
                                    int cMax = maxColor == c1 ? cc1 : cc2;
                                    spawnUnit(sameSlot, 1, maxColor, 1, 4, 0, unitX + partX2, unitY + partY2, unitState[sameSlot][16], cMax);
                                }
                                unitState[unitIndex][5] = 0;
                                unitState[unitIndex][7] -= x - (cellLeft - 1);
                            } else if (tile == 74) {
                                int anchorX = anchorPoints[9][0];
                                int anchorY2 = anchorPoints[9][1];
                                adjustSpeed(unitIndex, anchorPoints[9][1] - (cellTop + (cellHeight >> 1) - 1), 2, 1);
                                unitState[unitIndex][5] = 0;
                                unitState[unitIndex][7] += cellLeft - x;
                            } else if (tile == 73) {
                                int anchorX = anchorPoints[3][0];
                                adjustSpeed(unitIndex, magnitude(anchorPoints[3][1] - (cellTop + 6)), 3, 1);
                                unitState[unitIndex][5] = 0;
                                unitState[unitIndex][7] += cellLeft - x;
                            }
                        } else if (quad == 3) {
                            configureBox(tileX, tileY, 61);
                            if (checkPoint(tileX, tileY, x, y)) {
                                adjustSpeed(unitIndex, x - (cellLeft - 1), 0, 1);
                            }
                        } else if (quad == 2 && checkPoint(tileX, tileY, x, y)) {
                            adjustSpeed(unitIndex, x - (cellLeft - 1), 0, 1);
                        }
                    } else if (quad != 1 && quad != 3) {
                        if (quad == 2) {
                            adjustSpeed(unitIndex, x - (cellLeft - 1), 0, 1);
                        }
                    } else {
                        unitState[unitIndex][5] = 0;
                        unitState[unitIndex][7] -= x - (cellLeft - 1);
                        int anchorX = anchorPoints[3][0];
                        int anchorY = anchorPoints[3][1];
                        adjustSpeed(unitIndex, magnitude(cellTop + (cellWidth >> 1) + 1 - anchorY), 3, 1);
                    }
                } else {
                    result = 100 + state;
                    if (quad == 1) {
                        if (tile == 63) {
                            if (unitState[unitIndex][10] > 40) {
                                unitState[unitIndex][5] = 0;
                                int shift = x - (cellLeft - (1 + cellWidth >> 1));
                                unitState[unitIndex][7] -= shift;
                            }
                        } else {
                            int anchorX = anchorPoints[9][0];
                            adjustSpeed(unitIndex, magnitude(anchorPoints[9][1] - (cellTop + (cellWidth >> 1) - 1)), 2, 1);
                            unitState[unitIndex][5] = 0;
                            unitState[unitIndex][7] -= x - (cellLeft - 1);
                        }
                    } else if (quad == 3) {
                        if (tile == 63) {
                            if (unitState[unitIndex][10] >= 40) {
                                configureBox(tileX, tileY, 63);
                                if (checkPoint(tileX, tileY, x, y)) {
                                    adjustSpeed(unitIndex, x - (cellLeft - 1), 0, 1);
                                    unitState[unitIndex][6] = 0;
                                }
                            }
                        } else if (checkPoint(tileX, tileY, x, y)) {
                            adjustSpeed(unitIndex, x - (cellLeft - 1), 0, 1);
                            if (tile != 69) {
                                unitState[unitIndex][6] = 0;
                            }
                        }
                    }
                }
            } else if (state == 6) {
                if (tile == 65) {
                    if (quad != 0 && quad != 2) {
                        if ((quad == 1 || quad == 3) && getTileClass(anchorPoints[5][0] + cameraX2 >> 4, anchorPoints[5][1] + cameraY2 >> 4) == 0) {
                            adjustSpeed(unitIndex, cellLeft + cellWidth + 2 - x, 1, 1);
                            unitState[unitIndex][6] = 0;
                            unitState[unitIndex][8] -= y - (cellTop - 1);
                        }
                    } else {
                        int anchorX = anchorPoints[9][0];
                        adjustSpeed(unitIndex, magnitude(anchorPoints[9][1] - (cellTop + (cellWidth >> 1) - 1)), 2, 1);
                        unitState[unitIndex][5] = 0;
                        int shift = x - (cellLeft + cellWidth);
                        unitState[unitIndex][7] -= shift;
                    }
                } else if (tile != 69 && tile != 75) {
                    if (tile != 64 && tile != 68) {
                        if (tile != 70 && tile != 71) {
                            if (tile == 72) {
                                configureBox(tileX, tileY, 61);
                                if (checkPoint(tileX, tileY, x, y) && (quad == 0 || quad == 3)) {
                                    int width = lookupStatTable(unitState[unitIndex][10], 0);
                                    int height = lookupStatTable(unitState[unitIndex][10], 1);
                                    repaintRegion(unitState[unitIndex][7] - cameraX2, unitState[unitIndex][8] - cameraY2 - (height + 2), width, height);
                                    int anchorX = anchorPoints[3][0];
                                    int anchorY = anchorPoints[3][1];
                                    int down = magnitude(anchorY - (cellTop + 6));
                                    if (anchorY <= cellTop + 6) {
                                        adjustSpeed(unitIndex, down, 3, 1);
                                        unitState[unitIndex][5] = 0;
                                        int shift = x - (cellLeft + cellWidth);
                                        unitState[unitIndex][7] -= shift;
                                    }
                                }
                            } else if (tile == 63) {
                                if (completePage(tileX, tileY - 1) == 3) {
                                    result = 100 + state;
                                }
                                if (quad == 0) {
                                    if (unitState[unitIndex][10] > 40) {
                                        unitState[unitIndex][5] = 0;
                                        int shift = cellLeft + cellWidth + (cellWidth >> 1) + 1 - x;
                                        unitState[unitIndex][7] += shift;
                                    }
                                } else if (quad == 3 && tile == 63 && unitState[unitIndex][10] >= 40) {
                                    configureBox(tileX, tileY, 63);
                                    if (checkPoint(tileX, tileY, x, y)) {
                                        adjustSpeed(unitIndex, cellLeft + cellWidth - x, 1, 1);
                                        unitState[unitIndex][6] = 0;
                                        unitState[unitIndex][8] -= y - cellTop;
                                    }
                                }
                            } else if (tile == 62) {
                                if (getTileClass(tileX, tileY + 1) == 3) {
                                    result = 100 + state;
                                }
                            } else if (tile == 61) {
                                int mode = slideMode(state);
                                if (mode == 0) {
                                    if (unitState[unitIndex][0] != computeStatRow(unitIndex, 55)) {
                                        unitState[unitIndex][0] = computeStatRow(unitIndex, 55);
                                        spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                    }
                                } else if (mode != 0 && unitState[unitIndex][0] != computeStatRow(unitIndex, mode == 3 ? 65 : 60)) {
                                    int row = mode == 3 ? 65 : 60;
                                    unitState[unitIndex][0] = computeStatRow(unitIndex, row);
                                    spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                }
                                if (unitState[unitIndex][12] == 1) {
                                    unitState[unitIndex][5] = stepX;
                                } else {
                                    unitState[unitIndex][5] = 0;
                                }
                                int shift = x - (cellLeft + cellWidth);
                                unitState[unitIndex][7] -= shift;
                            }
                        } else if (quad != 0 && quad != 2) {
                            if (quad == 3) {
                                configureBox(tileX, tileY, 61);
                                if (checkPoint(tileX, tileY, x, y)) {
                                    adjustSpeed(unitIndex, cellWidth - (x - ((tileX << 4) - cameraX2)), 1, 1);
                                }
                            } else if (quad == 2) {
                                configureBox(tileX, tileY, 61);
                                if (checkPoint(tileX, tileY, x, y)) {
                                    adjustSpeed(unitIndex, cellWidth - (x - ((tileX << 4) - cameraX2)), 1, 1);
                                }
                            }
                        } else {
                            int anchorY = anchorPoints[3][1];
                            int percent = ((tile == 71 ? cellHeight + cellTop + 1 : cellTop + 1) - anchorY) * 100 / (lookupStatTable(unitState[unitIndex][10], 1) << 1);
                            if (tile == 71) {
                                configureBox(tileX, tileY, 63);
                            } else {
                                configureBox(tileX, tileY, 62);
                            }
                            if (checkPoint(tileX, tileY, x, y)) {
                                if (unitState[unitIndex][0] != 155 && unitState[unitIndex][0] != 154 && unitState[unitIndex][0] != 153 && unitState[unitIndex][0] != 152
                                        && unitState[unitIndex][0] != 142 && unitState[unitIndex][0] != 145 && unitState[unitIndex][0] != 147 && unitState[unitIndex][0] != 146
                                        && unitState[unitIndex][0] != 143 && unitState[unitIndex][0] != 144 && unitState[unitIndex][0] != 148 && unitState[unitIndex][0] != 149
                                        && unitState[unitIndex][0] != 150 && unitState[unitIndex][0] != 151) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = classify(unitState[unitIndex][10], percent);
                                    if (splitIndex != -1) {
                                        int offset = flipped == 0 ? 0 : drops[5 - unitState[unitIndex][10] / 20];
                                        unitState[unitIndex][0] = flipped == 0 ? colorSpecs[splitIndex][0] : colorSpecs[splitIndex][0] + offset;
                                        spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                        unitState[unitIndex][5] = 0;
                                        unitState[unitIndex][6] = 0;
                                    } else {
                                        int anchorX = anchorPoints[9][0];
                                        int anchorY2 = anchorPoints[9][1];
                                        adjustSpeed(unitIndex, anchorPoints[9][1] - (cellTop + (cellHeight >> 1) - 1), 2, 1);
                                    }
                                } else if (spriteGrid[1 + unitState[unitIndex][16]][unitIndex].elapsedFrames() >= hud2.frameCount(unitState[unitIndex][0])) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = classify(unitState[unitIndex][10], percent);
                                    int c1 = colorSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                    int c2 = colorSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                    int add = splitBudget(unitState[unitIndex][10], unitState[unitIndex][17], c1, c2);
                                    int cc1 = lowHalf(add);
                                    int cc2 = highHalf(add);
                                    int freeSlot = findFreeSlot();
                                    int frame = spriteGrid[1 + unitState[unitIndex][16]][unitIndex].currentFrame();
                                    int[] parts = new int[5];
                                    animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 1);
                                    int partX1 = parts[0];
                                    int partY1 = parts[1];
                                    int partW1 = parts[2];
                                    int partH1 = parts[3];
                                    int unitX = unitState[unitIndex][7];
                                    int unitY = unitState[unitIndex][8];
                                    int minColor = c1 <= c2 ? c1 : c2;
                                    int cMin = minColor == c1 ? cc1 : cc2;
                                    if (freeSlot < 15) {
                                        spawnUnit(freeSlot, 1, minColor, 0, -4, 0, unitX + partX1, unitY + partY1, unitState[unitIndex][16], cMin);
                                    }
                                    int sameSlot = unitIndex;
                                    animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 0);
                                    int partX2 = parts[0];
                                    int partY2 = parts[1];
                                    int partW2 = parts[2];
                                    int partH2 = parts[3];
                                    int maxColor = c1 > c2 ? c1 : c2;
                                    int cMax = maxColor == c1 ? cc1 : cc2;
                                    spawnUnit(sameSlot, 1, maxColor, 0, -4, 0, unitX + partX2, unitY + partY2, unitState[sameSlot][16], cMax);
                                }
                                unitState[unitIndex][5] = 0;
                                int shift = x - (cellLeft + cellWidth);
                                unitState[unitIndex][7] -= shift;
                            } else if (tile == 71) {
                                int anchorX = anchorPoints[9][0];
                                int anchorY2 = anchorPoints[9][1];
                                adjustSpeed(unitIndex, anchorPoints[9][1] - (cellTop + (cellHeight >> 1) - 1), 2, 1);
                                unitState[unitIndex][5] = 0;
                                int shift = cellLeft + cellWidth - x;
                                unitState[unitIndex][7] += shift;
                            } else if (tile == 70) {
                                int anchorX = anchorPoints[3][0];
                                adjustSpeed(unitIndex, magnitude(anchorPoints[3][1] - (cellTop + 7)), 3, 1);
                                unitState[unitIndex][5] = 0;
                                int shift = cellLeft + cellWidth - x;
                                unitState[unitIndex][7] += shift;
                            }
                        }
                    } else if (quad != 0 && quad != 3) {
                        if ((quad == 2 || quad == 1) && getTileClass(anchorPoints[5][0] + cameraX2 >> 4, anchorPoints[5][1] + cameraY2 >> 4) == 0) {
                            adjustSpeed(unitIndex, cellLeft + cellWidth + 2 - x, 1, 1);
                            unitState[unitIndex][6] = 0;
                            int shift = y - (cellTop + cellHeight);
                            unitState[unitIndex][8] -= shift;
                        }
                    } else {
                        if (getTileClass(tileX, tileY + 1) == 3) {
                            result = 100 + state;
                        }
                        int anchorX = anchorPoints[3][0];
                        int anchorY = anchorPoints[3][1];
                        adjustSpeed(unitIndex, magnitude(cellTop + (cellWidth >> 1) + 1 - anchorY), 3, 1);
                        unitState[unitIndex][5] = 0;
                        int shift = x - (cellLeft + cellWidth);
                        unitState[unitIndex][7] -= shift;
                    }
                } else if (quad == 0 || quad == 2) {
                    int belowClass = getTileClass(anchorPoints[0][0] + cameraX2 >> 4, anchorPoints[0][1] + cameraY2 >> 4);
                    if (completePage(anchorPoints[6][0] + cameraX2 >> 4, anchorPoints[9][1] + cameraY2 >> 4) == 75) {
                        configureBox(tileX, tileY, 63);
                    } else {
                        configureBox(tileX, tileY, 61);
                        tileY++;
                    }
                    if (belowClass == 0 && checkPoint(tileX, tileY, anchorPoints[6][0], anchorPoints[9][1])) {
                        int anchorX = anchorPoints[9][0];
                        adjustSpeed(unitIndex, magnitude(anchorPoints[9][1] - (cellTop + (cellWidth >> 1) - 1)), 2, 1);
                        unitState[unitIndex][5] = 0;
                        int shift = x - (cellLeft + cellWidth);
                        unitState[unitIndex][7] -= shift;
                    }
                }
            } else if (state == 3) {
                if (tile != 64 && tile != 66 && tile != 70 && tile != 73) {
                    if (tile == 68) {
                        configureBox(tileX, tileY, 62);
                        if (checkPoint(tileX, tileY, x, y)) {
                            if (unitState[unitIndex][0] != computeStatRow(unitIndex, 85)) {
                                unitState[unitIndex][0] = computeStatRow(unitIndex, 85);
                                spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                            }
                            if (unitState[unitIndex][12] == 1) {
                                unitState[unitIndex][6] = jumpSpeed;
                            } else {
                                unitState[unitIndex][6] = 0;
                            }
                            int shift = y - (cellTop + bestWave + 1);
                            unitState[unitIndex][8] -= shift;
                        }
                    } else if (tile == 72) {
                        configureBox(tileX, tileY, 62);
                        if (checkPoint(tileX, tileY, x, y) && (quad == 2 || quad == 0 || quad == 1)) {
                            int anchorX = anchorPoints[0][0];
                            int center = cellLeft + (cellWidth >> 1);
                            int width = lookupStatTable(unitState[unitIndex][10], 0);
                            int percent = magnitude(center - anchorX) * 100 / (width << 1);
                            if (unitState[unitIndex][0] != 169 && unitState[unitIndex][0] != 168 && unitState[unitIndex][0] != 167 && unitState[unitIndex][0] != 166
                                    && unitState[unitIndex][0] != 156 && unitState[unitIndex][0] != 159 && unitState[unitIndex][0] != 161 && unitState[unitIndex][0] != 160
                                    && unitState[unitIndex][0] != 157 && unitState[unitIndex][0] != 158 && unitState[unitIndex][0] != 164 && unitState[unitIndex][0] != 163
                                    && unitState[unitIndex][0] != 162 && unitState[unitIndex][0] != 165) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = classify(unitState[unitIndex][10], percent);
                                if (splitIndex != -1) {
                                    int range = unitState[unitIndex][10];
                                    if (range > 60) {
                                        range = 60;
                                    }
                                    int offset = flipped == 0 ? 0 : drops[5 - range / 20];
                                    splitIndex += 7;
                                    unitState[unitIndex][0] = flipped == 0 ? colorSpecs[splitIndex][0] : colorSpecs[splitIndex][0] + offset;
                                    spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                    unitState[unitIndex][5] = 0;
                                    unitState[unitIndex][6] = 0;
                                    int shift = y - (cellTop + bestWave + 1);
                                    unitState[unitIndex][8] -= shift;
                                } else if (splitIndex == -1) {
                                    if (anchorPoints[3][0] > cellLeft + (cellWidth >> 1)) {
                                        setStatus("Move right side");
                                        applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, 8);
                                    } else {
                                        setStatus("Move Left side");
                                        applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, 10);
                                    }
                                }
                            } else if (spriteGrid[1 + unitState[unitIndex][16]][unitIndex].elapsedFrames() >= hud2.frameCount(unitState[unitIndex][0])) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = classify(unitState[unitIndex][10], percent);
                                int c1 = colorSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                int c2 = colorSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                int add = splitBudget(unitState[unitIndex][10], unitState[unitIndex][17], c1, c2);
                                int cc1 = lowHalf(add);
                                int cc2 = highHalf(add);
                                int freeSlot = findFreeSlot();
                                int frame = spriteGrid[1 + unitState[unitIndex][16]][unitIndex].currentFrame();
                                int[] parts = new int[5];
                                animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 1);
                                int partX1 = parts[0];
                                int partY1 = parts[1];
                                int partW1 = parts[2];
                                int partH1 = parts[3];
                                int unitX = unitState[unitIndex][7];
                                int unitY = unitState[unitIndex][8];
                                int minColor = c1 <= c2 ? c1 : c2;
                                int cMin = minColor == c1 ? cc1 : cc2;
                                if (freeSlot < 15) {
                                    spawnUnit(freeSlot, 1, minColor, 2, 0, 4, unitX + partX1, unitY + partY1, unitState[unitIndex][16], cMin);
                                }
                                int sameSlot = unitIndex;
                                animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 0);
                                int partX2 = parts[0];
                                int partY2 = parts[1];
                                int partW2 = parts[2];
                                int partH2 = parts[3];
                                int maxColor = c1 > c2 ? c1 : c2;
                                int cMax = maxColor == c1 ? cc1 : cc2;
                                spawnUnit(sameSlot, 1, maxColor, 2, 0, -4, unitX + partX2, unitY + partY2, unitState[sameSlot][16], cMax);
                                unitState[unitIndex][6] = 0;
                                int shift = y - (cellTop + bestWave + 1);
                                unitState[unitIndex][8] -= shift;
                            } else {
                                unitState[unitIndex][6] = 0;
                                int shift = y - (cellTop + bestWave + 1);
                                unitState[unitIndex][8] -= shift;
                            }
                        }
                    } else if (tile == 61) {
                        unitState[unitIndex][6] = 0;
                        int shift = cellTop + bestWave + 1 - y;
                        unitState[unitIndex][8] += shift + ((cellHeight >> 1) - 2);
                    } else if (tile != 63 && tile != 67 && tile != 65 && tile != 74 && tile != 71) {
                        if (tile == 62) {
                            if (unitState[unitIndex][0] != computeStatRow(unitIndex, 85)) {
                                unitState[unitIndex][0] = computeStatRow(unitIndex, 85);
                                spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                            }
                            if (unitState[unitIndex][12] == 1) {
                                unitState[unitIndex][6] = jumpSpeed;
                            } else {
                                unitState[unitIndex][6] = 0;
                            }
                            int shift = y - (cellTop + bestWave + 1);
                            unitState[unitIndex][8] -= shift;
                        }
                    } else if (quad == 2) {
                        unitState[unitIndex][6] = 0;
                        int shift = cellTop + cellHeight + (cellHeight >> 1) + 1 - y;
                        unitState[unitIndex][8] += shift;
                    }
                } else {
                    applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                }
            } else if (state == 7) {
                if (getTileClass(tileX, tileY - 1) == 3) {
                    result = 100 + state;
                }
                if ((quad == 3 || quad == 1) && (tile == 65 || tile == 67 || tile == 75 || tile == 71 || tile == 69)) {
                    int tileProp = completePage(anchorPoints[8][0] + cameraX2 >> 4, anchorPoints[8][1] + cameraY2 >> 4);
                    if (tileProp != 65 && tileProp != 67 && tileProp != 75 && tileProp != 71 && tileProp != 69) {
                        applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                    }
                }
            } else if (state == 9) {
                if (tile != 65 && tile != 67 && tile != 74 && tile != 71) {
                    if (tile == 69) {
                        configureBox(tileX, tileY, 63);
                        if (checkPoint(tileX, tileY, x, y)) {
                            if (unitState[unitIndex][0] != computeStatRow(unitIndex, 90)) {
                                unitState[unitIndex][0] = computeStatRow(unitIndex, 90);
                                spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                            }
                            if (tileTop(tileX, tileY - 1) >= thresholdsA[1]) {
                                unitState[unitIndex][12] = 1;
                            }
                            if (unitState[unitIndex][12] == 1) {
                                unitState[unitIndex][6] = -jumpSpeed;
                            } else {
                                unitState[unitIndex][6] = 0;
                            }
                            int shift = y - (cellTop + bestWave - 1);
                            unitState[unitIndex][8] -= shift;
                        } else if (tileTop(tileX, tileY - 1) >= thresholdsA[1]) {
                            unitState[unitIndex][12] = 1;
                        }
                    } else if (tile == 61) {
                        unitState[unitIndex][6] = 0;
                        int shift = y - (cellTop - (cellHeight + 1));
                        unitState[unitIndex][8] -= shift;
                    } else if (tile == 75) {
                        configureBox(tileX, tileY, 63);
                        if (checkPoint(tileX, tileY, x, y) && (quad == 3 || quad == 0 || quad == 1)) {
                            int anchorX = anchorPoints[0][0];
                            int center = cellLeft + (cellWidth >> 1);
                            int width = lookupStatTable(unitState[unitIndex][10], 0);
                            int percent = magnitude(center - anchorX) * 100 / (width << 1);
                            if (unitState[unitIndex][0] != 197 && unitState[unitIndex][0] != 196 && unitState[unitIndex][0] != 195 && unitState[unitIndex][0] != 194
                                    && unitState[unitIndex][0] != 184 && unitState[unitIndex][0] != 187 && unitState[unitIndex][0] != 186 && unitState[unitIndex][0] != 188
                                    && unitState[unitIndex][0] != 185 && unitState[unitIndex][0] != 189 && unitState[unitIndex][0] != 192 && unitState[unitIndex][0] != 191
                                    && unitState[unitIndex][0] != 190 && unitState[unitIndex][0] != 193) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = classify(unitState[unitIndex][10], percent);
                                if (splitIndex != -1) {
                                    int range = unitState[unitIndex][10];
                                    if (range > 60) {
                                        range = 60;
                                    }
                                    int offset = flipped == 0 ? 0 : drops[5 - range / 20];
                                    splitIndex += 21;
                                    unitState[unitIndex][0] = flipped == 0 ? colorSpecs[splitIndex][0] : colorSpecs[splitIndex][0] + offset;
                                    spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                    unitState[unitIndex][5] = 0;
                                    unitState[unitIndex][6] = 0;
                                    int shift = y - (cellTop + bestWave - 1);
                                    unitState[unitIndex][8] -= shift;
                                } else if (splitIndex == -1) {
                                    setStatus(new StringBuffer(String.valueOf(cellLeft)).append(" :: Rolling :: ").append(anchorPoints[9][0]).toString());
                                    if (anchorPoints[9][0] > cellLeft + (cellWidth >> 1)) {
                                        setStatus("Move right side");
                                        applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, 8);
                                    } else {
                                        setStatus("Move Left side");
                                        applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, 10);
                                    }
                                }
                            } else if (spriteGrid[1 + unitState[unitIndex][16]][unitIndex].elapsedFrames() >= hud2.frameCount(unitState[unitIndex][0])) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = classify(unitState[unitIndex][10], percent);
                                setStatus(new StringBuffer(" here index ::").append(splitIndex).toString());
                                int c1 = colorSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                int c2 = colorSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                int add = splitBudget(unitState[unitIndex][10], unitState[unitIndex][17], c1, c2);
                                int cc1 = lowHalf(add);
                                int cc2 = highHalf(add);
                                int freeSlot = findFreeSlot();
                                int frame = spriteGrid[1 + unitState[unitIndex][16]][unitIndex].currentFrame();
                                int[] parts = new int[5];
                                animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 1);
                                int partX1 = parts[0];
                                int partY1 = parts[1];
                                int partW1 = parts[2];
                                int partH1 = parts[3];
                                int unitX = unitState[unitIndex][7];
                                int unitY = unitState[unitIndex][8];
                                int minColor = c1 <= c2 ? c1 : c2;
                                int cMin = minColor == c1 ? cc1 : cc2;
                                if (freeSlot < 15) {
                                    spawnUnit(freeSlot, 1, minColor, 3, 0, -4, unitX + partX1, unitY + partY1, unitState[unitIndex][16], cMin);
                                }
                                int sameSlot = unitIndex;
                                animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 0);
                                int partX2 = parts[0];
                                int partY2 = parts[1];
                                int partW2 = parts[2];
                                int partH2 = parts[3];
                                int maxColor = c1 > c2 ? c1 : c2;
                                int cMax = maxColor == c1 ? cc1 : cc2;
                                spawnUnit(sameSlot, 1, maxColor, 3, 0, -4, unitX + partX2, unitY + partY2, unitState[sameSlot][16], cMax);
                                unitState[unitIndex][6] = 0;
                                int shift = y - (cellTop + bestWave - 1);
                                unitState[unitIndex][8] -= shift;
                            } else {
                                unitState[unitIndex][6] = 0;
                                int shift = y - (cellTop + bestWave - 1);
                                unitState[unitIndex][8] -= shift;
                            }
                        }
                    } else if (tile == 63) {
                        configureBox(tileX, tileY, 63);
                        if (checkPoint(tileX, tileY, x, y)) {
                            if (unitState[unitIndex][0] != computeStatRow(unitIndex, 90)) {
                                unitState[unitIndex][0] = computeStatRow(unitIndex, 90);
                                spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                            }
                            if (tileTop(tileX, tileY - 1) >= thresholdsA[1]) {
                                unitState[unitIndex][12] = 1;
                            }
                            if (unitState[unitIndex][12] == 1) {
                                unitState[unitIndex][6] = -jumpSpeed;
                            } else {
                                unitState[unitIndex][6] = 0;
                            }
                            int shift = y - (cellTop + (cellHeight >> 1) - 1);
                            unitState[unitIndex][8] -= shift;
                        } else if (tileTop(tileX, tileY - 1) >= thresholdsA[1]) {
                            unitState[unitIndex][12] = 1;
                        }
                    } else if ((tile == 66 || tile == 62 || tile == 64) && quad == 3) {
                        if (unitState[unitIndex][0] != computeStatRow(unitIndex, 90)) {
                            unitState[unitIndex][0] = computeStatRow(unitIndex, 90);
                            spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                        }
                        unitState[unitIndex][6] = 0;
                        int shift = y - (cellTop - (cellHeight + 1));
                        unitState[unitIndex][8] -= shift;
                    }
                } else {
                    applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                    if (tileTop(tileX, tileY - 1) >= thresholdsA[1]) {
                        configureBox(tileX, tileY, 63);
                        if (checkPoint(tileX, tileY, x, y)) {
                            unitState[unitIndex][6] = -jumpSpeed;
                            int shift = y - (cellTop + (cellHeight >> 1) - 1);
                            unitState[unitIndex][8] -= shift;
                        }
                        unitState[unitIndex][12] = 1;
                    }
                }
            } else if (state != 4 && state != 2) {
                if (state == 1) {
                    if (tile != 62 && tile != 68) {
                        if (tile == 66 || tile == 72 || tile == 73 || tile == 68) {
                            if (quad != 2 && quad != 0) {
                                if (quad == 1 || quad == 3) {
                                    int anchorX = anchorPoints[3][0];
                                    int anchorY = anchorPoints[3][1];
                                    int down = magnitude(anchorY - (cellTop + 6));
                                    if (anchorY <= cellTop + 6) {
                                        adjustSpeed(unitIndex, down, 3, 1);
                                        unitState[unitIndex][5] = 0;
                                        unitState[unitIndex][7] -= x - (cellLeft - 1);
                                    }
                                }
                            } else {
                                int tileProp = completePage(anchorPoints[2][0] + cameraX2 >> 4, anchorPoints[2][1] + cameraY2 >> 4);
                                if (tileProp != 66 && tileProp != 72 && tileProp != 73 && tileProp != 68) {
                                    applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                                }
                            }
                        }
                    } else {
                        result = ratioOf(tileX, tileY + 1, state);
                    }
                } else if (state == 5) {
                    if (tile == 62) {
                        result = ratioOf(tileX, tileY + 1, state);
                    } else if (tile == 64 || tile == 72 || tile == 70 || tile == 68) {
                        if (quad != 2 && quad != 1) {
                            if (quad == 0 || quad == 3) {
                                int width = lookupStatTable(unitState[unitIndex][10], 0);
                                int height = lookupStatTable(unitState[unitIndex][10], 1);
                                repaintRegion(unitState[unitIndex][7] - cameraX2, unitState[unitIndex][8] - cameraY2 - (height + 2), width, height);
                                int anchorX = anchorPoints[3][0];
                                int anchorY = anchorPoints[3][1];
                                int down = magnitude(anchorY - (cellTop + 6));
                                if (anchorY <= cellTop + 6) {
                                    adjustSpeed(unitIndex, down, 3, 1);
                                    unitState[unitIndex][5] = 0;
                                    int shift = x - (cellLeft + cellWidth);
                                    unitState[unitIndex][7] -= shift;
                                }
                                result = ratioOf(tileX, tileY + 1, state);
                            }
                        } else {
                            int anchorTileX = anchorPoints[4][0] + cameraX2 >> 4;
                            int anchorTileY = anchorPoints[4][1] + cameraY2 >> 4;
                            getTileClass(anchorTileX, anchorTileY);
                            int tileProp = completePage(anchorTileX, anchorTileY);
                            if (tileProp != 64 && tileProp != 72 && tileProp != 70 && tileProp != 68) {
                                applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                            }
                        }
                    }
                } else if (state != 8 && state != 10) {
                    if (state == 11) {
                        if (getTileClass(tileX, tileY - 1) == 3) {
                            result = 100 + state;
                        }
                        if (tile == 65 || tile == 67 || tile == 75 || tile == 74 || tile == 69) {
                            int tileProp = completePage(anchorPoints[10][0] + cameraX2 >> 4, anchorPoints[10][1] + cameraY2 >> 4);
                            if (tileProp != 65 && tileProp != 67 && tileProp != 75 && tileProp != 74 && tileProp != 69 && (quad == 3 || quad == 0)) {
                                applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                            }
                        }
                    }
                } else {
                    if (getTileClass(tileX, tileY - 1) == 3) {
                        result = 100 + state;
                    }
                    int leftEdge = anchorPoints[6][0];
                    int rightEdge = anchorPoints[9][0];
                    if (state == 10) {
                        leftEdge = anchorPoints[9][0];
                        rightEdge = anchorPoints[0][0];
                    }
                    if (tile == 75) {
                        configureBox(tileX, tileY, 63);
                        if (leftEdge < cellLeft && rightEdge >= cellLeft + cellWidth) {
                            if (checkPoint(tileX, tileY, x, y) && quad == 3) {
                                int anchorX = anchorPoints[0][0];
                                int center = cellLeft + (cellWidth >> 1);
                                int width = lookupStatTable(unitState[unitIndex][10], 0);
                                int percent = magnitude(center - anchorX) * 100 / (width << 1);
                                if (unitState[unitIndex][0] != 197 && unitState[unitIndex][0] != 196 && unitState[unitIndex][0] != 195 && unitState[unitIndex][0] != 194
                                        && unitState[unitIndex][0] != 184 && unitState[unitIndex][0] != 187 && unitState[unitIndex][0] != 186 && unitState[unitIndex][0] != 188
                                        && unitState[unitIndex][0] != 185 && unitState[unitIndex][0] != 189 && unitState[unitIndex][0] != 192 && unitState[unitIndex][0] != 191
                                        && unitState[unitIndex][0] != 190 && unitState[unitIndex][0] != 193) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = classify(unitState[unitIndex][10], percent);
                                    setStatus(new StringBuffer(" index ::").append(splitIndex).toString());
                                    if (splitIndex != -1) {
                                        int offset = flipped == 0 ? 0 : drops[5 - unitState[unitIndex][10] / 20];
                                        splitIndex += 21;
                                        unitState[unitIndex][0] = flipped == 0 ? colorSpecs[splitIndex][0] : colorSpecs[splitIndex][0] + offset;
                                        spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                        unitState[unitIndex][5] = 0;
                                        unitState[unitIndex][6] = 0;
                                    }
                                } else if (spriteGrid[1 + unitState[unitIndex][16]][unitIndex].elapsedFrames() >= hud2.frameCount(unitState[unitIndex][0])) {
                                    int flipped = 0;
                                    if (percent < 50) {
                                        flipped = 1;
                                        percent = 100 - percent;
                                    }
                                    int splitIndex = classify(unitState[unitIndex][10], percent);
                                    int c1 = colorSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                    int c2 = colorSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                    int add = splitBudget(unitState[unitIndex][10], unitState[unitIndex][17], c1, c2);
                                    int cc1 = lowHalf(add);
                                    int cc2 = highHalf(add);
                                    int freeSlot = findFreeSlot();
                                    int frame = spriteGrid[1 + unitState[unitIndex][16]][unitIndex].currentFrame();
                                    int[] parts = new int[5];
                                    animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 1);
                                    int partX1 = parts[0];
                                    int partY1 = parts[1];
                                    int partW1 = parts[2];
                                    int partH1 = parts[3];
                                    int unitX = unitState[unitIndex][7];
                                    int unitY = unitState[unitIndex][8];
                                    int minColor = c1 <= c2 ? c1 : c2;
                                    int cMin = minColor == c1 ? cc1 : cc2;
                                    if (freeSlot < 15) {
                                        spawnUnit(freeSlot, 1, minColor, 2, 0, -4, unitX + partX1, unitY + partY1, unitState[unitIndex][16], cMin);
                                    }
                                    int sameSlot = unitIndex;
                                    animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 0);
                                    int partX2 = parts[0];
                                    int partY2 = parts[1];
                                    int partW2 = parts[2];
                                    int partH2 = parts[3];
                                    int maxColor = c1 > c2 ? c1 : c2;
                                    int cMax = maxColor == c1 ? cc1 : cc2;
                                    spawnUnit(sameSlot, 1, maxColor, 2, 0, -4, unitX + partX2, unitY + partY2, unitState[sameSlot][16], cMax);
                                }
                                unitState[unitIndex][6] = 0;
                                int shift = y - (cellTop + bestWave - 1);
                                unitState[unitIndex][8] -= shift;
                            }
                        } else if (completePage(anchorPoints[9][0] + cameraX2 >> 4, anchorPoints[9][1] + cameraY2 >> 4) != 75 && (quad == 3 || quad == 0 || quad == 1)) {
                            applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                        }
                    } else if (tile == 69) {
                        if (completePage(anchorPoints[9][0] + cameraX2 >> 4, anchorPoints[9][1] + cameraY2 >> 4) != 69 && (quad == 3 || quad == 0 || quad == 1)) {
                            applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                        }
                    } else if (tile == 61 && leftEdge < cellLeft && rightEdge >= cellLeft + cellWidth) {
                        unitState[unitIndex][6] = 0;
                        int shift = y - (cellTop - (cellHeight + 1));
                        unitState[unitIndex][8] -= shift;
                    } else if (tile != 65 && tile != 67 && tile != 74 && tile != 71) {
                        if (tile == 63 && tileTop(tileX, tileY - 1) >= thresholdsA[1]) {
                            unitState[unitIndex][12] = 1;
                        }
                    } else {
                        int tileProp = completePage(anchorPoints[9][0] + cameraX2 >> 4, anchorPoints[9][1] + cameraY2 >> 4);
                        if (tileProp != 65 && tileProp != 67 && tileProp != 74 && tileProp != 71 && (quad == 3 || quad == 0 || quad == 1)) {
                            applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                        }
                    }
                }
            } else {
                int leftEdge = anchorPoints[6][0];
                int rightEdge = anchorPoints[3][0];
                if (state == 2) {
                    leftEdge = anchorPoints[3][0];
                    rightEdge = anchorPoints[0][0];
                }
                if (tile == 72) {
                    configureBox(tileX, tileY, 62);
                    if (leftEdge < cellLeft && rightEdge >= cellLeft + cellWidth) {
                        if (checkPoint(tileX, tileY, x, y) && quad == 2) {
                            int anchorX = anchorPoints[0][0];
                            int center = cellLeft + (cellWidth >> 1);
                            int width = lookupStatTable(unitState[unitIndex][10], 0);
                            int percent = magnitude(center - anchorX) * 100 / (width << 1);
                            if (unitState[unitIndex][0] != 169 && unitState[unitIndex][0] != 168 && unitState[unitIndex][0] != 167 && unitState[unitIndex][0] != 166
                                    && unitState[unitIndex][0] != 156 && unitState[unitIndex][0] != 159 && unitState[unitIndex][0] != 161 && unitState[unitIndex][0] != 160
                                    && unitState[unitIndex][0] != 157 && unitState[unitIndex][0] != 158 && unitState[unitIndex][0] != 164 && unitState[unitIndex][0] != 163
                                    && unitState[unitIndex][0] != 162 && unitState[unitIndex][0] != 165) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = classify(unitState[unitIndex][10], percent);
                                if (splitIndex != -1) {
                                    int offset = flipped == 0 ? 0 : drops[5 - unitState[unitIndex][10] / 20];
                                    splitIndex += 7;
                                    unitState[unitIndex][0] = flipped == 0 ? colorSpecs[splitIndex][0] : colorSpecs[splitIndex][0] + offset;
                                    spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                                    unitState[unitIndex][5] = 0;
                                    unitState[unitIndex][6] = 0;
                                }
                            } else if (spriteGrid[1 + unitState[unitIndex][16]][unitIndex].elapsedFrames() >= hud2.frameCount(unitState[unitIndex][0])) {
                                int flipped = 0;
                                if (percent < 50) {
                                    flipped = 1;
                                    percent = 100 - percent;
                                }
                                int splitIndex = classify(unitState[unitIndex][10], percent);
                                int c1 = colorSpecs[splitIndex][flipped == 0 ? 2 : 1];
                                int c2 = colorSpecs[splitIndex][flipped == 0 ? 1 : 2];
                                int add = splitBudget(unitState[unitIndex][10], unitState[unitIndex][17], c1, c2);
                                int cc1 = lowHalf(add);
                                int cc2 = highHalf(add);
                                int freeSlot = findFreeSlot();
                                int frame = spriteGrid[1 + unitState[unitIndex][16]][unitIndex].currentFrame();
                                int[] parts = new int[5];
                                animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 1);
                                int partX1 = parts[0];
                                int partY1 = parts[1];
                                int partW1 = parts[2];
                                int partH1 = parts[3];
                                int unitX = unitState[unitIndex][7];
                                int unitY = unitState[unitIndex][8];
                                int minColor = c1 <= c2 ? c1 : c2;
                                int cMin = minColor == c1 ? cc1 : cc2;
                                if (freeSlot < 15) {
                                    spawnUnit(freeSlot, 1, minColor, 2, 0, 4, unitX + partX1, unitY + partY1, unitState[unitIndex][16], cMin);
                                }
                                int sameSlot = unitIndex;
                                animations[1 + unitState[unitIndex][16]].collectParts(frame, 0, parts, 0);
                                int partX2 = parts[0];
                                int partY2 = parts[1];
                                int partW2 = parts[2];
                                int partH2 = parts[3];
                                int maxColor = c1 > c2 ? c1 : c2;
                                int cMax = maxColor == c1 ? cc1 : cc2;
                                spawnUnit(sameSlot, 1, maxColor, 2, 0, -4, unitX + partX2, unitY + partY2, unitState[sameSlot][16], cMax);
                            }
                            unitState[unitIndex][6] = 0;
                            int shift = y - (cellTop + bestWave + 1);
                            unitState[unitIndex][8] -= shift;
                        }
                    } else if (completePage(anchorPoints[3][0] + cameraX2 >> 4, anchorPoints[3][1] + cameraY2 >> 4) != 72 && (quad == 2 || quad == 0 || quad == 1)) {
                        applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                    }
                } else if (tile == 68) {
                    if (leftEdge < cellLeft && rightEdge >= cellLeft + cellWidth) {
                        configureBox(tileX, tileY, 62);
                        if (checkPoint(tileX, tileY, x, y)) {
                            if (unitState[unitIndex][0] != computeStatRow(unitIndex, 85)) {
                                unitState[unitIndex][0] = computeStatRow(unitIndex, 85);
                                spriteGrid[1 + unitState[unitIndex][16]][unitIndex].setAnimation(unitState[unitIndex][0]);
                            }
                            unitState[unitIndex][6] = 0;
                            int shift = y - (cellTop + bestWave + 1);
                            unitState[unitIndex][8] -= shift;
                        }
                    } else if (completePage(anchorPoints[3][0] + cameraX2 >> 4, anchorPoints[3][1] + cameraY2 >> 4) != 68) {
                        applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                    }
                } else if (tile == 61 && leftEdge < cellLeft && rightEdge >= cellLeft + cellWidth) {
                    if (quad == 2) {
                        unitState[unitIndex][6] = 0;
                        int shift = cellTop + bestWave + 1 - y;
                        unitState[unitIndex][8] += shift + (cellHeight >> 1);
                    } else if (quad == 3) {
                        unitState[unitIndex][6] = 0;
                        int shift = y - (cellTop - (cellHeight + 1));
                        unitState[unitIndex][8] -= shift;
                    }
                } else if (tile == 64 || tile == 66 || tile == 70 || tile == 73) {
                    int tileProp = completePage(anchorPoints[3][0] + cameraX2 >> 4, anchorPoints[3][1] + cameraY2 >> 4);
                    if (tileProp != 64 && tileProp != 66 && tileProp != 70 && tileProp != 73) {
                        applyKeyMove(tileX, tileY, x, unitIndex, tile, cellLeft, cellTop, state);
                    }
                }
            }
        }
        return result;
    }

    public Sprite2[][] spriteGrid;
    public FrameSet[] animations;
    public GameState hud2;
    public static int bestWave;
    public static int[][] anchorPoints;
    public static int stepX;
    public static int jumpSpeed;
    public static int cameraX2;
    public static int cameraY2;
    public static int cellWidth;
    public static int cellHeight;
}
