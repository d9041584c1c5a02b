package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable text box with a two-label footer. Only the colours, currentIndex and keySet belong to
 * an instance. The text, size, visibility and scroll state are static, so a newly created panel
 * replaces what every earlier panel shows.
 */
public final class MessagePanel {

	public int backgroundColor = 0x000000;
	public int accentColor = 0xffff00;
	public int textColor = 0xffff00;

	private static boolean ok = false;
	private static boolean keyHeld = false;
	private static boolean consumed = false;
	private static boolean visible = false;

	private static int lastDirection = 0;

	private static int height = 0;
	private static int width = 0;
	private static int alignment = 0;
	private static int textX = 0;
	private static int textY = 0;

	private static String[] lines;
	private static String[] footerLabels;

	private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font footerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static int contentHeight = 0;

	private static int lineIndex = 0;
	private static int repeatCount = 0;
	private static int lastLine;
	private static int firstLine;
	private static int visibleLines;
	private int currentIndex;
	private static int xLocation = 0;
	private static int yLocation = 0;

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

	/**
	 * Returns false only when g is null. A hidden panel draws nothing. Text is drawn first, then
	 * the 20 px footer band, the scroll arrows and the two labels.
	 */
	public final boolean paint(Graphics g) {
		if(g == null) return false;

		if(visible) {
			g.setFont(textFont);
			g.setClip(0, 0, width, height);

			if(null != lines) {
				int offset = 0;
				int usableLastLine = lastLine;

				// Keeps the loop inside the array when lastLine points past the last line.
				if(usableLastLine > lines.length-1) usableLastLine = lines.length-1;

				for(lineIndex = firstLine;lineIndex<=usableLastLine;lineIndex++) {
					g.setColor(textColor);
					// Each line is centred on textX, starts 3 px below textY, and is one font
					// height below the previous line.
					g.drawString(lines[lineIndex], textX, textY + 3 + offset, Graphics.HCENTER | Graphics.TOP);
					offset += textFont.getHeight();
				}//end for loop
			}//end if null check

			g.setColor(backgroundColor);
		        g.setFont(footerFont);
			// The footer band is filled after the text, so it covers any text reaching the bottom
			// 20 px.
			g.fillRect(0, (height - 20), width, 20);

			// Arrows appear only when the text has more lines than fit. At the top there is a down
			// arrow at the bottom edge. At the end there is an up arrow on the footer's top edge,
			// and in between both are drawn. Each arrow is a triangle 8 px wide and 4 px tall.
			if(null != lines && visibleLines < lines.length) {
				if(firstLine == 0) {
					xLocation = (width / 2);
					yLocation = (height - 1);
        	                        g.setColor(accentColor);
                	                g.drawLine((xLocation - 4), (yLocation - 4), xLocation, yLocation);
					g.drawLine(xLocation, yLocation, (xLocation + 4), (yLocation - 4));
					g.drawLine((xLocation - 4), (yLocation - 4), (xLocation + 4), (yLocation - 4));
				}//end of first check
				else {
					if(lastLine == lines.length-1) {
						xLocation = (width / 2);
						yLocation = (height - 20);
        	                        	g.setColor(accentColor);
                	                	g.drawLine((xLocation - 4), (yLocation + 4), xLocation, yLocation);
						g.drawLine(xLocation, yLocation, (xLocation + 4), (yLocation + 4));
						g.drawLine((xLocation - 4), (yLocation + 4), (xLocation + 4), (yLocation + 4));
					}//end of last check
					else {
						xLocation = (width / 2);
						yLocation = (height - 1);
        	                        	g.setColor(accentColor);
                	                	g.drawLine((xLocation - 4), (yLocation - 4), xLocation, yLocation);
						g.drawLine(xLocation, yLocation, (xLocation + 4), (yLocation - 4));
						g.drawLine((xLocation - 4), (yLocation - 4), (xLocation + 4), (yLocation - 4));

						xLocation = (width / 2);
						yLocation = (height - 20);
        	                        	g.setColor(accentColor);
                	                	g.drawLine((xLocation - 4), (yLocation + 4), xLocation, yLocation);
						g.drawLine(xLocation, yLocation, (xLocation + 4), (yLocation + 4));
						g.drawLine((xLocation - 4), (yLocation + 4), (xLocation + 4), (yLocation + 4));
					}//end of first/last check
				}//end of bounds check
			}//end of scroll bounds check

			xLocation = 0;
			// Labels sit one footer font height above the bottom: the first at the left edge, the
			// second flush with the right edge.
			yLocation = (height - footerFont.getHeight());
               	        g.setColor(accentColor);
                       	g.drawString(footerLabels[0], xLocation, yLocation, Graphics.TOP | Graphics.LEFT);

			xLocation = (width - footerFont.stringWidth(footerLabels[1]));
			yLocation = (height - footerFont.getHeight());
                       	g.setColor(accentColor);
                       	g.drawString(footerLabels[1], xLocation, yLocation, Graphics.TOP | Graphics.LEFT);
		}//end visible check

		return true;
	}//end function paint

