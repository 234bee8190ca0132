import javax.microedition.lcdui.Graphics;

public class EntityStateMachine extends BaseCanvas implements FrameTables {
   private short[][] resourceBuffer;
   public int entryCount = 0;
   public static int[][] pressureData;
   public static int pressureCount = 0;
   public static int[][] trapData;
   public static int trapCount = 0;
   public static int[][] itemData;
   public static int itemCount = 0;
   public static int[][] triggerData;
   public static int slotCount = 0;
   public static int[][] obstacleData;
   public static int obstacleCount = 0;
   public static int[][] linkData;
   public static int linkCount = 0;
   public static int[][] enemyRows;
   public static int enemyCount = 0;
   public static int[] groupPartner;
   public static int groupCount;
   public static int[] pendingIndexes;
   public static int pendingCount;
   public static int difficulty = 0;
   public static boolean menuOpen = false;
   public static boolean hideOverlay = false;
   public Sprite2[][] spriteGrid;
   public FrameSet[] frameSets;
   public static boolean compactMode;
   public int frameCounter = 0;
   public Camera camera;
   public byte[][] stageData;
   public static int x2;
   public static int y2;
   public static int dragStart;
   public static int cameraZoom;
   // Current slope segment: a corner point and the two ends of its sloped edge.
   public static int slopeOriginX;
   public static int slopeOriginY;
   public static int slopeStartX;
   public static int slopeStartY;
   public static int slopeEndX;
   public static int slopeEndY;
   // Slope gradients scaled by 1000.
   public static int altSlopeGradient;
   public static int slopeGradient;
   public int imageId;
   public byte[] dataBuffer;
   public static int nLevelCols;
   public static int nLevelRows;
   public static int levelCellSizeH;
   public static int levelCellSizeV;

   public boolean isPastEdge(int x1, int y1, int x, int y) {
      boolean result = false;
      int category = getSlopeCategory();
      int gradient = slopeGradient;
      if (category == 2 || category == 1) {
         gradient = altSlopeGradient;
      }

      int s1 = (slopeEndY * 1000 - gradient * slopeEndX) / 1000;
      int s2 = s1 + gradient * x / 1000;
      switch (category) {
         case 0:
         case 1:
            result = (y > s2);
            break;
         case 2:
         case 3:
            result = (y < s2);
            break;
      }

      return result;
   }

   public int getSlopeCategory() {
      if (slopeOriginY == slopeStartY && slopeEndX == slopeOriginX) {
         return (slopeStartY >= slopeEndY) ? 0 : 2;
      }

      if (slopeOriginY == slopeEndY && slopeStartX == slopeOriginX) {
         return (slopeStartY <= slopeEndY) ? 1 : 3;
      }

      return 0;
   }

   public int stageAt(int x, int y) {
      if (x >= nLevelCols || x < 0 || y >= nLevelRows || y < 0) {
         return 92;
      }

      return stageData[x][y];
   }

   public int getTileClass(int x, int y) {
      int zone = -1;

      int tile = stageAt(x, y);

      int result;
      if (tile < 31) {
         result = 0;
      } else
      if (tile >= 31 && tile < 61) {
         result = 1;
      } else
      if (tile >= 61 && tile < 91) {
         result = 2;
      } else
      if (tile >= 91) {
         result = 3;
      } else {
         result = 0;
      }
      return result;
   }

   
   public int getTileClassAt(int col, int row, int zone) {
      int result = -1;
      int tile = stageAt(col, row);
      if (tile < 31) {
         result = 0;
      } else
      if (tile >= 31 && tile < 61) {
         result = 1;
      } else
      if (tile >= 61 && tile < 91) {
         result = 2;
      } else
      if (tile >= 91) {
         result = 3;
      } else {
         result = 0;
      }
      return result;
   }

