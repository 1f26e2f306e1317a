/*
 * Runs a screen with a 3x2 grid of six slots: five are bought with coins, and the sixth opens once
 * those five are owned. An owned slot can be opened as a picture that pans around. Each paint call
 * advances a state machine held in state and counted down by timer, while onKey and onKeyReleased
 * change the state, the selection and the pan velocity between paints. loadImages must run before
 * start, because loadFrames reuses its images and builds the full sprite set from archive "/4",
 * and unload releases that set again. save and load persist the language, the selection and the
 * unlocked bitmask.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the screen exists once and its state outlives any call to unload.
 */
public abstract class InfoScreen
{
    //--- Consts
    public static final int[] costs = {1000, 3000, 5000, 7000, 9000};
    
    /**
     * Each entry packs a start pan position, with x in the low 16 bits and y in the high 16; all
     * shown values are below 65536, so panY starts at 0, for example 25 gives panX 25 and panY 0.
     */
    public static final int[] scrollOffsets = {25, 19, 28, 37, 32};
    
    //--- Fields
    public static Image[] images;
    /**
     * Same 0 to 19 indexing as images; slots 7, 9, 16 and 17 are built by
     * ResourceReader.createImage from block indices instead of being read as stream entries.
     */
    public static Image[] frames;
    /**
     * Slots 0 to 4 hold the darkened priced variants and slot 5 holds frames[6]; paintSlotFrame
     * picks between frames and altFrames by ownership.
     */
    public static Image[] altFrames;
    
    /**
     * Picture loaded from archive "/5" for the selected slot; it is drawn shifted by the pan.
     */
    public static Image pendingImage;
    /**
     * Off-screen 162x22 image that paintHud fills and then draws at (7,11).
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    
    /**
     * Bitmask where bit n is set when slot n is owned; onKey sets bit 5 once bits 0 to 4 (value
     * 31) are all set, so the value stays within 0 to 63.
     */
    public static int unlocked;
    /**
     * -1 is the position outside the grid; 0 to 2 form the top row and 3 to 5 the bottom row.
     */
    public static int selected;
    /**
     * Extra coins added to the displayed balance during the loading animation; paint resets it to
     * 0 on each frame.
     */
    public static int costPreview;
    public static int state;
    /**
     * Kept within 0 to 48 by paint, and panY within 0 to 58.
     */
    public static int panX;
    public static int panY;
    /**
     * Set to -1, 0 or 1 by keys, then scaled in paint to a speed of up to 6 with the sign kept.
     */
    public static int velX;
    public static int velY;
    /**
     * 0 means no pan key is held; the first key press sets it to 1, and paint increments it each
     * frame to speed up the pan.
     */
    public static int settleTicks;
    private static boolean fromMenu;
    /**
     * Per-state countdown in frames: 25 for closing and choosing, 40 for loading, and 1 when
     * switching pictures through dropping.
     */
    public static int timer;
    /**
     * Incremented by each paintReels call and turned into the triangle wave faceIdx.
     */
    public static int frameCounter;
    /**
     * Two spark trails of 50 ints each, which is ten sparks of five ints.
     */
    public static int[][] rows = new int[2][50];
    /**
     * Position along the 172-step loop in nextPathPoint; it advances by 3 per spark update.
     */
    public static int phase;
    /**
     * Counts spark updates; its bit 2 switches the head sprite every four updates.
     */
    public static int tick;
    
    //--- Methods

