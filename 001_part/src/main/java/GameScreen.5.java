import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   public static int[] bitmap;
   public static int bufferLength;
   public static int bitCount;
   public static final byte[] IEND_CHUNK = "IEND".getBytes();
   public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
   public static int chunkLength;
   public static byte[] backupBuffer = new byte[15967];
   public static int dataOffset;
   public static int fontColor;
   public static Graphics screenGraphics = null;
   public static int paletteSize;
   public static int transparentIndex;
   public static int blinkTimer;
   public static byte[] levelData;
   public static int[] dataOffsets;
   public static boolean dataLoaded;
   public static DataInputStream dataInput;
   public static String[] labels;
   public static Graphics graphics;
   public static boolean hasFocus;
   public static int[] bonusCounts;
   public static int selection;
   public static int selectionCount;
   public static int selectionOffset;
   public static String[] labels2;
   public static int screenState;
   public static int choiceCount;
   public static String[] helpLines;
   public static int boxX2;
   public static int boxY2;
   public static int boxWidth2;
   public static int boxHeight2;
   public static int boxTop;
   public static int animFrame;
   public static int activeTextIndex;
   public static int boxCount2;
   public static int introStartTime;
   public static String creditsText;
   public static int lastLabelX;
   public static int lastLabelY;
   public static int lastLabelFlag;
   public static int labelX;
   public static int labelY;
   public static int labelWidth;
   public static int elevatorIndex;
   public static ItemSlot[] itemSlots;
   public static int doorCount;
   public static int keyCount;
   public static boolean hasExtraOption;
   public static int boxCount;
   public static int displayedScore;
   public static boolean[] bonusClaimed;
   public static int bonusCount;
   public static int blockCount;
   public static int[] board;
   public static BlockCell[] blocks;
   public static boolean[] enemyAlive;
   public static int lastRow;
   public static int[] blockedValues;
   public static int minColumn;
   public static int flagCount;
   public static boolean[] flagTaken;
   public static int[] colorCounts;
   public static int checkpointIndex;
   public static Body current;
   public static Body next;
   public static boolean facingLeft;
   public static int dropTimer;
   public static int dropCount;
   public static int state;
   public static int level;
   public static int levelNumber;
   public static int initialTarget;
   public static int brightness;
   public static int bonusRate;
   public static int languageIndex;
   public static int bombs2;
   public static int achievementCount;
   public static int maxSlot;
   public static int delayTicks;
   public static boolean endlessMode;
   public static boolean autoMode;
   public static boolean busy;
   public static boolean assetsLoaded;
   public static int blinkStart2;

   private static void showLabel(final String text, final int x, final int y, final int flags) {
      if (GameScreen.creditsText == null || !text.equals(GameScreen.creditsText) || x != GameScreen.lastLabelX || y != GameScreen.lastLabelY || flags != GameScreen.lastLabelFlag) {
         GameScreen.creditsText = text;
         GameScreen.lastLabelX = x;
         GameScreen.lastLabelY = y;
         GameScreen.lastLabelFlag = flags;
         layoutBoxText(0, text, x, y, 165, 207, 6, 8, flags, true);
         GameScreen.labelX = GameScreen.boxX2;
         GameScreen.labelY = GameScreen.boxY2;
         GameScreen.labelWidth = GameScreen.boxWidth2;
         GameScreen.elevatorIndex = GameScreen.boxHeight2;
      }

      graphics.setColor(16776960);
      drawHighlightedBox(GameScreen.labelX, GameScreen.labelY, GameScreen.labelWidth, GameScreen.elevatorIndex, 3);
      graphics.setColor(0);
      drawFrame(GameScreen.labelX + 3, GameScreen.labelY + 3, GameScreen.labelWidth - 6, GameScreen.elevatorIndex - 6);
      graphics.setColor(16776960);
      drawHLine(GameScreen.labelX + 5, GameScreen.labelY + GameScreen.elevatorIndex - 3 + 1, GameScreen.labelX + GameScreen.labelWidth - 5);
      graphics.setColor(16776960);
      drawTextLines(activeTextIndex, GameScreen.boxTop, animFrame, GameScreen.boxCount2);
      boolean canScrollUp = false;
      if (GameScreen.boxCount2 > 0) {
         canScrollUp = true;
      }

      boolean canScrollDown = false;
      if (GameScreen.boxCount2 < choiceCount) {
         canScrollDown = true;
      }

      drawScrollIndicators(canScrollUp, canScrollDown);
   }

   private static void fadeMessage(final int index) {
      if (blinkTimer > itemSlots[index].startTime + 1024) {
         doorCount = ++doorCount % 10;
         --keyCount;
         if (hasExtraOption) {
            hasFocus = true;
         }
      } else if (!hasExtraOption) {
         itemSlots[index].y = itemSlots[index].startY - (blinkTimer - itemSlots[index].startTime) * 26 / 1000;
      }

   }

   // Messages live in a ring buffer of 10 slots; the visible ones may wrap around its end.
   private static void drawMessages() {
      if (keyCount != 0) {
         setClipRect(0, 29, 176, 161);
         int first;
         int last;
         int wrapFirst;
         int wrapLast;
         if (doorCount + keyCount < 10) {
            first = doorCount;
            last = doorCount + keyCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
         } else {
            first = doorCount;
            last = 9;
            wrapFirst = 0;
            wrapLast = doorCount + keyCount - 1 - 10;
         }

         int start = 0;
         if (first >= 0) {
            start = first;
         }

         for(int index = start; index <= last; ++index) {
            drawMessage(index);
         }

         if (wrapFirst != -1) {
            int wrapStart = 0;
            if (wrapFirst >= 0) {
               wrapStart = wrapFirst;
            }

            for(int index = wrapStart; index <= wrapLast; ++index) {
               drawMessage(index);
            }
         }

         setClipRect(0, 0, 176, 220);
      }
   }

   private static void drawMessage(final int index) {
      if (itemSlots[index].plain) {
         drawString(itemSlots[index].text, itemSlots[index].x, itemSlots[index].y, 33);
      } else {
         graphics.setColor(itemSlots[index].color);
         if (itemSlots[index].blinkPeriod != 0 && (blinkTimer - itemSlots[index].startTime) / itemSlots[index].blinkPeriod % 2 != 0) {
            fontColor = 0;
         } else {
            fontColor = itemSlots[index].textColor;
         }

         drawText(1024, itemSlots[index].text, itemSlots[index].x, itemSlots[index].y, 33);
      }

   }

   private static void addMessage(final String text, final int color, int x, int y, int blinkPeriod, final int textColor) {
      if (hasExtraOption && keyCount != 0) {
         doorCount = 0;
         keyCount = 0;
         hasFocus = true;
      }

      int halfWidth = measureText(1024, text);
      halfWidth >>= 1;
      if (x - halfWidth <= 9) {
         x = 9 + halfWidth + 1;
      } else if (x + halfWidth >= 9 + 95) {
         x = 9 + 95 - halfWidth - 1;
      }

      if (!hasExtraOption && (y = lowestMessageY(y, fontHeight(1024) + 4)) >= 190) {
         return;
      }

      ++keyCount;
      int slot = (doorCount + keyCount - 1) % 10;
      itemSlots[slot].text = text;
      itemSlots[slot].plain = false;
      itemSlots[slot].color = color;
      itemSlots[slot].y = y;
      itemSlots[slot].x = x;
      itemSlots[slot].startTime = blinkTimer;
      itemSlots[slot].startY = y;
      itemSlots[slot].blinkPeriod = blinkPeriod;
      itemSlots[slot].textColor = textColor;
   }

   private static int lowestMessageY(final int minY, final int spacing) {
      int result = minY;
      if (keyCount == 0) {
         return minY;
      } else {
         int lowest = 29;
         int first;
         int last;
         int wrapFirst;
         int wrapLast;
         if (doorCount + keyCount < 10) {
            first = doorCount;
            last = doorCount + keyCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
         } else {
            first = doorCount;
            last = 9;
            wrapFirst = 0;
            wrapLast = doorCount + keyCount - 1 - 10;
         }

         int start = 0;
         if (first >= 0) {
            start = first;
         }

         for(int index = start; index <= last; ++index) {
            if (itemSlots[index].y > lowest) {
               lowest = itemSlots[index].y;
            }
         }

         if (wrapFirst != -1) {
            int wrapStart = 0;
            if (wrapFirst >= 0) {
               wrapStart = wrapFirst;
            }

            for(int index = wrapStart; index <= wrapLast; ++index) {
               if (itemSlots[index].y > lowest) {
                  lowest = itemSlots[index].y;
               }
            }
         }

         int candidate = lowest + spacing;
         if (candidate > result) {
            result = candidate;
         }

         return result;
      }
   }

   private static int stepScore() {
      if (displayedScore == boxCount) {
         return displayedScore;
      } else if (displayedScore == boxCount - 1) {
         ++displayedScore;
         return displayedScore;
      } else {
         displayedScore += boxCount - displayedScore >> 1;
         return displayedScore;
      }
   }

   private static void awardClear(int size, boolean special) {
      int points;
      if (size <= 3) {
         points = 40;
      } else if (size == 4) {
         points = 40;
      } else if (size == 5) {
         points = 60;
      } else if (size == 6) {
         points = 100;
      } else if (size == 7) {
         points = 180;
      } else if (size == 8) {
         points = 250;
      } else if (size == 9) {
         points = 1000;
      } else if (size == 10) {
         points = 2000;
      } else {
         points = 2000 + (size - 10) * 1000;
      }

      boxCount += points;
      if (blockCount != 0) {
         int comboSum = 0;

         for(int step = 1; step <= blockCount; ++step) {
            comboSum += step;
         }

         int comboBonus = (90 + 10 * level) * (comboSum + size - 4);
         boxCount += comboBonus;
         if (blockCount == 1) {
            addMessage(labels[56], 16711680, 56, 109, 0, 16776960);
         } else {
            addMessage(labels[56], 16711680, 56, 109, 1000 / blockCount, 16776960);
         }
      } else if (size > 8) {
         addMessage(labels[57], 16711680, 56, 109, 250, 16776960);
      }

      if (!endlessMode) {
         int progressAfter = (levelNumber + size) * 2 - 1;
         int progressBefore = levelNumber * 2 - 1;
         boolean targetReached = false;
         if (progressAfter / initialTarget >= 1) {
            targetReached = true;
         }

         boolean limitPassed = false;
         if (levelNumber + size > 20) {
            limitPassed = true;
         }

         if (targetReached && progressBefore / initialTarget < 1) {
            addMessage(labels[60], 16711680, 56, 109, 250, 16776960);
         }

         if (limitPassed && levelNumber <= 20) {
            addMessage(labels[61], 16711680, 56, 109, 250, 16776960);
            blinkStart2 = blinkTimer;
         }
      }

      if (special) {
         playEffect(6, 1);
      } else {
         playEffect(4, 1);
      }

   }

   private static void unlockBonus(int color, boolean showMessage) {
      color -= 2;
      if (!bonusClaimed[color]) {
         ++bonusCount;
         bonusClaimed[color] = true;
         boxCount += 250 * level + bonusCount * 50 * level;
         if (showMessage) {
            addMessage(labels[59], 16711680, 56, 109, 250, 16776960);
         }

         playEffect(1, 1);
      }

   }

   private static int replaceCellRange(final int from, final int to, int replacement) {
      int replaced = 0;

      for(int cell = 0; cell < 144; ++cell) {
         if (board[cell] >= from && board[cell] <= to) {
            board[cell] = replacement;
            ++replaced;
         }
      }

      return replaced;
   }

   private static void clearVisited() {
      for(int index = 0; index <= lastRow; ++index) {
         blocks[index].x = -1;
         blocks[index].y = -1;
      }

      lastRow = -1;
   }

   private static int countGroup(int x, int y) {
      return floodFillSize(x, y, 0, false);
   }

   private static boolean isVisited(int x, int y) {
      for(int index = 0; index <= lastRow; ++index) {
         if (blocks[index].x == x && blocks[index].y == y) {
            return true;
         }
      }

      return false;
   }

   // Collects the connected cells of the same value; odd rows are shifted, so their diagonal neighbours lie to the left.
   private static int floodFillSize(int x, int y, int size, boolean mark) {
      if (isVisited(x, y)) {
         return size;
      } else {
         int value;
         if (!isGroupValue(value = board[y * 8 + x])) {
            return size;
         } else {
            ++size;
            ++lastRow;
            blocks[lastRow].x = x;
            blocks[lastRow].y = y;
            if (mark) {
               enemyAlive[y * 8 + x] = true;
            }

            if (y > 0 && board[(y - 1) * 8 + x] == value) {
               size = floodFillSize(x, y - 1, size, mark);
            }

            if (y < 17 && board[(y + 1) * 8 + x] == value) {
               size = floodFillSize(x, y + 1, size, mark);
            }

            if (x < 7 && board[y * 8 + (x + 1)] == value) {
               size = floodFillSize(x + 1, y, size, mark);
            }

            if (x > 0 && board[y * 8 + (x - 1)] == value) {
               size = floodFillSize(x - 1, y, size, mark);
            }

            if (y % 2 == 1) {
               if (y > 0 && x > 0 && board[(y - 1) * 8 + (x - 1)] == value) {
                  size = floodFillSize(x - 1, y - 1, size, mark);
               }

               if (y < 17 && x > 0 && board[(y + 1) * 8 + (x - 1)] == value) {
                  size = floodFillSize(x - 1, y + 1, size, mark);
               }
            } else {
               if (y > 0 && x < 7 && board[(y - 1) * 8 + (x + 1)] == value) {
                  size = floodFillSize(x + 1, y - 1, size, mark);
               }

               if (y < 17 && x < 7 && board[(y + 1) * 8 + (x + 1)] == value) {
                  size = floodFillSize(x + 1, y + 1, size, mark);
               }
            }

            return size;
         }
      }
   }

   private static int addToVisitedCells(final int delta) {
      int count = 0;

      for(int index = 0; index <= lastRow; ++index) {
         board[blocks[index].y * 8 + blocks[index].x] += delta;
         ++count;
      }

      return count;
   }

   // Keeps only the groups with at least minSize cells in the visited list.
   private static int pruneGroups(final int minSize) {
      for(int cell = 0; cell < enemyAlive.length; ++cell) {
         enemyAlive[cell] = false;
      }

      clearVisited();

      for(int row = 0; row <= 17; ++row) {
         for(int column = 0; column <= 7; ++column) {
            if (isGroupValue(board[row * 8 + column])) {
               int groupSize;
               if ((groupSize = floodFillSize(column, row, 0, true)) < minSize && groupSize > 0) {
                  for(int index = lastRow - groupSize + 1; index <= lastRow; ++index) {
                     blocks[index].y = -1;
                     blocks[index].x = -1;
                  }

                  lastRow -= groupSize;
               }
            }
         }
      }

      return lastRow + 1;
   }

   private static boolean isGroupValue(final int value) {
      if (value == 0) {
         return false;
      } else if (value >= minColumn && value <= flagCount) {
         for(int index = 0; index < blockedValues.length; ++index) {
            if (blockedValues[index] == value) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static int applyToVisited(final int delta, final boolean consume) {
      int count = 0;

      for(int index = 0; index <= lastRow; ++index) {
         int value = board[blocks[index].y * 8 + blocks[index].x];
         board[blocks[index].y * 8 + blocks[index].x] += delta;
         if (consume) {
            consumeTarget(value, 1);
         }

         ++count;
      }

      return count;
   }

   private static void consumeTarget(int color, int amount) {
      if (color >= 2 && color <= 9) {
         colorCounts[color - 2] -= amount;
         checkpointIndex -= amount;
         if (colorCounts[color - 2] <= 0) {
            flagTaken[color - 2] = true;
            boolean keepPlaying = false;
            if (levelNumber == initialTarget || checkpointIndex > 0) {
               keepPlaying = true;
            }

            // The exhausted color no longer appears in the upcoming piece.
            if (keepPlaying) {
               if (next.first == color) {
                  next.first = pickTargetSlot();
               }

               if (next.second == color) {
                  next.second = pickTargetSlot();
               }

               if (next.third == color) {
                  next.third = pickTargetSlot();
               }
            }

            unlockBonus(color, true);
         }

      }
   }

   // Picks a random value in the allowed range, skipping colors that are already exhausted.
   private static int pickTargetSlot() {
      int slot;

      do {
         slot = achievementCount + randomPositive() % (maxSlot - achievementCount + 1);
         if (slot > 9) {
            break;
         }
      } while(flagTaken[slot - 2]);

      return slot;
   }

   private static void resetPlay(boolean spawn) {
      if (!assetsLoaded) {
         current = new Body();
      }

      current.startTick = 0;
      current.row = 0;
      current.column = 0;
      current.flipped = true;
      current.first = 0;
      current.second = 0;
      current.third = 0;
      current.timer = 0;
      if (!assetsLoaded) {
         next = new Body();
      }

      next.startTick = 0;
      next.row = 0;
      next.column = 0;
      next.flipped = true;
      next.first = 0;
      next.second = 0;
      next.third = 0;
      if (spawn) {
         spawnPiece();
      }

      facingLeft = false;
      dropTimer = 0;
      dropCount = 0;
      clearKeys();
      dropTimer = 0;
      dropCount = 0;
   }

   private static void finishPlacement(boolean spawn) {
      busy = true;
      if (levelNumber != initialTarget && checkpointIndex <= 0) {
         autoMode = true;
         state = 0;
      } else {
         for(int column = 0; column <= 7; ++column) {
            int value;
            if ((value = board[8 + column]) >= 2 && value <= 9) {
               playEffect(5, 1);
               enterSpawnPhase();
               return;
            }
         }

         facingLeft = false;
         dropTimer = 0;
         dropCount = 0;
         clearKeys();
         if (spawn) {
            spawnPiece();
            if (current.first >= 2 && current.first <= 9) {
               int first = current.first;
               ++colorCounts[first - 2];
               ++checkpointIndex;
            }

            if (current.second >= 2 && current.second <= 9) {
               int second = current.second;
               ++colorCounts[second - 2];
               ++checkpointIndex;
            }

            if (current.third >= 2 && current.third <= 9) {
               int third = current.third;
               ++colorCounts[third - 2];
               ++checkpointIndex;
            }
         }

         state = 0;
      }
   }

   private static boolean canDropPiece() {
      int lowerFrom;
      int lowerTo;
      int upperFrom;
      int upperTo;
      if (current.row == 16) {
         return true;
      } else {
         if (current.row % 2 == 1) {
            if (current.flipped) {
               lowerFrom = current.column - 2 >> 1;
               lowerTo = current.column + 1 >> 1;
               upperFrom = current.column - 2 >> 1;
               upperTo = current.column - 1 >> 1;
            } else {
               lowerFrom = current.column - 1 >> 1;
               lowerTo = current.column >> 1;
               upperFrom = current.column - 3 >> 1;
               upperTo = current.column >> 1;
            }

            if (lowerFrom < 0 && lowerFrom != -64) {
               lowerFrom = 0;
            }

            if (upperFrom < 0 && upperFrom != -64) {
               upperFrom = 0;
            }

            if (lowerTo > 7) {
               lowerTo = 7;
            }

            if (upperTo > 6) {
               upperTo = 6;
            }
         } else {
            if (current.flipped) {
               lowerFrom = current.column - 3 >> 1;
               lowerTo = current.column >> 1;
               upperFrom = current.column - 1 >> 1;
               upperTo = current.column >> 1;
            } else {
               lowerFrom = current.column - 2 >> 1;
               lowerTo = current.column - 1 >> 1;
               upperFrom = current.column - 2 >> 1;
               upperTo = current.column + 1 >> 1;
            }

            if (lowerFrom < 0 && lowerFrom != -64) {
               lowerFrom = 0;
            }

            if (upperFrom < 0 && upperFrom != -64) {
               upperFrom = 0;
            }

            if (lowerTo > 6) {
               lowerTo = 6;
            }

            if (upperTo > 7) {
               upperTo = 7;
            }
         }

         int column;
         if (current.row + 2 >= 2 && lowerFrom != -64 && lowerTo != -64) {
            for(column = lowerFrom; column <= lowerTo; ++column) {
               if (board[(current.row + 2) * 8 + column] != 0) {
                  return true;
               }
            }
         }

         if (current.row + 1 >= 2 && upperFrom != -64 && upperTo != -64) {
            for(column = upperFrom; column <= upperTo; ++column) {
               if (board[(current.row + 1) * 8 + column] != 0) {
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }

   private static void updateFall() {
      int rowsPassed;
      if ((rowsPassed = 18 * (blinkTimer - current.startTick) / bombs2) > current.row) {
         if (canDropPiece()) {
            playEffect(7, 1);
            current.timer = 0;
            startBlock();
            return;
         }

         ++current.row;
      }

      if (rowsPassed == 0) {
         current.timer = 1000;
      } else {
         current.timer = 18000 * (blinkTimer - current.startTick) / bombs2 % (1000 * rowsPassed);
      }

   }

   private static void spawnPiece() {
      current.startTick = blinkTimer;
      current.column = 8;
      current.row = 0;
      current.flipped = next.flipped;
      current.first = next.first;
      current.second = next.second;
      current.third = next.third;
      current.timer = 0;
      next.flipped = true;
      next.first = pickTargetSlot();
      next.second = pickTargetSlot();
      next.third = pickTargetSlot();
      int slot;
      if (brightness > 0 && 1 + randomPositive() % 100 <= brightness) {
         if ((slot = 1 + randomPositive() % 3) == 1) {
            next.first = 11;
         } else if (slot == 2) {
            next.second = 11;
         } else if (slot == 3) {
            next.third = 11;
         }
      }

      if (languageIndex > 0 && 1 + randomPositive() % 100 <= languageIndex) {
         if ((slot = 1 + randomPositive() % 3) == 1) {
            next.first = 10;
         } else if (slot == 2) {
            next.second = 10;
         } else if (slot == 3) {
            next.third = 10;
         }
      }

      if (bonusRate != 0) {
         if (delayTicks >= bonusRate) {
            if ((slot = 1 + randomPositive() % 3) == 1) {
               next.first = 12;
            } else if (slot == 2) {
               next.second = 12;
            } else if (slot == 3) {
               next.third = 12;
            }

            delayTicks = 0;
         } else {
            delayTicks += 3;
         }
      }

      blockCount = 0;
   }
}
