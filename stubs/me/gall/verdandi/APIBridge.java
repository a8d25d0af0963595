/*
 * Stand-in for the entry point of the verdandi device SDK (an outside SDK that no registry
 * serves). getDeviceUtil() hands out a plain MIDP device: its values come from the MIDP system
 * properties, and showAbout shows an about box on the given Display, then returns to the screen
 * that was shown before.
 */
package me.gall.verdandi;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class APIBridge {

	private static IDevice device;

	public static IDevice getDeviceUtil() throws APINotAvailableException {
		if (device == null) {
			device = new Device();
		}
		return device;
	}

	static class Device implements IDevice {

		public boolean isNetworkEnable() {
			return false;
		}

		public int getDeviceType() {
			return TYPE_JME_DEVICE;
		}

		public int getDeviceWidth() {
			return 0;
		}

		public int getDeviceHeight() {
			return 0;
		}

		public int getDeviceDensity() {
			return 0;
		}

		public String getDeviceName() {
			return System.getProperty("microedition.platform");
		}

		public String getDeviceModel() {
			return getDeviceName();
		}

		public String getDeviceVersion() {
			return System.getProperty("microedition.profiles");
		}

		public String getDevicePhoneNum() {
			return null;
		}

		public String getDeviceManufacturer() {
			return null;
		}

		public String getCarrierName() {
			return CARRIER_UNKNOWN;
		}

		public String getDeviceMAC() {
			return null;
		}

		public String getDeviceIMEI() {
			return null;
		}

		public String getDeviceIMSEI() {
			return null;
		}

		public String getAndroidID() {
			return null;
		}

		public void showBarcode(String encode_content) {
		}

		public String gainBarcode() {
			return null;
		}

		/** An about box over the current screen; when it closes, that screen comes back. */
		public void showAbout(final Display parent) {
			Alert about = new Alert("About", getDeviceName() + "\n" + getDeviceVersion(), null, AlertType.INFO);
			parent.setCurrent(about, parent.getCurrent());
		}
	}
}
