/*
 * Declares the callbacks that hand loaded images and layout data to a receiver, one setter per
 * group such as background, tile, font, sprite, HUD, logo and text images. Only the signatures are
 * fixed here, not when or in what order the setters are called.
 */
package game.engine;

import javax.microedition.lcdui.Image;

public interface ImageBinder {
	void setStats(int[] data);

	void setBackImages(Image[] images, int index);

	void setFrontImages(Image[] images, int index);

	void setTileImages(Image[] images, int index, int width);

	void setMenuImages(Image[] images);

	void setFrameLayout(Image[][] images, Image[] extra, int[][] frames, int index, int[] counts, int[][][] data);

	void setPairedImages(Image[] first, Image[] second, int index, int count);

	void setFontImages(Image[] images);

	void setSpriteImages(Image[] images, int index);

	void setImages(Image[] images);

	void setEffectImages(Image[] images);

	void setHudImages(Image[] images);

	void setLogoImages(Image[] images);

	void setTextImages(Image[] images, Image[] extra, String[] texts, int index);
}
