/*
 * Runs the MIDlet lifecycle. The first startApp stores the single instance and shows the main
 * canvas before reading application properties and starting the engine. Any later startApp only
 * resumes graphics. Pausing is passed on to Gfx, and destruction asks Renderer to save everything.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet{

    public static final int MBOOSTER_MAX_INSTANCES=0;
    
    public static GameMidlet instance;

    public void startApp() throws MIDletStateChangeException {
        // instance is set only once, which is how a restart after pauseApp is told apart from the
        // first launch.
        if (instance == null) {
            instance = this;
            Gfx.showMainCanvas(this);
            initServices();
        } else {
            Gfx.resume();
        }
    }

    public static final void initServices(){
        Renderer.readAppProperties();
        Renderer.startEngine();
    }

    public void pauseApp() {
        Gfx.pause();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Renderer.saveAll();
    }

}
