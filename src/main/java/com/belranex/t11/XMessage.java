package com.belranex.t11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Base of the SMS payment messages: the table of items for sale, the purchase flow (check, prompt,
 * pay, count, save) and its record in RMS. The game supplies screen, keys and settings through the
 * hooks; the subclasses supply the payment itself (pay) and its texts.
 */
public abstract class XMessage
{
	public static final int ITEM_COUNT = 7;

	public int[] prices;
	/** Credit paid so far, in yuan; it grows only when pay() succeeds. */
	public int balance;
	public int[] points;
	public int[] itemLimits;
	public int[] usedCounts;
	int[] keepFlags;
	String[][] promptTexts;
	String[][] successTexts;
	String[] unavailableTexts;

	/**
	 * Sets up the channel: arrays, the items (loadItems calls setItem), the stored record, then the
	 * game state that follows from it.
	 */
	public void init()
	{
		allocArrays();
		loadItems();
		loadFromRecord();
		afterStateSync();

	}

	public void allocArrays()
	{
		prices = new int[ITEM_COUNT];
		points = new int[ITEM_COUNT];
		itemLimits = new int[ITEM_COUNT];
		usedCounts = new int[ITEM_COUNT];
		keepFlags = new int[ITEM_COUNT];
		promptTexts = new String[ITEM_COUNT][];
		successTexts = new String[ITEM_COUNT][];
		unavailableTexts = new String[ITEM_COUNT];

	}

	public void setItem(int id, int limit, String[] prompt, String[] success, int keepFlag, int price, int unitPrice, String unavailable)
	{
		itemLimits[id] = limit;
		promptTexts[id] = prompt;
		successTexts[id] = success;
		keepFlags[id] = keepFlag;
		prices[id] = price;
		// points keeps the unitPrice argument; the purchase flow reads getUnitPrice instead.
		points[id] = unitPrice;
		unavailableTexts[id] = unavailable;

	}

	/**
	 * Sells item id: one prompt per message until the paid balance covers the price. The item is
	 * counted only then; a refused or cancelled payment counts nothing.
	 */
	public boolean purchase(int id)
	{
		// Ids that were never registered are not for sale.
		if (id < 0 || id >= prices.length || prices[id] <= 0)
		{
			return false;

		}

		// Only 0 lets the purchase go on; 2 aborts without a message.
		int c = checkUsable(id);

		if (c != 0)
		{
			// An empty unavailable text refuses silently, like code 2.
			if (c != 2 && unavailableTexts[id].length() > 0)
			{
				showMessage(unavailableTexts[id]);

			}

			return false;

		}

		// The prompt is shown again on every pass. Cancelling returns false but keeps what was
		// already paid, so the next purchase starts from that balance.
		setFullScreenMode(true);

		do
		{
			if (!runMenu(getItemPrefix(id) + getPromptText(id) + getItemSuffix() + describeCost(id), getButtonLabels()))
			{
				return false;

			}

			// Credit left from earlier purchases can already cover the price. The prompt then
			// still asks once, and nothing is sent.
			if (balance < prices[id])
			{
				if (!pay(id))
				{
					showMessage("短信发送失败|未扣费");
					return false;

				}

				// The balance is saved after each paid message, so a message already charged is
				// not lost if the item is never completed.
				balance += getUnitPrice(id);
				saveRecord();
				showSendSuccess(id);

			}
		}
		while (balance < prices[id]);

		// Credit above the price carries over. For example, balance 8 and price 6 leave 2.
		balance -= prices[id];
		usedCounts[id]++;
		onPurchased(id);
		saveRecord();
		afterStateSync();
		return true;

	}

	/**
	 * 0 lets the purchase go on, 2 aborts it silently, anything else refuses it with the item's
	 * unavailable text. A kept item (keep flag 1) is sold once.
	 */
	public int checkUsable(int itemIndex)
	{
		// A keep flag other than 1 makes the item sellable any number of times.
		return keepFlags[itemIndex] == 1 && usedCounts[itemIndex] > 0 ? 1 : 0;

	}

	public void onPurchased(int itemIndex)
	{
		showMessage(successTexts[itemIndex][0]);

	}

	public void showSendSuccess(int itemIndex)
	{
		showMessage("短信发送成功|已发送" + getRemainingCount(itemIndex) + "条短信。"
				+ (balance < prices[itemIndex] ? "|" + getActionHint() + "继续发送下一条。" : ""));

	}

	public int getRemainingCount(int itemIndex)
	{
		// This counts the messages already paid: balance 4 at unit price 2 gives 2.
		return balance / getUnitPrice(itemIndex);

	}

	public String getPromptText(int itemIndex)
	{
		return promptTexts[itemIndex][0];

	}

	public String getItemPrefix(int itemIndex)
	{
		return getPrefixText();

	}

	public String getItemSuffix()
	{
		return getSuffixText();

	}

	public String getPrefixText()
	{
		return "";

	}

	public String getSuffixText()
	{
		return "";

	}

	public String getActionHint()
	{
		return "";

	}

	public boolean runMenu(String text, String[] buttons)
	{
		return showDialog(text, buttons, true, !isFixedPage());

	}

	private void showMessage(String text)
	{
		// confirm is false, so this always returns false. The left label is blank.
		showDialog(text, new String[]
		           { "", getButtonLabels()[1] }, false, false);

	}

