package app.wire;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

/** Runs a test against a fresh terminal stand-in, with the link (PrinterConfig's port) pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected Context context;
    protected TerminalStandIn terminal;

    @Before
    public void startTerminal() throws IOException {
        context = RuntimeEnvironment.getApplication();
        terminal = new TerminalStandIn(0);
        PrinterConfig.getInstance(context).port = terminal.getPort();
    }

    @After
    public void stopTerminal() {
        terminal.close();
    }

    /** The payload of the last request of that command that the terminal got. */
    protected byte[] sent(Command command) {
        List<TerminalStandIn.Request> requests = terminal.requests();
        // Walking from the end means a command sent twice yields its latest payload.
        for (int index = requests.size() - 1; index >= 0; index--) {
            if (requests.get(index).command == command) {
                return requests.get(index).payload;
            }
        }
        // A missing command fails the test instead of giving null.
        throw new AssertionError(command + " was not sent");
    }
}
