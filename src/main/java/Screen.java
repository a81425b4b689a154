import javax.microedition.lcdui.Graphics;

/**
 * Base for screens that draw themselves and take key input: a key code and its game action.
 */
public abstract class Screen {
   public abstract boolean draw(Graphics g);

   public abstract void onKey(int key, int action);
}
