import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game as the host does: SprungMIDP on MicroEmulator's headless device, once per JVM,
 * with the system class loader so that the tests see the same GameState. Frames come from the
 * game's own loop; keys go in through GameCanvas.keyPressed with the device's key codes.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = 42, POUND = 35;

    /** The GameScreen states seen while the game started, in order. */
    static final Vector bootStates = new Vector();

    /**
     * Every test class calls this; synchronized with the early return, the game starts once per
     * JVM.
     */
    static synchronized void boot() {
        if (SprungMIDP.instance != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "SprungMIDP"});
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // GameState.instance stays null until the game starts. A state is kept only when it
            // differs from the last one kept.
            Object state = GameState.instance == null ? null : top() instanceof GameScreen ? get(top(), "currentState") : null;
            if (state != null && (bootStates.isEmpty() || !state.equals(bootStates.lastElement()))) {
                bootStates.addElement(state);
            }
            // currentState is a Byte, so it is compared with a Byte: an Integer 15 would never
            // equal it. After 30 s the wait ends without it.
            if (new Byte((byte) 15).equals(state)) {
                break;
            }
            pause(10);
        }
        settle();
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(SprungMIDP.instance).getCurrent();
    }

    /** Presses a key, then lets the screen it leads to be built and drawn. */
    static void press(int keyCode) {
        // Settling first makes the key reach a screen that is already built.
        settle();
        canvas().keyPressed(keyCode);
        // Gives the game's own frames time to act on the key before settle checks for a pending
        // rebuild.
        pause(80);
        settle();
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits until no scene change is pending, then for a few more frames. */
    static void settle() {
        // After 10 s settle returns even if a rebuild is still pending.
        long end = System.currentTimeMillis() + 10000;
        boolean pending;
        do {
            pause(60);
            // Read under the frame's lock: the flag drops early in the frame that builds the
            // scene, and that frame is let finish.
            synchronized (GameState.instance) {
                pending = GameState.instance.needsRebuild;
            }
        } while (pending && System.currentTimeMillis() < end);
        pause(60);
    }

    /** Replaces the whole stack between two frames, as a scene's own code would. */
    static void show(int kind, int arg) {
        // The lock keeps a frame from running while the stack is half replaced.
        synchronized (GameState.instance) {
            GameState.instance.replaceStack((byte) kind, arg, null);
        }
        settle();
    }

    /** The main menu as after Debug -> Erase Save: no Continue, so New Game comes first. */
    static void mainMenuWithoutSave() {
        synchronized (GameState.instance) {
            GameState.instance.resetProgress();
            GameState.instance.saveGame(false, true);
        }
        show(3, 17);
    }

    /** Opens a scene's intro for the level and starts the scene, as Start Scene does. */
    static void startScene(int level) {
        synchronized (GameState.instance) {
            GameState.instance.currentLevel = (byte) level;
        }
        show(6, 0);
        press(LEFT_SOFT);
        // Each intro page takes one more left soft key; up to 10 are pressed, stopping at the
        // first LevelScreen.
        for (int i = 0; i < 10 && !(top() instanceof LevelScreen); i++) {
            press(LEFT_SOFT);
        }
    }

    /**
     * Plays a scene by keys: D is DOWN, S the left soft key. Before an S, a line or caption is
     * let finish typing and a timed wait is let run out, so one S is one step of the script.
     */
    static void play(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            if (keys.charAt(i) == 'D') {
                press(DOWN);
            } else if (keys.charAt(i) == 'S') {
                long end = System.currentTimeMillis() + 10000;
                while (System.currentTimeMillis() < end && top() instanceof LevelScreen) {
                    LevelScreen scene = (LevelScreen) top();
                    ScriptCommand node = scene.currentNode;
                    // Opcodes 0 and 3 type their text. An opcode 3 with empty text is waited out
                    // as well.
                    boolean typing = (node.opcode == 0 || node.opcode == 3) && scene.mainMenu.scrolling;
                    if (!typing && !(node.opcode == 3 && node.text.length() == 0)) {
                        break;
                    }
                    pause(20);
                }
                press(LEFT_SOFT);
            }
        }
    }

    static Screen top() {
        Object[] stack = (Object[]) get(GameState.instance, "sceneStack");
        int top = GameState.instance.stackTop;
        // A stackTop below 0 means the stack is empty, and top is null.
        return top < 0 ? null : (Screen) stack[top];
    }

    static int state() {
        return ((Byte) get(top(), "currentState")).intValue();
    }

    static boolean waitFor(Class kind, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!kind.isInstance(top()) && System.currentTimeMillis() < end) {
            pause(20);
        }
        settle();
        return kind.isInstance(top());
    }

    /** A field of owner, or a static field when owner is a Class, opened for reading and writing. */
    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the class itself, so a field declared in a superclass is
        // not found here.
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object owner, String name) {
        try {
            // A static field is read with a null receiver.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            // Checked reflection errors are wrapped so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
