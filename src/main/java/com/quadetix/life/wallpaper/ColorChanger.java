/*
 * Runs a repeating colour cycle on a Handler: start posts a runnable that every 40 ms maps elapsed
 * time to an alpha between 0 and 1, asks the subclass for a colour, and reports it only when it
 * differs from the last one. Stop removes the pending runnable.
 */
package com.quadetix.life.wallpaper;

import android.os.Handler;

public abstract class ColorChanger {

	private Handler handler;

	private Integer previousColor = null;
	private long cellColorChangeTime;
	/**
	 * Elapsed time is divided by this value, so 2 makes the cycle twice as slow.
	 */
	private float multiplier;

	public ColorChanger(Handler handler, float multiplier) {
		this.handler = handler;
		this.multiplier = multiplier;
	}

	public ColorChanger(Handler handler) {
		this(handler, 1);
	}

	public void start() {
		cellColorChangeTime = System.currentTimeMillis();
		handler.post(cellColorUpdater);
	}

	public void stop() {
		handler.removeCallbacks(cellColorUpdater);
	}

	private Runnable cellColorUpdater = new Runnable() {
		@Override
		public void run() {
			final long cellColorStepTime = (long) ((System.currentTimeMillis() - cellColorChangeTime) / multiplier);
			final long totalDelayTime = 12000;
			// The cycle is 12000 ms long. At 4500 ms, alpha is 4500/3000 - 1 = 0.5, and at 10500
			// ms it is 4 - 3.5 = 0.5.
			final long partTime = cellColorStepTime % totalDelayTime;
			float alpha;
			if (partTime < 3000) { //we are on partWhite
				alpha = 0;
			} else if (3000 <= partTime && partTime < 6000) { //we are between partWhite and partBlack
				alpha = partTime / 3000f - 1;
			} else if (6000 <= partTime && partTime < 9000) { //we are on partBlack
				alpha = 1;
			} else { //we are between partBlack and partWhite
				alpha = 4 - (partTime / 3000f);
			}

			int currentColor = onCalculateColor(alpha);
			// previousColor is unboxed here, so colours are compared by value.
			if (previousColor == null || previousColor != currentColor) {
				onColorChanged(currentColor);
				previousColor = currentColor;
			}
			handler.postDelayed(this, 40);
		}
	};

	public abstract void onColorChanged(int newColor);

	public abstract int onCalculateColor(float alpha);

}