    public static final void loadImages() throws Exception
    {
        // Reads archive "/4" entry by entry, so i must stay in step with the stream position.
        // Indices 7, 9, 16 and 17 never use a stream entry, and every other index uses exactly
        // one, either read or skipped.
        images = new Image[26];
        
        ResourceReader.select("/4");
        
        byte[] b;
        boolean mirror;
        
        for (int i = -1; ++i < 20;)
        {
            if (i < 5)
            {
                // Slot picture i is decoded from the raw block, and b is kept for the tinted
                // second decode.
                images[i] = Image.createImage(b =ResourceReader.readBlock(), 0, b.length);
                // The same bytes are tinted in place halfway toward black and decoded a
                // second time, so slots 20 to 24 hold a second variant of images 0 to 4.
                Util.tintPalette(b, 0, 128);
                images[i + 20] = Image.createImage(b, 0, b.length);
            }
            else
            {
                // Indices 7 and 9 are left null here and are built later in loadFrames; 16 and 17
                // are created from blocks 2 and 3.
                int blockIdx = -1;
                mirror = false;
                
                switch (i)
                {
                    case 7:
                        blockIdx = 0;
                        break;
                        
                    case 9:
                        blockIdx = 1;
                        break;
                        
                    case 16:
                        mirror = true;
                        blockIdx = 2;
                        break;
                        
                    case 17:
                        mirror = true;
                        blockIdx = 3;
                        break;
                }
                
                if (blockIdx < 0)
                {
                    switch (i)
                    {
                        case 5:
                        case 6:
                        case 8:
                        case 10:
                        case 11:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            images[i] = ResourceReader.readImage();
                            break;
                        default:
                            // Indices 12, 13 and 14 are skipped here, so they stay null until
                            // loadFrames reads them.
                            ResourceReader.skipEntries(1);
                    }
                }
                else if (mirror)
                {
                    images[i] = ResourceReader.createImage(blockIdx);
                }
            }
        }
        
        // paintNumber draws its digits from frames[11], so frames briefly holds only the digit
        // strip.
        frames = new Image[20];
        frames[11] = images[11];
        
        Image tmp;
        Graphics g;
        
        // Each darkened variant is replaced by a 40x44 copy with its price printed at y 17 and
        // centred across 40 px; for example, slot 0 gets 1000.
        for (int i = 5; --i >= 0;)
        {
            g = (tmp = Image.createImage(40, 44)).getGraphics();
            g.drawImage(images[i + 20], 0, 0, 0);
            paintNumber(g, costs[i], 40, 17);
            images[i + 20] = tmp;
        }
        
        // frames goes back to null so that the guard in loadFrames does not skip the full load.
        frames = null;
        ResourceReader.closeStream();
    }
    
    public static final void loadFrames() throws Exception
    {
        // A non-null frames means the set is still loaded since the last unload; images must
        // already be filled by loadImages, because it is indexed here.
        if (frames != null) return;
        
        ResourceReader.select("/4");
        
        frames = new Image[20];
        altFrames = new Image[6];
        byte[] b;
        
        for (int i = -1; ++i < 20;)
        {
            // Images kept by loadImages are reused, but their stream entry is still skipped,
            // except for the block-based indices, which never occupy one.
            if (images[i] != null)
            {
                frames[i] = images[i];
                
                if (i < 5) altFrames[i] = images[i + 20];
                
                switch (i)
                {
                    case 7:
                    case 9:
                    case 16:
                    case 17:
                        break;
                    default:
                        ResourceReader.skipEntries(1);
                }
            }
            else if (i < 5)
            {
                frames[i] = Image.createImage(b =ResourceReader.readBlock(), 0, b.length);
                Util.tintPalette(b, 0, 128);
                altFrames[i] = Image.createImage(b, 0, b.length);
            }
            else
            {
                int blockIdx = -1;
                
                switch (i)
                {
                    case 7:
                        blockIdx = 0;
                        break;
                        
                    case 9:
                        blockIdx = 1;
                        break;
                        
                    case 16:
                        blockIdx = 2;
                        break;
                        
                    case 17:
                        blockIdx = 3;
                        break;
                }
                
                // Reads indices 12 to 14 and any other index still null; indices 7 and 9 come from
                // blocks 0 and 1.
                if (blockIdx < 0)
                {
                    frames[i] = ResourceReader.readImage();
                }
                else
                {
                    frames[i] = ResourceReader.createImage(blockIdx);
                }
            }
            
            
        }
        
        // A locked sixth slot shows the frames[6] sprite, because paintSlotFrame uses altFrames
        // for locked slots.
        altFrames[5] = frames[6];
        
        // Sized to match the 162x22 area that paintHud clips and draws.
        buffer = Image.createImage(162, 22);
        bufferGraphics = buffer.getGraphics();
        
        ResourceReader.closeStream();
    }
    
    public static final void restart()
    {
        // Reuses the fromMenu value from the previous start, so exits return to the same place.
        start(fromMenu);
    }
    
