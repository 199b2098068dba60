/*
 * Runs a falling-bar colour-matching game on an MIDP Canvas. Straight pieces of one to four
 * coloured cells fall down an 11 by 17 grid. When a piece lands its cells join the board, and any
 * cell with at least two same-coloured orthogonal neighbours is removed along with those
 * neighbours; the columns above then fall, and this repeats until nothing matches. paint lays out
 * the screen on its first call and then draws the intro, pause or game screen, while tick times,
 * lands and clears pieces and keyPressed moves, turns and recolours them, with isPieceBlocked
 * vetoing bad moves. All state lives in shared fields, and startNewGame depends on arrays that the
 * first paint allocates, so a paint must come first.
 */
package tetris;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the MIDP Canvas so that the platform delivers paint and key callbacks to it. Nothing in
 * this class schedules tick; some outside caller has to call it repeatedly.
 */
public final class TetrisCanvas extends Canvas {

    /**
     * Screen area captured from the Graphics clip on the first paint. Later paints size the
     * background, the overlays and the off-screen image from these values, not from the current
     * clip. Being static, they are shared by all instances.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * Display for the game MIDlet, looked up in the constructor; paint uses it to show the about
     * alert.
     */
    Display display;
    private MegaTetris game;

    /**
     * Stays false until startNewGame; while false, paint shows the intro screen and tick and
     * keyPressed leave the game alone. It is static, so it is shared by every instance.
     */
    private static boolean playing;

    /**
     * Lets the about alert appear only on the first intro paint; every later intro paint draws the
     * title and start prompt instead.
     */
    private boolean introShown;

    /**
     * Does the same for the pause screen: the alert appears once, then the pause text is drawn.
     */
    public boolean pauseShown;

    /**
     * While true, paint draws the pause screen instead of the board, and tick and keyPressed do
     * not change the game.
     */
    public boolean paused;

    public boolean menuShown;

    /**
     * Grid size in cells, set to 11 and 17 on the first paint. rows counts only the visible rows;
     * the ground row sits at index rows.
     */
    private int columns;
    private int rows;
    /**
     * Cells removed since startNewGame; level is derived from it at one level per 30 cells.
     */
    private int totalCellsCleared;
    private Random random;

    /**
     * Cells removed by the latest cascade pass in tick; the cascade loop stops when a pass leaves
     * this at zero.
     */
    private int cellsClearedNow;

    /**
     * Set by tick as soon as any cell in the top visible row is filled. It freezes tick and
     * keyPressed until startNewGame clears it.
     */
    private boolean gameOver;

    /**
     * Guards the one-time layout and allocation in paint; board, clearMarks, random and both
     * colour arrays stay null until this turns true.
     */
    private boolean initialized;

    private Font font;
    /**
     * Grows by level on each landing and by the square of the cascade size times level after
     * clearing.
     */
    private int score;
    private int level;
    // 60 marks an empty cell, other values are colour indices
    private int[] board;
    /**
     * Same row-major layout as board. A value of 10 marks a cell for removal in the current
     * cascade pass, and 0 means it stays.
     */
    private int[] clearMarks;
    /**
     * True while the down key is held; tick then moves the piece every 50 ms instead of at the
     * level interval.
     */
    private boolean softDrop;
    /**
     * Set on the first paint when the platform does not double buffer. In that case the game
     * screen is built in offscreenImage and copied to the screen in one drawImage call.
     */
    private boolean needsOffscreen;
    private Image offscreenImage;
    /**
     * Grid position of the falling piece's top-left cell. pieceType + 1 is its length in cells,
     * and pieceRotation is 0 for flat or 1 for standing.
     */
    private int pieceX;
    private int pieceY;
    private int pieceType;
    private int pieceRotation;
    /**
     * Colour index of each cell of the falling piece, counted from its left or top end; only the
     * first pieceType + 1 entries are used.
     */
    private int[] pieceColors;
    /**
     * Time of the last fall or landing; tick compares the current time against it to decide when
     * the piece moves next.
     */
    private long lastDropTime;
    /**
     * Preview piece, drawn flat beside the label and promoted to the falling piece on each
     * landing.
     */
    private int nextPieceType;
    private int[] nextPieceColors;
    /**
     * Cell size in pixels from fitCellSize; cells are placed size + 2 pixels apart, leaving a
     * 2-pixel gap between neighbours.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Pixel origin and size of the play area; boardPixelWidth and boardPixelHeight span the
     * visible rows only.
     */
    private int boardX;
    private int boardY;
    private int boardPixelWidth;
    private int boardPixelHeight;
    private int nextBoxWidth;
    private int nextBoxTop;
    private int nextBoxHeight;
    private int nextBoxBottom;
    private int levelTextY;
    private int spareTextY;
    private int scoreTextY;
    private int linesTextY;

    /**
     * Only records the display and the game object. Layout waits for the first paint, because the
     * screen size is read from the Graphics clip there.
     */
    public TetrisCanvas(MegaTetris game) {
        super();
        display = Display.getDisplay(game);
        this.game = game;
        this.initialized = false;
        this.playing = false;
        this.needsOffscreen = false;

    }

