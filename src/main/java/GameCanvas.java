/*
 * Draws every screen of a mobile game on a full-screen MIDP Canvas and runs its frame loop on its
 * own thread. The constructor creates a StageScreen with this canvas as its ImageBinder, then
 * starts a thread. Each pass of that thread's run loop calls game.advance, repaints synchronously,
 * and sleeps out the rest of a frameDelay budget. paint draws a border from bgImage, moves the
 * origin down 56 pixels and calls game.runState; the set*Images methods draw through the graphics
 * field that paint stores, so they depend on paint having run. Screen values arrive through
 * setStats as one int array that most drawing methods read by fixed slot. Key events become small
 * action codes for the game, and hideNotify and showNotify pause and resume music.
 */
import game.engine.ImageBinder;
import game.engine.StageScreen;
import game.data.GameData;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements ImageBinder, Runnable {
    /**
     * Game model that owns state, input, music and timing; it is built in the constructor with
     * this canvas passed in, and every drawing method reads from it.
     */
    StageScreen game;
    GameMIDlet midlet;
    public String caption;
    public String version;
    public String vendor;
    /**
     * Frame budget in milliseconds; run resets it to 60 at the start of every frame, so when
     * drawFlashEffect raises it to 300 the longer sleep lasts only that one frame.
     */
    public int frameDelay = 60;
    /**
     * Copied from the game model in the constructor, while screenHeight is fixed at 205 whatever
     * the model reports.
     */
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int baseY;
    /**
     * Timestamp taken at the start of each loop pass; run subtracts it to size the sleep, and
     * paint reads it again during drawing.
     */
    long frameStartTime;
    long frameElapsed;
    /**
     * Negative device key codes for the soft keys and the navigation keys; keypad digits are
     * matched as characters in keyToAction instead.
     */
    final int KEY_SOFT_LEFT = -6;
    final int KEY_SOFT_RIGHT = -7;
    final int KEY_BACK = -10;
    final int KEY_FIRE = -5;
    final int KEY_LEFT = -3;
    final int KEY_RIGHT = -4;
    final int KEY_DOWN = -2;
    final int KEY_UP = -1;
    /**
     * Byte constants numbering actions 0 to 20; keyToAction returns the same kind of small numbers
     * as plain ints rather than naming these constants.
     */
    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    public static final byte ACTION_14 = 14;
    public static final byte ACTION_15 = 15;
    public static final byte ACTION_16 = 16;
    public static final byte ACTION_17 = 17;
    public static final byte ACTION_18 = 18;
    public static final byte ACTION_19 = 19;
    public static final byte ACTION_20 = 20;
    /**
     * Timeline for drawScreenWipe: it rises by one per wipe call and the wipe's stages are keyed
     * to its value; when the wipe finishes it is set to -1 and then incremented back to 0.
     */
    public int frameCounter = 0;
    /**
     * Loaded lazily by drawScreenWipe into slot 0 and set back to null when the wipe ends, so the
     * picture is loaded again if a wipe starts over.
     */
    private Image[] sceneImages;
    /**
     * Set once the wipe reaches its last frame; setBackImages then stops calling drawScreenWipe.
     */
    boolean transitionDone = false;
    /**
     * Border picture drawn by paint in four orientations; if loading fails in the constructor it
     * stays null.
     */
    public Image bgImage;
    /**
     * Byte constants numbering image slots 0 to 69; the drawing code here indexes image arrays
     * with literal numbers rather than these names.
     */
    public static final byte IMAGE_0 = 0;
    public static final byte IMAGE_1 = 1;
    public static final byte IMAGE_2 = 2;
    public static final byte IMAGE_3 = 3;
    public static final byte IMAGE_4 = 4;
    public static final byte IMAGE_5 = 5;
    public static final byte IMAGE_6 = 6;
    public static final byte IMAGE_7 = 7;
    public static final byte IMAGE_8 = 8;
    public static final byte IMAGE_9 = 9;
    public static final byte IMAGE_10 = 10;
    public static final byte IMAGE_11 = 11;
    public static final byte IMAGE_12 = 12;
    public static final byte IMAGE_13 = 13;
    public static final byte IMAGE_14 = 14;
    public static final byte IMAGE_15 = 15;
    public static final byte IMAGE_16 = 16;
    public static final byte IMAGE_17 = 17;
    public static final byte IMAGE_18 = 18;
    public static final byte IMAGE_19 = 19;
    public static final byte IMAGE_20 = 20;
    public static final byte IMAGE_21 = 21;
    public static final byte IMAGE_22 = 22;
    public static final byte IMAGE_23 = 23;
    public static final byte IMAGE_24 = 24;
    public static final byte IMAGE_25 = 25;
    public static final byte IMAGE_26 = 26;
    public static final byte IMAGE_27 = 27;
    public static final byte IMAGE_28 = 28;
    public static final byte IMAGE_29 = 29;
    public static final byte IMAGE_30 = 30;
    public static final byte IMAGE_31 = 31;
    public static final byte IMAGE_32 = 32;
    public static final byte IMAGE_33 = 33;
    public static final byte IMAGE_34 = 34;
    public static final byte IMAGE_35 = 35;
    public static final byte IMAGE_36 = 36;
    public static final byte IMAGE_37 = 37;
    public static final byte IMAGE_38 = 38;
    public static final byte IMAGE_39 = 39;
    public static final byte IMAGE_40 = 40;
    public static final byte IMAGE_41 = 41;
    public static final byte IMAGE_42 = 42;
    public static final byte IMAGE_43 = 43;
    public static final byte IMAGE_44 = 44;
    public static final byte IMAGE_45 = 45;
    public static final byte IMAGE_46 = 46;
    public static final byte IMAGE_47 = 47;
    public static final byte IMAGE_48 = 48;
    public static final byte IMAGE_49 = 49;
    public static final byte IMAGE_50 = 50;
    public static final byte IMAGE_51 = 51;
    public static final byte IMAGE_52 = 52;
    public static final byte IMAGE_53 = 53;
    public static final byte IMAGE_54 = 54;
    public static final byte IMAGE_55 = 55;
    public static final byte IMAGE_56 = 56;
    public static final byte IMAGE_57 = 57;
    public static final byte IMAGE_58 = 58;
    public static final byte IMAGE_59 = 59;
    public static final byte IMAGE_60 = 60;
    public static final byte IMAGE_61 = 61;
    public static final byte IMAGE_62 = 62;
    public static final byte IMAGE_63 = 63;
    public static final byte IMAGE_64 = 64;
    public static final byte IMAGE_65 = 65;
    public static final byte IMAGE_66 = 66;
    public static final byte IMAGE_67 = 67;
    public static final byte IMAGE_68 = 68;
    public static final byte IMAGE_69 = 69;
    /**
     * Graphics of the paint call in progress, stored so the set*Images helpers can draw without a
     * parameter; it is null until the first paint.
     */
    Graphics graphics;
    Font font;
    /**
     * Screen values indexed by fixed slots up to 69; setStats replaces the array, and until then
     * this zero-filled array answers every read.
     */
    int[] stats = new int[70];
    String loadingText = "loading……";
    /**
     * Image indexes for the title screen, picked by the selected argument of setTileImages, so
     * that argument must be 0 to 5.
     */
    int[] skillIndices = { 3, 4, 5, 6, 7, 34 };
    String[] menuItems = { "Return to game", "Game setting", "Help", "Return to Mainmenu" };
    /**
     * Two-line hints chosen by stats[38]; drawStatusIcons draws them only when stats[38] is above
     * 0, so entry 0 is never shown.
     */
    String[][] hintTexts = { { "" }, { "6 or right key ", "to move right" }, { "4 or left key", "to move left" }, { "2 or up key ", "to move upward" }, { "8 or down key", "to downward" }, { "5 for common", "attack" }, { "3 to make", "magic" }, { "9 to shift", " magic" }, { "right key ", "feature menu" } };
    /**
     * Five-line texts chosen by stats[62] in setMenuImages, which draws all five lines, so
     * stats[62] must be 0 to 3 there.
     */
    String[][] storyTexts = {
            { "The upper limit of ", "the game level is 20.", "You can practice as", "much as you want when", "you’re in trouble" },
            { "You can reallocate ", "all yourabilities, ", "but you will be ", "downgraded if you do", "" },
            { "The Evil coronal ability", "from will prevent the ", "actor being physically ", "hurt,It can be used ", "frequently." },
            { "You can summon ", "skeletons to help", "fight powerful enemies", "so that the fight will", "be easier for you." }
    };
    /**
     * Numeral and title pairs for drawLevelCard in state 1, indexed by the stage number, which
     * must be 0 to 7.
     */
    String[][] levelNames = { { "I", "Fallen" }, { "II", "Cheat" }, { "III", "Obstruct" }, { "IV", "Patricide" }, { "V", "Escape" }, { "VI", "Slaughter" }, { "VII", "Temple" }, { "VIII", "occupation" } };
    int[] itemIds = { 35, 36, 37, 38, 39, 40, 41, 42 };
    int[] spellIds = { 43, 44, 45, 46, 47, 48, 49, 50 };
    Image spareImage;
    int animTick = 0;
    /**
     * While true, run spins without advancing or repainting the game.
     */
    boolean paused = false;

    public GameCanvas(GameMIDlet midlet) {
        try {
            // A failed load is ignored here, leaving bgImage null for paint.
            bgImage = Image.createImage("/bianbian.png");
        } catch (Exception exc) {

        }
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // Screen geometry is read from the game model only after it exists, so the following
        // assignments must stay after this line.
        this.game = new StageScreen(this);
        screenWidth = game.screenWidth;
        screenHeight = 205;
        centerX = game.centerX;
        baseY = game.centerY;
        // Asks for a first paint before the loop thread starts.
        repaint();
        serviceRepaints();
        startThread();
    }

    public void run() {
        try {
            // Runs until something sets game.quit, for example stopGame; any exception also leaves
            // the loop through the catch below.
            while (!this.game.quit) {
                // Restores the normal budget each frame, so a slower budget set by drawing lasts
                // one frame.
                frameDelay = 60;
                frameStartTime = nowMillis();
                while (paused) {
                    ;
                }
                // Game state moves on first, then serviceRepaints makes paint run before the
                // timing below, so the measured time covers both update and drawing.
                game.advance();
                repaint();
                serviceRepaints();
                // Sleeps only the time left in the budget: if the frame took 25 ms of a 60 ms
                // budget it sleeps 35 ms; at 60 ms or more it does not sleep at all.
                frameElapsed = nowMillis() - frameStartTime;
                if (frameElapsed < frameDelay) {
                    Thread.sleep(frameDelay - frameElapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a normal quit and after an exception alike, so music is closed and the
        // MIDlet shut down in both cases.
        this.game.closeMusic();
        GameMIDlet.shutdown();
    }

    public void paint(Graphics g) {
        long startTime = 0L;
        long endTime = 0L;
        this.graphics = g;
        // Clips to the full 320-pixel height so the border can be drawn outside the game area.
        this.graphics.setClip(0, 0, this.game.screenWidth, 320);
        this.graphics.drawImage(this.bgImage, 0, 0, 4 | 16);
        // The one border image is drawn four times: plain at the top-left, mirrored (transform 2)
        // against x 240, mirrored and rotated 180 (transform 1) against y 315, and rotated 180
        // (transform 3) at the bottom-right, giving four matching corners.
        drawSpriteOn(this.bgImage, 240, 0, 2, 8 | 16, this.graphics);
        drawSpriteOn(this.bgImage, 0, 315, 1, 32 | 4, this.graphics);
        drawSpriteOn(this.bgImage, 240, 315, 3, 32 | 8, this.graphics);
        // Fills a 5-pixel black strip from y 315 to the 320-pixel bottom edge.
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 315, 240, 5);
        // Moves the origin 56 pixels down so the game area starts at 0,0 and clips drawing to the
        // model's screen size before the state code runs.
        this.graphics.translate(0, 56);
        this.graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        // Small plain system font (size 8), set on the graphics before runState so the text
        // helpers have a font.
        font = Font.getFont(0, 0, 8);
        long elapsedBefore = nowMillis() - this.frameStartTime;
        this.graphics.setFont(font);
        // Draws the current game state; the set*Images callbacks reached from here use
        // this.graphics with the shifted origin.
        this.game.runState();
        this.graphics.translate(0, 56);
        this.graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        long elapsedAfter = nowMillis() - this.frameStartTime;
        this.graphics.translate(0, 56);
        this.graphics.setColor(16580352);
    }

    protected void drawSpriteOn(Image img, int xOffset, int yOffset, int transform, int anchor, Graphics g) {
        // Draws the whole image with the given transform and anchor on the Graphics passed in,
        // rather than the stored field.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, xOffset, yOffset, anchor);
    }

    public void keyPressed(int keyCode) {
        // Unmapped keys reach the game as -1.
        this.game.setInput(keyToAction(keyCode));
    }

    public void keyReleased(int keyCode) {
        int action = keyToAction(keyCode);
        // A release is passed on only when it maps to the action game.inputKey currently holds, so
        // letting go of one key while another is held does not clear the newer input.
        if (this.game.inputKey == action) {
            this.game.releaseInput(action);
        }
    }

    // Maps device key codes to game actions; -1 for unmapped keys.
    private int keyToAction(int keyCode) {
        int action = -1;
        // Each direction has a device key and a keypad digit: up or 2 gives 0, down or 8 gives 1,
        // left or 4 gives 2, right or 6 gives 3, fire or 5 gives 4; soft keys give 5 and 6, and
        // digits 1, 3, 7, 9 give 10 to 13.
        switch (keyCode) {
            case KEY_UP:
            case '2':
                action = 0;
                break;
            case KEY_DOWN:
            case '8':
                action = 1;
                break;
            case KEY_LEFT:
            case '4':
                action = 2;
                break;
            case KEY_RIGHT:
            case '6':
                action = 3;
                break;
            case KEY_FIRE:
            case '5':
                action = 4;
                break;
            case KEY_SOFT_LEFT:
                action = 5;
                break;
            case KEY_SOFT_RIGHT:
                action = 6;
                break;
            case '1':
                action = 10;
                break;
            case '3':
                action = 11;
                break;
            case '7':
                action = 12;
                break;
            case '9':
                action = 13;
                break;
        }
        return action;
    }

    public void setBackImages(Image[] imgs, int context) {
        // Returns while no paint has yet stored a Graphics, since every step below draws through
        // it.
        if (null == this.graphics) {
            return;
        }
        clearScreen();
        // Once stats[0] is above 10, the wipe plays one frame per call until transitionDone is
        // set.
        if (this.stats[0] > 10) {
            clearScreen();
            if (!this.transitionDone) {
                drawScreenWipe(this.graphics);
            }
        }
    }

    public Image loadImage(String name) {
        Image img = null;
        try {
            // The name is given without extension: "/cwa" loads "/cwa.png"; on failure the stack
            // trace is printed and null is returned.
            img = Image.createImage(name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    protected void drawScreenWipe(Graphics g) {
        // Each row is source x, source y, width, height, x shift, y shift for one band of the
        // picture; the array is rebuilt on every call, so the += below always starts from the
        // shifts written here.
        int[][] rects = { { 0, 15, 85, 13, 16, 0 }, { 92, 0, 16, 14, 16, 0 }, { 0, 0, 89, 15, 14, 0 }, { 0, 28, 118, 10, 0, 70 } };
        // Centres the 118 by 35 picture: on a 240-wide, 205-high screen offsetX is 61 and offsetY
        // is (205 - 35) / 2 - 6 = 79.
        int offsetX = (this.screenWidth - 118) / 2;
        int offsetY = (this.screenHeight - 35) / 2 - 6;
        // Black, used for the backdrop and for every cover and bar drawn in this method.
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (null == this.sceneImages) {
            this.sceneImages = new Image[2];
            this.sceneImages[0] = loadImage("/cwa");
        }
        for (int bandIdx = 0; bandIdx < rects.length; bandIdx++) {
            // Band 1 shows only on frames 19 to 32 and slides right 5 pixels per frame from 16,
            // e.g. frame 20 gives 16 + 10 = 26; on other frames it is moved to -500, off screen.
            if (bandIdx == 1) {
                if (this.frameCounter > 18 && this.frameCounter < 33) {
                    int n0 = bandIdx;
                    rects[n0][4] += (this.frameCounter - 18) * 5;
                } else {
                    rects[bandIdx][4] = -500;
                }
            } else if (bandIdx == 3) {
                // Band 3 sits at y shift 25 from frame 45; on frames 41 to 44 it drops in from
                // above by 25 + (7 - (f - 40))² × 3, e.g. 133 at frame 41 and 52 at frame 44;
                // before that it is off screen.
                if (this.frameCounter >= 45) {
                    rects[bandIdx][5] = 25;
                } else if (this.frameCounter > 40 && this.frameCounter < 55) {
                    rects[bandIdx][5] = 25 + (7 - (this.frameCounter - 40)) * (7 - (this.frameCounter - 40)) * 3;
                } else {
                    rects[bandIdx][5] = -500;
                }
            }
            // The clip exposes only the band's rectangle, and the image is drawn offset by the
            // source x and y, so that rectangle shows exactly the source region named in the row.
            g.setClip(offsetX + rects[bandIdx][4], offsetY + rects[bandIdx][5], rects[bandIdx][2], rects[bandIdx][3]);
            g.drawImage(this.sceneImages[0], offsetX - rects[bandIdx][0] + rects[bandIdx][4], offsetY - rects[bandIdx][1] + rects[bandIdx][5], 20);
            if (bandIdx == 0) {
                // Band 0 is fully covered until frame 5, then the black cover shrinks by one pixel
                // from top and bottom each frame until frame 12, uncovering it from the middle
                // out.
                if (this.frameCounter < 5) {
                    g.fillRect(offsetX + rects[bandIdx][4], offsetY + rects[bandIdx][5], rects[bandIdx][2], rects[bandIdx][3]);
                } else if (this.frameCounter >= 5 && this.frameCounter < 13) {
                    g.fillRect(offsetX + rects[bandIdx][4], offsetY + rects[bandIdx][5] + (this.frameCounter - 5), rects[bandIdx][2], rects[bandIdx][3] - (this.frameCounter - 5) * 2);
                }
            } else if (bandIdx == 2) {
                if (this.frameCounter < 15) {

                }
            } else if (bandIdx == 3) {
                // Removes the band clip so the closing bars can span the whole screen.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // On frames 61 to 68 black bars grow in from both sides by screenWidth × (f - 60)
                // / 6; on a 240-wide screen they meet at frame 63, 120 pixels each.
                if (this.frameCounter > 60 && this.frameCounter < 69) {
                    g.fillRect(0, 0, this.screenWidth * (this.frameCounter - 60) / 6, this.screenHeight);
                    g.fillRect(this.screenWidth - this.screenWidth * (this.frameCounter - 60) / 6, 0, this.screenWidth * (this.frameCounter - 60) / 6, this.screenHeight);
                } else if (this.frameCounter >= 69) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.sceneImages = null;
                    this.frameCounter = -1;
                    this.transitionDone = true;
                }
            }
        }
        this.frameCounter++;
    }

    public void setFrontImages(Image[] imgs, int header) {
    }

    public void setMenuImages(Image[] imgs) {
        clearScreen();
        this.graphics.setColor(16580352);
        // Five lines of storyTexts[stats[62]], centred on centerX with baselines 20 pixels apart
        // from y 60.
        this.graphics.drawString(this.storyTexts[this.stats[62]][0], this.centerX, 60, 64 | 1);
        this.graphics.drawString(this.storyTexts[this.stats[62]][1], this.centerX, 80, 64 | 1);
        this.graphics.drawString(this.storyTexts[this.stats[62]][2], this.centerX, 100, 64 | 1);
        this.graphics.drawString(this.storyTexts[this.stats[62]][3], this.centerX, 120, 64 | 1);
        this.graphics.drawString(this.storyTexts[this.stats[62]][4], this.centerX, 140, 64 | 1);
        // The image and its mirrored copy are anchored right and left at the same point, making a
        // symmetric frame that meets at centerX.
        this.graphics.drawImage(imgs[22], this.centerX, this.screenHeight - 10, 8 | 2);
        drawSprite(imgs[22], this.centerX, this.screenHeight - 10, 4 | 2, this.graphics);
        this.graphics.setColor(16711680);
        // Bar width is 114 × stats[0] / stats[10] starting at centerX - 57, so a full bar is
        // centred: stats[0] 5 of 10 gives 57 pixels.
        this.graphics.fillRect(this.centerX - 57, this.screenHeight - 10 - 1, 114 * this.stats[0] / this.stats[10], 2);
    }

    // Main menu screens: 0 title, 4 new game confirm, 1 volume, 2 and 3 paged text.
    public void setTileImages(Image[] imgs, int menuState, int selected) {
        clearScreen();
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Shared animation counter; after 100000 it drops back to 100 so it stays small.
        this.animTick++;
        if (this.animTick > 100000) {
            this.animTick = 100;
        }
        this.graphics.setColor(16776960);
        if (menuState == 0) {
            // The title screen widens the clip 56 pixels upward and draws its picture at -56, so
            // it can cover the area above the game area too.
            this.graphics.setClip(0, -56, 240, 320);
            this.graphics.drawImage(imgs[0], 0, -56, 4 | 16);
            int frame = this.animTick / 4 % 5;
            int[][] framePoints = { { 139, 9 }, { 140, 5 }, { 141, 14 } };
            this.graphics.drawImage(imgs[this.skillIndices[selected]], 110, 208, 1 | 16);
            // Moves the origin a further 56 pixels before the footer; after paint's own shift that
            // puts the footer's bottom edge at 56 + 56 + 205 = 317 on the 320-pixel display, and
            // the second translate shifts it again.
            this.graphics.translate(0, 56);
            drawFooterButtons(imgs, false, true);
            this.graphics.translate(0, 56);
        } else if (menuState == 4) {
            // Two images and their mirrored copies meet at centerX and baseY, one pair anchored by
            // its bottom edge and one by its top, forming a picture symmetric around that point.
            this.graphics.drawImage(imgs[1], this.centerX, this.baseY, 8 | 32);
            this.graphics.drawImage(imgs[2], this.centerX, this.baseY, 8 | 16);
            drawSprite(imgs[1], this.centerX, this.baseY, 4 | 32, this.graphics);
            drawSprite(imgs[2], this.centerX, this.baseY, 4 | 16, this.graphics);
            st_drawDialogBox(imgs, 20, 2);
            this.graphics.setColor(16580352);
            this.graphics.drawString("Start new game ", this.centerX, 50, 64 | 1);
            this.graphics.drawString("will lost your", this.centerX, 70, 64 | 1);
            this.graphics.drawString("save data ", this.centerX, 90, 64 | 1);
            this.graphics.drawString("continue?", this.centerX, 110, 64 | 1);
            drawFooterButtons(imgs, true, true);
        } else if (menuState == 1) {
            st_drawDialogBox(imgs, 47, 2);
            this.graphics.drawImage(imgs[29], this.centerX, 66, 1 | 16);
            this.graphics.drawImage(imgs[30], 23, 127, 4 | 16);
            this.graphics.drawImage(imgs[31], 50, 129, 4 | 16);
            // The volume marker moves 20 pixels per level from x 50, e.g. level 3 puts it at x
            // 110.
            this.graphics.drawImage(imgs[32], 50 + 20 * this.game.volumeLevel, 126, 4 | 16);
            drawFooterButtons(imgs, false, true);
        } else if (menuState == 2) {
            st_drawDialogBox(imgs, 30, 3);
            this.graphics.setColor(16580352);
            // The help text page follows game.listScroll, while the text for menuState 3 always
            // shows page 0.
            st_drawPagedText(imgs, GameData.controlsHelp, this.game.listScroll);
            drawFooterButtons(imgs, true, false);
        } else if (menuState == 3) {
            st_drawDialogBox(imgs, 30, 3);
            this.graphics.setColor(16580352);
            st_drawPagedTextCentered(imgs, GameData.creditsLines, 0);
            drawFooterButtons(imgs, true, false);
        }
    }

    // Level select: stacked level cards, with a sliding card while switching.
    public void setFontImages(Image[] imgs) {
        clearScreen();
        // The up arrow shows whenever stats[0] is above 0, and the down arrow only when stats[58]
        // is non-zero and stats[0] is below stats[10].
        if (this.stats[0] > 0) {
            this.graphics.drawImage(imgs[14], this.centerX, 4, 1 | 16);
        }
        if (this.stats[58] != 0 && this.stats[0] < this.stats[10]) {
            this.graphics.drawImage(imgs[15], this.centerX, this.screenHeight - 4, 1 | 32);
        }
        this.graphics.setColor(16777215);
        // Draws up to three cards behind the current one from back to front, each 2 pixels further
        // right: with centerX 120, i = 3 is at x 64 and i = 1 at x 60; a card is skipped once its
        // number passes stats[10] + 1.
        for (int i = 3; i > 0; i--) {
            if (this.stats[0] + i <= this.stats[10] + 1) {
                drawLevelCard(imgs, this.centerX - 60 + i * 2 - 2, 20, 0, 0, this.stats[0] + i);
            }
        }
        // While stats[1] is above 0 a card slides in state 2 with stats[1] as its progress:
        // stats[12] 1 shows the card before stats[0] and 2 the one after; otherwise the current
        // card is drawn in state 1 with its name.
        if (this.stats[1] > 0) {
            if (this.stats[12] == 1 && this.stats[0] != 0) {
                drawLevelCard(imgs, this.centerX - 60, 20, 2, this.stats[1], this.stats[0] - 1);
            }
            if (this.stats[12] == 2 && this.stats[0] != this.stats[10]) {
                drawLevelCard(imgs, this.centerX - 60, 20, 2, this.stats[1], this.stats[0] + 1);
            }
        } else {
            drawLevelCard(imgs, this.centerX - 60, 20, 1, 0, this.stats[0]);
        }
        drawFooterButtons(imgs, true, true);
    }

    // In-game scene: background layers, actors with up to three image parts, then overlays.
    public void setFrameLayout(Image[][] sprites, Image[] uiImgs, int[][] actors, int actorCount, int[] view, int[][][] layers) {
        int drawn = 0;
        clearScreen();
        // The scene is drawn only when stats[7], stats[8] and the model's frameCounter are all
        // non-zero; otherwise only the loading text appears.
        if (this.stats[7] != 0 && this.stats[8] != 0 && this.game.frameCounter != 0L) {
            drawSpriteLayer(sprites, view, layers);
            if (this.stats[40] == 2) {
                drawDizzyStars(view);
            }
            for (int a = 0; a < actorCount; a++) {
                // Each actor row holds the foot y at 0, shadow shape at 1 and shadow x at 3, then
                // three image parts of five ints each (sheet, frame, x, lift, mode) at 6 to 10, 11
                // to 15 and 16 to 20; view[4] + view[6] shift x and view[5] + view[7] shift y.
                int footY = actors[a][0] + view[5] + view[7];
                int shadowX = actors[a][3] + view[4] + view[6];
                int bodyX = actors[a][8] + view[4] + view[6];
                int secondX = actors[a][13] + view[4] + view[6];
                int thirdX = actors[a][18] + view[4] + view[6];
                // A negative shape means the actor has no ground shadow.
                if (actors[a][1] >= 0) {
                    drawIndicator(actors[a][1], shadowX, footY, sprites[1]);
                }
                // Mode 20 draws the part anchored left and bottom, mode 10 draws it mirrored and
                // anchored right, so it flips about the same x; mode 60, tried only for the first
                // part, centres it. The lift raises the bottom edge: foot y 110 with lift 30 puts
                // it at 80.
                if (actors[a][10] == 20) {
                    this.graphics.drawImage(sprites[actors[a][6]][actors[a][7]], bodyX, footY - actors[a][9], 4 | 32);
                } else if (actors[a][10] == 10) {
                    drawSprite(sprites[actors[a][6]][actors[a][7]], bodyX, footY - actors[a][9], 8 | 32, this.graphics);
                } else if (actors[a][10] == 60) {
                    this.graphics.drawImage(sprites[actors[a][6]][actors[a][7]], bodyX, footY - actors[a][9], 1 | 32);
                }
                // A sheet index of -99 means the actor has no second part; the third part uses the
                // same marker.
                if (actors[a][11] != -99) {
                    if (actors[a][15] == 20) {
                        this.graphics.drawImage(sprites[actors[a][11]][actors[a][12]], secondX, footY - actors[a][14], 4 | 32);
                    } else if (actors[a][15] == 10) {
                        drawSprite(sprites[actors[a][11]][actors[a][12]], secondX, footY - actors[a][14], 8 | 32, this.graphics);
                    }
                }
                if (actors[a][16] != -99) {
                    if (actors[a][20] == 20) {
                        this.graphics.drawImage(sprites[actors[a][16]][actors[a][17]], thirdX, footY - actors[a][19], 4 | 32);
                    } else if (actors[a][20] == 10) {
                        drawSprite(sprites[actors[a][16]][actors[a][17]], thirdX, footY - actors[a][19], 8 | 32, this.graphics);
                    }
                }
            }
            // Overlays are drawn in this order, each over the last; drawTopBars can clear the
            // screen and cover the whole scene with a level card.
            drawFlashEffect();
            drawStatusIcons(sprites[0], uiImgs);
            drawBottomPanel(sprites[0]);
            drawTopBars(uiImgs);
        } else {
            this.graphics.setColor(16777215);
            this.graphics.drawString("loading……", this.centerX, this.baseY, 1 | 64);
        }
    }

    public void setPairedImages(Image[] imgs, Image[] spriteImgs, int mode, int pointer) {
        this.animTick++;
        if (this.animTick > 100000) {
            this.animTick = 100;
        }
        int cursorX = 0;
        int cursorY = 0;
        int cursorIndex = 0;
        // Name and three description lines for each of five skills; mode 6 shows names for all
        // rows and the description for the row in stats[51], which must be 0 to 4.
        String[][] skillInfo = {
                { "Chain hit:", "To add time to", "continue the attack", "" },
                { "Lightning", "To summon", "lightning for", "full-screen attack" },
                { "Death Ray", "To release death", "light for linear", "attack" },
                { "Evil aura", "To get Immunity ", "from physical attack ", "for some time" },
                { "Summon", "  To summon a death", "spirit to help", "attack" }
        };
        clearScreen();
        switch (mode) {
            case 5: {
                int xOffset = 0;
                int yOffset = 0;
                int state = 0;
                st_drawDialogBox(spriteImgs, 20, 2);
                this.graphics.drawImage(imgs[14], 47, 20, 4 | 16);
                this.graphics.drawImage(imgs[28], 111, 38, 4 | 16);
                this.graphics.drawImage(imgs[29], 55, 56, 4 | 16);
                this.graphics.drawImage(imgs[30], 55, 70, 4 | 16);
                this.graphics.drawImage(imgs[31], 55, 84, 4 | 16);
                this.graphics.drawImage(imgs[32], 55, 98, 4 | 16);
                this.graphics.drawImage(imgs[33], 55, 112, 4 | 16);
                drawDigits(imgs, 98, 38, this.stats[65]);
                // drawDigits returns the index of the top digit, which places the separator after
                // the number and the second number after it: stats[26] = 120 returns 2, so the
                // separator goes at 100 + 3 × 6 = 118 and stats[28] starts at 124.
                int addTime = drawDigits(imgs, 100, 56, this.stats[26]);
                this.graphics.drawImage(imgs[38], 100 + (addTime + 1) * 6, 56, 4 | 16);
                drawDigits(imgs, 70 + (addTime + 1) * 6 + 6 + 30, 56, this.stats[28]);
                addTime = drawDigits(imgs, 100, 70, this.stats[27]);
                this.graphics.drawImage(imgs[38], 70 + (addTime + 1) * 6 + 30, 70, 4 | 16);
                drawDigits(imgs, 70 + (addTime + 1) * 6 + 6 + 30, 70, this.stats[29]);
                drawDigits(imgs, 100, 84, this.stats[68]);
                drawDigits(imgs, 100, 98, this.stats[69]);
                int killCount = drawDigits(imgs, 100, 112, this.stats[66]);
                this.graphics.drawImage(imgs[38], 70 + (killCount + 1) * 6 + 30, 112, 4 | 16);
                // Values of 999999 and above are not drawn; drawDigits would show only the low six
                // digits of such a number.
                if (this.stats[67] < 999999) {
                    drawDigits(imgs, 70 + (killCount + 1) * 6 + 6 + 30, 112, this.stats[67]);
                }
                // Together with the increment at the top of the method the counter moves by 2 per
                // call here, so animTick / 2 % 4 steps the arrow offset 0, 1, 2, 3 once per call.
                this.animTick++;
                if (this.animTick > 100000) {
                    this.animTick = 100;
                }
                int arrowOffset = this.animTick / 2 % 4;
                this.graphics.drawImage(spriteImgs[16], this.centerX, 154, 1 | 2);
                this.graphics.drawImage(spriteImgs[16], this.centerX, 184, 1 | 2);
                this.graphics.drawImage(imgs[34], this.centerX, 154, 1 | 2);
                this.graphics.drawImage(imgs[35], this.centerX, 184, 1 | 2);
                // Pointer 11 puts the outward-facing arrows on the upper option at y 154; any
                // other value puts them on the lower one at y 184.
                if (pointer == 11) {
                    this.graphics.drawImage(spriteImgs[12], this.centerX - 50 - arrowOffset, 154, 8 | 2);
                    this.graphics.drawImage(spriteImgs[13], this.centerX + 50 + arrowOffset, 154, 4 | 2);
                } else {
                    this.graphics.drawImage(spriteImgs[12], this.centerX - 50 - arrowOffset, 184, 8 | 2);
                    this.graphics.drawImage(spriteImgs[13], this.centerX + 50 + arrowOffset, 184, 4 | 2);
                }
                drawFooterButtons(spriteImgs, true, true);
                break;
            }
            case 6: {
                this.graphics.drawImage(imgs[7], this.screenWidth - 6, 6, 8 | 16);
                drawDigits(imgs, this.screenWidth - 18 - 18, 12, this.stats[57]);
                this.graphics.setColor(0);
                // Five skill rows 22 pixels apart from y 20, each with a frame, its own icon and
                // the skill name.
                for (int row = 0; row < 5; row++) {
                    this.graphics.drawImage(imgs[6], 36, 20 + row * 22, 4 | 16);
                    this.graphics.drawImage(imgs[row + 1], 14, 24 + row * 22, 4 | 16);
                    this.graphics.drawString(skillInfo[row][0], 36, 20 + row * 22 + 18, 4 | 64);
                }
                // The row cursor follows stats[51]: row 2 puts it at y 17 + 44 = 61.
                this.graphics.drawImage(imgs[13], 12, 17 + this.stats[51] * 22, 4 | 16);
                this.graphics.setColor(16777215);
                // Each of stats[52] to stats[56] gives the number of marks drawn on its row, 15
                // pixels apart from x 129.
                for (int slot = 0; slot < this.stats[52]; slot++) {
                    this.graphics.drawImage(imgs[8], 99 + slot * 15 + 30, 31, 1 | 2);
                }
                for (int slot = 0; slot < this.stats[53]; slot++) {
                    this.graphics.drawImage(imgs[9], 99 + slot * 15 + 30, 53, 1 | 2);
                }
                for (int slot = 0; slot < this.stats[54]; slot++) {
                    this.graphics.drawImage(imgs[10], 99 + slot * 15 + 30, 75, 1 | 2);
                }
                for (int slot = 0; slot < this.stats[55]; slot++) {
                    this.graphics.drawImage(imgs[11], 99 + slot * 15 + 30, 97, 1 | 2);
                }
                for (int slot = 0; slot < this.stats[56]; slot++) {
                    this.graphics.drawImage(imgs[12], 99 + slot * 15 + 30, 119, 1 | 2);
                }
                this.graphics.setColor(16580352);
                this.graphics.drawString(skillInfo[this.stats[51]][1], 123, 140, 16 | 1);
                this.graphics.drawString(skillInfo[this.stats[51]][2], 123, 160, 16 | 1);
                this.graphics.drawString(skillInfo[this.stats[51]][3], 123, 180, 16 | 1);
                drawFooterButtons(spriteImgs, true, false);
                break;
            }
            case 7: {
                st_drawDialogBox(spriteImgs, 20, 2);
                this.graphics.setColor(16580352);
                this.graphics.drawString("You can reset all", this.centerX, 40, 64 | 1);
                this.graphics.drawString("your abilities but", this.centerX, 60, 64 | 1);
                this.graphics.drawString("you will be downgr", this.centerX, 80, 64 | 1);
                this.graphics.drawString("aded if you do.", this.centerX, 100, 64 | 1);
                this.animTick++;
                if (this.animTick > 100000) {
                    this.animTick = 100;
                }
                int arrowOffset = this.animTick / 2 % 4;
                this.graphics.drawImage(spriteImgs[16], this.centerX, 154, 1 | 2);
                this.graphics.drawImage(spriteImgs[16], this.centerX, 184, 1 | 2);
                this.graphics.drawImage(imgs[37], this.centerX, 154, 1 | 2);
                this.graphics.drawImage(imgs[36], this.centerX, 184, 1 | 2);
                // Pointer 13 selects the upper option, any other value the lower.
                if (pointer == 13) {
                    this.graphics.drawImage(spriteImgs[12], this.centerX - 50 - arrowOffset, 154, 8 | 2);
                    this.graphics.drawImage(spriteImgs[13], this.centerX + 50 + arrowOffset, 154, 4 | 2);
                } else {
                    this.graphics.drawImage(spriteImgs[12], this.centerX - 50 - arrowOffset, 184, 8 | 2);
                    this.graphics.drawImage(spriteImgs[13], this.centerX + 50 + arrowOffset, 184, 4 | 2);
                }
                drawFooterButtons(spriteImgs, true, true);
                break;
            }
        }
    }

    public void setEffectImages(Image[] imgs) {
        this.animTick++;
        if (this.animTick > 100000) {
            this.animTick = 100;
        }
        int arrowOffset = this.animTick / 2 % 4;
        clearScreen();
        this.graphics.setColor(16580352);
        this.graphics.drawString("Game failed.", this.centerX, 70, 64 | 1);
        this.graphics.drawString("You can choose to", this.centerX, 90, 64 | 1);
        this.graphics.drawString("practice this level", this.centerX, 110, 64 | 1);
        this.graphics.drawString("or continue to ", this.centerX, 130, 64 | 1);
        this.graphics.drawString("challenge this level", this.centerX, 150, 64 | 1);
        drawFooterButtons(imgs, false, true);
    }

    public void setHudImages(Image[] imgs) {
        clearScreen();
        // Unlike setBackImages this does not check transitionDone, so after a wipe ends the next
        // call starts a new one from frame 0.
        drawScreenWipe(this.graphics);
    }

    public void setLogoImages(Image[] imgs) {
        drawFooterButtons(imgs, false, true);
    }

    public void setSpriteImages(Image[] imgs, int selectedMenuItem) {
        clearScreen();
        for (int i = 0; i < this.menuItems.length; i++) {
            this.graphics.drawImage(imgs[16], this.centerX, 50 + 36 * i, 1 | 2);
            this.graphics.drawImage(imgs[23 + i], this.centerX, 50 + 36 * i, 1 | 2);
        }
        // Menu items are numbered from 7, so item 7 is row 0 and item 9 puts the arrows on row 2
        // at y 50 + 72 = 122.
        int sel = selectedMenuItem - 7;
        this.animTick++;
        if (this.animTick > 100000) {
            this.animTick = 100;
        }
        int arrowAnim = this.animTick / 2 % 4;
        this.graphics.drawImage(imgs[12], this.centerX - 50 - arrowAnim, 50 + 36 * sel, 8 | 2);
        this.graphics.drawImage(imgs[13], this.centerX + 50 + arrowAnim, 50 + 36 * sel, 4 | 2);
        drawFooterButtons(imgs, false, true);
    }

    public void setImages(Image[] imgs) {
        clearScreen();
        st_drawDialogBox(imgs, 70, 1);
        this.graphics.setColor(16764006);
        this.graphics.drawString("pause", this.centerX, 100, 64 | 1);
        drawFooterButtons(imgs, true, false);
    }

    public void setTextImages(Image[] imgs, Image[] spriteImgs, String[] lines, int startY) {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        st_drawDialogBox(imgs, 30, 3);
        // Clips the text to the dialog's inside (166 by 150 from y 30), so lines scrolled by
        // startY are cut off at the box edges; lines are 20 pixels apart.
        this.graphics.setClip(this.centerX - 83, 30, 166, 150);
        this.graphics.setColor(16764006);
        for (int i = 0; i < lines.length; i++) {
            this.graphics.drawString(lines[i], 41, startY + i * 20, 16 | 4);
        }
        // The clip is restored before the bottom image so it is not cut off.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(spriteImgs[20], this.centerX, this.screenHeight - 4, 1 | 32);
    }

    public void setStats(int[] values) {
        // Keeps the caller's array itself, so later changes the caller makes to it show up in the
        // next frame.
        this.stats = values;
    }

    private void drawLevelCard(Image[] imgs, int x, int y, int state, int progress, int stageIdx) {
        // A card is a top marker, six body rows and a bottom marker; in state 2 the bottom
        // progress rows fold back above the fold line, shifted 12 pixels left.
        int cardRows = 6;
        int markerWidth = imgs[19].getWidth();
        int markerHeight = imgs[19].getHeight();
        int rowHeight = imgs[20].getHeight();
        int indentOffset = 12;
        // Progress matters only in state 2; other states always draw the flat card.
        if (state != 2) {
            progress = 0;
        }
        this.graphics.setColor(13745572);
        this.graphics.drawImage(imgs[19], x, y, 4 | 16);
        if (state != 2) {
            // The bottom marker is the top marker turned with transform 1 (mirrored and rotated
            // 180) and anchored by its bottom edge below the six rows.
            drawSpriteTransformed(imgs[19], x, y + rowHeight * cardRows + markerHeight * 2, 4 | 32, 1);
        }
        for (int r = 0; r < cardRows; r++) {
            if (state != 2) {
                this.graphics.drawImage(imgs[20], x, y + markerHeight + r * rowHeight, 4 | 16);
            } else if (r < cardRows - progress) {
                this.graphics.drawImage(imgs[20], x, y + markerHeight + r * rowHeight, 4 | 16);
            } else if (r < cardRows - 1) {
                this.graphics.drawImage(imgs[20], x - indentOffset, y + markerHeight + (cardRows - progress) * rowHeight - rowHeight * (r - cardRows + 1 + progress), 4 | 16);
            }
        }
        if (state == 2) {
            // The folded marker sits above the folded rows (with progress 2, at row 3's top) and
            // the fold image imgs[21] goes on the fold line itself.
            this.graphics.drawImage(imgs[19], x - indentOffset, y + markerHeight + (cardRows - progress) * rowHeight - rowHeight * (progress - 1), 4 | 32);
            this.graphics.drawImage(imgs[21], x - indentOffset, y + markerHeight + (cardRows - progress) * rowHeight, 4 | 16);
        } else if (state == 1) {
            this.graphics.setColor(3342336);
            this.font = Font.getFont(0, 0, 0);
            // Numeral and title are centred on the marker's middle, at y + 75 and y + 99.
            this.graphics.drawString(levelNames[stageIdx][0], x + (markerWidth >> 1), y + 11 + 64, 1 | 32);
            this.graphics.drawString(levelNames[stageIdx][1], x + (markerWidth >> 1), y + 11 + 80 + 8, 1 | 32);
        }
    }

    private void drawSpriteLayer(Image[][] sprites, int[] palette, int[][][] spriteData) {
        int spriteSelector = 0;
        // Walks all six layers and draws each entry whose slot 3 is 1, using slot 0 as frame and
        // slots 1 and 2 as position; unlike actors these positions get no view offset.
        for (int p = 0; p < 6; p++) {
            for (int s = 0; s < spriteData[p].length; s++) {
                if (spriteData[p][s][3] == 1) {
                    // The sheet is game.variantBase plus palette[3], so one layer list can be
                    // drawn from different sheets.
                    this.graphics.drawImage(sprites[this.game.variantBase + palette[3]][spriteData[p][s][0]], spriteData[p][s][1], spriteData[p][s][2], 4 | 16);
                }
            }
        }
    }

    private void drawFlashEffect() {
        // Blacks out the scene while stats[2] is 10, stats[3] is 1 and stats[1] is at most 18.
        if (this.stats[2] == 10 && this.stats[1] <= 18 && this.stats[3] == 1) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.stats[64] > 0) {
            // While stats[64] is positive the loop runs at 300 ms frames, and the screen turns
            // white when stats[64] / 3 is even, e.g. at 1, 2, 6, 7 and 8 but not at 3, 4 or 5.
            this.frameDelay = 300;
            if (this.stats[64] / 3 % 2 == 0) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
        }
    }

    private void drawDizzyStars(int[] xyonoff) {
        // Five small filled ellipses in a plus shape, 20 pixels apart sideways and 10 up and down,
        // around stats[59], stats[60] plus the view offsets.
        int dizzyX = this.stats[59] + xyonoff[4] + xyonoff[6];
        int dizzyY = this.stats[60] + xyonoff[5] + xyonoff[7];
        this.graphics.setColor(0);
        drawArc(dizzyX - 20, dizzyY, 5, 3, 0, 360);
        drawArc(dizzyX + 20, dizzyY, 5, 3, 0, 360);
        drawArc(dizzyX, dizzyY, 5, 3, 0, 360);
        drawArc(dizzyX, dizzyY - 10, 5, 3, 0, 360);
        drawArc(dizzyX, dizzyY + 10, 5, 3, 0, 360);
    }

    private void drawTopBars(Image[] hudImages) {
        this.graphics.setColor(0);
        // baseY / stats[12] is integer-divided first: baseY 102 with stats[12] 6 gives 17, and
        // stats[10] 2 then gives a 35-pixel top bar; the bottom bar uses (17 + 1) × 2 = 36.
        int topHeight = this.stats[10] * (this.baseY / this.stats[12]) + 1;
        this.graphics.fillRect(0, 0, this.screenWidth, topHeight);
        this.graphics.fillRect(0, this.screenHeight - this.stats[10] * (this.baseY / this.stats[12] + 1), this.screenWidth, this.screenHeight);
        int barWidth = this.stats[11];
        // A positive stats[16] clears the whole scene and shows the level card for stage stats[4]
        // instead.
        if (this.stats[16] > 0) {
            clearScreen();
            drawLevelCard(hudImages, this.centerX - 60, 20, 1, 0, this.stats[4]);
        }
    }

    private void drawBottomPanel(Image[] hudImages) {
        this.graphics.setColor(0);
        // Bars of stats[13] × (30 / stats[15]) pixels at top and bottom, e.g. stats[15] 5 and
        // stats[13] 3 give 18 pixels each.
        this.graphics.fillRect(0, 0, this.screenWidth, this.stats[13] * (30 / this.stats[15]));
        this.graphics.fillRect(0, this.screenHeight - this.stats[13] * (30 / this.stats[15]), this.screenWidth, this.stats[13] * (30 / this.stats[15]));
        this.graphics.setColor(16777215);
        this.font = Font.getFont(0, 0, 8);
        this.graphics.setFont(this.font);
        // Dialogue shows only while stats[22] is 1; stats[18], stats[19] and stats[20] pick the
        // line from GameData.dialogue, and stats[21] 0 puts it at the top, any other value at the
        // bottom.
        if (this.stats[22] == 1) {
            if (this.stats[21] == 0) {
                int barLimit = 0;
                // stats[18] picks the top image from 22 to 26; values matching no group leave 0,
                // so hudImages[0] is drawn.
                if (this.stats[18] == 0) {
                    barLimit = 23;
                } else if (this.stats[18] == 1 || this.stats[18] == 2 || this.stats[18] == 7 || this.stats[18] == 15) {
                    barLimit = 22;
                } else if (this.stats[18] == 4 || this.stats[18] == 5 || this.stats[18] == 6 || this.stats[18] == 16) {
                    barLimit = 24;
                } else if (this.stats[18] == 11 || this.stats[18] == 12 || this.stats[18] == 13 || this.stats[18] == 14) {
                    barLimit = 25;
                } else if (this.stats[18] == 8 || this.stats[18] == 9) {
                    barLimit = 26;
                }
                this.graphics.drawString(GameData.dialogue[this.stats[18]][this.stats[19]][this.stats[20]], 36, 6, 16 | 4);
                this.graphics.drawImage(hudImages[barLimit], 0, 0, 4 | 16);
            } else {
                this.graphics.drawString(GameData.dialogue[this.stats[18]][this.stats[19]][this.stats[20]], 6, this.screenHeight - 6, 16 | 64);
                drawSprite(hudImages[14], this.screenWidth, this.screenHeight, 8 | 32, this.graphics);
            }
            // Blinks: shown while stats[0] / 4 is even, four frames on and four off.
            if (this.stats[0] / 4 % 2 == 0) {
                this.graphics.drawImage(hudImages[20], this.centerX, this.screenHeight - this.stats[15] * 2, 1 | 32);
            }
        }
    }

    private void drawStatusIcons(Image[] hudImages, Image[] spriteImgs) {
        int iY = -100;
        // stats[25] 10 blinks a mirrored icon at the left edge, 20 the plain icon at the right
        // edge, with the same four-frame blink.
        if (this.stats[25] == 10) {
            iY = 10;
            if (this.stats[0] / 4 % 2 == 0) {
                drawSprite(hudImages[21], iY, 30, 4 | 16, this.graphics);
            }
        } else if (this.stats[25] == 20) {
            int iY2 = this.screenWidth - 10;
            if (this.stats[0] / 4 % 2 == 0) {
                this.graphics.drawImage(hudImages[21], iY2, 30, 8 | 16);
            }
        }
        this.graphics.setColor(16776960);
        if (this.stats[33] > 0) {
            int barW = 100;
            int barH = 40;
            this.graphics.setColor(16776960);
            if (this.stats[33] > 0) {
                this.graphics.drawImage(hudImages[49], 24, 8, 4 | 16);
                // Bar length is stats[31] × 100 / stats[33]: 30 of 60 gives 50 pixels; the divisor
                // is checked positive first.
                int filledW = this.stats[31] * barW / this.stats[33];
                this.graphics.fillRect(30, 9, filledW, 3);
                this.graphics.drawImage(hudImages[60], 9, 0, 4 | 16);
                this.graphics.drawImage(hudImages[this.stats[61]], 9, 0, 4 | 16);
            }
            // This second bar is drawn only inside the stats[33] branch, so it needs both
            // stats[33] and stats[34] positive.
            if (this.stats[34] > 0) {
                this.graphics.drawImage(hudImages[49], 24, 23, 4 | 16);
                int filledW = this.stats[32] * barW / this.stats[34];
                this.graphics.fillRect(30, 24, filledW, 3);
                this.graphics.drawImage(hudImages[60], 9, 15, 4 | 16);
                this.graphics.drawImage(hudImages[this.stats[62]], 9, 15, 4 | 16);
            }
        }
        if (this.stats[36] > 0) {
            int iY2 = 64;
            int filledW = 76;
            this.graphics.drawImage(hudImages[50], 24, 23, 4 | 16);
            // A 64-pixel bar for stats[35] of stats[36], drawn at the same spot as the second bar,
            // so it covers it when both are shown.
            int filledW2 = this.stats[35] * iY2 / this.stats[36];
            this.graphics.fillRect(30, 24, filledW2, 3);
            this.graphics.drawImage(hudImages[60], 9, 15, 4 | 16);
            this.graphics.drawImage(hudImages[this.stats[63]], 9, 15, 4 | 16);
        }
        if (this.stats[38] > 0) {
            st_drawDialogBox(spriteImgs, 30, 1);
            this.graphics.setColor(16580352);
            this.graphics.drawString(this.hintTexts[this.stats[38]][0], this.centerX, 50, 64 | 1);
            this.graphics.drawString(this.hintTexts[this.stats[38]][1], this.centerX, 70, 64 | 1);
        }
        if (this.stats[41] > 0) {
            // stats[41] counts tenths of a second: 57 displays as "5.7sec".
            int secs = this.stats[41] / 10;
            int decis = this.stats[41] % 10;
            this.graphics.drawString("Time remaining:", this.centerX, 35, 16 | 1);
            this.graphics.drawString(String.valueOf(secs) + "." + decis + "sec", this.centerX, 53, 16 | 1);
            if (this.stats[0] < 100) {
                if (this.stats[40] == 1) {
                    this.graphics.drawString("Becareful of", this.centerX, 65, 16 | 1);
                    this.graphics.drawString("the lightning", this.centerX, 88, 16 | 1);
                }
                if (this.stats[40] == 2) {
                    this.graphics.drawString("Control the lightning", this.centerX, 65, 16 | 1);
                    this.graphics.drawString("with navigation key", this.centerX, 88, 16 | 1);
                }
            }
        }
        this.graphics.setColor(16580352);
        // Bubble messages show only during parts of the stats[50] countdown, 26 to 40 and 6 to 20,
        // and never over a hint.
        if (this.stats[50] > 0 && this.stats[38] <= 0) {
            if (this.stats[50] <= 40 && this.stats[50] > 25) {
                st_drawBubbleDialog(hudImages, 30, "not learned the magic");
            } else if (this.stats[50] <= 20 && this.stats[50] > 5) {
                st_drawBubbleDialog(hudImages, 30, "Not enough power");
            }
        }
        if (this.stats[30] > 0 && this.stats[37] == 1) {
            st_drawDialogBox(spriteImgs, 30, 2);
            this.graphics.setColor(16580352);
            this.graphics.drawString("Improve your", this.centerX, 35, 16 | 1);
            this.graphics.drawString("level and obtain", this.centerX, 50, 16 | 1);
            this.graphics.drawString("one technique ", this.centerX, 65, 16 | 1);
            this.graphics.drawString("point", this.centerX, 80, 16 | 1);
        }
        int panelX = 0;
        int panelY = 175;
        int panelH = 29;
        this.graphics.setColor(0);
        this.graphics.fillRect(panelX, panelY + 13, this.screenWidth, 30);
        // Shifts the bottom panel 30 pixels right; the matching translate back must stay after the
        // panel or later drawing moves with it.
        this.graphics.translate(30, 0);
        if (this.stats[48] > 0) {
            this.graphics.setColor(10027161);
        } else {
            this.graphics.setColor(16711680);
        }
        // Both bars are 66 pixels at full: stats[26] of stats[28] and stats[27] of stats[29]; a
        // positive stats[48] changes the first bar's colour.
        this.graphics.fillRect(panelX + 36, panelY + 18, 66 * this.stats[26] / this.stats[28], 3);
        this.graphics.setColor(255);
        this.graphics.fillRect(panelX + 36, panelY + 22, 66 * this.stats[27] / this.stats[29], 3);
        this.graphics.drawImage(hudImages[0], panelX, panelY, 4 | 16);
        this.graphics.drawImage(hudImages[14], panelX, panelY, 4 | 16);
        this.graphics.setColor(16776960);
        int i = 0;
        // Four slots 18 pixels apart read stats[43] to stats[46]: 0 draws hudImages[16 + i], -1
        // draws hudImages[15], 1 draws hudImages[2 + i], and other values draw nothing.
        while (i < 4) {
            if (this.stats[i + 43] == 0) {
                this.graphics.drawImage(hudImages[16 + i], panelX + 104 + i * 18, panelY + 11, 4 | 16);
            } else if (this.stats[i + 43] == -1) {
                this.graphics.drawImage(hudImages[15], panelX + 104 + i * 18, panelY + 11, 4 | 16);
            } else if (this.stats[i + 43] == 1) {
                this.graphics.drawImage(hudImages[2 + i], panelX + 104 + i * 18, panelY + 11, 4 | 16);
            }
            i++;
        }
        // The slot cursor follows stats[47], 18 pixels per slot.
        this.graphics.drawImage(hudImages[13], panelX + 102 + this.stats[47] * 18, panelY + 4, 4 | 16);
        this.graphics.translate(-30, 0);
        if (this.stats[57] > 0) {
            this.graphics.drawImage(hudImages[7], this.screenWidth - 22, 4, 4 | 16);
        }
    }

    private void drawIndicator(int shape, int x, int y, Image[] imgs) {
        // Shapes 0 and 1 build black ellipses from stacked rectangles, 42 and 36 pixels wide;
        // shape 2 centres imgs[8]; other values draw nothing.
        switch (shape) {
            case 0:
                this.graphics.setColor(0);
                this.graphics.fillRect(x - 21, y - 1, 42, 2);
                this.graphics.fillRect(x - 19, y - 2, 38, 1);
                this.graphics.fillRect(x - 14, y - 3, 28, 1);
                this.graphics.fillRect(x - 19, y + 1, 38, 1);
                this.graphics.fillRect(x - 14, y + 2, 28, 1);
                break;
            case 1:
                this.graphics.setColor(0);
                this.graphics.fillRect(x - 18, y - 1, 36, 2);
                this.graphics.fillRect(x - 12, y - 2, 24, 1);
                this.graphics.fillRect(x - 6, y - 3, 12, 1);
                this.graphics.fillRect(x - 12, y + 1, 24, 1);
                this.graphics.fillRect(x - 6, y + 2, 12, 1);
                break;
            case 2:
                this.graphics.drawImage(imgs[8], x, y, 1 | 2);
                break;
        }
    }

    // Draws up to six decimal digits and returns the index of the highest non-zero digit.
    private int drawDigits(Image[] fontImgs, int startX, int startY, int value) {
        int w = 6;
        int digits = value;
        int[] digitArr = new int[6];
        int significantCount = 0;
        // Splits off the low six digits and keeps the index of the highest non-zero one: 1050
        // gives digits 0, 5, 0, 1 from the bottom and index 3.
        for (int idx = 0; idx < 6; idx++) {
            digitArr[idx] = digits % 10;
            digits /= 10;
            if (digitArr[idx] != 0) {
                significantCount = idx;
            }
        }
        // Draws from the top digit leftmost, 6 pixels apart, using images 39 to 48: 1050 draws 1,
        // 0, 5, 0 from startX; 0 draws a single 0 and returns 0.
        for (int idx = 0; idx <= significantCount; idx++) {
            this.graphics.drawImage(fontImgs[digitArr[idx] + 39], startX + (significantCount - idx) * w, startY, 4 | 16);
        }
        return significantCount;
    }

    private void drawArc(int cx, int cy, int rx, int ry, int startAngle, int arcAngle) {
        // Fills an ellipse whose bounding box is centred on cx, cy with half-sizes rx and ry; a
        // start angle above 360 is reduced once.
        if (startAngle > 360) {
            startAngle -= 360;
        }
        this.graphics.fillArc(cx - rx, cy - ry, rx * 2, ry * 2, startAngle, arcAngle);
    }

    // Draws the image mirrored horizontally.
    protected void drawSprite(Image img, int xOffset, int yOffset, int alignment, Graphics g) {
        // Transform 2 mirrors the image; drawn next to an unmirrored copy with the opposite
        // horizontal anchor at the same point, it forms the symmetric pairs used by the frames and
        // dialogs.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, xOffset, yOffset, alignment);
    }

    protected void drawSpriteTransformed(Image img, int xOffset, int yOffset, int anchor, int transform) {
        // Same as drawSpriteOn but on the stored graphics.
        this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, xOffset, yOffset, anchor);
    }

    private void drawFooterButtons(Image[] imgs, boolean rightVisible, boolean leftVisible) {
        // The first flag shows imgs[18] at the bottom-right corner and the second shows imgs[17]
        // at the bottom-left.
        if (rightVisible) {
            this.graphics.drawImage(imgs[18], this.screenWidth, this.screenHeight, 8 | 32);
        }
        if (leftVisible) {
            this.graphics.drawImage(imgs[17], 0, this.screenHeight, 4 | 32);
        }
    }

    private void st_drawBubbleDialog(Image[] spriteImgs, int centerY, String text) {
        int innerW = (this.font.stringWidth(text) >> 1) + 8;
        int innerH = this.font.getHeight() + 2;
        // Mirrored pair of spriteImgs[27] centred on centerX and centerY, with the text baseline
        // at centerY plus the font height minus 10; it relies on this.font being set.
        this.graphics.drawImage(spriteImgs[27], this.centerX, centerY, 8 | 2);
        drawSprite(spriteImgs[27], this.centerX, centerY, 4 | 2, this.graphics);
        this.graphics.setColor(16580352);
        this.graphics.drawString(text, this.centerX, centerY + innerH - 12, 1 | 64);
    }

    private void st_drawDialogBox(Image[] spriteImgs, int top, int steps) {
        this.graphics.setColor(0);
        // Black backing 166 pixels wide around centerX, from 5 above top to 5 below the bottom
        // edge: top 20 with two steps fills y 15 to 125.
        this.graphics.fillRect(this.centerX - 83, top - 5, 166, steps * 50 + 10);
        // Top corners are a mirrored pair anchored on their bottom edge at top; bottom corners are
        // the same image turned 180 (transform 3) and mirrored-turned (transform 1) at top + 50 ×
        // steps.
        this.graphics.drawImage(spriteImgs[27], this.centerX, top, 8 | 32);
        drawSprite(spriteImgs[27], this.centerX, top, 4 | 32, this.graphics);
        drawSpriteTransformed(spriteImgs[27], this.centerX, top + 50 * steps, 4 | 16, 3);
        drawSpriteTransformed(spriteImgs[27], this.centerX, top + 50 * steps, 8 | 16, 1);
        // Each step adds 50-pixel side strips at both edges, the right one mirrored.
        for (int i = 0; i < steps; i++) {
            this.graphics.drawImage(spriteImgs[28], this.centerX - 83, top + i * 50, 4 | 16);
            drawSprite(spriteImgs[28], this.centerX + 83, top + i * 50, 8 | 16, this.graphics);
        }
    }

    private void st_drawPagedText(Image[] imgs, String[] lines, int page) {
        int totalLines = lines.length;
        for (int i = 0; i < this.game.itemsPerPage; i++) {
            if (i + page * this.game.itemsPerPage < totalLines) {
                this.graphics.drawString(lines[i + page * this.game.itemsPerPage], 45, 30 + 18 * i, 16 | 4);
            }
        }
        // The down arrow shows while lines remain past this page, and the up arrow on any page
        // after the first.
        if (totalLines > (page + 1) * this.game.itemsPerPage) {
            this.graphics.drawImage(imgs[15], this.centerX, this.screenHeight, 1 | 32);
        }
        if (0 < page * this.game.itemsPerPage) {
            this.graphics.drawImage(imgs[14], this.centerX, 0, 1 | 16);
        }
    }

    /**
     * Same paging and arrows as st_drawPagedText; only the left edge differs, x 35 instead of 45,
     * and the text is still left-anchored.
     */
    private void st_drawPagedTextCentered(Image[] imgs, String[] lines, int page) {
        int totalLines = lines.length;
        for (int i = 0; i < this.game.itemsPerPage; i++) {
            if (i + page * this.game.itemsPerPage < totalLines) {
                this.graphics.drawString(lines[i + page * this.game.itemsPerPage], 35, 30 + 18 * i, 16 | 4);
            }
        }
        if (totalLines > (page + 1) * this.game.itemsPerPage) {
            this.graphics.drawImage(imgs[15], this.centerX, this.screenHeight, 1 | 32);
        }
        if (0 < page * this.game.itemsPerPage) {
            this.graphics.drawImage(imgs[14], this.centerX, 0, 1 | 16);
        }
    }

    public void clearScreen() {
        // Fills the game area with black; it needs paint to have stored a Graphics first.
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    public void startThread() {
        // Each call starts another thread running run; the constructor makes the one call.
        new Thread(this).start();
    }

    public void stopGame() {
        // The loop notices this only at its next check, so the current frame finishes before music
        // is closed and the MIDlet shut down.
        this.game.quit = true;
    }

    protected long nowMillis() {
        return System.currentTimeMillis();
    }

    protected void hideNotify() {
        // Hiding during play moves the game to STATE_INTERRUPTED. Music is paused in every state.
        if (this.game.state == StageScreen.STATE_PLAY) {
            this.game.state = StageScreen.STATE_INTERRUPTED;
        }
        this.game.pauseMusic();
    }

    protected void showNotify() {
        // Music resumes only when the volume is above 0, so a muted game stays silent; the
        // interrupted state set in hideNotify is left as it is.
        if (this.game.volumeLevel > 0) {
            this.game.resumeMusic();
        }
    }
}