    public static final void start(boolean fromMenu)
    {
        // The score is rendered before the screen change, so the HUD cell shows the current coins.
        GameScreen.instance.renderScore(GameScreen.coins);
        
        InfoScreen.fromMenu = fromMenu;
        GameScreen.instance.changeScreen(21);
        
        // The spark trails start empty on each entry.
        clearParticles();
        
        try
        {
            // A load failure ends the application, because the screen cannot be drawn without
            // frames.
            loadFrames();
        }
        catch (Exception e)
        {
            App.quit();
        }
    }
    
    public static final void unload()
    {
        // Drops the frame set, the HUD buffer and the picture so that the next start reloads them
        // through loadFrames; images, unlocked and selected are kept.
        altFrames = null;
        frames = null;
        buffer = null;
        pendingImage = null;
        bufferGraphics = null;
    }
    
    public static final void paint(Graphics g)
    {
        // Called once per frame, and it advances the state as well as drawing, so every timer
        // counts frames.
        SoundManager.play(0);
        // The HUD shows the plain cell unless the loading state sets a preview below.
        costPreview = 0;
        
        // A value above zero hides the piece
        int screwY = 0;
        int screwX = 0;
        
        boolean showReels = false;
        
        switch (state)
        {
            // Curtain lifting after a picture is closed, counting timer down from 25.
            case STATE_CLOSING:
            {
                screwY = 1;
                screwX = 1;
                pendingImage = null;
                
                clearParticles();
                
                // The post-decrement leaves timer at -1 when the state returns to normal; the
                // normal state does not read timer.
                if (timer-- == 0)
                {
                    state = STATE_NORMAL;
                    break;
                }
                
                // The curtain edge moves down from above the screen as timer falls: at timer 24,
                // 308*24/25 is 295, so gy is -37, and at timer 1 gy is 246. The reels are drawn
                // only above gy.
                int gy = 258 - 308 * timer / 25; 
                
                GameScreen.clipTo(g, 0, 0, 176, gy);
                
                if (gy > 0) paintReels(g);
                
                GameScreen.clipTo(g, 0, 0, 176, 208);
                
                int edgeY;
                
                // Each column gets a 40 px black band above a 3 px yellow edge; two Util.data
                // terms, one of them changing with timer, make the edge ripple.
                for (int x = 176; --x >= 0;)
                {
                    g.setColor(0);
                    g.drawLine(
                            x, 
                            edgeY = (gy + 20 + 15 * Util.data[(timer * 20 + x * 3) & 0xFF] / 127 + 
                                      15 * Util.data[(x * 7) & 0xFF] / 127), 
                            x, 
                            edgeY - 40);
                    
                    g.setColor(0x00FFFF00);
                    g.drawLine(
                            x, 
                            edgeY,
                            x, 
                            edgeY + 2);
                }
                
                break;
            }
                
            // A black curtain grows down from the top, with its edge at 248 - 268*timer/25, which
            // moves from -20 at timer 25 to 248 at timer 0.
            case STATE_CHOOSING:
            {
                screwX = 1;
                screwY = 1;
                
                int edgeY;
                
                for (int x = 176; --x >= 0;)
                {
                    g.setColor(0);
                    g.drawLine(
                            x, 
                            edgeY = (248 - 268 * timer / 25 + 
                                      15 * Util.data[(timer * 20 + x * 3) & 0xFF] / 127 + 
                                      15 * Util.data[(x * 7) & 0xFF] / 127), 
                            x, 
                            0);
                    g.setColor(0x00FFFF00);
                    g.drawLine(
                            x, 
                            edgeY,
                            x, 
                            edgeY + 2);
                }
                
                // Frame pieces slide in during the last frames. From timer 11 to 4 the top piece
                // moves from y -16 to -2 while the side pieces stay hidden. From timer 3 to 0 the
                // top piece rests at 0 and screwX moves from -12 to 0, so the right piece at 164 -
                // screwX slides from x 176 to 164.
                if (timer <= 11)
                {
                    if (timer <= 3)
                    {
                        screwX = -12 * timer / 3;
                        screwY = 0;
                    }
                    else
                    {
                        screwY = -16 * (timer - 3) / 8;
                    }                    
                }
                
                if (timer > 0)
                {
                    timer--;
                }
                else
                {
                    // timer is already 0 here, so the dropping state loads the picture on its
                    // first frame.
                    state = STATE_DROPPING;
                }
                
                break;
            }
                
            // Entered with timer 0 from choosing, or 1 from switching pictures; the second case
            // shows one black frame before the load.
            case STATE_DROPPING:
                
                if (timer-- == 0)
                {
                    // The current picture and frames[7] are released before the new picture is
                    // loaded; onKey rebuilds frames[7] from block 0 before the closing curtain
                    // draws the reels again.
                    pendingImage = null;
                    frames[7] = null;
                    
                    System.gc();
                    Thread.yield();
                    
                    ResourceReader.select("/5");
                    
                    try
                    {
                        // Archive "/5" holds one picture per slot in slot order, so selected
                        // entries are skipped.
                        ResourceReader.skipEntries(selected);
                        pendingImage = ResourceReader.readImage();
                    }
                    catch (Exception e)
                    {
                        App.quit();
                    }
                    
                    ResourceReader.closeStream();
                    
                    // Packed start position: x in the low 16 bits, y in the high 16 bits
                    panX = (panY = scrollOffsets[selected]) & 0xFFFF;
                    panY >>>= 16;
                    
                    state = STATE_INTERACTING;
                    
                    // A key press in the interacting state then starts the acceleration from 1.
                    settleTicks = 0;
                    
                    break;
                }
                
                // The black frame drawn while waiting: the screen is filled and no picture is
                // shown.
                pendingImage = null;
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                
                break;
                
            case STATE_INTERACTING:
                
                // Speed is min(settleTicks/3 + 2, 6), using the value before the increment: ticks
                // 1 and 2 give 2, ticks 3 to 5 give 3, and 12 or more give 6. velX / |velX| keeps
                // the direction.
                if (settleTicks > 0)
                {
                    int value = Math.min(
                            Math.abs(settleTicks++ / 3) + 2, 6);
                    
                    if (velX != 0) velX = value * (velX / Math.abs(velX));
                    if (velY != 0) velY = value * (velY / Math.abs(velY));
                }
                
                panX = Math.max(0, panX + velX);
                panX = Math.min(48, panX);
                panY = Math.max(0, panY + velY);
                panY = Math.min(58, panY);
                
                break;
                
            // Runs 40 frames after a purchase and then opens the bought picture through beginDrop.
            case STATE_LOADING:
            {
                showReels = true;
                
                if (timer-- == 0)
                {
                    beginDrop();
                    break;
                }
                
                // coins is already reduced, so the displayed sum counts down to the new balance;
                // for a cost of 3000, timer 39 adds 2925 and timer 20 adds 1500.
                costPreview = costs[selected] * timer / 40;
                
                break;
            }
            
            case STATE_NORMAL:
                
                showReels = true;
                break;
        }
        
        // The reel states reset the clip to the full screen and keep every frame piece hidden by
        // setting both positions to 1.
        if (showReels)
        {
            g.setClip(0, 0, 176, 208);
            
            screwX = 1;
            screwY = 1;
            
            paintReels(g);
        }
        
        if (pendingImage != null) g.drawImage(
                pendingImage, 
                12 - panX, 
                16 - panY, 
                0);
        
        // Pieces are drawn only at a position of 0 or less; in the dropping and interacting states
        // both stay 0, so the frame covers the picture edges.
        if (screwY <= 0) g.drawImage(
                frames[14], 
                0, 
                screwY, 
                0);
        
        if (screwX <= 0)
        {
            g.drawImage(frames[12],  screwX, 16, 0);
            g.drawImage(frames[13],  164 - screwX, 16, 0);
        }
 
        // The arrows blink, visible in every other half-second, and each one appears only if the
        // picture can still pan that way.
        if (state == STATE_INTERACTING && (System.currentTimeMillis() / 500) % 2 != 0)
        {
            if (panX < 48) g.drawImage(frames[17], 165, 100, 0);
            if (panX > 0) g.drawImage(frames[16], 3, 100, 0);
            if (panY > 0) g.drawImage(frames[18], 84, 3, 0);
            if (panY < 58) g.drawImage(frames[19], 84, 197, 0);
        }
    }
    
