/*
 * Screen shown over a level for pausing, winning or losing, plus Yes/No confirmations for
 * quitting, restarting and returning to the main menu. The mode given at creation becomes
 * baseMode. setMode switches among the base layouts and three confirm modes, rebuilding the
 * message box each time, and backing out or answering No returns to baseMode. Choices leave by
 * popping the scene with result 0 to resume, 1 to continue, 2 to restart or 3 for the main menu; a
 * confirmed quit stops sound and exits. On a win, draw also places icons from the level's row
 * between the message and the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PauseScreen extends Screen
{
    /**
     * 0 pause, 1 win, 2 lose, and 3 to 5 the quit, restart and main-menu confirmations.
     */
    private byte currentMode;
    private byte baseMode;
    private Menu pauseMenu;
    private Menu messageMenu;
    private Menu confirmMenu;
    private Image iconImage;
    /**
     * Only the win mode can start with this false.
     */
    private boolean menuVisible = true;
    /**
     * Reset to false by every setMode and passed as the message box's wrap argument.
     */
    private boolean wrapEnabled = false;
    private String soundLabel;

    private void updateSoundLabel()
    {
        // The label must stay equal to the text stored in pauseMenu, because selection is matched
        // against soundLabel.
        soundLabel = SprungMIDP.soundOn ? "Sound: On" : "Sound: Off";
    }

    public PauseScreen(byte mode)
    {
        updateSoundLabel();
        setMode(mode);
        baseMode = mode;
        // The icon id is byte 9 of the current level's 16-byte row.
        iconImage = ResourceFile.loadImage(GameState.instance.levelData[(GameState.instance.currentLevel << 4) + 9]);
        String[] items = null;
        if (mode == 1)
        {
            items = new String[2];
            items[0] = "Continue";
            items[1] = "Restart Scene";
        }
        else if (mode == 2)
        {
            items = new String[2];
            items[0] = "Restart Scene";
            items[1] = "Quit";
        }
        else if (mode == 0)
        {
            items = new String[5];
            items[0] = "Resume";
            items[1] = "Restart Scene";
            // The sound entry is created as Sound: Off and renamed just below to the current
            // soundLabel.
            items[2] = "Sound: Off";
            items[3] = "Main Menu";
            items[4] = "Quit";
        }
        if (items != null)
        {
            pauseMenu = Menu.createMenu(items, (byte)1, GameCanvas.screenHeight, "", 0);
            if (mode == 0)
            {
                // Only the full pause menu wraps from its last item to its first.
                pauseMenu.wrapAround = true;
            }
            pauseMenu.replaceItem("Sound: Off", soundLabel);
        }
        int iconHalf = iconImage.getHeight() >> 1;
        // The icon row is centred between the message top and the menu bottom, then clamped so
        // half an icon stays above the menu's frame. This mirrors the layout in draw().
        int y = messageMenu.top + pauseMenu.bottom >> 1;
        int limit = pauseMenu.bottom - Menu.frameHalf - iconHalf;
        if (y > limit)
        {
            y = limit;
        }
        if (currentMode == 1 || currentMode == 2)
        {
            // If the icons would reach the menu, the menu starts hidden. On a win, the first key
            // on the message reveals it.
            if (y + iconHalf >= pauseMenu.bottom - Menu.frameHalf)
            {
                menuVisible = false;
                messageMenu.focused = true;
            }
        }
    }

    /**
     * Each call builds a new message box under the logo. Confirm modes keep an empty message and
     * create a fresh Yes/No box, so every confirmation opens anew.
     */
    private void setMode(byte mode)
    {
        String text = "";
        currentMode = mode;
        wrapEnabled = false;
        switch (mode)
        {
            case 0:
                text = "";
                break;
            case 1:
                // Plays once, when the screen opens (baseMode is still 0 then), and not again when
                // a cancelled confirm dialog returns here.
                if (baseMode != mode)
                {
                    SoundPlayer.playSound("win", false);
                }
                // A next level id of 0 selects the closing message instead of the progress one.
                if (GameState.instance.nextLevelId() == 0)
                {
                    text = "Congratulations - you made it through!";
                }
                else
                {
                    text = "Nice work - you're one step closer!";
                }
                break;
            case 2:
                if (baseMode != mode)
                {
                    SoundPlayer.playSound("lose", false);
                }
                text = "Maybe you didn't handle that so well...";
                break;
            case 3:
                confirmMenu = Menu.createYesNoBox("Quit the game?", false, (byte)2);
                confirmMenu.hasNext = true;
                break;
            case 4:
                confirmMenu = Menu.createYesNoBox("Restart the scene?", false, (byte)2);
                confirmMenu.hasNext = true;
                break;
            case 5:
                confirmMenu = Menu.createYesNoBox("Return to Main Menu?", false, (byte)2);
                confirmMenu.hasNext = true;
                break;
        }
        int logoHeight = GameState.instance.logoHeight(false);
        messageMenu = Menu.createBox(logoHeight, GameCanvas.screenHeight, (byte)0, (byte)2, text, true, true, wrapEnabled);
    }

    /**
     * Redraws the whole screen and returns false. updateScene therefore treats every frame as not
     * ready, so no frame timing or long-gap check happens while this screen is up.
     */
    public final boolean draw(Graphics graphics)
    {
        GameCanvas.drawBackground(graphics, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameState.instance.drawLogo(graphics, false);
        switch (currentMode)
        {
            case 0:
                pauseMenu.paint(graphics);
                break;
            case 1:
            {
                int iconHalf = iconImage.getHeight() >> 1;
                int centerX = GameCanvas.screenWidth >> 1;
                int y = messageMenu.top + pauseMenu.bottom >> 1;
                int limit = pauseMenu.bottom - Menu.frameHalf - iconHalf;
                if (y > limit)
                {
                    y = limit;
                }
                // Byte 8 of the level row gives the icon count. One icon sits centred. Otherwise
                // icons cycle right, centre and left, offset by half the icon's height, and after
                // the third the row rises by that half height, so a fourth icon lands right and
                // higher.
                byte count = GameState.instance.levelData[(GameState.instance.currentLevel << 4) + 8];
                int sway = count == 1 ? 0 : 1;
                for (int n = 0; n < count; n++)
                {
                    graphics.drawImage(iconImage, centerX + sway * iconHalf, y, Graphics.HCENTER | Graphics.VCENTER);
                    sway--;
                    if (sway < -1)
                    {
                        sway = 1;
                    }
                    if (n == 2)
                    {
                        y -= iconHalf;
                    }
                }
                messageMenu.paint(graphics);
                if (menuVisible)
                {
                    pauseMenu.paint(graphics);
                }
                break;
            }
            case 2:
                messageMenu.paint(graphics);
                pauseMenu.paint(graphics);
                break;
            case 3:
            case 4:
            case 5:
                messageMenu.paint(graphics);
                confirmMenu.paint(graphics);
                break;
        }
        return false;
    }

    /**
     * Action 98 returns from a confirmation to the base mode and resumes from pause. From win or
     * lose it opens the restart confirmation, except on a win while the menu is still hidden.
     */
    public final void onKey(int key, int action)
    {
        String item;
        // Code 98 backs out of the current mode
        if (action == 98)
        {
            if (currentMode != baseMode)
            {
                setMode(baseMode);
                return;
            }
            if (currentMode == 0)
            {
                GameState.instance.popScene(0);
                // GameState reloads the logo lazily on its next drawLogo.
                GameState.logoImage = null;
                return;
            }
            if (currentMode != 1 || menuVisible)
            {
                setMode((byte)4);
            }
            return;
        }
        switch (currentMode)
        {
            // Pause and lose share one handler; lose offers only Restart Scene and Quit.
            case 0:
            case 2:
                if (pauseMenu.handleKey(key, action))
                {
                    item = (String)pauseMenu.getSelectedData();
                    if (item.equals("Resume"))
                    {
                        GameState.instance.popScene(0);
                        GameState.logoImage = null;
                    }
                    else if (item.equals("Continue"))
                    {
                        GameState.instance.popScene(1);
                        GameState.logoImage = null;
                    }
                    else if (item.equals("Restart Scene"))
                    {
                        setMode((byte)4);
                    }
                    else if (item.equals("Quit"))
                    {
                        setMode((byte)3);
                    }
                    else if (item.equals("Main Menu"))
                    {
                        setMode((byte)5);
                    }
                    else if (item.equals(soundLabel))
                    {
                        // The old label is kept so replaceItem can find the entry before
                        // soundLabel changes.
                        String label = soundLabel;
                        SprungMIDP.setSoundOn(!SprungMIDP.soundOn);
                        updateSoundLabel();
                        pauseMenu.replaceItem(label, soundLabel);
                    }
                }
                break;
            case 1:
                // While the menu is hidden, only a key on the message counts, and it just reveals
                // the menu.
                if (!menuVisible)
                {
                    if (messageMenu.handleKey(key, action))
                    {
                        menuVisible = true;
                        return;
                    }
                }
                else if (pauseMenu.handleKey(key, action))
                {
                    // The win menu offers only Continue and Restart Scene, but it matches the same
                    // labels as the pause handler.
                    item = (String)pauseMenu.getSelectedData();
                    if (item.equals("Resume"))
                    {
                        GameState.instance.popScene(0);
                        return;
                    }
                    if (item.equals("Continue"))
                    {
                        GameState.instance.popScene(1);
                        return;
                    }
                    if (item.equals("Restart Scene"))
                    {
                        setMode((byte)4);
                    }
                    else if (item.equals("Quit"))
                    {
                        setMode((byte)3);
                    }
                    else if (item.equals("Main Menu"))
                    {
                        setMode((byte)5);
                    }
                    else if (item.equals(soundLabel))
                    {
                        String label = soundLabel;
                        SprungMIDP.setSoundOn(!SprungMIDP.soundOn);
                        updateSoundLabel();
                        pauseMenu.replaceItem(label, soundLabel);
                    }
                }
                break;
            // Yes stops sound and exits the application; No goes back to the base layout.
            case 3:
                if (confirmMenu.handleKey(key, action))
                {
                    if (((String)confirmMenu.getSelectedData()).equals("Yes"))
                    {
                        SoundPlayer.stopSound();
                        SprungMIDP.quit();
                    }
                    else
                    {
                        setMode(baseMode);
                    }
                }
                break;
            // Yes pops with result 2 so the scene below can restart.
            case 4:
                if (confirmMenu.handleKey(key, action))
                {
                    if (((String)confirmMenu.getSelectedData()).equals("Yes"))
                    {
                        GameState.instance.popScene(2);
                        GameState.logoImage = null;
                    }
                    else
                    {
                        setMode(baseMode);
                    }
                }
                break;
            // Yes pops with result 3 for a return to the main menu.
            case 5:
                if (confirmMenu.handleKey(key, action))
                {
                    if (((String)confirmMenu.getSelectedData()).equals("Yes"))
                    {
                        GameState.instance.popScene(3);
                        GameState.logoImage = null;
                    }
                    else
                    {
                        setMode(baseMode);
                    }
                }
                break;
        }
    }
}