	public static int getLastDirection() {
		return lastDirection;
	}//end function getLastDirection

	public static boolean isConsumed() {
		return consumed;
	}//end function isConsumed

	/**
	 * Acts only on presses while the panel is visible and nothing has been consumed yet. The
	 * confirm key sets consumed with lastDirection 0, and the cancel key sets it with
	 * lastDirection -1. Other keys scroll one line.
	 */
	public final void handleKey(boolean pressed, int keyCode, int action) {
		synchronized(this) {
			if(pressed && !consumed && visible) {
				// Counts every press event until an action fires. A held key therefore acts on
				// every fifth event after the first.
				repeatCount++;
				if(keyCode == keyCodes[currentIndex]) {
					// The first press after a release confirms at once. While held, confirm waits
					// for five events.
					if(!keyHeld) {
						consumed = true;
						repeatCount = 0;
						lastDirection = 0;
					}//end first keystate if check
					else {
						if(repeatCount >= 5) {
							consumed = true;
							repeatCount = 0;
							lastDirection = 0;
						}//end secondary keystate if check
					}//end keyheld if/else statements
				}//end right keylock clause
				else {
					if(keyCode == keyCodes[currentIndex+1]) {
						consumed = true;
						repeatCount = 0;
						lastDirection = -1;
					}//end left keylock clause
					else {
						// In layout mode 2, the positive values of the mode's pair are accepted as
						// well, for example 202 and 203.
						if(keySet == 2) {
							if(keyCode == (keyCodes[currentIndex] * -1)) {
								if(!keyHeld) {
									consumed = true;
									repeatCount = 0;
									lastDirection = 0;
								}//end first keystate if check
								else {
									if(repeatCount >= 5) {
										consumed = true;
										repeatCount = 0;
										lastDirection = 0;
									}//end secondary keystate if check
								}//end keyheld if/else statements
							}//end right keylock clause
							else {
								if(keyCode == (keyCodes[currentIndex+1] * -1)) {
									consumed = true;
                                                               		repeatCount = 0;
									lastDirection = -1;
								}//end left keylock clause
							}//end right/left keylock clause
						}//end keylock if check
						switch(action) {
							case Canvas.UP:
								if(null != lines) {
									if(!keyHeld) {
										repeatCount = 0;
										lastDirection = 0;
										// Moving up past the first line resets the window to the
										// top. It shows visibleLines lines, or all of them when
										// fewer exist.
										firstLine--;
				                                                if(firstLine < 0) {
				                                                        if(lines.length >= visibleLines) {
                        				                                        firstLine = 0;
						                                                lastLine = (visibleLines - 1);
                                                        					}//end of big release up section
                                                        				else {
                                                                				firstLine = 0;
                                                                				lastLine = (lines.length - 1);
                                                        				}//end of small release up section
                                                				}//end of first check
				                                                else {
                        				                                lastLine = (firstLine + (visibleLines - 1));
                                				                }//end of release up check
									}//end of keyheld check
									else if(repeatCount >= 5) {
											repeatCount = 0;
											lastDirection = 0;
                                                                       			firstLine--;
                                                                       			if(firstLine < 0) {
                                                                       				if(lines.length >= visibleLines) {
                                                                                			firstLine = 0;
                                                                                			lastLine = (visibleLines - 1);
                                                                        			}//end of big hold up section
                                                                        			else {
                                                                                			firstLine = 0;
                                                                                			lastLine = (lines.length - 1);
                                                                        			}//end of small hold up section
                                                                			}//end of first check
                                                                			else {
                                                                        			lastLine = (firstLine + (visibleLines - 1));
                                                                			}//end of hold up check
									}//end of repeat
								}//end of lines != null check
							break;
							case Canvas.DOWN:
								if(null != lines) {
									if(!keyHeld) {
										repeatCount = 0;
										lastDirection = 0;
                                                                		firstLine++;
                                                                		// Moving down is capped so the window ends on the
                                                                		// last line. With 12 lines and 5 visible, firstLine
                                                                		// stops at 7 and lastLine at 11.
                                                                		if((firstLine + (visibleLines - 1)) > (lines.length - 1)) {
                                                                		        if(lines.length >= visibleLines) {
                                                                		                firstLine = ((lines.length - 1) - (visibleLines - 1));
                                                                		                lastLine = (lines.length - 1);
                                                                		        }//end of big release down section
                                                                		        else {
                                                                		                firstLine = 0;
                                                                        			lastLine = (lines.length - 1);
                                                                       			}//end of small release down section
                                                        				}//end of first check
                                                        				else {
                                                                				lastLine = (firstLine + (visibleLines - 1));
                                                        				}//end of release down check
									}//end of keyheld check
									else if(repeatCount >= 5) {
										repeatCount = 0;
										lastDirection = 0;
                                                                       		firstLine++;
                                                                       		if((firstLine + (visibleLines - 1)) > (lines.length - 1)) {
                                                                       	        	if(lines.length >= visibleLines) {
                                                                       	                	firstLine = ((lines.length - 1) - (visibleLines - 1));
                                                                        	        	lastLine = (lines.length - 1);
                                                                        		}//end of big hold down section
                                                                        		else {
                                                                        	        	firstLine = 0;
                                                                       	                	lastLine = (lines.length - 1);
                                                                        		}//end of small hold down section
                                                                		}//end of first check
                                                                		else {
                                                                	        	lastLine = (firstLine + (visibleLines - 1));
                                                        			}//end of hold down check
								   }//end of repeat
								}//end of lines != null check
							break;
							default:
								// Reached only when action is neither UP nor DOWN, so keypad 2 and
								// 8 scroll in the same way.
								switch(keyCode) {
						                        case Canvas.KEY_NUM2:
										if(null != lines) {
											if(!keyHeld) {
											repeatCount = 0;
											lastDirection = 0;
							                           		firstLine--;
							                           		if(firstLine < 0) {
							                           		        if(lines.length >= visibleLines) {
                        							                        firstLine = 0;
						                        	                        lastLine = (visibleLines - 1);
                                        							}//end of big keypress up section
                                        							else {
                                                							firstLine = 0;
                                                							lastLine = (lines.length - 1);
                                        							}//end of small keypress up section
                                								}//end of first check
                                								else {
                                        							lastLine = (firstLine + (visibleLines - 1));
                                								}//end of keypress up check
											}//end of keyheld check
											else if(repeatCount >= 5) {
													repeatCount = 0;
													lastDirection = 0;
                                                                               			firstLine--;
                                                                               			if(firstLine < 0) {
                                                                               				if(lines.length >= visibleLines) {
                                                                                        			firstLine = 0;
                                                                                        			lastLine = (visibleLines - 1);
                                                                                			}//end of big hold keypress up section
                                                                                			else {
                                                                                        			firstLine = 0;
                                                                                        			lastLine = (lines.length - 1);
                                                                                			}//end of small hold keypress up section
                                                                        			}//end of first check
                                                                        			else {
                                                                                			lastLine = (firstLine + (visibleLines - 1));
                                                                        			}//end of hold keypress up check
											}//end of repeat
										}//end of lines != null check
			                 		        break;
						                case Canvas.KEY_NUM8:
										if(null != lines) {
											if(!keyHeld) {
											repeatCount = 0;
											lastDirection = 0;
                                                                        		firstLine++;
                                                                        		if((firstLine + (visibleLines - 1)) > (lines.length - 1)) {
                                                                                		if(lines.length >= visibleLines) {
                                                                                		        firstLine = ((lines.length - 1) - (visibleLines - 1));
                                                                                		        lastLine = (lines.length - 1);
                                                                                		}//end of big keypress down section
                                                                                		else {
                                                                                		        firstLine = 0;
                                                                                        		lastLine = (lines.length - 1);
                                                                                		}//end of small keypress down section
                                                                			}//end of first check
                                                                			else {
                                                                        			lastLine = (firstLine + (visibleLines - 1));
                                                                			}//end of keypress down check
											}//end of keyheld check
									 		else if(repeatCount >= 5) {
												repeatCount = 0;
												lastDirection = 0;
                                                                                		firstLine++;
                                                                                		if((firstLine + (visibleLines - 1)) > (lines.length - 1)) {
                                                                                        		if(lines.length >= visibleLines) {
                                                                                        		        firstLine = ((lines.length - 1) - (visibleLines - 1));
                                                                                        		        lastLine = (lines.length - 1);
                                                                                        		}//end of big hold keypress down section
                                                                                        		else {
                                                                                        		        firstLine = 0;
                                                                                        		        lastLine = (lines.length - 1);
                                                                                        		}//end of small hold keypress down section
                                                                        			}//end of first check
                                                                        			else {
                                                                                		lastLine = (firstLine + (visibleLines - 1));
                                                                        			}//end of hold keypress down check
											}//end of repeat
										}//end of lines != null check
							                break;
								}//end keyCode switch
							break;
						}//end action switch
					}//end other keys else
				}//end non-confirm keys else
			}//end consume if check

			// Records this event so the next press counts as a held repeat. Any release clears it.
			if(pressed) keyHeld = true;
 			else keyHeld = false;
		}//end synchronized
	}//end function handleKey

