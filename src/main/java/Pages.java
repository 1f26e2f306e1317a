/*
 * Loads the menu assets from a packed resource stream, builds the nine menu screens from them, and
 * responds to their events and custom paint requests. load reads every resource entry in stream
 * order and turns text pixel arrays into outlined multi-frame labels through encode and blend. It
 * then indexes everything in objectTable and calls buildScreens, which needs resources, morphs and
 * images already filled. onEvent, onVisit and paintItem handle screen events, per-visit updates
 * and the custom-drawn items: two sound meters, the volume bar, blinking slider arrows, a loading
 * strip and the version number. Both meters share one off-screen buffer, so each paint redraws it
 * completely before copying it out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Pages extends MenuScreen {
    /**
     * Indexed by role: 0 language menu, 1 sound prompt, 2 main menu, 3 settings, 4 to 6
     * confirmation dialogs for main-menu items 1, 5 and 7, 7 loading panel, 8 splash panel. Slots
     * 0 and 1 are dropped after their choice, and the whole array is cleared when the loading
     * panel finishes.
     */
    public static Vector[] screens;
    /**
     * Backdrop group built only while GameScreen.assetsLoaded is false, then reused by the main
     * menu.
     */
    public static Vector background;
    /**
     * Seven images read after the 46 table entries: 0 backs the loading panel, 1 onward are pieces
     * of its progress strip, 6 is the splash picture.
     */
    public static Image[] images;
    /**
     * Slots 0 to 45 in stream order: Images, short[] 4444 pixel arrays for text at the even slots
     * 8 to 20 and 28 to 42, or null where an entry was skipped.
     */
    public static Object[] resources;
    /**
     * Only slots 43 and 44 are filled, with encoded image bytes decoded when main-menu items 4 and
     * 6 open their pages.
     */
    public static byte[][] rawData;
    /**
     * Fifteen frame arrays from blend: 0 to 6 the language names, 7 to 14 the main-menu labels in
     * the chosen language.
     */
    public static Object[] morphs;
    /**
     * Flat list of the loaded resources and morphs, so toIndex and fromIndex can swap an object
     * for its position; rebuilt by every load.
     */
    public static Vector objectTable;
    // Column counts of the packed text images: language names first, then eight entries per language
    public static final int[][] TEXT_WIDTHS = {
        {70, 79, 76, 82, 74, 77, 30},
        {62, 72, 48, 53, 30, 44, 25, 25, 68, 93, 49, 65, 41, 44, 25, 30, 74, 82, 49, 63, 30, 44, 25, 62, 69, 100, 49, 53, 30, 59, 25, 48, 62, 89, 53, 51, 35, 44, 25, 27, 86, 79, 58, 44, 58, 51, 90, 46, 23, 35, 23, 23, 22, 23, 23, 23}
    };
    /**
     * Set by pause and kept; while true the main menu shows item 0 and item 1 asks for
     * confirmation.
     */
    public static boolean paused = false;
    /**
     * Picks one of the seven variants of each text entry; it only affects the text once load runs
     * again after unloadAll.
     */
    public static int language;
    /**
     * Entry time of the splash panel; onVisit leaves the splash 1.5 seconds after it.
     */
    private static long splashStart;
    /**
     * Values stored per wave in spectrumState: step, x position and amplitude.
     */
    public static int waveFields = 3;
    public static int[] spectrumState;
    /**
     * 131 by 20 buffer that both meters draw into before paintItem copies it to the screen.
     */
    public static Image spectrumImage;
    /**
     * Static grid copied into the buffer at the start of every meter frame.
     */
    public static Image gridImage;
    public static Graphics spectrumGraphics;
    /**
     * Advanced by onVisit only while the sound prompt or settings screen is visited; drives the
     * scrolling bands and blinking dots and arrows.
     */
    public static int frame;
    public static int[] levelState;
    /**
     * Aliases of spectrumGraphics and spectrumImage set by createLevelImages.
     */
    public static Graphics levelGraphics;
    public static Image levelImage;
    /**
     * 11 by 20 strip shading from red at the top to green at the bottom, clipped to each bar's
     * height.
     */
    public static Image gradientImage;

    /**
     * Each block runs only when its field is null, so after unloadAll everything is read again and
     * otherwise only objectTable is rebuilt. Reader exceptions pass to the caller.
     */
    public static final void load() throws Exception {
        if (resources == null) {
            ResourceReader.select("/1");
            Util.init();
            ResourceReader.loadBlocks();
            resources = new Object[46];
            rawData = new byte[46][];
            // Entries must be consumed in stream order, so each slot reads or skips exactly its
            // own entries to keep later slots aligned.
            for (int index = -1; ++index < 46; ) {
                int imageId = -1;
                // Slots 0, 1, 3 and 4 come from createImage with ids 0 to 3 rather than from the
                // second switch.
                switch (index) {
                    case 0:
                        imageId = 0;
                        break;

                    case 1:
                        imageId = 1;
                        break;

                    case 3:
                        imageId = 2;
                        break;

                    case 4:
                        imageId = 3;
                        break;
                }

                if (imageId >= 0) {
                    resources[index] = ResourceReader.createImage(imageId);
                    continue;
                }
                switch (index) {
                    case 8:
                    case 10:
                    case 12:
                    case 14:
                    case 16:
                    case 18:
                    case 20:
                        // Language-name arrays only serve the language menu, so once assets are
                        // loaded they are skipped while the stream still advances past them.
                        if (GameScreen.assetsLoaded) {
                            ResourceReader.skipEntries(1);
                        } else {
                            resources[index] = ResourceReader.readShorts();
                        }
                        break;

                    case 28:
                    case 30:
                    case 32:
                    case 34:
                    case 36:
                    case 38:
                    case 40:
                    case 42:
                        // only the entry of the selected language is kept
                        ResourceReader.skipEntries(language);
                        resources[index] = ResourceReader.readShorts();
                        // With language 2 the reader skips 2 entries, reads the third and skips 4,
                        // passing all seven variants.
                        ResourceReader.skipEntries(6 - language);
                        break;

                    case 43:
                    case 44:
                        // Kept as bytes; onEvent decodes them with Image.createImage each time the
                        // matching page opens.
                        rawData[index] = ResourceReader.readBlock();
                        break;

                    default:
                        // Odd slots 7 to 19 hold the language-menu icons and are skipped like
                        // their text once assets are loaded; every other slot reads one image.
                        if (index >= 7 && index < 20 && GameScreen.assetsLoaded) {
                            ResourceReader.skipEntries(1);
                        } else {
                            resources[index] = ResourceReader.readImage();
                        }
                        break;
                }
            }

            // The seven loading and splash images follow the table and are read only while assets
            // are not loaded.
            if (!GameScreen.assetsLoaded) {
                images = new Image[7];
                int imageIndex = -1;
                while (++imageIndex < 7) {
                    images[imageIndex] = ResourceReader.readImage();
                }
            }

            ResourceReader.closeStream();
        }
        // Each label gets one blend step, giving three frames: the plain text, the outlined text
        // resampled, and the outlined array itself.
        if (morphs == null) {
            morphs = new Object[15];
            for (int index = -1; ++index < 15; ) {
                if (index < 7) {
                    if (!GameScreen.assetsLoaded) {
                        // Slots 8, 10 to 20 pair with widths TEXT_WIDTHS[0][0] to [6]; when assets
                        // were loaded morphs 0 to 6 stay null.
                        short[] pixels = (short[]) resources[8 + 2 * index];
                        morphs[index] = blend(pixels, TEXT_WIDTHS[0][index], encode(pixels, TEXT_WIDTHS[0][index]), 1);
                    }
                    continue;
                }
                int entry;
                if ((entry = index - 7) < 8) {
                    // Entry e of language L uses width TEXT_WIDTHS[1][e + 8L]; for language 1,
                    // entry 3 reads index 11, width 65.
                    short[] pixels = (short[]) resources[28 + 2 * entry];
                    morphs[index] = blend(pixels, TEXT_WIDTHS[1][entry + language * 8], encode(pixels, TEXT_WIDTHS[1][entry + language * 8]), 1);
                }
            }

        }
        // Runs after resources and morphs exist, since collectObjects walks both arrays.
        resetObjectTable();
        // buildScreens reads resources, morphs and images, so it must follow their loading.
        if (screens == null) {
            screens = new Vector[9];
            buildScreens();
        }
    }

    /**
     * The language menu, sound prompt, loading and splash panels and the meter buffers are built
     * only while assets are not loaded; the main menu, settings and dialogs are built on every
     * call. Dialogs come last because buildDialog copies labels out of screens[2].
     */
    public static final void buildScreens() {
        Vector vector = newGroup();
        addPicture(vector, resources[2], 171, 0, 10);
        Vector header = newHighlight(vector, 3);
        if (!GameScreen.assetsLoaded) {
            screens[0] = newMenu(26, 26);
            background = newGroup();
            addPicture(background, resources[0], 0, 0, 0);
            addItem(screens[0], background);
            addItem(screens[0], header);
            int resourceIndex = 5;
            // resourceIndex is bumped before use, so icons come from slots 7, 9 to 19 and labels
            // from morphs 0 to 6.
            for (int item = -1; ++item < 7; ) {
                addIconItem(screens[0], item, (Image) resources[resourceIndex += 2], item);
            }

            setFocus(screens[0], language);
            // createBar must precede createLevelImages, which aliases the buffer createBar makes.
            createBar();
            createLevelImages();
            screens[1] = newMenu(60, 70);
            addItem(screens[1], background);
            addItem(screens[1], header);
            // Option 0 shows icon 21 with custom type 0, the level meter drawn active; option 1
            // shows icon 22 with type 3, the spectrum drawn idle.
            int iconIndex = 21;
            for (int item = -1; ++item < 2; ) {
                Vector icon;
                addPicture(icon = newGroup(), resources[iconIndex++], 6, 0, 2);
                Vector display;
                addCustom(display = newGroup(), item * 3, 171, 0, 131, 20, 10);
                addItem(screens[1], newButton(item, icon, new Vector[]{
                             display
                         }));
            }

            screens[7] = newPanel();
            Vector intro;
            addPicture(intro = newGroup(), images[0], 0, 0, 0);
            // Custom type 7 draws the progress strip over the loading picture.
            addCustom(intro, 7, 42, 29, 92, 16, 0);
            addItem(screens[7], intro);
            screens[8] = newPanel();
            Vector splash;
            // White 176 by 208 fill; the picture is placed at 88,104, half that size.
            addRect(splash = newGroup(), 0, 0, 176, 208, 0xffffff);
            addPicture(splash, images[6], 88, 104, 3);
            addItem(screens[8], splash);
        }
        screens[2] = newMenu(22, 22);
        addItem(screens[2], background);
        addItem(screens[2], header);
        // Icons come from slots 27, 29 to 41 and labels from morphs 7 to 14.
        int resourceIndex = 25;
        for (int item = -1; ++item < 8; ) {
            addIconItem(screens[2], item, (Image) resources[resourceIndex += 2], item + 7);
            // Item 5 leads to the dialog that requests the platform link, so it is hidden when App
            // reports no valid link.
            if (item == 5 && !App.platformUrlValid) {
                setVisible(screens[2], item, false);
            }
        }

        // Toggle 0 gets custom types 0 and 1, the level meter active and idle; toggle 1 gets types
        // 2 and 3, the spectrum active and idle.
        int display = 0;
        screens[3] = newMenu(38, 50);
        Vector settingsBackground;
        addPicture(settingsBackground = newGroup(), resources[0], 0, 0, 0);
        addPicture(settingsBackground, resources[1], 61, 170, 0);
        addItem(screens[3], settingsBackground);
        addItem(screens[3], header);
        // Slots 21 to 24 supply the toggle icons, then 25 and 26 the slider pictures.
        int iconIndex = 21;
        for (int item = -1; ++item < 2; ) {
            Vector offIcon;
            addPicture(offIcon = newGroup(), resources[iconIndex++], 6, 0, 2);
            Vector onIcon;
            addPicture(onIcon = newGroup(), resources[iconIndex++], 6, 0, 2);
            Vector offDisplay;
            addCustom(offDisplay = newGroup(), display++, 171, 0, 131, 20, 10);
            Vector onDisplay;
            addCustom(onDisplay = newGroup(), display++, 171, 0, 131, 20, 10);
            addItem(screens[3], newToggle(item, offIcon, onIcon, offDisplay, onDisplay));
        }

        Vector sliderLabel;
        addPicture(sliderLabel = newGroup(), resources[iconIndex++], 6, 0, 2);
        // Type 4 is the volume bar, type 6 the blinking arrows.
        addCustom(sliderLabel, 4, 38, 0, 0, 3, 2);
        Vector sliderArrows;
        addPicture(sliderArrows = newGroup(), resources[iconIndex], 38, 0, 2);
        addCustom(sliderArrows, 6, 38, 0, 17, 1, 2);
        // Item 2; paintItem and the meters read its value and count through findInfo fields 4 and
        // 5.
        addItem(screens[3], newSlider(2, 10, sliderLabel, sliderArrows, 99));
        Vector custom;
        // Custom type 5 paints the InfoScreen icon, which animates while focusId is 3.
        addCustom(custom = newGroup(), 5, 0, 0, 0, 0, 0);
        Vector customItem;
        addItem(screens[3], customItem = newButton(3, custom, new Vector[]{
                           custom
                       }));
        setFlags(customItem, 4, false);
        // Each dialog reuses the label of main-menu item 1, 5 or 7.
        screens[4] = buildDialog(1, 80, 70);
        screens[5] = buildDialog(5, 97, 70);
        screens[6] = buildDialog(7, 110, 70);
        // The settings item needs some sound output, the effects toggle needs sampled sound.
        setVisible(screens[2], 3, SoundManager.sampledEnabled || SoundManager.midiEnabled);
        setVisible(screens[3], 1, SoundManager.sampledEnabled);
        // Item 0 stays hidden until pause shows it; focus starts on item 1.
        setVisible(screens[2], 0, false);
        setFocus(screens[2], 1);
        // Default volume step 5, which applySettings turns into SoundManager.volume 50.
        setValue(screens[3], 2, 5);
    }

    /**
     * Adds a button with its icon at x 10 and one label picture per morph frame, each later frame
     * further left: with three frames x is 166, 160 and 153. The morph must not be null.
     */
    public static final void addIconItem(Vector screen, int item, Image image, int morph) {
        Vector icon;
        addPicture(icon = newGroup(), image, 10, 0, 2);
        Object[] frames;
        Vector[] labels = new Vector[(frames = (Object[]) morphs[morph]).length];
        for (int index = frames.length; --index >= 0; ) {
            Vector label;
            addPicture(label = newGroup(), frames[index], 166 - (index * 20) / frames.length, 0, 10);
            labels[index] = label;
        }

        addItem(screen, newButton(item, icon, labels));
    }

    /**
     * Draws custom item type at x,y. Types 0 to 3 also advance the meter state, since drawLevels
     * and drawBar update it as they draw, so every paint moves the animation.
     */
    public static final void paintItem(Graphics g, int type, int x, int y, int width, int height) {
        boolean active = false;
        switch (type) {
            default:
                break;

            case 0:
                active = true;
                drawLevels(levelState, active);
                // Right-aligned: the 131-pixel buffer ends at x + width.
                g.drawImage(levelImage, (x + width) - 131, y, 0);
                break;

            case 1:
                drawLevels(levelState, active);
                g.drawImage(levelImage, (x + width) - 131, y, 0);
                break;

            case 2:
                active = true;
                drawBar(spectrumState, active);
                g.drawImage(spectrumImage, x, y, 0);
                break;

            case 3:
                drawBar(spectrumState, active);
                g.drawImage(spectrumImage, x, y, 0);
                break;

            case 4: {
                int[] slider = findInfo(screens[3], 2);
                // Scales value over count to 116 pixels; value 5 of a count of 10 gives 58.
                int length = slider[4] * 116 / slider[5];
                g.setColor(0x99ff);
                g.drawLine(x, y, x + length, y);
                g.drawLine(x, y + 2, x + length, y + 2);
                g.setColor(0x66ff99);
                g.drawLine(x, y + 1, x + length, y + 1);
                break;
            }

            case 5:
                // Math.abs(frame % 18 - 9) runs 9 down to 0 and back up to 8 while focusId is 3;
                // otherwise phase 0.
                InfoScreen.paintIcon(g, focusId == 3 ? Math.abs(frame % 18 - 9) : 0);
                break;

            case 6:
                // Shown only while focusId is 2, in the 8 frames of each 16 where bit 3 of frame
                // is set; the left arrow needs a value above 0, the right arrow a value below
                // count - 1.
                if (focusId == 2 && (frame & 8) != 0) {
                    g.setColor(0xffff00);
                    int[] slider = findInfo(screens[3], 2);
                    if (slider[4] > 0) {
                        g.drawImage((Image) resources[3], x - 8, y - 4, 0);
                    }
                    if (slider[4] < slider[5] - 1) {
                        g.drawImage((Image) resources[4], x + 17, y - 4, 0);
                    }
                }
                break;

            case 7: {
                int offset = 0;
                // Draws images 1 up to below 6 * loadProgress / 125, one pixel apart; loadProgress
                // 100 gives limit 4, so images 1 to 3.
                for (int index = 0; ++index < (6 * GameScreen.loadProgress) / 125; ) {
                    g.drawImage(images[index], x + offset, y, 0);
                    offset += images[index].getWidth() + 1;
                }

                break;
            }

            case 8: {
                // version number drawn right to left from a digit strip
                int index = "1.0.16".length();
                while (--index >= 0) {
                    x -= 6;
                    g.setClip(x, y, 5, 7);
                    char ch = "1.0.16".charAt(index);
                    // Each glyph is a 5 by 7 cell of the strip in resources[45]: digit d shifts
                    // the strip left by 5d, the dot by 50, so '6' shifts it 30 pixels.
                    g.drawImage((Image) resources[45], x - (ch != '.' ? (ch - 48) * 5 : 50), y, 0);
                }

                // Restores the full 176 by 208 clip.
                g.setClip(0, 0, 176, 208);
                break;
            }
        }
    }

    /**
     * Dispatches on event code and on which stored screen is the source. Screens are compared by
     * identity, so a page built on the fly, like those of main-menu items 4 and 6, matches none of
     * them and only event codes 2 and 3 affect it.
     */
    public static final void onEvent(int event, Vector screen, int index) {
        if (event == 5) {
            if (screen == screens[8]) {
                // Starts the 1.5-second timer that onVisit checks.
                splashStart = System.currentTimeMillis();
                return;
            }
            if (screen == screens[7]) {
                // Finishing the loading panel switches to screen 2 and drops every resource and
                // screen, so the next load rebuilds them with the chosen language.
                GameScreen.instance.changeScreen(2);
                unloadAll();
                screens = null;
                System.gc();
                Thread.yield();
                return;
            }
        } else {
            if (event == 4) {
                // Toggles take effect at once; the volume only through applySettings.
                SoundManager.musicEnabled = isChecked(screens[3], 0);
                SoundManager.soundEffectsEnabled = isChecked(screens[3], 1);
                return;
            }
            if (event == 0) {
                if (screen == screens[5]) {
                    if (index == 1) {
                        // Confirming here sets the link request before quitting.
                        App.platformUrlRequested = true;
                        App.quit();
                        return;
                    }
                    show(screens[2]);
                    return;
                }
                if (screen == screens[4]) {
                    // index is the value buildDialog gave the two labels: 1 confirms, anything
                    // else returns to the main menu.
                    if (index == 1) {
                        newGame();
                        return;
                    }
                    show(screens[2]);
                    return;
                }
                if (screen == screens[6]) {
                    if (index == 1) {
                        App.quit();
                        return;
                    }
                    show(screens[2]);
                    return;
                }
                if (screen == screens[3]) {
                    if (index == 3) {
                        applySettings();
                        show(screens[2]);
                        return;
                    }
                } else {
                    if (screen == screens[0]) {
                        // Items 0 to 6 were created in language order, so the item index is the
                        // language.
                        language = index;
                        // Without any sound output the sound prompt is skipped; screens 0 and 1
                        // are dropped once left.
                        if (SoundManager.sampledEnabled || SoundManager.midiEnabled) {
                            show(screens[1], 1);
                            return;
                        } else {
                            show(screens[7]);
                            screens[0] = screens[1] = null;
                            return;
                        }
                    }
                    if (screen == screens[1]) {
                        // Option 1 of the sound prompt records that sound was declined.
                        SoundManager.soundDeclined = index == 1;
                        show(screens[7]);
                        screens[0] = screens[1] = null;
                        return;
                    }
                    if (screen == screens[2]) {
                        switch (index) {
                            case 0:
                                GameScreen.instance.changeScreen(4);
                                break;

                            case 1:
                                // While a game is paused, starting a new one asks for confirmation
                                // in screens[4] first.
                                if (paused) {
                                    show(screens[4], 0);
                                } else {
                                    newGame();
                                }
                                break;

                            case 2:
                                InfoScreen.start(true);
                                break;

                            case 3:
                                // Loads the current sound settings into the settings screen;
                                // volume 50 becomes slider value 5.
                                setChecked(screens[3], 0, SoundManager.musicEnabled);
                                setChecked(screens[3], 1, SoundManager.soundEffectsEnabled);
                                setValue(screens[3], 2, SoundManager.volume / 10);
                                setFocus(screens[3], 0);
                                show(screens[3], 1);
                                SoundManager.stop();
                                break;

                            // The page is built afresh on each visit and decodes its image from
                            // rawData each time.
                            case 4: {
                                Vector content;
                                Vector page = newPanel();
                                addPicture(content = newGroup(), resources[0], 0, 0, 0);
                                addPicture(content, Image.createImage(rawData[43], 0, rawData[43].length), 88, 104, 3);
                                addItem(page, content);
                                show(page, 1);
                                break;
                            }

                            case 5:
                                show(screens[5], 0);
                                break;

                            case 6: {
                                Vector content;
                                Vector page = newPanel();
                                addPicture(content = newGroup(), resources[0], 0, 0, 0);
                                addPicture(content, Image.createImage(rawData[44], 0, rawData[44].length), 88, 104, 3);
                                // Type 8 draws leftwards from its x: (176 + 6 * 6) / 2 = 106 makes
                                // the 36-pixel string run from 70 to 106, centred on 88.
                                addCustom(content, 8, (176 + "1.0.16".length() * 6) / 2, 181, 0, 7, 0);
                                addItem(page, content);
                                show(page, 1);
                                break;
                            }

                            case 7:
                                show(screens[6], 0);
                                break;
                        }
                        return;
                    }
                }
            } else {
                if (event == 2) {
                    // From the splash this goes to the language menu, from any other screen to the
                    // main menu.
                    show(screens[screen == screens[8] ? 0 : 2], 1);
                    return;
                }
                if (event == 3) {
                    // Ignored until assets are loaded; then it opens the quit dialog from the main
                    // menu and otherwise returns to it, saving settings first when leaving the
                    // settings screen.
                    if (GameScreen.assetsLoaded) {
                        if (screen == screens[2]) {
                            show(screens[6], 0);
                        } else {
                            if (screen == screens[3]) {
                                applySettings();
                            }
                            show(screens[2]);
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * The slider step is multiplied by 10, so step 7 becomes volume 70.
     */
    private static void applySettings() {
        SoundManager.musicEnabled = isChecked(screens[3], 0);
        SoundManager.soundEffectsEnabled = isChecked(screens[3], 1);
        SoundManager.volume = getValue(screens[3], 2) * 10;
    }

    /**
     * Load failures are ignored. pause is reapplied because a rebuilt main menu starts with item 0
     * hidden.
     */
    public static final void start() {
        try {
            load();
        } catch (Exception exception) {
        }
        if (paused) {
            pause();
        }
        show(screens[2], 1);
    }

    /**
     * Item 0 of the main menu switches to screen 4; it is shown and focused here.
     */
    public static final void pause() {
        paused = true;
        setVisible(screens[2], 0, true);
        setFocus(screens[2], 0);
    }

    /**
     * Pauses first so the main menu offers item 0 on return, then resets InfoScreen and the game
     * defaults and switches to screen 4.
     */
    private static void newGame() {
        pause();
        InfoScreen.reset();
        GameScreen.instance.initDefaults();
        GameScreen.instance.changeScreen(4);
    }

    /**
     * Ignored once screens is cleared. On the sound prompt or settings screen it syncs both
     * toggles with SoundManager and advances frame; on the splash it sends key 8 once 1500 ms have
     * passed since event 5; elsewhere, once assets are loaded, it calls SoundManager.play(0).
     */
    public static final void onVisit(Vector screen) {
        if (screens == null) {
            return;
        }
        if (screen == screens[1] || screen == screens[3]) {
            setChecked(screens[3], 0, SoundManager.musicEnabled);
            setChecked(screens[3], 1, SoundManager.soundEffectsEnabled);
            frame++;
        } else if (screen == screens[8]) {
            if (System.currentTimeMillis() - splashStart > 1500L) {
                handleKey(8);
            }
        } else if (GameScreen.assetsLoaded) {
            SoundManager.play(0);
        }
    }

    /**
     * Builds a confirmation menu: a black box between two copies of resources[2], the text of
     * main-menu item item, and two labels carrying 1 and 0. With top 80 and height 70 the box
     * spans y 80 to 150, the lower strip sits at 127 and both labels at 119.
     */
    public static final Vector buildDialog(int item, int top, int height) {
        Vector dialog = newMenu(false);
        Vector frameItem;
        addPicture(frameItem = newGroup(0, 0), resources[2], 4, (top + height) - 23, 0);
        addRect(frameItem, 4, top, 168, height, 0);
        addPicture(frameItem, resources[2], 4, top - 3, 0);
        addItem(dialog, frameItem);
        // Takes the label array at element 2 of the main-menu item and uses its last, fully
        // outlined frame.
        Vector[] labels = (Vector[]) findElement(screens[2], item).elementAt(2);
        addItem(dialog, newPlaced(labels[labels.length - 1], 0, top + 10));
        Vector yes;
        addPicture(yes = newGroup(), resources[5], 78, (top + height) - 31, 8);
        addItem(dialog, newLabel(yes, 1));
        Vector no;
        addPicture(no = newGroup(), resources[6], 98, (top + height) - 31, 0);
        addItem(dialog, newLabel(no, 0));
        return dialog;
    }

    // Repacks a text image with extra space between its glyphs and adds an outline around them
    public static final short[] encode(short[] pixels, int width) {
        int height = pixels.length / width;
        int first = -1;
        // The first pixel with non-zero alpha gives the ink value, and the image must contain one;
        // only pixels equal to it count as glyph.
        while ((pixels[++first] & 0xf000) == 0)
            ;
        short ink = pixels[first];
        int gaps = 0;
        boolean inGap = false;
        // Counts runs of empty columns right to left; each run adds one gap whatever its length.
        for (int x = width; --x >= 0; ) {
            int pos = width * height + x;
            // pos climbs the column from the bottom row and ends below 0 only when no ink was
            // found.
            while ((pos -= width) >= 0 && pixels[pos] != ink) {
                ;
            }
            if (pos < 0) {
                if (!inGap) {
                    gaps++;
                }
                inGap = true;
            } else {
                inGap = false;
            }
        }

        int outWidth = width + 2 * gaps + 4;
        int outHeight = height + 4;
        short[] glyphs = new short[outWidth * outHeight + 2];
        int start = 0;
        int shift = 0;
        // inGap still holds column 0's state from the counting pass, so leading empty columns
        // trigger no copy.
        int x = -1;
        while (++x < width) {
            int pos = width * height + x;
            // The last column is always treated as empty so the final glyph is flushed.
            while ((pos -= width) >= 0 && (pixels[pos] != ink || x == width - 1)) {
                ;
            }
            if (pos < 0) {
                if (!inGap) {
                    // On the first empty column after ink, copies columns start to x into the
                    // output, 2 rows down and 2 + 2 * shift columns right, with ink set to -1.
                    for (int column = start - 1; ++column <= x; ) {
                        int target = column + shift * 2 + outWidth * 2 + 2;
                        int row = -1;
                        while (++row < height) {
                            if (pixels[column + row * width] == ink) {
                                glyphs[target] = -1;
                            }
                            target += outWidth;
                        }

                    }

                    shift++;
                    start = x;
                }
                inGap = true;
            } else {
                inGap = false;
            }
        }

        // Marks each ink pixel and its four diagonal neighbours; the two-pixel margin leaves room
        // for those offsets.
        short[] outline = new short[glyphs.length];
        int n = glyphs.length;
        do {
            if (--n < 0) {
                break;
            }
            if (glyphs[n] != 0) {
                outline[n]++;
                outline[(n - 1) - outWidth]++;
                outline[(n + 1) - outWidth]++;
                outline[(n - 1) + outWidth]++;
                outline[(n + 1) + outWidth]++;
            }
        } while (true);
        n = glyphs.length;
        do {
            if (--n < 0) {
                break;
            }
            // Every marked cell gets one fixed outline colour.
            if (outline[n] != 0) {
                outline[n] = -4081;
            }
        } while (true);
        // shadow below each outline run
        int column = -1;
        while (++column < outWidth) {
            boolean above = false;
            int row = -1;
            while (++row < outHeight) {
                // Going down each column, the first empty cell after a marked run gets a second
                // fixed colour.
                if (outline[row * outWidth + column] == 0) {
                    if (above) {
                        outline[row * outWidth + column] = -3960;
                        above = false;
                    }
                } else {
                    above = true;
                }
            }
        }
        n = glyphs.length;
        do {
            if (--n < 0) {
                break;
            }
            // Ink is copied back last so it sits on top of outline and shadow.
            if (glyphs[n] != 0) {
                outline[n] = glyphs[n];
            }
        } while (true);
        // Stored size; the shorter blend overload reads the width from here.
        outline[outline.length - 2] = (short) outWidth;
        outline[outline.length - 1] = (short) outHeight;
        return outline;
    }

    /**
     * Takes toWidth from the width that encode stores in to's second-to-last entry.
     */
    public static final Object[] blend(short[] from, int fromWidth, short[] to, int steps) {
        return blend(from, fromWidth, to, to[to.length - 2], steps);
    }

    // Builds the intermediate images between two 4444 images, scaling and fading their colours
    public static final Object[] blend(short[] from, int fromWidth, short[] to, int toWidth, int steps) {
        Object[] frames = new Object[steps + 2];
        int fromHeight = from.length / fromWidth;
        int toHeight = to.length / toWidth;
        frames[steps + 1] = to;
        int step = steps;
        do {
            // Widths 70 and 78 over 2 steps give 70, 74 and 78.
            int width = fromWidth + ((toWidth - fromWidth) * step) / steps;
            int height = fromHeight + ((toHeight - fromHeight) * step) / steps;
            short[] image = new short[width * height + 2];
            for (int row = -1; ++row < height; ) {
                for (int column = -1; ++column < width; ) {
                    int source = from[((row * fromHeight) / height) * fromWidth + (column * fromWidth) / width];
                    // Masking drops the sign added by widening the short, so each nibble extracts
                    // as 0 to 15.
                    source &= 0xffff;
                    int target = to[((row * toHeight) / height) * toWidth + (column * toWidth) / width];
                    target &= 0xffff;
                    // weight runs 0 to 16; with steps 2 and step 1 it is 8, so a channel going
                    // from 2 to 10 becomes 2 + (8 * 8 >> 4) = 6.
                    int weight = (step << 4) / steps;
                    int alpha = (source >>> 12) + ((((target >>> 12) - (source >>> 12)) * weight) >> 4);
                    int red = ((source >>> 8) & 0xf) + (((((target >>> 8) & 0xf) - ((source >>> 8) & 0xf)) * weight) >> 4);
                    int green = ((source >>> 4) & 0xf) + (((((target >>> 4) & 0xf) - ((source >>> 4) & 0xf)) * weight) >> 4);
                    int blue = (0xf & source) + ((((0xf & target) - (0xf & source)) * weight) >> 4);
                    image[row * width + column] = (short) ((alpha << 12) | (red << 8) | (green << 4) | blue);
                }

            }

            // Each frame carries its size in its last two entries.
            image[image.length - 2] = (short) width;
            image[image.length - 1] = (short) height;
            frames[step] = image;
        } while (--step >= 0);
        return frames;
    }

    /**
     * Replaces an object found in objectTable by an Integer of its first position; other objects
     * and null come back unchanged.
     */
    public static final Object toIndex(Object obj) {
        if (obj == null) {
            return null;
        }
        int index;
        if ((index = objectTable.indexOf(obj)) < 0) {
            return obj;
        } else {
            return new Integer(index);
        }
    }

    /**
     * Inverse of toIndex: every Integer is read as a position, so positions only hold against a
     * table built from the same resources and morphs.
     */
    public static final Object fromIndex(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Integer) {
            return objectTable.elementAt(((Integer) obj).intValue());
        } else {
            return obj;
        }
    }

    /**
     * Null slots also take a position, so equal load patterns give equal positions.
     */
    public static final void resetObjectTable() {
        objectTable = new Vector();
        collectObjects(resources);
        collectObjects(morphs);
    }

    /**
     * Walks from the last element to the first and descends into nested Object[] such as morph
     * frame arrays, so their frames get positions too.
     */
    private static void collectObjects(Object[] objects) {
        for (int index = objects.length; --index >= 0; ) {
            objectTable.addElement(objects[index]);
            if (objects[index] instanceof Object[]) {
                objectTable.addElement(objects[index]);
                collectObjects((Object[]) objects[index]);
            }
        }

    }

    /**
     * Clearing these fields makes the next load read everything again; images are dropped only
     * once assets are loaded.
     */
    public static final void unloadAll() {
        if (GameScreen.assetsLoaded) {
            images = null;
        }
        resources = null;
        rawData = null;
        morphs = null;
        objectTable = null;
        ResourceReader.gc();
    }

    /**
     * Grid lines start at -1 and repeat every 4 pixels, so the visible ones are rows 3 to 19 and
     * columns 3 to 127. The state gets 61 ints with waveFields at 3.
     */
    public static final void createBar() {
        Graphics g;
        gridImage = Image.createImage(131, 20);
        (g = gridImage.getGraphics()).setColor(0x2200);
        g.fillRect(0, 0, 131, 20);
        g.setColor(0x4400);
        for (int y = -5; (y += 4) < 20; ) {
            g.drawLine(0, y, 131, y);
        }

        for (int x = -5; (x += 4) < 131; ) {
            g.drawLine(x, 0, x, 20);
        }

        spectrumState = new int[waveFields * 20 + 1];
        spectrumImage = Image.createImage(131, 20);
        spectrumGraphics = spectrumImage.getGraphics();
    }

    // state[0] holds the current level, followed by step, position and amplitude of each of the 20 waves
    public static final void drawBar(int[] state, boolean active) {
        Graphics g;
        (g = spectrumGraphics).drawImage(gridImage, 0, 0, 0);
        g.setColor(13056);
        // A five-line band rises one row every two frames from row 20, repeating every 60 frames.
        int y = 20 - ((frame >> 1) % 30);
        g.drawLine(0, y, 131, y);
        g.setColor(17408);
        g.drawLine(0, ++y, 131, y);
        g.setColor(26112);
        g.drawLine(0, ++y, 131, y);
        g.setColor(17408);
        g.drawLine(0, ++y, 131, y);
        g.setColor(13056);
        g.drawLine(0, ++y, 131, y);
        int pos = 1;
        int level = state[0];
        int waves = 20;
        while (--waves >= 0) {
            int step = state[pos++];
            int x = state[pos++];
            int amplitude;
            // A wave with amplitude below 2 restarts with step 15 to 34, x 0 to 64 and amplitude
            // below the level, or 0 at level 0.
            if ((amplitude = state[pos]) < 2) {
                pos -= 2;
                state[pos++] = Util.nextInt(20) + 15;
                state[pos++] = Util.nextInt(65);
                amplitude = state[pos] = level > 0 ? Util.nextInt(level) : 0;
            }
            // Amplitude 25 draws as 25, 15 and 5, is stored as 1, and restarts on the next frame.
            state[pos++] = Math.max(amplitude - 10, 1);
            // sample advances by step + 1; each positive height draws a line at x, moving x right,
            // and a mirrored one at 131 - x, shaded green to red as height nears 10.
            for (int sample = -1; ++sample < 128; sample += step) {
                int height = Util.data[sample] * amplitude * 17 / 16129;
                int shade;
                if ((shade = Math.abs(height) * 255 / 10) > 255) {
                    shade = 255;
                }
                if (height > 0) {
                    g.setColor(shade, 255 - shade, 0);
                    g.drawLine(x, 10 - height, x++, 10 + height);
                    g.drawLine(131 - x, 10 - height, 131 - x, 10 + height);
                }
            }

        }
        g.setColor(0x9900);
        g.drawLine(0, 10, 131, 10);
        int next;
        // Rises 20 per frame while active and falls 20 while idle, never below 1 nor above the
        // volume limit: value 5 of count 10 gives 5 * 127 / 9 = 70.
        if ((next = level + (active ? 20 : -20)) <= 0) {
            next = 1;
        }
        int[] slider = findInfo(screens[3], 2);
        int limit = slider[4] * 127 / (slider[5] - 1);
        if (next > limit) {
            next = limit;
        }
        state[0] = next;
        // While idle, a red dot is lit in the four frames of every eight where bit 2 of frame is
        // clear.
        if (!active && (frame >> 2 & 1) == 0) {
            g.setColor(0xff0000);
            g.fillRect(127, 2, 2, 2);
        }
    }

    /**
     * Shares the spectrum buffer, so createBar must run first; also builds the gradient and the
     * 33-int state.
     */
    public static final void createLevelImages() {
        levelGraphics = spectrumGraphics;
        levelImage = spectrumImage;
        gradientImage = Image.createImage(11, 20);
        Graphics g = gradientImage.getGraphics();
        for (int row = 20; --row >= 0; ) {
            g.setColor(row * 255 / 20, 255 - (row * 255 / 20), 0);
            g.drawLine(0, 20 - row, 11, 20 - row);
        }

        levelState = new int[33];
    }

    // bars holds 11 levels, then 11 peak heights, then 11 peak hold counters
    public static final void drawLevels(int[] bars, boolean active) {
        Graphics g;
        (g = levelGraphics).drawImage(gridImage, 0, 0, 0);
        g.setColor(13056);
        // A three-line band rises every two frames from row 18, repeating every 44 frames.
        int y = 18 - ((frame >> 1) % 22);
        g.drawLine(0, y, 131, y);
        g.setColor(17408);
        g.drawLine(0, ++y, 131, y);
        g.setColor(21760);
        g.drawLine(0, ++y, 131, y);
        int[] slider = findInfo(screens[3], 2);
        // Highest random target is value * 20 / count; 0 when idle, which makes every target -5.
        int maxLevel = active ? slider[4] * 20 / slider[5] : 0;
        int bar = -1;
        do {
            if (++bar >= 11) {
                break;
            }
            int level = maxLevel > 0 ? Util.nextInt(maxLevel + 1) : -5;
            // A bar jumps to a higher target on only 2 of 5 draws and otherwise sinks by 1 with no
            // floor; idle bars keep sinking until a draw lifts them back to -5.
            if (bars[bar] < level && Util.nextInt(5) > 2) {
                bars[bar] = level;
                // A jump raises the peak if needed and restarts its hold at 5.
                if (bars[bar + 11] < level) {
                    bars[bar + 11] = level;
                }
                bars[bar + 22] = 5;
            } else {
                level = --bars[bar];
            }
            int x = bar * 12;
            // Reveals the bottom level rows of the gradient; a level of 0 or less shows nothing.
            g.setClip(x, 20 - level, 11, 20);
            g.drawImage(gradientImage, x, 0, 0);
            // The counter is read and then decremented; once the read value is 0 or less the peak
            // falls 1 per frame.
            int hold = bars[bar + 22]--;
            int peak;
            if (hold > 0) {
                peak = bars[bar + 11];
            } else {
                peak = --bars[bar + 11];
            }
            if (hold < 0) {
                hold = 0;
            }
            g.setClip(0, 0, 131, 20);
            int fade;
            // The peak fades with the hold: 5 gives (255, 128, 128), 0 gives (127, 0, 0).
            g.setColor((fade = hold * 128 / 5) + 127, fade, fade);
            g.drawLine(x, 20 - peak, x + 10, 20 - peak);
        } while (true);
        if (!active && (frame >> 2 & 1) == 0) {
            g.setColor(0xff0000);
            g.fillRect(127, 2, 2, 2);
        }
    }

}