    public static final void paintReels(Graphics g) 
    {
        // The background comes first, then the HUD, then the slots over them.
        g.drawImage(frames[7], 0, 0, 0);
        g.drawImage(frames[8], 60, 3, 0);
        g.drawImage(frames[9], 61, 170, 0);
        
        paintHud(g);
        
        int cellIdx = -1;
        int selectionX = -255;
        int selectionY = -255;
        int gx = -44;
        int gy = 42;
        // frameCounter % 18 - 9 runs from -9 to 8, so the absolute value falls from 9 to 0 and
        // rises to 8 over 18 frames.
        int faceIdx = Math.abs((++frameCounter) % 18 - 9);
        
        // x goes to 10, 64 and 118 per row; after cell 2 it resets and y moves from 42 to 106.
        while (++cellIdx < 6)
        {
            // Only in the loading state does a cell get a wave offset of 40 - timer: the selected
            // cell, and cell 5 too once all six bits are set, so the purchase that completes the
            // set also animates the sixth slot.
            paintSlotFrame(g, 
                    cellIdx, 
                    (gx += 54), 
                    gy, 
                    ((cellIdx != selected && 
                            (cellIdx != 5 || (~unlocked & 63) != 0)) || state != STATE_LOADING ? 0 : 40 - timer), 
                    (unlocked & 1 << cellIdx) != 0);
            
            // When selected is -1, the -255 defaults put the sparks outside the visible area.
            if (cellIdx == selected)
            {
                selectionX = gx;
                selectionY = gy;
            }
            
            if (cellIdx == 2)
            {
                gx = -44;
                gy += 64;
            }
        }
        
        if (state != STATE_CLOSING) paintSparks(
                g, 
                selectionX + 4, 
                selectionY + 9, 
                faceIdx);
        
        // The animated icon is shown only on the exit position; entries 0 to 9 of Util.resources
        // are cast to short arrays.
        paintIcon(
                g, 
                (selected < 0 ? faceIdx : 0));
    }
    
