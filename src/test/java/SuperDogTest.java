/*
 * Starts the SuperDog MIDlet in the emulator, waits for its DS_Effects canvas and reads the
 * canvas's frame counter directly to check the animation: it must advance while running, hold
 * still after the host's pauseApp, advance again after startApp and hold still once the Exit
 * command has ended the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import zalratia.Phone;

public class SuperDogTest {

    @Test
    public void effectsAnimatePauseResumeAndExit() throws Exception {
        final MIDlet midlet = Phone.start("SuperDog");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof DS_Effects;
            }
        }, 5000);
        DS_Effects effects = (DS_Effects) Phone.current();
        // The run loop adds one frame and then sleeps 50 ms, so three frames take about 150 ms,
        // well inside the 3 s limit.
        assertAdvances(effects);

        // Lifecycle calls the way the emulator host makes them.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // assertStill follows at once, so the frame count must already be fixed when pauseApp
        // returns.
        access.pauseApp();
        assertStill(effects);
        access.startApp();
        assertAdvances(effects);

        // Exit as the host's soft button fires it: the command the device UI holds for the screen.
        DisplayAccess display = access.getDisplayAccess();
        // The first command the device UI holds for the screen is taken as the one the soft button
        // fires; the label check guards that choice.
        Command exit = ((CommandUI) display.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        assertEquals("Exit", exit.getLabel());
        display.commandAction(exit, effects);
        Phone.ended(midlet);
        assertStill(effects);
    }

    /**
     * Without an assert of its own this still fails the test: waitFor throws an AssertionError
     * after 3 s.
     */
    private static void assertAdvances(final DS_Effects effects) throws Exception {
        final int from = effects.frame;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return effects.frame >= from + 3;
            }
        }, 3000);
    }

    /**
     * 300 ms spans about six 50 ms frames, so a loop still running would show.
     */
    private static void assertStill(DS_Effects effects) throws InterruptedException {
        int before = effects.frame;
        Thread.sleep(300);
        assertEquals("frames advanced", before, effects.frame);
    }

}
