
/*
 * Checks that Back in the file browser returns to the main list and that Exit then ends the
 * MIDlet, using the emulator start and user-like helpers of MyPhoto5Test.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so this runs in a JVM of its own: the build forks one for each test class.
 */
public class ExitTest {

	@BeforeClass
	public static void start() throws Exception {
		MyPhoto5Test.start();
	}

	@Test
	public void fileBrowserBackThenMainListExit() throws Exception {
		MyPhoto5Test.menu("Store Image");
		MyPhoto5Test.browseTo("/");
		MyPhoto5Test.fire("Back");
		MyPhoto5Test.waitFor(() -> MyPhoto5Test.access().getCurrent() == MyPhoto5Test.midlet().mainList);
		MyPhoto5Test.fire("Exit");
		// Exit counts as done once the bridge no longer reports a MyPhoto5 as the current MIDlet.
		MyPhoto5Test.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MyPhoto5));
	}
}