    public static final void paintIcon(Graphics g, int iconId)
    {
        short[] icon = (short[]) Util.resources[iconId];
        
        // Draws a 29x29 pixel array at (75,173) with transparency, using DirectGraphics format
        // 4444, the 16-bit ARGB 4444 layout.
        DirectUtils.getDirectGraphics(g).drawPixels(
                icon, 
                true, 
                0, 
                29,
                75, 
                173, 
                29, 
                29, 
                0, 
                4444);
    }
    
    public static final void paintSparks(Graphics g, int centerX, int centerY, int frameIdx)
    {
        updateAndPaintSparks(g, centerX, centerY, frameIdx);
    }

    public static final void clearParticles()
    {
        // Zeroes both trails; a life value of 0 marks a free spark slot.
        int j = rows[0].length;
        
        while (--j >= 0)
        {
            rows[0][j] = rows[1][j] = 0;
        }
    }
    
    public static final void updateAndPaintSparks(Graphics graphics, int targetX, int targetY,  int count)
    {
        // The 11x11 sprite is shifted by 5 so that it is centred on the path point.
        targetX -= 5;
        targetY -= 5;
        
        phase += 3;
                
        tick++;
        
        // Both trails use the same path point, since phase does not change between the two calls,
        // but the second one is mirrored through the centre of the 41x45 rectangle, so the two
        // heads circle opposite each other.
        for (int side = -1; ++side < 2;)
        {
            int[] sparks = rows[side];
            
            int pathCoord = nextPathPoint();
            
            // side == 0 => Left
            // side == 1 => Right
            
            int locX = pathCoord & 0xFFFF; 
            int locY = pathCoord >>> 16;
            
            if (side == 1)
            {
                // Mirror
                locX = 41 - locX;
                locY = 45 - locY;
            }
            
            locX += targetX;
            locY += targetY;
            
            // The head sprite switches between sheet columns 33 and 22 every four ticks.
            graphics.drawRegion(
                    frames[15], 
                    (tick & 4) == 0 ? 33 : 22,
                    0, 
                    11, 
                    11, 
                    0, 
                    locX, 
                    locY, 
                    0);

            // Each spark takes five slots: life, dx, dy, x, y
            boolean spawned = false;
            
            // j starts at 49 and drops by five per spark, reading life, dx, dy, x and y at j down
            // to j-4; the loop ends when j reaches -1.
            for (int j = sparks.length - 1; j > 0;)
            {
                int life = sparks[j];
                
                if (sparks[j] == 0)
                {
                    // At most one new spark per trail and frame
                    if (!spawned)
                    {
                        spawned = true;
                        
                        // A new spark starts with life 10 at the head position.
                        sparks[j--] = 10;
                        // Gives a random offset from -9 to 8, if Util.nextInt(18) returns 0 to 17.
                        sparks[j--] = Util.nextInt(18) - 9;
                        sparks[j--] = Util.nextInt(18) - 9;
                        sparks[j--] = locX;
                        sparks[j--] = locY;
                    }
                    else
                    {
                        j -= 5;
                    }
                    
                    continue;
                }
                
                // Life goes from 9 down to 0, and a spark that reaches 0 frees its slot for the
                // next frame.
                sparks[j--] = --life;
                
                int dx = sparks[j--];
                int dy = sparks[j--];
                
                // With age = 10 - life, x moves dx*age/10 from its start, for example dx 8 at life
                // 5 gives 4. The stored y grows by age/5 each frame, so the spark falls faster as
                // it ages.
                int x = sparks[j--] + dx * (10 - life) / 10;
                int y = (sparks[j--] += (10 - life) / 5) + dy * (10 - life) / 10;
                
                // Life 5 to 9 uses sheet column 11 and life 0 to 4 uses column 0.
                graphics.drawRegion(
                        frames[15], 
                        11 * (life * 2 / 10),
                        0, 
                        11, 
                        11, 
                        0, 
                        x, 
                        y, 
                        0);
            }
        }
    }
    
