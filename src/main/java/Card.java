import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* A playing card with position, movement and drawing. */

final class Card {
    int fixedX, fixedY;
    int stepX, stepY;
    int delay = 0;

    int targetX, targetY;
    int x, y;
    int offsetX = 0, offsetY = 0;

    boolean faceUp = false;
    boolean highlighted = false;
    boolean vertical = false;

    int suitIndex, rankIndex;
    int value;
    
    // card sheet, stage card image and empty slot image
    public static Image faceImage, backImage, slotImage;

    public static Image[] indicatorImages = { null, null };

    static int cardWidth = 0, cardHeight = 0;

    // index into indicatorImages, -1 for none
    int imageIndex = -1;

//-----------------------------------------------------------------------------

    Card(DataInputStream in, int value) throws IOException
    {
	this.value = value;
	load(in);
    }

    Card(int value, int x, int y) {
	reset(value, x, y);
	turnDown();
    }

//-----------------------------------------------------------------------------

    private void load(DataInputStream in) throws IOException
    {
	// Fields must be read in exactly the order save writes them. Any change to one side must be
	// made on both.
	fixedX = in.readInt();
	fixedY = in.readInt();
	stepX = in.readInt();
	stepY = in.readInt();
	delay = in.readInt();
	targetX = in.readInt();
	targetY = in.readInt();
	x = in.readInt();
	y = in.readInt();
	offsetX = in.readInt();
	offsetY = in.readInt();
	faceUp = in.readBoolean();
	highlighted = in.readBoolean();
	vertical = in.readBoolean();
	suitIndex = in.readInt();
	rankIndex = in.readInt();
	value = in.readInt();
	imageIndex = in.readInt();
    }

    final void save(DataOutputStream out) throws IOException
    {
	out.writeInt(fixedX);
	out.writeInt(fixedY);
	out.writeInt(stepX);
	out.writeInt(stepY);
	out.writeInt(delay);
	out.writeInt(targetX);
	out.writeInt(targetY);
	out.writeInt(x);
	out.writeInt(y);
	out.writeInt(offsetX);
	out.writeInt(offsetY);
	out.writeBoolean(faceUp);
	out.writeBoolean(highlighted);
	out.writeBoolean(vertical);
	out.writeInt(suitIndex);
	out.writeInt(rankIndex);
	out.writeInt(value);
	out.writeInt(imageIndex);
    }

//-----------------------------------------------------------------------------

    private void reset(int value, int x, int y) {
	this.value = value;
	// Suit is value % 4 and rank is value / 4. Value 13 gives suit 1, rank 3. describe's tables
	// allow values 0 to 35.
	suitIndex = value % 4;
	rankIndex = value / 4;
	stepX = stepY = 0;
	this.x = this.targetX = x;
	this.y = this.targetY = y;
	// Positions are kept in 16.16 fixed point alongside the integer pixel position.
	fixedX = this.x << 16;
	fixedY = this.y << 16;
	faceUp = false;
    }

    final void turnUp() {
	faceUp = true;
    }

    final void turnDown() {
	faceUp = false;
    }

    final void setHorizontal() {
	vertical = false;
    }

    final void setVertical() {
	vertical = true;
    }

//-----------------------------------------------------------------------------

    /**
     * move that card to new position in duration ms
     */
    final void moveTo(int x, int y, int duration, int dly) {
	targetX = x;
	targetY = y;
	// duration must not be zero. Moving x from 10 to 40 in 6 ms gives (30 << 16) / 6, or 5 pixels
	// per ms.
	stepX = ((x - this.x) << 16) / duration;
	stepY = ((y - this.y) << 16) / duration;
	delay = dly;
    }

    /**
     * move to target position
     */
    private void snapToTarget() {
	x = targetX;
	y = targetY;
	fixedX = x << 16;
	fixedY = y << 16;
	stepX = stepY = 0;
	delay = 0;
    }

//-----------------------------------------------------------------------------

    /**
     * should be called on each render cycle to process movement
     */
    private void step(int delta) {
	// Zero steps mean no movement, and any delay is left unconsumed.
	if (stepX == 0 && stepY == 0) return;
	if (delay > 0) {
	    delay -= delta;
	    // Once the delay runs out, this call still moves by the full delta.
	    if (delay > 0) return; else delay = 0;
	}
	int dst0 = (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY);
	fixedX += stepX * delta;
	fixedY += stepY * delta;
	x = fixedX >> 16;
	y = fixedY >> 16;
	int dst1;
	// Snapping when the distance grows catches overshoot. Squared distance 0 or 1 means already on
	// target. Snapping clears steps, so isMoving turns false.
	if ((dst1 = (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY)) > dst0 || dst1 < 2)
	    snapToTarget();
    }

//-----------------------------------------------------------------------------

    /**
     * nullify references to card images
     */
    private static void releaseImages() {
	faceImage = backImage = slotImage = null;
    }

