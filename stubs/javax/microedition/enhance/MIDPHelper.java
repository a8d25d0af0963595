/*
 * Stand-in for the porting helper javax.microedition.enhance.MIDPHelper, which no registry
 * serves. d(cls, path) opens a resource of the game's own jar: it asks the class loader that
 * loaded this class, so the resources are found both under MicroEmulator and in tests.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {

	public static InputStream d(Class cls, String path) {
		InputStream in = MIDPHelper.class.getResourceAsStream(path);
		return in != null ? in : cls.getResourceAsStream(path);
	}
}
