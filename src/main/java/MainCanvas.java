import javax.microedition.lcdui.Graphics;

public class MainCanvas extends BaseCanvas implements FrameTables
{
    public static int SCREEN = 2;
    public static int lastScreen = 2;
    public static int charWidth;
    public static int fontHeight;
    public static int lineSpacing;
    public Glyph[] textFont;
    public Glyph[] titleFont;
    public static int[][] entities = new int[15][18];
    public byte[][] mapBytes;
    public static int currentLevel = 0;
    public static int[][] waypoints;
    public static int waypointCount = 0;
    public static boolean firstTick = true;
    public static int gameMode = 0;
    public static boolean menuOpen = false;
    public static boolean dying = false;
    public static boolean hideOverlay = false;
    public SpriteAnimator[][] animators;
    public SpriteSheet[] spriteSheets;
    public SpriteSheet softKeySprites;
    public SoundManager sound;
    public Menus menus;
    public String catalogUrl = "";
    public static int textAnchor;
    public static int textX;
    public static int textLineHeight;
    public Camera camera;
    public static int[][] probePoints;
    public static int accelX;
    public static int accelY;
    public int softKeySet = -1;
    public boolean softKeysChanged = false;
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    public static int TIME;
    public static int elapsedSeconds;
    public static int remainingSeconds;
    public boolean timerRunning = false;
    public boolean timerActive = false;
    public Graphics currentGraphics;
    public static int cameraTarget;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraLocked;
    public static int cameraMode;
    public int waypointIndex = 0;
    public int waypointDirection;
    public int pathX;
    public int pathY;
    public int segmentStartX;
    public int segmentStartY;
    public int nextWaypointX;
    public int nextWaypointY;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapColumns;
    public static int mapRows;

    public int slotIndex(int position, int layout) {
        int origin = 35;
        if(layout == 1) {
            origin = 106;
        }
        return (position - origin) / 5;
    }

    public void updateEntityVelocity(int index, int maxSpeedX, int maxSpeedY, int mode) {
        if(entities[index][12] == 2) {
            maxSpeedX = gameMode == 1?maxSpeedX - 6:1;
            maxSpeedY = gameMode == 1?maxSpeedY - 3:1;
        } else if(entities[index][12] == 1) {
            // type 1 keeps the given speeds
        }
        switch(entities[index][3]) {
            case 0:
                if(entities[index][5] > -maxSpeedX) {
                    entities[index][5] += -accelX;
                } else if(entities[index][5] < -maxSpeedX) {
                    entities[index][5] = -maxSpeedX;
                }
                if(entities[index][6] != 0) {
                    if(entities[index][6] < 0) {
                        entities[index][6]++;
                    } else {
                        entities[index][6]--;
                    }
                }
                break;
            case 1:
                if(entities[index][5] < maxSpeedX) {
                    entities[index][5] += accelX;
                } else if(entities[index][5] > maxSpeedX) {
                    entities[index][5] = maxSpeedX;
                }
                if(entities[index][6] != 0) {
                    if(entities[index][6] < 0) {
                        entities[index][6]++;
                    } else {
                        entities[index][6]--;
                    }
                }
                break;
            case 2:
                if(entities[index][6] > -maxSpeedY) {
                    entities[index][6] += -accelY;
                } else if(entities[index][6] < -maxSpeedY) {
                    entities[index][6] = -maxSpeedY;
                }
                if(entities[index][5] < 0) {
                    entities[index][5] += accelX;
                    break;
                }
                if(entities[index][5] > 0) {
                    entities[index][5] -= accelX;
                }
                break;
            case 3:
                if(entities[index][6] < maxSpeedY) {
                    entities[index][6] += accelY;
                } else if(entities[index][6] > maxSpeedY) {
                    entities[index][6] = maxSpeedY;
                }
                if(entities[index][5] < 0) {
                    entities[index][5] += accelX;
                    break;
                }
                if(entities[index][5] > 0) {
                    entities[index][5] -= accelX;
                }
                break;
            default:
                break;
        }
    }

