/*
 * Holds the game's global state and drives its main loop: two groups of progress flags, the
 * current level, three character profiles, saved scores and a stack of up to five scenes. runFrame
 * lazily builds the top scene from its stored kind and arguments and gives it the pending key and
 * action, repeating while scenes change the stack. updateScene draws the top scene and smooths the
 * frame timing. Progress is stored as one 37-byte checksummed record in the record store "save",
 * and copyToBackup and restoreFromBackup keep an in-memory snapshot of the same flags and poses.
 * loadAssets must run before level lookups, profile access or loadSave, because it fills levelData
 * and the profiles.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState {

    /**
     * Group 0 reads flags and any other group reads extraFlags. Bit n lives in byte n>>3 at
     * position n&7, so bit 13 tests byte 1 with mask 0x20.
     */
    public final boolean isFlagSet(int group, int bit) {
        byte[] bytes = group == 0 ? flags : extraFlags;
        return (bytes[bit >> 3] & (byte) (1 << (bit & 7))) != 0;
    }

    /**
     * Bit -1 sets or clears the whole group at once. Otherwise the bit is cleared first and set
     * again only when set is true, so one path covers both states.
     */
    public final void setFlag(int group, int bit, boolean set) {
        byte[] bytes = group == 0 ? flags : extraFlags;
        if (bit == -1) {
            // Set all flags in the group to the given state
            int fill = set ? -1 : 0;
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) fill;
            }
        } else {
            byte mask = (byte) (1 << (bit & 7));
            int idx = bit >> 3;
            bytes[idx] &= ~mask;
            if (set) {
                bytes[idx] |= mask;
            }
        }
    }

    public final boolean isStartLevel() {
        return currentLevel <= 1;
    }

    /**
     * Each level owns a 16-byte row in levelData starting at currentLevel*16. A non-negative first
     * byte is the next level id. A negative byte starts a chain of (marker, flag, level) triples:
     * marker -1 takes the level when that extraFlags bit is set, and -2 takes it when the bit is
     * clear. If the marker does not match, the byte after the triple is read as the next marker or
     * the final id. For example, row -2, 5, 7, 3 returns 7 when flag 5 is clear and 3 when it is
     * set.
     */
    public final byte nextLevelId() {
        int ptr = currentLevel << 4;
        byte flag = levelData[ptr++];
        while (flag < 0) {
            byte varId = levelData[ptr++];
            byte value = levelData[ptr++];
            if (flag == (isFlagSet(1, varId) ? -1 : -2)) {
                return value;
            }
            flag = levelData[ptr++];
        }
        return flag;
    }

    /**
     * Copies extraFlags and each profile's four poseTarget bytes into savedFlags and
     * characterProgress, and restoreFromBackup copies the same ranges back. Group 0 flags are not
     * part of the snapshot.
     */
    public final void copyToBackup() {
        System.arraycopy(extraFlags, 0, savedFlags, 0, 16);
        for (int i = 0; i < 3; i++) {
            System.arraycopy(profiles[i].poseTarget, 0, characterProgress[i], 0, 4);
        }
    }

    public final void restoreFromBackup() {
        System.arraycopy(savedFlags, 0, extraFlags, 0, 16);
        for (int i = 0; i < 3; i++) {
            System.arraycopy(characterProgress[i], 0, profiles[i].poseTarget, 0, 4);
        }
    }

    /**
     * Starts over at level 1 with cleared progress flags and poses, then copies that blank state
     * to the backup so a later restore cannot bring back the old run. The profiles must already
     * exist.
     */
    public final void resetProgress() {
        currentLevel = 1;
        extraFlags = new byte[16];
        for (int i = 0; i < 3; i++) {
            profiles[i].poseTarget = new byte[4];
        }
        copyToBackup();
    }

    /**
     * Returns at once after the first full run. Each piece is created only while still null, so a
     * second call after an interrupted one keeps what was already loaded. The 91 shorts read into
     * sinTable cover angles 0 to 90 inclusive for sinDegrees.
     */
    public final void loadAssets() {
        if (initialized) {
            return;
        }
        if (profiles == null) {
            profiles = new Character[3];
        }
        if (levelData == null) {
            levelData = ResourceFile.open((byte) 17).readAll();
        }
        if (sinTable == null) {
            ResourceFile res = ResourceFile.open((byte) 16);
            short[] table = new short[91];
            for (int i = 0; i < table.length; i++) {
                table[i] = res.readShort();
            }
            sinTable = table;
        }
        SoundPlayer.openSoundFile();
        ResourceFile.initResources();
        for (int i = 0; i < 3; i++) {
            Character p;
            if (profiles[i] == null) {
                p = new Character(characterNames[i]);
                // Bytes 0 to 2 of levelData sit in row 0, which is never a playable level. Bit 0
                // of byte i sets clampBottom and bit 2 sets keepLoaded for character i.
                p.clampBottom = (levelData[i] & 1) != 0;
                p.keepLoaded = (levelData[i] & 4) != 0;
                profiles[i] = p;
            }
        }
        // With enough memory this loads every profile's frames; when memory is short it unloads
        // some instead.
        freeMemory(true);
        initialized = true;
    }

    /**
     * stackTop starts at 0, so replaceStack pops slot 0 once, leaving -1, and then pushes the
     * first scene back at index 0.
     */
    public GameState() {
        replaceStack((byte) 3, 2, null);
    }

    /**
     * Loaded lazily, because runFrame and PauseScreen clear logoImage and rely on the next draw to
     * reload it.
     */
    private void loadLogo() {
        if (logoImage == null) {
            logoImage = ResourceFile.loadImage((byte) 9);
        }
    }

    public final void drawLogo(Graphics g, boolean tall) {
        loadLogo();
        if (logoImage != null) {
            // The logo's bottom lands one pixel above logoHeight.
            g.drawImage(logoImage, GameCanvas.screenWidth >> 1, logoHeight(tall) - logoImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Logo height plus one pixel of gap, raised to a fifth of the screen height when tall is set.
     * A 30-pixel logo on a 320-pixel screen gives 31, or 64 when tall. Returns 0 when there is no
     * logo.
     */
    public final int logoHeight(boolean tall) {
        loadLogo();
        if (logoImage != null) {
            int h = logoImage.getHeight() + 1;
            if (tall) {
                int min = GameCanvas.screenHeight / 5;
                if (h < min) {
                    h = min;
                }
            }
            return h;
        }
        return 0;
    }

    /**
     * While a rebuild is pending, a Loading box is painted in place of the scene and counts as
     * ready; otherwise the top scene's draw result decides. A frame that is not ready clears
     * lastFrameTime, so the idle gap is never timed and the next ready frame only restarts the
     * sample.
     */
    public final boolean updateScene(Graphics g) {
        if (!hasFreeMemory(0)) {
            System.gc();
        }
        if (needsRebuild) {
            GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Menu loading = Menu.createBox(GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, (byte) 2, (byte) 2, 1, true, true, false);
            loading.setText("Loading...");
            loading.paint(g);
            sceneReady = true;
            GameCanvas.flushFrame();
        } else {
            sceneReady = sceneStack[stackTop].draw(g);
        }
        if (!sceneReady) {
            lastFrameTime = 0L;
            return false;
        }
        long now = now();
        if (lastFrameTime != 0L) {
            // Each gap is clamped to 10..500 ms and blended into a rounded running average that
            // weighs the old value 3 to 1. From 20 ms, a 40 ms frame gives (60+40+2)>>2 = 25.
            int elapsed = (int) (now - lastFrameTime);
            if (elapsed < 10) {
                elapsed = 10;
            }
            if (elapsed > 500) {
                elapsed = 500;
            }
            frameInterval = ((frameInterval * 3 + elapsed + 2) >> 2);
            if (frameInterval < 1) {
                frameInterval = 1;
            }
            // This is about 1000/frameInterval, rounded: 25 ms gives (80+1)>>1 = 40.
            // minScrollStep is then about 30/frameRate, and 40 gives 1.
            frameRate = (2000 / frameInterval + 1 >> 1);
            if (frameRate < 1) {
                Menu.minScrollStep = -1;
            } else {
                Menu.minScrollStep = (60 / frameRate + 1 >> 1);
            }
        }
        lastFrameTime = now;
        return true;
    }

    /**
     * Any non-zero key or action restarts the session clock read by elapsedSinceStart; clearing
     * both leaves the clock alone.
     */
    public final void setPendingAction(int key, int action) {
        pendingKey = key;
        pendingAction = action;
        if (key != 0 || action != 0) {
            sessionStart = now();
        }
    }

    /**
     * If no input has set the clock yet, it starts here and this first call returns 0.
     */
    public final long elapsedSinceStart() {
        if (sessionStart <= 0L) {
            sessionStart = now();
        }
        return now() - sessionStart;
    }

    /**
     * startApp calls enterForeground and pauseApp enterBackground; the game clock leaves out the
     * time spent in between, and sound comes back on if the player has it on.
     */
    public final void enterForeground() {
        if (!foreground) {
            foreground = true;
            if (pauseStart != 0L) {
                // Moving timeOffset back by the time spent paused makes now() resume from where it
                // stopped.
                timeOffset -= System.currentTimeMillis() - pauseStart;
            }
            if (SprungMIDP.soundOn) {
                SoundPlayer.enableSound();
            }
        }
    }

    public final void enterBackground() {
        if (foreground) {
            pauseStart = System.currentTimeMillis();
            SoundPlayer.disableSound();
            foreground = false;
        }
    }

    /**
     * Game clock for frame timing, the session clock and runFrame's gap check. It is wall time
     * shifted back by all time spent in the background.
     */
    public static final long now() {
        return System.currentTimeMillis() + timeOffset;
    }

    public final Character getProfile(String name) {
        for (int i = 0; i < 3; i++) {
            if (name.equals(characterNames[i])) {
                return profiles[i];
            }
        }
        return null;
    }

    /**
     * True when free heap minus reserve is at least 150000 bytes. Every call in this class passes
     * a reserve of 0.
     */
    public static final boolean hasFreeMemory(int reserve) {
        return Runtime.getRuntime().freeMemory() - reserve >= 150000L;
    }

    /**
     * This frees memory as well as testing for it. It searches from the last profile and calls
     * unloadFrames on each keepLoaded profile other than exclude, returning true as soon as one
     * call returns true.
     */
    public final boolean hasReclaimable(Character exclude) {
        if (profiles == null) {
            return false;
        }
        for (int i = 2; i >= 0; i--) {
            Character p;
            if ((p = profiles[i]) != exclude && p.keepLoaded && profiles[i].unloadFrames()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With enough memory, ensureAll loads every profile's frames. When memory is short, keepLoaded
     * profiles are released one at a time, with a collection after each, until the threshold is
     * met. After that it unloads any profile, from last to first.
     */
    public final void freeMemory(boolean ensureAll) {
        if (profiles == null) {
            return;
        }
        if (!hasFreeMemory(0)) {
            System.gc();
        }
        if (hasFreeMemory(0)) {
            if (!ensureAll) {
                return;
            }
            for (int i = 0; i < 3; i++) {
                profiles[i].loadFrames(false);
            }
        } else {
            while (hasReclaimable(null)) {
                System.gc();
                if (hasFreeMemory(0)) {
                    return;
                }
            }
            for (int i = 2; i >= 0; i--) {
                if (profiles[i].unloadFrames()) {
                    System.gc();
                    if (hasFreeMemory(0)) {
                        return;
                    }
                }
            }
        }
    }

    public final void unloadProfiles() {
        if (!initialized) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            profiles[i].unloadFrames();
        }
        System.gc();
    }

    /**
     * Swaps the top entry in place. The built scene is dropped and type is stored as the argument
     * while the old kind stays, so runFrame rebuilds the same kind with the new argument. Unlike
     * push and pop, this does not request a rebuild.
     */
    public final void replaceScene(int type, Object data) {
        sceneDirty = true;
        sceneStack[stackTop] = null;
        sceneArgs[stackTop] = type;
        sceneData[stackTop] = data;
    }

    public final void replaceStack(byte type, int level, Object data) {
        while (stackTop >= 0) {
            popScene(0);
        }
        pushScene(type, level, data);
    }

    public final void pushScene(byte type, int level, Object data) {
        pushSceneWithExtra(type, level, data, 0);
    }

    /**
     * Pushing marks the shared instance for a rebuild. runFrame then returns after its current
     * step, and the next frame collects, pauses 100 ms and creates the new scene. The stack holds
     * five entries, indices 0 to 4.
     */
    public final void pushSceneWithExtra(byte type, int level, Object data, int extra) {
        if (instance != null) {
            instance.needsRebuild = true;
        }
        stackTop++;
        sceneDirty = true;
        sceneArgs[stackTop] = level;
        sceneData[stackTop] = data;
        sceneExtras[stackTop] = extra;
        sceneKinds[stackTop] = type;
    }

    /**
     * resultCode records how the scene left. PauseScreen passes 0 to resume, 1 to continue, 2 to
     * restart and 3 for the main menu.
     */
    public final void popScene(int resultCode) {
        if (instance != null) {
            instance.needsRebuild = true;
        }
        sceneDirty = true;
        this.resultCode = resultCode;
        sceneStack[stackTop] = null;
        sceneData[stackTop] = null;
        stackTop--;
    }

    /**
     * arg3 of -1 turns off autoAdvance for a LevelScene. Byte arguments are narrowed from the
     * stored int.
     */
    private Screen createScene(byte type, int arg1, Object arg2, int arg3) {
        switch (type) {
            case 1: {
                LevelScene level = new LevelScene(arg1);
                if (arg3 == -1) {
                    level.autoAdvance = false;
                }
                return level;
            }
            case 2:
                return new TitleScene(arg1 != 0);
            case 3:
                return new GameScreen((byte) arg1);
            case 5:
                return new PauseScreen((byte) arg1);
            case 6:
                return new SplashScene();
            case 7:
                return new LevelScreen((ResourceFile) arg2);
            case 8:
                return new OptionsScene((byte) arg1);
        }
        // Unknown kinds, including 4, give null, and runFrame would then fail calling onKey.
        return null;
    }

    /**
     * One input step. A reset request or a frame gap of 7 s or more becomes action 97, a pending
     * rebuild is handled, and then the top scene takes the pending input. The loop repeats when a
     * scene changed the stack without requesting a rebuild, as replaceScene does. The replacement
     * then gets an empty input in the same frame.
     */
    public final void runFrame() {
        if (resetRequested) {
            resetRequested = false;
            setPendingAction(0, 97);
        }
        long now = now();
        if (lastTick > 0L) {
            long dt = now - lastTick;
            // A gap of 7 s or more between frames, as after a suspend, injects action 97.
            if (dt >= 7000L && sceneReady) {
                setPendingAction(0, 97);
            }
        }
        lastTick = now;
        if (needsRebuild) {
            System.gc();
            // Input still pending across a rebuild is dropped.
            setPendingAction(0, 0);
            GameCanvas.sleep(100);
            logoImage = null;
        }
        do {
            needsRebuild = false;
            Screen scene;
            if ((scene = sceneStack[stackTop]) == null) {
                scene = createScene(sceneKinds[stackTop], sceneArgs[stackTop], sceneData[stackTop], sceneExtras[stackTop]);
                sceneStack[stackTop] = scene;
                // Creation data is released once the scene exists, so only the first build sees
                // it.
                sceneData[stackTop] = null;
            }
            sceneDirty = false;
            if (needsRebuild) {
                return;
            }
            scene.onKey(pendingKey, pendingAction);
            setPendingAction(0, 0);
            if (needsRebuild) {
                return;
            }
        } while (sceneDirty);
    }

    /**
     * jokesShown keeps one bit for each of the 21 values that randomInt(0, 20) can return. 2097151
     * has all 21 bits set, so the set clears once every index has been used. The chosen index
     * becomes a kind-1 scene with argument 3 to 23.
     */
    public final void pushRandomJoke() {
        if (jokesShown == 2097151) {
            jokesShown = 0;
        }
        int idx;
        do {
            idx = randomInt(0, 20);
        } while ((jokesShown & 1 << idx) != 0);
        jokesShown |= 1 << idx;
        pushScene((byte) 1, 3 + idx, null);
    }

    /**
     * If readSave finds no valid record and no buffer exists yet, a new zero-filled buffer is
     * parsed. Its level 0 is reset to 1, and scores, flags and poses come out zero.
     */
    public final void loadSave() {
        readSave();
        if (saveBuffer == null) {
            saveBuffer = new byte[37];
        }
        int pos = 0;
        for (int i = 0; i < 3; i++) {
            // Save layout, 37 bytes: 3 big-endian shorts of scores (6 bytes), level (1),
            // piecesRevealed (1), extraFlags (16), 3 times 4 pose bytes (12), then a checksum at
            // index 36.
            scores[i] = (short) ((saveBuffer[pos] << 8) | (saveBuffer[pos + 1] & 0xFF));
            pos += 2;
        }
        currentLevel = saveBuffer[pos++];
        // levelData.length >> 4 is the row count, so a saved level must name an existing row other
        // than row 0.
        if (currentLevel < 1 || currentLevel >= levelData.length >> 4) {
            currentLevel = 1;
        }
        piecesRevealed = saveBuffer[pos++];
        if (piecesRevealed < 0 || piecesRevealed > 3) {
            piecesRevealed = 0;
        }
        System.arraycopy(saveBuffer, pos, extraFlags, 0, 16);
        pos += 16;
        for (int i = 0; i < 3; i++) {
            if (profiles[i].poseTarget == null) {
                profiles[i].poseTarget = new byte[4];
            }
            System.arraycopy(saveBuffer, pos, profiles[i].poseTarget, 0, 4);
            pos += 4;
        }
    }

    /**
     * When no buffer is held yet, the stored record is read first, so sections not being written
     * keep their saved bytes. With saveScores false, the first 6 bytes are left alone; with
     * saveProgress false, bytes 6 to 35 are. writeSave recomputes the checksum either way.
     */
    public final boolean saveGame(boolean saveScores, boolean saveProgress) {
        if (saveBuffer == null) {
            readSave();
        }
        if (saveBuffer == null) {
            saveBuffer = new byte[37];
        }
        int pos = 0;
        if (saveScores) {
            for (int i = 0; i < 3; i++) {
                saveBuffer[pos] = (byte) (scores[i] >> 8);
                saveBuffer[pos + 1] = (byte) scores[i];
                pos += 2;
            }
        } else {
            pos += 6;
        }
        if (saveProgress) {
            saveBuffer[pos++] = currentLevel;
            saveBuffer[pos++] = (byte) piecesRevealed;
            System.arraycopy(extraFlags, 0, saveBuffer, pos, 16);
            pos += 16;
            for (int i = 0; i < 3; i++) {
                System.arraycopy(profiles[i].poseTarget, 0, saveBuffer, pos, 4);
                pos += 4;
            }
        }
        return writeSave();
    }

    /**
     * Byte sum with wraparound. Seed 76 plus bytes 100 and 90 is 266, which wraps to 10.
     */
    private static byte checksum(byte seed, byte[] data, int off, int len) {
        while (len > 0) {
            seed += data[off++];
            len--;
        }
        return seed;
    }

    /**
     * Accepts only record 1 with exactly 37 bytes whose last byte matches the checksum of the
     * first 36, seeded with 76. A record that fails this is ignored but kept. Any exception, such
     * as a missing record, deletes the whole store.
     */
    private boolean readSave() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("save", true);
            byte[] buf = rs.getRecord(1);
            rs.closeRecordStore();
            if (buf == null || buf.length != 37 || buf[36] != checksum((byte) 76, buf, 0, 36)) {
                return false;
            }
            saveBuffer = buf;
            return true;
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            try {
                RecordStore.deleteRecordStore("save");
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * Record 1 is overwritten once the store has issued an id; otherwise the record is added,
     * which is id 1 in a fresh store. The store is closed whether or not the write succeeded.
     */
    private boolean writeSave() {
        RecordStore rs = null;
        boolean ok = false;
        try {
            if (saveBuffer == null) {
                saveBuffer = new byte[37];
            }
            saveBuffer[36] = checksum((byte) 76, saveBuffer, 0, 36);
            rs = RecordStore.openRecordStore("save", true);
            if (rs.getNextRecordID() > 1) {
                rs.setRecord(1, saveBuffer, 0, 37);
            } else {
                rs.addRecord(saveBuffer, 0, 37);
            }
            ok = true;
        } catch (Exception ignored) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return ok;
    }

    /**
     * Inclusive on both ends, with the bounds swapped if given in reverse. Clearing the sign bit
     * keeps the remainder non-negative, so randomInt(0, 20) picks from 21 values.
     */
    public static final int randomInt(int min, int max) {
        if (rng == null) {
            rng = new Random();
        }
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        return min + (rng.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    /**
     * Folds any angle into 0..359 and then into the quarter-wave table by symmetry. 135 reads
     * entry 45, 200 gives minus entry 20, and -30 becomes 330 and gives minus entry 30.
     */
    public static final int sinDegrees(int degrees) {
        int idx = degrees % 360;
        if (idx < 0) {
            idx += 360;
        }
        if (idx < 90) {
            return sinTable[idx];
        }
        if (idx < 180) {
            return sinTable[180 - idx];
        }
        if (idx < 270) {
            return -sinTable[idx - 180];
        }
        return -sinTable[360 - idx];
    }

    /**
     * Reads from start, so "255,128,0" gives 0xFF8000. A missing comma makes substring throw.
     */
    public static final int parseRgb(String str, int start) {
        // Parses "R,G,B", optionally followed by '-', into a packed 0xRRGGBB value
        int i = start;
        int c1 = str.indexOf(',', i);
        int c2 = str.indexOf(',', c1 + 1);
        int sep = str.indexOf('-', c2 + 1);
        if (sep < 0) sep = str.length();
        int r = Integer.parseInt(str.substring(i, c1));
        int g = Integer.parseInt(str.substring(c1 + 1, c2));
        int b = Integer.parseInt(str.substring(c2 + 1, sep));
        return (r << 16) + (g << 8) + b;
    }

    // Character names
    public static final String[] characterNames = {"Erica", "Lucas", "Kiki"};

    /**
     * Shared instance that push and pop flag for a rebuild, only once it has been set.
     */
    public static GameState instance;
    
    public boolean autoSave = true;
    /**
     * Two 128-bit flag groups: flags is group 0 and extraFlags is any other group. Only extraFlags
     * is saved, backed up and reset with progress.
     */
    public byte[] flags = new byte[16];
    public byte[] extraFlags = new byte[16];
    
    // Level data
    public byte[] levelData;
    public byte currentLevel = 1;
    
    // Backup state
    public byte[] savedFlags = new byte[16];
    /**
     * Backup of the four poseTarget bytes for each profile.
     */
    public byte[][] characterProgress = new byte[3][4];
    private int jokesShown;
    
    /**
     * Stored in the save and kept within 0..3 when loaded.
     */
    public int piecesRevealed;
    public byte startMode;
    public short[] scores = new short[3];
    
    // Character profiles
    private Character[] profiles;
    
    // Input
    private int pendingKey;
    private int pendingAction;
    
    // Frame timing
    private long lastFrameTime;
    /**
     * Starting values that stay until updateScene has timed two ready frames in a row.
     */
    public int frameInterval = 20;
    public int frameRate = 60;
    
    // UI assets
    public static Image logoImage;
    
    public boolean initialized;
    private boolean sceneReady;
    public boolean resetRequested;
    private long sessionStart;
    public boolean foreground;
    private long pauseStart;
    /**
     * Static because now() is static; it is zero or negative and holds the total background time.
     */
    private static long timeOffset;
    
    // Scene stack
    private Screen[] sceneStack = new Screen[5];
    /**
     * Parallel to sceneStack and indexed by stackTop: the kind, argument, creation data and extra
     * used to build each entry on demand.
     */
    private byte[] sceneKinds = new byte[5];
    private int[] sceneArgs = new int[5];
    private Object[] sceneData = new Object[5];
    private int[] sceneExtras = new int[5];
    public int stackTop;
    /**
     * Set by any stack change and cleared before each onKey, which tells runFrame whether to go
     * round again.
     */
    private boolean sceneDirty;
    
    public int resultCode;
    public boolean needsRebuild;
    public long lastTick;
    /**
     * Cached 37-byte record image, so a partial save keeps the section it does not write.
     */
    private byte[] saveBuffer;
    private static Random rng;
    private static short[] sinTable;
}