    /**
     * load card images for the current stage
     */
    static void loadImages() {
	releaseImages();
	faceImage = MainCanvas.loadImage(0, 18145, 2);
	// Indicator images persist across stages and are not cleared by releaseImages.
	indicatorImages[0] = MainCanvas.loadImage(30506, 153, 2);
	indicatorImages[1] = MainCanvas.loadImage(30659, 153, 2);
	// currentStyle must be 0 to 10. Otherwise backImage stays null and the size lookup below throws.
	switch (MainCanvas.currentStyle) {
	case 0:
	    backImage = MainCanvas.loadImage(18145, 1828, 2);
	    break;
	case 1:
	    backImage = MainCanvas.loadImage(19973, 1317, 2);
	    break;
	case 2:
	    backImage = MainCanvas.loadImage(21290, 1550, 2);
	    break;
	case 3:
	    backImage = MainCanvas.loadImage(22840, 2000, 2);
	    break;
	case 4:
	    backImage = MainCanvas.loadImage(24840, 1942, 2);
	    break;
	case 5:
	    backImage = MainCanvas.loadImage(26782, 1924, 2);
	    break;
	case 6: case 7: case 8: case 9:
	case 10:
	    backImage = MainCanvas.loadImage(28706, 0, 2);
	}
	slotImage = MainCanvas.loadImage(28706, 417, 2);
	// The card cell size comes from the back image. The face sheet's cells are addressed with the
	// same size.
	cardWidth = backImage.getWidth();
	cardHeight = backImage.getHeight();
    }
    
    final boolean isMoving() {
	return stepX != 0 || stepY != 0;
    }
    
    static int getImageWidth() { return cardWidth; }
    
    static int getImageHeight() { return cardHeight; }
    
    final int getLeft() { return x - getImageWidth() / 2; }
    
    final int getTop() { return y - getImageHeight() / 2; }
    
    final void setX(int x) {
	this.x = x;
	this.fixedX = x << 16;
    }

    private void setY(int y) {
	this.y = y;
	this.fixedY = y << 16;
    }

    final void setPosition(int x, int y) {
	setX(x);
	setY(y);
    }
    
    final void setOffset(int x, int y) {
	this.offsetX = x;
	this.offsetY = y;
    }

    /**
     * draw empty card slot
     */
    static void drawSlot(Graphics g, int x, int y, int n) {
	if (slotImage == null) return;
	int w = slotImage.getWidth();
	// The slot image holds four frames stacked vertically, and n from 0 to 3 picks one.
	int h = slotImage.getHeight() / 4;
	g.setClip(x - w / 2, y - h / 2, w, h);
	g.drawImage(slotImage, x - w / 2, y - n * h - h / 2,
	    Graphics.TOP | Graphics.LEFT);
    }

    private void drawIndicator(Graphics g) {
	if (imageIndex < 0 || imageIndex > 1) return;
	if (indicatorImages[imageIndex] == null) return;
	// The indicator is drawn unclipped, so it may extend past the card.
	g.setClip(0, 0, 240, 320);
	int iw = vertical ?
	    indicatorImages[imageIndex].getHeight() : indicatorImages[imageIndex].getWidth();
	int ih = vertical ?
	    indicatorImages[imageIndex].getWidth() : indicatorImages[imageIndex].getHeight();
	int xshift = x - iw / 2 + offsetX;
	int yshift = y - ih / 2 + offsetY;
	if (vertical) {
	    g.drawRegion(indicatorImages[imageIndex],
		0, 0, ih, iw, Sprite.TRANS_ROT90,
		xshift, yshift, Graphics.TOP | Graphics.LEFT);
	} else {
	    g.drawImage(indicatorImages[imageIndex],
		xshift, yshift, Graphics.TOP | Graphics.LEFT);
	}
    }
    
//-----------------------------------------------------------------------------

    /**
     * draw image of card
     */
    public final void paint(Graphics g) {
	if (faceImage == null || backImage == null) return;
	// A vertical card is rotated 90 degrees, so its on-screen width and height swap.
	int iw = vertical ? cardHeight : cardWidth;
	int ih = vertical ? cardWidth : cardHeight;
	int xshift = x - iw / 2 + offsetX;
	int yshift = y - ih / 2 + offsetY;
	g.setClip(xshift, yshift, iw, ih);
	if (faceUp) {
	    if (vertical) {
		// The face sheet has ranks in columns and suits in rows.
		g.drawRegion(faceImage, rankIndex * cardWidth, suitIndex * cardHeight,
		    cardWidth, cardHeight, Sprite.TRANS_ROT90,
		    xshift, yshift, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(faceImage, xshift - rankIndex * cardWidth, yshift - suitIndex * cardHeight,
		    Graphics.TOP | Graphics.LEFT);
	    }
	} else {
	    if (vertical) {
		g.drawRegion(backImage, 0, 0, cardWidth, cardHeight, Sprite.TRANS_ROT90,
		    xshift, yshift, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(backImage, xshift, yshift, Graphics.TOP | Graphics.LEFT);
	    }
	}
	g.setClip(0, 0, 240, 320);
	drawIndicator(g);
    }
    
    public final void update(int delta) {
	step(delta);
    }
    
//-----------------------------------------------------------------------------

    /**
     * check whether this card beats another card
     */
    final boolean beats(Card c, int trumpIndex) {
	// A card beats another only with a higher rank in the same suit, or by being trump over a
	// different suit.
	if (suitIndex == c.suitIndex) {
	    if (rankIndex > c.rankIndex)
		return true;
	} else if (suitIndex == trumpIndex) {
	    return true;
	}
	return false;
    }

//-----------------------------------------------------------------------------

    // dump info
    final void describe()
    {
	String[] ranks = { "6", "7", "8", "9", "10", "J", "Q", "K", "T" };
	String[] suits = { "<>", "V", "+", "^" };
	System.out.println("value=" + value +
	    " range=" + ranks[rankIndex] + " suit=" + suits[suitIndex]);
    }

}