    /**
     * Works in three independent stages: a one-time setup, the intro and pause screens, and the
     * game screen, drawn only when playing and not paused. If paused is true before a game has
     * started, both the intro and pause blocks run in the same call, and the pause screen is drawn
     * over the intro.
     */
    public final void paint(Graphics g) {
        if (!initialized) {
            pauseShown = false;
            introShown = false;

            // Without platform double buffering, the game screen is drawn into an image first, so
            // the screen only ever receives finished frames.
            if (!isDoubleBuffered()) {
                needsOffscreen = true;
            } else {
                needsOffscreen = false;
            }

            softDrop = false;
            g.setFont(Font.getFont(32, 0, 8));
            font = Font.getFont(32, 0, 8);

            // The clip of this first call is taken as the full drawable area for all later paints.
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();

            paused = false;
            menuShown = false;

            g.setFont(Font.getFont(32, 0, 8));
            this.font = Font.getFont(32, 0, 8);

            gameOver = false;

            if (needsOffscreen) {
                offscreenImage = Image.createImage(clipWidth, clipHeight);
                offscreenImage.getGraphics();
            }

            columns = 11;
            rows = 17;

            random = new Random(System.currentTimeMillis());
            // The width left for cells is the clip width minus a 2-pixel margin on each side and a
            // 2-pixel gap between each pair of columns. With a 176-pixel clip that is 176 - 4 - 20
            // = 152, so cellWidth = 152 / 11 = 13 and the board is (13 + 2) * 11 = 165 pixels
            // wide.
            this.cellWidth = fitCellSize(clipWidth - 4 - (columns - 1 << 1), columns, 1);

            // Reserves two text lines plus 8 pixels under the board, then takes 2 pixels per row
            // for gaps; the final height is recomputed from the chosen cell size. For example,
            // with a 208-pixel clip and a 14-pixel font: 208 - 28 - 8 = 172, cellHeight = (172 -
            // 34) / 17 = 8, and the height becomes (8 + 2) * 17 = 170.
            this.boardPixelHeight = clipHeight - (this.font.getHeight() << 1) - 8;
            this.cellHeight = fitCellSize(this.boardPixelHeight - (rows << 1), rows, 1);
            this.boardPixelHeight = (this.cellHeight + 2) * rows;

            this.boardPixelWidth = (this.cellWidth + 2) * columns;
            this.boardX = 2;
            // Indexed as x + y * columns, with room for rows + 5 rows. startNewGame later rewrites
            // the first rows + 2 rows, including the ground row at index rows.
            this.board = new int[columns * (rows + 5)];
            this.clearMarks = new int[columns * (rows + 5)];
            // Add a bottom row to the board (kind of a ground) into which the
            // pieces can settle
            for (int tt = columns * (rows + 1); tt < columns * (rows + 1) + columns; tt++)
                this.board[tt] = 0;

            this.boardY = 2;

            this.font.stringWidth("Sıradaki");
            this.font.stringWidth("Skor");
            this.font.stringWidth("Seviye");
            this.font.stringWidth("Çizgiler");
            // Shifting left by 2 multiplies by four. In the height the addition binds first,
            // giving (cellHeight + 2) * 4.
            this.nextBoxWidth = this.cellWidth << 2;
            this.nextBoxHeight = this.cellHeight + 2 << 2;
            this.nextBoxTop = 0 + this.font.getHeight() + 2;
            this.nextBoxBottom = this.nextBoxTop + this.nextBoxHeight + 2;

            this.font.stringWidth("000000");
            // Each text row sits one font line plus 2 pixels below the one before it.
            this.scoreTextY = this.nextBoxBottom + this.font.getHeight() + 2;
            this.levelTextY = this.scoreTextY + this.font.getHeight() + 2;
            this.linesTextY = this.levelTextY + this.font.getHeight() + 2;
            this.font.stringWidth("00");
            this.spareTextY = this.linesTextY + this.font.getHeight() + 2;
            this.font.getHeight();
            this.font.stringWidth("000");
            // Four entries, since the longest piece type the drawing and landing code handles has
            // four cells.
            this.pieceColors = new int[4];
            this.nextPieceColors = new int[4];

            initialized = true;
        }
        // Intro screen: clears to black and switches to white for the text.
        if (!playing) {
            g.setColor(0);
            g.fillRect(0, 0, clipWidth, clipHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(32, 0, 8));
            this.font = Font.getFont(32, 0, 8);
            // The alert goes to the display only once. After that, each repaint draws the title
            // near the top and the start prompt one fifth of the height above the bottom, both
            // centred by their measured width.
            if (!introShown) {
                AboutAlert.showAbout(Display.getDisplay(game));
                introShown = true;
            } else {
                g.drawString("Super Tetris", clipWidth / 2 - this.font
                        .stringWidth("Super Tetris") / 2, 10 + this.font.getHeight(), clipX | clipY);
                g
                        .drawString("Başlamak için Yeni Oyun'a tıklayın.", clipWidth / 2 - this.font
                                .stringWidth(
                                        "Başlamak için Yeni Oyun'a tıklayın.") / 2, clipHeight
                                - clipHeight / 5, clipX | clipY);
            }
        }
        // The pause screen follows the same pattern as the intro, with a resume prompt in place of
        // the start prompt.
        if ((paused)) {
            g.setColor(0);
            g.fillRect(0, 0, clipWidth, clipHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(32, 0, 8));
            this.font = Font.getFont(32, 0, 8);
            if (!pauseShown) {
                AboutAlert.showAbout(Display.getDisplay(game));
                pauseShown = true;
            } else {
                g.drawString("Super Tetris", clipWidth / 2 - this.font
                        .stringWidth("Super Tetris") / 2, 10 + this.font.getHeight(), clipX | clipY);
                g.drawString("Devam etmek için Başla'ya tıklayın.", clipWidth / 2
                        - this.font.stringWidth("Devam etmek için Başla'ya tıklayın.") / 2,
                        clipHeight - clipHeight / 5, clipX | clipY);
            }
        }

        if ((!paused) && (playing)) {
            // offscreen keeps the screen Graphics while g is redirected into the image, so the
            // finished frame can be copied onto the screen at the end.
            Graphics offscreen = g;
            if (needsOffscreen) {
                offscreen = g;
                g = offscreenImage.getGraphics();
                g.setFont(Font.getFont(32, 0, 8));
                this.font = Font.getFont(32, 0, 8);
            }
            g.setFont(Font.getFont(32, 0, 8));
            this.font = Font.getFont(32, 0, 8);

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, clipWidth, clipHeight);
            g.setColor(255, 255, 255);
            // Outline of the play area, using the sizes computed on the first paint.
            g.drawRect(2, 2, boardPixelWidth, boardPixelHeight);

            g.setColor(255, 255, 255);
            // The label is right-aligned so it ends where the preview starts: column columns - 3,
            // one cell row below the bottom of the board.
            g.drawString("Sıradaki", boardX + (columns - 3) * (cellWidth + 2)
                    - this.font.stringWidth("Sıradaki"), boardY + (rows + 1)
                    * (cellHeight + 2), 0);

            // Score and level sit just under the board, one font line apart.
            g.drawString("Skor: " + score, 0, boardPixelHeight + 6, 0);
            g.drawString("Seviye: " + level, 0, boardPixelHeight + 6
                    + this.font.getHeight(), 0);
            // The preview is always drawn with rotation 0, so it lies flat.
            drawPiece(this.boardX + (this.columns - 3) * (this.cellWidth + 2), this.boardY
                    + (this.rows + 1) * (this.cellHeight + 2), this.nextPieceType, 0,
                    this.nextPieceColors, g);

            // The falling piece is drawn from its own fields; it only enters board when it lands.
            drawPiece(this.boardX + this.pieceX * (this.cellWidth + 2), this.boardY + this.pieceY
                    * (this.cellHeight + 2), this.pieceType, this.pieceRotation,
                    this.pieceColors, g);

            // Only visible rows are drawn, so the ground row at index rows never appears, and
            // empty cells show the black background.
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    if (board[y * columns + x] != 60) {
                        drawCell(boardX + x * (cellWidth + 2), boardY + y * (cellHeight + 2), g,
                                board[y * columns + x]);
                    }
                }
            }
            // the offscreen copy is only needed when the game screen was drawn into it
            if (needsOffscreen) {
                offscreen.drawImage(offscreenImage, 0, 0, clipX | clipY);
            }
        }

    }

    /**
     * Draws a straight piece of pieceType + 1 cells from (x, y), running right for nPar 0 and down
     * for nPar 1, with colours taken in order from pieceColors. A single cell ignores nPar; any
     * other type or nPar draws nothing.
     */
    private void drawPiece(int x, int y, int pieceType, int nPar, int[] pieceColors, Graphics g) {
        if (pieceType == 0) {
            drawCell(x, y, g, pieceColors[0]);
        }
        if (pieceType == 1) {
            if (nPar == 0) {
                drawCell(x, y, g, pieceColors[0]);
                drawCell(x + this.cellWidth + 2, y, g, pieceColors[1]);
            }
            if (nPar == 1) {
                drawCell(x, y, g, pieceColors[0]);
                drawCell(x, y + this.cellHeight + 2, g, pieceColors[1]);
            }
        }
        if (pieceType == 2) {
            if (nPar == 0) {
                drawCell(x, y, g, pieceColors[0]);
                drawCell(x + this.cellWidth + 2, y, g, pieceColors[1]);
                // cellWidth + 2 << 1 means (cellWidth + 2) * 2, because addition binds tighter
                // than the shift.
                drawCell(x + (this.cellWidth + 2 << 1), y, g, pieceColors[2]);
            }
            if (nPar == 1) {
                drawCell(x, y, g, pieceColors[0]);
                drawCell(x, y + this.cellHeight + 2, g, pieceColors[1]);
                drawCell(x, y + (this.cellHeight + 2 << 1), g, pieceColors[2]);
            }
        }
        if (pieceType == 3) {
            if (nPar == 0) {
                drawCell(x, y, g, pieceColors[0]);
                drawCell(x + this.cellWidth + 2, y, g, pieceColors[1]);
                drawCell(x + (this.cellWidth + 2 << 1), y, g, pieceColors[2]);
                drawCell(x + (this.cellWidth + 2) * 3, y, g, pieceColors[3]);
            }
            if (nPar == 1) {
                drawCell(x, y, g, pieceColors[0]);
                drawCell(x, y + this.cellHeight + 2, g, pieceColors[1]);
                drawCell(x, y + (this.cellHeight + 2 << 1), g, pieceColors[2]);
                drawCell(x, y + (this.cellHeight + 2) * 3, g, pieceColors[3]);
            }
        }
    }

    /**
     * Draws one bevelled cell: two dark lines on the top and left, two lighter lines on the bottom
     * and right, and a bright fill inside. Indices 0 to 5 pick the base colour. Any other index
     * leaves the base at black, which the offsets and clamping turn into a dark grey cell.
     */
    private void drawCell(int x, int y, Graphics g, int nCor) {
        int red = 0;
        int green = 0;
        int blue = 0;

        if (nCor == 0) {
            red = 200;
            green = 0;
            blue = 0;
        }
        if (nCor == 1) {
            red = 0;
            green = 200;
            blue = 0;
        }
        if (nCor == 2) {
            red = 0;
            green = 0;
            blue = 200;
        }
        if (nCor == 3) {
            red = 254;
            green = 122;
            blue = 21;
        }
        if (nCor == 4) {
            red = 170;
            green = 26;
            blue = 203;
        }
        if (nCor == 5) {
            red = 219;
            green = 240;
            blue = 33;
        }

        // Each shade offsets the base by a fixed amount and is clamped to 0..255. For the red base
        // 200, 0, 0 the outer top line is 150, 0, 0 and the fill is 255, 55, 55.
        g.setColor(clampColor(red - 50), clampColor(green - 50), clampColor(blue - 50));
        g.drawLine(x, y, x + this.cellWidth, y);
        g.drawLine(x, y, x, y + this.cellHeight);

        g.setColor(clampColor(red - 25), clampColor(green - 25), clampColor(blue - 25));
        g.drawLine(x, y + 1, x + this.cellWidth, y + 1);
        g.drawLine(x + 1, y, x + 1, y + this.cellHeight);

        g.setColor(clampColor(red + 30), clampColor(green + 30), clampColor(blue + 30));
        g.drawLine(x, y + this.cellHeight, x + this.cellWidth, y + this.cellHeight);
        g.drawLine(x + this.cellWidth, y, x + this.cellWidth, y + this.cellHeight);

        g.setColor(clampColor(red), clampColor(green), clampColor(blue));
        g.drawLine(x, y + this.cellHeight - 1, x + this.cellWidth, y + this.cellHeight - 1);
        g.drawLine(x + this.cellWidth - 1, y, x + this.cellWidth - 1, y + this.cellHeight);

        g.setColor(clampColor(red + 55), clampColor(green + 55), clampColor(blue + 55));
        // The fill is inset 2 pixels from each edge, inside the two lines drawn along every side.
        g.fillRect(x + 2, y + 2, this.cellWidth - 4, this.cellHeight - 4);
    }

    /**
     * Keeps a colour channel inside the 0..255 range that setColor accepts. For example, 254 + 55
     * = 309 from the orange base becomes 255, and 0 - 50 becomes 0.
     */
    private static int clampColor(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 255) {
            value = 255;
        }
        return value;
    }

    /**
     * Horizontal extent in cells: type + 1 when flat (rotation 0), 1 when standing (rotation 1),
     * and 1 for the single cell at either rotation. Unknown types or rotations give 0, which
     * isPieceBlocked treats as zero width.
     */
    private static int pieceWidth(int type, int rotation) {
        int ret = 0;
        if (type == 0)
            ret = 1;
        if (type == 1) {
            if (rotation == 0)
                ret = 2;
            if (rotation == 1)
                ret = 1;
        }
        if (type == 2) {
            if (rotation == 0)
                ret = 3;
            if (rotation == 1)
                ret = 1;
        }
        if (type == 3) {
            if (rotation == 0)
                ret = 4;
            if (rotation == 1)
                ret = 1;
        }
        return ret;
    }

    /**
     * Runs one step of the game: it requests a repaint, then, if a game is running, moves or lands
     * the piece once its interval has passed, and finally pauses briefly. Fall timing comes from
     * lastDropTime, not from how often this is called.
     */
    final void tick() {

        repaint();
        if ((this.playing) && (!this.paused) && (!this.gameOver)) {
            // The normal interval shrinks by 80 ms per level: 920 ms at level 1, 520 ms at level
            // 6, and at level 13 or above it is negative, so the piece moves on every call.
            // Because && binds before ||, the 50 ms test applies only while softDrop is set.
            if ((System.currentTimeMillis() - this.lastDropTime >= 1000 - this.level * 80)
                    || (this.softDrop)
                    && (System.currentTimeMillis() - this.lastDropTime >= 50L)) {
                // landed is true when the cell under the piece is occupied, meaning the piece
                // lands and is written into the board instead of moving down.
                boolean landed = false;
                // A single cell tests the cell below it, a flat piece tests every cell under it,
                // and a standing piece tests only the cell under its bottom end at pieceY +
                // pieceType + 1. The ground row at index rows makes this true on the last visible
                // row.
                if (this.pieceType == 0) {
                    if (this.board[(this.pieceX + (this.pieceY + 1) * this.columns)] != 60) {
                        landed = true;
                    }
                } else {
                    if (this.pieceRotation == 0) {
                        for (int i = 0; i <= this.pieceType; i++) {
                            if (this.board[(this.pieceX + i + (this.pieceY + 1) * this.columns)] != 60) {
                                landed = true;
                            }
                        }
                    }
                    if ((this.pieceRotation == 1)
                            && (this.board[(this.pieceX + (this.pieceY + this.pieceType + 1)
                                    * this.columns)] != 60)) {
                        landed = true;
                    }
                }
                if (landed) {
                    // Writing the colours into board makes the piece permanent. Cell i goes i
                    // columns right of pieceX when flat, or i rows below pieceY when standing.
                    for (int i = 0; i <= this.pieceType; i++) {
                        if (this.pieceRotation == 0)
                            this.board[(this.pieceX + this.pieceY * this.columns + i)] = this.pieceColors[i];
                        if (this.pieceRotation == 1)
                            this.board[(this.pieceX + (this.pieceY + i) * this.columns)] = this.pieceColors[i];
                    }
                    // Resetting the timer gives the next piece a full interval before its first
                    // fall.
                    this.lastDropTime = System.currentTimeMillis();
                    this.score += this.level;

                    // The preview becomes the falling piece, flat and in the top row. pieceX = 4 -
                    // width / 2 centres it near column 4; for example, a three-cell bar starts at
                    // column 3 and covers columns 3 to 5.
                    this.pieceType = this.nextPieceType;
                    this.pieceRotation = 0;
                    for (int t2 = 0; t2 <= this.pieceType; t2++) {
                        this.pieceColors[t2] = this.nextPieceColors[t2];
                    }
                    this.pieceX = (4 - pieceWidth(this.pieceType, this.pieceRotation) / 2);
                    this.pieceY = 0;
                    // The new preview type comes from randomInt(3), so it is 0 to 2, meaning one
                    // to three cells.
                    this.nextPieceType = randomInt(3);

                    boolean uygun;
                    // Colours are redrawn until no colour index appears on three or more cells of
                    // the piece. A three-cell piece therefore needs at least two colours, while
                    // one- and two-cell pieces always pass on the first try.
                    do {
                        int redCount = 0;
                        int greenCount = 0;
                        int blueCount = 0;
                        int orangeCount = 0;
                        int purpleCount = 0;
                        int yellowCount = 0;
                        uygun = true;

                        for (int i = 0; i <= this.nextPieceType; i++) {
                            this.nextPieceColors[i] = randomInt(6);
                        }

                        for (int i = 0; i <= this.nextPieceType; i++) {
                            if (this.nextPieceColors[i] == 0) {
                                redCount++;
                            }
                            if (this.nextPieceColors[i] == 1) {
                                greenCount++;
                            }
                            if (this.nextPieceColors[i] == 2) {
                                blueCount++;
                            }
                            if (this.nextPieceColors[i] == 3) {
                                orangeCount++;
                            }
                            if (this.nextPieceColors[i] == 4) {
                                purpleCount++;
                            }
                            if (this.nextPieceColors[i] == 5) {
                                yellowCount++;
                            }
                        }

                        if ((redCount >= 3) || (greenCount >= 3) || (blueCount >= 3)
                                || (orangeCount >= 3) || (purpleCount >= 3) || (yellowCount >= 3))
                            uygun = false;
                    } while (!uygun);

                    // Each pass marks matching cells, removes them and lets the columns above
                    // fall. The loop repeats while a pass removes anything, because fallen cells
                    // can form new groups.
                    int cascadeCellsCleared = 0;
                    do {
                        // Resets the marks over the visible rows and the ground row, which covers
                        // every cell the marking passes below can write to.
                        for (int i = 0; i < this.columns * this.rows + this.columns + 1; i++) {
                            this.clearMarks[i] = 0;
                        }
                        for (int y = 0; y < this.rows; y++) {
                            for (int x = 0; x < this.columns; x++) {
                                // points counts the orthogonal neighbours in the visible rows that
                                // share this cell's colour. A cell with two or more is marked
                                // together with each matching neighbour. For example, three red
                                // cells side by side at x = 2, 3, 4 are all marked through the
                                // middle one, while two red cells alone have one match each and
                                // stay.
                                int points = 0;
                                if (this.board[(x + y * this.columns)] != 60) {
                                    if ((x + 1 < this.columns)
                                            && (this.board[(x + y * this.columns + 1)] != 60)
                                            && (this.board[(x + y * this.columns + 1)] == this.board[(x + y
                                                    * this.columns)])) {
                                        points++;
                                    }
                                    if ((x - 1 >= 0)
                                            && (this.board[(x + y * this.columns - 1)] != 60)
                                            && (this.board[(x + y * this.columns - 1)] == this.board[(x + y
                                                    * this.columns)])) {
                                        points++;
                                    }
                                    if ((y + 1 < this.rows)
                                            && (this.board[(x + (y + 1) * this.columns)] != 60)
                                            && (this.board[(x + (y + 1) * this.columns)] == this.board[(x + y
                                                    * this.columns)])) {
                                        points++;
                                    }
                                    if ((y - 1 >= 0)
                                            && (this.board[(x + (y - 1) * this.columns)] != 60)
                                            && (this.board[(x + (y - 1) * this.columns)] == this.board[(x + y
                                                    * this.columns)])) {
                                        points++;
                                    }
                                    if (points >= 2) {

                                        this.clearMarks[(x + y * this.columns)] = 10;

                                        if ((x + 1 < this.columns)
                                                && (this.board[(x + y * this.columns + 1)] != 60)
                                                && (this.board[(x + y * this.columns + 1)] == this.board[(x + y
                                                        * this.columns)])) {
                                            this.clearMarks[(x + y * this.columns + 1)] = 10;
                                        }
                                        if ((x - 1 >= 0)
                                                && (this.board[(x + y * this.columns - 1)] != 60)
                                                && (this.board[(x + y * this.columns - 1)] == this.board[(x + y
                                                        * this.columns)])) {
                                            this.clearMarks[(x + y * this.columns - 1)] = 10;
                                        }
                                        if ((this.board[(x + (y + 1) * this.columns)] != 60)
                                                && (this.board[(x + (y + 1) * this.columns)] == this.board[(x + y
                                                        * this.columns)])) {
                                            this.clearMarks[(x + (y + 1) * this.columns)] = 10;
                                        }
                                        if ((y - 1 >= 0)
                                                && (this.board[(x + (y - 1) * this.columns)] != 60)
                                                && (this.board[(x + (y - 1) * this.columns)] == this.board[(x + y
                                                        * this.columns)])) {
                                            this.clearMarks[(x + (y - 1) * this.columns)] = 10;
                                        }
                                    }
                                }
                            }
                        }
                        this.cellsClearedNow = 0;

                        // Extends every mark to its matching neighbours. The scan runs left to
                        // right and top to bottom, so a mark made to the right or below is reached
                        // later in the same pass and spreads again, and a chain running right or
                        // down is marked completely.
                        for (int y = 0; y < this.rows; y++) {
                            for (int x = 0; x < this.columns; x++) {
                                if (this.clearMarks[(x + y * this.columns)] == 10) {
                                    if ((x + 1 < this.columns)
                                            && (this.board[(x + y * this.columns + 1)] != 60)
                                            && (this.board[(x + y * this.columns + 1)] == this.board[(x + y
                                                    * this.columns)])) {
                                        this.clearMarks[(x + 1 + y * this.columns)] = 10;
                                    }
                                    if ((x - 1 >= 0)
                                            && (this.board[(x + y * this.columns - 1)] != 60)
                                            && (this.board[(x + y * this.columns - 1)] == this.board[(x + y
                                                    * this.columns)])) {
                                        this.clearMarks[(x - 1 + y * this.columns)] = 10;
                                    }
                                    if ((this.board[(x + (y + 1) * this.columns)] != 60)
                                            && (this.board[(x + (y + 1) * this.columns)] == this.board[(x + y
                                                    * this.columns)])) {
                                        this.clearMarks[(x + (y + 1) * this.columns)] = 10;
                                    }
                                    if ((y - 1 >= 0)
                                            && (this.board[(x + (y - 1) * this.columns)] != 60)
                                            && (this.board[(x + (y - 1) * this.columns)] == this.board[(x + y
                                                    * this.columns)])) {
                                        this.clearMarks[(x + (y - 1) * this.columns)] = 10;
                                    }
                                }
                            }
                        }

                        // Counting happens before removal, while clearMarks still lines up with
                        // the unshifted board.
                        for (int y = 0; y < this.rows; y++) {
                            for (int x = 0; x < this.columns; x++) {
                                if (this.clearMarks[(x + y * this.columns)] == 10) {
                                    this.cellsClearedNow++;
                                }
                            }
                        }
                        // Works top to bottom: each marked cell is overwritten by the column above
                        // it, shifted down one row, and the column's top cell becomes empty. Only
                        // rows at or above y move, so marks on lower rows still match their cells
                        // when the scan reaches them.
                        for (int y = 0; y < this.rows; y++) {
                            for (int x = 0; x < this.columns; x++) {
                                if (this.clearMarks[(x + y * this.columns)] == 10) {
                                    for (int i = y; i > 0; i--) {
                                        this.board[(x + i * this.columns)] = this.board[(x + (i - 1)
                                                * this.columns)];
                                    }
                                    this.board[x] = 60;
                                }
                            }
                        }
                        totalCellsCleared += this.cellsClearedNow;
                        cascadeCellsCleared += this.cellsClearedNow;
                        // Recomputed after every pass; for example, 59 cells in total gives level
                        // 2 and 60 gives level 3, which also shortens the fall interval.
                        this.level = (totalCellsCleared / 30 + 1);
                    } while (this.cellsClearedNow > 0);
                    // 3 * n * n * level / 3 equals n squared times level for the whole cascade.
                    // For example, 7 cells over two passes at level 2 add 98 points.
                    this.score += 3 * cascadeCellsCleared * cascadeCellsCleared * level / 3;

                } else {
                    // Nothing is underneath, so the piece falls one row and its interval starts
                    // over.
                    this.pieceY += 1;
                    this.lastDropTime = System.currentTimeMillis();
                }
            }
            // Runs on every tick of a running game, not only after a fall. Any filled cell in the
            // top visible row ends the game and calls game.setMyNewGameCommand.
            for (int t5 = 0; t5 < columns; t5++) {
                if (board[t5] != 60) {
                    gameOver = true;
                    game.setMyNewGameCommand();
                }
            }
        }
        // wait needs this object's monitor, hence the synchronized block. The 1 ms timeout keeps
        // the pause short, and any exception, including an interrupt, is ignored.
        synchronized (this) {
            try {
                wait(1L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * A key can match more than one test below. Moves and turns are applied first and undone when
     * isPieceBlocked reports a clash, so a key press never leaves the piece outside the grid or on
     * a filled cell.
     */
    public final void keyPressed(int key) {
        // Keys act only on a running game, as tick does.
        if ((!this.playing) || (this.paused) || (this.gameOver))
            return;
        // Only starts the fast fall; keyReleased ends it.
        if ((key == -2) || (key == KEY_NUM8) || (key == DOWN)) {
            this.softDrop = true;
        }
        if ((key == -1) || (key == KEY_NUM2) || (key == UP)) {
            // Rotation steps down and wraps around. A bar goes 0 to -1, which wraps to 1, and then
            // back to 0, while the single cell wraps to 0 and stays flat. The old value comes back
            // if the turned piece would stick out or overlap.
            int rotation = this.pieceRotation;
            this.pieceRotation -= 1;
            if (this.pieceRotation < 0)
                this.pieceRotation = ((this.pieceType == 0 ? 1 : 2) - 1);
            if (isPieceBlocked())
                this.pieceRotation = rotation;
        }
        // Right and left moves try one column and restore the saved pieceX if the result is
        // blocked.
        if ((key == -4) || (key == KEY_NUM6) || (key == RIGHT)) {
            int pieceX = this.pieceX;
            this.pieceX += 1;
            if (isPieceBlocked())
                this.pieceX = pieceX;
        }
        if ((key == -3) || (key == KEY_NUM4) || (key == LEFT)) {
            int pieceX = this.pieceX;
            this.pieceX -= 1;
            if (isPieceBlocked())
                this.pieceX = pieceX;
        }
        // Fire cycles the piece's colours one place towards its first cell, so colours 1, 4, 2
        // become 4, 2, 1. Shape and position do not change, so no blocking test is needed.
        if ((key == -5) || (key == FIRE) || (key == KEY_NUM5)) {
            int t = this.pieceColors[0];
            for (int i = 0; i < this.pieceType; i++)
                this.pieceColors[i] = this.pieceColors[(i + 1)];
            this.pieceColors[this.pieceType] = t;
        }

    }

    /**
     * Only the down key matters here. Unlike keyPressed this does not check the game state, so
     * releasing the key always clears softDrop.
     */
    public final void keyReleased(int key) {
        if ((key == -2) || (key == KEY_NUM8) || (key == DOWN)) {
            this.softDrop = false;
        }

    }

    /**
     * Tests the current pieceX, pieceY, pieceType and pieceRotation, so callers change those first
     * and restore them on true. The bounds tests run first and the cell tests only if they pass,
     * so the cell tests never read left of column 0, right of the last column or below the visible
     * rows.
     */
    private boolean isPieceBlocked() {
        boolean isBlocked = false;

        if (this.pieceX + pieceWidth(this.pieceType, this.pieceRotation) > this.columns) {
            isBlocked = true;
        }
        if (this.pieceX < 0) {
            isBlocked = true;
        }
        int type = this.pieceType;
        int rotat = this.pieceRotation;
        int rotationDepth = 0;
        if (type == 0)
            rotationDepth = 1;
        if (type == 1) {
            if (rotat == 1)
                rotationDepth = 2;
            if (rotat == 0)
                rotationDepth = 1;
        }
        if (type == 2) {
            if (rotat == 1)
                rotationDepth = 3;
            if (rotat == 0)
                rotationDepth = 1;
        }
        if (type == 3) {
            if (rotat == 1)
                rotationDepth = 4;
            if (rotat == 0)
                rotationDepth = 1;
        }

        // rotationDepth is the piece height in cells; the piece must stay above the ground row.
        if (this.pieceY + rotationDepth > this.rows) {
            isBlocked = true;
        }
        // Each cell the piece would cover is tested, laid out the same way drawPiece draws it; any
        // filled cell blocks.
        if (!isBlocked) {
            if ((this.pieceType == 0)
                    && (this.board[(this.pieceX + this.pieceY * this.columns)] != 60)) {
                isBlocked = true;
            }
            if (this.pieceType == 1) {
                if (this.pieceRotation == 0) {
                    if (this.board[(this.pieceX + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + 1 + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                }
                if (this.pieceRotation == 1) {
                    if (this.board[(this.pieceX + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + (this.pieceY + 1) * this.columns)] != 60) {
                        isBlocked = true;
                    }
                }
            }
            if (this.pieceType == 2) {
                if (this.pieceRotation == 0) {
                    if (this.board[(this.pieceX + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + 1 + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + 2 + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                }
                if (this.pieceRotation == 1) {
                    if (this.board[(this.pieceX + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + (this.pieceY + 1) * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + (this.pieceY + 2) * this.columns)] != 60) {
                        isBlocked = true;
                    }
                }
            }
            if (this.pieceType == 3) {
                if (this.pieceRotation == 0) {
                    if (this.board[(this.pieceX + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + 1 + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + 2 + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + 3 + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                }
                if (this.pieceRotation == 1) {
                    if (this.board[(this.pieceX + this.pieceY * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + (this.pieceY + 1) * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + (this.pieceY + 2) * this.columns)] != 60) {
                        isBlocked = true;
                    }
                    if (this.board[(this.pieceX + (this.pieceY + 3) * this.columns)] != 60) {
                        isBlocked = true;
                    }
                }
            }
        }
        return isBlocked;
    }

    /**
     * Resets score, level and counters, deals the falling piece and the preview under the same
     * colour rule as tick, and empties the board. It uses the arrays and random created by the
     * first paint, so it must not run before the canvas has been painted once.
     */
    public final void startNewGame() {
        this.level = 1;
        this.score = 0;
        this.softDrop = false;
        this.pieceType = randomInt(3);
        this.totalCellsCleared = 0;
        this.playing = true;
        boolean uygun;
        do {
            int redCount = 0;
            int greenCount = 0;
            int blueCount = 0;
            int orangeCount = 0;
            int purpleCount = 0;
            int yellowCount = 0;

            uygun = true;
            for (int i = 0; i <= this.pieceType; i++)
                this.pieceColors[i] = randomInt(6);
            for (int i = 0; i <= this.pieceType; i++) {
                if (this.pieceColors[i] == 0)
                    redCount++;
                if (this.pieceColors[i] == 1)
                    greenCount++;
                if (this.pieceColors[i] == 2)
                    blueCount++;
                if (this.pieceColors[i] == 3)
                    orangeCount++;
                if (this.pieceColors[i] == 4)
                    purpleCount++;
                if (this.pieceColors[i] == 5)
                    yellowCount++;
            }
            if ((redCount >= 3) || (greenCount >= 3) || (blueCount >= 3)
                    || (orangeCount >= 3) || (purpleCount >= 3) || (yellowCount >= 3))
                uygun = false;
        } while (!uygun);
        this.pieceRotation = 0;
        // Centres the first piece as tick does; for example, a one-cell piece starts at column 4.
        this.pieceX = (4 - pieceWidth(this.pieceType, this.pieceRotation) / 2);

        this.pieceY = 0;

        this.nextPieceType = randomInt(3);
        do {
            int redCount = 0;
            int greenCount = 0;
            int blueCount = 0;
            int orangeCount = 0;
            int purpleCount = 0;
            int yellowCount = 0;
            uygun = true;
            for (int i = 0; i <= this.nextPieceType; i++)
                this.nextPieceColors[i] = randomInt(6);
            for (int i = 0; i <= this.nextPieceType; i++) {
                if (this.nextPieceColors[i] == 0)
                    redCount++;
                if (this.nextPieceColors[i] == 1)
                    greenCount++;
                if (this.nextPieceColors[i] == 2)
                    blueCount++;
                if (this.nextPieceColors[i] == 3)
                    orangeCount++;
                if (this.nextPieceColors[i] == 4)
                    purpleCount++;
                if (this.nextPieceColors[i] == 5)
                    yellowCount++;
            }
            if ((redCount >= 3) || (greenCount >= 3) || (blueCount >= 3)
                    || (orangeCount >= 3) || (purpleCount >= 3) || (yellowCount >= 3))
                uygun = false;
        } while (!uygun);

        // Starts the fall timer, so the first piece waits one full interval.
        this.lastDropTime = System.currentTimeMillis();

        // The first rows + 2 rows become empty with zero marks, then the row at index rows is
        // filled with colour 0. That row is the ground tick's landing test stops on.
        for (int i = 0; i < this.columns * (this.rows + 2); i++) {
            this.board[i] = 60;
            this.clearMarks[i] = 0;
        }
        for (int i = this.columns * this.rows; i < this.columns * this.rows + this.columns; i++)
            this.board[i] = 0;
        game.setMyPauseCommand();
        playing = true;
        gameOver = false;

    }

    /**
     * Maps Random.nextInt into 0..colors - 1. Java's % keeps the sign of the dividend, so -7 % 6
     * gives -1, which the correction turns into 5. colors must be positive.
     */
    private int randomInt(int colors) {
        int ret = random.nextInt() % colors;
        if (ret < 0)
            ret += colors;
        return ret;
    }

    /**
     * Divides in 8-bit fixed point and drops the fraction. For non-negative pixels this gives
     * pixels / count rounded down; for example, 152 over 11 gives 38912 / 11 = 3537, and 3537 >> 8
     * = 13.
     */
    private static int fitCellSize(int pixels, int count, int padding) {
        int fraction = (pixels << 8) / count;

        return fraction >> 8;
    }
}