    public int countWrappedLines(Graphics g, String field, int x, int maxWidth, int maxLines, int y, int anchor, int fontStyle, int spacingMode) {
        fontHeight = this.getFontHeight();
        lineSpacing = spacingMode == 0?this.getFontHeight() - 1:this.getFontHeight();
        int lastSpace = -1;
        char[] text = field.toCharArray();
        int length = field.length();
        int[] lineBreaks = new int[length * 7 / maxWidth + 50];
        int[] lineWidths = new int[lineBreaks.length - 1];

        lineBreaks[0] = -1;
        int lineWidth = 0;

        for(int lineCount = 0; lineCount < length; ++lineCount) {
            charWidth = this.getCharWidth(text[lineCount]);
            if(text[lineCount] != ' ' && text[lineCount] != '^') {
                lineWidth += charWidth;
            }

            if(lineCount == length-1|| text[lineCount] == ' '|| text[lineCount] == '^') {
                if(lastSpace!= -1&& lineWidths[lastSpace] + lineWidth + 8 <= maxWidth) {
                    lineWidths[lastSpace] += charWidth;
                } else {
                    ++lastSpace;
                }

                lineWidths[lastSpace] += lineWidth;
                lineBreaks[1 + lastSpace] = lineCount == length-1?lineCount + 1:lineCount;
                lineWidth = 0;
                // '^' forces a line break
                if(text[lineCount] == '^') {
                    text[lineCount] = ' ';
                    ++lastSpace;
                }
            }
        }

        return lastSpace + 1;
    }

    public void drawWrappedText(Graphics g, String field, int textX, int maxWidth, int maxLines, int y, int anchor, int fontStyle, int spacingMode) {
        fontHeight = this.getFontHeight();
        lineSpacing = spacingMode == 0?this.getFontHeight() - 1:this.getFontHeight();
        int lastSpace = -1;
        char[] text = field.toCharArray();
        int length = field.length();
        int[] lineBreaks = new int[length * 7 / maxWidth + 50];
        int[] lineWidths = new int[lineBreaks.length - 1];

        lineBreaks[0] = -1;
        int lineWidth = 0;


        for(int lineCount = 0; lineCount < length; ++lineCount) {
            charWidth = this.getCharWidth(text[lineCount]);
            if(text[lineCount] != ' ' && text[lineCount] != '^') {
                lineWidth += charWidth;
            }

            if(lineCount == length-1|| text[lineCount] == ' '|| text[lineCount] == '^') {
                if(lastSpace!= -1&& lineWidths[lastSpace] + lineWidth + 8 <= maxWidth) {
                    lineWidths[lastSpace] += charWidth;
                } else {
                    ++lastSpace;
                }

                lineWidths[lastSpace] += lineWidth;
                lineBreaks[lastSpace + 1] = lineCount == length-1?lineCount + 1:lineCount;
                lineWidth = 0;
                if(text[lineCount] == '^') {
                    text[lineCount] = ' ';
                    ++lastSpace;
                }
            }
        }

        StringBuffer buffer = new StringBuffer(0);
        if(Menus.scrollOffset < 0) {
            Menus.scrollOffset = 0;
        }

        if(lastSpace >= maxLines) {
            if(Menus.scrollOffset >= lastSpace - maxLines) {
                Menus.scrollOffset = lastSpace - maxLines;
            }
        } else {
            Menus.scrollOffset = 0;
        }

        textAnchor = 20;
        MainCanvas.textX = textX;

        for(int line = Menus.scrollOffset; line <= Menus.scrollOffset + maxLines; ++line) {
            if(anchor == -1) {
                fontStyle = 1;
                textAnchor = 20;
            }

            if(anchor == 17) {
                textAnchor = 17;
            }

            if(anchor == 20) {
                textAnchor = 20;
            }

            if(line < lastSpace + 1 && line > -1) {
                buffer.setLength(0);
                buffer.insert(0, field.substring(lineBreaks[line] + 1, lineBreaks[line + 1]));
                if(buffer.length() > 0) {
                    if(SCREEN == 8 || SCREEN == 9 || SCREEN == 5) {
                        // '~' marks a centred heading line
                        if(buffer.charAt(0) == '~') {
                            buffer = buffer.deleteCharAt(0);
                            fontStyle = 1;
                            textAnchor = 17;
                        } else {
                            fontStyle = 0;
                        }
                    }

                    if(anchor == 17) {
                        textAnchor = 17;
                    }

                    if(anchor == 20) {
                        textAnchor = 20;
                    }

                    // '#' is replaced with the MIDlet version
                    if(SCREEN == 9) {
                        int hashIndex = buffer.toString().indexOf('#');
                        if(hashIndex > -1) {
                            buffer = buffer.deleteCharAt(hashIndex);
                            buffer.append(this.midlet.getAppProperty("MIDlet-Version"));
                        }
                    }
                }

                this.drawText(g, buffer.toString(), MainCanvas.textX, y + (line - Menus.scrollOffset) * textLineHeight + 10, textAnchor, fontStyle, spacingMode);
            }
        }

        if(lastSpace > maxLines) {
            if(Menus.scrollOffset < lastSpace - maxLines) {
                int arrowX = 88;
                int arrowY = 215;
                if(menuOpen && SCREEN == 13) {
                    arrowY = 185;
                }

                menus.drawIcon(g, 3, arrowX, arrowY);
            }

            if(Menus.scrollOffset > 0) {
                int arrowX = 88;
                int arrowY = 215;
                if(menuOpen && SCREEN == 13) {
                    arrowY = 185;
                }

                menus.drawIcon(g, 2, arrowX, arrowY);
            }
        }

    }

