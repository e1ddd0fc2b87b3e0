import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** SuperDog's screen: horizontal colour bands whose colours shift every frame. */
public class DS_Effects extends Canvas implements Runnable {

    private static final int BANDS = 8;

    Display display;
    volatile int frame;
    private volatile Thread thread;
    private volatile boolean stopped;


    public DS_Effects(Display display) {
        this.display = display;
    }

    public void start() {
        if (stopped) {
            return;
        }
        display.setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pause() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            // Waits for the loop to end, so frame does not change after pause returns.
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                // the loop still ends on its own, thread is already null
            }
        }
    }

    public void stop() {
        stopped = true;
        pause();
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            frame++;
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int bandHeight = getHeight() / BANDS + 1;
        int f = frame;
        for (int i = 0; i < BANDS; i++) {
            int shade = (i * 32 + f * 8) & 0xFF;
            g.setColor(shade, 255 - shade, (shade * 3) & 0xFF);
            g.fillRect(0, i * bandHeight, w, bandHeight);
        }
    }

}