   // Sets up the slope segment for the sloped tile at the given cell.
   public void initLevelSprites(int col, int row) {
      byte tile = stageData[col][row];
      int sx = (col << 4) - x2;
      int sy = (row << 4) - y2;
      switch (tile) {
         case 32:
         case 62:
            slopeOriginX = sx;
            slopeOriginY = (sy) + levelCellSizeV;
            slopeStartX = slopeOriginX;
            slopeStartY = slopeOriginY - (levelCellSizeV >> 1);
            slopeEndX = sx + levelCellSizeH;
            slopeEndY = slopeOriginY;
            break;  
         case 33:
         case 63:
            slopeOriginX = sx + levelCellSizeH;
            slopeOriginY = sy;
            slopeStartX = slopeOriginX - levelCellSizeH;
            slopeStartY = slopeOriginY;
            slopeEndX = slopeOriginX;
            slopeEndY = slopeOriginY + (levelCellSizeV >> 1);
            break;            
         case 34:
         case 64:
            slopeOriginX = sx;
            slopeOriginY = sy;
            slopeStartX = slopeOriginX;
            slopeStartY = slopeOriginY + (levelCellSizeV >> 1);
            slopeEndX = slopeOriginX + levelCellSizeH;
            slopeEndY = slopeOriginY;
            break;
         case 35:
         case 65:
            slopeOriginX = sx + levelCellSizeH;
            slopeOriginY = sy + (levelCellSizeV >> 1);
            slopeStartX = slopeOriginX - levelCellSizeH;
            slopeStartY = slopeOriginY;
            slopeEndX = slopeOriginX;
            slopeEndY = slopeOriginY + (levelCellSizeV >> 1);
            
            break;
         case 36:
         case 66:
            slopeOriginX = sx;
            slopeOriginY = sy + (levelCellSizeV >> 1);
            slopeStartX = slopeOriginX;
            slopeStartY = slopeOriginY + (levelCellSizeV >> 1);
            slopeEndX = slopeOriginX + levelCellSizeH;
            slopeEndY = slopeOriginY;
            
            break;          
         case 37:
         case 67:
            slopeOriginX = sx;
            slopeOriginY = sy + (levelCellSizeV >> 1);
            slopeStartX = slopeOriginX;
            slopeStartY = slopeOriginY - (levelCellSizeV >> 1);
            slopeEndX = slopeOriginX + levelCellSizeH;
            slopeEndY = slopeOriginY;

            break;
         case 68:
         case 72:
         case 38:
            slopeOriginX = sx + levelCellSizeH;
            slopeOriginY = sy + (levelCellSizeV >> 1);
            slopeStartX = slopeOriginX - levelCellSizeH;
            slopeStartY = slopeOriginY;
            slopeEndX = slopeOriginX;
            slopeEndY = slopeOriginY - (levelCellSizeV >> 1);
            
            break;            
         case 31:
         case 61:
            slopeOriginX = sx + levelCellSizeH;
            slopeOriginY = sy + levelCellSizeV;
            slopeStartX = slopeOriginX - levelCellSizeH;
            slopeStartY = slopeOriginY;
            slopeEndX = slopeOriginX;
            slopeEndY = slopeOriginY - (levelCellSizeV >> 1);
            break;    
         default:
            break;
      }
   }

   // Gradient between two points, scaled by 1000.
   public int computeSlope(int x1, int y1, int x2, int y2) {
      return (y2 - y1) * 1000 / (x2 - x1);
   }

