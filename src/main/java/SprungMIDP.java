/*
 * MIDlet entry point that builds the shared GameState and the GameCanvas on first start and reuses
 * them on resume, passing lifecycle events on to both.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SprungMIDP
extends MIDlet {
   public static long protection = 5498699738305874252L;
   public static SprungMIDP instance;
   private GameCanvas canvas;
   public static boolean soundOn;

   public SprungMIDP() {
      instance = this;
   }

   public static final void quit() {
      // Goes through destroyApp so the game is backgrounded and the canvas stopped before the app
      // ends.
      instance.destroyApp(true);
   }

   public static final void setSoundOn(boolean state) {
      soundOn = state;
      if (soundOn) {
         SoundPlayer.enableSound();
         return;
      }
      SoundPlayer.disableSound();
   }

   @Override
   public final void startApp() {
      // Runs on every start, including resumes.
      Menu.loadResources();
      if (GameState.instance == null) {
         GameState.instance = new GameState();
      }
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
      }
      GameState.instance.enterForeground();
      this.canvas.start();
   }

   @Override
   public final void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         GameState.instance.enterBackground();
         this.canvas.stop();
      }
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
   }

   @Override
   public final void pauseApp() {
      if (this.canvas != null) {
         // Pausing only flags a reset and backgrounds the game; the canvas is not stopped as in
         // destroyApp.
         GameState.instance.resetRequested = true;
         GameState.instance.enterBackground();
      }
   }

}
