/*
 * A full-screen canvas that passes its size, key, paint, visibility and pointer events unchanged
 * to static handlers in Gfx, which keeps the screen and input state. Showing the canvas resumes
 * Gfx and hiding it pauses Gfx.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
   public GameCanvas()
   {
      // Full-screen mode is switched on before getWidth and getHeight are read, so Gfx gets the
      // full-screen size.
      setFullScreenMode(true);

      Gfx.setInitialScreenSize(getWidth(), getHeight());
   }

   public final void sizeChanged(int newWidth, int newHeight)
   {
      // Uses the same call as start-up, so any later resize reaches Gfx the same way.
      Gfx.setInitialScreenSize(newWidth, newHeight);
   }

   public final void keyPressed(int key)
   {
      Gfx.keyPressed(key);
   }

   public final void keyReleased(int key)
   {
      // Key releases go to Gfx.keyReleased with the raw key code.
      Gfx.keyReleased(key);
   }

   public final void paint(Graphics g)
   {
      Gfx.paint(g);
   }

   public final void showNotify()
   {
      Gfx.resume();
   }

   public final void hideNotify()
   {
      Gfx.pause();
   }

   public final void pointerPressed(int x, int y)
   {
      Gfx.setPointerPress(x, y);
   }

   public final void pointerDragged(int x, int y)
   {
      Gfx.setPointerDrag(x, y);
   }

   public final void pointerReleased(int x, int y)
   {
      Gfx.setPointerRelease(x, y);
   }
}
