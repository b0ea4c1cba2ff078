package com.selsafen.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/** Draws a contact's first letter on a coloured square, for rows without a photo. */
public class LetterTileProvider {

	/**
	 * Opaque ARGB colours; the index is key's hash modulo six.
	 */
	static final int[] COLORS = { 0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF00897B, 0xFF43A047, 0xFFF4511E };

	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LetterTileProvider(Context context) {
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** The colour is chosen from key, so the same key always gets the same colour. */
	public Bitmap getLetterTile(String displayName, String key, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(COLORS[Math.abs(key.hashCode()) % COLORS.length]);
		// displayName must hold at least one character; only the first one is drawn.
		String letter = displayName.substring(0, 1).toUpperCase();
		paint.setTextSize(height * 0.6f);
		Rect bounds = new Rect();
		paint.getTextBounds(letter, 0, 1, bounds);
		// The baseline sits half the glyph height below the centre, so the letter looks vertically
		// centred.
		canvas.drawText(letter, width / 2f, height / 2f + bounds.height() / 2f, paint);
		return bitmap;
	}
}
