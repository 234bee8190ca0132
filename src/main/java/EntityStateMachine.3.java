import javax.microedition.lcdui.Graphics;

public class EntityStateMachine extends BaseCanvas implements FrameTables {
  public static int[][] unitState = new int[15][18];

  public static int killCount = 0;
  public static boolean gameOver;
  public static boolean firstTick = true;
  public static int difficulty = 0;
  public static boolean dying = false;

  public Sprite2[][] spriteGrid;
  public FrameSet[] animations;
  public GameState hud2;
  public int frameTime = 0;

  public static int stepX;
  public static int jumpSpeed;
  public static boolean levelWon;
  public static boolean hasBonus;
  public boolean hasLanded = false;
  public boolean musicPlaying = false;
  public Graphics graphics;
  public static int activeUnit;
  public static int cameraY2;
  public static boolean cameraLocked;
  public static int dashTimeA;
  public static int dashTimeB;

  // Advances one unit's state machine by a single tick.
  public void updateEntity(int unit) {
    switch (unitState[unit][4]) {

      case 0:
      case 1:
      case 9:
      case 18:
        if (!tryFinishUnit(unit)) {
          if (!runRuleActions(unit)) {
            unitState[unit][1] = unitState[unit][7];
            unitState[unit][2] = unitState[unit][8];
          }
          if (musicPlaying && unit == activeUnit) refreshIcon(unit, 1);
          if (!firstTick && unit == activeUnit) hud2.drawUnitInfo(unit, graphics);
        } else {
          unitState[unit][4] = (difficulty == 0) ? 13 : 2;
          if (difficulty == 0) {
            unitState[unit][14] = 0;
            unitState[unit][15] = 2;
          } else {
            unitState[unit][15] = 2;
          }
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
          promoteEnemies();
          selectNextUnitExcept(unit);
          if (unitState[unit][9] == -1) unitState[unit][3] = -1;
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
        }
        break;

      case 2:
      case 12: {
        unitState[unit][2] += unitState[unit][14];
        unitState[unit][14] += unitState[unit][15];
        if (unit == activeUnit && unitState[unit][2] - cameraY2 > 220) {
          levelWon = true;
          hasBonus = false;
        } else if (unitState[unit][2] - cameraY2 > 220) {
          unitState[unit][4] = 3;
          unitState[unit][10] = 0;
        }
        int frame = spriteGrid[1 + unitState[unit][16]][unit].getFrameId();
        int count = animations[1 + unitState[unit][16]].getBoxCount(frame);
        int hits = 0;
        int total = count;
        for (int k = 0; k < count; k++) {
          int[] values = new int[5];
          animations[1 + unitState[unit][16]].getBox(frame, 0, values, k);
          int px = values[0];
          int py = values[1];
          int pw = values[2];
          int ph = values[3];
          int x = unitState[unit][1];
          int y = unitState[unit][2];
          int tileX = (x + px) >> 4;
          int tileY = (y + py) >> 4;
          quadrantOf(tileX, tileY);
          int glyph = mapGlyph(tileAt(tileX, tileY));
          if (unitState[unit][9] == -1) {
            if (glyph == 13) hits++;
          } else if (glyph != 13 && (glyph <= 4 || glyph >= 13)) {
            unitState[unit][9] = -1;
          } else {
            hits++;
          }
        }
        if (unitState[unit][9] == -1) {
          if (hits == total) {
            unitState[unit][3] = 2;
          } else {
            unitState[unit][3] = -1;
          }
        } else {
          if (hits == total) {
            unitState[unit][3] = 2;
          } else {
            unitState[unit][3] = -1;
          }
        }
        break;
      }

      case 4:
        if (unitState[unit][3] == -1) {
          unitState[unit][3] = 3;
          unitState[unit][11] = scaleDown(
            unitState[unit][1],
            unitState[unit][2],
            dashTimeB
          );
          unitState[unit][0] = computeStatRow(unit, 25);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          break;
        } else if (unitState[unit][12] == 1) {
          byte speedX = (byte) unitState[unit][5];
          byte speedY = (byte) unitState[unit][6];
          if (speedY != 0) speedY = (byte) ((speedY < 0) ? speedY + 1 : speedY - 1);
          if (speedX != 0) {
            if (speedX < 0) {
              speedX += stepX;
            } else if (speedX > 0) {
              speedX -= stepX;
            }
          }
          if (speedY != 0) unitState[unit][6] = speedY;
          if (speedX != 0) unitState[unit][5] = speedX;
          if (speedX == 0 && speedY == 0) {
            unitState[unit][4] = 1;
            unitState[unit][0] = computeStatRow(unit, 5);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        } else {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            unitState[unit][5] -= (unitState[unit][5] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] == 0 && unitState[unit][6] == 0) {
            unitState[unit][4] = 0;
            unitState[unit][0] = computeStatRow(
              unit,
              difficulty == 0 ? 0
              : 0
            );
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        }
        if (tryFinishUnit(unit)) {
          unitState[unit][4] = 2;
          unitState[unit][0] = computeStatRow(unit, 63);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          unitState[unit][3] = 3;
          unitState[unit][9] = unitState[unit][3];
          unitState[unit][14] = 4;
          unitState[unit][15] = 4;
        } else {
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
        }
        break;

      case 5:
        if (unitState[unit][3] == -1) {
          if (unitState[unit][9] == 0) {
            unitState[unit][3] = 1;
            unitState[unit][5] = -unitState[unit][5];
          } else {
            unitState[unit][3] = unitState[unit][9];
          }
          unitState[unit][0] = computeStatRow(unit, 15);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          break;
        } else if (unitState[unit][12] == 1) {
          byte speedX = (byte) unitState[unit][5];
          byte speedY = (byte) unitState[unit][6];
          if (speedY != 0) speedY = (byte) ((speedY < 0) ? speedY + 1 : speedY - 1);
          if (speedX != 0) {
            if (speedX < 0) {
              speedX += stepX;
            } else if (speedX > 0) {
              speedX -= stepX;
            }
          }
          if (speedY != 0) unitState[unit][6] = speedY;
          if (speedX != 0) unitState[unit][5] = speedX;
          if (speedX == 0 && speedY == 0) {
            unitState[unit][4] = 1;
            unitState[unit][0] = computeStatRow(unit, 5);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        } else {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            if (unitState[unit][5] < 0) {
              unitState[unit][5] += stepX;
            } else if (unitState[unit][5] > 0) {
              unitState[unit][5] -= stepX;
            }
          }
          if (unitState[unit][5] == 0 && unitState[unit][6] == 0) {
            unitState[unit][4] = 0;
            unitState[unit][0] = (difficulty == 0)
              ? computeStatRow(unit, 0)
              : computeStatRow(unit, 0);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        }
        if (tryFinishUnit(unit)) {
          unitState[unit][4] = 2;
          unitState[unit][14] = 4;
          unitState[unit][15] = 2;
        } else {
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
        }
        break;

      case 6:
        if (unitState[unit][3] == -1) {
          if (unitState[unit][9] != -1) {
            unitState[unit][3] = 2;
            unitState[unit][5] = -unitState[unit][5];
            unitState[unit][6] = -unitState[unit][6];
          } else {
            unitState[unit][3] = unitState[unit][9];
          }
          unitState[unit][0] = computeStatRow(unit, 15);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          break;
        } else if (unitState[unit][12] == 1) {
          byte speedX = (byte) unitState[unit][5];
          byte speedY = (byte) unitState[unit][6];
          if (speedY != 0) speedY = (byte) ((speedY < 0) ? speedY + 1 : speedY - 1);
          if (speedX != 0) {
            if (speedX < 0) {
              speedX += stepX;
            } else if (speedX > 0) {
              speedX -= stepX;
            }
          }
          if (speedY != 0) unitState[unit][6] = speedY;
          if (speedX != 0) unitState[unit][5] = speedX;
          if (speedX == 0 && speedY == 0) {
            unitState[unit][4] = 1;
            unitState[unit][0] = computeStatRow(unit, 5);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        } else {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            unitState[unit][5] -= (unitState[unit][5] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] == 0 && unitState[unit][6] == 0) {
            unitState[unit][4] = 0;
            unitState[unit][0] = computeStatRow(unit, 0);
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        }
        if (tryFinishUnit(unit)) {
          unitState[unit][4] = 2;
          unitState[unit][0] = computeStatRow(unit, 73);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          unitState[unit][3] = 0;
          unitState[unit][9] = -1;
          unitState[unit][14] = 4;
          unitState[unit][15] = 2;
        } else {
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
        }
        break;

      case 7:
        if (unitState[unit][3] == -1) {
          unitState[unit][3] = 1;
          unitState[unit][11] = scaleDown(
            unitState[unit][1],
            unitState[unit][2],
            dashTimeA
          );
          unitState[unit][0] = computeStatRow(unit, 35);
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          break;
        } else {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            unitState[unit][5] -= (unitState[unit][5] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] == 0 && unitState[unit][6] == 0) {
            unitState[unit][4] = 0;
            unitState[unit][0] = computeStatRow(
              unit,
              difficulty == 0 ? 0
              : 0
            );
            unitState[unit][3] = -1;
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        }
        if (tryFinishUnit(unit)) {
          unitState[unit][4] = 2;
        } else {
          unitState[unit][1] = unitState[unit][7];
          unitState[unit][2] = unitState[unit][8];
        }
        break;

      case 8:
        if (spriteGrid[1 + unitState[unit][16]][unit].getElapsed() >= hud2.getDuration(unitState[unit][0])) {
          if (unitState[unit][10] > 20) {
            int newUnit = findFreeSlot();
            unitState[newUnit][10] = 20;
            unitState[newUnit][4] = difficulty == 0 ? 13 : 2;
            unitState[newUnit][0] = difficulty == 0 ? 4 : 4;
            int frame = spriteGrid[1 + unitState[unit][16]][unit].getFrameId();
            int[] values = new int[5];
            animations[1 + unitState[unit][16]].getBox(frame, 0, values, 0);
            int ox = values[0];
            int oy = values[1];
            int ow = values[2];
            int oh = values[3];
            unitState[newUnit][1] = unitState[unit][1] + ox;
            unitState[newUnit][2] = unitState[unit][2] + oy;
            unitState[newUnit][16] = unitState[unit][16];
            unitState[newUnit][7] = unitState[newUnit][1];
            unitState[newUnit][8] = unitState[newUnit][2];
            unitState[newUnit][3] = unitState[unit][3];
            unitState[newUnit][9] = unitState[unit][9];
            unitState[newUnit][14] = 4;
            unitState[newUnit][15] = 2;
            unitState[newUnit][8] = unitState[newUnit][2];
            spriteGrid[1 + unitState[newUnit][16]][newUnit].setAnimation(unitState[newUnit][0]);
            killCount++;
            unitState[unit][17] -= ratioOf(
              unitState[unit][17],
              unitState[unit][10],
              20
            );
            unitState[unit][10] -= 20;
            unitState[unit][4] = 0;
            unitState[unit][0] = computeStatRow(
              unit,
              difficulty == 0
                ? 0
                : 0
            );
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
            if (unitState[unit][12] == 1) {
              if (unitState[unit][3] == 0) {
                unitState[unit][5] = -stepX;
              } else if (unitState[unit][3] == 2) {
                unitState[unit][6] = -jumpSpeed;
              } else if (unitState[unit][3] == 3) {
                unitState[unit][6] = jumpSpeed;
              } else if (unitState[unit][3] == 1) {
                unitState[unit][5] = stepX;
              }
            }
          } else {
            retireUnit(unit);
            if (unit == activeUnit) cameraLocked = true;
            unitState[unit][10] = 20;
            unitState[unit][4] = difficulty == 0 ? 14 : 2;
            if (difficulty == 0) {
              unitState[unit][14] = 4;
              unitState[unit][15] = 2;
            } else {
              unitState[unit][15] = 2;
            }
            selectNextUnitExcept(unit);
            spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          }
        } else {
          unitState[unit][5] = 0;
          unitState[unit][6] = 0;
        }
        if (unitState[unit][12] != 1) {
          if (unitState[unit][6] != 0) {
            unitState[unit][6] -= (unitState[unit][6] < 0) ? -1 : 1;
          }
          if (unitState[unit][5] != 0) {
            unitState[unit][5] -= (unitState[unit][5] < 0) ? -1 : 1;
          }
        }
        unitState[unit][7] = unitState[unit][1];
        unitState[unit][8] = unitState[unit][2];
        applyUnitMovement(unit);
        unitState[unit][1] = unitState[unit][7];
        unitState[unit][2] = unitState[unit][8];
        break;

      case 10:
        if (unitState[unit][0] == computeStatRow(unit, 89)
            && spriteGrid[1 + unitState[unit][16]][unit].getElapsed()
            >= hud2.getDuration(computeStatRow(unit, 89))) {
          int frame = spriteGrid[1 + unitState[unit][16]][unit].getFrameId();
          int[] values = new int[5];
          animations[1 + unitState[unit][16]].getBox(frame, 0, values, 2);
          int ox = values[0];
          int oy = values[1];
          int ow = values[2];
          int oh = values[3];
          int baseX = unitState[unit][7];
          int baseY = unitState[unit][8];
          spawnUnit(
            unit,
            12,
            oh * 10,
            3,
            0,
            0,
            unitState[unit][1] + ox,
            unitState[unit][2] + oy,
            unitState[unit][16],
            0
          );
          unitState[unit][14] = 10;
          unitState[unit][15] = 10;
          animations[1 + unitState[unit][16]].getBox(frame, 0, values, 1);
          int bx = values[0];
          int by = values[1];
          int bw = values[2];
          int bh = values[3] * 10;
          killCount = findFreeSlot();
          spawnUnit(killCount, 12, bh, 3, 0, 0, baseX + bx, baseY + by, unitState[unit][16], 0);
          unitState[killCount][14] = 0;
          unitState[killCount][15] = 10;
          animations[1 + unitState[unit][16]].getBox(frame, 0, values, 0);
          int cx = values[0];
          int cy = values[1];
          int cw = values[2];
          int ch = values[3] * 10;
          killCount = findFreeSlot();
          spawnUnit(killCount, 12, ch, 3, 0, 0, baseX + cx, baseY + cy, unitState[unit][16], 0);
          unitState[killCount][14] = 0;
          unitState[killCount][15] = 10;
        }
        break;

      case 11:
        if (unitState[unit][0] == computeStatRow(unit, 94)
            && spriteGrid[1 + unitState[unit][16]][unit].getElapsed()
            >= hud2.getHitTime(computeStatRow(unit, 94))) {
          int frame = spriteGrid[1 + unitState[unit][16]][unit].getFrameId();
          int[] values = new int[5];
          animations[1 + unitState[unit][16]].getBox(frame, 0, values, 2);
          int ox = values[0];
          int oy = values[1];
          int ow = values[2];
          int oh = values[3];
          int baseX = unitState[unit][7];
          int baseY = unitState[unit][8];
          spawnUnit(
            unit,
            12,
            oh * 10,
            2,
            0,
            0,
            unitState[unit][1] + ox,
            unitState[unit][2] + oy,
            unitState[unit][16],
            0
          );
          unitState[unit][14] = 10;
          unitState[unit][15] = 10;
          unitState[unit][3] = 2;
          unitState[unit][9] = -1;
          animations[1 + unitState[unit][16]].getBox(frame, 0, values, 1);
          int bx = values[0];
          int by = values[1];
          int bw = values[2];
          int bh = values[3] * 10;
          killCount = findFreeSlot();
          spawnUnit(killCount, 12, bh, 2, 0, 0, baseX + bx, baseY + by, unitState[unit][16], 0);
          unitState[killCount][14] = 0;
          unitState[killCount][15] = 10;
          unitState[killCount][3] = 2;
          unitState[killCount][9] = -1;
          animations[1 + unitState[unit][16]].getBox(frame, 0, values, 0);
          int cx = values[0];
          int cy = values[1];
          int cw = values[2];
          int ch = values[3] * 10;
          killCount = findFreeSlot();
          spawnUnit(killCount, 12, ch, 2, 0, 0, baseX + cx, baseY + cy, unitState[unit][16], 0);
          unitState[killCount][14] = 0;
          unitState[killCount][15] = 10;
          unitState[killCount][3] = 2;
          unitState[killCount][9] = -1;
        }
        break;

      case 13: {
          int frame = spriteGrid[1 + unitState[unit][16]][unit].getFrameId();
          int threshold = unitKind(unitState[unit][0]);
          if (spriteGrid[1 + unitState[unit][16]][unit].getFrameIndex() + 1 < threshold) {
            frame++;
            int count = animations[1 + unitState[unit][16]].getBoxCount(frame);
            for (int k = 0; k < count; k++) {
              int[] values = new int[5];
              animations[1 + unitState[unit][16]].getBox(frame, 0, values, k);
              int px = values[0];
              int py = values[1];
              int pw = values[2];
              int ph = values[3];
              int tx = unitState[unit][7];
              int ty = unitState[unit][8];
              if (collisionAt((unitState[unit][7] + px) >> 4, (unitState[unit][8] + py) >> 4) < 3) {
                unitState[unit][3] = -1;
                k = count;
              }
            }
          }
        }
        break;

      case 14:
        unitState[unit][2] += unitState[unit][14];
        unitState[unit][14] += unitState[unit][15];
        if (unit == activeUnit && unitState[unit][2] - cameraY2 > 220) {
          levelWon = true;
          hasBonus = false;
        } else if (unit != activeUnit && unitState[unit][2] - cameraY2 > 220) {
          unitState[unit][4] = 3;
        }
        break;

      case 15:
        gameOver = true;
        dying = true;
        if (unit == activeUnit && spriteGrid[1 + unitState[unit][16]][unit].getElapsed()
                                  >= hud2.getDuration(unitState[unit][0])) {
          levelWon = true;
          gameOver = false;
          hasBonus = true;
          dying = false;
        }
        break;

      case 16:
        hud2.drawFrame(frameTime, graphics);
        if (spriteGrid[1 + unitState[unit][16]][unit].getElapsed() >= hud2.getDuration(unitState[unit][0])) {
          hasLanded = true;
          unitState[unit][0] = computeStatRow(
            unit,
            difficulty == 0
              ? 0
              : 0
          );
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          unitState[unit][4] = 0;
          musicPlaying = true;
        }
        break;

      case 17:
        if (spriteGrid[1 + unitState[unit][16]][unit].getElapsed() >= hud2.getDuration(unitState[unit][0])) {
          unitState[unit][0] = (difficulty == 0) ? 135 : 99;
          spriteGrid[1 + unitState[unit][16]][unit].setAnimation(unitState[unit][0]);
          unitState[unit][4] = 17;
        }
        break;

      default:
        break;

    }
  }
}
