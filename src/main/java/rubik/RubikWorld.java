package rubik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

/**
 * GameCanvas extensions in which best work out of gross of RubikWorld is 
 * performed: this includes painting, keyboard handling, delegation of
 * division of work and so on.
 * Provides also functionalities to guide the appearance of the
 * cube, through a set of animation procedures.
 */
public class RubikWorld extends GameCanvas implements Runnable,
        RubikAutomatCallback {
    /**
     * Automaton states. STATE_INIT runs the fade-in, and FREE, COMP and READ are the play states
     * that take cube input.
     */
    public static final int STATE_INIT = -1;

    public static final int STATE_MAIN = 0;

    public static final int STATE_HELP = 1;

    public static final int STATE_FREE = 2;

    public static final int STATE_COMP = 3;

    public static final int STATE_SCRA = 4;

    public static final int STATE_SPEE = 5;

    public static final int STATE_SPEF = 6;

    public static final int STATE_ABOU = 7;

    public static final int STATE_HELD = 8;

    public static final int STATE_COMD = 9;

    public static final int STATE_READ = 10;

    public static final int STATE_SOLV = 11;

    public static final int STATE_TIME = 12;

    public static final int STATE_NEWR = 13;

    public static final int STATE_RECD = 14;

    public static final int STATE_RECO = 15;

    public static final int STATE_NAME = 16;

    public static final int STATE_FAIL = 17;

    public static final int STATE_DOWN = 18;

    public static final int STATE_SUBM = 19;

    public static final int STATE_EXIS = 20;

    public static final int STATE_SECU = 21;

    /**
     * Camera orientation codes: a face toward the viewer plus a quarter-turn index from 0 to 3.
     */
    public static final int FRONT_0 = 1;

    public static final int FRONT_1 = 2;

    public static final int FRONT_2 = 3;

    public static final int FRONT_3 = 4;

    public static final int BACK_0 = 5;

    public static final int BACK_1 = 6;

    public static final int BACK_2 = 7;

    public static final int BACK_3 = 8;

    public static final int LEFT_0 = 9;

    public static final int LEFT_1 = 10;

    public static final int LEFT_2 = 11;

    public static final int LEFT_3 = 12;

    public static final int RIGHT_0 = 13;

    public static final int RIGHT_1 = 14;

    public static final int RIGHT_2 = 15;

    public static final int RIGHT_3 = 16;

    public static final int TOP_0 = 17;

    public static final int TOP_1 = 18;

    public static final int TOP_2 = 19;

    public static final int TOP_3 = 20;

    public static final int BOTTOM_0 = 21;

    public static final int BOTTOM_1 = 22;

    public static final int BOTTOM_2 = 23;

    public static final int BOTTOM_3 = 24;

    /**
     * Vertical field of view in degrees. setUpCubeDists hardcodes half of it in radians.
     */
    private static final float FOVY = 40.0f;
    
    private static final int KEYBOARD_T9 = 1;
    private static final int KEYBOARD_4_10 = 2;
    private static final int KEYBOARD_3_11 = 3;
    private static final int KEYBOARD_HALF = 4;

    private boolean mRunning;

    private Thread mPaintThrd;
    
    private static boolean needsRepaint = true;

    /* Pending direction for the face alignment mode; Canvas.FIRE means none */
    private static int mRotateCube = Canvas.FIRE;

    private static int mRotState = FRONT_0;

    /**
     * Bitmask of digits shown on the front face, bits 0 to 8 for keys 1 to 9.
     */
    private static int showDigit = 0;

    /**
     * Pitch speed in degrees per frame for roll-and-pitch mode. It is signed and at most 10 in
     * size.
     */
    private float vert;

    /**
     * Yaw speed in degrees per frame for roll-and-pitch mode. It is signed and at most 10 in size.
     */
    private float horz;

    /**
     * Arrow game action being held, or 0. Any key release clears it.
     */
    private int keyPressed;

    /**
     * First numeric key of a combination, or 0.
     */
    private int prevKey;

    private int currKey;
    
    /**
     * Shared 4x4 scratch matrix, row-major.
     */
    private float[] buf;

    private int currState;

    private RubikFlying mFly;

    private RubikMenu mMenu;

    private RubikCube mCube;

    private RubikTouch mTouch;

    private RubikDigits mDigits;

    private Graphics3D mGraphics3D;

    private Camera mCamera;

    private Light mLight;

    private Background mBackground;

    private Transform mCamTransform;

    private Transform mTmpTransform;
    
    private int keyboardType;

    private final Graphics g;

    private Rubik midlet;
    
    /**
     * Camera matrix saved at the start of the last flyTo, for flyBack.
     */
    private float[] camBack;

    private boolean fpsTrackingOn;

    private long averageFPS;

    private long numProbes;
    
    private RubikDeviceControlInterface deviceControl;
    
    private boolean firstRender;
    
    private boolean mHidden;
    
    /**
     * Fade-in frame counter, from 0 to 7.
     */
    private int initFrame;
    
    /**
     * Stored game clock while hidden. -1 means no game is being timed.
     */
    private int runningTime;

    /**
     * Constructor.
     * @param caller The reference to the main midlet object.
     */
    public RubikWorld(Rubik caller) {
        // false keeps key events delivered to keyPressed and keyReleased.
        super(false);
        firstRender = true;
        mRunning = false;
        mPaintThrd = null;
        mHidden = false;
        initFrame = 0;
        runningTime = -1;
        vert = 0;
        horz = 0;
        keyPressed = 0;
        prevKey = 0;
        currKey = 0;
        buf = new float[16];
        camBack = new float[16];
        currState = STATE_INIT;
        mGraphics3D = Graphics3D.getInstance();
        mCamera = new Camera();
        mLight = new Light();
        mBackground = new Background();
        mCamTransform = new Transform();
        mTmpTransform = new Transform();
        keyboardType = KEYBOARD_T9;
        setFullScreenMode(true);

        g = getGraphics();
        midlet = caller;
        
        setUpCubeDists(getWidth(), getHeight());
        
        mCube = new RubikCube(this);
        mDigits = new RubikDigits(this);
        mMenu = new RubikMenu(this, g, midlet);
        mFly = new RubikFlying(this);
        mTouch = new RubikTouch(this);
        
        // Starting at 20 units per cube size puts the camera far out, and the intro flight brings
        // it in to the minimum distance.
        mCubeCurDist = RubikRMS.getCubesize() * 20.0f;
        
        mBackground.setColor(0x000000);
        mLight.setColor(0xffffff);
        mLight.setIntensity(1.5f);
        mCamTransform.setIdentity();
        mCamTransform.postTranslate(0, 0, mCubeCurDist);

        fpsTrackingOn = false;

        setDeviceControl();
        detectKeyboardType();
        
        System.gc();
    }

    /**
     *  (non-Javadoc)
     * @see javax.microedition.lcdui.game.GameCanvas#sizeChanged(int, int)
     */
    public void sizeChanged(int w, int h) {
        // The null checks matter because the constructor calls setFullScreenMode before g and
        // mMenu are assigned, and a size change may be reported then.
        if (mMenu != null) {
            mMenu.setScrDimensions(w, h);
        }

        // must be called also the function to set up
        // the perspective properties of the 3D camera,
        // passing proper aspect ratio
        
        if (mCamera != null)
            mCamera.setPerspective(FOVY, (float) w / h, 1.0f, 50.0f);
        
        if (g != null) 
            g.setClip(0, 0, w, h); 
        
        setUpCubeDists(w, h);
        
        needsRepaint = true;
    }
    
    /**
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#hideNotify()
     */
    public void hideNotify() {
        // The game clock is paused while hidden and its value kept for showNotify.
        runningTime = mMenu.stopTimer();
        mHidden = true;
    }
    
    /**
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#showNotify()
     */
    public void showNotify() {
        // A negative runningTime leaves the timer stopped.
        if (runningTime >= 0) { // playing!
            mMenu.startTimer(runningTime);
        }
        synchronized (this) {
            mHidden = false;
            this.notify();
        }
    }
    
    /**
     * Sets up two important fields, used in defining remoteness of cube 
     * camera at start of the game, and during flyings.
     * The main purpose is to map the cube on the available screen.
     * @param w Screen width.
     * @param h Screen height.
     */
    private void setUpCubeDists(int w, int h) {
        /* Use space between logo and bottom for cube */
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_LARGE);
        // The cube must fit the smaller of the width and the height left after two lines of large
        // font. Example: 240x320 with a 20-pixel font gives min(240, 280) = 240.
        float tmpDist = Math.min(w, h - 2 * font.getHeight());
             
        /* 2 * tan (FOVY * 0.5) * mCubeDist = H; the angle is FOVY / 2 in radians */
        float cotan = (float)(1.0 / Math.tan(0.3490658503988659));
        // Distances are per unit of cube size; callers multiply them by the size. Example:
        // 240x320, tmpDist 240 gives min = 1 + 0.85*320*2.747/240 = 4.11 and max =
        // 1.53*320*2.747/240 = 5.60.
        mCubeMinDist = 1.0f + 0.85f * h * cotan / tmpDist;
        mCubeMaxDist = 1.53f * h * cotan / tmpDist;
        
        // In landscape both distances are pulled in (by 0.2 and 0.1 of the same ratio), so the
        // cube fills more of the shorter height.
        if (h < w) {
            mCubeMinDist -= 0.2 * h * cotan / tmpDist;
            mCubeMaxDist -= 0.1 * h * cotan / tmpDist;
        }
    }
    
    /**
     * Lookup for new, unknown class during initialization, if found,
     * it instantiates it and caches it, to be used later by the code.
     */
    private void setDeviceControl() {
        // The class is looked up by name so the game still runs where the vendor API is absent.
        // Any failure there leaves deviceControl null and light control off.
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            deviceControl = (RubikDeviceControlInterface) Class.forName("RubikDeviceControl").newInstance();
        } catch (Exception e) {
            deviceControl = null;
        }
    }
    
    /**
     * Keyboards can vary according to the particular model of Nokia device.
     * When possible, it detects the available set of keys, so to assigne them
     * correctly to specific game functionalities.
     */
    private void detectKeyboardType() {
        // T9 is the default. A match on the platform name decides first and returns, and only then
        // is the keyboard-type property checked.
        keyboardType = KEYBOARD_T9;
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            if (platform.indexOf("NokiaE71") != -1 ||
                platform.indexOf("NokiaE61") != -1 ||
                platform.indexOf("NokiaE63") != -1 ||
                platform.indexOf("NokiaE72") != -1 ||
                platform.indexOf("NokiaC3-00") != -1 ||
                platform.indexOf("Nokia302") != -1 ) {
                keyboardType = KEYBOARD_4_10;
                return;
            }
            if (platform.indexOf("NokiaE55") != -1) {
                keyboardType = KEYBOARD_HALF;
                return;
            }
            if (platform.indexOf("NokiaN97") != -1) {
                keyboardType = KEYBOARD_3_11;
                return;
            }
        }
        String keyboard = System.getProperty("com.nokia.keyboard.type");
        if (keyboard != null) {
            if (keyboard.indexOf("HalfKeyboard") != -1) {
                keyboardType = KEYBOARD_HALF;
            } else if (keyboard.indexOf("LimitedKeyboard4x10") != -1) {
                keyboardType = KEYBOARD_4_10;
            } else if (keyboard.indexOf("LimitedKeyboard3x11") != -1) {
                keyboardType = KEYBOARD_3_11;
            }
        }
    }
    
    /**
     * Maps letter keys of QWERTY-like keyboards to numeric key codes.
     * @param code key code
     */
    private int mapKeyCode(int code) {
        // Letter keys of QWERTY-style layouts are mapped in three rows of three onto keys 1 to 9.
        // Codes without a mapping are returned unchanged.
        if (keyboardType == KEYBOARD_HALF) {
            if ((char)code == 'e' || (char)code == 'E') return KEY_NUM1;
            if ((char)code == 't' || (char)code == 'T') return KEY_NUM2;
            if ((char)code == 'u' || (char)code == 'U') return KEY_NUM3;
            if ((char)code == 'd' || (char)code == 'D') return KEY_NUM4;
            if ((char)code == 'g' || (char)code == 'G') return KEY_NUM5;
            if ((char)code == 'j' || (char)code == 'J') return KEY_NUM6;
            if ((char)code == 'c' || (char)code == 'C') return KEY_NUM7;
            if ((char)code == 'b' || (char)code == 'B') return KEY_NUM8;
            if ((char)code == 'm' || (char)code == 'M') return KEY_NUM9;
        }
        if (keyboardType == KEYBOARD_4_10) {
            if ((char)code == 'r' || (char)code == 'R') return KEY_NUM1;
            if ((char)code == 't' || (char)code == 'T') return KEY_NUM2;
            if ((char)code == 'y' || (char)code == 'Y') return KEY_NUM3;
            if ((char)code == 'f' || (char)code == 'F') return KEY_NUM4;
            if ((char)code == 'g' || (char)code == 'G') return KEY_NUM5;
            if ((char)code == 'h' || (char)code == 'H') return KEY_NUM6;
            if ((char)code == 'v' || (char)code == 'V') return KEY_NUM7;
            if ((char)code == 'b' || (char)code == 'B') return KEY_NUM8;
            if ((char)code == 'n' || (char)code == 'N') return KEY_NUM9;
        }
        if (keyboardType == KEYBOARD_3_11) {
            if ((char)code == 'r' || (char)code == 'R') return KEY_NUM1;
            if ((char)code == 't' || (char)code == 'T') return KEY_NUM2;
            if ((char)code == 'y' || (char)code == 'Y') return KEY_NUM3;
            if ((char)code == 'f' || (char)code == 'F') return KEY_NUM4;
            if ((char)code == 'g' || (char)code == 'G') return KEY_NUM5;
            if ((char)code == 'h' || (char)code == 'H') return KEY_NUM6;
            if ((char)code == 'c' || (char)code == 'C') return KEY_NUM7;
            if ((char)code == 'v' || (char)code == 'V') return KEY_NUM8;
            if ((char)code == 'b' || (char)code == 'B') return KEY_NUM9;
        }
        
        return code;
    }

    /**
     *  (non-Javadoc)
     * @see javax.microedition.lcdui.game.GameCanvas#keyPressed(int)
     */
    protected void keyPressed(int keyCode) {
        keyCode = mapKeyCode(keyCode);
        // Numeric keys are handled only through positive codes. Softkeys and game actions are
        // reached only through non-positive codes.
        if (keyCode > 0) {
            // Numeric input is ignored while rotations are queued or the camera is flying, so a
            // combination cannot start mid-move.
            if ((mCube != null && mCube.numRotations() > 0) ||
                mFly.isFlying()) {
                return;
            }
            if ((currState == STATE_FREE || currState == STATE_COMP || currState == STATE_READ)
                    && keyIsNum(keyCode)) {
                currKey = keyCode;
                showDigit(keyCode);
                // In the ready state the first numeric key clears the label, starts the timer from
                // zero and switches to the timed game. Arrow keys do not.
                if (currState == STATE_READ) {
                    RubikMenu.setUpperLabel("");
                    mMenu.startTimer(0);
                    currState = STATE_COMP;
                }
            }
        } else {
            boolean abort = mFly.isAbortable();
            // Softkeys act only when mFly reports the flying as abortable. Otherwise the code is
            // tried as a game action.
            if (abort && keyCode == mMenu.getPlatformSoftkeyLeftCode()) {
                mMenu.leftSoftkey(currState);
            } else if (abort && keyCode == mMenu.getPlatformSoftkeyRightCode()) {
                mMenu.rightSoftkey(currState);
            } else {
                int gameAction;
                try {
                    gameAction = getGameAction(keyCode);
                } catch (IllegalArgumentException iae) {
                    return;
                }
                switch (gameAction) {
                case Canvas.UP:
                    // An arrow press in play also drops any half-entered combination and hides the
                    // digits. The menu receives every arrow regardless.
                    if (!mFly.isFlying() && (currState == STATE_FREE || currState == STATE_COMP || currState == STATE_READ)) {
                        keyPressed = Canvas.UP;
                        showDigit(0);
                        currKey = 0;
                        mRotateCube = Canvas.UP;
                    }
                    mMenu.upKey(currState);
                    break;
                case Canvas.LEFT:
                    if (!mFly.isFlying() && (currState == STATE_FREE || currState == STATE_COMP || currState == STATE_READ)) {
                        keyPressed = Canvas.LEFT;
                        showDigit(0);
                        currKey = 0;
                        mRotateCube = Canvas.LEFT;
                    }
                    mMenu.leftKey(currState);
                    break;
                case Canvas.RIGHT:
                    if (!mFly.isFlying() && (currState == STATE_FREE || currState == STATE_COMP || currState == STATE_READ)) {
                        keyPressed = Canvas.RIGHT;
                        showDigit(0);
                        currKey = 0;
                        mRotateCube = Canvas.RIGHT;
                    }
                    mMenu.rightKey(currState);
                    break;
                case Canvas.DOWN:
                    if (!mFly.isFlying() && (currState == STATE_FREE || currState == STATE_COMP || currState == STATE_READ)) {
                        keyPressed = Canvas.DOWN;
                        showDigit(0);
                        currKey = 0;
                        mRotateCube = Canvas.DOWN;
                    }
                    mMenu.downKey(currState);
                    break;
                case Canvas.FIRE:
                    // Fire shows all digits only in free or timed play, not in the ready state.
                    if (!mFly.isFlying() && (currState == STATE_FREE || currState == STATE_COMP)) {
                        showDigit(Canvas.FIRE);
                    }
                    mMenu.fireKey(currState);
                    break;
                default:
                    break;
                }
            }
        }
        needsRepaint = true;
    }

    /**
     *  (non-Javadoc)
     * @see javax.microedition.lcdui.game.GameCanvas#keyReleased(int)
     */
    protected void keyReleased(int keyCode) {
        keyPressed = 0;
        if (currState == STATE_FREE || currState == STATE_COMP) {
            // on complete release of a key, combination is effective
            if (keyIsNum(prevKey) && keyIsNum(currKey)) {
                if (mCube != null)
                    mCube.scheduleRotation(prevKey, currKey, 18);
                currKey = 0;
                prevKey = 0;
                showDigit(0);
                needsRepaint = true;
            }
            /* Reset digits if general-purpose fire button is relesed */            
           if (!keyIsNum(currKey)) {
                int gameAction = 0;
                try {
                    gameAction = getGameAction(keyCode);
                } catch (IllegalArgumentException iae) {
                }
                if (gameAction == Canvas.FIRE) {
                    showDigit(0);
                    needsRepaint = true;
                }
            }
            // prevKey takes currKey on every release in play, which arms the next numeric key as
            // the second half.
            prevKey = currKey;
        }        
    }

    /**
     * Handles initial press of a pointer (finger or stylus), propagated to
     * all the upper levels (menu, etc.). It can follow a drag or release.
     * @param x Abscissa of the screen.
     * @param y Ordinate of the screen.
     */
    protected void pointerPressed(int x, int y) {
        // The current camera matrix goes to the touch handler, so a drag is read relative to the
        // view.
        mMenu.setPointerState(currState, x, y, true);
        if (currState == STATE_FREE || currState == STATE_COMP ||
            currState == STATE_READ) {
            mCamTransform.get(buf);
            mTouch.click(x, y, buf);
        }
    }

    /**
     * Handles release of a pointer (finger or stylus), after a press,
     * with possible drag in between.
     * @param x Abscissa of the screen.
     * @param y Ordinate of the screen.
     */
    protected void pointerReleased(int x, int y) {
        mMenu.tryPress(currState, x, y);
        if (currState == STATE_FREE || currState == STATE_COMP || 
            currState == STATE_READ) {
            mTouch.unclick(x, y);
        }
    }

    /**
     * Handles dragging of a pointer (finger or stylus), after a previous
     * pose over the screen without release. The drag is reported to the
     * menu and, while playing, to the touch handler moving the cube.
     * @param x Abscissa of the screen.
     * @param y Ordinate of the screen.
     */
    protected void pointerDragged(int x, int y) {
        mMenu.setPointerState(currState, x, y, false);
        if (currState == STATE_FREE || currState == STATE_COMP ||
            currState == STATE_READ) {
            mCamTransform.get(buf);
            mTouch.drag(x, y, buf);
        }
    }

    /**
     * Eventually activates measurement of FPS during animation loop.
     * @param track On/off state.
     */
    public void setFPSTracking(boolean track) {
        if (track) {
            // Turning tracking on restarts the sum and the count.
            fpsTrackingOn = true;
            averageFPS = 0;
            numProbes = 0;
        } else {
            fpsTrackingOn = false;
        }
    }

    /**
     * Retrieves average frame-per-second rate of the animation loop (possibly
     * active).
     */
    public float getAverageFPS() {
        // averageFPS holds the running sum of samples, not the mean. The mean is sum/probes, and
        // it is 0 before any probe.
        if (numProbes > 0) {
            return (float) averageFPS / numProbes;
        } else {
            return 0.0f;
        }
    }

    /**
     * Sets current state of the automaton.
     * @param state One of the constants in RubikWorld class.
     * @see RubikWorld
     */
    public void setState(int state) {
        currState = state;
    }

    /**
     * Retrieves current state of the automaton.
     */
    public int getState() {
        return currState;
    }

    /**
     * Gets the menu.
     * @return mMenu Reference to the menu object tracked by this class.
     */
    public RubikMenu getMenu() {
        return mMenu;
    }

    /**
     * Gets the cube.
     * @return mCube Reference to the cube object tracked by this class.
     */
    public RubikCube getCube() {
        return mCube;
    }

    /**
     * Gets the fly automaton (for camera motion).
     * @return mFly Reference to the fly automaton tracked by this class.
     */
    public RubikFlying getFly() {
        return mFly;
    }
    
    /**
     * If set to true, brings about a paint of the world to the screen.
     * @param repaint True to repaint the screen.
     */
    public static void setRepaint(boolean repaint) {
        needsRepaint = repaint;
    }

    /**
     * Starts a new thread for animation of the rotating cube.
     */
    public void start() {
        // mRunning keeps a second call from starting another paint thread.
        if (!mRunning) {
            mRunning = true;
            mPaintThrd = new Thread(this);
            mPaintThrd.start();
        }
    }

    /**
     *  (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        int currentRotations = 0;
        
        while (true) {
            long time = System.currentTimeMillis();

            if (currState == STATE_FREE || currState == STATE_COMP || 
                currState == STATE_READ) {
                simulateWorld(keyPressed);
            }

            if (currState == STATE_INIT)
                animateInit();

            currentRotations = (mCube == null) ? 0 : mCube.numRotations();
            draw();
            
            // When the last pending rotation has just completed,
            // check whether the cube is solved.
            if (mCube != null && currentRotations > 0 && mCube.numRotations() == 0) {
                // Only a timed game ends on a solved cube. In free play the solved flag is just
                // passed to the menu.
                if (currState == STATE_COMP && mCube.isSolved()) {
                    setState(STATE_SOLV);
                    mMenu.winningSequence();
                }
                if (currState == STATE_FREE) {
                    mMenu.setSolved(mCube.isSolved());
                }
            }
            
            // Try not to occupy too much CPU
            time = System.currentTimeMillis() - time;
            if (fpsTrackingOn) {
                // A frame measured as 0 ms counts as 100 fps, which avoids dividing by zero.
                int fps = (time > 0) ? (1000 / (int) time) : 100;
                RubikMenu.setFPS(fps);
                averageFPS += fps;
                numProbes += 1;
            }
            try {
                synchronized (this) {
                    // While the canvas is hidden the loop blocks here until showNotify calls
                    // notify, so nothing is simulated or drawn in the background.
                    if (mHidden) {
                        this.wait();
                    }
                }
            } catch (InterruptedException ire) {
            }
            try {
                // The loop aims at about 70 ms per frame. Example: a 25 ms frame sleeps 45 ms, a
                // 60 ms or slower frame sleeps 10 ms, and a negative duration (the clock stepped
                // back) sleeps 200 ms.
                Thread.sleep((time < 0) ? 200 : (time < 60) ? 70 - (int) time
                        : 10);
            } catch (InterruptedException ire) {
            }
        }
    }

    /**
     * Distance from the camera to the cube centre. It must always equal the z translation built
     * into mCamTransform, because moveCam and setCubesize undo it by translating by -mCubeCurDist.
     * setCamDist changes only this number, not the transform.
     */
    private float mCubeCurDist;

    /**
     * Per unit of cube size. They are static, so they are shared and recomputed on every size
     * change.
     */
    public static float mCubeMaxDist;
    public static float mCubeMinDist;

    /**
     * Changes size of the cube and rebuilds corresponding objects.
     * @param size New size of the cube.
     * @return True if successful; the only reason for false is existing flying.
     */
    public boolean setCubesize(int size) {
        if (mFly.isFlying())
            return false;
        // Only sizes 2 to 4 that differ from the stored one rebuild anything. An out-of-range or
        // unchanged size still returns true.
        if (size > 1 && size <= RubikRMS.MAX_CUBE && RubikRMS.getCubesize() != size) {
            RubikRMS.setCubesize(size);

            /*
             * Before creating the new cube model, whose size can be different
             * from the current one, rescale the camera distance to the new
             * size.
             */
            mCamTransform.postTranslate(0, 0, -mCubeCurDist);
            mCubeCurDist = size * mCubeMinDist;
            mCamTransform.postTranslate(0, 0, mCubeCurDist);
            // The old models are released and collected before the new ones are built, so both
            // sets are never held at once.
            mCube = null;
            mDigits = null;
            System.gc();
            mCube = new RubikCube(this);
            mDigits = new RubikDigits(this);
            System.gc();
        }
        return true;
    }

    /**
     * Tests whether a key codification corresponds to a key of the numeric
     * keyboard.
     * @param key A key code as one of the KEY_NUM-- of class Canvas.
     * @return True if the key is one of the numeric keys.
     */
    private boolean keyIsNum(int key) {
        // Keys 1, 2, 4 and 5 always count as digits. Keys 3, 6, 7, 8 and 9 count only for cubes of
        // size 3 or more, so a 2-size cube uses a 2x2 block of the keypad.
        if (key == KEY_NUM1 || key == KEY_NUM2 || key == KEY_NUM4 || 
            key == KEY_NUM5 ||
            ((key == KEY_NUM3 || key == KEY_NUM6 || key == KEY_NUM7 || 
              key == KEY_NUM8 || key == KEY_NUM9) && RubikRMS.getCubesize() >= 3))
            return true;
        return false;
    }

    /**
     * Moves the camera around the cube, by a rotation to the given axes.
     * @param angleH Angle to be added to current horizontal rotation about vertical.
     * @param angleV Angle to be added to current vertical rotation about horizontal.
     */
    public void moveCam(float angleH, float angleV) {
        // Moving in to the cube centre, rotating, then moving back out orbits the camera around
        // the origin. Rotating without the two translations would spin the camera in place.
        mCamTransform.postTranslate(0, 0, -mCubeCurDist);
        if (angleH != 0.0f) {
            mCamTransform.postRotate(angleH, 0, 1, 0);
        }        
        if (angleV != 0.0f) {
            mCamTransform.postRotate(angleV, 1, 0, 0);
        }
        mCamTransform.postTranslate(0, 0, mCubeCurDist);
    }

    /**
     * Sets reference cube-camera distance.
     * @param z New distance.
     */
    public void setCamDist(float z) {
        mCubeCurDist = z;
    }
    
    /**
     * Starts moving the camera to the specified position and orientation, by
     * installing a new flying.
     * @param to The new camera position, coded as 4x4 matrix.
     * @param dist The new camera-cube distance.
     * @param speed Number of iterative steps to keep a fixed deltas in position.
     */
    public void flyTo(float[] to, float dist, int speed, boolean abort) {
        // The current camera matrix is saved into camBack before the flying starts. flyBack can
        // then return to it, but each new flyTo overwrites camBack.
        mCamTransform.get(camBack);
        mFly.startFlying(camBack, mCubeCurDist, to, dist, speed, abort);
        needsRepaint = true;
    }

    /**
     * Restores current camera position to the state it was in before the current 
     * flying took place.
     */
    public void flyBack(boolean abort) {
        // camBack is copied into buf first because flyTo overwrites camBack with the current
        // camera before it starts the flight. Passing camBack directly would fly to where the
        // camera already is.
        for (int i = 0; i < 16; i++) {
            buf[i] = camBack[i];
        }
        // The return flight uses the far distance and 10 steps.
        flyTo(buf, RubikRMS.getCubesize() * mCubeMaxDist, 10, abort);
        needsRepaint = true;
    }

    /**
     * Starts a random flying of the camera from its current position,
     * keeping camera distance constant.
     * @param speed Number of iterative steps to keep a fixed deltas in position.
     */
    public void flyRandom(int speed) {
        mCamTransform.get(buf);
        mFly.startRandomFlying(buf, mCubeCurDist, speed);
        needsRepaint = true;
    }

    /**
     * Instruct the rendering cycle to paint the digits corresponding to
     * the eventual key is specified.
     * @param digit A key code in 1-9, as the KEY_NUM-- codes used by the lcdui
     * Canvas object, Canvas.FIRE to show all digits, or 0 to hide them.
     */
    public void showDigit(int digit) {
        // A bitmask of digits to draw. Bits 0 to 8 stand for keys 1 to 9, Canvas.FIRE sets all
        // nine (0x1ff), 0 clears them, and other values are ignored.
        switch (digit) {
        case 0:
            showDigit = 0x000;
            break;
        case KEY_NUM1:
            showDigit |= 0x001;
            break;
        case KEY_NUM2:
            showDigit |= 0x002;
            break;
        case KEY_NUM3:
            showDigit |= 0x004;
            break;
        case KEY_NUM4:
            showDigit |= 0x008;
            break;
        case KEY_NUM5:
            showDigit |= 0x010;
            break;
        case KEY_NUM6:
            showDigit |= 0x020;
            break;
        case KEY_NUM7:
            showDigit |= 0x040;
            break;
        case KEY_NUM8:
            showDigit |= 0x080;
            break;
        case KEY_NUM9:
            showDigit |= 0x100;
            break;
        case Canvas.FIRE:
            showDigit = 0x1ff;
            break;
        default:
            break;
        }
    }

    /**
     * Tests whether current context indicates that during the painting cycle
     * the reference frame is in rotation.
     * @return True iff the user is driving some rotation of the camera right now. 
     */
    private boolean cameraIsMoving() {
        if (horz == 0 && vert == 0 && keyPressed != Canvas.UP
                && keyPressed != Canvas.DOWN && keyPressed != Canvas.LEFT
                && keyPressed != Canvas.RIGHT && !mFly.isFlying()) {
            return false;
        }
        return true;
    }
    
    /**
     * Sets up background color, as obtained by the initial uplifting fade.
     */
    private void animateInit() {
        if (initFrame == 0) {
            // The intro flight and the callback are queued on the first frame only. callbackFunc
            // then leaves STATE_INIT, which stops the calls from run. The target is the camera's
            // own straight-on front view, so the intro only zooms in.
            mCamTransform.get(buf);
            mMenu.getAuto().assignFlyingTask(buf, RubikRMS.getCubesize() * mCubeMinDist, 50, true);
            mMenu.getAuto().assignCallbackTask(this, 0);
            mMenu.getAuto().doWork();
        }
        if (initFrame < 7) {
            ++initFrame;
            // The grey level is copied into R, G and B by multiplying by 0x010101. Frame 1 gives
            // (int)(6/7*255) = 218, that is 0xDADADA, and frame 7 gives black.
            mBackground.setColor(((int)(-getInitFraction() * 255)) * 0x010101);
        }
    }
    
    /**
     * To implement RubikAutomatCallback interface.
     * (non-Javadoc)
     * @see rubik.RubikAutomatCallback#callbackFunc(int)
     */
    public void callbackFunc(int sig) {
        initCamBack();
        currState = STATE_MAIN;
    }
    
    /**
     * Resets the stored camera orientation to the default front view.
     */
    public void initCamBack() {
        // The yaw of 30 and pitch of -30 match the FRONT_0 transform in flySmart (330 equals -30).
        // mRotState is reset alongside it so the two stay in step.
        mTmpTransform.setIdentity();
        mTmpTransform.postRotate(30, 0, 1, 0);
        mTmpTransform.postRotate(-30, 1, 0, 0);
        mTmpTransform.get(camBack);
        mRotState = FRONT_0;
    }
    
    /**
     * @param rotState the rotState to set
     */
    public void setRotState(int rotState) {
        mRotState = rotState;
    }
    
    /**
     * @return Fraction of the initial fade, going from -1 to 0.
     */
    public float getInitFraction() {
        // Example: initFrame 0 gives -1, 7 gives 0.
        return (initFrame / 7.f) - 1.f;
    }

    /**
     * Flies the camera to the orientation reached from the current one
     * by a right-angled rotation in the direction of the given key.
     * @param key A game action (Canvas.UP, DOWN, LEFT or RIGHT).
     */
    public void flySmart(int key) {
        int flyTo = mRotState;
        // The table covers 24 orientations, six faces times four quarter turns. Each entry must
        // name the orientation reached by one right-angled turn from the matching transform below,
        // or the camera flight would not match the state.
        switch (mRotState) {
        case FRONT_0:
            if (key == Canvas.UP)
                flyTo = BOTTOM_0;
            else if (key == Canvas.DOWN)
                flyTo = TOP_0;
            else if (key == Canvas.LEFT)
                flyTo = RIGHT_0;
            else if (key == Canvas.RIGHT)
                flyTo = LEFT_0;
            break;
        case FRONT_1:
            if (key == Canvas.UP)
                flyTo = LEFT_1;
            else if (key == Canvas.DOWN)
                flyTo = RIGHT_1;
            else if (key == Canvas.LEFT)
                flyTo = BOTTOM_1;
            else if (key == Canvas.RIGHT)
                flyTo = TOP_1;
            break;
        case FRONT_2:
            if (key == Canvas.UP)
                flyTo = TOP_2;
            else if (key == Canvas.DOWN)
                flyTo = BOTTOM_2;
            else if (key == Canvas.LEFT)
                flyTo = LEFT_2;
            else if (key == Canvas.RIGHT)
                flyTo = RIGHT_2;
            break;
        case FRONT_3:
            if (key == Canvas.UP)
                flyTo = RIGHT_3;
            else if (key == Canvas.DOWN)
                flyTo = LEFT_3;
            else if (key == Canvas.LEFT)
                flyTo = TOP_3;
            else if (key == Canvas.RIGHT)
                flyTo = BOTTOM_3;
            break;
        case BACK_0:
            if (key == Canvas.UP)
                flyTo = BOTTOM_2;
            else if (key == Canvas.DOWN)
                flyTo = TOP_2;
            else if (key == Canvas.LEFT)
                flyTo = LEFT_0;
            else if (key == Canvas.RIGHT)
                flyTo = RIGHT_0;
            break;
        case BACK_1:
            if (key == Canvas.UP)
                flyTo = RIGHT_1;
            else if (key == Canvas.DOWN)
                flyTo = LEFT_1;
            else if (key == Canvas.LEFT)
                flyTo = BOTTOM_3;
            else if (key == Canvas.RIGHT)
                flyTo = TOP_3;
            break;
        case BACK_2:
            if (key == Canvas.UP)
                flyTo = TOP_0;
            else if (key == Canvas.DOWN)
                flyTo = BOTTOM_0;
            else if (key == Canvas.LEFT)
                flyTo = RIGHT_2;
            else if (key == Canvas.RIGHT)
                flyTo = LEFT_2;
            break;
        case BACK_3:
            if (key == Canvas.UP)
                flyTo = LEFT_3;
            else if (key == Canvas.DOWN)
                flyTo = RIGHT_3;
            else if (key == Canvas.LEFT)
                flyTo = TOP_1;
            else if (key == Canvas.RIGHT)
                flyTo = BOTTOM_1;
            break;
        case LEFT_0:
            if (key == Canvas.UP)
                flyTo = BOTTOM_3;
            else if (key == Canvas.DOWN)
                flyTo = TOP_1;
            else if (key == Canvas.LEFT)
                flyTo = FRONT_0;
            else if (key == Canvas.RIGHT)
                flyTo = BACK_0;
            break;
        case LEFT_1:
            if (key == Canvas.UP)
                flyTo = BACK_1;
            else if (key == Canvas.DOWN)
                flyTo = FRONT_1;
            else if (key == Canvas.LEFT)
                flyTo = BOTTOM_0;
            else if (key == Canvas.RIGHT)
                flyTo = TOP_2;
            break;
        case LEFT_2:
            if (key == Canvas.UP)
                flyTo = TOP_3;
            else if (key == Canvas.DOWN)
                flyTo = BOTTOM_1;
            else if (key == Canvas.LEFT)
                flyTo = BACK_2;
            else if (key == Canvas.RIGHT)
                flyTo = FRONT_2;
            break;
        case LEFT_3:
            if (key == Canvas.UP)
                flyTo = FRONT_3;
            else if (key == Canvas.DOWN)
                flyTo = BACK_3;
            else if (key == Canvas.LEFT)
                flyTo = TOP_0;
            else if (key == Canvas.RIGHT)
                flyTo = BOTTOM_2;
            break;
        case RIGHT_0:
            if (key == Canvas.UP)
                flyTo = BOTTOM_1;
            else if (key == Canvas.DOWN)
                flyTo = TOP_3;
            else if (key == Canvas.LEFT)
                flyTo = BACK_0;
            else if (key == Canvas.RIGHT)
                flyTo = FRONT_0;
            break;
        case RIGHT_1:
            if (key == Canvas.UP)
                flyTo = FRONT_1;
            else if (key == Canvas.DOWN)
                flyTo = BACK_1;
            else if (key == Canvas.LEFT)
                flyTo = BOTTOM_2;
            else if (key == Canvas.RIGHT)
                flyTo = TOP_0;
            break;
        case RIGHT_2:
            if (key == Canvas.UP)
                flyTo = TOP_1;
            else if (key == Canvas.DOWN)
                flyTo = BOTTOM_3;
            else if (key == Canvas.LEFT)
                flyTo = FRONT_2;
            else if (key == Canvas.RIGHT)
                flyTo = BACK_2;
            break;
        case RIGHT_3:
            if (key == Canvas.UP)
                flyTo = BACK_3;
            else if (key == Canvas.DOWN)
                flyTo = FRONT_3;
            else if (key == Canvas.LEFT)
                flyTo = TOP_2;
            else if (key == Canvas.RIGHT)
                flyTo = BOTTOM_0;
            break;
        case TOP_0:
            if (key == Canvas.UP)
                flyTo = FRONT_0;
            else if (key == Canvas.DOWN)
                flyTo = BACK_2;
            else if (key == Canvas.LEFT)
                flyTo = RIGHT_1;
            else if (key == Canvas.RIGHT)
                flyTo = LEFT_3;
            break;
        case TOP_1:
            if (key == Canvas.UP)
                flyTo = LEFT_0;
            else if (key == Canvas.DOWN)
                flyTo = RIGHT_2;
            else if (key == Canvas.LEFT)
                flyTo = FRONT_1;
            else if (key == Canvas.RIGHT)
                flyTo = BACK_3;
            break;
        case TOP_2:
            if (key == Canvas.UP)
                flyTo = BACK_0;
            else if (key == Canvas.DOWN)
                flyTo = FRONT_2;
            else if (key == Canvas.LEFT)
                flyTo = LEFT_1;
            else if (key == Canvas.RIGHT)
                flyTo = RIGHT_3;
            break;
        case TOP_3:
            if (key == Canvas.UP)
                flyTo = RIGHT_0;
            else if (key == Canvas.DOWN)
                flyTo = LEFT_2;
            else if (key == Canvas.LEFT)
                flyTo = BACK_1;
            else if (key == Canvas.RIGHT)
                flyTo = FRONT_3;
            break;
        case BOTTOM_0:
            if (key == Canvas.UP)
                flyTo = BACK_2;
            else if (key == Canvas.DOWN)
                flyTo = FRONT_0;
            else if (key == Canvas.LEFT)
                flyTo = RIGHT_3;
            else if (key == Canvas.RIGHT)
                flyTo = LEFT_1;
            break;
        case BOTTOM_1:
            if (key == Canvas.UP)
                flyTo = LEFT_2;
            else if (key == Canvas.DOWN)
                flyTo = RIGHT_0;
            else if (key == Canvas.LEFT)
                flyTo = BACK_3;
            else if (key == Canvas.RIGHT)
                flyTo = FRONT_1;
            break;
        case BOTTOM_2:
            if (key == Canvas.UP)
                flyTo = FRONT_2;
            else if (key == Canvas.DOWN)
                flyTo = BACK_0;
            else if (key == Canvas.LEFT)
                flyTo = LEFT_3;
            else if (key == Canvas.RIGHT)
                flyTo = RIGHT_1;
            break;
        case BOTTOM_3:
            if (key == Canvas.UP)
                flyTo = RIGHT_2;
            else if (key == Canvas.DOWN)
                flyTo = LEFT_0;
            else if (key == Canvas.LEFT)
                flyTo = FRONT_3;
            else if (key == Canvas.RIGHT)
                flyTo = BACK_1;
            break;
        default:
            break;
        }

        // A key with no entry for the current orientation leaves flyTo unchanged, so nothing
        // flies.
        if (flyTo != mRotState) {
            mTmpTransform.setIdentity();
            // mRotState is updated before the flight starts. A further arrow press is worked out
            // from the target orientation.
            mRotState = flyTo;
            // Each orientation first puts the chosen face and quarter turn toward +z. It then
            // applies the same 30-degree yaw and 330-degree pitch as initCamBack, so all 24 views
            // share one viewing angle.
            switch (flyTo) {
            case FRONT_0:
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case FRONT_1:
                mTmpTransform.postRotate(270, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case FRONT_2:
                mTmpTransform.postRotate(180, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case FRONT_3:
                mTmpTransform.postRotate(90, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case BACK_0:
                mTmpTransform.postRotate(210, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case BACK_1:
                mTmpTransform.postRotate(90, 0, 0, 1);
                mTmpTransform.postRotate(210, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case BACK_2:
                mTmpTransform.postRotate(180, 0, 0, 1);
                mTmpTransform.postRotate(210, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case BACK_3:
                mTmpTransform.postRotate(270, 0, 0, 1);
                mTmpTransform.postRotate(210, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case LEFT_0:
                mTmpTransform.postRotate(300, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case LEFT_1:
                mTmpTransform.postRotate(270, 0, 1, 0);
                mTmpTransform.postRotate(270, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case LEFT_2:
                mTmpTransform.postRotate(270, 0, 1, 0);
                mTmpTransform.postRotate(180, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case LEFT_3:
                mTmpTransform.postRotate(270, 0, 1, 0);
                mTmpTransform.postRotate(90, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case RIGHT_0:
                mTmpTransform.postRotate(120, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case RIGHT_1:
                mTmpTransform.postRotate(90, 0, 1, 0);
                mTmpTransform.postRotate(270, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case RIGHT_2:
                mTmpTransform.postRotate(180, 0, 0, 1);
                mTmpTransform.postRotate(300, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case RIGHT_3:
                mTmpTransform.postRotate(90, 0, 1, 0);
                mTmpTransform.postRotate(90, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case TOP_0:
                mTmpTransform.postRotate(270, 1, 0, 0);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case TOP_1:
                mTmpTransform.postRotate(270, 0, 0, 1);
                mTmpTransform.postRotate(300, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case TOP_2:
                mTmpTransform.postRotate(270, 1, 0, 0);
                mTmpTransform.postRotate(180, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case TOP_3:
                mTmpTransform.postRotate(90, 0, 0, 1);
                mTmpTransform.postRotate(120, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case BOTTOM_0:
                mTmpTransform.postRotate(90, 1, 0, 0);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case BOTTOM_1:
                mTmpTransform.postRotate(90, 1, 0, 0);
                mTmpTransform.postRotate(270, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case BOTTOM_2:
                mTmpTransform.postRotate(90, 1, 0, 0);
                mTmpTransform.postRotate(180, 0, 0, 1);
                mTmpTransform.postRotate(30, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            case BOTTOM_3:
                mTmpTransform.postRotate(90, 0, 0, 1);
                mTmpTransform.postRotate(300, 0, 1, 0);
                mTmpTransform.postRotate(330, 1, 0, 0);
                break;
            }
            mTmpTransform.get(buf);
            // The flight uses the far distance and 25 steps, and it can be aborted.
            flyTo(buf, RubikRMS.getCubesize() * mCubeMaxDist, 25, true);
        }
    }

    /**
     * Apply the automaton rules for the evolution of camera position.
     * Depending on the current rotation method, it either accelerates and
     * decelerates a free rotation of the camera driven by the pressed keys,
     * or flies the camera to the next aligned face orientation.
     * @param key A game action.
     */
    private void simulateWorld(int key) {
        if (RubikRMS.getRotMethod() == 1) { // Roll and pitch
            // Speeds are degrees per frame. Holding a key adds 1 per frame up to 10. After release
            // the speed decays by 2 down to 4, then by 1. Example: from 10 it goes 8, 6, 4, 2, 1,
            // 0, stopping in six frames.
            final int MAX_ROTATION = 9;

            if (key == Canvas.LEFT || key == Canvas.RIGHT || horz != 0) {
                if (key == Canvas.LEFT && horz <= MAX_ROTATION)
                    horz += 1;
                if (key == Canvas.RIGHT && horz >= -MAX_ROTATION)
                    horz -= 1;
                if (key != Canvas.RIGHT && key != Canvas.LEFT) {
                    if (horz <= -4) {
                        horz += 2;
                    } else if (horz < 0) {
                        horz += 1;
                    } else if (horz >= 4) {
                        horz -= 2;
                    } else if (horz > 0) {
                        horz -= 1;
                    }
                }
            }
            if (key == Canvas.DOWN || key == Canvas.UP || vert != 0) {
                if (key == Canvas.DOWN && vert >= -MAX_ROTATION)
                    vert -= 1;
                if (key == Canvas.UP && vert <= MAX_ROTATION)
                    vert += 1;
                if (key != Canvas.UP && key != Canvas.DOWN) {
                    if (vert <= -4) {
                        vert += 2;
                    } else if (vert < 0) {
                        vert += 1;
                    } else if (vert >= 4) {
                        vert -= 2;
                    } else if (vert > 0) {
                        vert -= 1;
                    }
                }
            }

            if (horz != 0 || vert != 0) {
                moveCam(horz, vert);
            }
        } else { // face alignment
            // mRotateCube is a one-shot request: it is consumed and reset to Canvas.FIRE, so one
            // arrow press causes one face-to-face flight.
            if (mRotateCube != Canvas.FIRE) {
                flySmart(mRotateCube);
                mRotateCube = Canvas.FIRE;
            }
        }
    }

    /**
     * (non-Javadoc)
     * Paints the whole scene.
     */
    private void draw() {
        if (!needsRepaint)
            return;
        
        /* Forcing first repaint */
        if (firstRender) {
            firstRender = false;
        } else if (currState != STATE_INIT && !cameraIsMoving() && mCube != null &&
                mCube.numRotations() == 0) {
            needsRepaint = false;
        }

        // bindTarget claims the canvas Graphics for M3G. Every path from here must reach
        // releaseTarget below, and the 2D menu may draw only after that release.
        mGraphics3D.bindTarget(g, true, Graphics3D.TRUE_COLOR |
                Graphics3D.ANTIALIAS | Graphics3D.DITHER);

        /* Set the viewport to draw the 3D scene into */
        mGraphics3D.setViewport(0, 0, getWidth(), getHeight());

        mGraphics3D.clear(mBackground);
        mGraphics3D.resetLights();

        if (mFly.isFlying()) {
            // During a flying the camera transform becomes whatever computeFlying returns. moveCam
            // and the light code then use that object.
            mCamTransform = mFly.computeFlying();
        }
        mGraphics3D.setCamera(mCamera, mCamTransform);
        
        /* If closer than the maximal distance, tilt the light according
         * to the distance. */
        if (mCubeCurDist < RubikRMS.getCubesize() * mCubeMaxDist) {
            mTmpTransform.setIdentity();
            mTmpTransform.postMultiply(mCamTransform);
            // The light tilts about the (1,1,0) axis by 35 degrees for each unit the camera sits
            // inside the far distance. Example: size 3, max 5.60, distance 12.33 gives
            // 35*(5.60-4.11) = 52 degrees.
            mTmpTransform.postRotate(35.0f * (mCubeMaxDist - mCubeCurDist / 
                    RubikRMS.getCubesize()), 1.0f, 1.0f, 0.0f);
            mGraphics3D.addLight(mLight, mTmpTransform);
        } else {
            mGraphics3D.addLight(mLight, mCamTransform);
        }

        /* Render the cube model, if required */
        if (mCube != null)
            mCube.render(mGraphics3D);
        
        /* Render onto the cube digits, if required */
        if (showDigit != 0 && mDigits != null) {
            int face = getFrontFace();
            mDigits.render(mGraphics3D, face, getFaceOrientation(face), showDigit);
        }

        mGraphics3D.releaseTarget();
            
        mMenu.render(currState);
        flushGraphics();
       
        /* Keep the display lights on */
        if (deviceControl != null) {
            // Display lights are refreshed on every drawn frame. Any failure drops deviceControl
            // for the rest of the run.
            try {
                deviceControl.setLights(0, 100);
            } catch (Exception e) {
                deviceControl = null;
            }
        }
    }

    /**
     * Tests whether the camera lies beyond the plane of the given face.
     * @param face Face index, from 0 to 5.
     * @return True iff the camera is beyond the face plane; true for
     * any other index.
     */
    public boolean faceIsVisible(int face) {
        // get returns the matrix row-major, so buf[3], buf[7] and buf[11] are the camera position
        // x, y and z. Faces 0 and 1 lie on +z and -z, faces 2 and 3 on -x and +x, and faces 4 and
        // 5 on +y and -y.
        mCamTransform.get(buf);
        switch (face) {
        case RubikCube.FRONT:
            if (buf[11] > RubikRMS.getCubesize()) {
                return true;
            }
            break;
        case RubikCube.BACK:
            if (-buf[11] > RubikRMS.getCubesize()) {
                return true;
            }
            break;
        case RubikCube.LEFT:
            if (-buf[3] > RubikRMS.getCubesize()) {
                return true;
            }
            break;
        case RubikCube.RIGHT:
            if (buf[3] > RubikRMS.getCubesize()) {
                return true;
            }
            break;
        case RubikCube.TOP:
            if (buf[7] > RubikRMS.getCubesize()) {
                return true;
            }
            break;
        case RubikCube.BOTTOM:
            if (-buf[7] > RubikRMS.getCubesize()) {
                return true;
            }
            break;
        default:
            return true;
        }
        return false;
    }
    
    /**
     * Retrieves the face currently closest to the position of the camera.
     * @return The face index, from 0 to 5, or -1 if none is found.
     */
    public int getFrontFace() {
        // The front face is the one whose axis carries the camera coordinate of largest magnitude.
        // The mix of strict and non-strict comparisons makes exactly one face win on ties.
        mCamTransform.get(buf);
        if (buf[11] > buf[3] && buf[11] >= -buf[3] && 
            buf[11] > buf[7] && buf[11] >= -buf[7]) {
            return RubikCube.FRONT;
        }
        if (buf[11] < buf[3] && buf[11] <= -buf[3] &&
            buf[11] < buf[7] && buf[11] <= -buf[7]) {
            return RubikCube.BACK;
        }
        if (buf[3] >= buf[7] && buf[3] > -buf[11] &&
            buf[3] >= buf[7] && buf[3] > -buf[7]) {
            return RubikCube.RIGHT;
        }
        if (buf[3] <= buf[11] && buf[3] < -buf[11] &&
            buf[3] <= buf[7] && buf[3] < -buf[7]) {
            return RubikCube.LEFT;
        }
        if (buf[7] > buf[11] && buf[7] >= -buf[11] &&
            buf[7] > buf[3] && buf[7] >= -buf[3]) {
            return RubikCube.TOP;
        }
        if (buf[7] < buf[11] && buf[7] <= -buf[11] &&
            buf[7] < buf[3] && buf[7] <= -buf[3]) {
            return RubikCube.BOTTOM;
        }
        return RubikCube.NONE;
    }
    
    /**
     * Gets the current rotation orientation of a digit to be put on a face.
     * Computing most parallel face's y axis, through dot products, it is
     * possible trasnform such face's a local x axis on it, so to determine the
     * rotation for glyphs (digits) drawn on the  face.
     * @param face Face index, from 0 to 5.
     * @return Number of quarter turns, from 0 to 3.
     */
    public int getFaceOrientation(int face) {
        /* Ok, computing most parallel face's y axis, through dot
         * products, it is possible trasnform such face's a local x
         * axis on it, so to determine the rotation for glyphs
         * (digits) drawn on the specific face. */
        mCamTransform.get(buf);
        // buf[1], buf[5] and buf[9] are the x, y and z parts of the camera's up axis. The
        // component that dominates in the face's plane picks how many quarter turns the digits
        // need. Index 0 is the fallback.
        switch (face) {
        case RubikCube.FRONT:
            if (buf[5] >= buf[1] && buf[5] > -buf[1]) {
                return 0;
            }
            if (buf[5] < buf[1] && buf[5] > -buf[1]) {
                return 1;
            }
            if (buf[5] < buf[1] && buf[5] <= -buf[1]) {
                return 2;
            }
            if (buf[5] >= buf[1] && buf[5] <= -buf[1]) {
                return 3;
            }
            break;
        case RubikCube.BACK:
            if (buf[5] >= buf[1] && buf[5] > -buf[1]) {
                return 0;
            }
            if (buf[5] < buf[1] && buf[5] > -buf[1]) {
                return 3;
            }
            if (buf[5] < buf[1] && buf[5] <= -buf[1]) {
                return 2;
            }
            if (buf[5] >= buf[1] && buf[5] <= -buf[1]) {
                return 1;
            }
            break;
        case RubikCube.LEFT:
            if (buf[5] >= buf[9] && buf[5] > -buf[9]) {
                return 0;
            }
            if (buf[5] < buf[9] && buf[5] > -buf[9]) {
                return 1;
            }
            if (buf[5] < buf[9] && buf[5] <= -buf[9]) {
                return 2;
            }
            if (buf[5] >= buf[9] && buf[5] <= -buf[9]) {
                return 3;
            }
            break;
        case RubikCube.RIGHT:
            if (buf[5] >= buf[9] && buf[5] > -buf[9]) {
                return 0;
            }
            if (buf[5] < buf[9] && buf[5] > -buf[9]) {
                return 3;
            }
            if (buf[5] < buf[9] && buf[5] <= -buf[9]) {
                return 2;
            }
            if (buf[5] >= buf[9] && buf[5] <= -buf[9]) {
                return 1;
            }
            break;
        case RubikCube.TOP:
            if (buf[1] >= buf[9] && buf[1] > -buf[9]) {
                return 1;
            }
            if (buf[1] < buf[9] && buf[1] > -buf[9]) {
                return 2;
            }
            if (buf[1] < buf[9] && buf[1] <= -buf[9]) {
                return 3;
            }
            if (buf[1] >= buf[9] && buf[1] <= -buf[9]) {
                return 0;
            } 
            break;
        case RubikCube.BOTTOM:
            if (buf[1] >= buf[9] && buf[1] > -buf[9]) {
                return 1;
            }
            if (buf[1] < buf[9] && buf[1] > -buf[9]) {
                return 0;
            }
            if (buf[1] < buf[9] && buf[1] <= -buf[9]) {
                return 3;
            }
            if (buf[1] >= buf[9] && buf[1] <= -buf[9]) {
                return 2;
            }
            break;
        default:
            break;
        }
        return 0;
    }
}
