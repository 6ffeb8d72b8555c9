/*
 * Shows a preview of one document entry as nothing, as wrapped and scrollable text, or as an image
 * that is rotated and scaled to fit the scroll area. All work goes through handleEvent. A load
 * event picks the mode and menu from the entry's per-item arrays, menu commands step through
 * slides, rotate or toggle fullscreen, and the draw event renders from the fields those handlers
 * set. slideImage holds the decoded source, and refreshScaledImage derives scaledImage from it,
 * from rotationIndex and from the scroller bounds. It must therefore run again whenever any of
 * those three change. The scroller's top and height depend on fullscreen, so resize, the
 * fullscreen toggle and load each repeat the same layout step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SlideViewer extends LayeredScreen
{
	/**
	 * Indexed by rotationIndex (0..3). Each rotate command advances one quarter turn and wraps
	 * from TRANS_ROT270 back to TRANS_NONE. TRANS_NONE and TRANS_ROT180 are the values 0 and 3,
	 * which is why the switches below keep width and height for those two and swap them for the
	 * others.
	 */
	private static final int[] rotationSteps = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
	/**
	 * Filled out of index order: 0, 3 and 4 serve text previews, 1 serves plain images and 2
	 * serves slide decks. The load handler assigns one of them to super.data.
	 */
	private MenuState[] menus;
	/**
	 * Null until the first load event stores the entry passed in object1.
	 */
	private PreviewEntry document;
	/**
	 * Y position where text drawing starts: the scroller top minus its scrollOffset. It is
	 * recomputed on load and on event 1049859 so the drawn text follows scrolling.
	 */
	private int savedScrollY;
	/**
	 * 0 draws nothing, 1 draws wrapped previewText and 2 draws scaledImage.
	 */
	private int previewMode;
	/**
	 * Zero-based index of the slide shown; the on-screen counter displays slideIndex + 1.
	 */
	private int slideIndex;
	/**
	 * Full-size decoded image. For slide decks, null tells the load handler to start at slide 0
	 * instead of advancing.
	 */
	private Image slideImage;
	private Image scaledImage;
	private String previewText;
	private TextWrapper textLayout;
	private ScrollList2 slideScroller;
	/**
	 * Taken from param3 of the load event; it indexes the entry's heights, previewMode and
	 * chunkStatus arrays.
	 */
	private int itemIndex;
	private int rotationIndex;
	private Navigator messageBus;
	private AppMidlet controller;
	/**
	 * When true, the scroller starts at y 0 and spans the full screen height instead of the
	 * content area below the title box.
	 */
	boolean fullscreen = false;

	public SlideViewer(MainCanvas canvas, Navigator messageBus, AppMidlet controller)
	{
		super(canvas);
		this.messageBus = messageBus;
		this.controller = controller;
		textLayout = new TextWrapper();
		// The scroller holds a single list item, which becomes the "Read more" row placed under
		// the text; the scroller is installed as this layer's background.
		slideScroller = new ScrollList2(canvas, this);
		ListItem[] slideskuh;
		(slideskuh = new ListItem[1])[0] = new ListItem(1, -2, 0, 0, 0, 0, 1);
		slideScroller.setItems(slideskuh);
		slideScroller.hasFocusedItem = true;
		background = slideScroller;
		menus = new MenuState[5];
		// Menu standar
		menus[0] = new MenuState(this, 3, "Open", 0, "Back", 1, new MenuItem("Options", new MenuItem[] { new MenuItem("Read more", 3) }, (byte) 0), 1);
		menus[0].commandMode = 0;
		menus[3] = new MenuState(this, 3, "", 0, "Back", 1, null, 0x1);
		menus[3].commandMode = 0;
		menus[4] = new MenuState(this, 3, "Save to organizer", 12, "Back", 1, null, 0x1);
		menus[4].commandMode = 0;
		// Menu untuk gambar
		menus[1] = new MenuState(this, 3, "Open", 0, "Back", 1, new MenuItem("Options", new MenuItem[] { new MenuItem("Rotate 90", 8), new MenuItem("Fullscreen", 9) }, (byte) 0), 1);
		menus[1].commandMode = 0;
		// Menu untuk slide
		menus[2] = new MenuState(this, 3, "Open", 0, "Back", 1, new MenuItem("Options", new MenuItem[] {
				new MenuItem("Rotate 90", 8),
				new MenuItem("Fullscreen", 9),
				new MenuItem("Prev slide", 4, 0, 4),
				new MenuItem("Next slide", 6, 0, 6)
			}, (byte) 0), 1);
		menus[2].commandMode = 0;
	}

	// Menangani event tampilan pratinjau
	public final int handleEvent(int eventId, int param1, int param2, int param3, Object object1, Object object2, Object caller)
	{
		switch(eventId)
		{
			// Draw event. Outside fullscreen it draws a titled box starting at 20 + fontHeight +
			// 8, the same offset used for the scroller top. For slide decks (slideCount 3) it adds
			// a right-aligned counter such as "2 of 5" built from slideIndex + 1 and
			// heights[itemIndex] + 1. In fullscreen it clears the content area to white instead.
			case 108: 
				Painter g;
				String text;
				g = (Painter)object1;
				if(!fullscreen) {
					g.drawTitledBox(this.document.name, new ClipRect(0, 20 + Fonts.fontHeight + 8, this.bounds.width, super.owner.contentSize.height - (20 + Fonts.fontHeight + 8)), true);
					if(this.document.slideCount == 3) {
						g.setFont(Fonts.smallFont);
						g.drawTextWithFlags(Resources2.format("{0} of {1}", String.valueOf(this.slideIndex + 1), String.valueOf(this.document.heights[this.itemIndex] + 1)), this.bounds.width - 4, 24, this.bounds.width, 0, 0L, 24);
					}
				} else {
					g.setColor(16777215);
					g.fillRect(0, 0, super.owner.contentSize.width, super.owner.contentSize.height);
				}
				// The clip is saved because the text branch narrows it to the scroller. It is
				// restored before the tiles and overlay are drawn so those are not cut off.
				ClipRect clipRect = ClipRect.fromClip(g);
				switch(previewMode)
				{
					case 0: 
					default:
						break;
	
					case 1: 
						g.setClip(slideScroller.bounds.x, slideScroller.bounds.y, slideScroller.bounds.width, slideScroller.bounds.height);
						g.setFont(Fonts.smallFont);
						text = previewText;
						// Text is drawn from savedScrollY, so it moves with the scroll offset; the
						// scroller then draws its Read more row on top.
						TextWrapper.drawText(g, 5, savedScrollY, super.owner.contentSize.height, null, text, Fonts.fonts, 0, 0, 0, textLayout);
						slideScroller.handleEvent(eventId, param1, param2, param3, object1, object2, caller);
						break;
	
					case 2: 
						int centerY;
						// The image is centred in the area below the scroller top. Example:
						// contentSize height 300 and bounds.y 40 give (300 - 40) / 2 + 40 = 170.
						// Anchor 3 is HCENTER | VCENTER.
						if(fullscreen)
							centerY = (int)((super.owner.screenSize.height - slideScroller.bounds.y) / 2) + slideScroller.bounds.y;
						else
							centerY = (int)((super.owner.contentSize.height - slideScroller.bounds.y) / 2) + slideScroller.bounds.y;
						g.drawRegion(scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), rotationSteps[rotationIndex], bounds.width / 2, centerY, 3);
						break;
				}
				g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
	
				if(fullscreen) {
					// Tiles lightTile along the bottom edge with one extra tile so the width is
					// covered. Example: width 240 and tile width 50 give 5 tiles spanning 250.
					// Anchor 0x10 | 0x4 is TOP | LEFT.
					int tileCount = (int)(bounds.width / g.lightTile.getWidth()) + 1;
					for(int tile = 0; tile < tileCount; tile++)
					g.drawImage(g.lightTile, tile * g.lightTile.getWidth(), super.owner.contentSize.height, 0x10 | 0x4);
				}
				
				if(overlay != null)
					overlay.handleEvent(eventId, param1, param2, param3, object1, object2, caller);
				break;

			case 301: 
				// Resize: the scroller is laid out again first, because refreshScaledImage fits
				// the image to the scroller bounds. Wrapped text is not rewrapped here.
				bounds.width = param1;
				bounds.height = param2;
				if(fullscreen) {
					slideScroller.bounds.y = 0;
					slideScroller.handleEvent(301, bounds.width, super.owner.screenSize.height, 0, null, null, null);
				} else {
					slideScroller.bounds.y = 20 + Fonts.fontHeight + 8;
					slideScroller.handleEvent(301, bounds.width, super.owner.contentSize.height - slideScroller.bounds.y, 0, null, null, null);
				}
				if(document != null)
				{
					if(document.slideCount == 3)
						refreshScaledImage();
					else if(document.mimeType.startsWith("image"))
						refreshScaledImage();
				}
				if(overlay != null)
					overlay.handleEvent(eventId, param1, param2, param3, object1, object2, caller);
				break;

			// Menu and dialog commands, selected by param1.
			case 1093635: 
				ClipRect rect;
				String link;
				switch(param1)
				{
				default:
					break;

				case 1: 
					// Clearing slideImage makes the next slide-deck load start again at slide 0
					// rather than advance.
					slideImage = null;
					messageBus.handleEvent(1093638, 201009, 0, 0, document, null, null);
					break;

				case 12: 
					slideImage = null;
					messageBus.handleEvent(1093638, 53, 0, 2, document, null, null);
					messageBus.handleEvent(1093638, 201003, 0, 0, null, null, null);
					break;

				case 2: 
					// Builds a link from the engine's record, version and session id and hands it
					// to the host to open.
					link = FileIndex.buildAnchorUrl(controller.engine.getRecord(), 1010, controller.engine.getVersion(), controller.engine.getServices().sid);
					controller.midletHost.open(link);
					break;

				case 3: 
					messageBus.handleEvent(1093638, 201005, 1, 0, document, null, null);
					break;

				case 4: 
					// At slide 0 a dialog is shown instead. Otherwise slideIndex is decremented
					// only after the previous slide's bytes decode, so a failure keeps the current
					// position.
					if(slideIndex - 1 < 0)
					{
						pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "No more slide"));
						break;
					}
					try {
                        byte data[];
                        if((data = document.getSlide(slideIndex - 1)) != null)
                        {
                            slideImage = Image.createImage(new ByteArrayInputStream(data));
                            refreshScaledImage();
                            slideIndex = slideIndex - 1;
                        }
                    }catch(Exception ex){
                        messageBus.handleEvent(1093638, 201005, 0, 1, null, null, null);
                    }
					((Canvas)super.owner).repaint();					
					break;

				case 5: 
					// There is no upper-bound check here. A null slide pushes a dialog, and a
					// decoded slide advances the index.
					try {
                        byte data[];
                        if((data = document.getSlide(slideIndex + 1)) != null)
                        {
                            slideImage = Image.createImage(new ByteArrayInputStream(data));
                            refreshScaledImage();
                            slideIndex++;
                        }else{
                           pushOverlay(DialogFactory.createDialog(super.owner, 1, 3, 6, 0, this, "Get more slide"));
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }					
					break;

				case 6: 
					// When tiers[1] is 2, heights[itemIndex] is the last valid index. With heights
					// 4, the command stops at slideIndex 4, which the counter shows as "5 of 5".
					// Otherwise a missing or undecodable slide sends a 201005 request with -1
					// through messageBus.
					if(document.tiers[1] == 2 && slideIndex + 1 > document.heights[itemIndex])
					{
						pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "No more slide"));
						break;
					}
					try {
                        byte data[];
						if((data = document.getSlide(slideIndex + 1)) != null)
						{
							slideImage = Image.createImage(new ByteArrayInputStream(data));
							refreshScaledImage();
							slideIndex = slideIndex + 1;
						}
						else
						{
							messageBus.handleEvent(1093638, 201005, -1, 1, document, null, null);
						}
					}catch(Exception ex){
                        messageBus.handleEvent(1093638, 201005, -1, 1, document, null, null);
                    }
					((Canvas)super.owner).repaint();
							break;

				case 8: 
					// Same fit-and-scale steps as refreshScaledImage, run after advancing the
					// rotation.
					rotationIndex++;
					if(rotationIndex > 3)
						rotationIndex = 0;
					int rotatedHeight, rotatedWidth;
					switch(rotationSteps[rotationIndex])
					{
						default:
							rotatedWidth = slideImage.getHeight();
							rotatedHeight = slideImage.getWidth();
							break;
	
						case 0: 
						case 3: 
							rotatedWidth = slideImage.getWidth();
							rotatedHeight = slideImage.getHeight();
							break;
					}
					Size rotatedSize = new Size();
					rect = slideScroller.bounds;
					rotatedSize.width = rotatedWidth;
					rotatedSize.height = rotatedHeight;
					// Shrinks the image while keeping its aspect ratio and never enlarges it.
					// Example: 400x300 in a 240x260 area first becomes 240x180, and the height
					// check then leaves it alone.
					if(rotatedSize.width >= rect.width || rotatedSize.height >= rect.height)
					{
						if(rotatedSize.width > rect.width)
						{
							rotatedSize.height = (rect.width * rotatedSize.height) / rotatedSize.width;
							rotatedSize.width = rect.width;
						}
						if(rotatedSize.height > rect.height)
						{
							rotatedSize.width = (rect.height * rotatedSize.width) / rotatedSize.height;
							rotatedSize.height = rect.height;
						}
					}
					int targetWidth, targetHeight;
					// The image is scaled in its unrotated orientation because drawRegion applies
					// the rotation at draw time, so the swapped size is swapped back here.
					switch(rotationSteps[rotationIndex])
					{
						default:
							targetWidth = rotatedSize.height;
							targetHeight = rotatedSize.width;
							break;

						case 0: 
						case 3: 
							targetWidth = rotatedSize.width;
							targetHeight = rotatedSize.height;
							break;
					}

					scaledImage = scaleImage(slideImage, targetWidth, targetHeight);
					((Canvas)super.owner).repaint();
					break;

				case 9: 
					// Toggling changes the scroller area, so the image is refitted to the new
					// bounds.
					fullscreen = !fullscreen;
					if(fullscreen) {
						slideScroller.bounds.y = 0;
						slideScroller.handleEvent(301, bounds.width, super.owner.screenSize.height, 0, null, null, null);
					} else {
						slideScroller.bounds.y = 20 + Fonts.fontHeight + 8;
						slideScroller.handleEvent(301, bounds.width, super.owner.contentSize.height - slideScroller.bounds.y, 0, null, null, null);
					}
					refreshScaledImage();
					((Canvas)super.owner).repaint();

					break;
				}
				break;
			case 1093638: 
				switch(param1)
				{
				default:
					break;

				case 12289: 
					// Compared before document is replaced; it decides below whether the text
					// scroll position is kept.
					boolean sameDoc = document == object1;
					document = (PreviewEntry)object1;
					previewMode = 0;
					itemIndex = param3;
					try {
						byte data[] = null;

						// Slide deck, item 1. If a slide is already shown this load advances to
						// the next slide; otherwise rotation and index reset to slide 0. The break
						// exits the whole command switch, so the layout and repaint at the end are
						// skipped.
						if(document.slideCount == 3 && param3 == 1)
						{
							previewMode = 2;
							if(slideImage != null) {								
								if((data = document.getSlide(slideIndex+1)) == null) 
								{
									pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "No more slide from server"));
									break;
								}
								slideIndex++;
							}
							else {								
								rotationIndex = 0;
								slideIndex = 0;
								data = document.getSlide(slideIndex);
							}
							super.data = menus[2];
							try {
								slideImage = Image.createImage(new ByteArrayInputStream(data));
								refreshScaledImage();
							}
							catch(Exception _ex) {
								// A decode failure keeps a previously shown slide and falls back
								// to mode 0 only when nothing was loaded.
								if(slideImage == null)
									previewMode = 0;
								pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, Resources2.format("Unable to load preview of {0}", document.name)));
							}
						} else {						
							data = document.getContent();
							if(document.mimeType.startsWith("image"))
							{								
								super.data = menus[1];
								try {
									rotationIndex = 0;
									slideImage = Image.createImage(new ByteArrayInputStream(data));
									refreshScaledImage();
									previewMode = 2;
								}
								catch(IOException _ex) {
									pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, Resources2.format("Unable to load preview of {0}", document.name)));
								}
							} else {							
								// Both branches use text mode. A previewMode flag other than 1
								// selects menu 0 with the Read more option; a flag of 1 selects
								// menu 4 when slideCount is 5 and menu 3 otherwise.
								if(document.previewMode[itemIndex] != 1)
								{
									previewMode = 1;
									super.data = menus[0];
								}	else {
									previewMode = 1;
									if(document.slideCount == 5)
										super.data = menus[4];
									else
										super.data = menus[3];
								}																	
								previewText = AppUtils2.decodeString(data, "UTF-8");
								// A nonzero chunkStatus marks the text as partial, so "..." is
								// appended.
								if(document.chunkStatus[itemIndex] != 0)
									previewText = new StringBuffer().append(previewText).append("...").toString();
								// Wrap width is bounds.width - 10 to match the 5-pixel left offset
								// used when drawing, with unlimited height.
								textLayout = TextWrapper.wrapText(null, previewText, bounds.width - 10, 0x7fffffff, null, null);
								// Example: 10 lines with fontHeight 16 give contentHeight 160, and
								// the Read more row is placed at y 160 + 22 = 182 with height 22.
								slideScroller.contentHeight = textLayout.lineCount * Fonts.fontHeight;
								slideScroller.items[0].bounds.width = bounds.width;
								slideScroller.items[0].bounds.height = Fonts.fontHeight + 6;
								slideScroller.items[0].bounds.y = slideScroller.contentHeight + Fonts.fontHeight + 6;
								savedScrollY = slideScroller.bounds.y - slideScroller.scrollOffset;
								// When the Read more row is shown, the content is extended to
								// include it plus 4 pixels of padding: 182 + 26 = 208.
								if(document.previewMode[itemIndex] != 1)
									slideScroller.contentHeight = slideScroller.items[0].bounds.y + (Fonts.fontHeight + 6 + 4);
								// A new entry scrolls to 0. For the same entry with param2 0, the
								// offset drops by fontHeight - 6 (100 becomes 90 with fontHeight
								// 16), clamped at 0.
								if(!sameDoc)
									slideScroller.handleEvent(1049863, 0, 0, 0, null, null, null);
								else
								{
									if(param2 == 0)
										slideScroller.scrollOffset = Math.max(0, slideScroller.scrollOffset - Fonts.fontHeight + 6);
									slideScroller.handleEvent(1049863, slideScroller.scrollOffset, 0, 0, null, null, null);
								}
							}
						}
					}
					catch(Exception _ex) {
						pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, Resources2.format("Unable to load preview of {0}", document.name)));
					}

					// Layout is reapplied after every completed load so the scroller matches the
					// fullscreen state.
					if(fullscreen) {
						slideScroller.bounds.y = 0;
						slideScroller.handleEvent(301, bounds.width, super.owner.screenSize.height, 0, null, null, null);
					} else {
						slideScroller.bounds.y = 20 + Fonts.fontHeight + 8;
						slideScroller.handleEvent(301, bounds.width, super.owner.contentSize.height - slideScroller.bounds.y, 0, null, null, null);
					}
					((Canvas)super.owner).repaint();
					break;
				}
				break;

			case 1049091: 
				// For slide-deck item 1, param2 values 2 and 5 are mapped to the prev (4) and next
				// (6) commands and consumed. Everything else goes to the base class.
				if(document.slideCount == 3 && itemIndex == 1)
					switch(param2)
					{
					case 2: 
						handleEvent(1093635, 4, 0, 0, null, null, null);
						return 0;

					case 5: 
						handleEvent(1093635, 6, 0, 0, null, null, null);
						return 0;
					}
				super.handleEvent(eventId, param1, param2, param3, object1, object2, caller);
				break;

			case 1049858: 
				// Draws the Read more row only when the item's previewMode flag is not 1. A
				// separator goes at the row's bottom when param1 is 0 and at its top otherwise.
				// The label is bold, underlined when param2 is 1, and drawn in blue (255).
				g = (Painter)object1;
				rect = (ClipRect)object2;
				if(document.previewMode[itemIndex] != 1) {
					g.setColor(0);
					if(param1 == 0)
						g.drawLine(rect.x, rect.y + rect.height, rect.width, rect.y + rect.height);
					else
						g.drawLine(rect.x, rect.y, rect.width, rect.y);
					Font _f = Fonts.boldFont;
					if(param2 == 1)
						_f = Fonts.boldUnderlineFont;
					g.setFont(_f);
					g.setColor(255);
					g.drawText("Read more", rect.x + 5, rect.y + 3);
				}
				break;

			case 1049859: 
				// Keeps the text origin in step with the scroller; it is 0 when no entry is
				// loaded.
				if(document != null)
					savedScrollY = slideScroller.bounds.y - slideScroller.scrollOffset;
				else
					savedScrollY = 0;
				break;

			case 1049862: 
				// Sends the same request as the Read more menu command (3).
				messageBus.handleEvent(1093638, 201005, 1, 0, document, null, null);
				break;
			default:
				return super.handleEvent(eventId, param1, param2, param3, object1, object2, caller);
        }
        // Handled events return 0; unhandled ones fall through to the base class.
        return 0;
	}

	private void refreshScaledImage()
	{
		// Does nothing until an image has been decoded.
		if(slideImage == null)
			return;
		int rotatedWidth, rotatedHeight;
		switch(rotationSteps[rotationIndex])
		{
			default:
				rotatedWidth = slideImage.getHeight();
				rotatedHeight = slideImage.getWidth();
				break;

			case 0: 
			case 3: 
				rotatedWidth = slideImage.getWidth();
				rotatedHeight = slideImage.getHeight();
				break;
		}

		Size rotatedSize = new Size();
		ClipRect rect = slideScroller.bounds;
		rotatedSize.width = rotatedWidth;
		rotatedSize.height = rotatedHeight;
		if(rotatedSize.width >= rect.width || rotatedSize.height >= rect.height)
		{
			if(rotatedSize.width > rect.width)
			{
				rotatedSize.height = (rect.width * rotatedSize.height) / rotatedSize.width;
				rotatedSize.width = rect.width;
			}
			if(rotatedSize.height > rect.height)
			{
				rotatedSize.width = (rect.height * rotatedSize.width) / rotatedSize.height;
				rotatedSize.height = rect.height;
			}
		}
		int targetWidth, targetHeight;
		switch(rotationSteps[rotationIndex])
		{
			default:
				targetWidth = rotatedSize.height;
				targetHeight = rotatedSize.width;
				break;

			case 0: 
			case 3: 
				targetWidth = rotatedSize.width;
				targetHeight = rotatedSize.height;
				break;
		}

		// Replaces scaledImage; the draw event reads it only in mode 2.
		scaledImage = scaleImage(slideImage, targetWidth, targetHeight);
	}

	// Nearest-neighbour scaling: first horizontally, then vertically, using 16.16 fixed point steps
	private static Image scaleImage(Image toRezise, int newWidth, int newHeight)
	{
		// Both target sizes must be positive for Image.createImage. Width and height are handled
		// in two separate one-axis passes.
		int w = toRezise.getWidth();
		int h = toRezise.getHeight();

		Image fuck;
		// Intermediate image with the new width and the original height. Anchor 20 is TOP | LEFT.
		Graphics g2 = (fuck = Image.createImage(newWidth, h)).getGraphics();

		int step, offset;
		// The step is the source width per target column in 16.16 fixed point, and starting at
		// half a step samples pixel centres. Example: 400 to 240 gives a step of 109226. Column 0
		// takes source column 54613 >> 16 = 0, and column 1 takes 163839 >> 16 = 2.
		step = ((w << 16) / newWidth);
		offset = step / 2;
		for(int x = 0; x < newWidth; x++)
		{
			// Clipping to one column and shifting the source left by offset >> 16 copies exactly
			// one source column into column x.
			g2.setClip(x, 0, 1, h);
			g2.drawImage(toRezise, x - (offset >> 16), 0, 20);
			offset += step;
		}
		Image tmp;
		g2 = (tmp = Image.createImage(newWidth, newHeight)).getGraphics();
		// The same sampling is applied to rows of the intermediate image to reach newHeight.
		step = ((h << 16) / newHeight);
		offset = step / 2;
		for(int y = 0; y < newHeight; y++)
		{
			g2.setClip(0, y, newWidth, 1);
			g2.drawImage(fuck, 0, y - (offset >> 16), 20);
			offset += step;
		}
		return tmp;
	}
}
