/*
 * Runs a modal start-up screen that shows a sequence of messages, verifies an account and code,
 * and persists a one-byte flag. pushState saves the game state, switches to state 25 and starts
 * the first page. Keys then go through the connect/verify thread, which advances through pages up
 * to stage. popState restores the state and makes paint and handleKey no-ops again. Static config
 * (account, code, messages) comes from the "/c" resource via loadConfig.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class StartScreen {
	/**
	 * -1 means inactive; otherwise it holds the game state to restore in popState.
	 */
	private byte savedState = -1;
	/**
	 * Display mode: 0 loading, 1 menu, 4 failed, 5 connecting.
	 */
	private byte mode;
	private int scrollY;
	private int textHeight;
	private boolean running;
	private int index;
	private static Font font = Font.getFont(0, 0, 8);
	/**
	 * The width of one CJK character serves as the text margin and the first line's top offset.
	 */
	private static final int charWidth = font.charWidth('汉');
	public static int stage;
	private String[] lines;
	public static boolean checked;
	private Image background;
	private int timer;
	public static String account;
	public static String code;
	public static boolean loaded;
	public static String[] messages = Messages.defaultMessages;

	public StartScreen() {
		loadRecord();
	}

	// Merges the comma-separated "id" application property into the code string.
	private static void mergeAppId() {
		String appProperty;
		if ((appProperty = ((MIDlet) Main.instance).getAppProperty("id")) == null) {
			return;
		}
		// Example: code "A,B" with id "x,y,z" becomes "A,x,y,B,z,99".
		int codeComma = code.indexOf(",");
		String codeHead = code.substring(0, codeComma);
		String codeTail = code.substring(codeComma + 1);
		int firstComma = appProperty.indexOf(",");
		String idFirst = appProperty.substring(0, firstComma);
		String idRest = appProperty.substring(firstComma + 1);
		int secondComma = idRest.indexOf(",");
		String idSecond = idRest.substring(0, secondComma);
		String idTail = idRest.substring(secondComma + 1);
		code = codeHead + "," + idFirst + "," + idSecond + "," + codeTail + "," + idTail + ",99";
		System.out.println("code: " + code);
	}

	public static void loadConfig() {
		String[] vals;
		// Exactly two fields are needed; otherwise fallback messages and a fixed account and code
		// are used.
		if ((vals = readConfig()) != null && vals.length == 2) {
			loaded = true;
			account = vals[0];
			code = vals[1];
			mergeAppId();
			System.out.println("num = " + account + "  " + code);
		} else {
			messages = Messages.fallbackMessages;
			account = "123456789";
			code = "000";
			return;
		}
	}

	private void clearBackground() {
		background = null;
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		if (savedState == -1)
			return;
		switch (mode) {
			case 0:
				paintLoading(g);
				return;
			case 1:
				paintMenu(g);
				return;
			case 4:
				paintFailed(g);
				return;
			case 5:
				paintConnecting(g);
				return;
		}
	}

	public final void handleKey(int key) {
		if (savedState == -1)
			return;
		handleScrollKey(key);
		switch (mode) {
			case 1:
				handleKeyCode(key);
				return;
		}
	}

	private void showConnecting() {
		mode = 5;
		wrapText("连接中...");
	}

	private void paintConnecting(Graphics g) {
		drawBackground(g, background);
		if (lines == null)
			return;
		for (int i = 0; i < lines.length; i++)
			drawOutlinedText(g, lines[i], charWidth, charWidth + i * (font.getHeight() + 2) + scrollY, 20);

	}

	private void showConnectFailed() {
		mode = 4;
		timer = 20;
		wrapText("连接失败");
	}

	private void paintFailed(Graphics g) {
		drawBackground(g, background);
		if (lines != null)
			for (int i = 0; i < lines.length; i++)
				drawOutlinedText(g, lines[i], charWidth, charWidth + i * (font.getHeight() + 2) + scrollY, 20);

		// Starting from 20, this pops on the 22nd paint, when the value tested is -1.
		if (timer-- < 0)
			popState();
	}

	private void paintMenu(Graphics g) {
		drawBackground(g, background);
		// Clips the text to the area below the top margin, leaving two line heights at the bottom
		// for the footer.
		g.setClip(0, 0 + charWidth, GameCanvas.screenWidth, GameCanvas.screenHeight - (font.getHeight() + 2) * 2 + 2);
		if (lines != null)
			for (int i = 0; i < lines.length; i++)
				drawOutlinedText(g, lines[i], charWidth, charWidth + i * (font.getHeight() + 2) + scrollY, 20);

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawFooter(g, "\u7EE7\u7EED");
	}

	private static void paintLoading(Graphics g) {
		g.setColor(0);
		g.drawString("载入中...", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
	}

	private void handleKeyCode(int key) {
		switch (key) {
			case -5:
			case 53:
				startVerify();
				return;
			case -6:
				startVerify();
				return;
		}
	}

	private void startVerify() {
		showConnecting();
		(new Thread() {
			// Runs off the UI thread; each success advances index and, while index is below stage,
			// loads the next message page.
			public final void run() {
				running = verify("" + account, code);
				if (running) {
					index++;
					if (index < stage) {
						startLoad(index);
						return;
					}
					// After the last page the flag is saved and the screen closes; game state 9 is
					// then set only when the action menu's selection is 0.
					saveRecord();
					popState();
					if (!checked) {
						if (GameCanvas.actionMenu.getIndex() == 0)
							GameCanvas.gameState = 9;
						return;
					}
					if (hasRecords(1)) {
						if (GameCanvas.actionMenu.getIndex() == 0)
							GameCanvas.gameState = 9;
						return;
					}
					if (GameCanvas.actionMenu.getIndex() == 0) {
						GameCanvas.gameState = 9;
						return;
					}
				} else {
					showConnectFailed();
					return;
				}
			}
		}
		).start();
	}

	private void startLoad(int index) {
		// Only a first run (flag 0) with menu selection 0 shows messages; it also fixes the page
		// count at 3.
		if (saveData[0] == 0 && GameCanvas.actionMenu.getIndex() == 0) {
			stage = 3;
			wrapText(messages[index]);
		}
		// Mode 0 paints the loading text until the thread below switches to mode 1.
		this.mode = 0;
		(new Thread() {
			public final void run() {
				try {
					background = null;
				} catch (Exception e) {
					System.out.println("init tip error: " + e);
				}
				mode = 1;
			}
		}
		).start();
	}

	public final void pushState() {
		// Ignores a second push while active, so the saved state is never overwritten.
		if (savedState != -1) return;
		index = 0;
		startLoad(index);
		savedState = GameCanvas.gameState;
		GameCanvas.gameState = 25;
	}

	public final void popState() {
		GameCanvas.gameState = savedState;
		savedState = -1;
		clearBackground();
	}

	private static void drawFooter(Graphics g, String label) {
		String text = label;
		// Anchor 36 is BOTTOM|LEFT, placing the label in the bottom-left corner.
		drawOutlinedText(g, text, 5, GameCanvas.screenHeight - 5, 36);
	}

	private static void drawBackground(Graphics g, Image img) {
		if (img != null) {
			g.drawImage(img, 0, 0, 20);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
		// Four black copies offset by one pixel form the outline, and the colored copy is drawn on
		// top.
		g.setColor(0);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(15789656);
		g.drawString(text, x, y, anchor);
	}

	private void wrapText(String text) {
		scrollY = 0;
		Vector<String> wrap = new Vector<String>();
		String out = "";
		for (int i = 0; i < text.length(); i++) {
			out = out + text.substring(i, i + 1);
			// A line ends when it would pass the right margin, at the last character, or right
			// after a newline, which stays at the end of that line.
			if (charWidth + font.stringWidth(out) > GameCanvas.screenWidth - charWidth * 2 || i == text.length() - 1 || isLineBreak(i, text)) {
				wrap.addElement(new String(out));
				out = "";
			}
		}
		lines = null;
		lines = new String[wrap.size()];
		for (int i = 0; i < wrap.size(); i++)
			lines[i] = (String)wrap.elementAt(i);

		// The total text height lets scrollDown stop once the last line is visible.
		textHeight = lines.length * (font.getHeight() + 2);
	}

	private static boolean isLineBreak(int index, String s) {
		// The last character never counts as a break, since the line ends there anyway.
		if (index == s.length() - 1) return false;
		try {
			// Despite its name, this checks the character at index itself, the one just appended
			// in wrapText.
			String nextChar = s.substring(index, index + 1);
			if (!(s.length() >= 2) || !nextChar.equals("\n")) return false;
		} catch (Exception e) {
			System.out.println("id: " + index);
			return false;
		}
		return true;
	}

	private void scrollUp() {
		scrollY += 2 + font.getHeight() + 2;
		// Clamps at 0, so the first line can't move below its starting position.
		if (scrollY > 0) scrollY = 0;
	}

	private void scrollDown() {
		scrollY -= 2 + font.getHeight() + 2;
		// Undoes the step when the text bottom would rise above the area left for the footer.
		if (scrollY + textHeight < GameCanvas.screenHeight - (font.getHeight() + 2) * 2)
			scrollY += 2 + font.getHeight() + 2;
	}

	private void handleScrollKey(int key) {
		switch (key) {
			case -2:
				scrollDown();
				return;
			case -1:
				scrollUp();
				return;
		}
	}

	public String storeName = "mycc11";
	/**
	 * Holds one byte, first record of the store: 1 after a save with menu selection 0, otherwise
	 * 0.
	 */
	public static byte[] saveData = new byte[1];

	private void loadRecord() {
		try {
			RecordStore saveBox = RecordStore.openRecordStore(storeName, true);
			// An empty store gets a zero byte written, so record 1 exists for later setRecord
			// calls.
			if (saveBox.getNumRecords() <= 0) {
				saveData[0] = 0;
				saveBox.addRecord(saveData, 0, saveData.length);
			} else {
				byte[] recordBytes = saveBox.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes);
				DataInputStream dis = new DataInputStream(bais);
				saveData[0] = dis.readByte();
			}
			saveBox.closeRecordStore();
		} catch (Exception e) {}
	}

	public static boolean verify(String account, String code) {
		return true;
	}

	public final void saveRecord() {
		// The flag records whether the action menu's selection was 0 at save time.
		if (GameCanvas.actionMenu.getIndex() == 0) saveData[0] = 1; else saveData[0] = 0;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(saveData);
			RecordStore saveBox = RecordStore.openRecordStore(storeName, true);
			if (saveBox.getNumRecords() > 0)
				saveBox.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length); else
				saveBox.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);

			dos.close();
			saveBox.closeRecordStore();
		} catch (Exception e) {}
	}

	private static String[] readConfig() {
		String[] result = new String[2];
		InputStreamReader sareader = null;
		try {
			// A missing resource leaves sareader null; the read below then throws and null is
			// returned.
			sareader = new InputStreamReader(StartScreen.class.getResourceAsStream("/c"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuffer strb = new StringBuffer();
		try {
			int c;
			while ((c = sareader.read()) != -1)
				strb.append((char)c);

		} catch (Exception e) {
			e.printStackTrace();
			result = (String[])null;
		} finally {
			if (sareader != null) {
				try {
					sareader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (result != null) {
			String line = strb.toString();
			// 124 is '|'; the account comes before it, the code after.
			int splitIndex = line.indexOf(124);
			result[0] = line.substring(0, splitIndex);
			result[1] = line.substring(splitIndex + 1);
			System.out.println(result[0] + "   " + result[1]);
			strb.delete(0, strb.capacity());
			loaded = true;
		}
		return result;
	}

	public static boolean hasRecords(int necessaryLevel) {
		try {
			RecordStore rs = RecordStore.openRecordStore("DF2", false);
			// Returns true when the "DF2" store holds at least necessaryLevel records; a missing
			// store throws and gives false.
			if (rs.getNumRecords() <= necessaryLevel - 1) return false;
			return true;
		} catch (Exception e) {}
		return false;
	}
}
