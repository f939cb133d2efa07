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

    boolean faceDown = false;
    boolean highlighted = false;
    boolean vertical = false;

    int suitIndex, rankIndex;
    int value;
    
    // card sheet, stage card image and empty slot image
    public static Image backImage, faceImage, slotImage;

    public static Image[] indicatorImages = { null, null };

    static int cardWidth = 0, cardHeight = 0;

    // index into indicatorImages, -1 for none
    int imageIndex = -1;

//-----------------------------------------------------------------------------

    Card(DataInputStream in, int value) throws IOException
    {
	this.value = value;
	update0(in);
    }

    Card(int value, int x, int y) {
	reset(value, x, y);
	turnUp();
    }

//-----------------------------------------------------------------------------

    private void update0(DataInputStream in) throws IOException
    {
	// Fields must be read in exactly the order update writes them. Any change to one side must be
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
	faceDown = in.readBoolean();
	highlighted = in.readBoolean();
	vertical = in.readBoolean();
	suitIndex = in.readInt();
	rankIndex = in.readInt();
	value = in.readInt();
	imageIndex = in.readInt();
    }

    final void update(DataOutputStream out) throws IOException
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
	out.writeBoolean(faceDown);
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
	faceDown = false;
    }

    final void turnDown() {
	faceDown = true;
    }

    final void turnUp() {
	faceDown = false;
    }

    final void setHorizontal() {
	vertical = false;
    }

    final void setVertical() {
	vertical = true;
    }

//-----------------------------------------------------------------------------

    /**
     * move that card to new position in n frames
     */
    final void moveTo(int x, int y, int f, int dly) {
	targetX = x;
	targetY = y;
	// Frame count f must not be zero. Moving x from 10 to 40 in 6 frames gives (30 << 16) / 6, or
	// 5 pixels per frame.
	stepX = ((x - this.x) << 16) / f;
	stepY = ((y - this.y) << 16) / f;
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
    private void step(int df) {
	// Zero steps mean no movement, and any delay is left unconsumed.
	if (stepX == 0 && stepY == 0) return;
	if (delay > 0) {
	    delay -= df;
	    // Once the delay runs out, this call still moves by the full df frames.
	    if (delay > 0) return; else delay = 0;
	}
	int dst0 = (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY);
	fixedX += stepX * df;
	fixedY += stepY * df;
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
	backImage = faceImage = slotImage = null;
    }

    /**
     * load card images for the current stage
     */
    static void loadImages() {
	releaseImages();
	backImage = MainCanvas.loadImage(0, 18145, 2);
	// Indicator images persist across stages and are not cleared by releaseImages.
	indicatorImages[0] = MainCanvas.loadImage(30506, 153, 2);
	indicatorImages[1] = MainCanvas.loadImage(30659, 153, 2);
	// currentStyle must be 0 to 10. Otherwise faceImage stays null and the size lookup below throws.
	switch (MainCanvas.currentStyle) {
	case 0:
	    faceImage = MainCanvas.loadImage(18145, 1828, 2);
	    break;
	case 1:
	    faceImage = MainCanvas.loadImage(19973, 1317, 2);
	    break;
	case 2:
	    faceImage = MainCanvas.loadImage(21290, 1550, 2);
	    break;
	case 3:
	    faceImage = MainCanvas.loadImage(22840, 2000, 2);
	    break;
	case 4:
	    faceImage = MainCanvas.loadImage(24840, 1942, 2);
	    break;
	case 5:
	    faceImage = MainCanvas.loadImage(26782, 1924, 2);
	    break;
	case 6: case 7: case 8: case 9:
	case 10:
	    faceImage = MainCanvas.loadImage(28706, 0, 2);
	}
	slotImage = MainCanvas.loadImage(28706, 417, 2);
	// The card cell size comes from the face image. The back sheet's cells are addressed with the
	// same size.
	cardWidth = faceImage.getWidth();
	cardHeight = faceImage.getHeight();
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
	if (backImage == null || faceImage == null) return;
	// A vertical card is rotated 90 degrees, so its on-screen width and height swap.
	int iw = vertical ? cardHeight : cardWidth;
	int ih = vertical ? cardWidth : cardHeight;
	int xshift = x - iw / 2 + offsetX;
	int yshift = y - ih / 2 + offsetY;
	g.setClip(xshift, yshift, iw, ih);
	if (faceDown) {
	    if (vertical) {
		// The back sheet has ranks in columns and suits in rows.
		g.drawRegion(backImage, rankIndex * cardWidth, suitIndex * cardHeight,
		    cardWidth, cardHeight, Sprite.TRANS_ROT90,
		    xshift, yshift, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(backImage, xshift - rankIndex * cardWidth, yshift - suitIndex * cardHeight,
		    Graphics.TOP | Graphics.LEFT);
	    }
	} else {
	    if (vertical) {
		g.drawRegion(faceImage, 0, 0, cardWidth, cardHeight, Sprite.TRANS_ROT90,
		    xshift, yshift, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(faceImage, xshift, yshift, Graphics.TOP | Graphics.LEFT);
	    }
	}
	g.setClip(0, 0, 240, 320);
	drawIndicator(g);
    }
    
    public final void update(int df) {
	step(df);
    }
    
//-----------------------------------------------------------------------------

    /**
     * check whether this card beats another card
     */
    final boolean isStackedOn(Card c, int trumpIndex) {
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
