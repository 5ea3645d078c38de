/*
 * When the timer fires, shuts down through GameMidlet, then sets GameEngine.ready.
 */
package unnamed;

import java.util.TimerTask;

public final class FrameTimerTask extends TimerTask
{
   public final void run()
   {
      GameMidlet.shutdown();
      GameEngine.ready = true;
   }
}
