/*
 * A custom View that runs a GameEngine over a cell grid and paints each generation into an
 * offscreen bitmap, which is then copied to the screen. A real size change in onLayout, a new cell
 * size, or a new pattern rebuilds the Metrics, the engine and the bitmap through
 * prepareAndRestartGame. The engine's listener stores the newest update under the view's monitor
 * and calls postInvalidate. onDraw then takes the same monitor and applies that update,
 * incrementally or in full, depending on its generation counter.
 */
package com.quadetix.life.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.game.EndlessMatrix;
import com.quadetix.life.game.GameEngine;
import com.quadetix.life.game.OnGameListener;
import com.quadetix.life.model.CacheArray;
import com.quadetix.life.model.Metrics;
import com.quadetix.life.model.Pattern;

import timber.log.Timber;

public class LifeView extends View {

	private int cellSize; // square is cellSize x cellSize

	private int gridLineWidth;
	private int cellColor;
	private int backgroundColor;

	private Paint gridPaint;
	private Paint dotPaint;
	private Paint textPaint;

	private Bitmap cachedBitmap;
	private Canvas cacheCanvas;

	/**
	 * Written by the listener and read by onDraw. It is cleared whenever the engine is rebuilt, so
	 * onDraw paints nothing until the new engine delivers an update.
	 */
	private volatile EndlessMatrix.Update update;
	/**
	 * Generation number of the last update painted into the bitmap, or -1 before any. onDraw
	 * compares it with each update to spot repeats and gaps.
	 */
	private int counter = -1;

	private GameEngine gameEngine;
	private Metrics metrics;

	private boolean drawGrid = false;


	private Settings settings;

	/**
	 * Fixed per instance from the layoutSquare styleable attribute, which defaults to false.
	 */
	private final boolean layoutSquare;