   public void paintMarkers(Graphics g, int x, int y, int z, int i) {
      for (int plane = 0; plane < enemyCount; plane++) {
         if (enemyRows[plane][6] == -1 || enemyRows[plane][0] != z) {
            continue;
         }

         switch (enemyRows[plane][5]) {
            case 0:
               int frameKey = 0;
               if (enemyRows[plane][8] >= 1) {
                  frameKey = enemyRows[plane][8] - 1;
               }
                  
               if (enemyRows[plane][8] == 0) {
                  if ((i == cameraZoom || i == dragStart) && !hideOverlay) {
                     spriteGrid[frameKey][(itemCount + plane)].animate(frameCounter);
                  }
                  spriteGrid[frameKey][(itemCount + plane)].setTransform(0);
                  spriteGrid[frameKey][(itemCount + plane)].setX(enemyRows[plane][1] - x);
                  spriteGrid[frameKey][(itemCount + plane)].setY(enemyRows[plane][2] - y);
                  spriteGrid[frameKey][(itemCount + plane)].paint(g);
               } else if (enemyRows[plane][8] >= 1) {  
          
                  if ((i == cameraZoom || i == dragStart) && !hideOverlay) {
                     spriteGrid[frameKey][(plane)].animate(frameCounter);
                  }
                  spriteGrid[frameKey][plane].setTransform(0);
                  spriteGrid[frameKey][plane].setX(enemyRows[plane][1] - x);
                  spriteGrid[frameKey][plane].setY(enemyRows[plane][2] - y);
                  spriteGrid[frameKey][plane].paint(g);
               }
               break;
            case 1:
               if (enemyRows[plane][8] == 0) {
                  
                  frameSets[0].paint(g, enemyRows[plane][3], enemyRows[plane][1] - x, enemyRows[plane][2] - y, 0);
                  
                  
               } else if (enemyRows[plane][8] >= 1) {
                  frameSets[enemyRows[plane][8] - 1].paint(g, enemyRows[plane][3], enemyRows[plane][1] - x, enemyRows[plane][2] - y, 0);
                  
               }
               break;
         }
      }
   }

   public void paintStaticSprites(Graphics g, int x, int y, int z, int i) {
      for (int blob = 0; blob < trapCount; blob++) {
         frameSets[0].paint(g, trapData[blob][3], trapData[blob][1] - x, trapData[blob][2] - y, 0);
         
      }
   }

   public void layoutObjects() {
      for (int object = 0; object < itemCount; object++) {

      	
         addEntry(0, itemData[object][1], itemData[object][2], 0, object, 0);
         
      }
   }

   public void addEntry(int z, int x, int y, int type, int index, int flag) {
      resourceBuffer[entryCount][0] = (short) z;
      resourceBuffer[entryCount][1] = (short) x;
      resourceBuffer[entryCount][2] = (short) y;
      resourceBuffer[entryCount][3] = (short) type;
      resourceBuffer[entryCount][4] = (short) index;
      resourceBuffer[entryCount][5] = (short) flag;
      entryCount++;
   }

   public void paintEntries(Graphics g, int x, int y, int i) {
      for (int num = 0; num < entryCount; num++) {
         if (resourceBuffer[num][3] == 0) {

         	
            if ((i == cameraZoom || i == dragStart) && !menuOpen && !hideOverlay) {
               spriteGrid[resourceBuffer[num][0]][resourceBuffer[num][4]].animate(frameCounter);
            }
            spriteGrid[resourceBuffer[num][0]][resourceBuffer[num][4]].setTransform(0);
            spriteGrid[resourceBuffer[num][0]][resourceBuffer[num][4]].setX(resourceBuffer[num][1] - x);
            spriteGrid[resourceBuffer[num][0]][resourceBuffer[num][4]].setY(resourceBuffer[num][2] - y);
            if (resourceBuffer[num][5] == 0) {
            	
               spriteGrid[resourceBuffer[num][0]][resourceBuffer[num][4]].paint(g);
            }
         } else if (resourceBuffer[num][3] == 1) {
            if (resourceBuffer[num][5] == 0) {
                 
               (frameSets[resourceBuffer[num][0]]).paint(g, resourceBuffer[num][4], resourceBuffer[num][1], resourceBuffer[num][2], 0);
            }
         }
      }
   }

   // Selection sort of the entries by their scaled distance.
   public void sortEntriesByDistance() {
      short[] sortTemp = new short[6];
      for (int i = 0; i < entryCount - 1; i++) {
         int i2 = i;
         for (int i3 = i + 1; i3 < entryCount; i3++) {
            if (scaleDown(resourceBuffer[i3][1], resourceBuffer[i3][2], slopeGradient) < scaleDown(resourceBuffer[i2][1], resourceBuffer[i2][2], slopeGradient)) {
               i2 = i3;
            }
         }
         for (int i4 = 0; i4 <= 5; i4++) {
            sortTemp[i4] = resourceBuffer[i][i4];
            resourceBuffer[i][i4] = resourceBuffer[i2][i4];
            resourceBuffer[i2][i4] = sortTemp[i4];
         }
      }
   }

