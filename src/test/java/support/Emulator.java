package support;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts MicroEmulator's MIDP implementation headless in the test JVM (a 360x360
 * device, record stores in memory, the MIDlet loaded by the test's own class loader so that the
 * test sees the same statics), and starts the given MIDlet in it. One MIDlet a JVM: Surefire
 * forks a JVM per test class.
 */
public final class Emulator {

	/**
	 * The one MIDlet of this JVM. Later calls return it whatever class they pass.
	 */
	private static MIDlet midlet;

	public static synchronized MIDlet start(Class midletClass) {
		if (midlet != null) {
			return midlet;
		}
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod inputMethod = new J2SEInputMethod();
		final FontManager fontManager = new J2SEFontManager();
		// This is an array so the anonymous context can return a display that is built from that
		// same context afterwards.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources are looked up on the test class path.
			public java.io.InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			// Platform requests are refused, so no outside application is opened.
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		Common common = new Common(context);
		List args = new ArrayList();
		// These options come before the MIDlet class name, which is passed last.
		args.add("--rms");
		args.add("memory");
		args.add("--appclassloader");
		args.add("system");
		args.add("--resizableDevice");
		args.add("360");
		args.add("360");
		args.add(midletClass.getName());
		common.initParams(args, null, J2SEDevice.class);
		((org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).setDisplayPaintable(new org.microemu.device.impl.Rectangle(0, 0, 360, 360));
		// The MIDlet starts on its own. Poll for up to 2 s; midlet stays null and the next call
		// tries again if it never appears.
		common.initMIDlet(true);
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			sleep(10);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	/**
	 * An interrupt ends the sleep early without notice. Callers loop on their condition rather
	 * than on elapsed time.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
