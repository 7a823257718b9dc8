/*
 * Draws a titled, bordered, scrollable list inside the shared MenuScreen canvas, in one of four
 * modes: wrapped text, selectable menu, submenu with a back key, or a numbered two-column table
 * (SCREEN_HS). Content comes from addMenuItem or setMenuItems as texts with matching codes, or
 * from setText, which word-wraps a string into rows to fit the current width. keyPressed moves the
 * selection or the first visible row and reports choices to GameMidlet.menuScreen.callBack with
 * the screen id and an item code (0 when leaving). It then forces a repaint, and paint draws the
 * rows from topRow down. Layout sizes and the logo and background images are static, so every
 * screen shares them and sizeChanged must run before painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ScrollableScreen {

    /**
     * Static, so the images passed to the most recent constructor are the ones every screen draws.
     */
    static Image logo, bg_image;
    static final int BGCOLOR = 0xc000;
    static final int TEXTCOLOR = 0x0000;
    static final int SELECTEDTEXTCOLOR = 0xff0000;
    static final int BORDERCOLOR = 0x0000;
    /**
     * Pixel layout shared by all screens and set by sizeChanged: SCREEN_HEIGHT is the full canvas,
     * HEIGHT the part below the logo, and MARGIN and CORNER scale with WIDTH.
     */
    static short HEIGHT, WIDTH, MARGIN, CORNER, SCREEN_HEIGHT;
    static final byte SCREEN_TEXT = 0;
    static final byte SCREEN_MENU = 1;
    static final byte SCREEN_HS = 2;
    static final byte SCREEN_SUBMENU = 3;
    static final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * width and maxRows are recomputed on each paint (width also in setText); topRow is the index
     * of the first visible row and drives both drawing and scrolling.
     */
    protected int width, maxRows, screenid, topRow;
    protected Vector texts;
    protected int[] menuItemCodes;
    /**
     * itemCount bounds the selection wrap-around in menu modes, while rowCount is the number of
     * drawn rows; they differ in SCREEN_HS, where each row uses two entries of texts.
     */
    protected int selectedItem, itemCount;
    protected byte screenType;
    String title;
    protected int rowCount;
    static final int rowHeight = f.getHeight() + 2;
    /**
     * Width of a two-digit rank label; rank numbers are right-aligned at this offset so they line
     * up in one column.
     */
    protected int hswidth = f.stringWidth("10. ");

    protected ScrollableScreen() {
    }

    protected ScrollableScreen(int screenid, String title, Image logo, Image bg, byte screenType) {
        this.screenid = screenid;
        // These set the static images, so they must be assigned before the sizeChanged call below,
        // which subtracts the logo height from HEIGHT.
        this.logo = logo;
        this.bg_image = bg;
        this.screenType = screenType;
        // addMenuItem stores codes by item position, so this array holds codes for up to ten
        // items; setMenuItems replaces it.
        menuItemCodes = new int[10];  // Max allowed
        texts = new Vector();
        this.title = title;
        // Reads the size from MenuScreen.instance, so that canvas must exist before any screen is
        // built.
        sizeChanged(MenuScreen.instance.getWidth(), MenuScreen.instance.getHeight());
    }

    /**
     * Add (1) text menu item plus (2) item code associated to that item. (Code 0 not recommended,
     * since it is shared by SK0, which by default has action "back")
     */
    void addMenuItem(String text, int code) {
        texts.addElement(text);
        // The code is stored at the same index as its text, which is how keyPressed maps
        // selectedItem to a code.
        menuItemCodes[texts.size() - 1] = code;
        rowCount = itemCount = texts.size();
    }

    /**
     * Change the text of the first menu item that has the given item code.
     */
    void changeMenuItem(String text, int code) {
        // Only the first item with a matching code is renamed; if none matches, nothing changes.
        for (int i = 0; i < texts.size(); i++) {
            if (menuItemCodes[i] == code) {
                texts.setElementAt(text, i);
                break;
            }
        }
    }

    /**
     * Drops the content references, so the screen can no longer be painted or filled afterwards.
     */
    void destroy() {
        texts.removeAllElements();
        texts = null;
        title = null;
        menuItemCodes = null;
    }

    void keyPressed(int keyCode) {
        int action = MenuScreen.instance.getGameAction(keyCode);

        if (screenType == SCREEN_MENU || screenType == SCREEN_SUBMENU) {
            // The select key reports the highlighted item's code, looked up by position in
            // menuItemCodes.
            if (keyCode == HALKeypad.KEY_SELECT) {
                GameMidlet.menuScreen.callBack(screenid, menuItemCodes[selectedItem]);
            }

            // Leaving a submenu reports code 0 and resets the scroll, so the next visit starts at
            // the top.
            if (screenType == SCREEN_SUBMENU && keyCode == HALKeypad.KEY_BACK) {
                GameMidlet.menuScreen.callBack(screenid, 0);
                topRow = 0;
            }

            // Up wraps from the first item to the last. Example with 10 items and maxRows 4: from
            // item 0 the selection becomes 9, which is past topRow + 3, so topRow becomes 9 - 4 +
            // 1 = 6 and rows 6 to 9 show.
            if (action == Canvas.UP) {
                if (selectedItem > 0) {
                    --selectedItem;
                } else {
                    selectedItem = itemCount - 1;
                }
                // Check if we need to scroll up
                if (selectedItem < topRow) {
                    topRow = selectedItem;
                } else if (selectedItem > topRow + maxRows - 1) {
                    topRow = selectedItem - maxRows + 1;
                }

                // maxRows comes from the last paint, so scrolling follows the most recently drawn
                // layout; serviceRepaints waits for that paint to finish before the next key is
                // handled.
                MenuScreen.instance.repaint();
                MenuScreen.instance.serviceRepaints();

            } else if (action == Canvas.DOWN) {
                selectedItem++;
                // The modulo wraps the last item back to 0; with topRow at 6, the first branch
                // below then scrolls back to the top.
                selectedItem %= itemCount;
                // Check if we need to scroll down
                if (selectedItem < topRow) {
                    topRow = selectedItem;
                } else if (selectedItem > topRow + maxRows - 1) {
                    topRow = selectedItem - maxRows + 1;
                }

                MenuScreen.instance.repaint();
                MenuScreen.instance.serviceRepaints();

            } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                GameMidlet.menuScreen.callBack(screenid, menuItemCodes[selectedItem]);
            }

        } else {
            // Text and table screens have no selection: back or fire leave with code 0, and up or
            // down only move topRow.
            if (keyCode == HALKeypad.KEY_BACK) {
                GameMidlet.menuScreen.callBack(screenid, 0);
                topRow = 0;

            } else if (action == Canvas.UP) {
                if (topRow > 0) {
                    --topRow;
                }
                MenuScreen.instance.repaint();
                MenuScreen.instance.serviceRepaints();

            } else if (action == Canvas.DOWN) {
                // Keeps topRow within 0 to rowCount - maxRows so the last page stays full; with 12
                // rows and maxRows 5 it stops at 7.
                if (topRow < rowCount - maxRows) {
                    ++topRow;
                }
                MenuScreen.instance.repaint();
                MenuScreen.instance.serviceRepaints();

            } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                GameMidlet.menuScreen.callBack(screenid, 0);
                topRow = 0;
            }
        }
    }

    /**
     * Held keys repeat the same action, so holding up or down keeps moving.
     */
    void keyRepeated(int keyCode) {
        // this should be OK since for non-repeat cases the others methods
        // will return the correct values
        keyPressed(keyCode);
    }

    void paint(Graphics g) {
        try {
            if (screenType == SCREEN_MENU || screenType == SCREEN_SUBMENU) {
                // Menu rows reserve five more pixels for the selection marker left of the text,
                // matching the +5 in the x of menu strings and the width setText wraps to.
                width = WIDTH - (MARGIN * 4) - 5;
            } else {
                width = WIDTH - (MARGIN * 4);
            }

            // Two rows are taken by the title above and the soft-key labels below the box.
            // Example: HEIGHT 208, MARGIN 4 and rowHeight 18 give (208 - 16) / 18 = 10, minus 2 =
            // 8 rows.
            maxRows = ((HEIGHT - (MARGIN * 4)) / rowHeight) - 2;

            g.setFont(f);

            // Fill whole screen with background color
            g.setColor(BGCOLOR);
            // The fill covers the whole canvas, including the logo strip that the translation
            // below skips.
            g.fillRect(0, 0, WIDTH, SCREEN_HEIGHT);

            if (logo != null) {
                // Draw logo, if defined
                g.drawImage(logo, WIDTH / 2, 0, Graphics.TOP | Graphics.HCENTER);
            }

            // Move whole drawing down
            g.translate(0, SCREEN_HEIGHT - HEIGHT);

            // Draw the background image centered in the visible area
            if (bg_image != null) {
                // Coordinates are now relative to the area below the logo, so this centers the
                // background in that area.
                g.drawImage(bg_image, WIDTH / 2, HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            int rows = 0;

            // The box starts one row plus a margin down, leaving the top row for the title. It is
            // two rows plus two margins shorter than HEIGHT, leaving the bottom row for soft keys.
            g.setColor(BORDERCOLOR);
            // draw boder box
            g.drawRoundRect(MARGIN, rowHeight + MARGIN,
                    WIDTH - (MARGIN * 2), HEIGHT - ((rowHeight * 2) + (MARGIN * 2)), CORNER, CORNER);

            g.setColor(TEXTCOLOR);
            g.drawString(title, WIDTH / 2, 1, Graphics.TOP | Graphics.HCENTER);

            if (screenType == SCREEN_MENU || screenType == SCREEN_SUBMENU) {
                g.setColor(TEXTCOLOR);
                g.setClip(MARGIN, rowHeight + MARGIN,
                        WIDTH - (MARGIN * 2), HEIGHT - ((rowHeight * 2) + (MARGIN * 2)));

                // Visible row n sits at y = (n + 1) * rowHeight + 2 * MARGIN, one row below the
                // title. The loop stops once rows exceeds maxRows, so it draws up to maxRows + 1
                // rows, and the clip hides whatever falls outside the box.
                for (int i = topRow; i < rowCount; i++) {
                    if (selectedItem == i) {
                        //frame items
                        g.setColor(SELECTEDTEXTCOLOR);
                        g.drawString((String) texts.elementAt(i),
                                MARGIN * 2 + 2 + 5, ((rows + 1) * rowHeight) + (MARGIN * 2),
                                Graphics.TOP | Graphics.LEFT);
                        // A 3x3 square marks the selected row at the left margin, roughly at the
                        // row's vertical middle.
                        g.fillRect(MARGIN * 2 + 1,
                                ((rows + 1) * rowHeight) + (MARGIN * 2) + (rowHeight / 2) - 4,
                                3, 3);
                        g.setColor(TEXTCOLOR);
                    } else {
                        g.drawString((String) texts.elementAt(i),
                                MARGIN * 2 + 2 + 5, ((rows + 1) * rowHeight) + (MARGIN * 2),
                                Graphics.TOP | Graphics.LEFT);
                    }

                    rows++;
                    if (rows > maxRows) {
                        break;
                    }
                }

                // Restores a clip over the whole area so the soft-key labels outside the box can
                // be drawn.
                g.setClip(0, 0, WIDTH, HEIGHT);
                showSoftKeys(screenType, g);

            } else if (screenType == SCREEN_HS) {
                g.setClip(MARGIN, rowHeight + MARGIN, WIDTH - (MARGIN * 2), HEIGHT - ((rowHeight * 2) + (MARGIN * 2)));

                for (int i = topRow; i < rowCount; i++) {
                    // Table row i uses the pair texts[2i] and texts[2i + 1]: the rank number ends
                    // at hswidth, the first entry starts there, and the second is right-aligned to
                    // the right margin.
                    g.drawString((i + 1) + ". ",
                            MARGIN * 2 + hswidth, ((rows + 1) * rowHeight) + (MARGIN * 2),
                            Graphics.TOP | Graphics.RIGHT);
                    g.drawString((String) texts.elementAt(i * 2),
                            MARGIN * 2 + hswidth, ((rows + 1) * rowHeight) + (MARGIN * 2),
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString((String) texts.elementAt(i * 2 + 1),
                            WIDTH - (MARGIN * 2), ((rows + 1) * rowHeight) + (MARGIN * 2),
                            Graphics.TOP | Graphics.RIGHT);
                    rows++;
                    if (rows > maxRows) {
                        break;
                    }
                }
                g.setClip(0, 0, WIDTH, HEIGHT);
                showSoftKeys(screenType, g);

            } else { // screen type text
                g.setClip(MARGIN, rowHeight + MARGIN, WIDTH - (MARGIN * 2), HEIGHT - ((rowHeight * 2) + (MARGIN * 2)));

                for (int i = topRow; i < rowCount; i++) {
                    g.drawString((String) texts.elementAt(i),
                            MARGIN * 2, ((rows + 1) * rowHeight) + (MARGIN * 2),
                            Graphics.TOP | Graphics.LEFT);
                    rows++;
                    if (rows > maxRows) {
                        break;
                    }
                }
                g.setClip(0, 0, WIDTH, HEIGHT);
                showSoftKeys(screenType, g);
            }

            // The scrollbar and arrows appear only when there are more rows than fit. The thumb is
            // the track length maxRows * rowHeight scaled by maxRows / rowCount, offset by topRow
            // / rowCount of the track: with maxRows 8, rowHeight 18, rowCount 16 and topRow 8, it
            // is 72 pixels long and starts 72 pixels down.
            if (rowCount > maxRows) {
                g.setColor(BORDERCOLOR);
                //filling the items
                int max = maxRows * rowHeight;
                int height = (max * maxRows) / rowCount;
                g.fillRect(WIDTH - 2,
                        rowHeight + (MARGIN * 2) + topRow * (rowHeight * maxRows) / rowCount,
                        2, height);

                // Draw arrows indicating that there are more items
                if (topRow != 0) // not first
                {
                    // An upward triangle in the bottom row shows that rows are hidden above.
                    int y = HEIGHT - rowHeight;
                    g.drawLine(WIDTH / 2, y, WIDTH / 2 + 3, y + 3);
                    g.drawLine(WIDTH / 2, y, WIDTH / 2 - 3, y + 3);
                    g.drawLine(WIDTH / 2 - 3, y + 3, WIDTH / 2 + 3, y + 3);
                }

                // A downward triangle at the very bottom shows that rows are hidden below.
                if (topRow + maxRows < rowCount) {
                    g.drawLine(WIDTH / 2, HEIGHT - 2, WIDTH / 2 + 3, HEIGHT - 5);
                    g.drawLine(WIDTH / 2, HEIGHT - 2, WIDTH / 2 - 3, HEIGHT - 5);
                    g.drawLine(WIDTH / 2 - 3, HEIGHT - 5, WIDTH / 2 + 3, HEIGHT - 5);
                }
            }

            g.translate(0, HEIGHT - SCREEN_HEIGHT);
        } catch (Exception e) {
            // Any failure while drawing is appended to MenuScreen.debug instead of propagating out
            // of paint.
            MenuScreen.debug += "Exception in SS.paint: " + e.toString() + '\n';
        }
    }

    /**
     * Set the menu items. (See also: addMenuItem() function)
     * @param code Code associated to the text
     */
    void setMenuItems(String[] options, int[] code) {
        for (int i = 0; i < options.length; i++) {
            texts.addElement(options[i]);
        }
        // Codes are looked up by position in texts, so code must line up with the whole list,
        // including items already present.
        menuItemCodes = code;
        rowCount = itemCount = texts.size();
    }

    void setText(String text) {
        try{
            if (screenType == SCREEN_MENU || screenType == SCREEN_SUBMENU) {
                // Recomputed here because setText can run before any paint has set width.
                width = WIDTH - (MARGIN * 4) - 5;
            } else {
                width = WIDTH - (MARGIN * 4);
            }

            // Replaces all rows. Empty text adds none, because nextnl starts equal to c = 0 and
            // the loop never runs.
            texts.removeAllElements();
            int realwidth = 0;
            int c = text.length();

            // Handle text row by row
            int start = 0, nextnl = 0;

            while (nextnl != c) {
                // Each pass handles one line, up to the next newline or the end; a text ending in
                // '\n' therefore ends with one empty row.
                nextnl = text.indexOf('\n', start);
                if (nextnl == -1) {
                    nextnl = text.length();
                }
                String l = "";

                try { l = text.substring(start, nextnl).trim();} catch (Exception e){ MenuScreen.debug += "substring1: " + e.toString() + '\n'; };

                // from: start of the part of this line not yet added as a row
                int from = 0, sp = 0, last = 0, pastLastWord = 0, wordnbr = 0;

                // Each pass extends the current row by one word: last is the previous space, sp
                // the next one, and the candidate row is l from from up to sp.
                while (true) {
                    last = sp;
                    sp = l.indexOf(' ', last + 1);

                    if (sp == -1) {
                        sp = l.length();
                        pastLastWord = 1; // If we go past the last word, then let's finish
                    }

                    wordnbr++;
                    // Measures the candidate in pixels; if measuring fails, realwidth keeps its
                    // previous value.
                    try { realwidth = f.substringWidth(l, from, sp - from);} catch (Exception e) { MenuScreen.debug += "substringwidth: "+from+" "+sp+" "+l.length()+" "+e.toString()+'\n';}

                    // Let's add yet words here for gradually shaping up
                    if (realwidth > width) {
                        // If the row already held words, it ends at the previous space and the
                        // next row starts just after that space.
                        if (wordnbr > 1) { // Not the first and only word on this row
                            texts.addElement(l.substring(from, last));
                            from = last + 1; // do NOT NOT NOT NOT change this, since using last as cut!
                        } else { // Cut long word somewhere, or it'll overflow to margins
                            // This is for long words
                            int splitpoint = from + ((((sp - from) * (width * 9))) / (realwidth * 10));
                            // Splits an over-wide single word at 90 percent of the characters that
                            // would fit if all had equal width. Example: 20 characters measuring
                            // 200 pixels against width 100 give 20 * 900 / 2000 = 9 characters
                            // plus a hyphen.
                            texts.addElement(l.substring(from, splitpoint) + "-");
                            from = splitpoint;
                        }
                        // Restarts the word search at the new row start with a fresh word count.
                        sp = from;
                        wordnbr = 0;
                        continue;
                    }

                    // Only the final word, once it fits, closes the line: the remainder is added
                    // and start moves past the newline.
                    if (pastLastWord != 0) {
                        texts.addElement(l.substring(from, sp));
                        start = nextnl + 1;
                        break; //to outer while
                    }
                }
            }

            // In menus every wrapped row becomes selectable; the table halves the count because
            // each row shows two entries.
            rowCount = texts.size();
            if (screenType == SCREEN_MENU || screenType == SCREEN_SUBMENU) {
                itemCount = rowCount;
            } else if (screenType == SCREEN_HS) {
                rowCount /= 2;
            }
        }catch(Exception e){
            MenuScreen.debug += "setText Exception: "+e.toString()+'\n';
        }
    }

    /**
     * Labels go in the bottom row, on the side the keypad reports for each key, and a key code of
     * 0 leaves that label out. Menus show the select label, submenus also the back label, and all
     * other screens only the back label.
     */
    protected void showSoftKeys(int type, Graphics g) {
        if (type == SCREEN_MENU || type == SCREEN_SUBMENU) {
            if (HALKeypad.KEY_SELECT != 0) {
                if (HALKeypad.SELECT_ON_LEFT) {
                    g.drawString(Texts.str[11], 1, HEIGHT - 1, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    g.drawString(Texts.str[11], WIDTH - 1, HEIGHT - 1, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
            // Back -key
            if (type == SCREEN_SUBMENU) {
                if (HALKeypad.KEY_BACK != 0) {
                    if (HALKeypad.BACK_ON_RIGHT) {
                        g.drawString(Texts.str[21], WIDTH - 1, HEIGHT - 1, Graphics.RIGHT | Graphics.BOTTOM);
                    } else {
                        g.drawString(Texts.str[21], 1, HEIGHT - 1, Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
            }
        } else {
            if (HALKeypad.KEY_BACK != 0) {
                if (HALKeypad.BACK_ON_RIGHT) {
                    g.drawString(Texts.str[21], WIDTH - 1, HEIGHT - 1, Graphics.RIGHT | Graphics.BOTTOM);
                } else {
                    g.drawString(Texts.str[21], 1, HEIGHT - 1, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Called by the constructor and on canvas resize. It reads the static logo, so that image must
     * be set first. Example: width 176 gives CORNER 8 and MARGIN 4.
     */
    static void sizeChanged(int w, int h) {
        WIDTH = (short) w;
        SCREEN_HEIGHT = (short) h;
        CORNER = (short) (WIDTH / 22);
        MARGIN = (short) (WIDTH / 40);
        if (logo == null) {
            HEIGHT = SCREEN_HEIGHT;
        } else {
            HEIGHT = (short) (SCREEN_HEIGHT - logo.getHeight());
        }
    }
}
