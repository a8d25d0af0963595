/*
 * Declares what a platform layer must provide to report device facts (screen size and density,
 * identifiers, carrier and network state) and to show or read barcodes and an about screen over an
 * LCDUI Display. Callers can code against these methods without knowing which platform implements
 * them.
 */
package me.gall.verdandi;

import javax.microedition.lcdui.Display;

public interface IDevice {

	/**
	 * Two distinct integer type codes, 0 and 1.
	 */
	public final static int TYPE_JME_DEVICE = 0;
	public final static int TYPE_ANDROID_DEVICE = 1;

	/**
	 * Carrier labels are fixed non-ASCII strings, so any comparison against them must use equals
	 * rather than reference equality.
	 */
	public final static String CARRIER_CMCC = "中国移动";
	public final static String CARRIER_UNICOM = "中国联通";
	public final static String CARRIER_TELECOM = "中国电信";
	public final static String CARRIER_OTHER = "其他运营商";
	public final static String CARRIER_UNKNOWN = "未知运营商";

	public boolean isNetworkEnable();

	public int getDeviceType();

	public int getDeviceWidth();

	public int getDeviceHeight();

	public int getDeviceDensity();

	public String getDeviceName();

	public String getDeviceModel();

	public String getDeviceVersion();

	public String getDevicePhoneNum();

	public String getDeviceManufacturer();

	public String getCarrierName();

	public String getDeviceMAC();

	public String getDeviceIMEI();

	public String getDeviceIMSEI();

	public String getAndroidID();

	public void showBarcode(String encode_content);

	public String gainBarcode();

	public void showAbout(final Display parent);
}
