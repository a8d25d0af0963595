package support;

import static org.junit.Assert.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class EmulatorTest {
	public static class M extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
	}
	@Test public void starts() throws Exception {
		MIDlet m = Emulator.start(M.class);
		assertTrue(m instanceof M);
		Display d = Display.getDisplay(m);
		Image im = Image.createImage(10, 10);
		im.getGraphics().fillRect(0,0,5,5);
		RecordStore rs = RecordStore.openRecordStore("x", true);
		rs.addRecord(new byte[]{1}, 0, 1);
		assertEquals(1, rs.getNumRecords());
		Canvas c = new Canvas() { protected void paint(Graphics g) {} };
		d.setCurrent(c);
	}
}
