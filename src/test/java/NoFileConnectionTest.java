/*
 * Starts the emulator without a file system implementation and checks that the missing
 * FileConnection API is reported twice: in an alert at startup and again when Store Image is
 * chosen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * A phone without the FileConnection API: the emulator starts with no file system implementation,
 * in a JVM of its own.
 */
public class NoFileConnectionTest {

	@Test
	public void startAndStoreImageSayFileConnectionIsMissing() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MyPhoto5",
				"--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
		assertEquals("\nFile Connection API is not available", MyPhoto5Test.alertText());
		MyPhoto5Test.menu("Store Image");
		assertEquals("\nFile Connection API is not available", MyPhoto5Test.alertText());
	}
}
