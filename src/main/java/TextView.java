/*
 * Shows a titled text page on a tiled background and scrolls it by line. The constructor wraps the
 * map's label into lines that fit the width in the map's large font and sizes a page. paint draws
 * the tiles, the centered title, the visible lines from firstLine and a fixed label at the lower
 * right. scrollUp and scrollDown move firstLine and keep scrollY in range.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextView {
    public String text;
    public String title;
    public int width;
    public int height;
    /**
     * Whole lines that fit between y = 40 and the bottom of the view.
     */
    public int linesPerPage;
    public int lineCount;
    public int firstLine;
    public int lineHeight;
    public int textWidth;
    public String[] lines;
    public int pageHeight;
    public int scrollStep;
    public int scrollY;

    public TextView(int viewWidth, int viewHeight, TileMap map, String headerText) {
        map.saveSlot = 1;
        firstLine = 0;
        width = viewWidth;
        height = viewHeight;
        title = headerText;
        text = map.label;
        // 38 pixels are held back for margins, and wrapping ends one lineHeight short of even
        // that.
        textWidth = width - 38;
        lineHeight = map.largeFont.charWidth('\u56fd') + 4;
        // Example: height 128 and lineHeight 16 give (128 - 40) / 16 = 5 lines, matching the text
        // start at y = 40 in paint.
        linesPerPage = (height - 40) / lineHeight;
        int charIndex = 0;
        int length = text.length();
        int segmentStart = 0;
        int lineWidth = 0;
        Vector startIndices = new Vector();
        Vector lengths = new Vector();

        // Splits the text into lines at line breaks or when the width is used up
        while (charIndex < length) {
            // Each pass records where a line begins; its length is added when the line ends,
            // keeping both vectors the same size.
            startIndices.addElement(new Integer(segmentStart));
            char currentChar;
            while (true) {
                currentChar = text.charAt(charIndex);
                if (currentChar == '\n' || currentChar == '\r') {
                    // The line ends before the break, and a two-character break sequence is
                    // skipped as one break. A break at the end of the text starts no line, and the
                    // character after a break is checked for a break in turn.
                    lengths.addElement(new Integer(charIndex - segmentStart));
                    if (charIndex + 1 < length && (text.charAt(charIndex + 1) == '\n'
                            || text.charAt(charIndex + 1) == '\r')) {
                        charIndex += 2;
                    } else {
                        ++charIndex;
                    }
                    segmentStart = charIndex;
                    lineWidth = 0;
                    if (charIndex >= length) {
                        break;
                    }
                    startIndices.addElement(new Integer(segmentStart));
                    continue;
                }

                lineWidth += map.largeFont.charWidth(text.charAt(charIndex));
                ++charIndex;
                // The character that reaches the limit stays on the line, and the text's last
                // character also closes it.
                if (lineWidth >= textWidth - lineHeight || charIndex >= length) {
                    lineWidth = 0;
                    lengths.addElement(new Integer(charIndex - segmentStart));
                    segmentStart = charIndex;
                    break;
                }
            }
        }

        int[] startIndexArray = new int[startIndices.size()];
        int[] lengthArray = new int[lengths.size()];
        lines = new String[startIndices.size()];
        lineCount = startIndices.size();
        Enumeration startEnum = startIndices.elements();
        Enumeration lengthEnum = lengths.elements();
        int lineIndex = 0;

        while (startEnum.hasMoreElements() && lengthEnum.hasMoreElements()) {
            Integer startVal = (Integer) startEnum.nextElement();
            Integer lenVal = (Integer) lengthEnum.nextElement();
            startIndexArray[lineIndex] = startVal;
            lengthArray[lineIndex] = lenVal;
            lines[lineIndex] = text.substring(startIndexArray[lineIndex],
                    startIndexArray[lineIndex] + lengthArray[lineIndex]);
            ++lineIndex;
        }

        // Example: height 128 with 11 lines gives scrollStep 108 / 11 = 9 and, at 5 lines per
        // page, pageHeight 45. More than 108 lines would round the step to 0, so it is raised to
        // 1.
        scrollStep = (height - 20) / lines.length;
        if (scrollStep <= 0) {
            scrollStep = 1;
        }
        pageHeight = scrollStep * linesPerPage;
    }

    public final void paint(Graphics graphics, ImageBank images, TileMap map) {
        graphics.setColor(0);
        // The clear and the 10 by 10 grid of 14-pixel tiles cover a fixed 128 by 128 area,
        // whatever width and height are.
        graphics.fillRect(0, 0, 128, 128);
        int verticalTile = 0;
        while (true) {
            if (verticalTile >= 10) {
                break;
            }
            int horizontalTile = 0;
            while (true) {
                if (horizontalTile >= 10) {
                    break;
                }
                Image borderImage = images.mapImage;
                ImageBank.drawClippedFrame(graphics, borderImage, 65, verticalTile * 14,
                        horizontalTile * 14, 14, 14, 20, 0, 0, 128, 128, 0);
                ++horizontalTile;
            }
            ++verticalTile;
        }

        // Ten tiles from mapTiles[0] are drawn after the grid, so where they overlap it they are
        // drawn on top.
        int topTile = 0;
        while (true) {
            if (topTile >= 10) {
                break;
            }
            Image startImage = images.mapTiles[0];
            ImageBank.drawClippedFrame(graphics, startImage, 67, topTile * 14,
                    0, 14, 14, 20, 0, 0, 128, 128, 0);
            ++topTile;
        }

        graphics.setFont(map.largeFont);
        graphics.setColor(16777215);
        // Anchor 17 is HCENTER | TOP, centering the title at y = 20.
        graphics.drawString(title, width / 2, 20, 17);
        int yPos = 40;
        // Stops at the page size or the last line, whichever comes first.
        for (int i = 0; i < linesPerPage && i + firstLine < lineCount; ++i) {
            graphics.drawString(lines[i + firstLine], 22, yPos, 20);
            yPos += lineHeight;
        }

        graphics.setColor(16777215);
        // Anchor 40 is BOTTOM | RIGHT, so the label sits 2 pixels in from the lower right corner.
        graphics.drawString("\u8fd4\u56de", width - 2, height - 2, 40);
    }

    public final void scrollUp() {
        if (firstLine > 0) {
            --firstLine;
        }
        if (scrollY > 0) {
            scrollY -= scrollStep;
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
    }

    public final void scrollDown() {
        // With 11 lines and 5 per page, firstLine goes no higher than 6, when the last line
        // reaches the bottom of the page.
        if (firstLine < lineCount - linesPerPage) {
            ++firstLine;
        }
        // scrollY stays between 0 and height - 20 - pageHeight, which is 63 in the example above.
        if (scrollY + pageHeight < height - 20) {
            scrollY += scrollStep;
            if (scrollY + pageHeight > height - 20) {
                scrollY = height - 20 - pageHeight;
            }
        }
    }

    public final void clearLines() {
        lines = null;
    }
}