	/**
	 * Shows text ('|' breaks lines) on the channel's page until a soft key answers. Returns true
	 * only when confirm is allowed and chosen; up and down scroll when scroll is set.
	 */
	public boolean showDialog(String text, String[] buttons, boolean confirm, boolean scroll)
	{
		String[] lines = splitText(text, '|', getContentWidth());
		// For example, 320 pixels at line height 16 give 20 rows.
		int rows = getContentHeight() / getLineHeight();
		int top = 0;
		boolean swap = isSwapped();
		// The held soft key answers only once it was let go, so the key that opened the page does not.
		boolean released = false;

		while (true)
		{
			Graphics g = beginFrame();
			drawFrame();
			g.setColor(getBackgroundColor());
			g.fillRect(getContentLeft(), getContentTop(), getContentWidth(), getContentHeight());

			for (int i = 0; i < rows && top + i < lines.length; i++)
			{
				int y = getContentTop() + i * getLineHeight();
				// The text colour is the shadow, the default colour the text over it.
				g.setColor(getTextColor());
				g.drawString(lines[top + i], getContentLeft() + 1, y + 1, Graphics.LEFT | Graphics.TOP);
				g.setColor(getDefaultColor());
				g.drawString(lines[top + i], getContentLeft(), y, Graphics.LEFT | Graphics.TOP);

			}

			// The soft key labels swap sides along with the keys.
			showDialog(buttons[swap ? 1 : 0], buttons[swap ? 0 : 1], getScreenWidth(), getScreenHeight());
			// A press counts only after an earlier frame saw the key up. Without this, the key
			// that opened the dialog would answer it at once.
			boolean held = isConfirmPressed() && released;
			released |= !isConfirmPressed();
			// When swapped, the exit key confirms and the confirm key goes back.
			boolean ok = (swap ? isExitPressed() : held) || isFirePressed() || isKeyPressed(getSelectKey());
			boolean back = (swap ? held : isExitPressed()) || isKeyPressed(getBackKey());

			if (scroll && isKeyPressed(getUpKey()) && top > 0)
			{
				top--;

			}

			// Scrolling stops once the last line is on the page.
			if (scroll && isKeyPressed(getDownKey()) && top + rows < lines.length)
			{
				top++;

			}

			endFrame();

			if (ok || back)
			{
				// Back always gives false, and so does ok when confirm is false.
				return ok && confirm;

			}
		}
	}

	/**
	 * Layout: balance, then ITEM_COUNT counts, 32 bytes in all. readState reads the same order.
	 */
	public void writeState(DataOutputStream out) throws IOException
	{
		out.writeInt(balance);

		for (int i = 0; i < ITEM_COUNT; i++)
		{
			out.writeInt(usedCounts[i]);

		}
	}

	public void readState(DataInputStream in) throws IOException
	{
		balance = in.readInt();

		for (int i = 0; i < ITEM_COUNT; i++)
		{
			usedCounts[i] = in.readInt();

		}
	}

	/**
	 * Restores the state from the record; without one the counts stay 0.
	 */
	public void loadFromRecord()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(getRecordName(), true);

			if (rs.getNumRecords() > 0)
			{
				// Only record 1 is read; saveRecord keeps the state in that single record.
				readState(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));

			}

			rs.closeRecordStore();

		}
		catch (Exception e)
		{
			// On failure the state stays as allocArrays left it, with balance and counts 0.
			e.printStackTrace();

		}
	}

	public void saveRecord()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeState(new DataOutputStream(bos));
			byte[] b = bos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(getRecordName(), true);

			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, b, 0, b.length);

			}
			else
			{
				rs.addRecord(b, 0, b.length);

			}

			rs.closeRecordStore();

		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
	}

	public int getContentLeft()
	{
		return 0;

	}

	public int getContentTop()
	{
		return 0;

	}

	public int getContentWidth()
	{
		return getScreenWidth();

	}

	public int getContentHeight()
	{
		return getScreenHeight();

	}

	public int getContentBottom()
	{
		return getContentTop() + getContentHeight();

	}

	public abstract boolean pay(int itemIndex);

	public abstract String describeCost(int itemIndex);

	public abstract int getUnitPrice(int itemIndex);

	public abstract int getRequiredPoints();

	public abstract String[] getButtonLabels();

	public abstract String getTitleText();

	public abstract String getServiceCode();

	public abstract String getExtraCode();

	public abstract int getTextSize();

	public abstract int getSpacing();

	public abstract int getVersion();

	public abstract int getDefaultColor();

	public abstract int getTextColor();

	public abstract int getBackgroundColor();

	public abstract String getRecordName();

	public abstract void loadItems();

	public abstract void afterStateSync();

	public abstract void drawFrame();

	public abstract boolean isFixedPage();

	public abstract void showDialog(String left, String right, int width, int height);

	public abstract String[] splitText(String text, char separator, int width);

	public abstract int getScreenHeight();

	public abstract int getScreenWidth();

	public abstract Graphics beginFrame();

	public abstract void endFrame();

	public abstract Graphics getGraphics();

	public abstract int getLineHeight();

	public abstract boolean isConfirmPressed();

	public abstract boolean isSwapped();

	public abstract int getUpKey();

	public abstract int getDownKey();

	public abstract int getSelectKey();

	public abstract int getBackKey();

	public abstract int getPlatformState();

	public abstract boolean isExitPressed();

	public abstract boolean isFirePressed();

	public abstract boolean isKeyPressed(int key);

	public abstract void setFullScreenMode(boolean mode);

}