    public static final int nextPathPoint()
    {
        // Walks clockwise around a 41x45 rectangle of 172 steps: the top edge moves x from 0 to
        // 40, the right edge moves y from 0 to 44, the bottom edge moves x from 41 to 1 (steps 86
        // to 126), and the left edge moves y from 45 to 1 (steps 127 to 171). The result is packed
        // like scrollOffsets, with x low and y high.
        int pathPos = phase % 172;
        
        int x;
        int y;
        
        if (pathPos < 41)
        {
            x = pathPos;
            y = 0;
        }
        else if (pathPos < 86)
        {
            x = 41;
            y = pathPos - 41;
        }
        else if (pathPos < 127)
        {
            x = 41 - (pathPos - 41 - 45);
            y = 45;
        }
        else
        {
            x = 0;
            y = 45 - (pathPos - 82 - 45);
        }
        
        return x | (y << 16);
    }
    
    public static final void paintSlotFrame(Graphics g, int idx, int x, int y, int waveOffset, boolean unlocked)
    {
        // The picture sits inset by (4,9) inside the slot frame. Owned slots show frames[idx] and
        // locked ones the darkened, priced altFrames[idx].
        g.drawImage(frames[10], x, y, 0);
        
        Image topImg = unlocked ? frames[idx] : altFrames[idx];
        x += 4;
        y += 9;
        
        g.drawImage(topImg, x, y, 0);
        
        if (waveOffset != 0)
        {
            // The other variant is drawn over the cell through 40 one-pixel columns whose top edge
            // has a ripple and moves down 2 px per waveOffset step, from about y-14 to y+64,
            // uncovering the picture underneath over 40 frames.
            Image waveImg = unlocked ? altFrames[idx] : frames[idx]; 
            
            for (int i = 40; --i >= 0;)
            {
                GameScreen.clipTo(g, 
                        x + i,
                            (y + waveOffset * 2 - 16 + 
                                    4 * Util.data[(waveOffset * 13 + i * 10) & 0xFF] / 127 + 
                                    7 * Util.data[(i * 28) & 0xFF] / 127), 
                        1, 88);
                g.drawImage(waveImg, x, y, 0);
            }
            
            // Restores the full-screen clip for the drawing that follows.
            GameScreen.clipTo(g, 0, 0, 176, 208);
        }
    }
    
    public static final void paintHud(Graphics g)
    {
        // The HUD is composed off-screen. frames[7] is offset by (-7,-11) so that it lines up with
        // the background once the buffer is drawn at (7,11), and the score cell is centred at
        // (81,11), the middle of the 162x22 area.
        int width = 162;
        int height = 22;
        
        GameScreen.clipTo(bufferGraphics, 0, 0, width, height);
        bufferGraphics.drawImage(frames[7], -7, -11, 0);
        
        if (costPreview != 0)
        {
            GameScreen.instance.drawScoreCell(
                    bufferGraphics, 
                    81, 
                    11, 
                    GameScreen.coins + costPreview);
        }
        else
        {
            GameScreen.instance.drawCellSprite(
                    bufferGraphics, 
                    81, 
                    11);
        }
        
        buffer.getGraphics();
        g.drawImage(buffer, 7, 11, 0);
    }
    
