/*
 * Builds, paints and drives boxed panes on a MIDP canvas, drawing text with a bitmap font read
 * from a resource file. A pane shows wrapped text (mode 0) or a list of selectable items (other
 * modes). Static methods load the shared font, frame and cursor images, and measure, wrap and draw
 * glyphs. findLineBreak is the one wrapping rule used by setText, countLines, paintContent,
 * scrollBack and the factories, so counted rows match painted rows. A pane is made by the
 * constructor or a create factory and filled by setText or setItems. After that, paint runs each
 * frame and handleKey takes input; both read and change topLine, scrollOffset, firstIndex,
 * selectedIndex and wrapOffset. loadResources must run before any pane is built, because
 * lineHeight, frameHalf and cursorSize are zero until then and linesForHeight divides by
 * lineHeight.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
    
    /**
     * Replaces only the first '~' with the decimal number; text without '~' is returned unchanged.
     * For example, "Level ~ of ~" with 3 gives "Level 3 of ~".
     */
    public static final String insertNumber(String text, int number) {
        int idx = text.indexOf('~');
        if (idx >= 0) {
            return new StringBuffer().append(text.substring(0, idx)).append(String.valueOf(number)).append(text.substring(idx + 1)).toString();
        } else {
            return text;
        }
    }

    
    /**
     * 0 shows wrapped text with paging and a reveal effect. Any other value shows an item list: 1
     * draws continuation rows with the cursor indent, and other values draw every row at indent 4
     * with marks on both sides of the selected row, plus the soft keys in mode 2.
     */
    private byte mode;
    
    /**
     * Read only by mode-0 painting, which draws a right soft key only while this is set.
     */
    public boolean focused;    

    
    
    /**
     * Read only by mode-0 painting: when no page follows, it decides whether soft key 1 is drawn.
     * List selection wraps regardless of this flag.
     */
    public boolean wrapAround = true;
    /**
     * When set, action 98 in mode 0 makes handleKey return true at once, even during the reveal.
     */
    public boolean allowCancel = true;
    /**
     * Passed by drawLine to drawShadowedChars, which first draws a colour-0 copy one pixel right
     * and down.
     */
    public boolean shadowed;
    
    /**
     * Makes drawPointer double its base and side lines.
     */
    public boolean thickLines = false;

    
    /**
     * Number of characters revealed per paintContent call in mode 0; 0 shows each page at once.
     * Normally set through setScrollStep.
     */
    public int scrollStep;
    
    public boolean scrolling = true;
    
    /**
     * Bold adds one pixel per glyph, but charWidth, textWidth and drawChars ignore it when
     * lineHeight is 8 or less.
     */
    private boolean bold;
    private int textColor;
    private int selectedTextColor;
    private int selectionColor;
    public int backColor;
    private int borderColor;
    
    /**
     * Mode-0 text and its wrapped rows. A row's length runs to the start of the next row, so it
     * includes any newline and the spaces that findLineBreak skipped; drawLine trims these before
     * drawing.
     */
    private char[] textChars;
    private int[] lineOffsets;
    private int[] lineLengths;
    private int lineCount;
    
    /**
     * Index of the first visible mode-0 row.
     */
    private int topLine;
    /**
     * Characters of the current page revealed so far, counted from the start of row topLine.
     */
    private int scrollOffset;
    /**
     * Character index in item firstIndex where list drawing starts; it is above 0 only when a long
     * selected item has been moved down by whole rows.
     */
    private int wrapOffset;
    /**
     * Holds a character index, not a pixel width. paintContent sets it to the start of the
     * selected item's second row, but only when that item is on the top row and still continues
     * past the last visible row; otherwise it is 0.
     */
    private int selectedWidth;
    
    /**
     * Item texts and a parallel array of payloads; selectedIndex indexes both, and firstIndex is
     * the item on the top row.
     */
    private char[][] itemChars;
    private Object[] itemData;
    public int selectedIndex;
    public int firstIndex;
    /**
     * Read only by handleKey for action 97.
     */
    public boolean hasPrevious;
    public boolean hasNext;
    
    /**
     * Lower bound applied to positive scroll steps; a negative value forces the step to 0.
     */
    public static int minScrollStep;
    /**
     * Copy of cursorSize taken by each constructor. It is the indent of continuation rows in list
     * items, and countLines and scrollBack subtract it so their measurements match what is
     * painted.
     */
    public static int lastCursorSize;

    /**
     * The cursor image is a 2x2 grid of cursorSize squares: bit 0 of size picks the column and bit
     * 1 the row, and the square is centred on x, y. For example, size 3 draws the square at
     * (cursorSize, cursorSize) and size 2 the one at (0, cursorSize).
     */
    public static final void drawCursor(Graphics g, int x, int y, byte size) {
        int px = x - (cursorSize >> 1);
        int py = y - (cursorSize >> 1);
        int srcX = (size & 1) * cursorSize;
        int srcY = ((size >> 1) & 1) * cursorSize;
        g.drawRegion(cursorImage, srcX, srcY, cursorSize, cursorSize, 0, px, py, Graphics.TOP | Graphics.LEFT);
    }
    
    
    /**
     * cursorSize is half the image width, one cell of the 2x2 grid.
     */
    public static Image cursorImage; public static byte cursorSize;

    /**
     * Safe to call repeatedly because each loader checks whether its image is already loaded.
     * Fonts load first because loadFrameImage derives rowHeight from lineHeight.
     */
    public static final void loadResources() {
        loadFonts();
        loadFrameImage();
        if (cursorImage == null) {
            cursorImage = ResourceFile.loadImage((byte) 12);
            cursorSize = (byte) (cursorImage.getWidth() >> 1);
        }
    }    
    
    public static int lineHeight;
    private static byte[] fontData;
    private static Image fontImage;
    private static Image fontImageLight;
    
    /**
     * Byte 0 of font.f is the line height. Five 256-entry tables indexed by character code follow,
     * starting at 0, 256, 512, 768 and 1024 and holding y offset, width, height, source x and
     * unsigned source y; the glyph image begins at 0x0500 (5 x 256).
     */
    public static final void loadFonts() {
        if (fontData != null) {
            return;
        }
        ResourceFile file = new ResourceFile("font.f", false);
        fontData = file.readAll();
        lineHeight = fontData[0];
        
        // createImage reads the image bytes from this position, and both glyph images share the
        // same table.
        file.seek(0x0500);
        fontImage = file.createImage();
        
        // Overwrite bytes at 0x052c to derive the second font image
        file.seek(0x052c);
        file.writeByte(-1);
        file.writeByte(-1);
        file.writeByte(-1);
        file.writeByte(0x9f);
        file.writeByte(0x18);
        file.writeByte(0x32);
        file.writeByte(0xe0);
        // Seeks back so the second image is decoded from the whole image block with the changed
        // bytes in place.
        file.seek(0x0500);
        fontImageLight = file.createImage();
    }
    
    /**
     * Gives the pixel advance of a glyph: its table width plus one pixel of spacing, plus one more
     * when bold. A glyph with width 0 takes no space even when bold, and only the low byte of the
     * character is used. For example, width 5 in bold gives 7.
     */
    public static final int charWidth(char character, boolean bold) {
        if (lineHeight <= 8) {
            bold = false;
        }
        int code = character & 0xff;
        int width = fontData[256 + code];
        if (width == 0) {
            return 0;
        }
        if (bold) {
            width += 1;
        }
        return width + 1;
    }
    
    /**
     * Sums the advances of the characters, so the result includes the one-pixel gap after the last
     * character.
     */
    public static final int textWidth(char[] text, int offset, int length, boolean bold) {
        if (lineHeight <= 8) {
            bold = false;
        }
        int width = 0;
        for (int i = length; i > 0; i--) {
            char ch = text[offset];
            width += charWidth(ch, bold);
            offset++;
        }
        return width;
    }
    
    /**
     * Each glyph is copied from the atlas at its table position and shifted down by its y offset;
     * bold copies it a second time one pixel to the right. x moves by the same advance that
     * charWidth reports.
     */
    public static final void drawChars(Graphics g, char[] text, int offset, int length, int x, int y, int color, boolean bold) {
        if (lineHeight <= 8) {
            bold = false;
        }
        // The light glyph image is picked when the colour's green byte is 0x80 or more, whatever
        // the bold flag says. Colour 0, used for shadows, always takes the regular image.
        Image img = (color & 0xff00) >= 0x8000 ? fontImageLight : fontImage;
        for (int i = length; i > 0; i--) {
            char ch = text[offset];
            // A soft hyphen becomes a visible '-' only when it is the last character of the run,
            // which is where findLineBreak breaks after one. Elsewhere its own table entry is
            // used.
            if (i == 1 && ch == '\u00ad') {
                ch = '-';
            }
            int code = ch & 0xff;
            int width = fontData[256 + code];
            if (width != 0) {
                int height = fontData[512 + code];
                // A glyph with zero height, such as a space, still moves x on but draws nothing.
                if (height > 0) {
                    int yOffset = fontData[code];
                    int srcX = fontData[768 + code];
                    int srcY = fontData[1024 + code] & 0xff;
                    g.drawRegion(img, srcX, srcY, width, height, 0, x, y + yOffset, Graphics.TOP | Graphics.LEFT);
                    if (bold) {
                        x += 1;
                        g.drawRegion(img, srcX, srcY, width, height, 0, x, y + yOffset, Graphics.TOP | Graphics.LEFT);
                    }
                }
                x += width + 1;
            }
            offset++;
        }
    }
    
    /**
     * Nothing is drawn for an empty run. The shadow is drawn first, in colour 0, so the text lies
     * on top of it; colour 0 always picks the regular glyph image.
     */
    public static final void drawShadowedChars(Graphics g, char[] text, int offset, int length, int x, int y, int color, boolean bold, boolean shadow) {
        if (length <= 0) {
            return;
        }
        if (shadow) {
            drawChars(g, text, offset, length, x + 1, y + 1, 0, bold);
        }
        drawChars(g, text, offset, length, x, y, color, bold);
    }
    
    /**
     * One colour for each pixel row of the decorated frame band, index 0 outermost, used on all
     * four sides.
     */
    private static final int[] borderColors = new int[] {0x310042, 0xbd00ff, 0xbd00ff, 0x310042, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0x310042, 0x310042};
    public static int frameHalf;
    private static Image frameImage;    
    public static int rowHeight;
    
    /**
     * The frame image is a 2x2 grid of corner pieces, each frameHalf square. rowHeight is
     * lineHeight plus 3.
     */
    private static final void loadFrameImage() {
        if (frameImage == null) {
            frameImage = ResourceFile.loadImage((byte) 10);
            frameHalf = frameImage.getWidth() >> 1;
            rowHeight = lineHeight + 2 + 1;
        }
    }
    
    /**
     * Used by createMenu to size a box around its title. For example, with a text width of 40 and
     * lineHeight 10, the result is 40 - 2 + 10 - 2 - 4 = 42; negative results become 0.
     */
    private static final int measureTextWidth(String text) {
        char[] chars = text.toCharArray();
        int width = textWidth(chars, 0, chars.length, false);
        width = width - 2 + lineHeight - 2 - 4;
        if (width < 0) {
            width = 0;
        }
        return width;
    }
    
    /**
     * left, top, width, innerHeight and bottom give the outer rectangle, with bottom equal to top
     * + innerHeight. textRight is the width available to text (width - 4, less 3 more while the
     * scroll bar shows), not an x coordinate. margin narrows only the soft wrap limit in setText.
     */
    public int left;
    public int top;
    public int width;
    public int innerHeight;
    public int bottom;
    public int textLeft;
    public int textTop;
    public int textRight;
    public int margin;
    
    /**
     * paint draws nothing until setText or setItems sets this.
     */
    public boolean ready;    
    /**
     * The four corner pieces sit outside the rectangle, frameHalf beyond each edge. Each side gets
     * a band of one-pixel lines, and a tab carrying the title is drawn above the top-left corner.
     */
    private void drawFrame(Graphics g) {
        // Draw corner images
        g.drawRegion(frameImage, 0, 0, frameHalf, frameHalf, 0, left - frameHalf, top - frameHalf, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(frameImage, frameHalf, 0, frameHalf, frameHalf, 0, left + width, top - frameHalf, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(frameImage, 0, frameHalf, frameHalf, frameHalf, 0, left - frameHalf, bottom, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(frameImage, frameHalf, frameHalf, frameHalf, frameHalf, 0, left + width, bottom, Graphics.TOP | Graphics.LEFT);
        
        // Draw border lines using solid color
        for (int i = 0; i < borderColors.length; i++) {
            g.setColor(borderColors[i]);
            // Top rows go downward from top - frameHalf and bottom rows go upward from bottom +
            // frameHalf - 1, so index 0 is the outermost row on every side.
            g.fillRect(left, top + i - frameHalf, width, 1 + GameCanvas.fillExtra);
            g.fillRect(left, bottom + frameHalf - 1 - i, width, 1 + GameCanvas.fillExtra);
            g.fillRect(left + i - frameHalf, top, 1, innerHeight + GameCanvas.fillExtra);
            g.fillRect(left + width + frameHalf - 1 - i, top, 1, innerHeight + GameCanvas.fillExtra);
        }
        
        // Draw title row if present
        if (title != null && title.length > 0) {
            int textWidth = textWidth(title, 0, title.length, false);
            int rowWidth = textWidth;
            // This local shadows the static rowHeight and is just lineHeight.
            int rowHeight = lineHeight;
            
            // White background
            g.setColor(0xffffff);
            g.fillRect(left - 2 - 4, top - 2 - rowHeight, rowWidth + 4, rowHeight + GameCanvas.fillExtra);
            
            // Slanted right edge of the title tab
            for (int i = 1; i < rowHeight; i++) {
                g.fillRect(left - 2 + rowWidth, top - 2 - rowHeight + i, i, 1 + GameCanvas.fillExtra);
            }
            
            // Draw border and title text
            g.setColor(0x300040);
            g.fillRect(left - 2 - 4, top - 2 - rowHeight - 1, rowWidth + 4, 1 + GameCanvas.fillExtra);
            g.fillRect(left - 2 - 4 - 1, top - 2 - rowHeight, 1, rowHeight + GameCanvas.fillExtra);
            // Outlines the slope. Both its horizontal and vertical run are rowHeight - 5, so it
            // keeps to 45 degrees.
            g.drawLine(left - 2 + rowWidth, top - 2 - rowHeight, left - 2 + rowWidth + rowHeight - 4 - 1, top - 2 - 4 - 1);
            // The colour's green byte is 0, so the title uses the regular glyph image.
            drawShadowedChars(g, title, 0, title.length, left - 2, top - 2 - rowHeight, 0x300040, false, false);
        }
    }
    
    /**
     * background is an optional gradient; when present, paintFrame draws it instead of the
     * backColor fill. When visible is false, paintFrame draws nothing and list selection bars are
     * skipped, but text is still drawn. visibleLines is fixed by the constructor. scrollBarShown
     * takes 3 pixels off textRight while set.
     */
    private Image background;
    private boolean filled;
    public boolean decorated;
    public char[] title;
    private byte alignment;
    public boolean visible;
    public int visibleLines;
    private boolean scrollBarShown;
    
    /**
     * The gradient is sized to the inside of the one-pixel border, so call this after the
     * constructor has set width and innerHeight.
     */
    public final void createBackground(int startColor, int endColor) {
        background = GameCanvas.createGradient(width - 2, innerHeight - 2, startColor, endColor);
    }
    
    /**
     * Resets the selection to the top. The scroll bar is decided only while it is hidden: item
     * rows are added up until they exceed visibleLines. For example, with 4 visible lines and
     * items of 2, 1 and 2 rows, the total reaches 5 at the third item, so i = 2 < 3 and the bar is
     * shown. Once shown, later calls never hide it.
     */
    public final void setItems(String[] items, Object[] data) {
        ready = true;
        selectedIndex = 0;
        firstIndex = 0;
        wrapOffset = 0;
        
        itemChars = new char[items.length][];
        for (int i = 0; i < items.length; i++) {
            itemChars[i] = items[i].toCharArray();
        }
        itemData = data;
        
        if (!scrollBarShown) {
            int lines = 0;
            int i = 0;
            while (i < items.length) {
                lines += countLines(itemChars[i]);
                if (lines > visibleLines) {
                    break;
                }
                i++;
            }
            setScrollable(i < items.length);
        }
    }

    /**
     * Each findLineBreak call returns the start of the next row, or -1 on the last one, so the
     * number of calls is the row count. A row may run into the margin only when it has no break
     * point before the hard limit.
     */
    public final void setText(String text) {
        ready = true;
        textChars = text.toCharArray();
        lineCount = 0;
        int pos = 0;
        while (pos >= 0) {
            lineCount++;
            pos = findLineBreak(bold, textChars, pos, textRight - margin, textRight);
        }
        // Showing or hiding the bar changes textRight by 3 pixels, so the text is counted again at
        // the new width.
        boolean needsRecount = setScrollable(lineCount > visibleLines);
        if (needsRecount) {
            lineCount = 0;
            pos = 0;
            while (pos >= 0) {
                lineCount++;
                pos = findLineBreak(bold, textChars, pos, textRight - margin, textRight);
            }
        }
        
        // A third pass records each row's start and length; the last row runs to the end of the
        // text.
        pos = 0;
        lineOffsets = new int[lineCount];
        lineLengths = new int[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lineOffsets[i] = pos;
            pos = findLineBreak(bold, textChars, pos, textRight - margin, textRight);
            if (pos >= 0) {
                lineLengths[i] = pos - lineOffsets[i];
            } else {
                lineLengths[i] = textChars.length - lineOffsets[i];
            }
        }
        
        // Returns to the first page and restarts the reveal through setScrollStep, which sets
        // scrolling again for any nonzero step.
        topLine = 0;
        scrollOffset = 0;
        setScrollStep(scrollStep);
    }
    
    /**
     * For position 0, y is the top edge; for 1, y is the bottom edge and the box grows upward,
     * raised by another frameHalf when decorated; any other value centres the box on y. maxHeight
     * is first clipped to the room on screen, then rounded down to whole rows. For example, with
     * lineHeight 12, maxHeight 55 gives (55 - 2) / 12 = 4 lines and a height of 50.
     */
    public Menu(byte mode, boolean bold, int x, int y, int width, int maxHeight, int margin, byte position, byte alignment, int backColor, int borderColor, int textColor, int selectedTextColor, int selectionColor, boolean decorated, String text, boolean filled, boolean scrollable, boolean focused) {
        this.mode = mode;
        this.focused = focused;
        visible = true;
        this.filled = filled;
        this.decorated = decorated;
        if (text != null) {
            title = text.toCharArray();
        }
        this.bold = bold;
        this.backColor = backColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
        this.selectedTextColor = selectedTextColor;
        this.selectionColor = selectionColor;
        this.alignment = alignment;
        
        int height;
        switch (position) {
            case 0:
                if (y + maxHeight > GameCanvas.screenHeight) {
                    maxHeight = GameCanvas.screenHeight - y;
                }
                break;
            case 1:
                if (maxHeight > y) {
                    maxHeight = y;
                }
                break;
            default:
                if (maxHeight > GameCanvas.screenHeight) {
                    maxHeight = GameCanvas.screenHeight;
                }
                break;
        }
        height = heightForLines(visibleLines = linesForHeight(maxHeight));
        
        switch (position) {
            case 0:
                break;
            case 1:
                if (decorated) {
                    y -= frameHalf;
                }
                y -= height;
                break;
            default:
                y -= height >> 1;
                break;
        }
        
        this.left = x;
        this.top = y;
        this.width = width;
        innerHeight = height;
        bottom = y + height;
        textLeft = x + 2;
        textTop = y + 1;
        // Text width is the box width less 2 pixels on each side.
        textRight = width - 4;
        this.margin = margin;
        if (scrollable) {
            setScrollable(true);
        }
        lastCursorSize = cursorSize;
    }
    
    /**
     * Fills inside the one-pixel border, draws the border, then draws the decorated frame outside
     * it.
     */
    public final void paintFrame(Graphics g) {
        if (visible) {
            if (filled) {
                if (background != null) {
                    GameCanvas.drawBackground(g, background, left + 1, top + 1, width - 2, innerHeight - 2);
                } else {
                    g.setColor(backColor);
                    g.fillRect(left + 1, top + 1, width - 2, innerHeight - 2 + GameCanvas.fillExtra);
                }
            }
            g.setColor(borderColor);
            g.drawRect(left, top, width - 1, innerHeight - 1);
            if (decorated) {
                drawFrame(g);
            }
        }
    }
    
    /**
     * In mode 0, each paint draws at most scrollOffset characters of the page and then moves
     * scrollOffset on by scrollStep. For example, with rows of 10 and 8 characters and a step of
     * 4, the first paint draws nothing, later paints draw 4, then 8, and so on. Once scrollOffset
     * passes all 18 characters, scrolling is cleared.
     */
    public final void paintContent(Graphics g) {
        if (mode == 0) {
            drawScrollBar(g, topLine, topLine + visibleLines, lineCount);
            int y = textTop;
            int totalChars = 0;
            for (int i = topLine; i < lineCount && i < topLine + visibleLines; i++) {
                if (scrolling && totalChars >= scrollOffset) {
                    break;
                }
                int charsToDraw = lineLengths[i];
                if (scrolling && lineLengths[i] + totalChars > scrollOffset) {
                    charsToDraw = scrollOffset - totalChars;
                }
                drawLine(g, textColor, textChars, lineOffsets[i], charsToDraw, y, 0, false, false, false);
                y += lineHeight;
                totalChars += charsToDraw;
            }
            if (scrolling) {
                if (totalChars >= scrollOffset) {
                    scrollOffset += scrollStep;
                } else {
                    scrolling = false;
                }
            }
            if (focused) {
                // Soft key 3 while rows remain below the page, otherwise soft key 1 when
                // wrapAround is set.
                if (scrollBarShown && lineCount > topLine + visibleLines) {
                    GameCanvas.drawRightSoftKey((byte) 3);
                } else if (wrapAround) {
                    GameCanvas.drawRightSoftKey((byte) 1);
                }
            }
        } else {
            // The list is drawn row by row from item firstIndex, starting at character wrapOffset.
            // Items and their text must not be empty, because the first item and text[0] are read
            // without checks.
            int index = firstIndex;
            int lineOffset = wrapOffset;
            int indent = 0;
            int y = textTop;
            char[] text = itemChars[index];
            selectedWidth = 0;
            int lastIndex = 0;
            for (int i = 0; index < itemChars.length && i < visibleLines; i++) {
                boolean selected = index == selectedIndex;
                if (visible && selected) {
                    g.setColor(selectionColor);
                    g.fillRect(left + 1, y, width - 2, lineHeight + GameCanvas.fillExtra);
                }
                // When the selected top item is shown from a later row, a cursor marks the hidden
                // rows above, and the row is indented by the cursor width.
                if (selected && i == 0 && wrapOffset > 0) {
                    drawCursor(g, textLeft + (cursorSize >> 1) - 1, y + (lineHeight >> 1), (byte) 2);
                    indent = lastCursorSize;
                }
                // A leading '+' on an item is never drawn.
                if (lineOffset == 0 && text[0] == '+') {
                    lineOffset = 1;
                }
                int endPos = findLineBreak(bold, text, lineOffset, textRight - indent, textRight - indent);
                if (i == 0 && selected) {
                    selectedWidth = endPos;
                }
                // Marks the bottom row when the selected item continues past it.
                if (selected && i == visibleLines - 1 && endPos > 0) {
                    drawCursor(g, textLeft + (cursorSize >> 1) - 1, y + (lineHeight >> 1), (byte) 3);
                }
                int color = selected ? selectedTextColor : textColor;
                if (mode == 1) {
                    // On the last row of an item endPos is -1, so the negative length makes
                    // drawLine draw to the end of the item.
                    drawLine(g, color, text, lineOffset, endPos - lineOffset, y, indent, false, false, selected);
                } else {
                    drawLine(g, color, text, lineOffset, endPos - lineOffset, y, 4, selected, false, false);
                }
                y += lineHeight;
                // -1 means the item ended on this row, so drawing moves to the next item at offset
                // 0 with no indent. Otherwise the item's next row is indented by lastCursorSize.
                if (endPos < 0) {
                    index++;
                    if (index < itemChars.length) {
                        text = itemChars[index];
                    }
                    lineOffset = 0;
                    indent = 0;
                } else {
                    lineOffset = endPos;
                    indent = lastCursorSize;
                }
            }
            lastIndex = index;
            // If the loop got past the selected item, it ended inside the box, so there is nothing
            // to scroll forward to.
            if (lastIndex > selectedIndex) {
                selectedWidth = 0;
            }
            // The bar shows the selected item's place among all items, not among rows.
            drawScrollBar(g, selectedIndex, selectedIndex + 1, itemChars.length);
            if (mode == 2) {
                GameCanvas.drawRightSoftKey((byte) 2);
                GameCanvas.drawLeftSoftKey((byte) 2);
            }
        }
    }
    
    public final void paint(Graphics g) {
        if (!ready) {
            return;
        }
        paintFrame(g);
        paintContent(g);
    }
    
    /**
     * Returns true when the pane should close or a choice is confirmed. In mode 0 that happens on
     * action 98 (when allowed) or on FIRE or action 100 when the last page is already shown. In
     * list modes only FIRE returns true.
     */
    public final boolean handleKey(int key, int action) {
        if (mode == 0) {
            if (allowCancel && action == 98) {
                return true;
            }
            // While text is still being revealed, only FIRE acts, and it shows the rest at
            // once. Other keys are ignored.
            if (scrolling) {
                if (action == Canvas.FIRE) {
                    scrolling = false;
                }
                return false;
            }
            switch (action) {
                case Canvas.UP:
                    if (topLine > 0) {
                        topLine--;
                    }
                    break;
                case Canvas.DOWN:
                    if (topLine < lineCount - visibleLines) {
                        topLine++;
                    }
                    break;
                case Canvas.FIRE:
                case 100:
                    if (topLine < lineCount - visibleLines) {
                        // Paging moves down by a full page but never beyond the last full page.
                        // With the reveal on, scrollOffset is preloaded with the rows already on
                        // screen, so only new rows animate. For example, with 10 rows, 4 visible
                        // and topLine 4: topLine goes to 8, is clamped to 6, and rows 6 and 7
                        // count as already revealed.
                        int oldTopLine = topLine + visibleLines;
                        topLine += visibleLines;
                        if (topLine > lineCount - visibleLines) {
                            topLine = lineCount - visibleLines;
                        }
                        if (scrollStep != 0) {
                            scrolling = true;
                            scrollOffset = 0;
                            for (int i = topLine; i < oldTopLine; i++) {
                                scrollOffset += lineLengths[i];
                            }
                        }
                    } else {
                        return true;
                    }
                    break;
            }
            return false;
        } else {
            switch (action) {
                case Canvas.UP:
                    selectPrevious();
                    break;
                case Canvas.LEFT:
                    scrollBack();
                    break;
                case Canvas.RIGHT:
                    scrollForward();
                    break;
                case Canvas.DOWN:
                    selectNext();
                    break;
                case Canvas.FIRE:
                    return true;
                case 97:
                    if (hasNext) {
                        // From the first row of the first item, selectPrevious wraps to the last
                        // item and scrolls it into view.
                        selectedIndex = 0;
                        wrapOffset = 0;
                        selectPrevious();
                    } else if (hasPrevious) {
                        selectedIndex = 0;
                    }
                    break;
            }
            return false;
        }
    }
    
    /**
     * Returns the index of the next row's first character, or -1 when the text ends on this row or
     * only spaces follow. A newline ends the row and is consumed. Break points come after a space,
     * '-' or soft hyphen, and a soft hyphen adds no width. Passing softLimit breaks only at a
     * break point. Passing hardLimit breaks at the last break point or, if there is none, before
     * the character that overflowed. For example, with every character 6 wide and both limits 20,
     * "ab cd" gives 3.
     */
    public static final int findLineBreak(boolean bold, char[] text, int startIndex, int softLimit, int hardLimit) {
        int width = 0;
        int breakPos = -1;
        int i;
        for (i = startIndex; i < text.length; i++) {
            char ch = text[i];
            if (ch == '\n') {
                i++;
                break;
            }
            if (ch != '\u00ad') {
                width += charWidth(ch, bold);
            }
            if (width > hardLimit) {
                if (breakPos >= 0) {
                    i = breakPos;
                }
                break;
            }
            if (width > softLimit && breakPos >= 0) {
                i = breakPos;
                break;
            }
            if (ch == ' ' || ch == '-') {
                breakPos = i + 1;
            } else if (ch == '\u00ad') {
                breakPos = i + 1;
            }
        }
        // Skip leading spaces of the next line
        for (; i < text.length; i++) {
            if (text[i] != ' ') {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * A negative length means up to the end of the text. Trailing characters up to and including '
     * ' are trimmed before measuring, so alignment ignores them. Alignment 0 places the row at the
     * left plus indent, 1 at the right minus indent, 2 in the centre, and 3 in the centre shifted
     * 5 pixels right.
     */
    private void drawLine(Graphics g, int color, char[] text, int offset, int length, int y, int indent, boolean middleMark, boolean leftMark, boolean markFirst) {
        if (length < 0) {
            length = text.length - offset;
        }
        while (length > 0 && text[offset + length - 1] <= ' ') {
            length--;
        }
        int width = textWidth(text, offset, length, bold);
        int x;
        switch (alignment) {
            case 1:
                x = textLeft + (textRight - width - indent);
                break;
            case 2:
                x = textLeft + ((textRight - width) >> 1);
                break;
            case 3:
                x = textLeft + ((textRight - width + 10) >> 1);
                break;
            default:
                x = textLeft + indent;
                break;
        }
        drawShadowedChars(g, text, offset, length, x, y, color, bold, shadowed);
        // middleMark puts an Effect.drawFrame mark 9 pixels outside each end of the row; leftMark
        // puts one 6 pixels before it.
        if (middleMark) {
            Effect.drawFrame(g, x - 9, y + (lineHeight >> 1), 1);
            Effect.drawFrame(g, x + width + 9, y + (lineHeight >> 1), 1);
        } else if (leftMark) {
            Effect.drawFrame(g, x - 6, y + (lineHeight >> 1), markFirst ? 5 : 4);
        }
    }
    
    /**
     * Returns true only when the bar's state changes, so that callers know the text width changed
     * by 3 pixels and must wrap again.
     */
    private boolean setScrollable(boolean showBar) {
        if (scrollBarShown && !showBar) {
            textRight += 3;
            scrollBarShown = false;
            return true;
        } else if (!scrollBarShown && showBar) {
            textRight -= 3;
            scrollBarShown = true;
            return true;
        }
        return false;
    }
    
    /**
     * Maps the range from topValue to bottomValue out of totalItems onto the box height;
     * totalItems must be above 0. For example, with innerHeight 50 and rows 4 to 8 of 20, the
     * thumb runs from top + 10 to top + 20, drawn white on a grey track with black caps and
     * outline.
     */
    private void drawScrollBar(Graphics g, int topValue, int bottomValue, int totalItems) {
        if (!scrollBarShown) {
            return;
        }
        int topY = top + innerHeight * topValue / totalItems;
        int bottomY = top + innerHeight * bottomValue / totalItems;
        int x = left + width - 3 - 1;
        g.setColor(0x808080);
        g.fillRect(x + 1, top + 1, 2, innerHeight - 2 + GameCanvas.fillExtra);
        g.setColor(0xffffff);
        g.fillRect(x + 1, topY + 1, 2, bottomY - topY - 2 + GameCanvas.fillExtra);
        g.setColor(0);
        g.drawRect(x, top, 3, innerHeight - 1 + GameCanvas.fillExtra);
        g.fillRect(x + 1, topY, 2, 1 + GameCanvas.fillExtra);
        g.fillRect(x + 1, bottomY - 1, 2, 1 + GameCanvas.fillExtra);
    }
    
    /**
     * Draws a chain of ellipses from (fromX, fromY) to the box's top edge, going down or up as
     * fromY lies above or below top.
     */
    public final void drawBubble(Graphics g, int fromX, int fromY) {
        int halfScreen = GameCanvas.screenWidth / 2;
        int endX;
        if (fromX > halfScreen) {
            endX = fromX - halfScreen / 5;
        } else {
            endX = fromX + halfScreen / 5;
        }
        int yDir = top > fromY ? 1 : -1;
        // The sideways bow goes against the drift, which itself heads towards the screen centre.
        int xDir = endX > fromX ? -1 : 1;
        int totalHeight = (top - fromY) * yDir;
        int maxRadius = totalHeight / 3;
        int minRadius = maxRadius / 4;
        int step = maxRadius / 6;
        int radius;
        // Ellipses grow from a quarter of maxRadius to maxRadius, which is a third of the vertical
        // gap. The sideways bow (H-y)*y/H is zero at both ends and H/4 halfway. The chain drifts a
        // tenth of the screen width towards the centre.
        // A gap under 12 pixels gives radius and step 0, so y still moves on by at least 1.
        for (int y = 0; y < totalHeight; y += Math.max(radius + step, 1)) {
            radius = minRadius + (maxRadius - minRadius) * y / totalHeight;
            int centerX = fromX + (endX - fromX) * y / totalHeight;
            // Bubbles follow a curved path towards the box
            int drawX = centerX - (radius >> 1) + xDir * ((totalHeight - y) * y) / totalHeight;
            int drawY = fromY + y * yDir;
            // Ellipses 2 pixels high or less are skipped. Each is 4/3 as wide as it is tall, with
            // a one-pixel ring left by filling backColor inside the border colour.
            if (radius > 2) {
                g.setColor(borderColor);
                g.fillArc(drawX, drawY, radius * 4 / 3, radius, 0, 360);
                g.setColor(backColor);
                g.fillArc(drawX + 1, drawY + 1, radius * 4 / 3 - 2, radius - 2, 0, 360);
            }
        }
    }
    
    /**
     * Draws a triangular tail with its apex at fromX, a third of the way from the box top towards
     * fromY, and its base on the box top, running from fromX half the triangle size towards the
     * nearer screen edge. For example, with top 100 and fromY 40, the size is 20, the apex is at y
     * 80, and the base is 10 pixels wide.
     */
    public final void drawPointer(Graphics g, int fromX, int fromY) {
        int triangleSize = (top - fromY) / 3;
        int xDir = 1;
        if (fromX > GameCanvas.screenWidth / 2) {
            xDir = -1;
        }
        int topX = fromX;
        int topY = top - triangleSize;
        int leftX = fromX;
        int leftY = top;
        int rightX = topX - xDir * triangleSize / 2;
        int rightY = leftY;
        
        g.setColor(backColor);
        // Swaps the ends so the fill loop runs left to right.
        if (leftX > rightX) {
            int temp = leftX;
            leftX = rightX;
            rightX = temp;
        }
        // The fill fans lines from the apex to each base column, skipping the two edge columns
        // that the border colour draws.
        for (int x = leftX + 1; x < rightX; x++) {
            g.drawLine(topX, topY, x, leftY);
        }
        // Drawing the base in backColor over the box's top border opens the box into the tail.
        g.drawLine(leftX, leftY, rightX, rightY);
        if (thickLines) {
            g.drawLine(leftX, leftY + 1, rightX, rightY + 1);
        }
        
        g.setColor(borderColor);
        if (thickLines) {
            g.drawLine(topX, topY, leftX, rightY + 1);
            g.drawLine(topX, topY, rightX, rightY + 1);
            g.drawLine(topX - 1, topY, leftX - 1, rightY + 1);
            g.drawLine(topX + 1, topY, rightX + 1, rightY + 1);
        } else {
            g.drawLine(topX, topY, leftX, rightY);
            g.drawLine(topX, topY, rightX, rightY);
        }
    }
    
    /**
     * The 2 extra pixels are the top and bottom border.
     */
    public static final int heightForLines(int lineCount) {
        return 2 + lineCount * lineHeight;
    }
    
    /**
     * Rounds down but gives at least one row, so a box shorter than one row still gets one. With
     * lineHeight 12, a height of 10 gives 1 row, which is 14 pixels.
     */
    public static final int linesForHeight(int height) {
        int lines = (height - 2) / lineHeight;
        if (lines < 1) {
            lines = 1;
        }
        return lines;
    }
    
    public final void scrollBack() {
        if (wrapOffset > 0) {
            int pos = 0;
            char[] text = itemChars[selectedIndex];
            // Walks the selected item's breaks from the start to find the row start just before
            // wrapOffset. Rows after the first are narrower by the cursor indent, as paint draws
            // them.
            for (int i = 0; i < wrapOffset; i = findLineBreak(bold, text, i, textRight - (i > 0 ? lastCursorSize : 0), textRight - (i > 0 ? lastCursorSize : 0))) {
                pos = i;
            }
            // If wrapOffset is the second row's start, the walk stops after row 0 and wrapOffset
            // becomes 0.
            wrapOffset = pos;
        }
    }
    
    /**
     * Inside a scrolled long item, this moves up one row. On the first item it wraps to the last
     * item and takes firstIndex as far back as the rows still fit. Otherwise it selects the
     * previous item and scrolls up if that item is above the top.
     */
    public final void selectPrevious() {
        if (wrapOffset > 0) {
            scrollBack();
        } else if (selectedIndex <= 0) {
            selectedIndex = itemChars.length - 1;
            wrapOffset = 0;
            selectedWidth = 0;
            firstIndex = selectedIndex;
            int lines = countLines(itemChars[firstIndex]);
            // Earlier items are added while the rows fit, and the item that overflowed is dropped
            // again. For example, with 4 visible lines and last items of 1, 2 and 2 rows, the
            // total goes 2, 4, then 5, so the last two items are shown.
            while (firstIndex > 0) {
                firstIndex--;
                lines += countLines(itemChars[firstIndex]);
                if (lines > visibleLines) {
                    firstIndex++;
                    break;
                }
            }
        } else {
            selectedIndex--;
            wrapOffset = 0;
            if (firstIndex > selectedIndex) {
                firstIndex = selectedIndex;
            }
        }
    }
    
    /**
     * selectedWidth comes from the latest paint, so this moves the selected item up by exactly one
     * row, and only when it continues below the box.
     */
    public final void scrollForward() {
        if (selectedWidth > 0) {
            wrapOffset = selectedWidth;
        }
    }
    
    /**
     * If the selected top item continues below the box, DOWN shows its next row instead of
     * changing item. Otherwise it selects the next item and drops items from the top until all
     * rows from firstIndex to the selection fit, without passing the selection. After the last
     * item it wraps to the first. For example, with 4 visible lines and items of 2, 1 and 2 rows,
     * selecting item 2 gives 5 rows, so firstIndex becomes 1.
     */
    public final void selectNext() {
        if (selectedWidth > 0) {
            scrollForward();
        } else if (selectedIndex < itemChars.length - 1) {
            selectedIndex++;
            wrapOffset = 0;
            selectedWidth = 0;
            int lines = 0;
            for (int i = firstIndex; i <= selectedIndex; i++) {
                lines += countLines(itemChars[i]);
            }
            while (lines > visibleLines && firstIndex < selectedIndex) {
                lines -= countLines(itemChars[firstIndex]);
                firstIndex++;
            }
        } else {
            selectedIndex = 0;
            wrapOffset = 0;
            selectedWidth = 0;
            firstIndex = 0;
        }
    }
    
    public final char[] getSelectedChars() {
        return itemChars[selectedIndex];
    }
    
    /**
     * Every item whose payload equals oldText gets newText as both payload and text, and payloads
     * must be non-null. Row counts and the scroll bar are not computed again.
     */
    public final void replaceItem(String oldText, String newText) {
        for (int i = 0; i < itemData.length; i++) {
            if (itemData[i].equals(oldText)) {
                itemData[i] = newText;
                itemChars[i] = newText.toCharArray();
            }
        }
    }
    
    /**
     * The first row uses the full width and later rows are narrower by lastCursorSize, as
     * paintContent draws them. The result is always at least 1.
     */
    public final int countLines(char[] text) {
        int pos = findLineBreak(bold, text, 0, textRight, textRight);
        int lines = 1;
        while (pos >= 0) {
            lines++;
            pos = findLineBreak(bold, text, pos, textRight - lastCursorSize, textRight - lastCursorSize);
        }
        return lines;
    }
    
    public final Object getSelectedData() {
        return itemData[selectedIndex];
    }

    public final void setScrollStep(int step) {
        // Positive steps below minScrollStep are raised to it, a negative one turns the
        // reveal off, and any nonzero step starts it.
        if (step > 0 && step < minScrollStep) {
            step = minScrollStep;
        } else if (minScrollStep < 0) {
            step = 0;
        }
        scrollStep = step;
        // Any nonzero step starts the reveal, and 0 stops it.
        scrolling = step != 0;
    }
    
    /**
     * Same as the fuller form, with text colour 0.
     */
    public static final Menu createTextBox(boolean bold, int x, int y, int width, int maxHeight, String text, int margin, byte position, int backColor, int borderColor, byte alignment, boolean highlighted) {
        return createTextBox(bold, x, y, width, maxHeight, text, margin, position, backColor, borderColor, 0, alignment, highlighted);
    } 
    
    public static final Menu createTextBox(boolean bold, int x, int y, int width, int maxHeight, String text, int margin, byte position, int backColor, int borderColor, int textColor, byte alignment, boolean highlighted) {
        return createTextBox(bold, x, y, width, maxHeight, text, margin, position, backColor, borderColor, textColor, alignment, highlighted, false);
    }
    
    public static final Menu createTextBox(boolean bold, int x, int y, int width, int maxHeight, String text, int margin, byte position, int backColor, int borderColor, int textColor, byte alignment, boolean highlighted, boolean alwaysVisible) {
        int pos = 0;
        int totalHeight;
        int lines = 0;
        // The given width includes the frame on both sides, so the inner box is 2 * frameHalf
        // narrower and starts frameHalf further right.
        width -= frameHalf << 1;
        int softLimit = width - 2 - (margin << 1);
        totalHeight = 2 + (margin << 1);
        char[] chars = text.toCharArray();
        // Height grows one row at a time until the text ends or maxHeight is reached, then it is
        // clamped to maxHeight.
        while (pos >= 0 && totalHeight < maxHeight) {
            totalHeight += lineHeight;
            pos = findLineBreak(bold, chars, pos, softLimit, softLimit);
        }
        if (totalHeight > maxHeight) {
            totalHeight = maxHeight;
        }
        // Built as a decorated, filled mode-0 pane with an empty title, so drawFrame draws no
        // title tab; highlighted becomes focused.
        Menu menu = new Menu((byte) 0, bold, x + frameHalf, y, width, totalHeight, 0, position, alignment, backColor, borderColor, textColor, 0, 0, true, "", true, false, highlighted);
        menu.setText(text);
        return menu;
    }

    /**
     * Gives the percentage of the text up to the end of what is shown: the revealed part while
     * scrolling, otherwise the end of the page. For example, if the page starts at character 100,
     * holds 50 characters and the text has 200, the result is 75. The text must not be empty.
     */
    public final int getScrollPercent() {
        int position = lineOffsets[topLine];
        if (scrolling) {
            position += scrollOffset;
        } else {
            for (int i = topLine; i < topLine + visibleLines && i < lineCount; i++) {
                position += lineLengths[i];
            }
        }
        return position * 100 / textChars.length;
    }
    
    /**
     * Makes a full-screen-width text pane that draws no fill or border, because visible is false.
     * Its white text has a green byte of 0xff, so it uses the light glyph image.
     */
    public static final Menu createBox(int y, int maxHeight, byte position, byte alignment, int lineCount, boolean bold, boolean shadowed, boolean focused) {
        int height = heightForLines(lineCount);
        if (height > maxHeight) {
            height = maxHeight;
        }
        Menu menu = new Menu((byte) 0, bold, 0, y, GameCanvas.screenWidth, height, 0, position, alignment, 0, 0, 0xffffff, 0, 0, false, "", true, false, focused);
        menu.visible = false;
        menu.shadowed = shadowed;
        return menu;
    }
    
    public static final Menu createBox(int y, int maxHeight, byte position, byte alignment, String text, boolean bold, boolean shadowed, boolean focused) {
        char[] chars = text.toCharArray();
        int lineCount = 0;
        int pos = 0;
        while (pos >= 0) {
            // Wraps at screenWidth - 4, which equals the pane's textRight before any scroll bar,
            // so this count matches setText.
            pos = findLineBreak(bold, chars, pos, GameCanvas.screenWidth - 4, GameCanvas.screenWidth - 4);
            lineCount++;
        }
        Menu menu = createBox(y, maxHeight, position, alignment, lineCount, bold, shadowed, focused);
        menu.setText(text);
        return menu;
    }

    /**
     * Height is at least three rows. Width is the widest unbolded item plus 30 pixels, at least
     * the measured title width, at most the screen width. Position 1 anchors the bottom at the
     * screen's bottom, and position 2 centres the box in the space below the logo; otherwise it
     * starts at y 0.
     */
    public static final Menu createMenu(String[] items, byte position, int maxHeight, String title, int selected) {
        int minHeight = heightForLines(3);
        if (maxHeight < minHeight) {
            maxHeight = minHeight;
        }
        int maxWidth = 0;
        for (int i = 0; i < items.length; i++) {
            char[] chars = items[i].toCharArray();
            int width = textWidth(chars, 0, items[i].length(), false);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        // The extra 3 pixels below match the width the scroll bar takes when not all items fit.
        maxWidth += 30;
        int titleWidth = measureTextWidth(title);
        if (maxWidth < titleWidth) {
            maxWidth = titleWidth;
        }
        int height = heightForLines(items.length);
        if (height > maxHeight) {
            height = maxHeight;
            maxWidth += 3;
        }
        if (maxWidth > GameCanvas.screenWidth) {
            maxWidth = GameCanvas.screenWidth;
        }
        int y = 0;
        switch (position) {
            case 1:
                y = GameCanvas.screenHeight;
                break;
            case 2:
                y = (GameCanvas.screenHeight - GameState.instance.logoHeight(false) >> 1) + GameState.instance.logoHeight(false);
                break;
        }
        // Shift binds looser than minus, so this centres the box: (screenWidth - maxWidth) / 2.
        int x = GameCanvas.screenWidth - maxWidth >> 1;
        Menu menu = new Menu((byte) 2, false, x, y, maxWidth, height, 0, position, (byte) 2, 0xe9aeff, 0x300040, 0x300040, 0xffffff, 0x6a0092, true, title, true, false, false);
        // The item strings double as payloads, so getSelectedData returns the chosen text and
        // replaceItem matches by text.
        menu.setItems(items, items);
        menu.createBackground(0xf7ccff, 0xbe7acc);
        // Set after setItems, which resets selectedIndex to 0.
        menu.selectedIndex = selected;
        return menu;
    }

    /**
     * Index 0 is "Yes" and 1 is "No". Passing the screen height as maxHeight lets both rows fit.
     */
    public static final Menu createYesNoBox(String title, boolean yesSelected, byte position) {
        String[] items = new String[] {"Yes", "No"};
        return createMenu(items, position, GameCanvas.screenHeight, title, yesSelected ? 0 : 1);
    }

    
}
