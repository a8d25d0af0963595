/*
 * Multi-tap text entry for phone keypads drawn on a canvas. handleInput passes keys either to a
 * symbol picker, toggled by the star key, or to handleKey. handleKey appends digits directly, or
 * holds a pending letter that cycles on repeated presses of the same key. A pending letter is
 * committed when another key arrives, or when tick, called each frame, counts pendingTimer down.
 * gridColumns is set only while drawSymbolPicker runs, so the picker must be drawn before its
 * arrow keys are handled.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class T9Input {
    private String text = "";
    private int inputMode;
    private boolean symbolMode = false;
    private int symbolIndex = 0;
    private int gridColumns;
    private int gridRows;

    // each row: key code, digit, then the characters cycled by repeated presses
    private char[][] keyTable = {
        {'0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':',
            ';', '\'', '"', '<', '>', '[', ']', '{', '}', '`'},
        {'1', '1', ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(',
            ')'},
        {'2', '2', 'a', 'b', 'c'},
        {'3', '3', 'd', 'e', 'f'},
        {'4', '4', 'g', 'h', 'i'},
        {'5', '5', 'j', 'k', 'l'},
        {'6', '6', 'm', 'n', 'o'},
        {'7', '7', 'p', 'q', 'r', 's'},
        {'8', '8', 't', 'u', 'v'},
        {'9', '9', 'w', 'x', 'y', 'z'}
    };

    /**
     * Symbols shown in the picker, in row-major order; symbolIndex points into this array.
     */
    private char[] symbols = {' ', '#', '~', '!', '@', '#', '$', '%', '^', '&',
        '*', '(', ')', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?',
        ':', ';', '\'', '"', '<', '>', '[', ']', '{', '}', '`'};

    /**
     * Frames until the pending letter commits: 16 for a new letter, 14 after a repeat press, 1
     * just after tick committed it, 0 when nothing is pending.
     */
    private int pendingTimer;
    /**
     * 0 appends digits, 1 is lower case, 2 is upper case; the pound key cycles through them.
     */
    private int caseMode;
    /**
     * Row of keyTable holding the pending letter.
     */
    private int keyGroup;
    /**
     * Index passed to keyChar for the pending letter: 1 is the row's first letter, 0 its digit.
     */
    private int cycleIndex;
    private String selectLabel = "选择";
    private String cancelLabel = "取消";
    private int maxLength = 12;
    private MBoxCore owner;
    private boolean unusedFlag = false;

    /**
     * A PASSWORD mode becomes mode 0, and mode 0 starts in lower case. Other modes keep caseMode
     * 0.
     */
    public T9Input(int mode, int maxLen, MBoxCore provider) {
        owner = provider;
        inputMode = mode;
        maxLength = maxLen;
        if (inputMode == TextField.PASSWORD) {
            inputMode = 0;
        }
        if (inputMode == 0) {
            caseMode = 1;
        }
    }

    /**
     * Returns true when the key was used. Pound cycles the case mode and left or a clear code
     * deletes. Keypad digits start, cycle or replace a pending letter, or append a digit when
     * caseMode is 0. Any other key commits the pending letter and returns false.
     */
    private boolean handleKey(int key, int type) {
        boolean handled = false;
        if (key == Canvas.KEY_POUND && inputMode == 0) {
            // Numeric mode appends digits at once, so a pending letter is committed first, in the
            // case it was typed in.
            if (caseMode == 2) {
                commitPending();
                pendingTimer = 0;
            }
            // Cycles 0, 1, 2 and back to 0.
            caseMode += 1;
            if (caseMode > 2) {
                caseMode = 0;
            }
            handled = true;
        } else {
            // && binds tighter than ||, so this reads (LEFT and key not KEY_NUM4) or one of the three
            // listed key codes, and any of them deletes the last character.
            if (type == Canvas.LEFT && key != Canvas.KEY_NUM4 || key == -8 || key == -12 || key == -12345) {
                if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                }
                handled = true;
            } else {
                int group = -1;
                for (int ind = 0; ind < keyTable.length; ind++) {
                    if (keyTable[ind][0] == key) {
                        group = ind;
                        break;
                    }
                }
                if (group >= 0) {
                    // With the field full, a keypad press is consumed without any change.
                    if (text.length() >= maxLength) {
                        return true;
                    }

                    switch (caseMode) {
                    case 2: // fall through
                    case 1:
                        if (pendingTimer > 1) {
                            if (keyGroup == group) {
                                // The modulus is the row length minus one. For key 2 (length 5)
                                // the index goes 1, 2, 3, then 0, which shows the digit 2 itself,
                                // then back to 1.
                                cycleIndex = (cycleIndex + 1) % (keyTable[keyGroup].length - 1);
                                // A repeat restarts the timer at 14, two frames shorter than a new
                                // letter's 16.
                                pendingTimer = 14;
                                break;
                            } else {
                                commitPending();
                                pendingTimer = 0;
                                // Committing the old letter may fill the field, so the limit is
                                // checked again before a new letter starts.
                                if (text.length() >= maxLength) {
                                    return true;
                                }
                            }
                        }
                        pendingTimer = 16;
                        keyGroup = group;
                        cycleIndex = 1;
                        break;
                    case 0:
                        // Digit mode appends the row's digit at once, with no pending state.
                        char ch = keyChar(group, 0);
                        if (ch >= 48 && ch <= 57) {
                            text += ch;
                        }
                    }

                    handled = true;
                } else {
                    commitPending();
                    pendingTimer = 0;
                }
            }
        }

        return handled;
    }

    /**
     * Index 0 is the digit, so index i reads column i + 1, skipping the key code in column 0.
     */
    private char keyChar(int group, int index) {
        return keyTable[group][index + 1];
    }

    /**
     * Does nothing when no character is pending; a timer of 1 means tick has already committed it.
     * Callers reset pendingTimer themselves after calling it.
     */
    private void commitPending() {
        if (pendingTimer > 1) {
            text += pendingChar();
        }

    }

    private char pendingChar() {
        char ch = keyChar(keyGroup, cycleIndex);
        // Upper case shifts a to z onto A to Z; digits and punctuation stay unchanged.
        if (caseMode == 2 && ch >= 97 && ch <= 122) {
            ch = (char) (ch - 97);
            ch = (char) (ch + 65);
        }

        return ch;
    }

    /**
     * The cell size is the larger of the font height and a wide glyph's width, plus 2. Columns are
     * the canvas width in cells minus one, and rows are the ceiling of 35 symbols over the
     * columns. For example, width 240 with 18-pixel cells gives 12 columns and 3 rows. The panel,
     * a title row plus the grid, sits two cells above the bottom, centred horizontally.
     */
    public final void drawSymbolPicker(javax.microedition.lcdui.Graphics gr) {
        if (symbolMode) {
            int cellSize = Math.max(gr.getFont().getHeight() + 2, gr.getFont().charWidth('\u56fd') + 2);
            int pickerWidth = owner.width;
            int pickerHeight = owner.height;
            gridColumns = pickerWidth / cellSize - 1;
            gridRows = (symbols.length + gridColumns - 1) / gridColumns;
            int panelHeight = (gridRows + 1) * cellSize;
            int panelY = pickerHeight - panelHeight - cellSize * 2;
            int centerX = (pickerWidth - gridColumns * cellSize) / 2;
            gr.setColor(0x444444);
            gr.fillRect(centerX, panelY, gridColumns * cellSize,
                    panelHeight);
            gr.setColor(0x888888);
            gr.drawRect(centerX, panelY, gridColumns
                    * cellSize, panelHeight);
            gr.setColor(0xAAAAAA);
            // The highlight goes one cell below the title row, at symbolIndex's column and row. It
            // is drawn before panelY is clamped, so only the title and grid below use the clamped
            // value.
            gr.fillRect(centerX + symbolIndex % gridColumns * cellSize,
                    panelY + cellSize + symbolIndex / gridColumns * cellSize,
                    cellSize, cellSize);
            if (panelY < 0) {
                panelY = 0;
            }

            gr.setColor(0xFFFFFF);
            gr.drawString("\u9009\u62e9\u7b26\u53f7\uff1a", centerX + 5, panelY + 1,
                    20);
            panelY += cellSize;
            gr.setColor(0x888888);

            for (int row = 0; row <= gridRows; row++) {
                gr.drawLine(centerX, panelY + row * cellSize,
                        centerX + gridColumns * cellSize, panelY + row * cellSize);
            }

            for (int col = 0; col <= gridColumns; col++) {
                gr.drawLine(centerX + col * cellSize, panelY,
                        centerX + col * cellSize, panelY + gridRows * cellSize);
            }

            // Offset that centres one line of text vertically in a cell.
            int yOffset = (cellSize - gr.getFont().getHeight() + 1)
                    / 2;
            gr.setColor(0xFFFFFF);

            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < gridColumns; col++) {
                    if (gridColumns * row + col < symbols.length) {
                        gr.drawChar(symbols[gridColumns * row + col], centerX
                                + col * cellSize + cellSize / 2, panelY + row
                                * cellSize + yOffset, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }

    }

    /**
     * Mode 2 passes every key to handleKey. Mode 0 adds the star key, which commits any pending
     * letter and toggles the picker. While the picker is open, arrows move the highlight and fire
     * picks. Other modes return false.
     */
    public final boolean handleInput(int key, int type) {
        boolean handled = false;
        boolean isMulti = inputMode == 2;
        boolean isLatin = inputMode == 0;
        if (isMulti) {
            if (handleKey(key, type)) {
                handled = true;
            } else {
                handled = false;
            }

            return handled;
        } else if (isLatin) {
            if (key == Canvas.KEY_STAR) {
                if (!symbolMode) {
                    commitPending();
                    pendingTimer = 0;
                    // If the field is already full, the picker does not open, but the key still
                    // counts as handled.
                    if (text.length() >= maxLength) {
                        handled = true;
                        return handled;
                    }
                }

                symbolMode = !symbolMode;
                handled = true;
                return handled;
            } else {
                if (symbolMode) {
                    switch (type) {
                    case Canvas.UP:
                        // Going up from the top row wraps to the same column in the last row that
                        // has it. With 12 columns, index 2 becomes 2 + 12 * 2 = 26. Index 11
                        // becomes 23, because row 2 ends at index 34.
                        symbolIndex -= gridColumns;
                        if (symbolIndex < 0) {
                            int offset = (symbolIndex + gridColumns)
                                    % gridColumns;
                            if (offset < symbols.length % gridColumns) {
                                symbolIndex = offset + gridColumns
                                        * (symbols.length / gridColumns);
                            } else {
                                symbolIndex = offset + gridColumns
                                        * (symbols.length / gridColumns - 1);
                            }
                        }

                        handled = true;
                        return handled;
                    // Fire appends the highlighted symbol to the text and closes the picker.
                    case Canvas.FIRE:
                        String action = selectLabel;
                        if (symbolMode) {
                            if (action == selectLabel) {
                                symbolMode = false;
                                text += symbols[symbolIndex];
                            } else if (action == cancelLabel) {
                                symbolMode = false;
                            }
                        }

                        handled = true;
                        return handled;
                    case 0:
                    case 3: //fall through
                    case 4:
                    case 7: //fall through
                    // While the picker is open, any other action, including 0 for plain keypad
                    // keys, returns false without reaching handleKey.
                    default:
                        return false;
                    case Canvas.LEFT:
                        --symbolIndex;
                        if (symbolIndex < 0) {
                            symbolIndex = symbols.length - 1;
                        }

                        handled = true;
                        return handled;
                    case Canvas.RIGHT:
                        ++symbolIndex;
                        if (symbolIndex >= symbols.length) {
                            symbolIndex = 0;
                        }

                        handled = true;
                        return handled;
                    case Canvas.DOWN:
                        // Going down past the end wraps to the top row in the same column: 30 + 12
                        // = 42, and 42 % 12 = 6.
                        symbolIndex += gridColumns;
                        if (symbolIndex >= symbols.length) {
                            symbolIndex %= gridColumns;
                        }

                        handled = true;
                        return handled;
                    }
                }

                if (handleKey(key, type)) {
                    handled = true;
                } else {
                    handled = false;
                }

                return handled;
            }
        }

        return handled;
    }

    public final String getText() {
        return text;
    }

    public final boolean isSymbolMode() {
        return symbolMode;
    }

    /**
     * The cursor line at x blinks, on for 1000 ms of every 1500 ms of wall-clock time. A pending
     * letter is drawn over it in white on a blue box. In mode 0, a badge naming the case mode is
     * drawn right-aligned against nextFieldX, about one line below y.
     */
    public final void drawEditor(javax.microedition.lcdui.Graphics gr, int x, int y,
            int nextFieldX) {
        if (System.currentTimeMillis() % 1500L < 1000L) {
            gr.setColor(0x155183);
            gr.drawLine(x, y, x, y + gr.getFont().getHeight() - 3);
        }

        int text_space = 1;
        if (pendingTimer > 0) {
            char pending = pendingChar();
            javax.microedition.lcdui.Font font = gr.getFont();
            int boxWidth = font.charWidth(pending);
            int boxHeight = font.getHeight() + text_space;
            gr.setColor(255);
            gr.fillRect(x, y, boxWidth, boxHeight);
            gr.setColor(0xFFFFFF);
            gr.drawChar(pending, x, y + boxHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        String modeLabel = "";
        if (inputMode == 0) {
            if (caseMode == 0) {
                modeLabel = "123";
            } else if (caseMode == 1) {
                modeLabel = "abc";
            } else if (caseMode == 2) {
                modeLabel = "ABC";
            } else {
                modeLabel = "abc";
            }
        }

        int labelX;
        if (modeLabel.length() > 0) {
            gr.setColor(0xFFFFFF);
            labelX = nextFieldX - gr.getFont().stringWidth(modeLabel) - 2;
            y += gr.getFont().getHeight() - 1;
            text_space = gr.getFont().stringWidth(modeLabel) + 4;
            int labelHeight = gr.getFont().getHeight() + 2;
            gr.fillRoundRect(labelX, y, text_space, labelHeight, 4, 4);
            gr.setColor(0);
            gr.drawRoundRect(labelX, y, text_space, labelHeight, 4, 4);
            gr.drawString(modeLabel, labelX + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Call once per frame. The pending character is committed as the timer goes from 2 to 1, not
     * at 0, so the caller sees the timer at 1 and takes the new text. The timer then reaches 0 on
     * the next tick.
     */
    public final void tick() {
        if (pendingTimer > 0) {
            if (pendingTimer == 2) {
                commitPending();
            }
            --pendingTimer;
        }

    }

    public final int getPendingTimer() {
        return pendingTimer;
    }
}
