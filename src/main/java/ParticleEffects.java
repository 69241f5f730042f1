/*
 * Keeps a fixed pool of 64 short-lived screen effects, along with shared images for banners,
 * frames and countdown digits, and a curtain-style screen transition. All of it is static state
 * that is set up once when the class loads. Spawn methods fill the next slot of a ring and mark
 * the pool active. updateEffects advances each live slot's age once per tick, and drawEffects
 * renders each slot by kind, so an age runs from negative (waiting) through 0 up to the kind's
 * entry in maxFrames. drawTransition must be called every frame after reset to close and reopen
 * the curtain, and drawEffects draws no particles while it runs.
 */
import com.altatro.redstar.client.ui.BitmapFont;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ParticleEffects
{

    private static final int[] SINE_TABLE = new int[] {
        0, 88, 175, 255, 329, 392, 443, 481, 
        504, 512, 504, 481, 443, 392, 329, 255, 
        175, 88, 0, -88, -175, -256, -329, -392, 
        -443, -481, -504, -512, -504, -481, -443, -392, 
        -329, -256, -175, -88
    };

    private static int sineSteps;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Lifetime in frames for each particle kind, indexed by kind; a slot is live while its age is
     * below this. Kind 0 marks an empty slot and has lifetime 0, so an empty slot is never live.
     */
    static final int[] maxFrames = new int[] {
        0, 5, 4, 5, 5, 4, 4, 20, 
        20, 10, 3, 7
    };


    static BitmapFont font = null;
    private static Image numbersImage = null;
    private static int digitWidth;
    private static int digitHeight;

    /**
     * Six star sprite strips, indexed by the colour stored in particleData; initialize loads all
     * of them when index 2 is still null.
     */
    private static Image starImages[] = new Image[6];
    private static Image cornerImage = null;
    private static int cornerSize;

    private static int explosionSize;
    static Image explosionImage = null;

    static Image bgImage = null;
    static Image barImage = null;


    /**
     * Divisor that turns a spawn delay into a count of waiting ticks; initialize sets it to 20.
     */
    private static int particleStep;
    /**
     * Together with the four arrays below, these form the 64-slot ring: position, per-kind data
     * (colour, character or start y), age in ticks and kind, all indexed by the same slot.
     */
    private static int particleX[] = new int[64];
    private static int particleY[] = new int[64];
    private static int particleData[] = new int[64];
    private static int particleAge[] = new int[64];
    private static int particleKind[] = new int[64];
    /**
     * Next slot to fill; it wraps to 0, so the 65th spawn overwrites the first.
     */
    private static int nextSlot = 0;
    /**
     * Turns false once every slot has reached its lifetime, which lets the draw, update and shift
     * passes skip their loops.
     */
    private static boolean particlesActive;
    private static Random random = new Random();





    /**
     * transitionState runs through 0 (closing), 1 (closed for one frame) and 2 (opening), then
     * ends at TRANSITION_DONE.
     */
    private static final int TRANSITION_DONE = 3;
    static int frameCounter;
    static int tickCounter;
    static byte transitionState = TRANSITION_DONE;
    private static int transitionOffset = 0;
    private static int transitionSpeed = 25;
    static Image overlayImage = null;
    /**
     * Counts drawEffects calls while a game clock runs, so that frameCounter advances once per six
     * calls.
     */
    static int frameDivider = 0;


    /**
     * Runs once, from the static block. Images and the font load only when they are still null,
     * but the bar image and the particle ring are rebuilt on every run.
     */
    private static void initialize()
    {
        screenWidth = GameView.screenWidth;
        screenHeight = GameView.gameHeight;
        particleStep = (50 * 8) / 20;
        frameCounter = 0;
        if(null == explosionImage)
        {
            explosionImage = Mid.loadImage("/explosion.png");
            explosionSize = explosionImage.getHeight();
        }
        if(null == starImages[2])
        {
            starImages[2] = Mid.loadImage("/green_star.png");
            starImages[3] = Mid.loadImage("/blue_star.png");
            starImages[5] = Mid.loadImage("/white_star.png");
            starImages[1] = Mid.loadImage("/red_star.png");
            starImages[0] = Mid.loadImage("/yellow_star.png");
            starImages[4] = Mid.loadImage("/orange_star.png");
        }
        if(null == font)
        {
            try
            {
                int fontMap[] = {
                    0, 10, 20, 30, 40, 50, 60, 70, 
                    80, 86, 96, 106, 116, 127, 137, 147, 
                    157, 167, 177, 187, 197, 207, 217, 228, 
                    238, 248, 258, 268, 276, 286, 296, 306, 
                    316, 326, 336, 346
                };
                // Any failure building the font is swallowed, which leaves font null.
                font = new BitmapFont("/bubble_font.png", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", fontMap, 1, 8);
            }
            catch(Throwable e) {}
        }
        // Half the screen width plus one, so that two copies side by side in drawBanner cover an
        // odd width: 175 gives 88, and 88 + 88 = 176.
        barImage = createBevelImage(-16777216, screenWidth / 2 + 1, 22, false);
        for(int i = 0; i < 64; i++)
        {
            // Empty slots sit off screen with the largest possible age, so no kind's lifetime test
            // treats them as live.
            particleX[i] = -22;
            particleY[i] = particleX[i];
            particleAge[i] = 0x7fffffff;
            particleKind[i] = 0;
        }

        // A quarter of the table length: 36 / 4 = 9.
        sineSteps = SINE_TABLE.length / 4;
        random.setSeed(System.currentTimeMillis());
        particlesActive = false;
    }

    /**
     * Draws the bar twice, the second copy starting where the first ends. The text is upper-cased
     * because the font's character string holds only capital letters and digits, and it is centred
     * on the screen at y + 6.
     */
    static void drawBanner(Graphics g, String text, int y)
    {
        g.drawImage(barImage, 0, y, 20);
        g.drawImage(barImage, barImage.getWidth(), y, 20);
        if(text != "")
            font.drawCenteredString(g, text.toUpperCase(), screenWidth >> 1, y + 6);
    }

    /**
     * Returns 0 for max <= 0; otherwise returns the absolute random value modulo max. For example,
     * a raw value of -17 with max 6 gives 17 % 6 = 5.
     */
    static int randomBelow(int max)
    {
        if(max <= 0)
            return 0;
        int num = Math.abs(random.nextInt());
        return num % max;
    }

    /**
     * The remainder keeps the sign of the random value, so the result spans both directions: max
     * 10 gives -9 to 9, and max <= 0 gives 0.
     */
    static int randomSignedBelow(int max)
    {
        if(max <= 0)
            return 0;
        int num = random.nextInt();
        return num % max;
    }

    /**
     * Draws the grey cube, sheet cell 11, in a one-tile clip and moves it up. particleData holds the
     * start y. On the last frame (frame + 1 == maxFrame), y becomes -tileSize, just above the top
     * edge.
     */
    private static void drawSentCube(Graphics g, int x, int y, int slot)
    {
        g.setClip(x, y, GameScreen.tileSize, GameScreen.tileSize);
        GameScreen.drawTile(g, x - GameScreen.tileSize * 5, y, (byte)6);
        int frameIndex = particleAge[slot];
        int maxFrame = maxFrames[particleKind[slot]];
        // The new y is written after drawing, so the move shows on the next draw. Example with
        // start y 100, tileSize 20 and lifetime 7: frame 0 gives 100 - 120 / 7 = 83, frame 3 gives
        // 100 - 480 / 7 = 32, and frame 6 gives -20.
        particleY[slot] = particleData[slot] - ((particleData[slot] + GameScreen.tileSize) * (frameIndex + 1)) / maxFrame;
    }

    /**
     * Centres a 22-pixel cell of the star strip on x, y, shifting the image left by frame * 22 so
     * the clip shows one cell. From frame 2 on, the clip narrows to 19 pixels, moves 2 right and 1
     * up, and the strip is drawn one pixel further left.
     */
    private static void drawStar(Graphics g, int x, int y, int frame, int color)
    {
        x += randomSignedBelow(0);
        y += randomSignedBelow(0);
        x -= 11;
        y -= 11;
        if(frame == 0 || frame == 1)
        {
            g.setClip(x, y, 22, 22);
            g.drawImage(starImages[color], x - frame * 22, y, 20);
        } else
        {
            x += 2;
            y--;
            g.setClip(x, y, 19, 22);
            g.drawImage(starImages[color], (x - frame * 22) - 1, y, 20);
        }
    }

    /**
     * Kind-5 particles draw nothing themselves. On each frame they drop a new kind-1 spark around
     * x, y, scattered by up to range * frame pixels with range 10 to 14, so the spray widens with
     * age. For example, frame 3 with range 12 lands within 35 pixels each way.
     */
    private static void spawnSparkle(int x, int y, int frame, int color)
    {
        int range = 10 + randomBelow(5);
        int xSpread = x + randomSignedBelow(range * frame);
        int ySpread = y + randomSignedBelow(range * frame);
        spawnSparkParticle(xSpread, ySpread, 0L, color);
    }

    /**
     * Frames are square cells, as wide as the image is high, laid side by side, and the explosion
     * is centred on x, y. After frame 1, each draw also drops a colour-1 spark within 5 * frame
     * pixels.
     */
    private static void drawExplosion(Graphics g, int x, int y, int frame)
    {
        if(null == explosionImage)
        {
            explosionImage = Mid.loadImage("/explosion.png");
            explosionSize = explosionImage.getHeight();
        }
        if(frame > 1)
        {
            int xSpread = x + randomSignedBelow(5 * frame);
            int ySpread = y + randomSignedBelow(5 * frame);
            spawnSparkParticle(xSpread, ySpread, 0L, 1);
        }
        x -= explosionSize >> 1;
        y -= explosionSize >> 1;
        g.setClip(x, y, explosionSize, explosionSize);
        g.drawImage(explosionImage, x - frame * explosionSize, y, 20);
    }

    static void drawEffects(Graphics g)
    {
        // With no game or a stopped clock, the counter advances on every call; otherwise
        // frameDivider counts 0 to 5 and the counter advances on every sixth call.
        if(Mid.game == null || Mid.game.clock == 0L)
        {
            frameCounter++;
        } else
        if(frameDivider < 5)
        {
            frameDivider++;
        } else
        {
            frameDivider = 0;
            frameCounter++;
        }
        // While the curtain, a pause or a dialog is up, only the counters above change.
        if(isTransitioning())
            return;
        if(GameScreen.paused || MessageDialog.active)
            return;
        // Past the returns above, only a missing game clears the flag here.
        if(Mid.game == null || MessageDialog.active || GameScreen.paused)
        {
            GameScreen.boardTextShown = false;
        } else
        if(GameScreen.boardTextShown)
            drawBoardText(g);
        if(!particlesActive)
            return;
        for(int i = 0; i < 64; i++)
        {
            int kind = particleKind[i];
            if(kind == 0)
                continue;
            int frame = particleAge[i];
            // A negative age is still waiting out its delay; an age at or past the kind's lifetime
            // is finished.
            if(frame >= maxFrames[kind] || frame < 0)
                continue;
            switch(kind)
            {
                case 1:
                    drawStar(g, particleX[i], particleY[i], frame, particleData[i]);
                    break;

                case 5:
                    spawnSparkle(particleX[i], particleY[i], frame, particleData[i]);
                    break;

                case 2:
                    drawExplosion(g, particleX[i], particleY[i], frame);
                    break;

                case 11:
                    drawSentCube(g, particleX[i], particleY[i], i);
                    break;

                case 8:
                    if(!GameScreen.paused && !MessageDialog.active)
                    {
                        // The character rises one pixel per frame, starting 4 pixels above and 4
                        // pixels left of its spawn point.
                        font.drawChar(g, (char)particleData[i], particleX[i] - 4, particleY[i] - frame - 4);
                    } else
                    {
                        // Pushing the age past the lifetime retires the character at once.
                        particleAge[i] = maxFrames[8] + 1;
                        break;
                    }
                    break;

                case 3:
                case 4:
                case 6:
                case 7:
                case 9:
                case 10:
                default:
                    break;
            }
        }
    }

    /**
     * Call once per tick. Every slot below its lifetime, waiting ones included, ages by one;
     * particlesActive turns false when no slot did. Empty and finished slots are left untouched.
     */
    static void updateEffects()
    {
        tickCounter++;
        if(!particlesActive)
            return;
        boolean active = false;
        for(int i = 0; i < 64; i++)
            if(particleAge[i] < maxFrames[particleKind[i]])
            {
                particleAge[i]++;
                active = true;
            }

        particlesActive = active;
    }

    /**
     * Callers must write particleData[nextSlot] before calling, because this method advances
     * nextSlot. A delay of 45 gives -45 / 20 = -2, so the particle becomes visible after two
     * updates; any delay under 20 gives -1, which is one update.
     */
    private static void addParticle(int kind, int x, int y, long delay)
    {
        particleX[nextSlot] = x;
        particleY[nextSlot] = y;
        particleKind[nextSlot] = kind;
        // a negative age holds the particle back for that many ticks
        particleAge[nextSlot] = delay >= (long)particleStep ? -(int)delay / particleStep : -1;
        nextSlot++;
        if(nextSlot >= 64)
            nextSlot = 0;
        particlesActive = true;
    }

    /**
     * Colours 10 to 21 are dropped without a spawn. Otherwise the colour is stored and a kind-5
     * emitter is added, which scatters kind-1 sparks while it lives.
     */
    static void spawnStarParticle(int x, int y, long delay, int color)
    {
        if(color >= 10 && color <= 21)
            return;
        particleData[nextSlot] = color;
        addParticle(5, x, y, delay);
    }

    /**
     * Uses the same colour filter; kind 1 draws the star strip directly.
     */
    static void spawnSparkParticle(int x, int y, long delay, int color)
    {
        if(color >= 10 && color <= 21)
            return;
        particleData[nextSlot] = color;
        addParticle(1, x, y, delay);
    }

    /**
     * Splits the area into 10 horizontal bands and drops count sparks at random spots in each
     * band; band row waits row * spacingMs plus 0 or 1 before showing. For example, startY 0 and
     * height 200 put band 3 at y 60 to 79, with a delay of 3 * spacingMs. More than 64 sparks
     * overwrite the earliest ones in the ring.
     */
    static void spawnFireworks(int startX, int startY, int width, int height, long spacingMs, int count)
    {
        for(int row = 0; row < 10; row++)
        {
            int x = startX;
            int y = startY + (height / 10) * row;
            for(int p = 0; p < count; p++)
            {
                int xSpread = x + randomBelow(width);
                int ySpread = y + randomBelow(height / 10);
                long delay = (long)row * spacingMs + (long)randomBelow(2);
                int color = randomBelow(6);
                spawnSparkParticle(xSpread, ySpread, delay, color);
            }

        }

    }

    /**
     * Stores the character code as the slot's data for kind 8.
     */
    static void spawnCharParticle(int x, int y, long delay, char ch)
    {
        particleData[nextSlot] = ch;
        addParticle(8, x, y, delay);
    }

    static void spawnExplosion(int x, int y, long delay)
    {
        addParticle(2, x, y, delay);
    }

    /**
     * The start y is kept in particleData, because drawSentCube recomputes particleY from it on
     * every frame.
     */
    static void spawnSentCube(int x, int y, long delay)
    {
        particleData[nextSlot] = y;
        addParticle(11, x, y, delay);
    }

    /**
     * Returns null if creating the image throws. With rounded set, w and h must be at least 2,
     * because roundCorners writes into the second row and column.
     */
    static Image createSolidImage(int rgb, int w, int h, boolean rounded)
    {
        Image img = null;
        int total = w * h;
        int pixels[] = new int[total];
        try
        {
            for(int i = 0; i < total; i++)
                pixels[i] = rgb;

            if(rounded)
                roundCorners(pixels, w, h);
            img = Image.createRGBImage(pixels, w, h, true);
        }
        catch(Exception e) { }
        System.gc();
        return img;
    }

    /**
     * Draws three shaded lines at the top and three at the bottom of a filled image and reads the
     * pixels back. It then swaps every pixel still matching the fill colour for rgb, so the bevel
     * lines stay and the body takes the wanted colour.
     */
    private static Image createBevelImage(int rgb, int w, int h, boolean rounded)
    {
        Image img = Image.createImage(w, h);
        Graphics ig = img.getGraphics();
        int total = w * h;
        int pixels[] = new int[total];
        try
        {
            ig.setClip(0, 0, w, h);
            ig.setColor(-16777216);
            ig.fillRect(0, 0, w, h);
            ig.setColor(219, 219, 219);
            ig.drawLine(0, 0, w, 0);
            ig.drawLine(0, h - 3, w, h - 3);
            ig.setColor(192, 192, 192);
            ig.drawLine(0, 1, w, 1);
            ig.drawLine(0, h - 2, w, h - 2);
            ig.setColor(82, 82, 82);
            ig.drawLine(0, 2, w, 2);
            ig.drawLine(0, h - 1, w, h - 1);
            img.getRGB(pixels, 0, w, 0, 0, w, h);
            for(int i = 0; i < total; i++)
                if(pixels[i] == -16777216)
                    pixels[i] = rgb;

            if(rounded)
                roundCorners(pixels, w, h);
            img = Image.createRGBImage(pixels, w, h, true);
        }
        catch(Exception e) { }
        System.gc();
        return img;
    }

    /**
     * Builds the overlay frame in this order: bevels at top and bottom, a grey gradient under the
     * top edge (mirrored above the bottom when rounded), bevels on both sides, then the four
     * corner cells. Finally it keys colours to transparency and stores the result in overlayImage.
     */
    static void createFrameImage(int w, int h, boolean rounded)
    {
        if(null == cornerImage)
            cornerImage = Mid.loadImage("/frame_corners.png");
        // The corner sheet is a 2 by 2 grid of square cells, so each cell is half the sheet's
        // width.
        cornerSize = cornerImage.getWidth() / 2;
        Image corner = Image.createImage(w, h);
        Graphics g = corner.getGraphics();
        g.setClip(0, 0, w, h);
        g.setColor(-16777216);
        g.fillRect(0, 0, w, h);
        int total = w * h;
        int pixels[] = new int[total];
        g.setColor(219, 219, 219);
        g.drawLine(0, 0, w, 0);
        g.drawLine(0, h - 3, w, h - 3);
        g.setColor(192, 192, 192);
        g.drawLine(0, 1, w, 1);
        g.drawLine(0, h - 2, w, h - 2);
        g.setColor(82, 82, 82);
        g.drawLine(0, 2, w, 2);
        g.drawLine(0, h - 1, w, h - 1);
        for(int y = 3; y < 19; y++)
        {
            // The grey falls by 5 per line, from 240 at y 3 down to 165 at y 18.
            g.setColor(255 - y * 5, 255 - y * 5, 255 - y * 5);
            g.drawLine(0, y, w, y);
        }

        if(rounded)
        {
            for(int y = 3; y < 19; y++)
            {
                g.setColor(255 - y * 5, 255 - y * 5, 255 - y * 5);
                g.drawLine(0, h - y - 1, w, h - y - 1);
            }

        }
        g.setColor(205, 205, 205);
        g.drawLine(0, 0, 0, h);
        g.drawLine(w - 3, 0, w - 3, h);
        g.setColor(192, 192, 192);
        g.drawLine(1, 0, 1, h);
        g.drawLine(w - 2, 0, w - 2, h);
        g.setColor(122, 122, 122);
        g.drawLine(2, 0, 2, h);
        g.drawLine(w - 1, 0, w - 1, h);
        // Each clip selects one corner of the frame, and the sheet is shifted so the matching cell
        // lands there: the right column by w - 2 * cornerSize, and the bottom row by h - 2 *
        // cornerSize.
        g.setClip(0, 0, cornerSize, cornerSize);
        g.drawImage(cornerImage, 0, 0, 20);
        g.setClip(w - cornerSize, 0, cornerSize, cornerSize);
        g.drawImage(cornerImage, w - cornerSize * 2, 0, 20);
        g.setClip(0, h - cornerSize, cornerSize, cornerSize);
        g.drawImage(cornerImage, 0, h - cornerSize * 2, 20);
        g.setClip(w - cornerSize, h - cornerSize, cornerSize, cornerSize);
        g.drawImage(cornerImage, w - cornerSize * 2, h - cornerSize * 2, 20);
        corner.getRGB(pixels, 0, w, 0, 0, w, h);
        System.gc();
        // This is read after the corners are drawn, so it holds the colour of the sheet's top-left
        // pixel.
        int topLeftRgb = pixels[0];
        // green and the top-left pixel's colour become transparent
        for(int x = 0; x < w; x++)
        {
            for(int y = 0; y < h; y++)
            {
                int offset = y * w + x;
                if(pixels[offset] == -16711936 || pixels[offset] == topLeftRgb)
                    pixels[offset] = 0;
                else
                if(pixels[offset] == -16777216)
                    pixels[offset] = -16777216;
            }

        }

        corner = Image.createRGBImage(pixels, w, h, true);
        // The sheet is released here and loads again on the next call.
        cornerImage = null;
        System.gc();
        overlayImage = corner;
    }

    /**
     * Loads the three-digit strip on first use, clamps number to 1 through 3, and centres that
     * digit on x, y. For example, 5 becomes 3, and the strip is shifted left by two digit widths.
     */
    static void drawCountdownNumber(Graphics g, int x, int y, int number)
    {
        if(null == numbersImage)
        {
            numbersImage = Mid.loadImage("/countNums.png");
            digitWidth = numbersImage.getWidth() / 3;
            digitHeight = numbersImage.getHeight();
        }
        if(number < 1)
            number = 1;
        else
        if(number > 3)
            number = 3;
        x -= digitWidth >> 1;
        y -= digitHeight >> 1;
        g.setClip(x, y, digitWidth, digitHeight);
        g.drawImage(numbersImage, x - (number - 1) * digitWidth, y, 20);
    }

    /**
     * The next drawCountdownNumber call reloads the strip.
     */
    static void unloadNumbers()
    {
        numbersImage = null;
        System.gc();
    }

    /**
     * Clears three pixels at each corner, the corner itself and its two edge neighbours. The value
     * written has a zero alpha byte, so createRGBImage with alpha enabled treats these pixels as
     * transparent.
     */
    private static void roundCorners(int pixels[], int w, int h)
    {
        int total = w * h;
        pixels[0] = 0xffffff;
        pixels[1] = 0xffffff;
        pixels[w] = 0xffffff;
        pixels[w - 2] = 0xffffff;
        pixels[w - 1] = 0xffffff;
        pixels[w * 2 - 1] = 0xffffff;
        pixels[total - w] = 0xffffff;
        pixels[total - (w * 2)] = 0xffffff;
        pixels[(total - w) + 1] = 0xffffff;
        pixels[total - 1] = 0xffffff;
        pixels[total - 2] = 0xffffff;
        pixels[(total - w) - 1] = 0xffffff;
    }

    /**
     * Call every frame while isTransitioning is true. Grey bars grow from the top and bottom by
     * transitionSpeed until they meet, the method returns true on the single closed frame, and
     * then the bars shrink until the offset is -5 or lower. For example, a height of 320 with
     * speed 25 closes after 7 frames at 175.
     */
    static boolean drawTransition(Graphics g)
    {
        boolean draw = false;
        g.setClip(0, 0, GameView.canvasWidth, GameView.canvasHeight);
        g.setColor(0);
        switch(transitionState)
        {
        case 0:
            transitionOffset += transitionSpeed;
            if(transitionOffset >= GameView.canvasHeight >> 1)
                transitionState = 1;
            break;

        case 1:
            draw = true;
            // Pins the bars to exactly half the height for the closed frame.
            transitionOffset = GameView.canvasHeight >> 1;
            transitionState = 2;
            break;

        case 2:
            transitionOffset -= transitionSpeed;
            if(transitionOffset <= -5)
                transitionState = 3;
            break;
        }
        if(transitionState != 3)
        {
            g.setColor(82, 82, 82);
            g.fillRect(0, 0, GameView.canvasWidth, transitionOffset);
            g.fillRect(0, GameView.canvasHeight - transitionOffset, GameView.canvasWidth, transitionOffset);
        }
        return draw;
    }

    /**
     * Starts a new transition; transitionOffset carries over from the last run.
     */
    static void reset()
    {
        transitionState = 0;
        GameScreen.boardTextShown = false;
    }

    static boolean isTransitioning()
    {
        if(transitionState == 3)
            return false;
        return true;
    }


    /**
     * Moves every kind-1, kind-2 and kind-10 slot below its lifetime up one pixel per call.
     * Waiting slots move too, since only finished slots are skipped.
     */
    static void shiftParticles()
    {
        if(!particlesActive)
            return;
        for(int i = 0; i < 64; i++)
        {
            int kind = particleKind[i];
            if(particleAge[i] >= maxFrames[kind])
                continue;
            switch(kind)
            {
            case 1:
            case 2:
            case 10:
                particleY[i]--;
                break;
            }
        }

    }

    private static void drawBoardText(Graphics g)
    {
        if(Mid.smallFont == null)
            return;
        // Wraps the board text into a width of six tiles, starting at x 8 and 20 pixels above
        // mid-height.
        Mid.smallFont.drawWrappedText(g, GameScreen.boardText, 8, (screenHeight >> 1) - 20, GameScreen.tileSize * 6, 0);
    }

    static void clearOverlay()
    {
        if(overlayImage != null)
        {
            overlayImage = null;
            System.gc();
        }
    }

    static boolean isOverlayEmpty()
    {
        if(null == overlayImage)
            return true;
        return false;
    }

    static int getOverlayHeight()
    {
        if(overlayImage == null)
            return 0;
        return overlayImage.getHeight();
    }

    /**
     * Anchor 17 places the image's top centre at x, y.
     */
    static void drawOverlay(Graphics g, int x, int y)
    {
        g.drawImage(overlayImage, x, y, 17);
    }

    /**
     * Sets everything up when the class is first used.
     */
    static 
    {
        initialize();
        frameDivider = 0;
    }
}
