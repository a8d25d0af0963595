/*
 * Tests multi-tap typing in T9Input by calling handleInput and tick directly, with no display. It
 * also tests InputItem password fields, which need a started emulator. type feeds rows of keys and
 * reads back the text. typeAndWait runs a given number of ticks after each key so that a pending
 * letter can commit before the next key arrives.
 */
package com.tencent.mbox;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import support.Emulator;

public class T9InputTest {

	public static class Host extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
	}

	/**
	 * Each row is a key code plus an optional second argument, which defaults to 0.
	 */
	static String type(T9Input t9, int[][] keys) {
		for (int i = 0; i < keys.length; i++) {
			t9.handleInput(keys[i][0], keys[i].length > 1 ? keys[i][1] : 0);
		}
		return t9.getText();
	}

	@Test
	public void multiTapCyclesLettersCasesDigitsAndSymbols() {
		int[] right = { -504, 5 };
		int[][] keys = { { '2' }, { '2' }, { '3' }, right, { '2' }, { '2' }, { '2' }, { '2' }, right, { '#' }, { '2' }, right,
				{ '#' }, { '5' }, { -503, 2 }, { '*' }, { -504, 5 }, { -505, 8 } };
		assertEquals("bd2A#", type(new T9Input(0, 12, null), keys));
		// With the arguments 2 and 3 the fourth key is not kept, so four digits give "123".
		assertEquals("123", type(new T9Input(2, 3, null), new int[][] { { '1' }, { '2' }, { '3' }, { '4' } }));
	}

	/**
	 * Here the second value of a row is a tick count, not a handleInput argument. handleInput
	 * always gets 0.
	 */
	static String typeAndWait(T9Input t9, int[][] keys) {
		for (int i = 0; i < keys.length; i++) {
			t9.handleInput(keys[i][0], 0);
			for (int j = 0; j < keys[i][1]; j++) {
				t9.tick();
			}
		}
		return t9.getText();
	}

	@Test
	public void aKeyAfterTheCommitStartsANewLetterAndAModeSwitchCommitsThePendingOne() {
		// The 15 ticks after each key commit the letter, so the second '3' starts a new letter
		// instead of cycling the first one. The result is "add", not "ae".
		assertEquals("add", typeAndWait(new T9Input(0, 12, null), new int[][] { { '2', 15 }, { '3', 15 }, { '3', 15 } }));
		// The second '#' comes right after '2' with no ticks and still keeps the pending "A". The
		// final '3' with 16 ticks adds "3".
		assertEquals("A3", typeAndWait(new T9Input(0, 12, null), new int[][] { { '#', 0 }, { '2', 0 }, { '#', 0 }, { '3', 16 } }));
	}

	@Test
	public void aPasswordFieldSendsItsMd5() {
		Emulator.start(Host.class);
		// 0x10000 is the flag these tests pass to make a password field.
		InputItem field = new InputItem(0, 0, 0, 0x10000, 12, 0, null);
		field.selected = true;
		int[] keys = { '#', '#', '1', '2', '3' };
		for (int i = 0; i < keys.length; i++) {
			field.onClick(keys[i], 0);
		}
		// getText is expected to give a 32-digit uppercase hex string, not the digits that were
		// typed.
		assertEquals("202CB962AC59075B964B07152D234B70", field.getText());
	}

	@Test
	public void aFullPasswordBoxShowsFewerStarsAfterDeleting() throws Exception {
		Emulator.start(Host.class);
		InputItem field = new InputItem(0, 0, 0, 0x10000, 12, 0, null);
		// The box is only 40 pixels wide. Ten '1's go in, nine -8 presses follow, and one
		// character is left.
		field.setBounds(0, 0, 40, 20);
		field.selected = true;
		int[] keys = { '#', '#', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', -8, -8, -8, -8, -8, -8, -8, -8, -8 };
		for (int i = 0; i < keys.length; i++) {
			field.onClick(keys[i], 0);
		}
		// displayText cannot be reached from the test, so it is read through reflection. It is
		// expected to show one star for the one remaining character.
		java.lang.reflect.Field shown = InputItem.class.getDeclaredField("displayText");
		shown.setAccessible(true);
		assertEquals("*", shown.get(field));
	}
}
