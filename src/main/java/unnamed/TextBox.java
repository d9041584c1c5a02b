package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox {

	public int backColor = 0x000000;
	public int foreColor = 0xffffff;
	public int frameColor = 0x000000;
	public int caretColor = 0xffffff;
	public int labelColor = 0xffffff;

	public boolean editable = false;
	public boolean confirmed = false;
	public int result = 0;

	private static boolean ok = false;

	private boolean keyHeld = false;
	private boolean visible = false;

	private int maxLength = 0;
	private int width = 0;
	private int height = 0;
	private int currentIndex = 0;

	private String text;
	private String[] footerLabels;

	private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// confirm/cancel key code pairs, one pair per layout mode
	private static final int[] keyCodes = new int[]
	{
		-6, -7,
		-202, -203,
		-21, -22,
		-21, -22,
		-6, -7,
		-1, -4,
		-6, -7,
	};

	public static TextBox create(final String text, int maxLength, final String[] labels, int width, int height) {
		TextBox textBox; // temporary reference to the new TextBox

		// initialize the instance of TextBox
		ok = (textBox = new TextBox()).init(text, maxLength, labels, width, height);
		if(!ok) return null;

		// return the initialized instance of TextBox
		return textBox;
	}//end function create

	private boolean init(final String initText, int initMaxLength, final String[] labels, int paintWidth, int paintHeight) {
		if(initText == null) return false;
		if(initMaxLength <= 0) return false;
		if(labels == null) return false;
		if(labels.length < 2) return false;
		if(labels[0] == null || labels[1] == null) return false;
		if(paintWidth <= 0 || paintHeight <= 0) return false;

		text = initText;
		maxLength = initMaxLength;
		footerLabels = labels;
		width = paintWidth;
		height = paintHeight;

		return true;
	}//end function init

	public final boolean setMode(final int layoutMode) {
		if(layoutMode < 0 || layoutMode > 6) return false;
		currentIndex = (layoutMode * 2);
		return true;
	}//end function setMode

	public final void setVisible(final boolean visibility) {
		visible = visibility;
		confirmed = false;
	}//end function setVisible

	public final String getText() {
		return text;
	}//end function getText

	public final void setText(final String newText) {
		if(newText != null) text = newText;
	}//end function setText

	public final boolean paint(int x, int y, Graphics g) {
		if(g == null) return false;

		if(visible) {
			g.setClip(x, y, width, height);
			g.setColor(backColor);
			g.fillRect(x, y, width, height);
			g.setColor(frameColor);
			g.drawRect(x, y, (width - 1), (height - 1));

			g.setFont(textFont);
			g.setColor(foreColor);
			g.drawString(text, (x + 2), (y + 2), Graphics.TOP | Graphics.LEFT);

			if(editable) {
				g.setColor(caretColor);
				g.drawLine((x + 3 + textFont.stringWidth(text)), (y + 2), (x + 3 + textFont.stringWidth(text)), (y + 1 + textFont.getHeight()));

				g.setColor(labelColor);
				g.drawString(footerLabels[0], (x + 2), (y + height - textFont.getHeight()), Graphics.TOP | Graphics.LEFT);
				g.drawString(footerLabels[1], (x + width - 2 - textFont.stringWidth(footerLabels[1])), (y + height - textFont.getHeight()), Graphics.TOP | Graphics.LEFT);
			}//end editable check
		}//end visible check

		return true;
	}//end function paint

	public final void handleKey(boolean pressed, int keyCode, int action) {
		synchronized(this) {
			if(pressed && !keyHeld && !confirmed && visible) {
				if(keyCode == keyCodes[currentIndex]) {
					confirmed = true;
					result = 0;
				}//end confirm key check
				else if(keyCode == keyCodes[currentIndex+1]) {
					confirmed = true;
					result = -1;
				}//end cancel key check
				else if(editable && keyCode >= 48 && keyCode <= 57 && text.length() < maxLength) {
					text = new StringBuffer().append(text).append((char) keyCode).toString();
				}//end digit key check
			}//end key check

			if(pressed) keyHeld = true;
			else keyHeld = false;
		}//end synchronized
	}//end function handleKey
}//end class TextBox