   public int getDisplayMode(int framesue) {
      int modeID = 0;
      if (compactMode && GameState.worldIndex == 5) {
         modeID = 8;
      } else if (compactMode && GameState.worldIndex > 4) {
         modeID = GameState.worldIndex - 1;
      } else {
         modeID = framesue;
      }
      return modeID;
   }

   public void sendControlCode(int i) {
      switch (i) {
         case 0:
            sendCommand(21504);
            break;
         case 1:
            sendCommand(21506);
            break;
         case 2:
            sendCommand(21508);
            break;
         case 3:
            sendCommand(21507);
            break;
         case 4:
            sendCommand(21505);
            break;
      }
   }

   public void addLink(int x, int y, int z, int r) {
      linkData[linkCount][0] = x;
      linkData[linkCount][1] = y;
      linkData[linkCount][2] = z;
      linkData[linkCount][3] = r;
      linkCount++;
   }

   public void addSpriteEntry(int z, int x, int y, int frame, int fr, int t) {
      obstacleData[obstacleCount][0] = z;
      obstacleData[obstacleCount][1] = x;
      obstacleData[obstacleCount][2] = y;
      obstacleData[obstacleCount][3] = frame;
      obstacleData[obstacleCount][4] = fr;
      obstacleData[obstacleCount][5] = t;
      obstacleCount++;
   }

   public void addPoint(int p, int x, int y, int s, int dt) {
   
      itemData[itemCount][0] = p;
      itemData[itemCount][1] = x;
      itemData[itemCount][2] = y;
      itemData[itemCount][3] = s;
      itemData[itemCount][4] = dt;
      itemCount++;
   }

   public void addBox(int z, int x, int y, int s, int dt) {
      trapData[trapCount][0] = z;
      trapData[trapCount][1] = x;
      trapData[trapCount][2] = y;
      trapData[trapCount][3] = s;
      trapData[trapCount][4] = dt;
      trapCount++;
   }

   public void addLine(int x, int y, int r, int dt) {
      pressureData[pressureCount][0] = x;
      pressureData[pressureCount][1] = y;
      pressureData[pressureCount][2] = r;
      pressureData[pressureCount][3] = dt;
      pressureCount++;
   }

   public void addTile(int z, int x, int y, int frame, int sp, int delivery, int indeex, int revec, int ar) {

   
      enemyRows[enemyCount][0] = z;
      enemyRows[enemyCount][1] = x;
      enemyRows[enemyCount][2] = y;
      enemyRows[enemyCount][3] = frame;
      enemyRows[enemyCount][4] = sp;
      enemyRows[enemyCount][5] = delivery;
      enemyRows[enemyCount][6] = indeex;
      enemyRows[enemyCount][7] = revec;
      enemyRows[enemyCount][8] = ar;
      enemyCount++;
   }

   public void addTrigger(int x, int y, int s, int height, int revect) {
      triggerData[slotCount][0] = x;
      triggerData[slotCount][1] = y;
      triggerData[slotCount][2] = s;
      triggerData[slotCount][3] = height;
      triggerData[slotCount][4] = revect;
      slotCount++;
   }

   public void clearPending(int s) {
   }

   public void loadLevel(int mapWidth, int mapHeight, int imageId, int cellWidth, int cellHeight, int firstRGB, int rgbOffset) {
      this.imageId = imageId;
      buildGridSprites(imageId);
      if (firstRGB == 0) {
         dataBuffer = new byte[mapHeight + 1];
      }
      levelCellSizeH = cellWidth;
      levelCellSizeV = cellHeight;
   }

   public void readDataByte(int in, int rgb) {
      if (in == 0) {
         dataBuffer[rgb] = (byte) readBits(8);
      }
   }

