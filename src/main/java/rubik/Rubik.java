package rubik;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash, then the one RubikWorld, and saves the settings on exit.
 */
public class Rubik extends MIDlet {

    private RubikWorld mWorld = null;

    protected void startApp() {
        // Only the first start sets up; a resume from pause keeps the screen it had. RubikRMS and
        // RubikTimer return null from getInstance until they are set up.
        if (Display.getDisplay(this).getCurrent() == null) {
            RubikRMS.init();
            RubikTimer.init();
            setScreen(new RubikSplash(this));
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        RubikRMS.saveValues();
    }

    /**
     * Shows the world, creating and starting it the first time.
     */
    public void goToWorld() {
        if (mWorld == null) {
            mWorld = new RubikWorld(this);
            RubikRecords.init(mWorld, getAppProperty("Rubik-Records-URL"));
        }
        setScreen(mWorld);
        mWorld.start();
    }

    public void setScreen(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    public void setSMSC(String smsc) {
        RubikRecords.getInstance().setSMSC(smsc);
    }
}
