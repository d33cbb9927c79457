/*
 * A widget that draws a line of text or a laid-out text page, an icon, a progress bar, an optional
 * sprite animation and a badge slider. Each paint draws the background and bar first, then the
 * panel, text, icon, animation and badge. Bits in the inherited bits field choose the behaviour: 1
 * makes the item hit-testable and allows auto-centering, 4 centers the text, 8 right-aligns it,
 * 128 marks a shortcut slot whose progress is a cooldown overlay, and 256 puts the icon after the
 * text. readItem builds an item from a stream, and handlePointer reports presses to the owner's
 * onEvent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget {
	private String text;
	private PageLayout layoutText;
	private Allocation icon;
	/**
	 * paint recomputes this to center an icon that has no text beside it. Once it is nonzero,
	 * later paints also center that icon horizontally.
	 */
	private int iconOffset = 0;
	private Sprite animation;
	/**
	 * Set by startAnimation. It changes the vertical placement of the sprite and holds its frames
	 * until frame 2.
	 */
	private boolean animated;
	private byte iconTransform = 0;
	public int tag;
	/**
	 * -1 hides the bar. Otherwise the tens hold a 0-100 percentage and the units digit a
	 * colorPalette index, so 505 is 50% in color 5.
	 */
	public int progress;
	public int badge;
	/**
	 * Horizontal shift of text wider than the item, reduced by one pixel on each paint.
	 */
	private int textScroll;
	public int itemId;
	public int subTag;
	/**
	 * Stays -1 until the first tall bar is painted, then becomes 13.
	 */
	private int barColor = -1;
	private int barSize = -1;

	/**
	 * ORs flags into bits again after afterLoad. When bit 1 is set and the text fits the width, it
	 * also turns on centering bit 4.
	 */
	public TextItem(String text, int width, int height, int flags, int extra) {
		super(width, height, flags, extra);
		this.tag = 0;
		this.progress = -1;
		this.badge = 0;
		this.afterLoad();
		this.bits |= flags;
		this.text = text;
		if (font.stringWidth(this.text) <= this.width && (this.bits & 1) != 0) {
			this.bits |= 4;
		}

		this.state = 2;
	}

	public TextItem(String text, int color, int flags) {
		super(0, 0, flags, -1);
		this.tag = 0;
		this.progress = -1;
		this.badge = 0;
		this.afterLoad();
		this.text = text;
		this.color = color;
		if (font.stringWidth(this.text) <= this.width && (this.bits & 1) != 0) {
			this.bits |= 4;
		}

		this.state = 2;
	}

	/**
	 * Bit 4 is only ever added here; it is not cleared when a longer text no longer fits.
	 */
	public void setText(String text) {
		this.text = text;
		if (font.stringWidth(this.text) <= this.width && (this.bits & 1) != 0) {
			this.bits |= 4;
		}

	}

	/**
	 * Once set, the layout text replaces text in paint, and its own width drives alignment.
	 */
	public void setLayoutText(String source) {
		this.layoutText = PageLayout.parse(source, GameStrings.baseFont.stringWidth(source), false, false);
	}

	public String getText() {
		return this.text;
	}

	/**
	 * The padding set on the icon moves the text right by that many pixels in paint.
	 */
	public void setIcon(Allocation icon, int padding) {
		icon.setPadding(padding);
		this.setIcon(icon);
	}

	public void setIconOffset(Allocation icon, int offset) {
		// The cast to short keeps only the low 16 bits of offset.
		this.iconOffset = (short) offset;
		this.setIcon(icon);
	}

	/**
	 * The item takes the icon's size, and a null icon keeps the old size. A null icon, or one with
	 * image id 5610000, also drops the animation.
	 */
	public void setIcon(Allocation icon) {
		this.icon = icon;
		if (icon != null) {
			this.width = icon.getWidth();
			this.height = icon.getHeight();
		}

		if (icon == null || icon.getImageId() == 5610000) {
			this.animation = null;
		}

	}

	public Allocation getIcon() {
		return this.icon;
	}

	/**
	 * A press inside the item sends action 0 to the owner. Outside it, a key code equal to
	 * keyCodeMap entry 6 or 1 sends action 4.
	 */
	public void handlePointer(int key, int keyCode, int pointerX, int pointerY) {
		if (this.contains(pointerX, pointerY)) {
			if (this.owner != null) {
				this.owner.onEvent(0, this);
			}
		} else if ((keyCode == GameStrings.keyCodeMap[6] || keyCode == GameStrings.keyCodeMap[1]) && this.owner != null) {
			this.owner.onEvent(4, this);
		}

	}

	public boolean contains(int pointerX, int pointerY) {
		// The box is raised by getOffset(bits). A point is ignored when bit 1 is clear or when
		// GameScreen.isInBounds rejects it.
		int top = this.y - this.getOffset(this.bits);
		return !GameScreen.isInBounds(pointerX, pointerY) || (1 & this.bits) == 0 ? false
				: pointerX >= this.x && pointerX < this.x + this.width && pointerY >= top && pointerY < top + this.height;
	}

	public void setIconTransform(int transform) {
		this.iconTransform = (byte) transform;
	}

	public byte getIconTransform() {
		return this.iconTransform;
	}

	/**
	 * Moves the percentage by delta and keeps the color digit; it returns true when the value hits
	 * or passes a limit. For example, 955 with delta 10 becomes 1055, which is clamped to 1005
	 * (100% in color 5). A result below 10 becomes 0% in the same color.
	 */
	public boolean adjustProgress(int delta, boolean flag) {
		int colorIndex = this.progress % 10;
		this.progress += delta * 10;
		if (this.progress / 10 >= 100) {
			this.progress = 1000 + colorIndex;
			return true;
		} else if (this.progress < 10) {
			this.progress = colorIndex;
			return true;
		} else {
			return false;
		}
	}

	public void paint(Graphics graphics) {
		int indent = 0;
		// Bit 16 fills with the accent color only when the item has no icon and no animation. Any
		// other item is raised by getOffset(bits) for all the drawing below, animation included.
		if ((16 & this.bits) != 0 && this.icon == null && this.animation == null) {
			GraphicsUtil.fillColorRect(graphics, this.x, this.y, this.width, this.height, GameStrings.accentColor);
		} else {
			indent = this.getOffset(this.bits);
		}

		int iconPadding = 0;
		int top = this.y - indent;
		// Everything is skipped when isOutOfRange rejects the row, and a zero height is tested as
		// one font line.
		if (!isOutOfRange(top, this.height == 0 ? GameStrings.fontHeight : this.height)) {
			// Bit 128 turns this bar off, because a shortcut slot's progress is drawn as a
			// cooldown in paintCooldown.
			if (this.progress > -1 && (this.bits & 128) == 0) {
				if (this.height > 10) {
					// The 10-pixel bar is centered: a 30-pixel item puts it 10 pixels below top.
					// At 505 on a 108-wide item, the inner width is 50 * 100 / 100 = 50.
					int barY = top + (this.height - 10) / 2;
					if (this.barColor == -1) {
						this.barColor = 13;
					}

					GraphicsUtil.drawGlowFrame(graphics, this.x + 4, barY, this.progress / 10 * (this.width - 8) / 100, this.barColor, this.getPalette());
					GraphicsUtil.drawGlowFrame(graphics, this.x, barY - 3, this.width, 12, this.getPalette());
				} else {
					// Short items use GameScreen's bar instead, and the units digit chooses its
					// color.
					GameScreen.drawProgressBar(graphics, this.x, this.y, this.width, this.height, this.progress / 10, 100, GameStrings.colorPalette[this.progress % 10], GameStrings.colorPalette[1]);
				}
			} else if ((this.bits & 512) != 0) {
				GraphicsUtil.fillColorRect(graphics, this.x, top, this.width, this.height, this.color);
			}

			if ((64 & this.bits) != 0) {
				GraphicsUtil.drawPanel(graphics, this.x, top, this.width, this.height, true);
			} else if ((32 & this.bits) != 0) {
				graphics.setColor(594215);
				graphics.fillRect(this.x, top, this.width, this.height);
			} else if ((1024 & this.bits) == 0 && (1 & this.bits) != 0 && this.icon == null && this.animation == null) {
				GraphicsUtil.drawSpriteStrip(graphics, this.getPalette(), this.x, top, this.width, this.height);
			}

			if (this.icon != null) {
				iconPadding = this.icon.getPadding();
			}

			int iconX = this.x;
			// Text or layout text takes priority over the icon-only branch, so the icon is placed
			// relative to the text.
			if (this.text != null && !this.text.equals("") || this.layoutText != null) {
				int offset = 0;
				int extraOffset = 0;
				int textWidth;
				if (this.layoutText != null) {
					textWidth = this.layoutText.getWidth();
				} else {
					textWidth = font.stringWidth(this.text);
				}

				if ((this.bits & 8) != 0) {
					if (textWidth < this.width) {
						offset = this.width - textWidth;
					}
				} else if ((4 & this.bits) != 0) {
					// Centering takes half the spare width: width 100 with text width 60 gives 20.
					// Text wider than the item gets a negative offset.
					offset = this.width - textWidth >> 1;
				}

				int textX = this.x + offset + iconPadding;
				// Pulls the text left by 1.5 icon paddings (6 pixels for padding 4), never left of
				// x, and puts the icon 2 pixels after the text.
				if ((this.bits & 256) != 0) {
					textX -= 3 * iconPadding / 2;
					if (textX < this.x) {
						textX = this.x;
					}

					iconX = textX + textWidth + 2;
				}

				if (this.layoutText != null) {
					// Adding (height - fontHeight + lineHeight) / 2 to top centers one font line
					// in the item.
					int textY = top + ((this.height - GameStrings.fontHeight + GraphicsUtil.lineHeight) >> 1);
					this.layoutText.paint(graphics, textX, textY, this.width, 0, false, 2, textY);
				} else {
					// text wider than the item scrolls continuously
					if (textWidth > this.width) {
						--this.textScroll;
						// This reduces to textScroll + textWidth <= 0: once the text has fully
						// left on the left, it starts again at the right edge.
						if (this.textScroll + textWidth + textX <= textX) {
							this.textScroll = this.width;
						}
					}

					// The clip keeps scrolled text within one item width starting at textX, and
					// resetClip restores it afterwards.
					graphics.setClip(textX, top + ((this.height - GameStrings.fontHeight + GraphicsUtil.lineHeight) >> 1), this.width, this.height);
					GraphicsUtil.drawShadowText(graphics, this.text, textX + this.textScroll, top + ((this.height - GameStrings.fontHeight + GraphicsUtil.lineHeight) >> 1), this.color, 0);
					GraphicsUtil.resetClip(graphics);
				}
			} else if (this.icon != null) {
				if (this.iconOffset != 0) {
					iconX = this.x + (this.width - this.icon.getWidth()) / 2;
				}

				// Centers the lone icon vertically. Because the value is stored, later paints also
				// center it horizontally.
				this.iconOffset = (this.height - this.icon.getHeight()) / 2;
			}

			if (this.icon != null) {
				// iconTransform is passed as the draw transform; readItem sets it through
				// toTransform.
				this.icon.draw(graphics, iconX, top + this.iconOffset, this.iconTransform);
			}

			this.paintAnimation(graphics, indent);
			if (this.badge > 0) {
				// A positive badge draws a slider bar just below the item.
				GraphicsUtil.drawSliderBar(graphics, this.x, this.y + this.height, this.width, this.badge);
			}
		}

	}

	/**
	 * After the common Widget fields it reads the UTF text, an icon id, an icon frame, one skipped
	 * byte and a mirror byte in which bit 1 wins over bit 2. An icon id of 0 or less leaves the
	 * item without an icon.
	 */
	public static Widget readItem(int id, byte type, DataInputStream stream) throws IOException {
		TextItem item = new TextItem("", 0, 0, 0, -1);
		Widget.readFrom(item, id, type, stream);
		item.setText(stream.readUTF());
		int iconId = stream.readInt();
		byte iconFrame = stream.readByte();
		stream.readByte();
		if (iconId > 0) {
			item.setIcon(new Allocation(iconId, iconFrame));
		}

		byte mirror = 0;
		byte mirrorFlags = stream.readByte();
		if ((mirrorFlags & 1) != 0) {
			mirror = 1;
		} else if ((mirrorFlags & 2) != 0) {
			mirror = 2;
		}

		item.setIconTransform(toTransform(mirror));
		item.afterLoad();
		return item;
	}

	public void startAnimation(int value) {
		// The frame is the ten-thousands digit of the unsigned value, raised to at least 5. For
		// example, 1234567 % 100000 = 34567, / 10000 = 3, which is raised to 5, so the sequence
		// index is 0.
		int frame = (int) ((Registration.toUnsigned(value) % 100000L) / 10000L);
		if (frame < 5) {
			frame = 5;
		}

		this.animation = Sprite.loadDefault(2030000, 0);
		// paintAnimation advances an animated sprite from frame 2 on, so the flash starts there.
		this.animation.setSequence(frame - 5, 2);
		this.animation.setFlag(1, true);
		this.animated = true;
	}

	/**
	 * A null registration is ignored. The icon is set first because setIcon can clear the
	 * animation that startAnimation then creates.
	 */
	public void applyData(Registration registration) {
		if (registration == null) {
			return;
		}
		this.setIcon(registration.findByGroup());
		startAnimation(registration.getNumber());
	}

	/**
	 * A null argument leaves the current animation in place.
	 */
	public void setAnimation(Sprite animation) {
		if (animation != null) {
			this.animation = animation;
		}

	}

	public Sprite getAnimation() {
		return this.animation;
	}

	/**
	 * Picks the sprite from the hundred-thousands category of id. Categories 1 and 2 build an
	 * entity sprite, 3 and 4 load sprite id % 100000 / 100 * 10000, 8 goes to
	 * Dispatcher.loadSprite, and any other category leaves no animation. For example, 412345 is
	 * category 4, loads sprite 1230000 and takes its sequence from the string keyed 412345011.
	 */
	public Sprite createAnimation(int id, int hint, int source, int extra) {
		int category = id / 100000;
		this.animation = null;
		if (category != 1 && category != 2) {
			if (category == 4 || category == 3) {
				int spriteKind = category;
				int spriteId = id % 100000 / 100 * 10000;
				if (category == 3) {
					this.animation = Sprite.loadDefault(spriteId, 1);
				} else {
					this.animation = Sprite.loadDefault(spriteId, 0);
				}

				if (this.animation != null) {
					if (spriteKind == 3) {
						this.animation.setSequence(Dispatcher.facingSequence(1, 0, this.animation), 0);
					} else if (spriteKind == 4) {
						// Category 4 reads a sequence number stored as text in the sprite. A
						// missing string leaves the sequence as loaded.
						int labelKey = id * 1000 + 11;
						String label;
						if (this.animation != null && (label = this.animation.getString(labelKey)) != null) {
							this.animation.setSequence(Integer.parseInt(label), 0);
						}
					}
				}

				// Categories 3 and 4 return here, so the facing sequence at the end is not applied
				// to them.
				return this.animation;
			} else if (category == 8) {
				this.animation = Dispatcher.loadSprite(id, true, null);
			}
		} else {
			// entityId drops the last four digits of id and layer is its last digit: 123456 gives
			// entityId 12 and layer 2.
			int entityId = id / 10000;
			int layer = entityId % 10;
			// source 1 reuses the player's sprite without changing its sequence, and returns null
			// when there is no player.
			if (source == 1) {
				if (Resources.player != null) {
					this.animation = Resources.player.sprite;
				}

				return this.animation;
			}

			this.animation = Sprite.loadDefault(Entity.getCategory(entityId), 1);
			Sprite.scaleSlots(this.animation, category, layer);
		}

		if (this.animation != null) {
			this.animation.setSequence(Dispatcher.facingSequence(0, 0, this.animation), 0);
		}

		return this.animation;
	}

	public void paintAnimation(Graphics graphics, int indent) {
		// A shortcut slot whose animation has finished loses it, and nothing more is drawn.
		if (this.paintCooldown(graphics, indent))
		{
			return;
		}
		if (this.animation != null) {
			int offsetX = 0;
			int offsetY = 0;
			int centerX = this.x + this.width / 2;
			int baseY = this.y + this.height - 10;
			if (this.animated) {
				baseY = this.y + ((this.height - this.animation.getHeight()) / 2) + this.animation.getHeight();
			}

			this.animation.paint(centerX, baseY - indent, graphics);
			// A started animation is held while its frame index is below 2; any other animation is
			// updated on every paint.
			if (!this.animated || this.animated && this.animation.getFrameIndex() >= 2) {
				this.animation.update(100);
			}
		}

	}

	/**
	 * Returns true only after clearing a shortcut slot's finished animation. The overlay grows
	 * from the bottom: height 40 and progress 15 draw 15 pixels starting at y + 25, and -1 draws
	 * none.
	 */
	public boolean paintCooldown(Graphics graphics, int indent) {
		if ((this.bits & 128) != 0) {
			// A shortcut slot's progress is its cooldown overlay height in pixels.
			this.barSize = this.progress;
			if (this.barSize != -1) {
				GraphicsUtil.drawTiledBar(graphics, this.x, this.y + this.height - this.barSize, this.width, this.barSize, this.width, 0);
			}

			if (this.animation != null && !this.animation.isPlaying()) {
				this.animation = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * The button strip behind the item: 11 while it has the focus, else 10.
	 */
	public int getPalette() {
		return this.isSelectable() ? 11 : 10;
	}

	/**
	 * Mirror 1 mirrors the icon left to right, 2 flips it upside down.
	 */
	public static int toTransform(byte mirror) {
		if (mirror == 1) {
			return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		} else if (mirror == 2) {
			return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
		}
		// Any other mirror value means no transform.
		return 0;
	}
}
