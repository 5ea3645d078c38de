package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
   public GameCanvas()
   {
      // Full-screen mode is set before reading getWidth and getHeight so the reported size is the
      // full-screen size.
      setFullScreenMode(true);

      GameEngine.setSizeIfUnlocked(getWidth(), getHeight());
   }

   public final void sizeChanged(int newWidth, int newHeight)
   {
      GameEngine.setSizeIfUnlocked(newWidth, newHeight);
   }

   public final void keyPressed(int key)
   {
      GameEngine.handleKeyCode(key);
   }

   public final void keyReleased(int key)
   {
      // Key releases go to setFlag with the raw key code.
      GameEngine.setFlag(key);
   }

   public final void paint(Graphics g)
   {
      GameEngine.paint(g);
   }

   public final void showNotify()
   {
      GameEngine.markDirty();
   }

   public final void hideNotify()
   {
      // Hiding the canvas, for example on an incoming call, stops the engine in the same way
      // pauseApp does.
      GameEngine.stop();
   }
}