	/**
	 * Returns null on invalid arguments.
	 */
	public static MessagePanel create(final String text, final String[] labels, int align, int width, int height) {
		MessagePanel messagePanel; // temporary reference to the new MessagePanel

		// initialize the instance of MessagePanel
		ok = (messagePanel = new MessagePanel()).init(text, labels, align, width, height);
		if(!ok) return null;

        	// return the initialized instance of MessagePanel
        	return messagePanel;
	}//end function create

	/**
	 * Accepts modes 0 to 6. Mode n uses keyCodes[2n] as confirm and keyCodes[2n+1] as cancel, so
	 * mode 6 uses entries 12 and 13.
	 */
	public final boolean setLayoutMode(final int layoutMode) {
		if(layoutMode < 0 || layoutMode > 6) return false;
		this.keySet = layoutMode;
		currentIndex = (this.keySet * 2);
		return true;
	}//end function setLayoutMode

	/**
	 * Clearing consumed lets the panel take a new confirm or cancel after it is shown again.
	 */
	public static void setVisible(final boolean visibility) {
		visible = visibility;
		consumed = false;
	}//end function setVisible

	private int keySet;

	/**
	 * labels needs at least two non-null entries, and only the first two are drawn. align must be
	 * 0, 1 or 2, and any other value fails.
	 */
	private boolean init(final String text, final String[] labels, int align, int paintWidth, int paintHeight) {
		if(text == null) return false;
		if(labels == null) return false;
		if(labels.length < 2) return false;
		if(labels[0] == null || labels[1] == null) return false;
		if(paintWidth <= 0 || paintHeight <= 0) return false;

		keyHeld = false;
		consumed = false;
		visible = false;

		lastDirection = 0;

		height = 0;
		width = 0;
		alignment = 0;
		textX = 0;
		textY = 0;

		lines = null;
		footerLabels = null;

		currentIndex = 0;

		keySet = 0;

		height = paintHeight;
		// width and height must be set before wrapText. The wrap width and the visible line count
		// are derived from them.
		width = paintWidth;

		footerLabels = labels;

		switch(align) {
                        case 0:
                        case 1:
                        case 2:
				alignment = align;
                        	ok = wrapText(text);
                        	if(!ok) return false;
			break;
		default:
			return false;
		}//end switch

		return true;
	}//end function init

