/*
 * Drives the MIDlet life cycle around a GameCanvas kept in a static field. The first startApp
 * builds a canvas with the two-argument constructor and starts its thread, and later starts call
 * showNotify on the stored canvas. createCanvas and recreateCanvas put a new canvas on the
 * display, pauseApp calls hideNotify, and exitApp drops the canvas before notifyDestroyed.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class Main extends MIDlet
{
    public static GameCanvas canvas;
    public static int startCount;

    public void startApp() throws MIDletStateChangeException {
        if (this.startCount == 0) {
            new GameCanvas(this, 0).startThread();
            ++this.startCount;
        }
        else {
            this.resumeCanvas();
        }
    }

    public void pauseApp() {
        Main.canvas.hideNotify();
    }

    public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    }

    public final void exitApp() {
        Main.canvas = null;
        this.notifyDestroyed();
    }

    public void createCanvas() {
        Main.canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(Main.canvas);
    }

    public void resumeCanvas() throws MIDletStateChangeException {
        Main.canvas.showNotify();
    }

    public void recreateCanvas() {
        this.createCanvas();
    }

    public void resumeGame() throws MIDletStateChangeException {
        this.resumeCanvas();
    }

    static {
        Main.startCount = 0;
    }
}
