/*
 * Shows one picture on a canvas and can also run a timed slide show on its own thread. Callers
 * hand an image to showFullImage (black background, centered, any key leaves), to setDisplayImage
 * (white background, moved by keys) or to startSlideShow. refreshDisplay turns currentImage into
 * displayImage, scaling it down when shrinkToFit is set, and paint draws one or the other
 * according to fullScreen. The slide show thread reads image records from an ImageStore by ID,
 * starting at 1. It stops once currentIndex is 0 or reaches the store's next record ID. midlet
 * must be set before any key arrives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas implements Runnable {

	private Thread thread;

	public Image currentImage;

	public Image displayImage;

	public MyPhoto5 midlet;

	private int offsetX = 0;

	private int offsetY = 0;

	private boolean fullScreen = false;

	private int slideDelay = 1000;

	public ImageStore store;

	public int currentIndex = 0;

	public int nextRecordId = 0;

	public boolean running = false;
	public boolean shrinkToFit = false;

	public ImageCanvas() {
	}

	/**
	 * Each pass loads the next readable record, shows it, then sleeps slideDelay milliseconds.
	 * Setting currentIndex to 0, as setDisplayImage and showFullImage do, ends the loop on its
	 * next pass. After the last record, the pass that clears running still redraws the current
	 * image and sleeps once more before the loop exits.
	 */
	public final void run() {
		while (running) {
			byte currentRecord[] = null;
			if (currentIndex == 0) {
				running = false;
			} else if (nextRecordId == 0 || currentIndex >= nextRecordId) {
				running = false;
			} else {
				// skip deleted records until an image is found
				for (; currentRecord == null && currentIndex < nextRecordId; currentIndex++) {
					// The increment also runs after a hit. With record 1 deleted and record 2
					// present, the loop reads 1, then 2, and leaves currentIndex at 3 for the next
					// pass.
					currentRecord = store.getImage(currentIndex);
				}

				if (currentRecord != null) {
					// The previous image is dropped and gc is called before decoding, so its
					// memory can be reclaimed before the new image is created.
					currentImage = null;
					System.gc();
					currentImage = Image.createImage(currentRecord, 0,
							currentRecord.length);
				}
			}
			// currentImage stays null until the first record is found, so nothing is drawn if the
			// store yields no image.
			if (currentImage != null) {
				refreshDisplay();
				repaint();
			}
			try {
				System.out.println((new StringBuffer("thread:"))
						.append(Thread.activeCount()).toString());
				Thread.sleep(slideDelay);
				Thread.yield();
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}
		}
	}

	public final void showFullImage(Image image) {
		currentImage = image;
		fullScreen = true;
		currentIndex = 0;
	}

	public final void setDisplayImage(Image image) {
		fullScreen = false;
		currentImage = image;
		// paint anchors the image at its center, so these offsets center the image. Panning keys
		// then move them.
		offsetX = getWidth() / 2;
		offsetY = getHeight() / 2;
		slideDelay = 1000;
		// With the store released and currentIndex set to 0 below, a running slide show stops on
		// its next pass without reading the store.
		store = null;
		refreshDisplay();
		currentIndex = 0;
	}

	public final void startSlideShow(int secondsDelay, ImageStore imageStore) {
		slideDelay = secondsDelay * 1000;
		store = imageStore;
		fullScreen = false;
		offsetX = getWidth() / 2;
		offsetY = getHeight() / 2;
		// Record store IDs start at 1.
		currentIndex = 1;
		// getNextRecordId returns 0 on failure, which run treats as the end of the show.
		nextRecordId = imageStore.getNextRecordId();
		currentImage = null;
		running = true;
		// Every slide is scaled to fit. The flag stays set afterwards, so callers clear it before
		// calling setDisplayImage.
		shrinkToFit = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void paint(Graphics graphics) {
		// Full-screen mode draws currentImage unscaled at the canvas center. The other mode draws
		// displayImage at the pan offsets.
		if (fullScreen) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.drawImage(currentImage, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		} else {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.drawImage(displayImage, offsetX, offsetY, Graphics.HCENTER
					| Graphics.VCENTER);
		}
	}

	public final void refreshDisplay() {
		if (shrinkToFit) {
			displayImage = scaleImage(currentImage);
		} else {
			displayImage = currentImage;
		}
	}

	/**
	 * Returns source unchanged when it already fits. Otherwise it picks a target size that keeps
	 * the aspect ratio, using integer division: 200x400 on 240x320 gives width 320*200/400 = 160
	 * and height 320.
	 */
	private Image scaleImage(Image source) {
		int opWidth = source.getWidth();
		int opHeight = source.getHeight();
		int maxWidth = getWidth();
		int maxHeight = getHeight();
		System.out.println((new StringBuffer("h:")).append(maxHeight).toString());
		if (opWidth <= maxWidth && opHeight <= maxHeight) {
			return source;
		}
		if (opWidth <= maxWidth && opHeight > maxHeight) {
			maxWidth = maxHeight * opWidth / opHeight;
		} else if (opWidth > maxWidth && opHeight <= maxHeight) {
			maxHeight = maxWidth * opHeight / opWidth;
		} else if (opWidth > maxWidth && opHeight > maxHeight) {
			// When both sides overshoot, the side that overshoots by the larger factor sets the
			// scale. E.g. 600x700 on 240x320 is limited by its width, so height = 240*700/600 = 280.
			if (opWidth * maxHeight > opHeight * maxWidth) {
				maxHeight = maxWidth * opHeight / opWidth;
			} else {
				maxWidth = maxHeight * opWidth / opHeight;
			}
		}
		Image offImage = Image.createImage(maxWidth, maxHeight);
		Graphics g = offImage.getGraphics();
		// Nearest-neighbour copy. A 1x1 clip and a shifted source place source pixel
		// (x*opWidth/maxWidth, y*opHeight/maxHeight) at (x, y). This costs one drawImage per output
		// pixel.
		for (int y = 0; y < maxHeight; y++) {
			for (int x = 0; x < maxWidth; x++) {
				g.setClip(x, y, 1, 1);
				// For a 480-wide source scaled to 240, x = 10 gives 10*480/240 = 20. The source is
				// therefore drawn at x = -10, and its pixel 20 lands in the clip at 10.
				g.drawImage(source, x - x * opWidth / maxWidth, y - y * opHeight
						/ maxHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Returns an immutable copy of the mutable off-screen image.
		return Image.createImage(offImage);
	}

	public final void keyPressed(int keyCode) {
		// Any key on the full-screen image returns to the main list.
		if (fullScreen) {
			fullScreen = false;
			midlet.display.setCurrent(midlet.mainList);
		} else {
			System.out.println((new StringBuffer("key:")).append(keyCode)
					.toString());
			switch (keyCode) {
			// Returns to the main list and releases the image.
			case -6:
				currentImage = null;
				System.gc();
				midlet.display.setCurrent(midlet.mainList);
				break;

			// Negative codes are device-specific. Each press shifts the image 2 pixels, e.g. '6'
			// moves it left.
			case -4:
			case KEY_NUM6:
				offsetX = offsetX - 2;
				break;

			case -3:
			case KEY_NUM4:
				offsetX = offsetX + 2;
				break;

			case -2:
			case KEY_NUM8:
				offsetY = offsetY - 2;
				break;

			case -1:
			case KEY_NUM2:
				offsetY = offsetY + 2;
				break;

			// These two codes return to the image list instead of the main list.
			case -8:
			case -11:
				currentImage = null;
				System.gc();
				midlet.display.setCurrent(midlet.imageList);
				break;
			}
			// Repaints after every key, including keys that match no case.
			repaint();
		}
	}

	public final void keyRepeated(int keyCode) {
		// Runs only when the platform reports repeat events. Each repeat pans another 2 pixels.
		if (hasRepeatEvents()) {
			keyPressed(keyCode);
		}
	}
}