    public final void drawText(Graphics g, String field, int x, int y, int anchor, int fontStyle, int spacingMode) {
        if(fontStyle == 0) {
            if(this.textFont == null) {
                this.textFont = ResourceLoader.loadFont(10241);
                ResourceLoader.closeArchive();
            }

            this.setFont(this.textFont);
        } else if(fontStyle == 1) {
            if(this.titleFont == null) {
                this.titleFont = ResourceLoader.loadFont(10240);
                ResourceLoader.closeArchive();
            }

            this.setFont(this.titleFont);
        }

        lineSpacing = spacingMode == 0?this.getFontHeight() - 1:this.getFontHeight();
        this.drawString(g, field, x, y, anchor);
    }

    public void setSoftKeys(int keySet) {
        softKeysChanged = true;
        if(softKeySet > -1) {
            this.clearSoftKeys();
        }

        switch(keySet) {
            case 0:
                leftSoftKey = -1;
                rightSoftKey = 7;
                break;
            case 1:
                leftSoftKey = 1;
                rightSoftKey = -1;
                break;
            case 2:
                leftSoftKey = 1;
                rightSoftKey = 6;
                break;
            case 3:
                leftSoftKey = 1;
                rightSoftKey = 0;
                break;
            case 4:
                leftSoftKey = -1;
                rightSoftKey = 6;
                break;
            case 5:
                leftSoftKey = 1;
                rightSoftKey = -1;
                break;
            case 8:
                leftSoftKey = -1;
                rightSoftKey = 0;
                break;
            default:
                break;
        }

        softKeySet = (byte)keySet;
    }