	public LifeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LifeView, defStyle, 0);
		try {
			layoutSquare = a.getBoolean(R.styleable.LifeView_layoutSquare, false);
		} finally {
			a.recycle();
		}
		init();
	}

	public LifeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LifeView(Context context) {
		this(context, null);
	}

	/**
	 * Copies the starting cell size, line width and colours from Settings. The override methods
	 * later change only these fields, never Settings itself.
	 */
	private void init() {
		settings = Settings.getInstance(getContext());

		gridLineWidth = settings.getGridLineWidth();
		cellSize = settings.getCellSize();
		cellColor = settings.getCellColor();
		backgroundColor = settings.getBackgroundColor();

		dotPaint = new Paint();
		dotPaint.setColor(cellColor);

		gridPaint = new Paint();
		gridPaint.setColor(Color.DKGRAY);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(gridLineWidth);
		gridPaint.setTextSize(gridLineWidth);

		textPaint = new Paint();
		textPaint.setColor(Color.RED);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(25);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int chosenDimension = widthSize;
		int predictedHeight = heightSize;

		if (layoutSquare) {
			// Passes only if the two sizes are already equal or one side is an exact zero. For
			// example, an exact width of 1080 with an exact height of 0 gives a 1080 x 1080 view.
			if (chosenDimension != predictedHeight && !(widthMode == MeasureSpec.EXACTLY && widthSize == 0) && !(heightMode == MeasureSpec.EXACTLY && heightSize == 0)) {
				// if square is wanted then only wrap_content is allowed
				throw new IllegalStateException("When square layout is requested, then at least one size should be exactly 0");
			}
			predictedHeight = Math.max(chosenDimension, predictedHeight);
			chosenDimension = predictedHeight;
		}

		setMeasuredDimension(chosenDimension, predictedHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Rebuilds only on a real size change with a non-empty area, because the cache bitmap
		// cannot be created with a zero side. The running game is stopped, as the new one replaces it.
		if (changed && left < right && top < bottom) {
			stopGame();
			prepareAndRestartGame();
		}
	}

	private void prepareAndRestartGame() {
		metrics = Metrics.of(cellSize, gridLineWidth, getWidth(), getHeight());
		// The delay is in whole milliseconds by integer division, so 30 FPS gives 33 ms.
		final long frameDelay = 1000 / settings.getFPS();

		gameEngine = new GameEngine(Settings.DESIRED_THREADS_COUNT, frameDelay, metrics.columns, metrics.rows);
		gameEngine.startGame(onGameListener);

		// The old bitmap is recycled to free its pixels before one of the current view size is
		// allocated.
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}

		// RGB_565 stores no alpha, and every full update first fills the whole bitmap with
		// backgroundColor.
		cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565); //TODO: do we need alpha?
		cacheCanvas = new Canvas(cachedBitmap);
	}

	/**
	 * Null arguments fall back to Settings. The rebuild happens only when the cell size changes,
	 * so a new line width with the same cell size is ignored. gameEngine must already exist, which
	 * means layout has run.
	 */
	public synchronized void overrideCellSizeOrGridWidth(Integer possibleCellSize, Integer possibleGridLineWidth) {
		final int cellSize = possibleCellSize != null ? possibleCellSize : settings.getCellSize();
		if (this.cellSize != cellSize) {
			this.cellSize = cellSize;
			this.gridLineWidth = possibleGridLineWidth != null ? possibleGridLineWidth : settings.getGridLineWidth();
			gameEngine.stopGame();
			update = null;
			prepareAndRestartGame();
		}
	}

	public void overrideFrameDelay(long delay) {
		gameEngine.setFrameDelay(delay);
	}

	/**
	 * A full update is requested so the next frame repaints the entire bitmap. An incremental
	 * frame would recolour only the cells that changed.
	 */
	public void overrideColors(int cellColor, int backgroundColor) {
		if (gameEngine != null) {
			gameEngine.requestFullUpdate();
		}
		this.cellColor = cellColor;
		this.backgroundColor = backgroundColor;
		invalidate();
	}

	public void reset(boolean genSymmetricAreas) {
		gameEngine.reset(genSymmetricAreas);
	}

	/**
	 * Does nothing before layout, when the size is still zero. The size check compares view pixels
	 * against pattern cells.
	 */
	public synchronized void pattern(Pattern pattern) throws PatternBiggerThanViewException {
		double width = getWidth();
		double height = getHeight();
		Timber.d("width %f, height %f", width, height);
		if (width == 0 || height == 0) {
			return;
		}
		Timber.d("Pattern %s", pattern);
		if(width < pattern.width() || height < pattern.height()) {
			gameEngine.stopGame();
			throw new PatternBiggerThanViewException();
		}
		// Each dimension gets 20 cells of margin, and the result is halved again. Example: a 1080
		// x 1920 view with a 30 x 20 pattern gives min(1080/50/2, 1920/40/2) = 10.8, so the cell
		// size is 10.
		double halfRedundant = 10.0d;
		double genericRedundancyWeight = 2.0d;
		double weightedPatternWidth = pattern.width() + halfRedundant * genericRedundancyWeight;
		double weightedPatternHeight = pattern.height() + halfRedundant * genericRedundancyWeight;
		int cellSize = (int)Math.min(width / weightedPatternWidth / genericRedundancyWeight, height / weightedPatternHeight / genericRedundancyWeight);
		Timber.d("cellSize %d", cellSize);
		// A pattern too large for even one pixel per cell still gets cells 1 pixel wide. Those
		// cells then have a line width of 0.
		if(cellSize == 0) {
			cellSize = 1;
		}
		Timber.d("then %d", cellSize);
		// A quarter of the cell size goes to the grid line, so a size of 10 becomes 2 for the line
		// and 8 for the cell.
		int gridLineWidth = cellSize / 4;
		cellSize = cellSize - gridLineWidth;
		Timber.d("eventually cellSize %d", cellSize);
		Timber.d("eventually grid %d", gridLineWidth);
		this.cellSize = cellSize;
		this.gridLineWidth = gridLineWidth;
		gameEngine.stopGame();
		update = null;
		prepareAndRestartGame();
		// The pattern is handed to the freshly started engine, after the bitmap and metrics match
		// the new cell size.
		gameEngine.pattern(pattern);
	}

	/**
	 * Returns false before the first layout, because no engine exists yet.
	 */
	public boolean startGame() {
		if(gameEngine != null) {
			gameEngine.startGame(onGameListener);
			return true;
		} else {
			return false;
		}
	}

	public void stopGame() {
		if(gameEngine != null) {
			gameEngine.stopGame();
		}
	}

	/**
	 * The current update is passed back to the engine, which returns the next one. The lock keeps
	 * the swap from happening while onDraw is painting.
	 */
	private final OnGameListener onGameListener = (engine) -> {
		synchronized (LifeView.this) {
			update = engine.getEndlessMatrixUpdate(update);
		}
		postInvalidate();
	};

	@Override
	protected void onDraw(Canvas canvas) {
		int left, top;
		// The volatile field is checked without the lock first, then read again inside it.
		if (update != null) {
			synchronized (this) {
				// An update with the same generation is already in the bitmap, so only the copy to
				// the screen is needed.
				if (update.counter == counter) {
					//TODO: should not be ever executed
					canvas.drawBitmap(cachedBitmap, 0, 0, null);
				} else if (!update.isFullUpdate() && (update.counter != counter + 1)) {
					// an intermediate generation was missed, so ask for a full redraw
					gameEngine.requestFullUpdate();
					canvas.drawBitmap(cachedBitmap, 0, 0, null);
				} else {
					final int desiredWidth = metrics.gridWidth;
					final int desiredHeight = metrics.gridHeight;
					// The grid is centred in the view. A 1080-pixel-wide view with a 1070-pixel
					// grid is offset by 5.
					final int offsetWidth = (getWidth() - desiredWidth) / 2;
					final int offsetHeight = (getHeight() - desiredHeight) / 2;
					counter = update.counter;
					// A full update clears everything. An incremental one keeps the previous
					// pixels and paints only births and deaths.
					if (update.isFullUpdate()) {
						cacheCanvas.drawColor(backgroundColor);
					}
					cacheCanvas.save();
					cacheCanvas.translate(offsetWidth, offsetHeight);
					if (gridLineWidth > 0 && drawGrid) {
						for (int i = 1; i < metrics.columns; i++) {
							// Each line is centred on the gap at the end of cell i, half its width
							// before step * i.
							float lineX = metrics.step * i - gridLineWidth / 2.0f;
							cacheCanvas.drawLine(lineX, 0, lineX, desiredHeight, gridPaint);
						}
						for (int i = 1; i < metrics.rows; i++) {
							float lineY = metrics.step * i - gridLineWidth / 2.0f;
							cacheCanvas.drawLine(0, lineY, desiredWidth, lineY, gridPaint);
						}
					}
					dotPaint.setColor(cellColor);
					CacheArray aliveList = update.getAliveCell();
					for (int i = 0, len = aliveList.size(); i < len; i++) {
						int x = aliveList.getX(i);
						int y = aliveList.getY(i);
						// Each cell fills cellSize pixels from x * step, and the rest of the step
						// is left as the gap.
						left = x * metrics.step;
						top = y * metrics.step;
						cacheCanvas.drawRect(left, top, left + cellSize, top + cellSize, dotPaint);
					}
					// Deaths are erased with the background colour only on incremental updates,
					// since a full update has already cleared them.
					if (!update.isFullUpdate()) {
						dotPaint.setColor(backgroundColor);
						CacheArray diedList = update.getDiedCell();
						for (int i = 0, len = diedList.size(); i < len; i++) {
							int x = diedList.getX(i);
							int y = diedList.getY(i);
							left = x * metrics.step;
							top = y * metrics.step;
							cacheCanvas.drawRect(left, top, left + cellSize, top + cellSize, dotPaint);
						}
						dotPaint.setColor(cellColor);
					}
					// Undoes the translate so the next update starts again from the bitmap origin.
					cacheCanvas.restore();
					canvas.drawBitmap(cachedBitmap, 0, 0, null);
				}
			}
		}
	}
}
