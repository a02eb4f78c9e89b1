/*
 * Runs a city-building board: a 5x5 grid where the player picks one of four house types from a
 * side menu, then steers the built piece onto a cell or onto a pad left of the board to throw it
 * away. The values stored in the cells add up to the score, and the score drives level, rank and
 * unlocks. All state is static and shared: mode 0 is the menu, mode 1 is placement, and
 * startPlacement switches to mode 1. keyPressed only latches key flags, which update consumes and
 * clears each frame, and paint draws whatever update left behind. init must run before reset
 * because reset and load fill the arrays it allocates, and paint needs loadResources to have run;
 * board contents and once-only message flags persist through Storage under "citymode".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityGame
{

    public CityGame()
    {
    }

    /**
     * Allocates the shared arrays and pre-wraps the fixed texts to the panel width, which is the
     * screen width minus 14.
     */
    public static final void init()
    {
        font = House.getFont();
        // visibleLines becomes the number of font lines that fit in the 31 usable pixels of the
        // text panel; a 10 px font gives 31 / 10 = 3 lines, and update pages through longer texts
        // in steps of that many lines.
        visibleLines = 33;
        visibleLines -= 2;
        visibleLines /= font.getHeight();
        // Three ints per cell for 25 cells (type, value, frame), one neighbour level per cell, 46
        // once-only message flags and 8 start/end pairs of link spans.
        grid = new int[75];
        cellLevels = new int[25];
        messageFlags = new boolean[46];
        connections = new int[16];
        houseNames = new String[] {
            Resources.getString(80), Resources.getString(81), Resources.getString(82), Resources.getString(83),
            Resources.getString(84), Resources.getString(85), Resources.getString(86), Resources.getString(87)
        };
        // menuTexts is laid out in three groups of four, indexed by house: 0..3 descriptions, 4..7
        // bonus texts, 8..11 locked texts. For house 2, HOUSE_UNLOCK_LEVELS[2] is 6, so its locked
        // text shows LEVEL_SCORES[6] = 800.
        menuTexts = new String[12][];
        int textWidth = GameMIDlet.screenWidth - 14;
        String descriptions[] = {
            Resources.getString(96), Resources.getString(97), Resources.getString(98), Resources.getString(99)
        };
        for(int house = 0; house < 4; house++)
        {
            menuTexts[house] = House.wrapText(descriptions[house], font, textWidth);
            menuTexts[4 + house] = House.wrapText(Resources.formatString(59, new String[] {
                houseNames[house], String.valueOf(House.bonusPoints[house])
            }), font, textWidth);
            menuTexts[8 + house] = House.wrapText(Resources.formatString(60, new String[] {
                String.valueOf(LEVEL_SCORES[HOUSE_UNLOCK_LEVELS[house]])
            }), font, textWidth);
        }

        buildText = House.wrapText(Resources.getString(62), font, textWidth);
        blockedText = House.wrapText(Resources.getString(63), font, textWidth);
        discardText = House.wrapText(Resources.getString(61), font, textWidth);
    }

    /**
     * Starts a session by clearing transient state, reloading board and flags, and deriving level,
     * unlocks and neighbour data. The first intro message is shown only if its stored flag is
     * still clear.
     */
    public static final void reset()
    {
        finished = false;
        mode = 0;
        cursorX = 2;
        cursorY = 2;
        score = 0;
        counterDigits = 0;
        cheatIndex = 0;
        // updateLevel only raises unlockedBonus when a bonus threshold is met, so it must be -1
        // here, or a value from the previous session would carry over.
        unlockedBonus = -1;
        messageShown = false;
        moveTimer = 0;
        placing = false;
        counterTimer = 0;
        scoreDigitsImage = digitsImage;
        scoreOffset = 0;
        score = 0;
        selectTimer = -1;
        transitionTimer = -1;
        // load must come first: it rebuilds grid and adds the stored cell values into score, which
        // updateLevel reads, and updateNeighbours works from the grid.
        load();
        updateLevel();
        updateNeighbours();
        // updateLevel may have moved selection to the newest unlocked house, so the menu cursor is
        // put back on the first slot afterwards.
        selection = 0;
        if(!messageFlags[0])
        {
            House.showMessage(Resources.getString(33), null, null);
            messageFlags[0] = true;
            messageShown = true;
        }
    }

    /**
     * Loads the images in small batches and reports progress after each batch. It returns false as
     * soon as House.setProgress returns false, leaving the images after that point unloaded and
     * the rank names and unlock texts unset.
     */
    public static final boolean loadResources()
    {
        House.loadingBar.reset();
        frameImage = Resources.getImage(29);
        iconImage = Resources.getImage(30);
        counterImage = Resources.getImage(31);
        if(!House.setProgress(20))
        {
            return false;
        }
        padImage = Resources.getImage(32);
        houseImages = new Image[5];
        houseImages[0] = Resources.getImage(33);
        if(!House.setProgress(25))
        {
            return false;
        }
        houseImages[1] = Resources.getImage(34);
        houseImages[2] = Resources.getImage(35);
        houseImages[3] = Resources.getImage(36);
        if(!House.setProgress(30))
        {
            return false;
        }
        houseImages[4] = Resources.getImage(37);
        buildAnimImage = Resources.getImage(38);
        if(!House.setProgress(40))
        {
            return false;
        }
        discardAnimImage = Resources.getImage(39);
        smallDigitsImage = Resources.getImage(23);
        digitsImage = Resources.getImage(24);
        if(!House.setProgress(50))
        {
            return false;
        }
        redDigitsImage = Resources.getImage(25);
        rankImages = new Image[9];
        rankImages[0] = Resources.getImage(79);
        if(!House.setProgress(60))
        {
            return false;
        }
        rankImages[1] = Resources.getImage(80);
        rankImages[2] = Resources.getImage(81);
        if(!House.setProgress(70))
        {
            return false;
        }
        rankImages[3] = Resources.getImage(82);
        rankImages[4] = Resources.getImage(83);
        if(!House.setProgress(80))
        {
            return false;
        }
        rankImages[5] = Resources.getImage(84);
        rankImages[6] = Resources.getImage(85);
        if(!House.setProgress(90))
        {
            return false;
        }
        rankImages[7] = Resources.getImage(86);
        rankImages[8] = Resources.getImage(87);
        if(!House.setProgress(100))
        {
            return false;
        }
        // Slot 0 is a placeholder for rank 0, because the rank messages read both rankNames[rank -
        // 1] and rankNames[rank].
        rankNames = new String[10];
        rankNames[0] = "-";
        rankNames[1] = Resources.getString(68);
        rankNames[2] = Resources.getString(69);
        rankNames[3] = Resources.getString(70);
        rankNames[4] = Resources.getString(71);
        rankNames[5] = Resources.getString(72);
        rankNames[6] = Resources.getString(73);
        rankNames[7] = Resources.getString(74);
        rankNames[8] = Resources.getString(75);
        rankNames[9] = Resources.getString(76);
        unlockMessages = new String[3];
        unlockMessages[0] = Resources.getString(44);
        unlockMessages[1] = Resources.getString(46);
        unlockMessages[2] = Resources.getString(47);
        return true;
    }

    /**
     * A house whose bonus is unlocked maps to 5..8 and any other house to 1..4; with selection 2,
     * this returns 7 when unlockedBonus >= 2 and 3 otherwise.
     */
    public static final int getSelectedLevel()
    {
        if(unlockedBonus >= selection)
        {
            return selection + 5;
        } else
        {
            return selection + 1;
        }
    }

    /**
     * Only latches a direction or fire flag; the move itself happens in the next update, which
     * also clears the flags.
     */
    public static final void keyPressed(int keyCode, int gameAction)
    {
        int action;
        if((action = getAction(keyCode, gameAction)) == 0)
        {
            keyUp = true;
        } else
        if(action == 1)
        {
            keyDown = true;
        } else
        if(action == 2)
        {
            keyLeft = true;
        } else
        if(action == 3)
        {
            keyRight = true;
        } else
        if(action == 5)
        {
            keyFire = true;
        }
        // digit keys are matched against the cheat code
        int digit;
        // The && chain advances cheatIndex only for a digit key. A full match sets cheatEnabled
        // and calls updateLevel, which treats every house and bonus as unlocked. A wrong digit or
        // any non-digit key restarts matching from the first position.
        if((digit = keyCode - 48) >= 0 && digit <= 9 && digit == CHEAT_CODE[cheatIndex++] - 48)
        {
            if(cheatIndex == CHEAT_CODE.length)
            {
                cheatEnabled = true;
                cheatIndex = 0;
                updateLevel();
            }
        } else
        {
            cheatIndex = 0;
        }
    }

    // keys 2/8/4/6/5 or game actions up/down/left/right/fire
    private static int getAction(int keyCode, int gameAction)
    {
        // Stays -1 for any other key, which keyPressed ignores. The number keys are tested before
        // the game actions, so a keypad digit wins over any game action it also maps to.
        int action = -1;
        if(keyCode == Canvas.KEY_NUM2)
        {
            action = 0;
        } else
        if(keyCode == Canvas.KEY_NUM8)
        {
            action = 1;
        } else
        if(keyCode == Canvas.KEY_NUM4)
        {
            action = 2;
        } else
        if(keyCode == Canvas.KEY_NUM6)
        {
            action = 3;
        } else
        if(keyCode == Canvas.KEY_NUM5)
        {
            action = 5;
        } else
        if(gameAction == Canvas.UP)
        {
            action = 0;
        } else
        if(gameAction == Canvas.DOWN)
        {
            action = 1;
        } else
        if(gameAction == Canvas.LEFT)
        {
            action = 2;
        } else
        if(gameAction == Canvas.RIGHT)
        {
            action = 3;
        } else
        if(gameAction == Canvas.FIRE)
        {
            action = 5;
        }
        return action;
    }

    /**
     * Called at the end of every update and when a menu choice completes, so each press acts in at
     * most one update.
     */
    private static void clearKeys()
    {
        keyUp = keyDown = keyLeft = keyRight = keyFire = false;
    }

    public static final boolean isFinished()
    {
        // Set once the menu selection countdown in update runs out; reset and startPlacement clear
        // it.
        return finished;
    }

    // enters placement (mode 1) with the built tower: type 1..4, its value and its frame 0..3
    public static final void startPlacement(int type, int value, int frame)
    {
        finished = false;
        mode = 1;
        currentType = type;
        currentValue = value;
        currentFrame = frame;
        // The 700 ms intro slides the piece onto the board; placement input is ignored until it
        // runs out, and then idleTimer drives the bobbing.
        introTimer = 700;
        idleTimer = 0;
    }

    /**
     * elapsed drives every game timer, while textElapsed drives only the paging of the text panel.
     */
    public static final void update(int elapsed, int textElapsed)
    {
        if(moveTimer >= 0)
        {
            moveTimer -= elapsed;
        }
        if(counterTimer >= 0)
        {
            counterTimer -= elapsed;
            if(counterDigits > 0)
            {
                // counterFrame alternates 1, 2, 1, 2 while digits roll. Each 300 ms one fewer
                // digit rolls, and after the last one the timer is set to 1199, which paint uses
                // to blink the settled score.
                counterFrame = counterFrame % 2 + 1;
                if(counterTimer < 0)
                {
                    counterDigits--;
                    if(counterDigits > 0)
                    {
                        counterTimer = 300;
                    } else
                    {
                        counterTimer = 1199;
                    }
                }
            }
        }
        // dashOffset advances one step per 16 ms and wraps at 71; paint scales it to a dash phase
        // of 0..8.
        dashOffset += elapsed >> 4;
        dashOffset %= 71;
        if(mode == 0)
        {
            blinkTimer += elapsed;
            blinkTimer %= 500;
        }
        pulseTimer += elapsed;
        pulseTimer %= 800;
        // Each message below is guarded by !messageShown, so at most one opens per call and the
        // order sets priority. Each flag is set as its message opens and is saved when the message
        // is dismissed, so a message appears once across sessions.
        if(!messageShown && !messageFlags[1])
        {
            House.showMessage(Resources.getString(34), null, null);
            messageFlags[1] = true;
            messageShown = true;
        }
        if(!messageShown && !messageFlags[2])
        {
            House.showMessage(Resources.getString(35), null, null);
            messageFlags[2] = true;
            messageShown = true;
        }
        if(!messageShown && !messageFlags[5] && level == 1)
        {
            House.showMessage(Resources.formatString(38, new String[] {
                String.valueOf(LEVEL_SCORES[level])
            }), null, null);
            messageFlags[5] = true;
            messageShown = true;
        }
        // Levels 2..19 use flags 4 + level, that is 6..23; level 1 uses flag 5 in the branch
        // above, and level 20 uses flag 43 below.
        if(!messageShown && !messageFlags[4 + level] && level > 1 && level < 20)
        {
            int textId;
            switch(level)
            {
            case 5:
                textId = 55;
                break;

            case 17:
                textId = 56;
                break;

            case 19:
                textId = 57;
                break;

            default:
                textId = 40;
                break;
            }
            House.showMessage(Resources.formatString(textId, new String[] {
                String.valueOf(LEVEL_SCORES[level])
            }), null, null);
            messageFlags[4 + level] = true;
            messageShown = true;
        }
        if(!messageShown && !messageFlags[43] && level == 20)
        {
            House.showMessage(Resources.getString(49), null, null);
            messageFlags[43] = true;
            messageShown = true;
        }
        // Rank messages use flags 23 + rank, 24..32, and show the image of the rank just left.
        if(!messageShown && !messageFlags[24] && rank == 1)
        {
            House.showMessage(Resources.getString(42), null, rankImages[0]);
            messageFlags[24] = true;
            messageShown = true;
        }
        if(!messageShown && !messageFlags[23 + rank] && rank > 1)
        {
            House.showMessage(Resources.formatString(41, new String[] {
                rankNames[rank - 1], rankNames[rank]
            }), null, rankImages[rank - 1]);
            messageFlags[23 + rank] = true;
            messageShown = true;
        }
        if(!messageShown && !messageFlags[33] && level == 2)
        {
            House.showMessage(Resources.getString(39), null, null);
            messageFlags[33] = true;
            messageShown = true;
        }
        // Flags 34..36 announce newly unlocked houses. They wait for !placing, because the unlock
        // is computed while the placement animation is still running.
        if(!messageShown && !messageFlags[33 + unlockedHouses] && unlockedHouses > 0 && !placing)
        {
            House.showMessage(unlockMessages[unlockedHouses - 1], null, null);
            messageFlags[33 + unlockedHouses] = true;
            messageShown = true;
        }
        if(!messageShown && !messageFlags[37] && messageFlags[34])
        {
            House.showMessage(Resources.getString(45), null, null);
            messageFlags[37] = true;
            messageShown = true;
        }
        // Flags 39..42 cover unlockedBonus 0..3 and name the bonus through houseNames[4 +
        // unlockedBonus].
        if(!messageShown && !messageFlags[39 + unlockedBonus] && unlockedBonus >= 0 && !placing)
        {
            House.showMessage(Resources.formatString(48, new String[] {
                houseNames[4 + unlockedBonus]
            }), null, null);
            messageFlags[39 + unlockedBonus] = true;
            messageShown = true;
        }
        if(!messageShown && !messageFlags[44] && gridFull)
        {
            House.showMessage(Resources.formatString(50, new String[] {
                rankNames[rank]
            }), null, null);
            messageFlags[44] = true;
            messageShown = true;
        }
        if(!messageShown && !messageFlags[45] && messageFlags[44])
        {
            House.showMessage(Resources.formatString(51, new String[] {
                String.valueOf(LEVEL_SCORES[20])
            }), null, null);
            messageFlags[45] = true;
            messageShown = true;
        }
        // After a menu choice, 500 ms pass before finished is raised, leaving time for the
        // selection animation in paint.
        if(selectTimer >= 0)
        {
            selectTimer -= elapsed;
            if(selectTimer < 0)
            {
                finished = true;
                clearKeys();
            }
        }
        if(mode == 1)
        {
            if(introTimer >= 0)
            {
                introTimer -= elapsed;
            } else
            {
                idleTimer += elapsed;
                idleTimer %= 2000;
            }
        }
        // A 1500 ms transition follows each placement; halfway, at 750 ms left, mode drops back to
        // the menu, so the board slides out in the first half and the menu slides in during the
        // second.
        if(transitionTimer >= 0)
        {
            transitionTimer -= elapsed;
            if(mode == 1 && transitionTimer < 750)
            {
                mode = 0;
            }
        }
        // The placement animation pauses while a message is open.
        if(placing && !messageShown)
        {
            placeTimer -= elapsed;
            if(cursorX >= 0)
            {
                scoreOffset = 0;
                if(placeTimer > 0)
                {
                    // scoreOffset eases the shown score from previousScore to score over 3000 ms;
                    // from 100 to 160 with 1500 ms left, the offset is -60 * 1500 / 3000 = -30, so
                    // the bar shows 130.
                    scoreOffset = (previousScore - score) * placeTimer / 3000;
                }
            }
            // Placement ends in two updates. The first, with storePending set, writes the piece
            // into the cell, saves and recomputes level. The next one, with storePending clear,
            // takes the branch below.
            if(placeTimer < 0 && storePending && cursorX >= 0)
            {
                grid[(cursorY * 5 + cursorX) * 3 + 0] = currentType;
                grid[(cursorY * 5 + cursorX) * 3 + 1] = currentValue;
                grid[(cursorY * 5 + cursorX) * 3 + 2] = currentFrame;
                save();
                updateLevel();
                storePending = false;
            } else
            if(placeTimer < 0)
            {
                // Discards skip the first stage and come straight here. This stage recalculates
                // neighbour levels and starts the transition back to the menu, and storePending is
                // set again for the next placement.
                if(cursorX >= 0)
                {
                    updateNeighbours();
                }
                if(!messageFlags[4])
                {
                    House.showMessage(Resources.getString(37), null, null);
                    messageFlags[4] = true;
                    messageShown = true;
                }
                placing = false;
                transitionTimer = 1500;
                storePending = true;
            }
        }
        // While a message is open it takes all input: up scrolls back, and down or fire move
        // forward. When House.scrollMessage reports the end, the message closes and the flags are
        // saved.
        if(messageShown)
        {
            if(keyUp)
            {
                House.scrollMessage(-1);
            } else
            if(keyDown)
            {
                if(House.scrollMessage(1))
                {
                    messageShown = false;
                    save();
                }
            } else
            if(keyFire && House.scrollMessage(0))
            {
                messageShown = false;
                save();
            }
        } else
        if(mode == 0)
        {
            // Menu input is blocked during the selection countdown and the transition. Up or down
            // move selection within 0..3.
            if(selectTimer < 0 && transitionTimer < 0)
            {
                if(keyUp)
                {
                    if(selection > 0)
                    {
                        selection--;
                    }
                } else
                if(keyDown)
                {
                    if(selection < 3)
                    {
                        selection++;
                    }
                } else
                if(keyFire && (selection <= unlockedHouses && selection <= maxCellLevel || cheatEnabled))
                {
                    selectTimer = 500;
                }
            }
        } else
        if(introTimer < 0 && !placing && transitionTimer < 0)
        {
            if(keyUp)
            {
                // The pad (cursorX -1) can't be left upwards, and since it sits at cursorY 4, down
                // does nothing there either.
                if(cursorX >= 0 && cursorY > 0)
                {
                    cursorY--;
                    moveDx = 0;
                    moveDy = 34;
                    moveTimer = 150;
                }
            } else
            if(keyDown)
            {
                if(cursorY < 4)
                {
                    cursorY++;
                    moveDx = 0;
                    moveDy = -34;
                    moveTimer = 150;
                }
            } else
            if(keyLeft)
            {
                if(cursorX > 0)
                {
                    cursorX--;
                    moveDx = 34;
                    moveDy = 0;
                    moveTimer = 150;
                } else
                if(cursorX == 0)
                {
                    moveDx = (8 + cursorX * 34) + 32;
                    moveDy = (29 + cursorY * 34) - 161;
                    cursorX--;
                    cursorY = 4;
                    moveTimer = 150;
                }
            } else
            if(keyRight)
            {
                // Leaving the pad always enters column 0, row 4; the offset works out as -40, 161
                // - 165 = -4.
                if(cursorX < 0)
                {
                    cursorX++;
                    moveDx = -32 - (8 + cursorX * 34);
                    moveDy = 161 - (29 + cursorY * 34);
                    moveTimer = 150;
                } else
                if(cursorX < 4)
                {
                    cursorX++;
                    moveDx = -34;
                    moveDy = 0;
                    moveTimer = 150;
                }
            } else
            if(keyFire && (cursorX < 0 || cellLevels[cursorY * 5 + cursorX] >= currentType - 1 || cheatEnabled))
            {
                placing = true;
                placeTimer = 3000;
                if(cursorX >= 0)
                {
                    // The cell's old value is swapped for the piece's value. For example, with
                    // score 500, an old value 40 and a new value 90, the new score is 550.
                    previousScore = score;
                    score -= grid[(cursorY * 5 + cursorX) * 3 + 1];
                    score += currentValue;
                    scoreOffset = previousScore - score;
                    scoreDigitsImage = digitsImage;
                    int textWidth = GameMIDlet.screenWidth - 14;
                    if(score > previousScore)
                    {
                        resultText = House.wrapText(Resources.formatString(64, new String[] {
                            String.valueOf(score - previousScore)
                        }), font, textWidth);
                    } else
                    if(score < previousScore)
                    {
                        resultText = House.wrapText(Resources.formatString(66, new String[] {
                            String.valueOf(previousScore - score)
                        }), font, textWidth);
                        scoreDigitsImage = redDigitsImage;
                    } else
                    {
                        resultText = House.wrapText(Resources.getString(65), font, textWidth);
                    }
                    // number of rolling digits in the score counter
                    counterDigits = 0;
                    if(score / 10000 != previousScore / 10000)
                    {
                        counterDigits = 5;
                    } else
                    if(score / 1000 != previousScore / 1000)
                    {
                        counterDigits = 4;
                    } else
                    if(score / 100 != previousScore / 100)
                    {
                        counterDigits = 3;
                    } else
                    if(score / 10 != previousScore / 10)
                    {
                        counterDigits = 2;
                    } else
                    if(score != previousScore)
                    {
                        counterDigits = 1;
                    }
                    if(counterDigits > 0)
                    {
                        counterTimer = 300;
                    }
                    // replacing records whether a house stood here, which selects the animation in
                    // paint. The type is cleared at once so the old house vanishes, while its
                    // value stays until the first placement stage overwrites the cell.
                    replacing = grid[(cursorY * 5 + cursorX) * 3 + 0] != 0;
                    grid[(cursorY * 5 + cursorX) * 3 + 0] = 0;
                }
            }
        }
        clearKeys();
        // The panel text follows the state: menu texts in mode 0, then the discard, blocked or
        // build prompt, and the result text while placing or in transition.
        String previousText[] = currentText;
        if(mode == 0)
        {
            if(selection <= unlockedBonus)
            {
                currentText = menuTexts[4 + selection];
            } else
            if(selection <= unlockedHouses)
            {
                currentText = menuTexts[selection];
            } else
            {
                currentText = menuTexts[8 + selection];
            }
        } else
        if(cursorX < 0)
        {
            currentText = discardText;
        } else
        if(!placing && transitionTimer < 0)
        {
            if(cellLevels[cursorY * 5 + cursorX] < currentType - 1)
            {
                currentText = blockedText;
            } else
            {
                currentText = buildText;
            }
        } else
        {
            currentText = resultText;
        }
        textTimer -= textElapsed;
        // Arrays use reference equality here, so only a switch to another array restarts the 2000
        // ms page timer; each placement builds a new resultText array.
        if(!currentText.equals(previousText))
        {
            textTimer = 2000;
            textOffset = 0;
        }
        // Texts longer than the panel advance one page every 2000 ms and wrap; with 3 visible
        // lines and 7 text lines the offsets run 0, 3, 6, 0.
        if(textTimer < 0 && currentText.length > visibleLines)
        {
            textTimer = 2000;
            textOffset += visibleLines;
            if(textOffset >= currentText.length)
            {
                textOffset = 0;
            }
        }
    }

    /**
     * Draws the whole screen back to front: sky, header, score counter, info boxes, text panel,
     * board, piece, menu column, and last the open message on top.
     */
    public static final void paint(Graphics graphics, boolean flag)
    {
        int gradientBottom = GameMIDlet.screenHeight;
        gradientBottom -= 37;
        // Each sky row blends per channel from the start colour by the stored deltas, scaled by
        // the row's share of the height between y = 30 and screen height - 37.
        for(int gradientY = 30; gradientY <= gradientBottom; gradientY++)
        {
            graphics.setColor(SKY_GRADIENT[0] + SKY_GRADIENT[3] * (gradientY - 30) / (gradientBottom - 30), SKY_GRADIENT[1] + SKY_GRADIENT[4] * (gradientY - 30) / (gradientBottom - 30), SKY_GRADIENT[2] + SKY_GRADIENT[5] * (gradientY - 30) / (gradientBottom - 30));
            graphics.drawLine(0, gradientY, GameMIDlet.screenWidth, gradientY);
        }

        int frameY = 0;
        // Of the 11 header rows, row 2 fills a 43 x 23 box without moving down, row 3 fills the
        // rest of that band and moves 23 px, and the other rows are 1 px lines, which gives 9 + 23
        // = 32 px; the board area starts at 32.
        for(int row = 0; row < 11; row++)
        {
            graphics.setColor(FRAME_COLORS[row]);
            if(row == 2)
            {
                graphics.fillRect(3, frameY, 43, 23);
            } else
            if(row == 3)
            {
                graphics.fillRect(46, frameY, (GameMIDlet.screenWidth - 6) - 43, 23);
                frameY += 23;
            } else
            {
                graphics.drawLine(3, frameY, GameMIDlet.screenWidth - 3, frameY);
                frameY++;
            }
        }

        int barWidth = GameMIDlet.screenWidth - 6;
        // The bar shows progress within the current level band; at score 500 on level 4 (400..600)
        // its width is 100 * w / 200 = w / 2. On the last level it stays at full width.
        if(level < LEVEL_SCORES.length - 1)
        {
            int levelStart = LEVEL_SCORES[level];
            int levelEnd = LEVEL_SCORES[level + 1];
            barWidth = (score + scoreOffset - levelStart) * barWidth / (levelEnd - levelStart);
        }
        graphics.setColor(-89856);
        graphics.drawLine(3, 26, 3 + barWidth, 26);
        graphics.setColor(-130816);
        graphics.drawLine(3, 27, 3 + barWidth, 27);
        graphics.setClip(0, 0, 3, frameImage.getHeight());
        graphics.drawImage(frameImage, 0, 0, 20);
        graphics.setClip(GameMIDlet.screenWidth - 3, 0, 3, frameImage.getHeight());
        graphics.drawImage(frameImage, GameMIDlet.screenWidth - 3 - 3, 0, 20);
        int iconShift = 0;
        int levelColor = -15922164;
        if(level == 0)
        {
            iconShift = -32;
            levelColor = -4602071;
        }
        graphics.setClip(5, 7, 11, iconImage.getHeight());
        graphics.drawImage(iconImage, 5 + iconShift, 7, 20);
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(-5858534);
        graphics.drawLine(19, 8, 41, 8);
        graphics.setColor(levelColor);
        graphics.fillRect(19, 9, 23, 9);
        graphics.setColor(-1971082);
        graphics.drawLine(19, 18, 41, 18);
        if(level > 0)
        {
            // drawNumber picks a strip cell by char - '0', so the '<' in this text selects cell 12
            // of the small digit strip.
            drawNumber(graphics, smallDigitsImage, (new StringBuffer()).append(level).append("<20").toString(), 41, 10, 5, 4, 1, 0);
        }
        graphics.setClip(49, 7, 11, iconImage.getHeight());
        graphics.drawImage(iconImage, 38, 7, 20);
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if(counterTimer >= 0)
        {
            drawNumber(graphics, scoreDigitsImage, ":", 69, 9, 7, 0, 0, 0);
        }
        int digitIndex = 0;
        // Six counter cells 11 px wide: the last always shows frame 3, and the rightmost
        // counterDigits of the first five show the rolling frame; with counterDigits 2, cells 3
        // and 4 roll.
        for(int digit = 0; digit < 6; digit++)
        {
            int frame;
            if(digit == 5)
            {
                frame = 3;
            } else
            if(5 - digit <= counterDigits)
            {
                frame = counterFrame;
            } else
            {
                frame = 0;
            }
            graphics.setClip(70 + digit * 11, 4, 11, 20);
            graphics.drawImage(counterImage, 70 + (digit - frame) * 11, 4, 20);
        }

        Image numberImage = digitsImage;
        // Once rolling ends, the score blinks in scoreDigitsImage (red after a loss) every 400 ms
        // until counterTimer runs out.
        if(counterDigits == 0 && counterTimer >= 0 && counterTimer % 400 < 200)
        {
            numberImage = scoreDigitsImage;
        }
        // Digits still rolling are skipped through firstDigit, so only the settled higher digits
        // are drawn, padded with zeros to 5 places.
        drawNumber(graphics, numberImage, String.valueOf(score), 123, 9, 7, 11, 5, counterDigits);
        int boxBorder = -1907998;
        int boxFill = -15922164;
        int iconOffset = -22;
        int cellType = 0;
        if(cursorX >= 0)
        {
            cellType = grid[(cursorY * 5 + cursorX) * 3 + 0];
        }
        // In the menu and during the transition both boxes use the grey pair; the lower box is
        // also grey when the cursor cell is empty or the cursor is on the pad.
        if(mode == 0 || transitionTimer >= 0)
        {
            boxBorder = -3686478;
            boxFill = -5399421;
            iconOffset -= 21;
        }
        int boxX = GameMIDlet.screenWidth - 46;
        graphics.setClip(boxX, 7, 10, iconImage.getHeight());
        graphics.drawImage(iconImage, boxX + iconOffset, 7, 20);
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        boxX += 13;
        graphics.setColor(boxBorder);
        graphics.fillRect(boxX, 4, 28, 9);
        graphics.setColor(boxFill);
        graphics.fillRect(boxX + 1, 5, 26, 7);
        if(cellType == 0)
        {
            boxBorder = -3686478;
            boxFill = -5399421;
        }
        graphics.setColor(boxBorder);
        graphics.fillRect(boxX, 14, 28, 9);
        graphics.setColor(boxFill);
        graphics.fillRect(boxX + 1, 15, 26, 7);
        // The top box shows the carried piece's colour and value, and the bottom one shows the
        // house under the cursor. BLOCK_COLORS[4 + t] is drawn 7x7 first as a rim behind the 6x6
        // face from BLOCK_COLORS[t].
        if(mode == 1 && transitionTimer < 0)
        {
            graphics.setColor(BLOCK_COLORS[4 + currentType - 1]);
            graphics.fillRect(boxX + 1, 5, 7, 7);
            graphics.setColor(BLOCK_COLORS[currentType - 1]);
            graphics.fillRect(boxX + 1, 5, 6, 6);
            drawNumber(graphics, smallDigitsImage, String.valueOf(currentValue), boxX + 26, 5, 5, 4, 1, 0);
            if(cellType > 0)
            {
                graphics.setColor(BLOCK_COLORS[4 + cellType - 1]);
                graphics.fillRect(boxX + 1, 15, 7, 7);
                graphics.setColor(BLOCK_COLORS[cellType - 1]);
                graphics.fillRect(boxX + 1, 15, 6, 6);
                int cellValue = grid[(cursorY * 5 + cursorX) * 3 + 1];
                drawNumber(graphics, smallDigitsImage, String.valueOf(cellValue), boxX + 26, 15, 5, 4, 1, 0);
            }
        }
        // The text panel is 38 px tall at the bottom, with border lines at both edges and a 33 px
        // white area for the wrapped lines.
        int textY = GameMIDlet.screenHeight - 38;
        graphics.setColor(-15463412);
        graphics.drawLine(3, textY, GameMIDlet.screenWidth - 3, textY);
        graphics.setColor(-8556946);
        graphics.drawLine(3, textY + 1, GameMIDlet.screenWidth - 3, textY + 1);
        graphics.setColor(-1318431);
        graphics.drawLine(3, textY + 2, GameMIDlet.screenWidth - 3, textY + 2);
        graphics.setColor(-1);
        graphics.fillRect(3, textY + 3, GameMIDlet.screenWidth - 6, 33);
        graphics.setColor(-1318431);
        graphics.drawLine(3, (textY + 38) - 2, GameMIDlet.screenWidth - 3, (textY + 38) - 2);
        graphics.setColor(-8556946);
        graphics.drawLine(3, (textY + 38) - 1, GameMIDlet.screenWidth - 3, (textY + 38) - 1);
        graphics.setClip(0, textY, 3, frameImage.getHeight());
        graphics.drawImage(frameImage, -6, textY, 20);
        graphics.setClip(GameMIDlet.screenWidth - 3, textY, 3, frameImage.getHeight());
        graphics.drawImage(frameImage, GameMIDlet.screenWidth - 12, textY, 20);
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int lineTop = textY + 4;
        graphics.setColor(-16777216);
        for(int line = textOffset; line < textOffset + visibleLines && line < currentText.length; line++)
        {
            font.drawString(graphics, currentText[line], 7, lineTop, 20);
            lineTop += font.getHeight();
        }

        // slide distance of the transition between menu and board
        int slide = 0;
        if(transitionTimer >= 0)
        {
            int distance;
            if((distance = transitionTimer - 750) > 0)
            {
                distance = -distance;
            }
            slide = distance + 750;
        }
        // The 173 px board is centred in the area right of the 39 px menu column and between the
        // 32 px header and the 38 px panel; on a 240 x 320 screen that is boardX = 14 + 39 = 53
        // and boardY = 32 + 39 = 71.
        int boardX = (GameMIDlet.screenWidth - 28 - 11 - 173 >> 1) + 28 + 11;
        int boardY = 32 + (GameMIDlet.screenHeight - 32 - 38 - 173 + 1 >> 1);
        if(mode == 1)
        {
            int padShift = 0;
            if(transitionTimer >= 0)
            {
                // At the middle of the transition (slide 750) the pad is moved to -2 * its width,
                // fully off screen to the left.
                int distance = -(boardX - 37 + (padImage.getWidth() << 1));
                padShift = distance * slide / 750;
            }
            graphics.drawImage(padImage, boardX - 37 + padShift, boardY + 140, 20);
        }
        graphics.setColor(-1);
        graphics.fillRect(boardX, boardY, 173, 173);
        graphics.setColor(-12566464);
        graphics.fillRect(boardX + 1, boardY + 1, 171, 171);
        // The highlight colour follows the menu selection in mode 0 and the carried type in mode
        // 1.
        int colorIndex = selection;
        if(mode == 1)
        {
            colorIndex = currentType - 1;
        }
        int red1 = HIGHLIGHT_COLORS[colorIndex] >> 16 & 0xff;
        int green1 = HIGHLIGHT_COLORS[colorIndex] >> 8 & 0xff;
        int blue1 = HIGHLIGHT_COLORS[colorIndex] & 0xff;
        int red2 = HIGHLIGHT_COLORS[colorIndex + 4] >> 16 & 0xff;
        int green2 = HIGHLIGHT_COLORS[colorIndex + 4] >> 8 & 0xff;
        int blue2 = HIGHLIGHT_COLORS[colorIndex + 4] & 0xff;
        int pulse;
        // pulseLevel is a triangle wave over the 800 ms pulse: pulseTimer 600 gives 200 - 400
        // negated, so 200; 400 gives the peak of 400.
        if((pulse = pulseTimer - 400) > 0)
        {
            pulse = -pulse;
        }
        int pulseLevel = pulse + 400;
        // Each channel blends linearly from HIGHLIGHT_COLORS[i] to HIGHLIGHT_COLORS[i + 4] by
        // pulseLevel / 400.
        int highlight = red1 + (red2 - red1) * pulseLevel / 400 << 16 | green1 + (green2 - green1) * pulseLevel / 400 << 8 | blue1 + (blue2 - blue1) * pulseLevel / 400;
        for(int row = 0; row < 5; row++)
        {
            for(int col = 0; col < 5; col++)
            {
                int innerColor = TILE_LIGHT_COLORS[unlockedHouses];
                int middleColor = TILE_DARK_COLORS[unlockedHouses];
                // A tile lights when its neighbour level is at least colorIndex, the same rule
                // update uses for placing, so lit tiles show where the current choice fits.
                if(cellLevels[row * 5 + col] >= colorIndex && !placing && transitionTimer < 0 && selection <= unlockedHouses && (introTimer < 0 || mode != 1))
                {
                    innerColor = highlight;
                    middleColor = highlight;
                }
                graphics.setColor(TILE_DARK_COLORS[unlockedHouses]);
                graphics.fillRect(boardX + 5 + col * 34, boardY + 5 + row * 34, 27, 27);
                graphics.setColor(innerColor);
                graphics.fillRect(boardX + 5 + 1 + col * 34, boardY + 5 + 1 + row * 34, 25, 25);
                graphics.setColor(middleColor);
                graphics.fillRect(boardX + 5 + 2 + col * 34, boardY + 5 + 2 + row * 34, 23, 23);
                graphics.setColor(TILE_LIGHT_COLORS[unlockedHouses]);
                graphics.fillRect(boardX + 5 + 3 + col * 34, boardY + 5 + 3 + row * 34, 21, 21);
            }

        }

        // Dotted lines run along the 7 px gaps between the 27 px tiles, at a pitch of 34 px.
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.setColor(-7171438);
        for(int line = 0; line < 4; line++)
        {
            int lineX = boardX + 5 + 27 + 3 + line * 34;
            graphics.drawLine(lineX, boardY + 5 + 1, lineX, boardY + 173 - 5 - 2);
        }

        for(int line = 0; line < 4; line++)
        {
            int lineY = boardY + 5 + 27 + 3 + line * 34;
            graphics.drawLine(boardX + 5 + 1, lineY, boardX + 173 - 5 - 2, lineY);
        }

        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.setColor(-13108);
        // dash is the marching offset, 0..8, inside the 9 px dash pitch; dashOffset 70 gives 2240
        // >> 8 = 8. The two sides of each link march in opposite directions.
        int dash = 32 * dashOffset >> 8;
        for(int column = 0; column < 4; column++)
        {
            // A column pair with no link keeps -1 / -1, which puts bottom above top, so neither
            // loop draws.
            int top = boardY + 5 + connections[column * 2 + 0] * 34;
            int bottom = boardY + 5 + connections[column * 2 + 1] * 34 - 7 - 1;
            int lineX = boardX + 5 + 27 + 3 + column * 34;
            for(int dashY = top + dash; dashY < bottom; dashY += 9)
            {
                graphics.drawLine(lineX - 1, dashY, lineX - 1, dashY + 1);
            }

            for(int dashY = bottom - dash; dashY > top; dashY -= 9)
            {
                graphics.drawLine(lineX + 1, dashY, lineX + 1, dashY + 1);
            }

        }

        for(int row = 0; row < 4; row++)
        {
            int left = boardX + 5 + connections[8 + row * 2 + 0] * 34;
            int right = boardX + 5 + connections[8 + row * 2 + 1] * 34 - 7 - 1;
            int lineY = boardY + 5 + 27 + 3 + row * 34;
            for(int dashX = left + dash; dashX < right; dashX += 9)
            {
                graphics.drawLine(dashX, lineY + 1, dashX + 1, lineY + 1);
            }

            for(int dashX = right - dash; dashX > left; dashX -= 9)
            {
                graphics.drawLine(dashX, lineY - 1, dashX + 1, lineY - 1);
            }

        }

        // House strips hold 4 frames side by side; the clip exposes one frame width, and the image
        // is shifted left by frame times that width. Each house stands on its cell with its foot
        // 29 px below the cell top.
        for(int cell = 0; cell < 25; cell++)
        {
            int type = grid[cell * 3 + 0];
            int frame = grid[cell * 3 + 2];
            if(type != 0)
            {
                int houseX = boardX + 8 + cell % 5 * 34;
                int houseY = boardY + 29 + cell / 5 * 34 - houseImages[type - 1].getHeight();
                graphics.setClip(houseX, houseY, houseImages[type - 1].getWidth() / 4, houseImages[type - 1].getHeight());
                graphics.drawImage(houseImages[type - 1], houseX - frame * (houseImages[type - 1].getWidth() / 4), houseY, 20);
            }
        }

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if(mode == 1 && transitionTimer < 0)
        {
            int pieceX;
            int pieceY;
            // The carried piece stands on its cell, or on the pad anchor 32 px left of the board
            // and 161 px down when discarding.
            if(cursorX >= 0)
            {
                pieceX = boardX + 8 + cursorX * 34;
                pieceY = boardY + 29 + cursorY * 34;
            } else
            {
                pieceX = boardX - 37 + 5;
                pieceY = boardY + 140 + 21;
            }
            if(placing)
            {
                int phase;
                // During the first 750 ms of placing, phase runs 750..0 and the piece drops from
                // an offset of (+9, -9) onto the cell.
                if((phase = placeTimer - 2250) > 0 && cursorX >= 0)
                {
                    pieceX += 9 * phase / 750;
                    pieceY += -9 * phase / 750;
                }
                if(cursorX >= 0)
                {
                    int animFrame;
                    // A replaced house plays the 6-frame build strip during the first 750 ms; a
                    // new one plays it later, in the 2250..1500 ms window. With phase 375 the
                    // frames are 5 - 3 = 2 and 5 - 2 = 3.
                    if(replacing)
                    {
                        animFrame = 5 - 6 * phase / 750;
                    } else
                    {
                        phase = placeTimer - 1500;
                        animFrame = 5 - 4 * phase / 750;
                    }
                    if(phase >= 0 && phase < 750)
                    {
                        graphics.setClip(pieceX - 10, pieceY - 31, buildAnimImage.getWidth() / 6, buildAnimImage.getHeight());
                        graphics.drawImage(buildAnimImage, pieceX - 10 - animFrame * (buildAnimImage.getWidth() / 6), pieceY - 31, 20);
                    }
                } else
                if(phase >= 0 && phase < 750)
                {
                    int animFrame = 5 - 6 * phase / 750;
                    graphics.setClip(pieceX - 8, pieceY - 24, discardAnimImage.getWidth() / 6, discardAnimImage.getHeight());
                    graphics.drawImage(discardAnimImage, pieceX - 8 - animFrame * (discardAnimImage.getWidth() / 6), pieceY - 24, 20);
                }
            } else
            {
                // The waiting piece hovers at (+9, -9). During the intro it adds an offset of up
                // to 20 px that shrinks to zero, and afterwards it bobs by up to 2 px; bobLevel
                // 1000 gives -3000 / 1001 = -2.
                pieceX += 9;
                pieceY -= 9;
                if(introTimer >= 0)
                {
                    pieceX += 20 * introTimer / 700;
                    pieceY += -20 * introTimer / 700;
                } else
                {
                    int bob;
                    if((bob = idleTimer - 1000) > 0)
                    {
                        bob = -bob;
                    }
                    int bobLevel = bob + 1000;
                    pieceX += -3 * bobLevel / 1001;
                    pieceY += 3 * bobLevel / 1001;
                }
                if(moveTimer > 0)
                {
                    // After a step the piece starts from its old position and glides to the new
                    // one as moveTimer runs from 150 to 0.
                    pieceX += moveDx * moveTimer / 150;
                    pieceY += moveDy * moveTimer / 150;
                }
                if(introTimer < 0)
                {
                    // The marker strip has 5 frames; placement uses frame 4, and the menu uses the
                    // frame of the house index.
                    graphics.setClip(pieceX - 2, pieceY - 27, houseImages[4].getWidth() / 5, houseImages[4].getHeight());
                    graphics.drawImage(houseImages[4], pieceX - 2 - (houseImages[4].getWidth() / 5 << 2), pieceY - 27, 20);
                }
            }
            if(!placing || cursorX >= 0)
            {
                int pieceTop = pieceY - houseImages[currentType - 1].getHeight();
                graphics.setClip(pieceX, pieceTop, houseImages[currentType - 1].getWidth() / 4, houseImages[currentType - 1].getHeight());
                graphics.drawImage(houseImages[currentType - 1], pieceX - currentFrame * (houseImages[currentType - 1].getWidth() / 4), pieceTop, 20);
            }
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
        // The menu column sits 39 px left of the board. During the transition it slides out to x =
        // -56 at the middle point.
        boardX -= 39;
        if(mode == 0)
        {
            if(transitionTimer >= 0)
            {
                boardX += -(boardX + 56) * slide / 750;
            }
            graphics.setColor(-8556946);
            graphics.fillRect(boardX, boardY, 28, 100);
            graphics.setColor(-1);
            graphics.fillRect(boardX + 1, boardY + 1, 26, 98);
            for(int house = 0; house < 4; house++)
            {
                int slotX = boardX + 3;
                int slotY = boardY + 3 + house * 24;
                graphics.setColor(-5460820);
                // The selected slot flashes for the first 250 ms of every 500 ms blink cycle.
                if(house == selection && blinkTimer < 250)
                {
                    graphics.setColor(-89856);
                }
                graphics.fillRect(slotX, slotY, 22, 22);
                if(house <= unlockedBonus)
                {
                    graphics.setClip(slotX - 5, slotY + 12, 7, iconImage.getHeight());
                    graphics.drawImage(iconImage, slotX - 5 - 22 - 11 - 20, slotY + 12, 20);
                }
                if(house <= unlockedHouses)
                {
                    slotX += 3;
                    slotY += 19;
                    if(house == selection)
                    {
                        // selectTimer is -1 when idle, so the selected house is normally lifted by
                        // (2, -2) and drops only during the first 250 ms after a choice.
                        if(selectTimer < 250)
                        {
                            slotX += 2;
                            slotY -= 2;
                        }
                        graphics.setClip(slotX - 2, slotY - 27, houseImages[4].getWidth() / 5, houseImages[4].getHeight());
                        graphics.drawImage(houseImages[4], slotX - 2 - house * (houseImages[4].getWidth() / 5), slotY - 27, 20);
                    }
                    int houseTop = slotY - houseImages[house].getHeight();
                    graphics.setClip(slotX, houseTop, houseImages[house].getWidth() / 4, houseImages[house].getHeight());
                    // Menu houses always use frame 3 of their strip.
                    graphics.drawImage(houseImages[house], slotX - 3 * (houseImages[house].getWidth() / 4), houseTop, 20);
                }
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            }

        }
        if(messageShown)
        {
            House.drawMessage(graphics);
        }
    }

    // draws the digits of text right-aligned, one clipped cell of the digit strip per character
    private static void drawNumber(Graphics graphics, Image image, String text, int right, int y, int digitWidth,
            int spacing, int minDigits, int firstDigit)
    {
        // Draws digits from the right, with spacing px between them. For text "1234", minDigits 5
        // and firstDigit 2, positions 2, 3 and 4 draw '2', '1' and a padding 0, and positions 0
        // and 1 are left out.
        char digits[] = text.toCharArray();
        int width = digitWidth;
        int height = image.getHeight();
        int count = digits.length;
        if(minDigits > count)
        {
            count = minDigits;
        }
        int index = digits.length - 1 - firstDigit;
        for(int position = firstDigit; position < count; position++)
        {
            int value = 0;
            if(index >= 0)
            {
                // Each character selects strip cell char - '0', so the image must hold its cells
                // in that order.
                value = digits[index] - 48;
            }
            graphics.setClip(right - position * spacing - width, y, width, height);
            graphics.drawImage(image, right - position * spacing - width - value * width, y, 20);
            index--;
        }

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Level is the last index whose threshold the shown score reaches; score 900 passes 800 at
     * index 6, so level 6. The thresholds must stay in ascending order for this to hold.
     */
    private static void updateLevel()
    {
        for(int i = 0; i < LEVEL_SCORES.length; i++)
        {
            if(score + scoreOffset >= LEVEL_SCORES[i])
            {
                level = i;
            }
        }

        // unlockedHouses is always at least 0, because HOUSE_UNLOCK_LEVELS[0] is 0. unlockedBonus
        // is set only when a threshold is met and otherwise keeps its previous value.
        int previousHouses = unlockedHouses;
        for(int i = 0; i < HOUSE_UNLOCK_LEVELS.length; i++)
        {
            if(level >= HOUSE_UNLOCK_LEVELS[i] || cheatEnabled)
            {
                unlockedHouses = i;
            }
            if(level >= BONUS_UNLOCK_LEVELS[i] || cheatEnabled)
            {
                unlockedBonus = i;
            }
        }

        // A newly unlocked house becomes the menu selection.
        if(previousHouses != unlockedHouses)
        {
            selection = unlockedHouses;
        }
        // Rank is the highest index whose level threshold is reached; level 5 passes 4 at index 2
        // but not 7, so rank 2.
        for(int i = 0; i < RANK_LEVELS.length; i++)
        {
            if(level >= RANK_LEVELS[i])
            {
                rank = i;
            }
        }

    }

    /**
     * For each cell, records which of types 1..3 occupy its four orthogonal neighbours and turns
     * that into a level from 0 to 3. The cell's own house plays no part. It also finds whether the
     * grid is full and the span of linked cells along each inner grid line.
     */
    private static void updateNeighbours()
    {
        int neighbours[] = new int[4];
        boolean present[] = new boolean[3];
        maxCellLevel = 0;
        gridFull = true;
        for(int row = 0; row < 5; row++)
        {
            for(int col = 0; col < 5; col++)
            {
                for(int i = 0; i < neighbours.length; i++)
                {
                    neighbours[i] = 0;
                }

                for(int i = 0; i < present.length; i++)
                {
                    present[i] = false;
                }

                if(col - 1 >= 0)
                {
                    neighbours[0] = grid[(row * 5 + (col - 1)) * 3 + 0];
                }
                if(col + 1 < 5)
                {
                    neighbours[1] = grid[(row * 5 + (col + 1)) * 3 + 0];
                }
                if(row - 1 >= 0)
                {
                    neighbours[2] = grid[((row - 1) * 5 + col) * 3 + 0];
                }
                if(row + 1 < 5)
                {
                    neighbours[3] = grid[((row + 1) * 5 + col) * 3 + 0];
                }
                for(int i = 0; i < neighbours.length; i++)
                {
                    // Type 4 neighbours are ignored, and cells off the edge count as empty.
                    if(neighbours[i] > 0 && neighbours[i] < 4)
                    {
                        present[neighbours[i] - 1] = true;
                    }
                }

                // The levels build in order: type 1 alone gives 1, types 1 and 2 give 2, and all
                // three give 3. Types 2 and 3 without type 1 give 0.
                int cellLevel = 0;
                if(present[0] && present[1] && present[2])
                {
                    cellLevel = 3;
                } else
                if(present[0] && present[1])
                {
                    cellLevel = 2;
                } else
                if(present[0])
                {
                    cellLevel = 1;
                }
                cellLevels[row * 5 + col] = cellLevel;
                if(cellLevel > maxCellLevel)
                {
                    maxCellLevel = cellLevel;
                }
                if(grid[(row * 5 + col) * 3 + 0] == 0)
                {
                    gridFull = false;
                }
            }

        }

        // vertical links between neighbouring columns
        for(int column = 0; column < 4; column++)
        {
            // Between columns c and c + 1, first is the first row where both sides hold a house
            // and last is one past the last such row. Rows 1 and 3 give 1..4, and the line is
            // drawn across the gap at row 2 too.
            int first = -1;
            int last = -1;
            for(int row = 0; row < 5; row++)
            {
                int left = grid[(row * 5 + column) * 3 + 0];
                int right = grid[(row * 5 + column + 1) * 3 + 0];
                if(left > 0 && right > 0)
                {
                    if(first < 0)
                    {
                        first = row;
                    }
                    last = row + 1;
                }
            }

            connections[column * 2 + 0] = first;
            connections[column * 2 + 1] = last;
        }

        // horizontal links between neighbouring rows
        for(int row = 0; row < 4; row++)
        {
            // The same span is found for each pair of adjacent rows, stored after the 8 column
            // entries.
            int first = -1;
            int last = -1;
            for(int col = 0; col < 5; col++)
            {
                int upper = grid[(row * 5 + col) * 3 + 0];
                int lower = grid[((row + 1) * 5 + col) * 3 + 0];
                if(upper > 0 && lower > 0)
                {
                    if(first < 0)
                    {
                        first = col;
                    }
                    last = col + 1;
                }
            }

            connections[8 + row * 2 + 0] = first;
            connections[8 + row * 2 + 1] = last;
        }

    }

    public static final boolean isCheatEnabled()
    {
        return cheatEnabled;
    }

    /**
     * Drops every image and the strings filled by loadResources, so loadResources must run again
     * before the next paint.
     */
    public static final void unloadResources()
    {
        frameImage = null;
        iconImage = null;
        counterImage = null;
        padImage = null;
        houseImages = null;
        buildAnimImage = null;
        discardAnimImage = null;
        smallDigitsImage = null;
        digitsImage = null;
        redDigitsImage = null;
        rankImages = null;
        rankNames = null;
        unlockMessages = null;
        System.gc();
    }

    /**
     * Clears board and flags first, so a missing or unreadable record leaves an empty board and no
     * shown messages.
     */
    private static void load()
    {
        for(int i = 0; i < grid.length; i++)
        {
            grid[i] = 0;
        }

        for(int i = 0; i < messageFlags.length; i++)
        {
            messageFlags[i] = false;
        }

        try
        {
            // Per cell the record holds a byte type, an int value and a byte frame, followed by
            // one boolean per message flag. Each value read is added to score, so reset must zero
            // score beforehand; a read that fails partway keeps only what was read up to that
            // point.
            DataInputStream stream = Storage.openInput("citymode");
            for(int i = 0; i < 25; i++)
            {
                grid[i * 3 + 0] = stream.readByte();
                grid[i * 3 + 1] = stream.readInt();
                grid[i * 3 + 2] = stream.readByte();
                score += grid[i * 3 + 1];
            }

            for(int i = 0; i < messageFlags.length; i++)
            {
                messageFlags[i] = stream.readBoolean();
            }

            Storage.close();
        }
        catch(Exception e) { }
    }

    private static void save()
    {
        // While the cheat is on nothing is written, so cheat-made boards and flags never reach
        // storage.
        if(cheatEnabled)
        {
            return;
        }
        try
        {
            DataOutputStream stream = Storage.openOutput("citymode");
            for(int i = 0; i < 25; i++)
            {
                stream.writeByte(grid[i * 3 + 0]);
                stream.writeInt(grid[i * 3 + 1]);
                stream.writeByte(grid[i * 3 + 2]);
            }

            for(int i = 0; i < messageFlags.length; i++)
            {
                stream.writeBoolean(messageFlags[i]);
            }

            Storage.close();
        }
        catch(Exception e) { }
    }

    /**
     * Start red, green and blue of the sky, followed by the per-channel change across its height.
     */
    private static final int SKY_GRADIENT[] = {
        175, 229, 255, -87, -89, 0
    };
    /**
     * One colour per header row, drawn in order by paint.
     */
    private static final int FRAME_COLORS[] = {
        -8556946, -1318431, -3351282, -5399421, -11456464, -14475756, -14475756, -11456464, -1318431, -8556946, 
        -15463412
    };
    /**
     * Faces of types 1..4 in the first four entries and their rims in the last four.
     */
    private static final int BLOCK_COLORS[] = {
        -12357161, -2024952, -15618292, -2449664, -16044658, -8122095, -16491520, -11520000
    };
    /**
     * Indexed by unlockedHouses, so the board tint changes as houses unlock.
     */
    private static final int TILE_DARK_COLORS[] = {
        -12355561, -11506121, -10983088, -10329750
    };
    private static final int TILE_LIGHT_COLORS[] = {
        -8864728, -8409274, -8084131, -7693196
    };
    /**
     * Pairs i and i + 4 are the two ends of the pulsing highlight for house i.
     */
    private static final int HIGHLIGHT_COLORS[] = {
        -16755552, -6290944, -16738304, -7120384, -12793601, -38586, -13107401, -983296
    };
    // per cell: type, value, animation frame
    private static int grid[] = null;
    private static int cellLevels[];
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static Image frameImage;
    private static Image iconImage;
    private static Image counterImage;
    private static Image padImage;
    private static Image houseImages[];
    private static Image buildAnimImage;
    private static Image discardAnimImage;
    private static Image smallDigitsImage;
    private static Image digitsImage;
    private static Image redDigitsImage;
    private static Image rankImages[];
    private static boolean finished;
    private static int selection;
    /**
     * 0 for the house menu, 1 for placing a built piece.
     */
    private static int mode;
    public static int score;
    private static int level;
    /**
     * Lower score bound of each level 0..20; index 20 is the last level, on which the progress bar
     * stays full.
     */
    private static final int LEVEL_SCORES[] = {
        0, 75, 150, 250, 400, 600, 800, 1000, 1400, 1800, 
        2200, 3000, 4000, 5000, 6500, 8000, 9500, 11500, 14000, 17000, 
        19000
    };
    /**
     * cursorX -1 is the pad left of the board, where the piece is thrown away; 0..4 are columns.
     */
    private static int cursorX;
    private static int cursorY;
    private static int currentType;
    private static int currentValue;
    private static int currentFrame;
    /**
     * Glide time left after a cursor step, from 150 ms down.
     */
    private static int moveTimer;
    private static int moveDx;
    private static int moveDy;
    private static boolean placing;
    private static int placeTimer;
    private static FontRenderer font;
    private static String menuTexts[][];
    private static String buildText[];
    private static String blockedText[];
    private static String discardText[];
    private static String resultText[];
    /**
     * Level at which each house becomes available in the menu.
     */
    private static final int HOUSE_UNLOCK_LEVELS[] = {
        0, 3, 6, 10
    };
    /**
     * Level at which each house's bonus becomes available.
     */
    private static final int BONUS_UNLOCK_LEVELS[] = {
        8, 12, 14, 16
    };
    private static int unlockedHouses;
    private static int unlockedBonus;
    /**
     * Level at which each rank is reached.
     */
    private static final int RANK_LEVELS[] = {
        0, 1, 4, 7, 9, 11, 13, 15, 18, 20
    };
    private static int rank;
    private static String rankNames[];
    private static String unlockMessages[];
    private static String houseNames[];
    /**
     * True while a message is open; it pauses placement and takes all input.
     */
    private static boolean messageShown;
    /**
     * Once-only message flags, stored after the board.
     */
    private static boolean messageFlags[];
    /**
     * Drives the counter roll and the blink of the settled score after it.
     */
    private static int counterTimer;
    private static int counterFrame;
    private static int counterDigits;
    private static Image scoreDigitsImage;
    private static int blinkTimer;
    private static boolean replacing;
    private static boolean cheatEnabled = false;
    private static final char CHEAT_CODE[] = "626428826".toCharArray();
    private static int cheatIndex;
    /**
     * Difference between the shown and the real score while the score animates.
     */
    private static int scoreOffset;
    private static int previousScore;
    private static int pulseTimer;
    private static boolean gridFull;
    /**
     * Highest neighbour level on the board, which gates the menu choices.
     */
    private static int maxCellLevel;
    private static int dashOffset;
    /**
     * Entries 0..7 are row spans for the four column gaps and entries 8..15 are column spans for
     * the four row gaps, each a start and an end, with -1 when there is no link.
     */
    private static int connections[];
    private static int visibleLines;
    private static String currentText[];
    private static int textOffset;
    private static int textTimer;
    private static int introTimer;
    private static int idleTimer;
    private static int selectTimer;
    /**
     * Counts down the 1500 ms move from board to menu; -1 when idle.
     */
    private static int transitionTimer;
    /**
     * True while the first placement stage, which writes the piece into the grid, is still due.
     */
    private static boolean storePending = true;
}
