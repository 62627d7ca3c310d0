/*
 * Runs the application by routing every command through commandAction. It tells commands apart by
 * identity and, for list picks, by the imageListActive flag and the selected label. Viewing and
 * the slide show are gated by comparing the entered text with the password PasswordStore loads.
 * The view path parses the index text into imageList and imageIndexes. A pick then loads bytes
 * from the image store by ID onto the canvas. saveImage stores new bytes together with an index
 * entry. Canvas commands are added and removed as screens change, so each screen offers its own
 * set.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MyPhoto5 extends MIDlet
		implements CommandListener {

	private Alert alert;

	public Display display;

	public List mainList;
	public List imageList;
	/**
	 * Maps each name shown in imageList to its record ID as a string, and is cleared and refilled
	 * each time the list is built. When two entries share a name, both appear in the list but the
	 * later put wins, so both select the later ID.
	 */
	private Hashtable imageIndexes = new Hashtable();

	public ImageCanvas imageCanvas;
	private FileBrowser fileBrowser;

	private PasswordStore passwordStore = new PasswordStore();
	private IndexStore indexStore = new IndexStore();
	private ImageStore imageStore = new ImageStore();

	private Form form;

	private Command exitCommand;
	private Command backCommand;
	private Command cancelCommand;
	private Command setPasswordOkCommand;

	private Command viewPasswordOkCommand;
	private Command slideShowOkCommand;
	private Command deleteCommand;
	private Command extractCommand;
	private Command shrinkCommand;
	private Command originalSizeCommand;
	private Command backToListCommand;

	private Image backgroundImage = null;
	private Image flashImage = null;

	private TextField passwordField;
	private TextField oldPasswordField;
	private TextField reenterPasswordField;
	private TextField intervalField;

	/**
	 * Record ID of the image picked from imageList. Delete removes this ID from both stores.
	 */
	private int selectedRecordId = 0;
	/**
	 * Set when Extract is chosen, just before the file browser starts. Nothing in this class
	 * clears it.
	 */
	public boolean extractRequested = false;

	public String selectedName = "";
	/**
	 * True while imageList is the screen whose picks arrive as SELECT_COMMAND, so that a pick is
	 * read from imageList rather than from mainList.
	 */
	private boolean imageListActive = false;

	/**
	 * Raw bytes of the last picked image, kept after they are decoded. Null when the record could
	 * not be read.
	 */
	public byte currentImageData[] = null;

	public MyPhoto5() {
		display = Display.getDisplay(this);

		// The three OK commands are separate objects so commandAction can tell them apart by
		// reference.
		exitCommand = new Command("Exit", Command.EXIT, 1);
		// Back shares the EXIT type with Exit but is told apart by reference. It returns to
		// mainList from the forms, the image list and the slide show.
		backCommand = new Command("Back", Command.EXIT, 1);
		cancelCommand = new Command("Cancel", Command.SCREEN, 1);

		setPasswordOkCommand = new Command("OK", Command.SCREEN, 1);
		viewPasswordOkCommand = new Command("OK", Command.SCREEN, 1);
		slideShowOkCommand = new Command("OK", Command.SCREEN, 1);
		deleteCommand = new Command("Delete", Command.SCREEN, 1);
		extractCommand = new Command("Extract", Command.SCREEN, 1);
		shrinkCommand = new Command("Shrink", Command.SCREEN, 1);
		originalSizeCommand = new Command("Original Size", Command.SCREEN, 1);
		backToListCommand = new Command("Back", Command.EXIT, 1);

		// Picking an item of an IMPLICIT list fires List.SELECT_COMMAND. The branches below
		// compare against these exact labels.
		mainList = new List("Select", List.IMPLICIT);
		mainList.append("Store Image", null);
		mainList.append("View Image", null);
		mainList.append("Slide Show", null);
		mainList.append("Set Password", null);
		mainList.append("Instruction", null);
		mainList.append("About", null);
		mainList.addCommand(exitCommand);
		mainList.setCommandListener(this);

		imageCanvas = new ImageCanvas();
		// Canvas commands, added per screen below, are all handled here.
		imageCanvas.setCommandListener(this);
	}

	public final void startApp() {
		// keyPressed uses midlet to switch screens, so the link is set before the canvas is first
		// shown.
		imageCanvas.midlet = this;
		try {
			backgroundImage = Image.createImage("/bg1.png");
			flashImage = Image.createImage("/flash.png");
		} catch (Exception exception) {
			System.out.println((new StringBuffer("error get img:"))
					.append(exception).toString());
		}

		// The splash image is shown full screen, and any key on it moves to mainList through
		// keyPressed.
		imageCanvas.showFullImage(flashImage);
		flashImage = null;

		alert = new Alert("MyPhoto");
		alert.setTimeout(3000);

		
		// The property is defined when the optional FileConnection API is present. Without it no
		// FileBrowser is made, and the splash stays behind the alert.
		boolean hasFileConnection = System
				.getProperty("microedition.io.file.FileConnection.version") != null;

		if (hasFileConnection) {
			fileBrowser = new FileBrowser(this);
		} else {
			alert.setString("\nFile Connection API is not available");
			display.setCurrent(alert, imageCanvas);
			return;
		}
		display.setCurrent(imageCanvas);
	}

	public final void commandAction(Command command, Displayable displayable) {
		
		System.out.println((new StringBuffer("command:")).append(command)
				.toString());
		System.gc();

		if (command == exitCommand) {
			notifyDestroyed();
			return;
		}
		// Picks from both implicit lists arrive as SELECT_COMMAND.
		if (command == List.SELECT_COMMAND) {
			if (imageListActive) {
				imageListActive = false;
				// The picked label is the image name, which is the key into imageIndexes.
				selectedName = imageList.getString(imageList.getSelectedIndex());
				
				System.out.println((new StringBuffer("size:"))
						.append(imageStore.getAvailableSize()).toString());
				selectedRecordId = Integer.parseInt((String) imageIndexes
						.get(selectedName));
				try {
					byte[] raw = imageStore.getImage(selectedRecordId);
					currentImageData = raw;
					// A null result covers an empty store, a deleted record and a read error
					// alike.
					if (raw == null) {
						alert.setTimeout(5000);
						alert.setString("No image stored");
						display.setCurrent(alert, mainList);
						return;
					}
					
					System.out.println((new StringBuffer(
							"Last download image size:")).append(raw.length)
							.toString());
					Image image = Image.createImage(raw, 0, raw.length);
					// Cleared before setDisplayImage, which calls refreshDisplay and so reads this
					// flag. Otherwise a previous Shrink or slide show would leave the new image
					// scaled.
					imageCanvas.shrinkToFit = false;
					imageCanvas.setDisplayImage(image);
					System.gc();

					// The slide show's Back may still be on the canvas; only the viewer's Back stays.
					imageCanvas.removeCommand(backCommand);
					imageCanvas.addCommand(deleteCommand);
					imageCanvas.addCommand(extractCommand);
					imageCanvas.addCommand(shrinkCommand);
					imageCanvas.addCommand(backToListCommand);

					display.setCurrent(imageCanvas);
				} catch (OutOfMemoryError outofmemoryerror) {
					alert.setImage(null);
					alert.setTimeout(5000);
					alert.setString((new StringBuffer(
							"Last Download out of memory.")).append(
							outofmemoryerror).toString());
					display.setCurrent(alert, mainList);
				} catch (Exception exception) {
					alert.setImage(null);
					alert.setTimeout(5000);
					alert
							.setString((new StringBuffer(
									"Last download error.")).append(
									exception).toString());
					display.setCurrent(alert, mainList);
				}
				return;
			}
			if (mainList.getString(mainList.getSelectedIndex()).equals(
					"Instruction")) {
				String instructions = "Store Image will let you get the image from you phone folder and save in MyPhoto.\n\nView Image will let you view the image file. You must input password to view your image. Viewed image can be deleted, shrink to fit window, zoom back to original size and export back to phone's folder.\n\nSet Password will let you set your password to protect your image. Default password is blank.\n\n\n\nimage download file should be in png, gif or jpg format (depend on phone type) and file size and number of files store is depend on your phone J2ME memory limitation.\nNote : Password is case sensitive, if you key in a wrong password, the default image will be shown instead of informing the user wrong password.\n\n";
				// A MIDlet-Version of 5.0 marks the demo build, which appends the two-image note.
				if (getAppProperty("MIDlet-Version").equals("5.0")) {
					instructions += "Demo version only allow you to save two images.";
				}
				form = new Form("Instruction");
				form.append(instructions);
				form.addCommand(backCommand);
				form.setCommandListener(this);
				display.setCurrent(form);
				return;
			}
			if (mainList.getString(mainList.getSelectedIndex()).equals("About")) {
				form = new Form("About");
				String aboutText = (new StringBuffer()).append("MyPhoto \nVersion ")
						.append(getAppProperty("MIDlet-Version")).append(
								"\nEmail: support@company.example ").toString();
				if (getAppProperty("MIDlet-Version").equals("5.0")) {
					aboutText += "\nDemo version";
				}
				form.append(aboutText);
				form.append("");
				form.addCommand(backCommand);
				form.setCommandListener(this);
				display.setCurrent(form);
				return;
			}
			if (mainList.getString(mainList.getSelectedIndex()).equals(
					"Set Password")) {
				form = new Form("Password");
				// Input is masked, with at most 10 characters.
				oldPasswordField = new TextField("Old Password:", "", 10, TextField.PASSWORD);
				passwordField = new TextField("New Password:", "", 10, TextField.PASSWORD);
				reenterPasswordField = new TextField("Reenter New Password:",
						"", 10, TextField.PASSWORD);
				form.append(oldPasswordField);
				form.append(passwordField);
				form.append(reenterPasswordField);
				form.addCommand(setPasswordOkCommand);
				form.addCommand(backCommand);
				form.setCommandListener(this);
				display.setCurrent(form);
				return;
			}
			if (mainList.getString(mainList.getSelectedIndex()).equals(
					"Store Image")) {
				// The two-image limit applies only when the version is 5.0 and the index already
				// holds two or more records. Other versions go straight on.
				if (indexStore.hasTwoRecords()) {
					if (getAppProperty("MIDlet-Version").equals("5.0")) {
						form = new Form("Demo version");
						form
								.append("Demo version only allow storing two images.");
						form.addCommand(backCommand);
						form.setCommandListener(this);
						display.setCurrent(form);
						return;
					}
				}
				form = new Form("Store Image");
				// Without the FileConnection package startApp creates no FileBrowser.
				if (fileBrowser == null) {
					alert.setString("\nFile Connection API is not available");
					display.setCurrent(alert, mainList);
					return;
				}
				fileBrowser.start();
				return;
			}
			if (mainList.getString(mainList.getSelectedIndex()).equals(
					"View Image")) {
				form = new Form("Password");
				passwordField = new TextField("Password:", "", 10, TextField.PASSWORD);
				form.append(passwordField);
				form.addCommand(viewPasswordOkCommand);
				form.addCommand(backCommand);
				form.setCommandListener(this);
				display.setCurrent(form);
				return;
			}
			if (mainList.getString(mainList.getSelectedIndex()).equals(
					"Slide Show")) {
				// An empty index means there is nothing to show, so the password form is skipped.
				String indexString = indexStore.readEntries();
				if (indexString.equals("")) {
					alert.setImage(null);
					alert.setString("No Image Store");
					alert.setTimeout(3000);
					display.setCurrent(alert, mainList);
				} else {
					form = new Form("Password");
					passwordField = new TextField("Password:", "", 10, TextField.PASSWORD);
					// Digits only, with at most two characters.
					intervalField = new TextField("Time Interval (second):",
							"1", 2, TextField.NUMERIC);
					form.append(passwordField);
					form.append(intervalField);
					form.addCommand(slideShowOkCommand);
					form.addCommand(backCommand);
					form.setCommandListener(this);
					display.setCurrent(form);
				}
			}
			return;
		}
		if (command == cancelCommand) {
			display.setCurrent(mainList);
			return;
		}
		// Removing a command that is not on the canvas has no effect, so the same removals serve
		// every screen Back can come from. imageListActive is cleared so that the next pick is
		// read from mainList.
		if (command == backCommand) {
			imageCanvas.removeCommand(deleteCommand);
			imageCanvas.removeCommand(extractCommand);
			imageCanvas.removeCommand(shrinkCommand);
			imageCanvas.removeCommand(originalSizeCommand);
			imageCanvas.removeCommand(backToListCommand);

			imageListActive = false;
			display.setCurrent(mainList);
			return;
		}
		// backToListCommand itself stays on the canvas. The image list is shown again with its old
		// entries, and imageListActive is set so that its next pick loads an image.
		if (command == backToListCommand) {
			imageCanvas.removeCommand(deleteCommand);
			imageCanvas.removeCommand(extractCommand);
			imageCanvas.removeCommand(shrinkCommand);
			imageCanvas.removeCommand(originalSizeCommand);

			imageListActive = true;
			display.setCurrent(imageList);
			return;
		}
		if (command == setPasswordOkCommand) {
			// The two new entries must match before the old password is checked. On a mismatch the
			// alert returns to the same form, with the fields as typed.
			if (!passwordField.getString().equals(
					reenterPasswordField.getString())) {
				alert.setImage(null);
				alert.setString("New Password is not equals in both field.");
				alert.setTimeout(5000);
				display.setCurrent(alert, form);
				return;
			}
			passwordStore.loadPassword();
			// The comparison uses String.equals, so case counts.
			if (passwordStore.password.equals(oldPasswordField.getString())) {
				passwordStore.password = passwordField.getString();
				passwordStore.savePassword();
				alert.setImage(null);
				alert.setString("Password changed.");
				alert.setTimeout(5000);
				display.setCurrent(alert, mainList);
			} else {
				alert.setImage(null);
				alert.setString("Incorrect Old Password.");
				alert.setTimeout(5000);
				display.setCurrent(alert, form);
				return;
			}
			return;
		}
		if (command == viewPasswordOkCommand) {
			passwordStore.loadPassword();
			if (passwordStore.password.equals(passwordField.getString())) {
				String indexList = indexStore.readEntries();
				if (indexList.equals("")) {
					alert.setImage(null);
					alert.setString("No Image Store");
					alert.setTimeout(5000);
					display.setCurrent(alert, mainList);
				} else {
					// A new list is built each time, so entries deleted since the last visit drop
					// out.
					imageList = new List("Image", List.IMPLICIT);
					imageIndexes.clear();
					// Each pass cuts one entry off the front. With cat,3/dog,5/ the first entry is
					// cat,3, so cat is listed and mapped to 3, and dog,5/ is left. The loop stops
					// when nothing is left, which requires every record to end with a slash, as
					// addEntry writes them.
					for (; !indexList.equals(""); indexList = indexList
							.substring(indexList.indexOf("/") + 1)) {
						String entry = indexList.substring(0, indexList
								.indexOf("/"));
						imageList.append(entry.substring(0, entry
								.indexOf(",")), null);
						String recordId = entry.substring(entry.indexOf(",") + 1);

						imageIndexes.put(entry.substring(0, entry
								.indexOf(",")), recordId);
					}

					// Set so that the next SELECT_COMMAND is read from this list.
					imageListActive = true;
					imageList.addCommand(backCommand);
					imageList.setCommandListener(this);
					display.setCurrent(imageList);
				}
			} else {
				// A wrong password shows the background image with no message, as the instruction
				// text describes. Viewer commands left on the canvas by Delete, or by Extract and the
				// file browser's Back, would reach the images without the password, so they go.
				imageCanvas.removeCommand(deleteCommand);
				imageCanvas.removeCommand(extractCommand);
				imageCanvas.removeCommand(shrinkCommand);
				imageCanvas.removeCommand(originalSizeCommand);
				imageCanvas.removeCommand(backToListCommand);
				imageCanvas.setDisplayImage(backgroundImage);
				System.gc();
				display.setCurrent(imageCanvas);
				return;
			}
			return;
		}
		if (command == slideShowOkCommand) {
			int secondsDelay = 0;
			passwordStore.loadPassword();
			if (passwordStore.password.equals(passwordField.getString())) {
				String indexList = indexStore.readEntries();
				if (indexList.equals("")) {
					alert.setImage(null);
					alert.setString("No Image Store");
					alert.setTimeout(3000);
					display.setCurrent(alert, mainList);
				} else if (!intervalField.getString().equals("0")
						&& !intervalField.getString().equals("")) {
					secondsDelay = Integer.parseInt(intervalField.getString());
					// Starts the slide show thread before the canvas is shown. The thread reads
					// records from the image store by ID.
					imageCanvas.startSlideShow(secondsDelay, imageStore);
					// The viewer's Back may still be on the canvas; only the slide show's Back stays.
					imageCanvas.removeCommand(backToListCommand);
					imageCanvas.addCommand(backCommand);
					imageCanvas.setCommandListener(this);
					display.setCurrent(imageCanvas);
				} else {
					alert.setImage(null);
					alert.setString("Please input time interval in second.");
					alert.setTimeout(3000);
					display.setCurrent(alert, form);
				}
			} else {
				// As for View Image, no viewer command stays on the background.
				imageCanvas.removeCommand(deleteCommand);
				imageCanvas.removeCommand(extractCommand);
				imageCanvas.removeCommand(shrinkCommand);
				imageCanvas.removeCommand(originalSizeCommand);
				imageCanvas.removeCommand(backToListCommand);
				imageCanvas.setDisplayImage(backgroundImage);
				System.gc();
				display.setCurrent(imageCanvas);
				return;
			}
			return;
		}
		// Shrink and Original Size swap places, so only the one that changes the view is offered.
		// refreshDisplay rebuilds displayImage from currentImage before the repaint.
		if (command == shrinkCommand) {
			imageCanvas.shrinkToFit = true;
			imageCanvas.refreshDisplay();
			imageCanvas.removeCommand(shrinkCommand);
			imageCanvas.addCommand(originalSizeCommand);
			imageCanvas.repaint();
			return;
		}
		if (command == originalSizeCommand) {
			imageCanvas.shrinkToFit = false;
			imageCanvas.refreshDisplay();
			imageCanvas.removeCommand(originalSizeCommand);
			imageCanvas.addCommand(shrinkCommand);
			imageCanvas.repaint();
			return;
		}
		// Extract reuses the same file browser that Store Image starts, with extractRequested set
		// first.
		if (command == extractCommand) {
			extractRequested = true;
			fileBrowser.start();
			return;
		}
		// Delete removes the viewer's commands, but backToListCommand stays on the canvas.
		if (command == deleteCommand) {
			imageCanvas.removeCommand(deleteCommand);
			imageCanvas.removeCommand(extractCommand);
			imageCanvas.removeCommand(shrinkCommand);
			imageCanvas.removeCommand(originalSizeCommand);
			imageCanvas.removeCommand(backCommand);
			System.out.println((new StringBuffer("size:")).append(
					imageStore.getAvailableSize()).toString());
			// The same ID is used for both stores, because saveImage adds an image record and an
			// index record together and this branch deletes both together.
			imageStore.deleteRecord(selectedRecordId);
			indexStore.deleteRecord(selectedRecordId);
			System.out.println((new StringBuffer("size:")).append(
					imageStore.getAvailableSize()).toString());

			alert.setString("Image Deleted");
			alert.setTimeout(3000);
			// The image list is not rebuilt here; View Image builds it anew from the index.
			display.setCurrent(alert, mainList);
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	/**
	 * The bytes are decoded before storing, so bytes the platform cannot read as an image fall
	 * into the catch and are never stored. If addImage throws, no index entry is written. On
	 * success the saved image is shown at its original size.
	 */
	public final void saveImage(byte imageData[], String name) {

		try {
			Image downloadImage = Image.createImage(imageData, 0,
					imageData.length);

			int recordID = imageStore.addImage(imageData);
			indexStore.addEntry(name, recordID);

			imageCanvas.shrinkToFit = false;
			imageCanvas.setDisplayImage(downloadImage);
			display.setCurrent(imageCanvas);
		} catch (OutOfMemoryError outofmemoryerror) {
			// Free memory is printed for diagnosis, and the user sees the error text over
			// mainList.
			Runtime runtime = Runtime.getRuntime();
			System.out.println((new StringBuffer("Out of memory. free memory:"))
					.append(runtime.freeMemory()).toString());
			
			alert.setImage(null);
			alert.setString((new StringBuffer(" ")).append(outofmemoryerror)
					.toString());
			display.setCurrent(alert, mainList);
		} catch (Exception exception) {
			System.out
					.println((new StringBuffer(" ")).append(exception).toString());

			alert.setImage(null);
			alert.setString((new StringBuffer(" ")).append(exception)
					.toString());
			display.setCurrent(alert, mainList);
		}
	}
}