    private static void paintNumber(Graphics g, int amount, int width, int y)
    {
        // Glyphs come from the frames[11] strip, with digit d at x 7*d and the minus sign at index
        // 10, each 7x10, spaced 8 px apart.
        boolean neg;
        if (neg = amount < 0) amount *= -1;
        
        int len = neg ? 11 : 10;
        int digitVal = 1000000000;
        
        int rx = -1;
        
        // Scans powers of ten from 10^9 and skips leading zeros, while len counts the cells still
        // to print. The first printed glyph centres the row: for 1000 and width 40, len is 4, so
        // rx is (40-32)/2 = 4 and the glyphs land at 4, 12, 20 and 28.
        while (digitVal != 0)
        {
            int digit;
            
            if ((digit = amount / digitVal) != 0 || digitVal == 1)
            {
                if (rx < 0) rx = (width - 8 * len) >> 1;
                
                // Clips to one cell so that only the chosen glyph of the shifted strip shows.
                GameScreen.clipTo(g, rx, y, 7, 10);
                
                g.drawImage(
                        frames[11], 
                        rx + ((neg ? 10 : digit % 10) * -7), 
                        y, 
                        0);
                
                rx += 8;
                
                // The minus sign takes its own cell before the first digit
                if (neg)
                {
                    neg = false;
                    continue;
                }
            }
            
            len--;
            digitVal /= 10;
        }
    }

    private static void beginDrop()
    {
        // Starts the 25-frame curtain; choosing then leads to dropping, which loads the picture
        // for selected.
        state = STATE_CHOOSING;
        timer = 25;
    }
    
    public static final void onKey(int keyCode)
    {
        // The key values match the MIDP Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
        // 8, GAME_A 9 and GAME_B 10.
        switch (state)
        {
            case STATE_NORMAL:
              {
                switch (keyCode)
                {
                    case 1:
                        // Up and down move between rows, and the exit position -1 sits both above
                        // the top row and below the bottom row.
                        switch (selected)
                        {
                            case -1:
                                selected = 3;
                                break;
                                
                            case 0:
                            case 1:
                            case 2:
                                selected = -1;
                                break;
                                
                            case 3:
                            case 4:
                            case 5:
                                selected -= 3;
                                break;
                        }
                        
                        break;
                        
                    case 2:
                        // Together with the next step this moves one position back
                        selected = ((selected + 6) % 7) - 1;
                        // Continue with fall through
                        
                    case 5:
                        // Steps forward through seven positions: 5 goes to (7%7)-1 = -1 and -1
                        // goes to 0. Left first goes to (s+6)%7-1 and then comes here, so 0
                        // becomes 5 and then -1.
                        selected = ((selected + 2) % 7) - 1;
                        break;
                        
                    case 6:
                        switch (selected)
                        {
                            case -1:
                                selected = 0;
                                break;
                                
                            case 0:
                            case 1:
                            case 2:
                                selected += 3;
                                break;
                                
                            case 3:
                            case 4:
                            case 5:
                                selected = -1;
                                break;
                        }
                        
                        break;
                        
                    case 8:
                        
                        // Fire on the exit position leaves the screen, either back to the menu
                        // page or to game screen 4.
                        if (selected < 0)
                        {
                            unload();
                            
                            if (fromMenu)
                            {
                                MenuScreen.show(Pages.screens[2], 2);
                            }
                            else
                            {
                                GameScreen.instance.changeScreen(4);
                            }
                            
                            break;
                        }
                        
                        // An owned slot opens: slot 5 goes to screen 24 and the others start the
                        // curtain sequence.
                        if ((unlocked & 1 << selected) != 0)
                        {
                            if (selected == 5)
                            {
                                GameScreen.instance.changeScreen(24);
                            }
                            else
                            {
                                beginDrop();
                            }
                            
                            break;
                        }
                        
                        // Slot 5 cannot be bought, and a purchase without enough coins does
                        // nothing.
                        if (selected >= 5 || GameScreen.coins < costs[selected]) break;
                        
                        // The coins are deducted at once, and the HUD then counts the balance down
                        // during the loading state.
                        GameScreen.coins -= costs[selected];
                        
                        GameScreen.instance.renderScore(GameScreen.coins);
                        
                        state = STATE_LOADING;
                        timer = 40;
                        unlocked |= 1 << selected;
                        
                        if ((~unlocked & 31) == 0) unlocked |= 1 << 5;
                        
                        break;
                        
                    case -7:
                        unload();
                        
                        if (fromMenu)
                        {
                            MenuScreen.show(Pages.screens[2]);
                        }
                        else
                        {
                            GameScreen.instance.changeScreen(4);
                        }
                        
                        break;
                }

                break;
            }
            // A key press during an animation skips it: with timer at 0, the next paint finishes
            // the current step.
            case STATE_CLOSING:
            case STATE_CHOOSING:
                
                timer = 0;
                break;
                
            case STATE_LOADING:
                
                timer = 0;
                break;
                
            case STATE_INTERACTING:
                // The first press starts the acceleration; onKeyReleased sets it back to 0 once no
                // direction is held.
                if (settleTicks == 0) settleTicks++;
                
                int dir = 0;
                
                switch (keyCode)
                {
                    case -7:
                    case 8:
                        pendingImage = null;
                        // frames[7] was released in the dropping state and is needed again by
                        // paintReels while the curtain lifts.
                        frames[7] = ResourceReader.createImage(0);
                        
                        timer = 25;
                        state = STATE_CLOSING;
                        break;
                        
                    case 9:
                        dir = 4;
                        break;
                        
                    case 10:
                        dir = 1;
                        break;
                        
                    case 1:
                        velY = -1;
                        break;
                        
                    case 5:
                        velX = 1;
                        break;
                        
                    case 6:
                        velY = 1;
                        break;
                        
                    case 2:
                        velX = -1;
                        break;

                }
                
                // Steps through slots 0 to 4 by dir modulo 5, stopping at the first owned one, so
                // a step of 4 means one slot back. For example, from 2 with slots 0 and 2 owned
                // and dir 1, the steps visit 3 and 4 and stop at 0. If no other slot is owned, the
                // search comes back to selected.
                if (dir != 0)
                {
                    int selectedCandidate = selected;
                    
                    for (int i = 6; --i >= 0;)
                    {
                        selectedCandidate += dir;
                        selectedCandidate %= 5;
                        
                        if ((unlocked & 1 << selectedCandidate) != 0) break;
                    }
                    
                    // timer 1 gives one black frame in the dropping state before the new picture
                    // loads.
                    if (selected != selectedCandidate)
                    {
                        timer = 1;
                        state = STATE_DROPPING;
                        selected = selectedCandidate;
                    }
                }

        }
    }
    
