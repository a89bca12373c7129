/*
 * Shows a splash image with a vendor line, then hands over to the game after 1.5 seconds or at the
 * first key press, whichever comes first. The constructor starts a thread that runs run, and
 * firstSwitch lets only one of the two paths call goToWorld.
 */
package rubik;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class RubikSplash extends GameCanvas implements Runnable {

    private int width;
    private int height;
    private Rubik mMidlet;
    private Image mImage;
    private Font font;
    private Thread mTimerThrd = null;
    private boolean mSwitched = false;

    public RubikSplash(Rubik m) {
        super(false);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        try {
            mImage = Image.createImage("/splash.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setFullScreenMode(true);
        mMidlet = m;
        width = getWidth();
        height = getHeight();
        mTimerThrd = new Thread(this);
        mTimerThrd.start();
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.drawImage(mImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(font);
        g.setColor(0x65bd45);
        int hei = font.getHeight();
        // The vendor line sits 70 pixels below centre and is drawn only if it fits in the lower
        // half: with height 320 and a 20-pixel font, 90 <= 160 and it is drawn.
        if (70 + hei <= height / 2) {
            g.drawString((new StringBuffer(String.valueOf(mMidlet.getAppProperty("MIDlet-Vendor")))).append(" presents").toString(), width / 2, height / 2 + 70, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void run() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        if (mMidlet != null && firstSwitch()) {
            mMidlet.goToWorld();
        }
        // Read after the switch, and forwarded only if the platform defines the property.
        String smsc = System.getProperty("wireless.messaging.sms.smsc");
        if (smsc != null) {
            mMidlet.setSMSC(smsc);
        }
    }

    public void sizeChanged(int w, int h) {
        // paint uses these fields, so the image stays centred after a resize.
        this.width = w;
        this.height = h;

        repaint();
    }

    protected void keyPressed(int keyCode) {
        if (mMidlet != null && firstSwitch()) {
            mMidlet.goToWorld();
        }
    }

    /**
     * Sets mSwitched, and tells whether this call was the first, so that a key press and the
     * timer waking together switch once.
     */
    private synchronized boolean firstSwitch() {
        boolean first = !mSwitched;
        mSwitched = true;
        return first;
    }
}
