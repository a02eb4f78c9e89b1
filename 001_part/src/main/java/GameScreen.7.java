import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameScreen - Main game screen with full gameplay logic
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] bitmap;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static Graphics offScreenGraphics = null;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int bufferLength;
    public static byte[] headerBytes;
    public static Graphics graphics;
    public static boolean repaintPending;
    public static boolean inputLocked;
    public static ByteArrayInputStream resourceStream;
    public static int[] prevRowBits;
    public static int chunkSize;
    public static int animFrame;
    public static int activeTextIndex;
    public static int lastGroundY;
    public static String currentText;
    // 17 rows of 8 cells; 0 is empty, 15/16/17 mark cells reserved by falling blocks
    public static int[] board;
    public static Piece currentPiece;
    public static int landedCount;
    public static int[] landedRows;
    public static int[] landedCols;
    public static int[] landedColors;
    public static Block[] movingBlocks;
    public static int movingCount;
    public static boolean recordLanding;
    public static int scanIndex;
    public static int updateIndex;
    public static int fallTimer;
    public static int[] specialCols;
    public static int[] specialRows;
    public static int[] specialColors;
    public static int specialCount;
    public static boolean piecePointsUp;
    public static int pieceColumn;
    public static int pieceRow;
    public static int pieceLeft;
    public static int pieceRight;
    public static int pieceCenter;
    public static boolean pieceLastStep;
    public static int dropPhase;
    public static boolean suppressSettle;

    /**
     * Picks where a block at the given position moves next:
     * 0 down-right, 1 down-left, 2 straight down, 3 left, 4 right,
     * 6 wait for a reserved cell, 5 stay.
     */
    private static int findFallDirection(int x, int row) {
        boolean upCell = isUpCell(x, row);
        int shift;
        int belowLeft;
        int belowRight;
        int belowFarLeft;
        int belowFarRight;
        int sideLeft;
        int sideRight;
        if (row % 2 == 1) {
            shift = 1;
            belowLeft = cellAt(x - 2 >> 1, row + 1);
            belowRight = cellAt(x - 1 >> 1, row + 1);
            belowFarLeft = cellAt(x - 4 >> 1, row + 1);
            belowFarRight = cellAt(x + 1 >> 1, row + 1);
            sideLeft = cellAt(x - 2 >> 1, row);
            sideRight = cellAt(x + 1 >> 1, row);
        } else {
            shift = 0;
            belowLeft = cellAt(x - 1 >> 1, row + 1);
            belowRight = cellAt(x >> 1, row + 1);
            belowFarLeft = cellAt(x - 3 >> 1, row + 1);
            belowFarRight = cellAt(x + 2 >> 1, row + 1);
            sideLeft = cellAt(x - 3 >> 1, row);
            sideRight = cellAt(x >> 1, row);
        }
        if (row != 17) {
            if (belowLeft == 0 && belowRight == 0) {
                return 2;
            }
            if (!upCell && (belowLeft == 0 || belowLeft == 16) && (belowRight == 0 || belowRight == 17)) {
                return 2;
            }
            if (!upCell && belowLeft == 0 && x >= 1) {
                return 1;
            }
            if (!upCell && belowRight == 0 && x <= 16 - shift) {
                return 0;
            }
            if (upCell && (belowLeft == 0 || belowLeft == 17) && (belowFarLeft == 0 || belowFarLeft == 16) && x >= 1 && upCell
                    && (belowRight == 0 || belowRight == 16) && (belowFarRight == 0 || belowFarRight == 17) && x <= 16 - shift) {
                if (nextRandom() % 2 == 0) {
                    return 1;
                }
                return 0;
            }
            if (upCell && (belowLeft == 0 || belowLeft == 17) && (belowFarLeft == 0 || belowFarLeft == 16) && x >= 1) {
                return 1;
            }
            if (upCell && (belowRight == 0 || belowRight == 16) && (belowFarRight == 0 || belowFarRight == 17) && x <= 16 - shift) {
                return 0;
            }
            if (belowLeft == 17 || belowLeft == 16 || belowLeft == 15 || belowRight == 17 || belowRight == 16 || belowRight == 15) {
                return 6;
            }
        }
        if (upCell) {
            if (sideLeft == 0 && sideRight != 0 && x > 1) {
                return 3;
            }
            if (sideLeft != 0 && sideRight == 0 && x < shift + 15) {
                return 4;
            }
            if (sideLeft == 0 && sideRight == 0) {
                if (x == 1) {
                    return 4;
                }
                if (x == shift + 15) {
                    return 3;
                }
                if (nextRandom() % 2 == 0) {
                    return 3;
                }
                return 4;
            }
            return 6;
        }
        return 5;
    }

    private static int leftTargetColumn(int x, int row, int direction) {
        boolean upCell = isUpCell(x, row);
        if (direction == 0) {
            if (upCell) {
                return x - 1 >> 1;
            }
            return x >> 1;
        }
        if (direction == 4) {
            if (upCell) {
                return x >> 1;
            }
            return x - 1 >> 1;
        }
        if (direction == 1) {
            if (upCell) {
                int column;
                if ((column = x - 3 >> 1) < 0) {
                    return 0;
                }
                return column;
            }
            return x - 2 >> 1;
        }
        if (direction == 3) {
            if (upCell) {
                return x - 2 >> 1;
            }
            int column;
            if ((column = x - 3 >> 1) < 0) {
                return 0;
            }
            return column;
        }
        if (direction == 2) {
            if (upCell) {
                return x - 1 >> 1;
            }
            return x - 2 >> 1;
        }
        if (direction == 6) {
            if (upCell) {
                return x - 2 >> 1;
            }
            return x - 1 >> 1;
        }
        return -1;
    }

    private static int rightTargetColumn(int x, int row, int direction) {
        boolean upCell = isUpCell(x, row);
        if (direction == 0) {
            if (upCell) {
                return x + 1 >> 1;
            }
            return x >> 1;
        }
        if (direction == 4) {
            if (upCell) {
                return x >> 1;
            }
            return x + 1 >> 1;
        }
        if (direction == 1) {
            if (upCell) {
                return x - 1 >> 1;
            }
            return x - 2 >> 1;
        }
        if (direction == 3) {
            if (upCell) {
                return x - 2 >> 1;
            }
            return x - 1 >> 1;
        }
        if (direction == 2) {
            if (upCell) {
                return x - 1 >> 1;
            }
            return x >> 1;
        }
        if (direction == 6) {
            if (upCell) {
                return x >> 1;
            }
            return x - 1 >> 1;
        }
        return -1;
    }

    /** Marks the cells a block moving in the given direction will occupy. */
    private static void reserveTarget(int x, int row, int direction) {
        int left = leftTargetColumn(x, row, direction);
        int right = rightTargetColumn(x, row, direction);
        if (direction == 2 || direction == 1 || direction == 0) {
            row++;
        }
        if (left == right) {
            board[row * 8 + left] = 15;
            return;
        }
        if (board[row * 8 + left] == 16) {
            board[row * 8 + left] = 15;
        } else {
            board[row * 8 + left] = 17;
        }
        if (board[row * 8 + right] == 17) {
            board[row * 8 + right] = 15;
            return;
        }
        board[row * 8 + right] = 16;
    }

    /** Clears the reservation made by {@link #reserveTarget(int, int, int)}. */
    private static void releaseTarget(int x, int row, int direction) {
        int left = leftTargetColumn(x, row, direction);
        int right = rightTargetColumn(x, row, direction);
        if (direction == 2 || direction == 1 || direction == 0) {
            row++;
        }
        if (left == right) {
            board[row * 8 + left] = 0;
            return;
        }
        if (board[row * 8 + left] == 17) {
            board[row * 8 + left] = 0;
        } else {
            board[row * 8 + left] = 16;
        }
        if (board[row * 8 + right] == 16) {
            board[row * 8 + right] = 0;
            return;
        }
        board[row * 8 + right] = 17;
    }

    /** Starts a block moving, or places it on the board when it cannot move; returns true while it moves. */
    private static boolean dropBlock(int x, int row, int color) {
        int direction;
        if ((direction = findFallDirection(x, row)) == 2) {
            addMovingBlock(x, row, color, 2);
            reserveTarget(x, row, 2);
            return true;
        }
        if (direction == 1) {
            addMovingBlock(x, row, color, 1);
            reserveTarget(x, row, 1);
            return true;
        }
        if (direction == 0) {
            addMovingBlock(x, row, color, 0);
            reserveTarget(x, row, 0);
            return true;
        }
        if (direction == 3) {
            addMovingBlock(x, row, color, 3);
            reserveTarget(x, row, 3);
            return true;
        }
        if (direction == 4) {
            addMovingBlock(x, row, color, 4);
            reserveTarget(x, row, 4);
            return true;
        }
        if (direction == 6) {
            addMovingBlock(x, row, color, 6);
            reserveTarget(x, row, 6);
            return true;
        }
        int column;
        if (row % 2 == 1) {
            column = x >> 1;
        } else {
            column = x - 1 >> 1;
        }
        board[row * 8 + column] = color;
        if (color < 2 || color > 10) {
            specialCols[specialCount] = column;
            specialRows[specialCount] = row;
            specialColors[specialCount] = color;
            specialCount++;
        }
        if (recordLanding) {
            landedCols[landedCount] = column;
            landedRows[landedCount] = row;
            landedColors[landedCount] = color;
            landedCount++;
        }
        return false;
    }

    /** Lifts every unsupported block off the board and lets it fall; returns how many started falling. */
    private static int applyGravity() {
        specialCount = 0;
        fallTimer = 0;
        recordLanding = false;
        int fallen = 0;
        for (int row = 16; row >= 0; row--) {
            int oddRow = 0;
            if (row % 2 == 1) {
                oddRow = 1;
            }
            for (int column = 0; column <= 7; column++) {
                int color;
                if ((color = board[row * 8 + column]) != 0 && color != 13 && color != 16 && color != 17 && color != 15) {
                    int belowLeft = cellAt(oddRow != 0 ? column - 1 : column, row + 1);
                    int belowRight = cellAt(oddRow != 0 ? column : column + 1, row + 1);
                    if (belowLeft == 0 || belowLeft == 16 || belowLeft == 17 || belowLeft == 15 || belowRight == 0 || belowRight == 16 || belowRight == 17
                            || belowRight == 15) {
                        board[row * 8 + column] = 0;
                        dropBlock(oddRow != 0 ? (column << 1) + 1 : (column << 1) + 2, row, color);
                        fallen++;
                    }
                }
            }
        }
        if (fallen == 0 && !suppressSettle) {
            onGravitySettled(true);
        } else {
            dropPhase = 5;
        }
        return fallen;
    }

    private static void addMovingBlock(int x, int row, int color, int motion) {
        movingBlocks[movingCount].x = x;
        movingBlocks[movingCount].row = row;
        movingBlocks[movingCount].color = color;
        movingBlocks[movingCount].motion = motion;
        movingCount++;
    }

    private static void removeMovingBlock(int index) {
        for (int i = index; i < movingCount - 1; i++) {
            movingBlocks[i].x = movingBlocks[i + 1].x;
            movingBlocks[i].row = movingBlocks[i + 1].row;
            movingBlocks[i].color = movingBlocks[i + 1].color;
            movingBlocks[i].motion = movingBlocks[i + 1].motion;
        }
        movingCount--;
        if (index <= updateIndex) {
            updateIndex--;
        }
        if (index <= scanIndex) {
            scanIndex--;
        }
    }

    /** Ordering key of a moving block: by row, then from right to left. */
    private static int movingBlockSortKey(int index) {
        return (movingBlocks[index].row << 1) * 8 + (16 - movingBlocks[index].x);
    }

    /** Heap sift-down of the moving block at index within the first count entries. */
    private static void siftDown(int index, int count) {
        int key = movingBlockSortKey(index);
        int child;
        for (; (index << 1) + 1 < count; index = child) {
            if ((child = (index << 1) + 1) + 1 < count && movingBlockSortKey(child + 1) < movingBlockSortKey(child)) {
                child++;
            }
            if (key <= movingBlockSortKey(child)) {
                return;
            }
            swapMovingBlocks(index, child);
        }
    }

    private static void swapMovingBlocks(int first, int second) {
        int x = movingBlocks[first].x;
        int row = movingBlocks[first].row;
        int color = movingBlocks[first].color;
        int motion = movingBlocks[first].motion;
        movingBlocks[first].x = movingBlocks[second].x;
        movingBlocks[first].row = movingBlocks[second].row;
        movingBlocks[first].color = movingBlocks[second].color;
        movingBlocks[first].motion = movingBlocks[second].motion;
        movingBlocks[second].x = x;
        movingBlocks[second].row = row;
        movingBlocks[second].color = color;
        movingBlocks[second].motion = motion;
    }

    private static void startPieceDrop() {
        if (dropPhase != 0) {
            return;
        }
        pieceLastStep = false;
        fallTimer = 0;
        piecePointsUp = currentPiece.pointsUp;
        pieceColumn = currentPiece.column;
        pieceRow = currentPiece.row;
        pieceLeft = 0;
        pieceRight = 1;
        pieceCenter = 2;
        addMovingBlock(currentPiece.column - 1, currentPiece.pointsUp ? currentPiece.row + 1 : currentPiece.row, currentPiece.leftColor, 9);
        addMovingBlock(currentPiece.column + 1, currentPiece.pointsUp ? currentPiece.row + 1 : currentPiece.row, currentPiece.rightColor, 9);
        addMovingBlock(currentPiece.column, currentPiece.pointsUp ? currentPiece.row : currentPiece.row + 1, currentPiece.centerColor, 9);
        if (!stepPieceDown()) {
            landPiece();
            return;
        }
        dropPhase = 1;
    }

    /** Moves the three-block piece one step if it can; returns false once it has come to rest. */
    private static boolean stepPieceDown() {
        if (pieceLastStep) {
            return false;
        }
        int oddRow;
        int aligned;
        if (pieceRow % 2 == 1) {
            oddRow = 1;
            int flag = 0;
            if (pieceColumn % 2 == 1) {
                flag = 1;
            }
            aligned = flag;
        } else {
            oddRow = 0;
            int flag = 0;
            if (pieceColumn % 2 == 0) {
                flag = 1;
            }
            aligned = flag;
        }
        if (piecePointsUp) {
            int from;
            int to;
            if (oddRow != 0) {
                from = pieceColumn - 2 >> 1;
                to = pieceColumn + 1 >> 1;
            } else {
                from = pieceColumn - 3 >> 1;
                to = pieceColumn >> 1;
            }
            int free = 1;
            for (int column = from; column <= to; column++) {
                if (cellAt(column, pieceRow + 2) != 0) {
                    free = 0;
                }
            }
            if (free != 0) {
                pieceRow++;
                movingBlocks[pieceLeft].motion = 2;
                movingBlocks[pieceRight].motion = 2;
                movingBlocks[pieceCenter].motion = 2;
                return true;
            }
            if (aligned != 0 && cellAt(pieceColumn - 3 >> 1, pieceRow + 2) != 0 && cellAt(pieceColumn - 1 >> 1, pieceRow + 2) == 0
                    && cellAt(pieceColumn + 1 >> 1, pieceRow + 2) == 0) {
                pieceColumn++;
                pieceRow++;
                movingBlocks[pieceLeft].motion = 0;
                movingBlocks[pieceRight].motion = 0;
                movingBlocks[pieceCenter].motion = 0;
                return true;
            }
            if (aligned != 0 && pieceColumn >= 3 && cellAt(pieceColumn - 3 >> 1, pieceRow + 2) == 0 && cellAt(pieceColumn - 1 >> 1, pieceRow + 2) == 0
                    && cellAt(pieceColumn + 1 >> 1, pieceRow + 2) != 0) {
                pieceColumn--;
                pieceRow++;
                movingBlocks[pieceLeft].motion = 1;
                movingBlocks[pieceRight].motion = 1;
                movingBlocks[pieceCenter].motion = 1;
                return true;
            }
            if (aligned == 0 && cellAt(pieceColumn >> 1, pieceRow + 1) == 0 && cellAt(pieceColumn - 2 >> 1, pieceRow + 2) != 0 && cellAt(pieceColumn >> 1, pieceRow + 2) == 0) {
                piecePointsUp = false;
                pieceColumn++;
                pieceRow++;
                int swap = pieceRight;
                pieceRight = pieceCenter;
                pieceCenter = swap;
                movingBlocks[pieceLeft].motion = 4;
                movingBlocks[pieceRight].motion = 7;
                movingBlocks[pieceCenter].motion = 2;
                return true;
            }
            if (aligned == 0 && pieceColumn >= 3 && cellAt(pieceColumn - 2 >> 1, pieceRow + 1) == 0 && cellAt(pieceColumn - 2 >> 1, pieceRow + 2) == 0
                    && cellAt(pieceColumn >> 1, pieceRow + 2) != 0) {
                piecePointsUp = false;
                pieceColumn--;
                pieceRow++;
                int swap = pieceLeft;
                pieceLeft = pieceCenter;
                pieceCenter = swap;
                movingBlocks[pieceLeft].motion = 8;
                movingBlocks[pieceRight].motion = 3;
                movingBlocks[pieceCenter].motion = 2;
                return true;
            }
            if (aligned == 0 && pieceColumn == 14 && cellAt(pieceColumn - 2 >> 1, pieceRow + 2) != 0 && cellAt(pieceColumn >> 1, pieceRow + 2) != 0) {
                piecePointsUp = true;
                movingBlocks[pieceLeft].motion = 3;
                movingBlocks[pieceRight].motion = 3;
                movingBlocks[pieceCenter].motion = 4;
                pieceLastStep = true;
                return true;
            }
            if (aligned == 0 && pieceColumn == 2 && cellAt(pieceColumn - 2 >> 1, pieceRow + 2) == 0 && cellAt(pieceColumn >> 1, pieceRow + 2) == 0) {
                piecePointsUp = true;
                int swap = pieceLeft;
                pieceLeft = pieceRight;
                pieceRight = swap;
                movingBlocks[pieceLeft].motion = 4;
                movingBlocks[pieceRight].motion = 4;
                movingBlocks[pieceCenter].motion = 3;
                pieceLastStep = true;
                return true;
            }
            if (aligned == 0 && pieceColumn >= 3 && cellAt(pieceColumn - 3 >> 1, pieceRow + 1) == 0 && cellAt(pieceColumn + 1 >> 1, pieceRow + 1) == 0
                    && cellAt(pieceColumn - 2 >> 1, pieceRow + 2) != 0 && cellAt(pieceColumn >> 1, pieceRow + 2) != 0) {
                piecePointsUp = false;
                pieceRow++;
                movingBlocks[pieceLeft].motion = 3;
                movingBlocks[pieceRight].motion = 4;
                movingBlocks[pieceCenter].motion = 2;
                pieceLastStep = true;
                return true;
            }
        } else {
            int lowerFrom;
            int lowerTo;
            int upperFrom;
            int upperTo;
            if (oddRow != 0) {
                lowerFrom = pieceColumn - 1 >> 1;
                lowerTo = pieceColumn >> 1;
                upperFrom = pieceColumn - 3 >> 1;
                upperTo = pieceColumn >> 1;
            } else {
                lowerFrom = pieceColumn - 2 >> 1;
                lowerTo = pieceColumn - 1 >> 1;
                upperFrom = pieceColumn - 2 >> 1;
                upperTo = pieceColumn + 1 >> 1;
            }
            int free = 1;
            for (int column = lowerFrom; free != 0 && column <= lowerTo; column++) {
                if (cellAt(column, pieceRow + 2) != 0) {
                    free = 0;
                }
            }
            for (int column = upperFrom; free != 0 && column <= upperTo; column++) {
                if (cellAt(column, pieceRow + 1) != 0) {
                    free = 0;
                }
            }
            if (free != 0) {
                pieceRow++;
                movingBlocks[pieceLeft].motion = 2;
                movingBlocks[pieceRight].motion = 2;
                movingBlocks[pieceCenter].motion = 2;
                return true;
            }
            if (aligned == 0 && cellAt(pieceColumn + 1 >> 1, pieceRow + 1) == 0 && cellAt(pieceColumn - 2 >> 1, pieceRow + 2) != 0 && cellAt(pieceColumn >> 1, pieceRow + 2) == 0) {
                pieceColumn++;
                pieceRow++;
                movingBlocks[pieceLeft].motion = 0;
                movingBlocks[pieceRight].motion = 0;
                movingBlocks[pieceCenter].motion = 0;
                return true;
            }
            if (aligned == 0 && pieceColumn >= 3 && cellAt(pieceColumn - 3 >> 1, pieceRow + 1) == 0 && cellAt(pieceColumn - 2 >> 1, pieceRow + 2) == 0
                    && cellAt(pieceColumn >> 1, pieceRow + 2) != 0) {
                pieceColumn--;
                pieceRow++;
                movingBlocks[pieceLeft].motion = 1;
                movingBlocks[pieceRight].motion = 1;
                movingBlocks[pieceCenter].motion = 1;
                return true;
            }
        }
        if (pieceRow == 16) {
            return false;
        }
        return false;
    }

    /** Takes the piece's three blocks out of the moving list and drops each onto the board. */
    private static void landPiece() {
        fallTimer = 0;
        specialCount = 0;
        int leftX = movingBlocks[pieceLeft].x;
        int leftRow = movingBlocks[pieceLeft].row;
        int leftColor = movingBlocks[pieceLeft].color;
        int rightX = movingBlocks[pieceRight].x;
        int rightRow = movingBlocks[pieceRight].row;
        int rightColor = movingBlocks[pieceRight].color;
        int centerX = movingBlocks[pieceCenter].x;
        int centerRow = movingBlocks[pieceCenter].row;
        int centerColor = movingBlocks[pieceCenter].color;
        removeMovingBlock(2);
        removeMovingBlock(1);
        removeMovingBlock(0);
        landedCount = 0;
        recordLanding = true;
        if (piecePointsUp) {
            dropBlock(leftX, leftRow, leftColor);
            dropBlock(rightX, rightRow, rightColor);
            dropBlock(centerX, centerRow, centerColor);
        } else {
            dropBlock(centerX, centerRow, centerColor);
            dropBlock(leftX, leftRow, leftColor);
            dropBlock(rightX, rightRow, rightColor);
        }
        dropPhase = 2;
    }

    private static void drawPanelCorners() {
        drawSprite(5, 9, 29, 20, 5);
        drawSprite(5, 104, 29, 24, 6);
        drawSprite(5, 9, 190, 36, 0);
        drawSprite(5, 104, 190, 40, 4);
    }

    private static void drawFrame() {
        graphics.setColor(16729105);
        graphics.fillRect(3, 3, 170, 86);
        graphics.setColor(14483456);
        graphics.fillRect(3, 89, 170, 128);
        for (int x = 0; x <= 176; x += 8) {
            drawSprite(1, x, 89, 6, 0);
        }
        drawSprite(2, 3, 217, 36, 0);
        graphics.setColor(16763904);
        graphics.fillRect(0, 0, 176, 2);
        graphics.fillRect(0, 0, 2, 220);
        graphics.fillRect(174, 0, 2, 220);
        graphics.fillRect(0, 218, 176, 2);
        graphics.setColor(12255232);
        drawHLine(2, 2, 173);
        drawVLine(2, 2, 218);
        drawVLine(173, 2, 218);
        drawHLine(2, 217, 173);
        graphics.setColor(16776960);
        drawHLine(0, 0, 175);
        drawHLine(2, 218, 173);
    }
}