	private static int charIndex = 0;
	private static int charPosition = 0;

	/**
	 * Splits text into lines no wider than width - 4 px, breaking at the last space or before the
	 * character that overflows. Empty text leaves lines null, so no text is drawn. visibleLines is
	 * (height - 24) / font height; with height 100 and a 12 px font that is 6.
	 */
	private static boolean wrapText(final String messageText) {
		if(messageText == null) return false;
		if(messageText.length() == 0) {
			lines = null;
			return true;
		}//end empty message check

		// convert message to a character array
		char[] chars = messageText.toCharArray();
		int charsToWrap = chars.length;

		int characterIndex = 0;
		int lastSpace = -1;
		int numberOfLineBreaks = 0;
		int[] lineBreaks = new int[chars.length];
		int stringWidth = 0;

		// first approximation of line breaks in the string
		charIndex = 0;
		while(charsToWrap > 0) {
			charIndex = chars.length - charsToWrap;

			// if a newline is encountered, mark it as a line break, reset tracking variables
			if(chars[charIndex] == '\n') {
				lineBreaks[numberOfLineBreaks] = charIndex;
				lastSpace = -1;
				stringWidth = 0;
				numberOfLineBreaks++;
				charsToWrap--;
				continue;
			}//end newline check

			// if this character is whitespace, mark this character position as the most recent whitespace seen
			if(chars[charIndex] == ' ') {
				lastSpace = charIndex;
			}//end white space

			// width of this character in the message font
			int charWidth = textFont.charWidth(chars[charIndex]);

			// if the width of this character + current line width pushes the line width over the maximum width
			if((stringWidth + charWidth) > (width - 4)) {
				// if there was a recent whitespace, wrap at that whitespace;
				// the characters after it are re-added to the unprocessed characters
				if(lastSpace != -1) {
					lineBreaks[numberOfLineBreaks] = lastSpace;
					// Scanning resumes right after the space. At charIndex 14 with lastSpace 9,
					// charsToWrap grows by 5 and the next index read is 10.
					charsToWrap += charIndex - lastSpace;
					lastSpace = -1;
				}//end whitespace check
				// if there was no recent whitespace, simply wrap at the character prior to the current character
				else {
					// With no space on the line, the break falls before the overflowing character,
					// which then starts the next line.
					lineBreaks[numberOfLineBreaks] = (charIndex - 1);
				}//end no whitespace check
				stringWidth = 0;
				numberOfLineBreaks++;
			}//end string width wrap check

			// mark width of this character as used
 			stringWidth += charWidth;
			charsToWrap--;
		}//end while

		// if the last character on the string is already marked as a line break, do not add it
		if(numberOfLineBreaks == 0) {
			lineBreaks[numberOfLineBreaks] = (chars.length - 1);
			numberOfLineBreaks++;
		}//end no line breaks marked
		else if((lineBreaks[numberOfLineBreaks - 1]) != (chars.length - 1)) {
			lineBreaks[numberOfLineBreaks] = (chars.length - 1);
			numberOfLineBreaks++;
		}//end numberOfLineBreaks != 0 check

		// one line per line break
		lines = new String[numberOfLineBreaks];

		// index of the first character of the current line
		int wrappedCharCount = 0;

		charIndex = 0;
		// Line i runs from the character after the previous break through lineBreaks[i]. Newlines
		// are dropped, and a wrapping space stays at the end of its line. For example, "ab\ncd"
		// gives breaks 2 and 4, and the lines "ab" and "cd".
		lineIndex = lines.length;
		while(lineIndex > 0) {
			charIndex = lines.length - lineIndex;

			// index of the last character on this line
			final int lineEnd = lineBreaks[charIndex];
			lines[charIndex] = "";

			charPosition = wrappedCharCount;
			while(charPosition <= lineEnd) {
				// newlines are not copied into the line
				if(chars[charPosition] != '\n') {
					// add the character to the current line
					lines[charIndex] = new StringBuffer().append(lines[charIndex]).append(chars[charPosition]).toString();
				}//end newline check

				// move on to the next character
				charPosition++;
			}//end word wrap

			wrappedCharCount = lineEnd + 1;
			lineIndex--;
		}//end while

		// calculate the maximum number of lines that can fit in the panel
		visibleLines = ((height - 4 - 20) / textFont.getHeight());

		// test for and set scroll indices
		if(lines.length <= visibleLines) {

			firstLine = 0;
			lastLine = (lines.length - 1);
		}//end of all lines fit
		else {

			firstLine = 0;
			lastLine = (firstLine + (visibleLines - 1));
		}//end of lines overflow

		// calculate content height:
		//	shown lines by line height,
		//	+4 pixel margin
		 if(lines.length <= visibleLines) {
			contentHeight = ((textFont.getHeight() * lines.length) + 4);
		}
		else {
			contentHeight = ((textFont.getHeight() * visibleLines) + 4);
		}//end of all lines fit check

		// set the containment area's height & text offset
		if(height < contentHeight) {
			height = contentHeight;
		}//end height check

		// adjust primary rendering values
		switch(alignment) {
			case 0:
				textX = (width / 2);
				// Bottom alignment ends the text just above the 20 px footer. With height 100 and
				// contentHeight 40, textY is 40.
				textY = (height - contentHeight - 20);
			break;
			case 1:
				textX = (width / 2);
				// Middle alignment uses half of that space: 20 in the same example.
				textY = ((height - contentHeight - 20) / 2);
			break;
			case 2:
				textX = (width / 2);
				textY = 2;
			break;
		}//end alignment switch

		return true;
	}//end function wrapText

}//end class MessagePanel
