/*
 * Runs MyPhoto5 end to end under a headless emulator and checks what a user would see: screen
 * types, list entries, alert texts, sorted command labels and painted pixel colours. start builds
 * a temporary home whose FileConnection root holds test images and a text file, then launches the
 * emulator and waits for the splash canvas. Tests act only through the helpers, where menu, pick,
 * fire and browseTo change screens. Each step waits with waitFor before it reads the screen, so a
 * check never runs against the screen shown before. ExitTest and NoFileConnectionTest reuse these
 * static helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives MyPhoto5 in MicroEmulator headless, as a user does: lists, fields, commands and keys
 * through the emulator's DisplayAccess. The MIDlet starts once per JVM; each test starts on the
 * main list with empty record stores.
 */
public class MyPhoto5Test {

	/**
	 * Pure colours filled by writeImage, compared with pixel values that have alpha masked off.
	 */
	static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;
	/** The colours of the placeholder flash.png and bg1.png. */
	static final int SPLASH = 0x2850a0, BACKGROUND = 0xc8c8c8;

	/** The FileConnection root c/, in a new user.home under target/. */
	static File root;

	/**
	 * Must run before any helper, since they all reach the MIDlet through MIDletBridge; user.home
	 * is set before Headless.main so the emulator's file system finds the prepared c/ folder.
	 */
	@BeforeClass
	public static void start() throws Exception {
		File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
		root = new File(home, ".microemulator/filesystem/c");
		// out starts empty and receives the photos that Extract writes.
		new File(root, "out").mkdirs();
		File photos = new File(root, "photos");
		photos.mkdirs();
		writeImage(new File(photos, "red.png"), 40, 30, RED);
		writeImage(new File(photos, "green.png"), 30, 40, GREEN);
		// big.png is the largest of the three and is the one the shrink and pan test uses.
		writeImage(new File(photos, "big.png"), 400, 300, BLUE);
		// A file that is not an image, for the rejection test.
		Files.write(new File(photos, "notes.txt").toPath(), "no image".getBytes());
		System.setProperty("user.home", home.getPath());
		// Record stores live in memory, and the MIDlet is loaded through the system class loader,
		// so the cast in midlet() matches the test's own MyPhoto5 class; the manifest supplies the
		// MIDlet properties.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "MyPhoto5", "--propertiesjad",
				"target/classes/META-INF/MANIFEST.MF"});
		// The MIDlet opens on its splash canvas, so once this wait ends, startup has finished
		// before any test runs.
		waitFor(() -> access().getCurrent() instanceof ImageCanvas);
	}

	@Before
	public void toMainList() throws Exception {
		// Deleting both stores leaves each test with no stored images; a store that does not exist
		// throws, and that is ignored.
		for (String name : new String[] {"MyPhoto5", "MyPhoto5Bg"}) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}
		}
		// Tests then treat the empty password as the right one, so this runs after the stores are
		// wiped.
		new PasswordStore().savePassword();
		// The main list is shown directly, skipping the splash that startApp shows.
		access().setCurrent(midlet().mainList);
	}

	@Test
	public void startShowsSplashThenMainList() throws Exception {
		// startApp is called again to replay startup; the splash has a black corner and a SPLASH
		// centre, and one key press leaves it for the main list.
		MIDletBridge.getMIDletAccess().startApp();
		shown(ImageCanvas.class);
		assertEquals(0x000000, pixel(0, 0));
		assertEquals(SPLASH, centre());
		access().keyPressed(49);
		waitFor(() -> access().getCurrent() == midlet().mainList);
		assertEquals("Store Image|View Image|Slide Show|Set Password|Instruction|About|",
				strings(midlet().mainList));
		assertEquals("Exit", commands());
	}

	@Test
	public void storeImageBrowsesFoldersAndStoresPickedFile() throws Exception {
		menu("Store Image");
		browseTo("c/out/");
		browseTo("c/photos/");
		List list = shown(List.class);
		assertTrue(strings(list).startsWith("..|") && strings(list).contains("|red.png|"));
		// The entry after .. must carry an icon.
		assertNotNull(list.getImage(1));
		pick("red.png", "View");
		shown(ImageCanvas.class);
		assertEquals(RED, centre());
		// The index record is read back as one string that starts with the stored file's name.
		assertEquals("red.png,1/", new IndexStore().readEntries());
	}

	@Test
	public void storeImageRejectsNonImageAndStopsAtTwoInDemo() throws Exception {
		store("notes.txt");
		alertText();
		assertEquals("", new IndexStore().readEntries());

		store("red.png");
		store("green.png");
		menu("Store Image");
		assertEquals("Demo version", shown(Form.class).getTitle());
	}

	@Test
	public void viewImageListsNamesAndShowsPicked() throws Exception {
		store("red.png");
		viewImage("");
		assertEquals("red.png|", strings(shown(List.class)));
		pick("red.png", null);
		shown(ImageCanvas.class);
		assertEquals(RED, centre());
		assertEquals("Back|Delete|Extract|Shrink", commands());
	}

	@Test
	public void viewImageEmptyOrWrongPassword() throws Exception {
		viewImage("");
		assertEquals("No Image Store", alertText());

		store("red.png");
		viewImage("wrong");
		shown(ImageCanvas.class);
		assertEquals(BACKGROUND, centre());
	}

	@Test
	public void viewerShrinksPansAndGoesBack() throws Exception {
		store("big.png");
		viewImage("");
		pick("big.png", null);
		fire("Shrink");
		// A positive top edge means white rows now sit above the shrunken picture.
		waitFor(() -> edge(false) > 0);
		assertEquals("Back|Delete|Extract|Original Size", commands());
		int left = edge(true), top = edge(false);
		// These two key presses must move the first non-white column right by 2 and the first
		// non-white row up by 2, as the wait checks.
		access().keyPressed(52);
		access().keyPressed(-2);
		waitFor(() -> edge(true) == left + 2 && edge(false) == top - 2);

		fire("Original Size");
		// Original Size counts as restored when the top middle pixel is blue again.
		waitFor(() -> pixel(canvas().getWidth() / 2, 0) == BLUE);
		assertTrue(commands().endsWith("Shrink"));
		fire("Back");
		assertEquals("big.png|", strings(shown(List.class)));
		pick("big.png", null);
		shown(ImageCanvas.class);
		// This key leaves the viewer for the main list.
		access().keyPressed(-6);
		waitFor(() -> access().getCurrent() == midlet().mainList);
	}

	@Test
	public void deleteRemovesImageAndEntry() throws Exception {
		store("red.png");
		store("green.png");
		viewImage("");
		pick("red.png", null);
		fire("Delete");
		assertEquals("Image Deleted", alertText());
		// After red.png is deleted, a wrong password gives a canvas with no commands, and only
		// green.png is left and still paints green.
		viewImage("wrong");
		shown(ImageCanvas.class);
		assertEquals("", commands());
		viewImage("");
		assertEquals("green.png|", strings(shown(List.class)));
		pick("green.png", null);
		shown(ImageCanvas.class);
		assertEquals(GREEN, centre());
	}

	@Test
	public void extractWritesPhotoIntoChosenFolder() throws Exception {
		store("red.png");
		store("green.png");
		viewImage("");
		pick("green.png", null);
		fire("Extract");
		// Extract opens the browser; after the walk to c/out/, the select key on .. is the step
		// that finishes extraction, since the alert follows at once.
		browseTo("c/out/");
		pick("..", null);
		assertEquals("Photo Extraction Completed", alertText());
		// The extracted file must match the source byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(root, "photos/green.png").toPath()),
				Files.readAllBytes(new File(root, "out/green.png").toPath()));

		// A second extract to the same place is refused with an alert naming the file, which stays
		// up until OK is fired.
		fire("Extract");
		pick("..", null);
		assertTrue(alertText().startsWith("Can not create file 'green.png'"));
		fire("OK");
		fire("Back");
		// A wrong password on Slide Show gives a canvas with no commands.
		slideShow("wrong", "1");
		shown(ImageCanvas.class);
		assertEquals("", commands());
	}

	@Test
	public void slideShowShowsEachImageInTurn() throws Exception {
		store("red.png");
		store("green.png");
		viewImage("");
		// Viewing red.png first puts the canvas in viewer mode, so the end of the test checks that
		// the slide show did not leave its own commands behind.
		pick("red.png", null);
		shown(ImageCanvas.class);
		access().keyPressed(-6);
		slideShow("", "1");
		shown(ImageCanvas.class);
		waitFor(() -> centre() == RED);
		waitFor(() -> centre() == GREEN);
		fire("Back");
		waitFor(() -> access().getCurrent() == midlet().mainList);
		// running is read straight off the canvas field; the slide show must have stopped after
		// Back.
		waitFor(() -> !canvas().running);
		viewImage("");
		pick("red.png", null);
		shown(ImageCanvas.class);
		assertEquals("Back|Delete|Extract|Shrink", commands());
	}

	@Test
	public void slideShowNeedsImagesIntervalAndPassword() throws Exception {
		menu("Slide Show");
		assertEquals("No Image Store", alertText());

		store("red.png");
		// Both an interval of 0 and an empty interval are rejected with the same alert; fill
		// writes the password and interval fields in that order.
		slideShow("", "0");
		assertEquals("Please input time interval in second.", alertText());
		fill("", "");
		fire("OK");
		assertEquals("Please input time interval in second.", alertText());
		fill("wrong", "1");
		fire("OK");
		shown(ImageCanvas.class);
		// A wrong password with a valid interval again yields only the background.
		assertEquals(BACKGROUND, centre());
	}

	@Test
	public void setPasswordGuardsViewImage() throws Exception {
		store("red.png");
		// Once the password is secret, the empty password no longer opens the list.
		setPassword("", "secret", "secret");
		assertEquals("Password changed.", alertText());
		viewImage("secret");
		assertEquals("red.png|", strings(shown(List.class)));
		fire("Back");
		viewImage("");
		shown(ImageCanvas.class);
		assertEquals(BACKGROUND, centre());
	}

	@Test
	public void setPasswordRejectsMismatchAndWrongOld() throws Exception {
		// A mismatch between the new entries and a wrong old password each give their own alert.
		setPassword("", "one", "two");
		assertEquals("New Password is not equals in both field.", alertText());
		setPassword("wrong", "one", "one");
		assertEquals("Incorrect Old Password.", alertText());
	}

	@Test
	public void instructionShowsHelpWithDemoLine() throws Exception {
		menu("Instruction");
		String text = formText();
		assertTrue(text.startsWith("Store Image will let you get the image"));
		assertTrue(text.endsWith("Demo version only allow you to save two images."));
	}

	@Test
	public void aboutShowsVersionEmailAndDemo() throws Exception {
		menu("About");
		// The text is matched whole, spaces and line breaks included.
		assertEquals("MyPhoto \nVersion 5.0\nEmail: support@company.example \nDemo version",
				formText());
	}

	static void writeImage(File file, int width, int height, int rgb) throws Exception {
		// Every pixel gets the same colour, so any pixel drawn from this image, scaled or not,
		// matches rgb exactly.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		ImageIO.write(image, "png", file);
	}

	static DisplayAccess access() {
		// Looked up on every call, so it follows whichever MIDlet the bridge holds.
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static MyPhoto5 midlet() {
		return (MyPhoto5) MIDletBridge.getCurrentMIDlet();
	}

	static ImageCanvas canvas() {
		return midlet().imageCanvas;
	}

	/** Waits for the phone to show a screen of this type, and returns it. */
	static <T> T shown(Class<T> type) throws Exception {
		waitFor(() -> type.isInstance(access().getCurrent()));
		// The screen is read again after the wait; it is the one matched unless the screen changes
		// in between.
		return type.cast(access().getCurrent());
	}

	/** Polls for 10 s; a paint may throw once while the host makes a scaled image. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 tries 50 ms apart, and a RuntimeException counts as not yet; the last call,
		// outside the try, fails the test with its exception or with the message.
		for (int i = 0; i < 200; i++, Thread.sleep(50)) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (RuntimeException e) {
			}
		}
		assertTrue("waited 10 s", condition.call());
	}

	/** Waits for the shown screen to offer a command with this label, and fires it. */
	static void fire(String label) throws Exception {
		// Waiting first covers commands that are added after the screen appears; the command is
		// then looked up again and fired against the current screen.
		waitFor(() -> command(label) != null);
		access().commandAction(command(label), access().getCurrent());
	}

	static Command command(String label) {
		// Matches by label only and returns the first such command, or null when none exists.
		for (Object ui : access().getCurrentUI().getCommandsUI()) {
			if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
				return ((CommandUI) ui).getCommand();
			}
		}
		return null;
	}

	/** Picks an entry of the shown list with the select key, or with the command named. */
	static void pick(String entry, String label) throws Exception {
		List list = shown(List.class);
		// Every entry equal to entry is selected in turn, so with duplicates the last one wins; if
		// none matches, nothing is selected here.
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
			}
		}
		if (label == null) {
			access().keyPressed(-5);
		} else {
			fire(label);
		}
	}

	static void menu(String entry) throws Exception {
		// setCurrent plus the wait lets menu start from any screen.
		access().setCurrent(midlet().mainList);
		waitFor(() -> access().getCurrent() == midlet().mainList);
		pick(entry, null);
	}

	/** In the file browser, walks from the shown folder to path, up with ".." and down with View. */
	static void browseTo(String path) throws Exception {
		// Browser screens have titles ending in /, which tells them apart from the screen shown
		// before.
		waitFor(() -> String.valueOf(access().getCurrent().getTitle()).endsWith("/"));
		for (String at = access().getCurrent().getTitle(); !at.equals(path);) {
			// Example: from c/out/ to c/photos/, the path does not start with c/out/, so .. is
			// picked; at c/ the rest is photos/, and its first segment photos/ is picked with
			// View. At / the whole path is the rest, so c/ comes first.
			String rest = at.equals("/") ? path : path.startsWith(at) ? path.substring(at.length()) : null;
			pick(rest == null ? ".." : rest.substring(0, rest.indexOf('/') + 1), "View");
			String from = at;
			// The title must change before it is read again, so each pass works on the new folder.
			waitFor(() -> !from.equals(access().getCurrent().getTitle()));
			at = access().getCurrent().getTitle();
		}
	}

	static void store(String file) throws Exception {
		menu("Store Image");
		browseTo("c/photos/");
		pick(file, "View");
		// Ends once the browser list gives way to whatever screen storing leads to: the image
		// canvas or an alert.
		waitFor(() -> !(access().getCurrent() instanceof List));
	}

	static void fill(String... values) throws Exception {
		Form form = shown(Form.class);
		// Fields are filled by position, so values follow the form's item order; items past
		// values.length keep their text.
		for (int i = 0; i < values.length; i++) {
			((TextField) form.get(i)).setString(values[i]);
		}
	}

	static void viewImage(String password) throws Exception {
		menu("View Image");
		fill(password);
		fire("OK");
	}

	static void slideShow(String password, String interval) throws Exception {
		menu("Slide Show");
		fill(password, interval);
		fire("OK");
	}

	static void setPassword(String old, String password, String reenter) throws Exception {
		menu("Set Password");
		fill(old, password, reenter);
		fire("OK");
	}

	/**
	 * Reads the alert shown and waits for it to time out onto its next screen, as the host then ends
	 * whatever alert is showing.
	 */
	static String alertText() throws Exception {
		Alert alert = shown(Alert.class);
		// FOREVER alerts stay up for the caller to dismiss, as the extract test does with OK.
		if (alert.getTimeout() != Alert.FOREVER) {
			waitFor(() -> access().getCurrent() != alert);
		}
		return alert.getString();
	}

	static String formText() throws Exception {
		// The text comes from the form's first item, which must be a StringItem.
		return ((StringItem) shown(Form.class).get(0)).getText();
	}

	static String strings(List list) {
		// Each entry is followed by |, so an empty list gives an empty string and one entry a
		// gives a|.
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			all.append(list.getString(i)).append('|');
		}
		return all.toString();
	}

	/** The shown screen's command labels, sorted: their order on the canvas depends on earlier screens. */
	static String commands() {
		ArrayList<String> labels = new ArrayList<>();
		for (Object ui : access().getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI) ui).getCommand().getLabel());
		}
		Collections.sort(labels);
		// No trailing separator; a screen with no commands gives an empty string.
		return String.join("|", labels);
	}

	/** Paints the canvas as the phone does and returns its pixels, row by row. */
	static int[] frame() {
		// Paints into an off-screen image the size of the canvas, so colours are read without
		// going through the emulator's display.
		Image frame = Image.createImage(canvas().getWidth(), canvas().getHeight());
		canvas().paint(frame.getGraphics());
		int[] rgb = new int[frame.getWidth() * frame.getHeight()];
		frame.getRGB(rgb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		return rgb;
	}

	static int pixel(int x, int y) {
		// Row-major index into frame; the mask drops alpha so values compare with the 24-bit
		// constants.
		return frame()[y * canvas().getWidth() + x] & 0xffffff;
	}

	static int centre() {
		// Integer halves: on a 240 by 320 canvas the centre is x 120, y 160.
		return pixel(canvas().getWidth() / 2, canvas().getHeight() / 2);
	}

	/** The first painted column (or row) through the centre that is not white. */
	static int edge(boolean column) {
		int[] rgb = frame();
		int width = canvas().getWidth(), height = canvas().getHeight();
		int i = 0;
		// When column is true, this walks the middle row from the left and gives x; otherwise it
		// walks the middle column down and gives y. If the picture starts at x 20, entries 0 to 19
		// are white and 20 is returned.
		while ((rgb[column ? height / 2 * width + i : i * width + width / 2] & 0xffffff) == 0xffffff) {
			i++;
		}
		return i;
	}
}
