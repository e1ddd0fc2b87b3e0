/*
 * MIDlet entry point that builds one DS_Effects screen on the device display, attaches an Exit
 * command handled here, and forwards the platform's start, pause and destroy lifecycle calls to
 * that screen's start, pause and stop.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SuperDog extends MIDlet implements CommandListener {

    Display display;
    DS_Effects effects;
    private Command exitCommand = new Command("Exit", Command.SCREEN, 0);


    public SuperDog() {
        display = Display.getDisplay(this);
        effects = new DS_Effects(display);
        effects.addCommand(exitCommand);
        effects.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            // The application manager does not call destroyApp after notifyDestroyed, so Exit runs
            // the same cleanup explicitly first.
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        effects.stop();

    }

    public void pauseApp() {
        effects.pause();
    }

    public void startApp() throws MIDletStateChangeException {

        // The platform can call startApp again after pauseApp, so effects.start may run several
        // times on one instance.
        effects.start();
    }

}