    public static final void reset()
    {
        // Clears ownership and puts the selection on the first slot.
        unlocked = 0;
        selected = 0;
    }
    
    public static final void save(DataOutputStream outputStream) throws Exception
    {
        // Writes three bytes in the order that load reads them; unlocked stays within 0 to 63, so
        // it fits.
        outputStream.writeByte(Pages.language);
        outputStream.writeByte(selected);
        outputStream.writeByte(unlocked);
    }
    
    public static final void load(DataInputStream inputStream) throws Exception
    {
        Pages.language = inputStream.readUnsignedByte();
        // A signed read lets the exit position -1 round-trip.
        selected = inputStream.readByte();
        unlocked = inputStream.readUnsignedByte();
    }
    
    public static final void onKeyReleased(int keyCode)
    {
        switch (keyCode)
        {
            // Releasing a vertical key stops vertical motion, and if no horizontal motion remains
            // the acceleration restarts from slow.
            case 1:
            case 6:
            {
                int horizontalVel = velX;
                velY = 0;
                
                if (horizontalVel == 0) settleTicks = 0;
                
                break;
            }
                
            // The same rule for horizontal keys, checking whether vertical motion remains.
            case 2:
            case 5:
            {
                int verticalVel = velY;
                velX = 0;
                
                if (verticalVel != 0) break;
                
                settleTicks = 0;
                return;
            }
        }
    }

    /**
     * State flow: a purchase goes from normal to loading, an owned slot goes straight to choosing,
     * and choosing leads through dropping to interacting, then closing, then back to normal.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_DROPPING = 4;
    private static final int STATE_INTERACTING = 3;
    private static final int STATE_CLOSING = 5;
    private static final int STATE_CHOOSING = 2;
    private static final int STATE_NORMAL = 0;
}