   public void allocateMap(int map_height, int map_width) {
      nLevelCols = map_height;
      nLevelRows = map_width;
      camera = Camera.create(176, 220);
      camera.init(176, 220, ResourceLoader.getImage(imageId), levelCellSizeH, levelCellSizeV);
      stageData = new byte[map_height][];
      for (int col = 0; col < map_height; col++) {
         stageData[col] = new byte[map_width];
      }
   }

   public void setTile(int col, int row, int i) {
      camera.setCell(col, row, i);
      stageData[col][row] = dataBuffer[i];
      
   }

	public void processOp(int id, int layer)
	{
		switch (id)
		{
			default:
				return;
		}
	}
   
   // Reads the fields of one level object of the given type and registers it.
   public void decodeObject(int mode, int x, int y) {
      switch (mode) {
         case 12:
            addLink(x, y, readBits(16), readBits(16));
            break;
         case 17: {
            int pattern = readBits(3);
            int height = pattern;
            if (pattern > 6) {
               height = pattern - 7;
            }
            readBits(16);
            int aI = readBits(16);
            if (readBits(16) == 0) {
               addTile(7, x, y, pattern + 38, height, 0, aI, readBits(16), 0);
            } else {
               addTile(6, x, y, pattern + 38, height, 0, aI, readBits(16), 0);
            }
            break;
         }
         case 23: {
            int layer = readBits(3);
            readBits(16);
            int swapCount = readBits(16);
            
            int layerId = 0;
            if (readBits(16) == 0) {
               layerId = 7;
            } else {
               layerId = 6;
            }
      
            if (difficulty == 0) {
               addTile(layerId, x, y, layer + 10, layer, 0, swapCount, -1, 0);
            } else {
               addTile(layerId, x, y, layer + 10, layer, 0, swapCount, -1, 0);
            }
            break;
         }
         case 34: {
            int count = readBits(4);
            int dif = count;
            if (count > 6) {
               dif = count - 7;
            }
            readBits(16);
            int anInt2 = readBits(16);
            if (readBits(16) == 0) {
               addTile(7, x, y, count + 1, dif, 1, anInt2, -1, 0);
            } else {
               addTile(6, x, y, count + 1, dif, 1, anInt2, -1, 0);
            }
            break;
         }
         case 32: {
            readBits(0);
            int anInt3 = readBits(16);
            int anInt4 = readBits(16);
            if (readBits(16) == 0) {
               addTile(7, x, y, 80, anInt3, 0, anInt4, readBits(16), 0);
            } else {
               addTile(6, x, y, 80, anInt3, 0, anInt4, readBits(16), 0);
            }
            break;
         }
         case 37: {
            int count = readBits(3);
            int dif = count;
            if (count > 6) {
               dif = count - 7;
            }
            readBits(16);
            int anInt2 = readBits(16);
            if (readBits(16) == 0) {
               if (difficulty == 0) {
                  addTile(7, x, y, count + 24, dif, 0, anInt2, readBits(16), 0);
               } else {
                  addTile(7, x, y, count + 24, dif, 0, anInt2, readBits(16), 0);
               }
            } else {
               if (difficulty == 0) {
                  addTile(6, x, y, count + 24, dif, 0, anInt2, readBits(16), 0);
               } else {
                  addTile(6, x, y, count + 24, dif, 0, anInt2, readBits(16), 0);
               }
            }
            break;
         }
         case 21:
            addTrigger(x, y, readBits(16), 100 - readBits(16) * 20, readBits(16));
            break;
         case 40: {
            readBits(1);
            int b = readBits(16);
            int anInt7 = readBits(16);
            int anInt8 = readBits(16);
            int anInt9 = readBits(16);
            
            addSpriteEntry(x, y, b, anInt7, anInt8, anInt9);
            break;
         }
         case 20: {
            int index31 = readBits(7);
            readBits(16);
            int aI4 = readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            int anInt2 = readBits(16);
            
            groupPartner[groupCount] = enemyCount;
            groupCount++;
            if (difficulty == 0) {
               addTile(mode, x, y, index31 + 373, 0, 1, aI4, anInt2, 0);
            } else {
               addTile(mode, x, y, index31 + 205, 0, 1, aI4, anInt2, 0);
            }
            break;
         }
         case 31: {
            GameState.collectibleCount++;
            int anInt10 = readBits(4);
            int anInt11 = anInt10;
            if (anInt10 > 6) {
               anInt11 = anInt11 - 7;
            }
            readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            if (anInt10 > 6) {
               addTile(mode, x, y, 0, anInt11, 1, 0, -1, 1);
            } else {
               addTile(mode, x, y, 1, anInt11, 1, 0, -1, 1);
            }
            pendingIndexes[pendingCount] = anInt11;
            pendingCount++;
            break;
         }
         case 38: {
            int anInt13 = readBits(4);
            int anInt14 = anInt13;
            if (anInt13 > 6) {
               anInt14 = anInt13 - 7;
            }
            if (anInt13 > 6) {
               anInt13 = anInt13 + 7;
            }
            readBits(16);
            int anInt2 = readBits(16);
            if (readBits(16) == 0) {
               addTile(7, x, y, anInt13 + 52, anInt14, 0, anInt2, readBits(16), 0);
            } else {
               addTile(6, x, y, anInt13 + 52, anInt14, 0, anInt2, readBits(16), 0);
            }
            break;
         }
         case 11:
            addLine(x, y, readBits(16), 0);
            break;
         case 13: {
            int anInt17 = readBits(2);
            readBits(16);
            int aI5 = readBits(16);
            if (readBits(16) == 0) {
               addTile(7, x, y, anInt17 + 82, 0, 0, aI5, readBits(16), 0);
            } else {
               addTile(6, x, y, anInt17 + 82, 0, 0, aI5, readBits(16), 0);
            }
            break;
         }
         case 10: {
            int anInt21 = readBits(3);
            readBits(16);
            int anInt2 = readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            addTile(mode, x, y, anInt21 + 15, anInt21, 1, anInt2, -1, 0);
            break;
         }
         case 35: {
            int anInt19 = readBits(3);
            int anInt2 = readBits(16);
            int anInt21 = readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            int anInt22 = readBits(16);
            GameState.activeObjectId = anInt21;
            addTile(mode, x, y, anInt19 + 125, anInt2, 0, anInt21, anInt22, 0);
            break;
         }
         case 36: {
            int anInt23 = readBits(2);
            readBits(16);
            int anInt24 = 0;
            addPoint(9, x, y, anInt23 + 1, anInt24);
            break;
         }
         case 22:
            addPoint(1, x, y, 0, 0);
            break;
         case 24:
            addPoint(5, x, y, 7, 0);
            break;
         case 30: {
            int anInt25 = readBits(3);
            readBits(16);
            int anInt26 = -1;
            addTile(7, x, y, 0, anInt25, 0, 0, anInt26, 1);
            break;
         }
         case 9:
            if (difficulty == 0) {
               addTile(7, x, y, 8, 0, 0, 0, -1, 0);
            } else {
               addTile(7, x, y, 8, 0, 0, 0, -1, 0);
            }
            break;
         case 39: {
            int anInt10 = readBits(6);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            int anInt29 = 1;
            addBox(mode, x, y, anInt10 + 170, anInt29);
            break;
         }
         case 14: {
            int countrot = readBits(4);
            int drawframe = countrot;
            if (countrot > 6) {
            	drawframe = drawframe - 7;
            }   
            readBits(16);
            int row = readBits(16);
            if (readBits(16) == 0) {
               mode = 7;
            } else {
               mode = 6;
            }
            int h = readBits(16);
         
            if (countrot > 6) {
               addTile(mode, x, y, countrot + 7 + 88, drawframe, 0, row, h, 0);
            } else {
               addTile(mode, x, y, countrot + 88, drawframe, 0, row, h, 0);
            }
            break;
         }
         case 33:
            addTile(6, x, y, readBits(3) + 116, 0, 0, readBits(16), -1, 0);
            break;
         default:
            break;
      }
   }
}