    public void clearSoftKeys() {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    public void resetInput(int reason) {
        this.clearKeys();
    }

    public boolean isStarPressed() {
        return this.isKeyPressed((byte)10);
    }

    public boolean isKey2Pressed() {
        return this.isKeyPressed((byte)18);
    }

    public boolean isKey4Pressed() {
        return this.isKeyPressed((byte)20);
    }

    public boolean isKey6Pressed() {
        return this.isKeyPressed((byte)22);
    }

    public boolean isKey5Pressed() {
        return this.isKeyPressed((byte)21);
    }

    public boolean isKey8Pressed() {
        return this.isKeyPressed((byte)24);
    }

    public boolean isKey0Pressed() {
        return this.isKeyPressed((byte)16);
    }

    public boolean isUpPressed() {
        return !this.isKey2Pressed() && this.isKeyPressed((byte)1);
    }

    public boolean isDownPressed() {
        return !this.isKey8Pressed() && this.isKeyPressed((byte)6);
    }

    public boolean isLeftPressed() {
        return this.isKeyPressed((byte)2);
    }

    public boolean isRightPressed() {
        return this.isKeyPressed((byte)5);
    }

    public boolean isLeftSoftPressed() {
        return this.isKeyPressed((byte)27);
    }

    public boolean isRightSoftPressed() {
        return this.isKeyPressed((byte)29);
    }

    public boolean isFirePressed() {
        return !this.isKey5Pressed() && this.isKeyPressed((byte)8);
    }

    public void drawTimeLabel(int seconds) {
        if(seconds / 60 < 10 && seconds % 60 < 10) {
            this.drawText(currentGraphics, "0" + seconds / 60 + ":0" + seconds % 60, 49, 185, 17, 1, 0);
        } else if(seconds / 60 < 10 && seconds % 60 >= 10) {
            this.drawText(currentGraphics, "0" + seconds / 60 + ":" + seconds % 60, 49, 185, 17, 1, 0);
        } else {
            this.drawText(currentGraphics, (seconds / 60) + ":" + (seconds % 60), 49, 185, 17, 1, 0);
        }
    }

    public void updateTimer() {
        if(!this.timerActive) {
            if(!firstTick) {
                this.drawTimeLabel(FrameTables.weights[currentLevel]);
            }
        } else {
            if(!this.timerRunning) {
                if(!firstTick) {
                    this.drawText(currentGraphics, "00:00", 49, 185, 17, 1, 0);
                }

                return;
            }

            if(!menuOpen && !hideOverlay && !dying && elapsedSeconds <= FrameTables.weights[currentLevel]) {
                TIME += 70;
                if(TIME >= 1000) {
                    ++elapsedSeconds;
                    TIME -= 1000;
                }
            }

            remainingSeconds = FrameTables.weights[currentLevel] - elapsedSeconds;
            this.drawTimeLabel(remainingSeconds);
        }

    }

    public void updatePaint(Graphics graphics) {
        this.currentGraphics = graphics;
        switch(SCREEN) {
            case 0:
                menus.paintScreen0(graphics);
                break;
            case 1:
                menus.paintScreen1(graphics);
                break;
            case 2:
                menus.paintScreen2(graphics);
                break;
            case 3:
                menus.paintScreen3(graphics);
                break;
            case 4:
                menus.paintScreen4(graphics);
                break;
            case 5:
                menus.paintScreen5(graphics);
                break;
            case 6:
                menus.paintScreen6(graphics);
                break;
            case 7:
                menus.paintScreen7(graphics);
                break;
            case 8:
                menus.paintScreen8(graphics);
                break;
            case 9:
                menus.paintScreen9(graphics);
                break;
            case 10:
                menus.paintScreen10(graphics);
                break;
            case 11:
                menus.paintScreen11(graphics);
                break;
            case 12:
                menus.paintScreen12(graphics);
                break;
            case 13:
                this.paintGame(graphics);
                if(this.isRightSoftPressed()) {
                    Menus.savedScrollOffset = Menus.scrollOffset;
                    lastScreen = 13;
                    if(Menus.menuVariant == 1) {
                        SCREEN = 41;
                    } else {
                        SCREEN = 11;
                    }

                    this.setSoftKeys(1);
                    this.sound.stop();
                    Menus.scrollOffset = 0;
                    this.resetInput(3434);
                    return;
                }
                break;
            case 14:
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                this.drawWrappedText(graphics, this.getText(35), this.getScreenWidth() >> 1, this.getScreenWidth(), 3, (this.getScreenHeight()) / 2 - 20, 17, 0, 0);
                break;
            case 16:
                menus.paintScreen16(graphics);
                break;
            case 19:
                menus.paintScreen19(graphics);
                break;
            case 22:
                menus.paintScreen22(graphics);
                break;
            case 23:
                menus.paintScreen23(graphics);
                break;
            case 24:
                menus.paintScreen24(graphics);
                break;
            case 28:
                this.paintInfo(graphics);
                break;
            case 29:
                menus.paintScreen29(graphics);
                break;
            case 30:
                menus.paintScreen30(graphics);
                break;
            case 31:
                menus.paintScreen31(graphics);
                break;
            case 32:
                menus.paintScreen32(graphics);
                break;
            case 33:
                menus.paintScreen33(graphics);
                break;
            case 34:
                menus.paintScreen34(graphics);
                break;
            case 35:
                menus.paintScreen35(graphics);
                break;
            case 36:
                menus.paintScreen36(graphics);
                break;
            case 37:
                menus.paintScreen37(graphics);
                break;
            case 38:
                menus.paintScreen38(graphics);
                break;
            case 39:
                menus.paintScreen39(graphics);
                break;
            case 40:
                menus.paintScreen40(graphics);
                break;
            case 41:
                menus.paintScreen41(graphics);
                break;
            case 42:
                menus.paintScreen42(graphics);
                break;
            case 43:
                menus.paintScreen43(graphics);
                break;
            case 44:
                menus.paintScreen44(graphics);
                break;
            case 45:
                menus.paintScreen45(graphics);
                break;
            default:
                break;
        }

        if(menuOpen && SCREEN == 13) {
            this.softKeySprites.drawFrame(graphics, 1, 2, 218, 0);
        }

        if(leftSoftKey != -1 && SCREEN != 12 && SCREEN != 14) {
            this.softKeySprites.drawFrame(graphics, leftSoftKey, 2, 218, 0);
        }

        if(rightSoftKey != -1 && SCREEN != 12 && SCREEN != 14) {
            this.softKeySprites.drawFrame(graphics, rightSoftKey, 174, 218, 0);
        }

    }

    public void paintInfo(Graphics graphics) {
        menus.paintCatalogBackground(graphics);
        this.drawTextBlock(graphics, this.getText(125), 146, 110 / lineSpacing, 25 + lineSpacing, 17, 0, 0);
        if(this.isLeftSoftPressed()) {
            this.platformRequest(this.midlet.getAppProperty("UNITYGAMECATALOGURL"));
            SCREEN = 4;
            Menus.scrollOffset = 0;
            this.setSoftKeys(2);
            this.resetInput(68);
        } else if(this.isRightSoftPressed()) {
            SCREEN = 4;
            Menus.scrollOffset = 0;
            this.setSoftKeys(2);
            this.resetInput(68);
        }

    }

    public void openCatalogUrl() {
        this.platformRequest(this.catalogUrl);
        SCREEN = 4;
        Menus.scrollOffset = 0;
        this.setSoftKeys(2);
        this.resetInput(68);
    }

    public void centerCameraOn(int targetX, int targetY, int currentX, int currentY, int mode) {
        int newX = currentX;
        int newY = currentY;
        int halfScreenWidth = 88;
        int halfScreenHeight = 110;
        if(targetX - currentX > halfScreenWidth) {
            newX += targetX - currentX - halfScreenWidth;
        }

        if(targetX - currentX < halfScreenWidth) {
            newX -= halfScreenWidth - (targetX - currentX);
        }

        if(targetY - currentY > halfScreenHeight) {
            newY -= halfScreenHeight - (targetY - currentY);
        }

        if(targetY - currentY < halfScreenHeight) {
            newY -= halfScreenHeight - (targetY - currentY);
        }

        this.clampCamera(newX, newY, mode);
    }

    public void resetPath() {
        firstTick = true;
        waypointIndex = 0;
        pathX = waypoints[waypointIndex][0];
        pathY = waypoints[waypointIndex][1];
        segmentStartX = pathX;
        segmentStartY = pathY;
        waypointDirection = waypoints[waypointIndex][2];
        nextWaypointX = waypoints[waypointIndex + 1][0];
        nextWaypointY = waypoints[waypointIndex + 1][1];
    }

    public void advanceWaypoint(Graphics g) {
        segmentStartX = pathX;
        segmentStartY = pathY;
        if(waypointIndex == waypointCount - 1) {
            waypointIndex = 0;
        } else {
            ++waypointIndex;
        }

        waypointDirection = waypoints[waypointIndex][2];
        if(waypointIndex == waypointCount - 1) {
            nextWaypointX = waypoints[0][0];
            nextWaypointY = waypoints[0][1];
        } else {
            nextWaypointX = waypoints[waypointIndex + 1][0];
            nextWaypointY = waypoints[waypointIndex + 1][1];
        }

    }

    public void moveAlongPath(int step) {
        // follows the line y = slope * x / 1000 + intercept
        int slope = this.lineSlope(segmentStartX, segmentStartY, nextWaypointX, nextWaypointY);
        int intercept = this.lineIntercept(segmentStartX, segmentStartY, slope);
        pathY = (pathX * slope + intercept * 1000) / 1000;
        pathX += step;
    }

    public int scaleFixed(int value, int scaleA, int scaleB, int offset) {
        return (value * scaleB + offset * 1000) / 1000;
    }

    public void updateMovingObject(Graphics g) {
        menus.paintBackground(g);
        this.centerCameraOn(pathX, pathY, cameraX, cameraY, cameraMode);
        this.camera.setPosition(cameraX, cameraY);
        this.camera.paint(g);
        if(gameMode == 0) {
            switch(waypointDirection) {
                case 0:
                    if(pathX <= nextWaypointX) {
                        this.advanceWaypoint(g);
                    }

                    pathX -= 5;
                    break;
                case 1:
                    if(pathX >= nextWaypointX) {
                        this.advanceWaypoint(g);
                    }

                    pathX += 5;
                    break;
                case 2:
                    if(pathY <= nextWaypointY) {
                        this.advanceWaypoint(g);
                    }

                    pathY -= 5;
                    break;
                case 3:
                    if(pathY >= nextWaypointY) {
                        this.advanceWaypoint(g);
                    }

                    pathY += 5;
                    break;
                default:
                    break;
            }
        } else if(pathX <= nextWaypointX && (waypointDirection == 1 || waypointDirection == 3)) {
            this.moveAlongPath(5);
        } else if(pathX >= nextWaypointX && (waypointDirection == 0 || waypointDirection == 2)) {
            this.moveAlongPath(-5);
        } else {
            this.advanceWaypoint(g);
        }

    }

    public void renderWorld(Graphics g) {
        menus.paintBackground(g);
        if(!cameraLocked) {
            this.centerCameraOn(entities[cameraTarget][1], entities[cameraTarget][2], cameraX, cameraY, cameraMode);
        }

        this.camera.setPosition(cameraX, cameraY);
        this.camera.paint(g);
    }

    public void clampCamera(int cameraX, int cameraY, int mode) {
        MainCanvas.cameraX = Math.max(0, Math.min(cameraX, mapColumns * tileWidth - 176));
        MainCanvas.cameraY = Math.max(0, Math.min(cameraY, mapRows * tileHeight - 220));
    }

    public int absDifference(int first, int second) {
        int difference = first - second;
        if(difference < 0) {
            difference *= -1;
        }

        return difference;
    }

    public int touchingTileMask(int step) {
        int mask = 0;
        int[] corners = {3, 9};
        for(int corner = 0; corner < 2; corner++) {
            if(this.getTileType(probePoints[corners[corner]][0] + cameraX >> 4, probePoints[corners[corner]][1] + cameraY >> 4) == 2) {
                mask += corners[corner];
            }
        }

        return mask;
    }

    public void drawEntity(Graphics g, int index, int x, int y) {
        switch(entities[index][4]) {
            case 2:
            case 12:
                {
                    this.destroyEntity(index);
                    if(index == cameraTarget) {
                        cameraLocked = true;
                    }

                    int variant = 0;
                    if(entities[index][3] == -1) {
                        variant = 1;
                    }

                    this.drawEntitySprite(1 + entities[index][16], entities[index][1], entities[index][2], 0, index, variant);
                    break;
                }
            case 13:
                {
                    int variant = 0;
                    if(animators[1 + entities[index][16]][index].getElapsedFrames() >= menus.getAnimationLength(entities[index][0])) {
                        entities[index][4] = 14;
                        entities[index][14] = 4;
                        entities[index][15] = 4;
                        int frame = animators[1 + entities[index][16]][index].getCurrentFrame();
                        int[] rect = new int[5];
                        spriteSheets[1 + entities[index][16]].getCollisionRect(frame, 0, rect, 0);
                        int offsetX = rect[0];
                        int offsetY = rect[1];
                        int rectWidth = rect[2];
                        int rectHeight = rect[3];
                        entities[index][1] += offsetX;
                        entities[index][2] += offsetY;
                        entities[index][0] = this.getEntityAnimation(index, 30);
                        animators[1 + entities[index][16]][index].setAnimation(entities[index][0]);
                        int newFrame = animators[1 + entities[index][16]][index].getCurrentFrame();
                        int rectCount = spriteSheets[1 + entities[index][16]].getCollisionRectCount(newFrame);
                        for(int box = 0; box < rectCount; box++) {
                            spriteSheets[1 + entities[index][16]].getCollisionRect(newFrame, 0, rect, box);
                            int boxX = rect[0];
                            int boxY = rect[1];
                            int boxWidth = rect[2];
                            int boxHeight = rect[3];
                            int anchorX = entities[index][7];
                            int anchorY = entities[index][8];
                            if(this.getTileType(entities[index][7] + boxX >> 4, entities[index][8] + boxY >> 4) < 3) {
                                variant = 1;
                                box = rectCount;
                            }
                        }
                    } else if(animators[1 + entities[index][16]][index].getElapsedFrames() < menus.getAnimationLength(entities[index][0])) {
                        int frame = animators[1 + entities[index][16]][index].getCurrentFrame();
                        int[] rect = new int[5];
                        spriteSheets[1 + entities[index][16]].getCollisionRect(frame, 0, rect, 0);
                        int offsetX = rect[0];
                        int offsetY = rect[1];
                        int rectWidth = rect[2];
                        int rectHeight = rect[3];
                        int newFrame = animators[1 + entities[index][16]][index].getCurrentFrame();
                        int rectCount = spriteSheets[1 + entities[index][16]].getCollisionRectCount(newFrame);
                        for(int box = 0; box < rectCount; box++) {
                            spriteSheets[1 + entities[index][16]].getCollisionRect(newFrame, 0, rect, box);
                            int boxX = rect[0];
                            int boxY = rect[1];
                            int boxWidth = rect[2];
                            int boxHeight = rect[3];
                            int anchorX = entities[index][7];
                            int anchorY = entities[index][8];
                            if(this.getTileType(entities[index][7] + boxX >> 4, entities[index][8] + boxY >> 4) < 3) {
                                variant = 1;
                                box = rectCount;
                            }
                        }
                    } else if(entities[index][3] == -1) {
                        variant = 1;
                    } else {
                        variant = 0;
                    }

                    this.drawEntitySprite(1 + entities[index][16], entities[index][1], entities[index][2], 0, index, variant);
                    break;
                }
            case 14:
                {
                    int variant = 0;
                    int frame = animators[1 + entities[index][16]][index].getCurrentFrame();
                    int rectCount = spriteSheets[1 + entities[index][16]].getCollisionRectCount(frame);
                    for(int box = 0; box < rectCount; box++) {
                        int[] rect = new int[5];
                        spriteSheets[1 + entities[index][16]].getCollisionRect(frame, 0, rect, box);
                        int boxX = rect[0];
                        int boxY = rect[1];
                        int boxWidth = rect[2];
                        int boxHeight = rect[3];
                        int entityX = entities[index][1];
                        int entityY = entities[index][2];
                        if(this.getTileType(entities[index][1] + boxX >> 4, entities[index][2] + boxY >> 4) < 3) {
                            variant = 1;
                            box = rectCount;
                        }
                    }

                    this.drawEntitySprite(1 + entities[index][16], entities[index][1], entities[index][2], 0, index, variant);
                    break;
                }
            case 15:
                this.drawEntitySprite(1 + entities[index][16], entities[index][7], entities[index][8], 0, index, 0);
                break;
            default:
                this.drawEntitySprite(1 + entities[index][16], entities[index][1], entities[index][2], 0, index, 0);
                break;
        }
    }
}
