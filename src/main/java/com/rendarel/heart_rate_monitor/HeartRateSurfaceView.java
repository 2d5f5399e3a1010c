/*
 * Draws the whole screen of a heart-rate app on a background thread and turns touches into page
 * changes. There is a header with three tabs, a live page showing a waveform and a progress ring
 * around the current reading, and a history page that shows bar charts of stored readings by hour
 * or by day. The surface callbacks start and stop the render loop. The loop calls doDraw, which
 * reads the static mode flags and the HeartRateActivity statics. onTouch changes the shared view
 * state and loads data from monthly text files in internal storage. Drawing and touch handling
 * both lock the SurfaceHolder, so a frame never shows a half-applied change, and drawing starts
 * only after setRunning(true), start and doStart.
 */
package com.rendarel.heart_rate_monitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

class HeartRateSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Number of points in the live waveform. It sizes samples and the thread's x and y arrays, and
	 * pointGap divides the screen width into pointCount - 1 equal gaps so the last point lands on
	 * the right edge.
	 */
	static int					pointCount	= 62;
	/**
	 * The three static flags choose what doDraw paints: modeDay gives the live page, modeWeek the
	 * history page, and modeMonth only shades the right header third. onTouch sets all three
	 * together each time it changes them.
	 */
	public static boolean		modeDay		= true;
	public static boolean		modeWeek	= false;
	public static boolean		modeMonth	= false;
	/**
	 * Waveform values drawn on the live page. doDraw reads the first pointCount entries, and their
	 * minimum and maximum set the vertical scale. Its length matches what downsample returns.
	 */
	static double[]				samples		= new double[pointCount];

	private BallsThread			thread;
	/** Runs thread's loop: thread itself for the first surface, a new Thread for each later one. */
	private Thread				runner;

	/************************************************************************
	 ********** DOWNSAMPLING ********************************************
	 ************************************************************************/
	public static double[] downsample(double[] samples) {
		// Keeps every second input value from index 62 through index 184, so the input needs at
		// least 185 entries. For example, outSamples[0] is samples[62], outSamples[1] is
		// samples[64] and outSamples[61] is samples[184]. The result has 62 entries, the same as
		// pointCount.
		double[] outSamples = new double[62];
		for( int i = 31; i < 93; i++ ) {
			outSamples[i - 31] = samples[i * 2];
		}

		return outSamples;
	}

	/************************************************************************
	 ********** CONSTRUCTOR *********************************************
	 ************************************************************************/
	public HeartRateSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		// Registering the callback is what makes surfaceCreated, surfaceChanged and
		// surfaceDestroyed below start, size and stop the render loop.
		holder.addCallback(this);
		// create thread only; it's started in surfaceCreated()
		thread = new BallsThread(holder, context);
		// runner starts as the BallsThread itself, so the first surfaceCreated can start it
		// directly without creating a wrapper Thread.
		runner = thread;
		// The same object handles touches, so onTouch and the render loop share its fields. Both
		// hold the holder's lock while they use them.
		setOnTouchListener(thread);
	}

	/************************************************************************
	 ********** GET BALLS THREAD METHOD *********************************
	 ************************************************************************/
	public BallsThread getThread() {
		// Callers use this reference to call doStart, doPause or setApp on the render loop.
		return thread;
	}

	/************************************************************************
	 ********** SURFACE CHANGES *****************************************
	 ************************************************************************/
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// pass the width & height of the surface to the balls thread
		thread.setSurfaceSize(width, height);
	}

	/************************************************************************
	 ********** SURFACE CREATED ****************************************
	 ************************************************************************/
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		try {
			// running must be true before start, because run checks it first and would return at
			// once if it were still false.
			thread.setRunning(true);
			// A Thread can be started only once, so a surface created again runs the same loop,
			// with the same state, on a new Thread.
			if( runner.getState() != Thread.State.NEW ) {
				// Wrapping the BallsThread as a Runnable keeps its loaded data, dates and
				// selection across a surface recreation.
				runner = new Thread(thread);
			}
			// Starting the thread does not yet draw anything: run keeps looping without painting
			// until doStart sets drawing.
			runner.start();
		} catch( Exception e ) {
			// A failure to start is printed and not rethrown, so the surface callback still
			// returns normally.
			e.printStackTrace();
		}
	}

	/************************************************************************
	 ********** SURFACE DESTROYED ***************************************
	 ************************************************************************/
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return
		thread.shutdown();
		// Clearing the flag ends run's while loop at its next check. Only after that can the join
		// below return.
		thread.setRunning(false);
		boolean retry = true;
		while( retry ) {
			try {
				// This joins runner rather than thread, because after a recreation the loop runs
				// on the wrapper Thread and the BallsThread object itself is not started again.
				runner.join();
				retry = false;
			} catch( InterruptedException e ) {
				// we will try it again and again...
			}
		}
	}

	/************************************************************************
	 ********** BALLSTHREAD (CLASS) *************************************
	 ************************************************************************/
	class BallsThread extends Thread implements View.OnTouchListener {

		private HeartRateActivity		app;
		/**
		 * Rebuilt from the view's current size on each surfaceChanged.
		 */
		private Rect			surfaceRect;
		/**
		 * Bar width in pixels, recomputed in each history-page frame. getTouchedIndex reads the
		 * last value, so it stays zero until the history page has been drawn once.
		 */
		float					slotWidth;

		/* Thread synchronization */
		private volatile boolean	running		= false;
		/**
		 * Gates painting inside run. doStart and doPause write it under the holder lock, so a
		 * pause waits for the frame in progress to finish.
		 */
		private boolean			drawing		= false;

		/* Sizing and scaling */
		float					density		= getResources().getDisplayMetrics().density;
		int						layoutWidth;
		/**
		 * The chained assignment gives layoutWidth the same value as width. Text layouts mostly
		 * use layoutWidth and shapes use width. These sizes are copied once from HeartRateActivity
		 * statics when the BallsThread is built, so those statics must already be set when the
		 * view is constructed, and later changes to them are not seen here.
		 */
		int						width		= layoutWidth = HeartRateActivity.screenWidth;
		int						height		= HeartRateActivity.screenHeight;
		int						topMargin	= HeartRateActivity.statusBarHeight;
		/**
		 * Usable height below the status bar. The layout rows are measured downward from zero to
		 * this value.
		 */
		int						bottomMargin = height - topMargin;
		/**
		 * Lengths in this class are written as value * dpi / 160, which turns a size in
		 * density-independent units into pixels. For example, 23 * 320 / 160 = 46 px on a 320 dpi
		 * screen.
		 */
		double					xDpi		= HeartRateActivity.screenDpiX;
		double					yDpi		= HeartRateActivity.screenDpiY;
		int						myFontSize	= getResources().getDimensionPixelSize(R.dimen.myFontSize);
		/**
		 * Two half-rows, each (int)(23 dp) + round(5.5 dp). At yDpi 320 that is (46 + 11) * 2 =
		 * 114 px. This row height spaces the tab row, the average row, the date-and-arrow row and
		 * the hit zones on the history page.
		 */
		int						myGraphRowHeight = ( (int)( yDpi * 23 / 160 ) + (int)Math.round( yDpi * 5.5 / 160 ) ) * 2;
		int						mySmallFontSize	= (int)Math.round( myFontSize * 0.90 );
		/**
		 * Lower edge of the history plot; the footer starts half a font below it. Worked example
		 * with bottomMargin 1800, myFontSize 40 and mySmallFontSize 36: (3600 - 80 + 20 - 180 - 72
		 * - 14) / 2 = 1637.
		 */
		int						myChartTop = ( ( bottomMargin * 2
				- myFontSize / 2 * 4 + myFontSize / 4 * 2 - 4 * ( (int)Math.round( mySmallFontSize * 1.25 ) ) - 2 * mySmallFontSize - (int)Math
						.round( mySmallFontSize * 0.375 ) ) / 2 );
		/**
		 * Default-locale number formatter, configured in the constructor and used for every number
		 * drawn on the history page.
		 */
		NumberFormat			nf = NumberFormat.getNumberInstance();
		/**
		 * Three font sizes wide. It is both the width of the back-arrow hit zone and the left
		 * inset of the date labels.
		 */
		int						myGraphLeft	= myFontSize * 3;
		/**
		 * Centre of a row (half of myGraphRowHeight, since that is twice this sum) plus 0.375 of a
		 * font. The label code subtracts 0.375 of the small font again when it positions text.
		 */
		int						myGraphTextUp =
				( (int)( 23 * yDpi / 160 ) + (int)Math.round( 5.5 * yDpi / 160 ) + (int)Math
						.round( myFontSize * 0.375 ) );
		/**
		 * X of the back arrow's tip: 1.5 font sizes minus half of 18.4 dp. The forward arrow
		 * mirrors it at layoutWidth - myGraphLineX.
		 */
		int						myGraphLineX = ( myFontSize + myFontSize / 2 - (int)Math.round( xDpi * 18.4 / 160 / 2 ) );
		/**
		 * Y of the arrow tip within a row, which is half of myGraphRowHeight. The draw code adds
		 * three rows plus half a font to move it down to the date row.
		 */
		int						myGraphLineYup =
				( (int)( 23 * yDpi / 160 ) + (int)Math.round( 5.5 * yDpi / 160 ) );
		/**
		 * This field and the next hold the same value, 1.5 font sizes, and both serve as the x of
		 * the arrow's two outer ends.
		 */
		int						myGraphArrowX = ( myFontSize / 2 + myFontSize );
		int						myGraphArrowY = ( myFontSize + myFontSize / 2 );
		/**
		 * Upper and lower outer ends of the arrow: the row centre minus and plus half of 18.4 dp,
		 * which makes the chevron 18.4 dp tall.
		 */
		int						myGraphArrowTopY = (int)( yDpi * 23 / 160 ) + (int)Math.round( yDpi * 5.5 / 160 )
				- (int)Math.round( yDpi * 18.4 / 160 / 2 );
		int						myGraphArrowBottomY = (int)( 23 * yDpi / 160 ) + (int)Math.round( yDpi * 5.5 / 160 )
				+ (int)Math.round( yDpi * 18.4 / 160 / 2 );

		/* UI modes and their variables */
		int						graphTop	= myChartTop;
		/**
		 * Four rows plus a font. On screen graphBottom is the smaller y, the upper edge of the
		 * history plot, and graphTop the larger y, its lower edge. The background path, the touch
		 * test in onTouch and the selection overlay all use them this way.
		 */
		int						graphBottom	= myGraphRowHeight * 4 + myFontSize;
		/**
		 * Number of bars: 24 hours, or 7 or 30 days. doDraw resets it from viewType every history
		 * frame, and getTouchedIndex divides the touch span by it.
		 */
		int						slotCount	= 24;
		int						viewType	= 0;													// 0 = Day, 1 = Week, 2 = Month
		/**
		 * One value per slot for the selected statistic; 0 means the slot had no reading. It has
		 * 30 entries so the month view fits; the day view uses the first 24 and the week view the
		 * first 7.
		 */
		double[]				dailyValues	= new double[30];
		/**
		 * Shared by doDraw and measureLabelWidth. doDraw changes its color, style, stroke width
		 * and shader from block to block, and a setting carries over to the next block unless that
		 * block resets it.
		 */
		Paint					paint		= new Paint();
		/**
		 * Field initializers run in textual order, so paint and mySmallFontSize must stay declared
		 * above this call or it would see a null paint or a zero size.
		 */
		int						myTextWidth	= measureLabelWidth();
		/**
		 * The label column plus a quarter of the small font. plotLeftInit adds half a small font
		 * more, and that becomes plotLeft, the left edge of the first bar; plotRight keeps half a
		 * small font clear of the right edge.
		 */
		int						labelEdge	= myTextWidth + (int)Math.round( mySmallFontSize * 0.250 );
		int						plotLeftInit = ( labelEdge + mySmallFontSize / 2 );
		int						plotRight	= ( width - mySmallFontSize / 2 );
		int						plotLeft	= plotLeftInit;
		int						selectedStatistic = 0;													// 0 = Average, 1 = Max, 2 = Min, 3 = Range

		// Navigation and Formatting
		String					rangeLabel	= "";
		/**
		 * dateLabel is startDate formatted, the last day shown. rangeLabel is the first day of a
		 * week or month range. Both are refreshed by reloadData and the navigation taps, not on
		 * every frame.
		 */
		String					dateLabel	= "";
		/**
		 * Set by reloadData. It chooses the alignment of the right-hand date above the history
		 * graph.
		 */
		boolean					rtl			= false;

		// Date Variables
		boolean					graphSel	= false;
		/**
		 * Screen slot under the finger, counted from the leftmost bar. doDraw turns it into the
		 * dailyValues index slotCount - 1 - hitLocation.
		 */
		int						hitLocation	= 0;
		/**
		 * Controls whether the forward arrow is drawn and whether it answers taps. It is false
		 * when the shown range already ends today.
		 */
		boolean					canGoForward = false;
		/**
		 * Last day of the shown range. Only its year, month and day are used: the helpers and
		 * loaders rebuild midnight calendars from them, and formatDate shifts it briefly and then
		 * restores it.
		 */
		Calendar				startDate	= new GregorianCalendar();
		/**
		 * Set when a drag keeps the selection alive, so that the move is handled below as if it
		 * were a fresh press.
		 */
		boolean					graphHit	= false;
		boolean					canGoBack	= true;

		// Variables for graphic layout -- sizing and scaling
		int						headerHeight = (int)Math.round( yDpi * 56 / 160 );
		int						sectionHeight = (int)Math.round( yDpi * 76 / 160 );
		double					twolens		= 2.0;
		/**
		 * Two dp. It is the stroke of the waveform outline, and twice it is the stroke of the bar
		 * icon in the header.
		 */
		int						myMaxStroke	= (int)Math.round( twolens * yDpi / 160 );
		/**
		 * Space left below the progress ring. The ring's bottom sits at 2 * backRad + 1.5 *
		 * sectionHeight, and a further 0.45 * sectionHeight is taken off. Example at xDpi 320
		 * (backRad 260), sectionHeight 152 and bottomMargin 1800: 1800 - (520 + 296.4) = 983 after
		 * truncation.
		 */
		int						halfdiaHalfMargin = (int)( bottomMargin - ( Math.round( 2 * (int)Math.round( xDpi * 130 / 160 ) )
				+ sectionHeight * 1.95 ) );
		/**
		 * With at least two section heights of space, the waveform may rise sectionHeight pixels;
		 * otherwise it rises two thirds of the space. In the example, 983 >= 304, so halfDiameter
		 * is 152.
		 */
		boolean					useFullDiameter = ( halfdiaHalfMargin >= 2 * sectionHeight );
		int						halfDiameter = useFullDiameter ? sectionHeight : (int)Math
				.round( halfdiaHalfMargin * ( 2.0 / 3.0 ) );
		/**
		 * Smallest span used when scaling the waveform. A flat signal with span 0 would otherwise
		 * make the scale factor divide by zero.
		 */
		double					minRange	= 0.2;
		/**
		 * path1 is the filled area under the waveform and path2 its outline. Both are rebuilt on
		 * every live-page frame.
		 */
		Path					path1		= new Path();
		Path					path2		= new Path();

		// Initialize ball positions to the base of each line
		float					originX		= 0;
		/**
		 * Baseline y of the waveform, where a sample equal to the minimum is drawn. In the example
		 * it is 1800 - 983 / 2 = 1309, giving gradStart 1157 and gradEnd 1309 + 152 = 1461.
		 */
		int						graphBase	= useFullDiameter ? ( bottomMargin - halfdiaHalfMargin / 2 ) : (int)Math
				.round( bottomMargin - halfdiaHalfMargin * ( 1 / 3.0 ) );
		/**
		 * y is recomputed on every frame from samples. x is fixed once in the constructor.
		 */
		float[]					y			= new float[pointCount];
		float[]					x			= new float[pointCount];
		int						gradStart	= graphBase - halfDiameter;
		int						gradEnd		= useFullDiameter ? ( graphBase + halfDiameter ) : bottomMargin;
		/**
		 * screenWidth / 61, so the 62 points run from x = 0 to the right edge.
		 */
		float					pointGap	= (float)HeartRateActivity.screenWidth / ( pointCount - 1 );
		/**
		 * Position of the last press, or of a drag handled through graphHit. getTouchedIndex reads
		 * touchX.
		 */
		float					touchX		= 0;
		float					touchY		= 0;

		/**
		 * Besides giving canvases, the holder is the lock shared by run, doStart, doPause and
		 * onTouch.
		 */
		private SurfaceHolder	surfaceHolder;
		private Context			context;

		/************************************************************************
		 ********** BALLSTHREAD CONSTRUCTOR *****************************
		 ************************************************************************/
		public BallsThread(SurfaceHolder surfaceHolder, Context context) {
			// get handles to some important objects
			this.surfaceHolder = surfaceHolder;
			this.context = context;

			context.getResources();

			/* Initialize points. */
			for( int i = 0; i < pointCount; i++ ) {
				// Points are equally spaced from originX. y starts at graphBase until the first
				// live-page frame replaces it.
				x[i] = originX + i * pointGap;
				y[i] = graphBase;
			}

			// NumberFormat settings:
			nf.setGroupingUsed( true );
			// HALF_UP with no fraction digits turns 75.5 into 76 and 75.4 into 75. Grouping
			// inserts the locale's separator, as in 1,234.
			nf.setRoundingMode( RoundingMode.HALF_UP );
			nf.setMaximumFractionDigits( 0 );
			nf.setMaximumIntegerDigits( 10 );
		}

		public void setApp(HeartRateActivity app) {
			// Stores the activity reference handed in by the caller.
			this.app = app;
		}

		/************************************************************************
		 ********** DO START, DO PAUSE ***************************************
		 ************************************************************************/
		public void doStart() {
			// Taking the same lock that run holds around doDraw means the flag never changes in
			// the middle of a frame.
			synchronized( surfaceHolder ) {
				drawing = true;
			}
		}

		public void doPause() {
			synchronized( surfaceHolder ) {
				drawing = false;
			}
		}

		/************************************************************************
		 ********** RUN ********************************************************
		 ************************************************************************/
		@Override
		public void run() {
			Canvas c;
			// The loop keeps polling while running is true, even when drawing is false. It ends
			// only through setRunning(false).
			while( running ) {
				if( drawing ) {
					c = null;
					try {
						// Passing null locks the whole surface for this frame.
						c = surfaceHolder.lockCanvas(null);
						// Holding the lock while drawing means onTouch's changes to modes,
						// dailyValues and dates land between frames, never within one.
						synchronized( surfaceHolder ) {
							doDraw(c);
						}
					} catch( Exception e ) {
						// A failure inside one frame is printed, and the loop goes on to the next
						// frame.
						e.printStackTrace();
					} finally {
						// do this in a finally so that if an exception is thrown
						// during the above, we don't leave the Surface in an
						// inconsistent state
						if( c != null )
							surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		/************************************************************************
		 ********** SET RUNNING ****************************************************
		 ************************************************************************/
		public void setRunning(boolean b) {
			// Read by run's loop condition. The field is volatile so the render thread sees the
			// false that surfaceDestroyed writes from the UI thread.
			running = b;
		}

		/************************************************************************
		 ********** SET SURFACE SIZE **********************************************
		 ************************************************************************/
		public void setSurfaceSize(int width, int height) {
			// The bounds come from the view's current size.
			surfaceRect = new Rect(0, 0, HeartRateSurfaceView.this.getWidth(), HeartRateSurfaceView.this.getHeight());
		}

		/************************************************************************
		 ********** MEASURE LABEL WIDTH *************************************
		 ************************************************************************/
		public int measureLabelWidth() {
			// Measures the text "4,444" at the small font size. The width sets the left label
			// column, so labels up to that length fit beside the bars.
			Rect bounds = new Rect();
			paint.setTextSize(mySmallFontSize);
			paint.getTextBounds("4,444", 0, 5, bounds);
			return bounds.width();
		}

		/************************************************************************
		 ********** DATE HELPERS *************************************************
		 ************************************************************************/
		// True when the day after the start date is not later than today.
		public boolean hasDayAfter(int daysToAdd) {
			// The start date's fields are copied into a fresh calendar, which keeps the current
			// time of day. One day is added, and then both that day and today are rebuilt at
			// midnight, so the comparison is by calendar date only. If startDate is yesterday the
			// result is true; if it is today the result is false.
			Calendar startCal = new GregorianCalendar();
			startCal.set(startDate.get( Calendar.YEAR), startDate.get( Calendar.MONTH), startDate.get( Calendar.DATE));

			startCal.add( Calendar.DATE, 1);
			Calendar then = new GregorianCalendar(startCal.get( Calendar.YEAR), startCal.get( Calendar.MONTH), startCal
					.get( Calendar.DATE));

			Calendar now = new GregorianCalendar();
			Calendar nowThen = new GregorianCalendar(now.get( Calendar.YEAR), now.get( Calendar.MONTH), now
					.get( Calendar.DATE));

			return ( then.getTimeInMillis() <= nowThen.getTimeInMillis());
		}

		/**
		 * Same method as hasDayAfter, but it adds daysToAdd and is true only when the result falls
		 * strictly after today. With startDate three days ago, adding 7 lands four days ahead and
		 * gives true; with startDate ten days ago it gives false.
		 */
		public boolean isBeyondToday(int daysToAdd) {
			Calendar startCal = new GregorianCalendar();
			startCal.set(startDate.get( Calendar.YEAR), startDate.get( Calendar.MONTH), startDate.get( Calendar.DATE));

			startCal.add( Calendar.DATE, daysToAdd);
			Calendar then = new GregorianCalendar(startCal.get( Calendar.YEAR), startCal.get( Calendar.MONTH), startCal
					.get( Calendar.DATE));

			Calendar now = new GregorianCalendar();
			Calendar nowThen = new GregorianCalendar(now.get( Calendar.YEAR), now.get( Calendar.MONTH), now
					.get( Calendar.DATE));

			return ( then.getTimeInMillis() > nowThen.getTimeInMillis());
		}

		/**
		 * Steps a midnight copy of startDate forward one calendar day at a time until it reaches
		 * today's midnight, counting the steps. The result is 0 when startDate is today or later.
		 * Counting calendar steps, rather than dividing milliseconds, counts a 23- or 25-hour
		 * daylight-saving day as one day.
		 */
		public int daysSinceStart() {
			int dayDiff = 0;
			Calendar currentDate = new GregorianCalendar();
			Calendar today = new GregorianCalendar(currentDate.get( Calendar.YEAR), currentDate.get( Calendar.MONTH),
					currentDate.get( Calendar.DATE));
			Calendar firstDate = new GregorianCalendar(startDate.get( Calendar.YEAR), startDate.get( Calendar.MONTH),
					startDate.get( Calendar.DATE));
			while( firstDate.getTimeInMillis() < today.getTimeInMillis() ) {
				firstDate.add( Calendar.DATE, 1);
				dayDiff++;
			}

			return dayDiff;
		}

		public int getTouchedIndex() {
			// The bars are widened by a quarter bar on each side, and that span is split into
			// slotCount equal buckets, clamped to 0 through slotCount - 1. Example: plotLeft 100,
			// plotRight 1000, 7 slots give slotWidth 90, xMin 77.5 and xMax 1022.5; touchX 550
			// gives 472.5 * 7 / 945 = 3.5, which truncates to 3.
			float xMin = plotLeft - slotWidth / 4;
			float xMax = plotRight + slotWidth / 4;
			int idx = (int)( ( touchX - xMin ) * slotCount / ( xMax - xMin ) );
			if( idx > slotCount - 1 ) {
				idx = slotCount - 1;
			}
			if( idx < 0 ) {
				idx = 0;
			}
			return idx;
		}

		public boolean isRtlLocale() {
			// Locale strings look like "ar_EG", so a prefix test matches the language code. "iw"
			// is Java's legacy code for Hebrew.
			String myLoc = Locale.getDefault().toString();
			String[] fix = new String[]		{ "ar", "fa", "iw", "ur" };
			for( int j = 0; j < fix.length; ++j ) {
				if( myLoc.startsWith(fix[j]) ) {
					return true;
				}
			}
			return false;

		}

		public void reloadData() {
			// startDate is reset first because the loaders and formatDate read it. The range then
			// ends today, so forward navigation is turned off.
			startDate = new GregorianCalendar();
			canGoForward = false;
			rtl = isRtlLocale();
			if( viewType == 0 ) {
				// Loads the current view with the current statistic, so switching to history keeps
				// the last chosen tab and statistic.
				dailyValues = loadDayData(selectedStatistic);
			} else if( viewType == 1 ) {
				dailyValues = loadRangeData(selectedStatistic, 7);
			} else if( viewType == 2 ) {
				dailyValues = loadRangeData(selectedStatistic, 30);
			}
			dateLabel = formatDate(0);
			if( viewType == 1 ) {
				// formatDate(6) and formatDate(29) give the first day of a 7-day or 30-day range
				// ending on startDate.
				rangeLabel = formatDate(6);
			} else if( viewType == 2 ) {
				rangeLabel = formatDate(29);
			}
		}

		public double[] loadDayData(int statistic) {
			// Returns 30 slots, of which doDraw uses the first 24, one per hour of startDate's
			// day. The readings come from that month's file.
			double[] returnArray = new double[30];
			int[] mathCount = new int[30];
			double[] maxMax = new double[30];
			double[] minMin = new double[30];
			Locale locale = new Locale("en", "US");
			// A fixed US pattern gives two-digit ASCII fields at known positions, both for the
			// substrings below and for the folder and file names, whatever the device locale.
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy", locale);
			String myDate = df.format(startDate.getTime());
			String myMonth = myDate.substring(3, 5);
			String myYear = myDate.substring(6);
			String myDay = myDate.substring(0, 2);
			int thisHourOfStartDay;
			double currentRawHeartVal;
			// Let's see if there is a matching directory and file in our internal storage:
			BufferedReader br = null;
			// Files live under filesDir/yyyy/MM/h_MM_yyyy.txt, one file per month. A missing
			// folder or file leaves every slot at zero, which draws as empty.
			File dirName = new File(context.getFilesDir() + File.separator + myYear + File.separator + myMonth);
			try {
				if( dirName.exists() ) {
					String myPatternString = "h_" + myMonth + "_" + myYear + ".txt";
					File file = new File(dirName, myPatternString);
					if( file.exists() ) {
						br = new BufferedReader(new FileReader(file));
						String line;

						while( ( line = br.readLine() ) != null ) {
							// Line layout: characters 0-1 hold the day, 3-4 the hour and 9-11 a
							// three-digit reading. A shorter line or a non-number throws into the
							// catch below, which stops reading this file and keeps the slots
							// filled so far.
							if( myDay.equals(line.substring(0, 2)) ) {
								// Hour h goes to slot 23 - h, so hour 23 lands in slot 0 and hour
								// 0 in slot 23. doDraw reverses this again, so the bars run from
								// hour 0 on the left. The clamp keeps any hour outside 0-23 in
								// range.
								thisHourOfStartDay = 23 - Integer.parseInt(line.substring(3, 5));
								thisHourOfStartDay = Math.max(0, Math.min(23, thisHourOfStartDay));
								currentRawHeartVal = Integer.parseInt(line.substring(9, 12));
								// Average: a slot holding 0 counts as empty. Example: readings 70
								// and then 80 store 70 with count 1, then (70 * 1 + 80) / 2 = 75
								// with count 2.
								if( statistic == 0 ) {
									if( returnArray[thisHourOfStartDay] == 0.0 ) {
										returnArray[thisHourOfStartDay] = currentRawHeartVal;
										++mathCount[thisHourOfStartDay];
									} else {
										returnArray[thisHourOfStartDay] = ( returnArray[thisHourOfStartDay]
												* mathCount[thisHourOfStartDay] + currentRawHeartVal )
												/ ( mathCount[thisHourOfStartDay]
														+ 1 );
										++mathCount[thisHourOfStartDay];
									}
								} else if( statistic == 1 ) {
									// Maximum: an empty slot holds 0, so the first positive
									// reading replaces it.
									returnArray[thisHourOfStartDay] = Math.max(currentRawHeartVal,
											returnArray[thisHourOfStartDay]);
								} else if( statistic == 2 ) {
									// Minimum: an empty slot is treated as 191 for the comparison,
									// so the first reading below 191 is stored.
									returnArray[thisHourOfStartDay] = Math.min(currentRawHeartVal,
											returnArray[thisHourOfStartDay] == 0.0 ? 191.0 : returnArray[thisHourOfStartDay]);
								} else if( statistic == 3 ) {
									// Range keeps a separate maximum and minimum per slot and
									// stores their difference, truncated to int. Readings 64 and
									// 90 give 26.
									maxMax[thisHourOfStartDay] = (int)Math.max(currentRawHeartVal, maxMax[thisHourOfStartDay]);
									minMin[thisHourOfStartDay] = (int)Math.min(currentRawHeartVal,
											minMin[thisHourOfStartDay] == 0.0 ? 191.0 : minMin[thisHourOfStartDay]);
									returnArray[thisHourOfStartDay] = Math.abs(maxMax[thisHourOfStartDay]
											- minMin[thisHourOfStartDay]);
								}
							}
						}
					}
				}
			} catch( Exception e ) {
				e.printStackTrace();
			} finally {
				// The reader is closed in the finally block even when a line fails partway through
				// the file.
				if( br != null ) {
					try {
						br.close();
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
			}
			return returnArray;
		}

		public double[] loadRangeData(int statistic, int numberOfSlots) {
			// Returns one slot per day for numberOfSlots days ending on startDate, with slot 0
			// holding the end day. The range can reach into two or three month files.
			double[] returnArray = new double[30];
			int[] mathCount = new int[30];
			double[] maxMax = new double[30];
			double[] minMin = new double[30];
			Calendar myCal2;
			int traverseMonths;
			Locale locale = new Locale("en", "US");
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy", locale);

			String myDate = df.format(startDate.getTime());
			String myMonth = myDate.substring(3, 5);
			String myYear = myDate.substring(6);
			String myDay = myDate.substring(0, 2);
			myCal2 = new GregorianCalendar();
			// myCal2 becomes the first day of the range, numberOfSlots - 1 days before the end. It
			// is kept so the second pass can ask for that month's length.
			myCal2.set(startDate.get( Calendar.YEAR), startDate.get( Calendar.MONTH), startDate.get( Calendar.DATE));
			int endCounter = numberOfSlots - 1;
			myCal2.add( Calendar.DATE, -endCounter);
			String begDate = df.format(myCal2.getTime());
			String begMonth = begDate.substring(3, 5);
			String begYear = begDate.substring(6);
			String begDay = begDate.substring(0, 2);
			// Number of month files the range spans
			if( begMonth.equals(myMonth) ) {
				traverseMonths = 1;
			} else if( myMonth.equals("03") && myDay.equals("01") && begMonth.equals("01") && begDay.equals("31") ) {
				traverseMonths = 3;
			} else {
				traverseMonths = 2;
			}

			int startDayNo = 1; // starting day
			int endDayNo = 1; // ending day
			int thisDayOfStartDay;
			double currentRawHeartVal;
			int aC = 0; // day adjustment counter
			// Pass 0 reads the end month, pass 1 the begin month (or month 02), and pass 2 day 31
			// of month 01. Each pass sets the day window and the offset aC, so that slot = aC -
			// (day - startDayNo).
			for( int pc = 0; pc < traverseMonths; pc++ ) {
				// Pass 0 reads from the begin day (one-file case) or from day 1, up to the end
				// day. aC = endDayNo - startDayNo maps the end day to slot 0. Example: a week
				// ending on day 15 reads days 9 to 15 with aC 6, so day 15 goes to slot 0 and day
				// 9 to slot 6.
				if( pc == 0 ) { // first time through
					if( traverseMonths > 1 ) {
						startDayNo = 1;
					} else {
						startDayNo = Integer.parseInt(begDay);
					}
					endDayNo = Integer.parseInt(myDay);
					aC = endDayNo - startDayNo;
				} else if( pc == 1 ) { // 2nd pass through
					// With two files, pass 1 reads the begin month from the begin day to its last
					// day, with aC = numberOfSlots - 1. Example: a week ending on day 3 of month
					// 03 in a 28-day-February year begins on day 25 of month 02. Pass 0 puts days
					// 3, 2 and 1 in slots 0, 1 and 2, and pass 1 puts days 25 to 28 in slots 6
					// down to 3.
					if( traverseMonths == 2 ) {
						if( traverseMonths > 2 ) {
							startDayNo = 1;
						} else {
							startDayNo = Integer.parseInt(begDay);
						}
						endDayNo = myCal2.getActualMaximum(Calendar.DAY_OF_MONTH);
						// Taking the begin month's year as well lets a range cross into a new
						// year.
						myYear = begYear;
						myMonth = begMonth;
						aC = endCounter;
					} else {
						// Three files: month 02 of the same year, days 1 to 28 with aC 28, puts
						// day 1 in slot 28 and day 28 in slot 1. Day 01 of month 03 already took
						// slot 0 in pass 0.
						startDayNo = 1;
						endDayNo = 28;
						myMonth = "02";
						aC = ( numberOfSlots - 2 );
					}
				} else if( pc == 2 ) { // 3rd pass through
					// Pass 2 reads only day 31 of month 01, with aC 29, so it fills slot 29.
					myMonth = "01";
					startDayNo = 31;
					endDayNo = 31;
					aC = endCounter;
				}
				BufferedReader br = null;
				File dirName = new File(context.getFilesDir() + File.separator + myYear + File.separator + myMonth);
				try {
					if( dirName.exists() ) {
						String myPatternString = "h_" + myMonth + "_" + myYear + ".txt";
						File file = new File(dirName, myPatternString);
						if( file.exists() ) {
							br = new BufferedReader(new FileReader(file));
							String line;
							while( ( line = br.readLine() ) != null ) {
								int alrmDval = Integer.parseInt(line.substring(0, 2));
								if( ( alrmDval >= startDayNo ) && ( alrmDval <= endDayNo ) ) {
									thisDayOfStartDay = aC - ( alrmDval - startDayNo );
									// The clamp keeps the index within the numberOfSlots slots.
									thisDayOfStartDay = Math.max(0, Math.min(endCounter, thisDayOfStartDay));
									currentRawHeartVal = Integer.parseInt(line.substring(9, 12));
									// Each reading is merged into its day slot with the same
									// average, maximum, minimum and range rules as loadDayData.
									if( statistic == 0 ) {
										if( returnArray[thisDayOfStartDay] == 0.0 ) {
											returnArray[thisDayOfStartDay] = currentRawHeartVal;
											++mathCount[thisDayOfStartDay];
										} else {
											returnArray[thisDayOfStartDay] = ( returnArray[thisDayOfStartDay]
													* mathCount[thisDayOfStartDay] + currentRawHeartVal )
													/ ( mathCount[thisDayOfStartDay]
															+ 1 );
											++mathCount[thisDayOfStartDay];
										}
									} else if( statistic == 1 ) {
										returnArray[thisDayOfStartDay] = Math.max(currentRawHeartVal,
												returnArray[thisDayOfStartDay]);
									} else if( statistic == 2 ) {
										returnArray[thisDayOfStartDay] = Math.min(currentRawHeartVal,
												returnArray[thisDayOfStartDay] == 0.0 ? 191.0 : returnArray[thisDayOfStartDay]);
									} else if( statistic == 3 ) {
										maxMax[thisDayOfStartDay] = (int)Math.max(currentRawHeartVal, maxMax[thisDayOfStartDay]);
										minMin[thisDayOfStartDay] = (int)Math.min(currentRawHeartVal,
												minMin[thisDayOfStartDay] == 0.0 ? 191.0 : minMin[thisDayOfStartDay]);
										returnArray[thisDayOfStartDay] = Math.abs(maxMax[thisDayOfStartDay]
												- minMin[thisDayOfStartDay]);
									}
								}
							}
						}
					}
				} catch( Exception e ) {
					e.printStackTrace();
				} finally {
					if( br != null ) {
						try {
							br.close();
						} catch( Exception e ) {
							e.printStackTrace();
						}
					}
				}
			}

			return returnArray;
		}

		public String formatHourRange(int hour) {
			// Builds today's time at hour:00 with AM set. A lenient calendar turns hour 13 into 1
			// PM, so the values 0-23 from hitLocation all work.
			Calendar currentCal = new GregorianCalendar();
			currentCal.set(Calendar.AM_PM, Calendar.AM);
			currentCal.set(Calendar.HOUR, hour);
			currentCal.set(Calendar.MINUTE, 0);
			Date startHour = currentCal.getTime();
			Date endHour;

			String myLoc = Locale.getDefault().toString();
			String[] myFixLocs = new String[]{"az", "bn", "bs", "gl", "gu", "hy", "is", "ka", "kk", "km", "kn", "lo", "mk", "mr", "my", "no", "pa", "sq", "te", "uz" };
			String[] theFixLocs = new String[]{"eu", "mn", "si", "ta"};
			String[] yearFirstLocs = new String[]{"ky", "ml", "ne", "tl", "ur" };
			// The three locale lists all use a 24-hour en-US "HH:mm" pattern, so hour 14 gives
			// "14:00 - 15:00". Other locales get their own short time style.
			for( int j = 0; j < myFixLocs.length; ++j ) {
				if( myLoc.startsWith(myFixLocs[j]) ) {
					Locale locale = new Locale("en", "US");
					DateFormat ft = new SimpleDateFormat("HH:mm", locale);
					// The end time is one hour later, so hour 23 gives "23:00 - 00:00".
					currentCal.add( Calendar.HOUR, 1);
					endHour = currentCal.getTime();
					return ft.format(startHour) + " - " + ft.format(endHour);
				}
			}
			for( int j = 0; j < theFixLocs.length; ++j ) {
				if( myLoc.startsWith(theFixLocs[j]) ) {
					Locale locale = new Locale("en", "US");
					DateFormat ft = new SimpleDateFormat("HH:mm", locale);
					currentCal.add( Calendar.HOUR, 1);
					endHour = currentCal.getTime();
					return ft.format(startHour) + " - " + ft.format(endHour);
				}
			}
			for( int j = 0; j < yearFirstLocs.length; ++j ) {
				if( myLoc.startsWith(yearFirstLocs[j]) ) {
					Locale locale = new Locale("en", "US");
					DateFormat ft = new SimpleDateFormat("HH:mm", locale);
					currentCal.add( Calendar.HOUR, 1);
					endHour = currentCal.getTime();
					return ft.format(startHour) + " - " + ft.format(endHour);
				}
			}

			currentCal.add( Calendar.HOUR, 1);
			endHour = currentCal.getTime();
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(startHour) + " - "
					+ DateFormat.getTimeInstance(DateFormat.SHORT).format(endHour);
		}

		public String formatDate(int daysBack) {
			// startDate is shifted back, read, and then shifted forward again, so it ends
			// unchanged. With startDate on day 15, daysBack 6 gives day 9.
			startDate.add( Calendar.DATE, -daysBack);
			Date convertedDate = startDate.getTime();
			if( daysBack != 0 ) {
				startDate.add( Calendar.DATE, daysBack);
			}

			String myLoc = Locale.getDefault().toString();
			String[] myFixLocs = new String[]{"az", "bn", "bs", "gl", "gu", "hy", "is", "ka", "kk", "km", "kn", "lo", "mk", "mr", "my", "no", "pa", "sq", "te", "uz" };
			String[] theFixLocs = new String[]{"eu", "mn", "si", "ta"};
			String[] yearFirstLocs = new String[]{"ky", "ml", "ne", "tl", "ur" };
			// Locales in the first list get day/month/year, the second year/month/day and the
			// third month/day/year, all with en-US digits. Any other locale gets its own medium
			// date style.
			for( int j = 0; j < myFixLocs.length; ++j ) {
				if( myLoc.startsWith(myFixLocs[j]) ) {
					Locale locale = new Locale("en", "US");
					DateFormat df = new SimpleDateFormat("dd/MM/yyyy", locale);
					return df.format(convertedDate);
				}
			}
			for( int j = 0; j < theFixLocs.length; ++j ) {
				if( myLoc.startsWith(theFixLocs[j]) ) {
					Locale locale = new Locale("en", "US");
					DateFormat df = new SimpleDateFormat("yyyy/MM/dd", locale);
					return df.format(convertedDate);
				}
			}
			for( int j = 0; j < yearFirstLocs.length; ++j ) {
				if( myLoc.startsWith(yearFirstLocs[j]) ) {
					Locale locale = new Locale("en", "US");
					DateFormat df = new SimpleDateFormat("MM/dd/yyyy", locale);
					return df.format(convertedDate);
				}
			}
			DateFormat dfNow = DateFormat.getDateInstance(DateFormat.MEDIUM);
			return dfNow.format(convertedDate);
		}

		// Returns { minimum, maximum, maximum - minimum }
		public double[] computeRange(double[] theData) {
			// A single pass in which the first element seeds both the minimum and the maximum.
			// {70, 62, 88} gives {62, 88, 26}. An empty array throws.
			double re = theData[0];
			double r = theData[0];
			int theArrayLength = theData.length;
			for( int co = 1; co < theArrayLength; ++co ) {
				if( theData[co] < re ) {
					re = theData[co];
				} else if( theData[co] > r ) {
					r = theData[co];
				}
			}
			double[] returnVal = new double[]				{ re, r, r - re };
			return returnVal;
		}

		/************************************************************************
		 ********** DO DRAW *******************************************************
		 ************************************************************************/
		private void doDraw(Canvas canvas) {
			// Body background:
			paint.setColor(Color.rgb(250, 250, 250));
			// Body background from the bottom of the header band down to bottomMargin. The header
			// is painted next, on top of it.
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			canvas.drawRect(0, sectionHeight, width, bottomMargin, paint);

			/**************************************** HEADER layer 1 *******************************************************/

			paint.setColor(Color.rgb(120, 235, 235));
			// The header is split into three equal thirds. The active page's third is the darker
			// cyan and the others the lighter one. When no mode is set, which happens after the
			// record-list button, all three are light.
			if( modeDay ) {
				canvas.drawRect(0, 0, width / 3, sectionHeight, paint);

				paint.setColor(Color.rgb(170, 255, 255));
				canvas.drawRect( width / 3, 0, width, sectionHeight, paint);
			} else if( modeWeek ) {
				canvas.drawRect( width / 3, 0, 2 * width / 3, sectionHeight, paint);

				paint.setColor(Color.rgb(170, 255, 255));
				canvas.drawRect(0, 0, width / 3, sectionHeight, paint);
				canvas.drawRect( 2 * width / 3, 0, width, sectionHeight, paint);

			} else if( modeMonth ) {
				canvas.drawRect( 2 * width / 3, 0, width, sectionHeight, paint);

				paint.setColor(Color.rgb(170, 255, 255));
				canvas.drawRect(0, 0, 2 * width / 3, sectionHeight, paint);
			} else {
				paint.setColor(Color.rgb(170, 255, 255));
				canvas.drawRect(0, 0, width, sectionHeight, paint);
			}
			// A dark line along the bottom of the header band.
			paint.setColor(Color.rgb(50, 165, 165));
			canvas.drawLine(0, sectionHeight, width, sectionHeight, paint);

			/**************************************** HEADER layer 2 --- right circle and 6 small circles ****************/
			int lensCircleRad = (int)Math.round( myFontSize * 0.875 / 2 );
			int lensCircleX = (int)Math.round( ( width * 5 ) / 6.0 );
			int lensCircleY = (int)Math.round( headerHeight / 2.0 );
			int lensSmallRad = (int)Math.round( 0.42350000000000004 * lensCircleRad );
			double lensStroke = lensCircleRad * 1.1;
			double lensOrbit = lensSmallRad + lensStroke;

			int lensRightX = (int)Math.round( lensStroke ) + lensCircleX + lensSmallRad;
			int lensLeftX = lensCircleX - (int)Math.round( lensStroke ) - lensSmallRad;
			int lensBottomRightX = (int)Math.round( lensOrbit * 0.5 ) + lensCircleX;
			int lensBottomRightY = (int)Math.round( lensOrbit * 0.8660254 ) + lensCircleY;
			int lensBottomLeftX = lensCircleX - (int)Math.round( lensOrbit * 0.5 );
			int lensBottomLeftY = (int)Math.round( lensOrbit * 0.8660254 ) + lensCircleY;
			int lensTopLeftX = lensCircleX - (int)Math.round( lensOrbit * 0.5 );
			int lensTopLeftY = lensCircleY - (int)Math.round( lensOrbit * 0.8660254 );
			int lensTopRightX = (int)Math.round( lensOrbit * 0.5 ) + lensCircleX;
			int lensTopRightY = lensCircleY - (int)Math.round( lensOrbit * 0.8660254 );

			// right circle.
			paint.setColor(Color.rgb(0, 155, 248));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth( (int)Math.round( lensStroke ) );
			canvas.drawCircle( lensCircleX, lensCircleY, lensCircleRad, paint);

			// small circles
			if( modeMonth ) {
				paint.setColor(Color.rgb(120, 235, 235));
			} else {
				paint.setColor(Color.rgb(170, 255, 255));
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			canvas.drawCircle(lensRightX, lensCircleY, lensSmallRad, paint);
			canvas.drawCircle(lensLeftX, lensCircleY, lensSmallRad, paint);
			canvas.drawCircle(lensBottomRightX, lensBottomRightY, lensSmallRad, paint);
			canvas.drawCircle(lensBottomLeftX, lensBottomLeftY, lensSmallRad, paint);
			canvas.drawCircle(lensTopLeftX, lensTopLeftY, lensSmallRad, paint);
			canvas.drawCircle(lensTopRightX, lensTopRightY, lensSmallRad, paint);

			/**************************************** HEADER layer 3 --- graphic icon ****************/
			paint.setColor(Color.rgb(244, 161, 66));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(myMaxStroke * 2);
			int topMarkX = myMaxStroke;
			int axisTopSep = myFontSize / 4;
			int axisX = (int)Math.round( width / 2.0 - topMarkX * 9 / 2.0 );
			int axisY = (int)Math.round( headerHeight / 2.0 ) + myFontSize / 2;
			int litBarTop1X = axisX + topMarkX;
			int litBarTop1Y = axisY - axisTopSep * 2;
			int barGap = topMarkX * 3;
			int litBarTop2X = litBarTop1X + barGap;
			int litBarTop2Right = litBarTop2X + topMarkX;
			int litBarTop2Y = litBarTop1Y - axisTopSep;
			int litBarTop3X = barGap + litBarTop2Right;

			canvas.drawRect(litBarTop2X, axisY, litBarTop2Right, litBarTop2Y, paint);

			paint.setColor(Color.rgb(31, 186, 62));
			canvas.drawRect(axisX, axisY, litBarTop1X, litBarTop1Y, paint);

			paint.setColor(Color.rgb(242, 84, 104));
			canvas.drawRect(
					litBarTop3X,
					axisY,
					topMarkX + litBarTop3X,
					litBarTop2Y - axisTopSep,
					paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			/**************************************** HEADER layer 4 --- tabs ********************************************/
			int tabCircleRad = (int)Math.round( myFontSize * 0.875 / 2 );

			int tabLeftCircX = (int)Math.round( ( width / 6.0 ) - ( 0.8 * tabCircleRad ) );
			int tabRightCircX = (int)Math.round( ( width / 6.0 ) + ( 0.8 * tabCircleRad ) );
			int tabCircY = (int)Math.round( headerHeight / 2.0 - tabCircleRad / 2.0 );
			int tabTriRX = tabLeftCircX - tabCircleRad + (int)Math.round( yDpi * 1.1 / 160 );
			int tabTriLX = tabRightCircX + tabCircleRad - (int)Math.round( yDpi * 1.1 / 160 );
			int tabTriX = (int)Math.round( width / 6.0 );
			int tabTriTopY = headerHeight / 2;
			int tabTriBotY = headerHeight / 2 + ( myFontSize * 3 / 4 );

			// draw circles:
			canvas.drawCircle(tabLeftCircX, tabCircY, tabCircleRad, paint);
			canvas.drawCircle(tabRightCircX, tabCircY, tabCircleRad, paint);

			// draw triangle:
			Path trianglePath = new Path();
			trianglePath.moveTo(tabTriRX, tabTriTopY);
			trianglePath.lineTo(tabTriLX, tabTriTopY);
			trianglePath.lineTo(tabTriX, tabTriBotY);
			trianglePath.close();
			canvas.drawPath(trianglePath, paint);

			/**************************************** HEADER layer 5 --- words ********************************************/
			String myHRString = getContext().getString(R.string.heart_rate);
			String myHistString = getContext().getString(R.string.History);
			String mySettString = getContext().getString(R.string.Settings);
			int myTextSize = (int)Math.round( myFontSize * 0.75 );
			TextPaint textPaint = new TextPaint();
			textPaint.setColor(Color.rgb(51, 51, 51));
			textPaint.setTextSize(myTextSize);
			textPaint.setAntiAlias(true);
			Rect myBounds = new Rect();
			/**************************************** HEART RATE WORD ********************************************************/
			canvas.save();
			// Each header word goes in a StaticLayout one third wide minus one text size, centred.
			// Moving it right by half a text size centres the layout in its third, and a long word
			// wraps onto more lines.
			StaticLayout mySL = new StaticLayout(myHRString, textPaint, width / 3 - myTextSize,
					Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			textPaint.getTextBounds(myHRString, 0, myHRString.length(), myBounds);
			int myTextMargin = myTextSize / 2;
			float translateX = myTextMargin;
			// Vertical placement starts from the header height minus half the measured height of
			// the text block. It then subtracts a fixed fraction of the glyph height plus the gap
			// between text size and glyph height. Multi-line text uses a larger fraction and
			// scales the gap by the line count. The same recipe recurs for the labels below.
			int translateY = headerHeight - mySL.getLineCount() * myBounds.height() / 2;
			if( mySL.getLineCount() == 1 ) {
				translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( myTextSize - myBounds.height() ) / 2;
			} else {
				translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
						+ mySL.getLineCount() * ( myTextSize - myBounds.height() ) / 2;
			}
			canvas.translate(translateX, translateY);
			mySL.draw(canvas);
			canvas.restore();
			/**************************************** HISTORY WORD ********************************************************/
			canvas.save();
			mySL = new StaticLayout(myHistString, textPaint, width / 3 - myTextSize, Layout.Alignment.ALIGN_CENTER, 1.0f,
					0.0f, false);
			textPaint.getTextBounds(myHistString, 0, myHistString.length(), myBounds);
			translateX = width / 3 + myTextMargin;
			translateY = headerHeight - mySL.getLineCount() * myBounds.height() / 2;
			if( mySL.getLineCount() == 1 ) {
				translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( myTextSize - myBounds.height() ) / 2;
			} else {
				translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
						+ mySL.getLineCount() * ( myTextSize - myBounds.height() ) / 2;
			}
			canvas.translate(translateX, translateY);
			mySL.draw(canvas);
			canvas.restore();
			/**************************************** SETTINGS WORD ********************************************************/
			canvas.save();
			mySL = new StaticLayout(mySettString, textPaint, width / 3 - myTextSize, Layout.Alignment.ALIGN_CENTER, 1.0f,
					0.0f, false);
			textPaint.getTextBounds(mySettString, 0, mySettString.length(), myBounds);
			translateX = 2 * width / 3 + myTextMargin;
			translateY = headerHeight - mySL.getLineCount() * myBounds.height() / 2;
			if( mySL.getLineCount() == 1 ) {
				translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( myTextSize - myBounds.height() ) / 2;
			} else {
				translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
						+ mySL.getLineCount() * ( myTextSize - myBounds.height() ) / 2;
			}
			canvas.translate(translateX, translateY);
			mySL.draw(canvas);
			canvas.restore();

			if( modeDay ) {

				// ********************************** ROUND PLOT
				// ********************************************************
				double[] rangeVals = computeRange(samples);

				double plotRange = rangeVals[2];
				double plotCount = rangeVals[0];
				double myF = halfDiameter;
				// A span under minRange is raised to it, which keeps k finite for a flat signal.
				plotRange = Math.max(minRange, plotRange);

				double k = myF / plotRange;

				// The waveform is skipped when 5 px or less is left below the ring.
				if( halfdiaHalfMargin > 5 ) {

					int p;

					path1 = new Path();
					path2 = new Path();

					// path1 starts at gradEnd on the left, follows the points, drops to gradEnd on
					// the right and closes, forming the filled area under the curve. path2 follows
					// the points only and is used for the outline.
					path1.moveTo(originX, gradEnd);
					for( p = 0; p < pointCount; p++ ) {
						y[p] = graphBase - (float)( k * ( samples[p] - plotCount ) );

						path1.lineTo(x[p], y[p]);
						if( p == 0 ) {
							path2.moveTo(x[0], y[0]);
						} else {
							path2.lineTo(x[p], y[p]);
						}
					}
					path1.lineTo(x[pointCount - 1], gradEnd);

					path1.lineTo(originX, gradEnd);
					path1.close();

					// Select color for graph here:
					if( HeartRateActivity.colorScheme == 0 ) {
						paint.setShader(
								new LinearGradient(
										originX,
										gradStart,
										originX,
										graphBase,
										Color.rgb(0, 0, 235),
										Color.rgb(0, 160, 255),
										Shader.TileMode.CLAMP )
								);
					} else if( HeartRateActivity.colorScheme == 1 ) {
						paint.setShader(
								new LinearGradient(
										originX,
										gradStart,
										originX,
										graphBase,
										Color.rgb(0, 235, 235),
										Color.rgb(160, 255, 255),
										Shader.TileMode.CLAMP )
								);
					} else if( HeartRateActivity.colorScheme == 2 ) {
						paint.setShader(
								new LinearGradient(
										originX,
										gradStart,
										originX,
										graphBase,
										Color.rgb(0, 235, 0),
										Color.rgb(0, 255, 160),
										Shader.TileMode.CLAMP )
								);
					} else if( HeartRateActivity.colorScheme == 3 ) {
						paint.setShader(
								new LinearGradient(
										originX,
										gradStart,
										originX,
										graphBase,
										Color.rgb(255, 140, 0),
										Color.rgb(255, 180, 70),
										Shader.TileMode.CLAMP )
								);
					} else if( HeartRateActivity.colorScheme == 4 ) {
						paint.setShader(
								new LinearGradient(
										originX,
										gradStart,
										originX,
										graphBase,
										Color.rgb(255, 162, 173),
										Color.rgb(255, 192, 203),
										Shader.TileMode.CLAMP )
								);
					} else if( HeartRateActivity.colorScheme == 5 ) {
						paint.setShader(
								new LinearGradient(
										originX,
										gradStart,
										originX,
										graphBase,
										Color.rgb(235, 45, 45),
										Color.rgb(255, 60, 0),
										Shader.TileMode.CLAMP )
								);
					}

					canvas.drawPath(path1, paint);
					// reset shader:
					paint.setShader(null);

					// The outline is stroked over the fill in a darker shade of the same color
					// scheme.
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(myMaxStroke);

					if( HeartRateActivity.colorScheme == 0 ) {
						paint.setColor(Color.rgb(0, 0, 155));
					} else if( HeartRateActivity.colorScheme == 1 ) {
						paint.setColor(Color.rgb(0, 155, 155));
					} else if( HeartRateActivity.colorScheme == 2 ) {
						paint.setColor(Color.rgb(0, 155, 0));
					} else if( HeartRateActivity.colorScheme == 3 ) {
						paint.setColor(Color.rgb(155, 65, 0));
					} else if( HeartRateActivity.colorScheme == 4 ) {
						paint.setColor(Color.rgb(255, 0, 128));
					} else if( HeartRateActivity.colorScheme == 5 ) {
						paint.setColor(Color.rgb(155, 0, 0));
					}
					canvas.drawPath(path2, paint);
				}
				/****************************** CIRCULAR PROGRESS BAR *************************************************/

				paint.setStyle(Paint.Style.STROKE);
				// The progress ring is centred at backRad + 1.5 section heights. It has a thin
				// gray outer circle, a gradient ring 12 dp inside it with a 16 dp stroke, and a
				// darker inner ring with a 26 dp stroke. The progress arc is drawn over the inner
				// ring.
				paint.setStrokeWidth((int)Math.round( xDpi * 1.0 / 160 ));
				int backRad = (int)Math.round( xDpi * 130 / 160 );
				int cirX = (int)Math.round( width / 2.0 );
				int cirY = (int)Math.round( backRad + sectionHeight * 1.5 );
				paint.setColor(Color.rgb(170, 170, 170));
				canvas.drawCircle(cirX, cirY, backRad, paint);
				int currentRad = backRad - (int)Math.round( xDpi * 12 / 160 );
				int currentStroke = (int)Math.round( xDpi * 16 / 160 );
				paint.setStrokeWidth(currentStroke);
				paint.setShader(
						new LinearGradient(
								0,
								cirY - backRad,
								0,
								backRad + cirY,
								Color.rgb(202, 202, 202),
								Color.rgb(235, 235, 235),
								Shader.TileMode.CLAMP )
						);
				canvas.drawCircle(cirX, cirY, currentRad, paint);
				// fillRad is the inner edge of the gradient ring. innerPadding, 12 dp inside that,
				// is the radius of both the inner ring and the arc.
				int fillRad = currentRad - currentStroke / 2;
				int innerPadding = fillRad - (int)Math.round( xDpi * 12 / 160 );
				int innerStroke = (int)Math.round( xDpi * 26 / 160 );

				paint.setStrokeWidth(innerStroke);
				paint.setShader(
						new LinearGradient(
								0,
								cirY - backRad,
								0,
								backRad + cirY,
								Color.rgb(190, 190, 190),
								Color.rgb(160, 160, 160),
								Shader.TileMode.CLAMP )
						);
				canvas.drawCircle( cirX, cirY, innerPadding, paint);
				paint.setShader(null);

				// adjust arc color here:
				if( HeartRateActivity.colorScheme == 0 ) {
					paint.setColor(Color.rgb(0, 0, 255));
				} else if( HeartRateActivity.colorScheme == 1 ) {
					paint.setColor(Color.rgb(0, 255, 255));
				} else if( HeartRateActivity.colorScheme == 2 ) {
					paint.setColor(Color.rgb(0, 255, 0));
				} else if( HeartRateActivity.colorScheme == 3 ) {
					paint.setColor(Color.rgb(255, 165, 0));
				} else if( HeartRateActivity.colorScheme == 4 ) {
					paint.setColor(Color.rgb(255, 182, 193));
				} else if( HeartRateActivity.colorScheme == 5 ) {
					paint.setColor(Color.rgb(255, 0, 0));
				}

				RectF oval = new RectF( cirX - innerPadding, cirY - innerPadding, cirX
						+ innerPadding, cirY + innerPadding);

				// Progress of the current session mapped to 0..360 degrees
				int thisExtent = Math.round( ( HeartRateActivity.nowMs - HeartRateActivity.measureStartMs ) * 360L
						/ HeartRateActivity.measureDurationMs );
				thisExtent = ( thisExtent <= 360 ? thisExtent : 360 );
				thisExtent = ( thisExtent < 0 ? 0 : thisExtent );
				canvas.save();
				// Rotating by -90 degrees moves the arc's start from three o'clock to twelve
				// o'clock. A positive sweep then runs clockwise.
				canvas.rotate(-90, cirX, cirY);
				canvas.drawArc(oval, 0, thisExtent, false, paint);
				canvas.restore();

				canvas.save();

				// Now, print our HR in the center:
				int pW = 54;
				textPaint.setTextSize( density * pW );
				String plotHR = Integer.toString( HeartRateActivity.resultState );
				StaticLayout plotAverage = new StaticLayout(
						plotHR,
						textPaint,
						(int)( innerPadding * 2 - density * pW ),
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds( plotHR, 0, plotHR.length(), myBounds);

				float plotX = width / 2 - innerPadding + density * pW / 2;
				float dynamicY = cirY - plotAverage.getLineCount() * myBounds.height() / 2;
				float nudge;
				if( plotAverage.getLineCount() == 1 ) {
					nudge = (int)Math.round( myBounds.height() * 0.165 ) + ( density * pW - myBounds.height() ) / 2;
				} else {
					nudge = (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ plotAverage.getLineCount() * ( density * pW - myBounds.height() ) / 2;
				}

				canvas.translate(plotX, dynamicY - nudge);
				plotAverage.draw(canvas);
				canvas.restore();

			} else if( modeWeek ) {

				// ********************************** HISTORY PAGE
				// ********************************************************
				textPaint.setTextSize( myTextSize);

				// Tab row:
				paint.setColor(Color.rgb(235, 235, 235));
				// Tab row: the whole band is light gray, the third for viewType is darker, and a
				// blue bar a quarter of a small font thick runs along its bottom.
				canvas.drawRect(0, sectionHeight, width, myGraphRowHeight + sectionHeight, paint);

				// Darken selected tab.
				paint.setColor(Color.rgb(215, 215, 215));
				canvas.drawRect( viewType * width / 3, sectionHeight, ( viewType + 1 ) * width / 3,
						myGraphRowHeight + sectionHeight, paint);
				// Selected tab bar.
				paint.setColor(Color.rgb(0, 155, 248));
				canvas.drawRect( viewType * width / 3, myGraphRowHeight + sectionHeight
						- mySmallFontSize / 4, ( viewType + 1 ) * width / 3, myGraphRowHeight + sectionHeight, paint);

				// Footer section
				paint.setColor(Color.rgb(235, 235, 235));
				// The footer band starts half a font below myChartTop.
				canvas.drawRect(0, myChartTop + (int)Math.round( myFontSize / 2.0), width, bottomMargin, paint);
				paint.setColor(Color.rgb(215, 215, 215));
				// The footer quarter at selectedStatistic is highlighted, in the same order as the four
				// icons and words below.
				canvas.drawRect( selectedStatistic * width / 4, myChartTop
						+ (int)Math.round( myFontSize / 2.0 ), ( selectedStatistic + 1 )
						* width / 4, bottomMargin, paint);
				// average icon.
				int centLtri = (int)Math.round( width / 8.0 );
				int displaceTri = (int)Math.round( yDpi * 3 / 160 );
				int baseTri = bottomMargin - displaceTri * 2;
				int verticTri = baseTri - (int)Math.round( myFontSize * 1.25 );
				int centerTri = (int)Math.round( ( baseTri + verticTri ) / 2.0 );

				paint.setStrokeWidth(displaceTri);
				paint.setColor(Color.rgb(0, 175, 0));
				canvas.drawLine( centLtri - myFontSize / 2, verticTri, myFontSize / 2 + centLtri, verticTri, paint);
				canvas.drawLine( centLtri - myFontSize / 2, baseTri, myFontSize / 2 + centLtri, baseTri, paint);
				canvas.drawLine(centLtri, verticTri, centLtri, baseTri, paint);

				// thicker middle line
				paint.setStrokeWidth(displaceTri * 2);
				canvas.drawLine( centLtri - ( myFontSize * 3 / 4 ), centerTri, centLtri
						+ ( myFontSize * 3 / 4 ), centerTri, paint);

				// maximum icon.
				int centRtri = (int)Math.round( width * 3 / 8.0 );
				paint.setColor(Color.rgb(0, 200, 200));
				canvas.drawLine( centRtri - ( myFontSize * 3 / 4 ), centerTri, centRtri, verticTri, paint);
				canvas.drawLine( centRtri + ( myFontSize * 3 / 4 ), centerTri, centRtri, verticTri, paint);
				paint.setStrokeWidth(displaceTri);
				canvas.drawLine(centRtri, verticTri - displaceTri, centRtri, baseTri, paint);

				// minimum icon.
				int centUDtri = (int)Math.round( width * 5 / 8.0 );
				paint.setColor(Color.rgb(242, 84, 104));
				canvas.drawLine(centUDtri, verticTri, centUDtri, baseTri + displaceTri, paint);
				paint.setStrokeWidth(displaceTri * 2);
				canvas.drawLine( centUDtri - ( myFontSize * 3 / 4 ), centerTri, centUDtri, baseTri, paint);
				canvas.drawLine( centUDtri + ( myFontSize * 3 / 4 ), centerTri, centUDtri, baseTri, paint);

				// range icon.
				int centDUDtri = (int)Math.round( width * 7 / 8.0 );
				paint.setColor(Color.rgb(244, 161, 66));
				canvas.drawLine( centDUDtri - ( myFontSize * 3 / 4 ), centerTri + displaceTri * 1.5f, centDUDtri, baseTri,
						paint);
				canvas.drawLine( myFontSize * 3 / 4 + centDUDtri, centerTri + displaceTri * 1.5f, centDUDtri, baseTri,
						paint);
				canvas.drawLine( centDUDtri - ( myFontSize * 3 / 4 ), centerTri - displaceTri * 1.5f, centDUDtri, verticTri,
						paint);
				canvas.drawLine( centDUDtri + ( myFontSize * 3 / 4 ), centerTri - displaceTri * 1.5f, centDUDtri, verticTri,
						paint);
				paint.setStrokeWidth(displaceTri);
				canvas.drawLine( centDUDtri, verticTri - displaceTri, centDUDtri, baseTri + displaceTri, paint);

				// Footer words
				int myFooterTextVertOffset = ( bottomMargin - myFontSize / 2 * 2 + myFontSize / 4
						- (int)Math.round( mySmallFontSize * 1.25 ) ) * 2;
				int myFooterTextVert = (int)Math.round( ( myFooterTextVertOffset
						- (int)Math.round( mySmallFontSize * 1.25 ) ) / 2.0 );

				String myAvgString = getContext().getString(R.string.Average);
				String myMaxString = getContext().getString(R.string.Maximum);
				String myMinString = getContext().getString(R.string.Minimum);
				String myRangeString = getContext().getString(R.string.Range);

				/**************************************** AVERAGE WORD ********************************************************/
				canvas.save();
				// Each footer word's layout is a quarter wide minus an eighth of a font and starts
				// a sixteenth of a font into its quarter, which centres it there.
				mySL = new StaticLayout(
						myAvgString,
						textPaint,
						layoutWidth / 4 - myFontSize / 8,
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds(myAvgString, 0, myAvgString.length(), myBounds);

				translateX = myFontSize / 16;
				translateY = myFooterTextVert - mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( myTextSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( myTextSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				/**************************************** MAXIMUM WORD ********************************************************/
				canvas.save();
				mySL = new StaticLayout(
						myMaxString,
						textPaint,
						layoutWidth / 4 - myFontSize / 8,
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds(myMaxString, 0, myMaxString.length(), myBounds);

				translateX = layoutWidth / 4 + myFontSize / 16;
				translateY = myFooterTextVert - mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( myTextSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( myTextSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				/**************************************** MINIMUM WORD ********************************************************/
				canvas.save();
				mySL = new StaticLayout(
						myMinString,
						textPaint,
						layoutWidth / 4 - myFontSize / 8,
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds(myMinString, 0, myMinString.length(), myBounds);

				translateX = layoutWidth / 2 + myFontSize / 16;
				translateY = myFooterTextVert - mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( myTextSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( myTextSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				/**************************************** RANGE WORD ********************************************************/
				canvas.save();
				mySL = new StaticLayout(
						myRangeString,
						textPaint,
						layoutWidth / 4 - myFontSize / 8,
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds(myRangeString, 0, myRangeString.length(), myBounds);

				translateX = layoutWidth * 3 / 4 + myFontSize / 16;
				translateY = myFooterTextVert - mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( myTextSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( myTextSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				/**************************************** DAY-WEEK-MONTH WORDS **************************************/
				textPaint.setTextSize(mySmallFontSize);
				String myFourString = getContext().getString(R.string.Day);
				String myWeekString = getContext().getString(R.string.a1week);
				String myMonthString = getContext().getString(R.string.a1month);

				canvas.save();
				mySL = new StaticLayout(
						myFourString,
						textPaint,
						layoutWidth / 3 - mySmallFontSize / 4,
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds(myFourString, 0, myFourString.length(), myBounds);

				translateX = mySmallFontSize / 8;
				translateY = myGraphTextUp - (int)Math.round( mySmallFontSize * 0.375 ) + sectionHeight
						- mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				canvas.save();
				mySL = new StaticLayout(
						myWeekString,
						textPaint,
						layoutWidth / 3 - mySmallFontSize / 4,
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds(myWeekString, 0, myWeekString.length(), myBounds);

				translateX = layoutWidth / 3 + mySmallFontSize / 8;
				translateY = myGraphTextUp - (int)Math.round( mySmallFontSize * 0.375 ) + sectionHeight
						- mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				canvas.save();
				mySL = new StaticLayout(
						myMonthString,
						textPaint,
						layoutWidth / 3 - mySmallFontSize / 4,
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds(myMonthString, 0, myMonthString.length(), myBounds);

				translateX = layoutWidth * 2 / 3 + mySmallFontSize / 8;
				translateY = myGraphTextUp - (int)Math.round( mySmallFontSize * 0.375 ) + sectionHeight
						- mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				// Average of the non-empty values:
				int dependentLoop = 24;
				if( viewType == 1 ) {
					dependentLoop = 7;
				} else if( viewType == 2 ) {
					dependentLoop = 30;
				}

				int rangeValuesI = 0;
				double rangeValue = 0;

				for( int co = 0; co < dependentLoop; ++co ) {
					if( dailyValues[co] != 0 ) {
						rangeValue += dailyValues[co];
						rangeValuesI++;
					}
				}
				if( rangeValuesI != 0 ) {
					rangeValue /= rangeValuesI;
				}
				String myString = nf.format(rangeValue);
				// Three short blue lines, 7.5 dp apart, at the right end of the row below the
				// tabs. They mark the record-list button whose hit zone onTouch tests.
				paint.setColor(Color.rgb(0, 155, 248));
				float myY = sectionHeight + myGraphRowHeight * 1.6f, myLength = 7.5f;
				float upY = myY - (int)Math.round( yDpi * myLength / 160 ), lowY = myY
						+ (int)Math.round( yDpi * myLength / 160 );
				canvas.drawLine(width - mySmallFontSize / 8 - myFontSize * 2, myY, width - mySmallFontSize / 2, myY, paint);
				canvas.drawLine( width - mySmallFontSize / 8 - myFontSize * 2, upY, width - mySmallFontSize / 2, upY, paint);
				canvas.drawLine( width - mySmallFontSize / 8 - myFontSize * 2, lowY, width - mySmallFontSize / 2, lowY, paint);
				// The word for Average, three spaces, then the value. It is centred in the same
				// row, to the left of the three lines.
				myString = myAvgString + "   " + myString;

				canvas.save();
				mySL = new StaticLayout(
						myString,
						textPaint,
						width - mySmallFontSize / 4 - mySmallFontSize / 8 - myFontSize * 2,
						Layout.Alignment.ALIGN_CENTER,
						1.0f,
						0.0f,
						false );
				textPaint.getTextBounds(myString, 0, myString.length(), myBounds);

				translateX = mySmallFontSize / 8;
				translateY = myGraphTextUp - (int)Math.round( mySmallFontSize * 0.375 ) + sectionHeight
						+ myGraphRowHeight + (int)Math.round( myFontSize / 4.0 );
				translateY -= mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				// Draw date
				if( viewType == 0 ) {
					String myDateString = dateLabel;
					canvas.save();
					mySL = new StaticLayout( myDateString, textPaint, layoutWidth - myGraphLeft * 2,
							Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
					textPaint.getTextBounds( myDateString, 0, myDateString.length(), myBounds);
					translateX = myGraphLeft;
					translateY = myGraphTextUp - (int)Math.round( mySmallFontSize * 0.375 ) + myGraphRowHeight * 3
							+ (int)Math.round( myFontSize / 2.0 );
					translateY -= mySL.getLineCount() * myBounds.height() / 2;
					if( mySL.getLineCount() == 1 ) {
						translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
					} else {
						translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
								+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
					}
					canvas.translate(translateX, translateY);
					mySL.draw(canvas);
					canvas.restore();
				} else if( viewType == 1 || viewType == 2 ) {
					// first day of the range
					String myRangeStart = rangeLabel;
					canvas.save();
					mySL = new StaticLayout( myRangeStart, textPaint, layoutWidth / 2 - myGraphLeft - myFontSize * 2,
							Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
					textPaint.getTextBounds( myRangeStart, 0, myRangeStart.length(), myBounds);
					translateX = myGraphLeft;
					translateY = myGraphTextUp - (int)Math.round( mySmallFontSize * 0.375 ) + myGraphRowHeight * 3
							+ (int)Math.round( myFontSize / 2.0 );
					translateY -= mySL.getLineCount() * myBounds.height() / 2;
					if( mySL.getLineCount() == 1 ) {
						translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
					} else {
						translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
								+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
					}
					canvas.translate(translateX, translateY);
					mySL.draw(canvas);
					canvas.restore();

					// separator
					canvas.save();
					mySL = new StaticLayout( " _ ", textPaint, myFontSize * 3,
							Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
					textPaint.getTextBounds( " _ ", 0, 3, myBounds);
					translateX = layoutWidth / 2 - (int)Math.round( myFontSize * 3 / 2.0 );
					translateY = myGraphTextUp - (int)Math.round( mySmallFontSize * 0.75 ) + myGraphRowHeight * 3
							+ (int)Math.round( myFontSize / 2.0 );
					translateY -= mySL.getLineCount() * myBounds.height() / 2;
					if( mySL.getLineCount() == 1 ) {
						translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
					} else {
						translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
								+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
					}
					canvas.translate(translateX, translateY);
					mySL.draw(canvas);
					canvas.restore();

					// last day of the range
					String myDateString = dateLabel;
					canvas.save();
					mySL = new StaticLayout( myDateString, textPaint, layoutWidth / 2 - myGraphLeft - myFontSize * 2,
							Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
					textPaint.getTextBounds( myDateString, 0, myDateString.length(), myBounds);
					translateX = layoutWidth / 2 + myFontSize * 2;
					translateY = myGraphTextUp - (int)Math.round( mySmallFontSize * 0.375 ) + myGraphRowHeight * 3
							+ (int)Math.round( myFontSize / 2.0 );
					translateY -= mySL.getLineCount() * myBounds.height() / 2;
					if( mySL.getLineCount() == 1 ) {
						translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
					} else {
						translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
								+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
					}
					canvas.translate(translateX, translateY);
					mySL.draw(canvas);
					canvas.restore();
				}

				// Draw backward-forward arrows like: < >
				paint.setColor(Color.rgb(0, 155, 248));
				paint.setStrokeWidth((int)Math.round( yDpi * 3.0 / 160 ));

				canvas.drawLine(
						myGraphLineX,
						myGraphLineYup + ( myGraphRowHeight * 3 + (int)Math.round( myFontSize / 2.0 ) ),
						myGraphArrowX,
						myGraphArrowTopY + ( myGraphRowHeight * 3 + (int)Math.round( myFontSize / 2.0 ) ),
						paint );
				canvas.drawLine(
						myGraphLineX,
						myGraphLineYup + ( myGraphRowHeight * 3 + (int)Math.round( myFontSize / 2.0 ) ),
						myGraphArrowY,
						myGraphArrowBottomY + ( myGraphRowHeight * 3 + (int)Math.round( myFontSize / 2.0 ) ),
						paint );

				if( canGoForward ) {
					canvas.drawLine(
							layoutWidth - myGraphLineX,
							myGraphLineYup + ( myGraphRowHeight * 3 + (int)Math.round( myFontSize / 2.0 ) ),
							layoutWidth - myGraphArrowX,
							myGraphArrowTopY + ( myGraphRowHeight * 3 + (int)Math.round( myFontSize / 2.0 ) ),
							paint);
					canvas.drawLine(
							layoutWidth - myGraphLineX,
							myGraphLineYup + ( myGraphRowHeight * 3 + (int)Math.round( myFontSize / 2.0 ) ),
							layoutWidth - myGraphArrowY,
							myGraphArrowBottomY + ( myGraphRowHeight * 3 + (int)Math.round( myFontSize / 2.0 ) ),
							paint);
				}

				// GRAPH VIEWS ************************************************************************************
				int dateRowY = graphTop - mySmallFontSize * 5 / 4;
				int ceilY = graphBottom + mySmallFontSize * 5 / 4;
				int floorY = dateRowY - mySmallFontSize * 5 / 2;
				int equatorY = (int)Math.round( ( ceilY + floorY ) / 2.0 );
				slotCount = 24;
				if( viewType == 1 ) {
					slotCount = 7;
				} else if( viewType == 2 ) {
					slotCount = 30;
				}
				/**************************************** i) BOUNDS **************************************************/
				double ceil = ArrayTools.maxInRange(dailyValues, 0, slotCount);
				double min = ArrayTools.min(ArrayTools.copyRange(dailyValues, 0, slotCount));
				double fillValue = min;

				// When empty slots pull the minimum to zero, use the smallest non-empty value instead
				if( ( selectedStatistic < 3 ) && ( min == 0 ) && ( ceil > min ) ) {
					min = ceil;
					for( int co = 0; co < slotCount; co++ ) {
						if( ( dailyValues[co] > 0 ) && ( dailyValues[co] < ceil ) ) {
							min = Math.min(min, dailyValues[co]);
						}
					}
					if( min < ceil ) {
						fillValue = min - 10;
					}
				}
				double equator = ( fillValue + ceil ) / 2.0;

				/**************************************** ii) DIMENSIONS **************************************************/
				slotWidth =
						(float)( plotRight - plotLeft )
								/ (float)( slotCount + ( slotCount - 1 ) * 0.5 );
				// The bars' base is one pixel below floorY, so a zero-height bar still shows as a
				// one-pixel line.
				float segmentBase = floorY + 1;

				/**************************************** iii) DRAWING ***************************************************/
				Paint gradientPaint = new Paint();
				// The background fills the full width between graphBottom and graphTop, with a
				// gradient from dark at graphBottom to blue at graphTop.
				Path backgroundPath = new Path();
				backgroundPath.moveTo(0, graphBottom);
				backgroundPath.lineTo(width, graphBottom);
				backgroundPath.lineTo(width, graphTop);
				backgroundPath.lineTo(0, graphTop);
				backgroundPath.close();
				float segmentConst = plotLeft + slotWidth;
				float segmentGap = (float)( slotWidth * 1.5 );

				gradientPaint.setShader(
						new LinearGradient(
								0,
								graphBottom,
								0,
								graphTop,
								Color.rgb(11, 7, 67),
								Color.rgb(24, 27, 218),
								Shader.TileMode.CLAMP )
						);
				/********************************************* DRAW GRADIENT BACKGROUND ***********************************/
				canvas.drawPath(backgroundPath, gradientPaint);

				/**************************************** iv) POINT LABELS ********************************************************/
				myString = nf.format(ceil);
				textPaint.setColor(Color.rgb(250, 250, 250));
				canvas.save();
				mySL = new StaticLayout( myString, textPaint, plotLeftInit, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
						false);
				textPaint.getTextBounds( myString, 0, myString.length(), myBounds);

				translateX = 0;
				translateY = ceilY - mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				myString = nf.format(equator);
				canvas.save();
				mySL = new StaticLayout( myString, textPaint, plotLeftInit, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
						false);
				textPaint.getTextBounds( myString, 0, myString.length(), myBounds);

				translateY = equatorY - mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				myString = nf.format(fillValue);
				canvas.save();
				mySL = new StaticLayout( myString, textPaint, plotLeftInit, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
						false);
				textPaint.getTextBounds( myString, 0, myString.length(), myBounds);

				translateY = floorY - mySL.getLineCount() * myBounds.height() / 2;
				if( mySL.getLineCount() == 1 ) {
					translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
				} else {
					translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
							+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
				}
				canvas.translate(translateX, translateY);
				mySL.draw(canvas);
				canvas.restore();

				// Day view: the hours 4, 8, 12, 16 and 20 are drawn under the bars, each centred
				// at plotLeft + half a bar + hour * segmentGap. With a bar width of 30 and a step
				// of 45, hour 4 sits at plotLeft + 195.
				if( viewType == 0 ) {
					float hourNumberY = mySmallFontSize * 2 + segmentBase;
					float firstSlotX = (float)( plotLeft + slotWidth * 0.5 );
					paint.setTextSize( (int)Math.round( myFontSize * 0.7 ));
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setColor(Color.rgb(250, 250, 250));
					paint.setStyle(Paint.Style.FILL);

					// hour labels 4, 8, 12, 16, 20
					for( int ho, co = 0; co < 5; co++ ) {
						ho = 4 + 4 * co;
						canvas.drawText(
								nf.format(ho),
								segmentGap * ho + firstSlotX,
								hourNumberY,
								paint);
					}

				} else {
					// Week and month views: rangeLabel goes in the left half of the row above the
					// graph, and dateLabel in a layout filling the right half from its centre to
					// plotRight.
					String plotRange = rangeLabel;
					canvas.save();
					mySL = new StaticLayout( plotRange, textPaint,
							width / 2 - mySmallFontSize,
							Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

					textPaint.getTextBounds( plotRange, 0, plotRange.length(), myBounds);

					translateX = mySmallFontSize;
					translateY = dateRowY - mySL.getLineCount() * myBounds.height() / 2;
					if( mySL.getLineCount() == 1 ) {
						translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
					} else {
						translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
								+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
					}
					canvas.translate(translateX, translateY);
					mySL.draw(canvas);
					canvas.restore();

					String plotDate = dateLabel;
					canvas.save();
					// ALIGN_NORMAL and ALIGN_OPPOSITE follow the text direction, so the choice
					// depends on the locale's direction.
					if( rtl ) {
						mySL = new StaticLayout(
								plotDate,
								textPaint,
								plotRight - width / 2,
								Layout.Alignment.ALIGN_NORMAL,
								1.0f,
								0.0f,
								false );
					} else {
						mySL = new StaticLayout(
								plotDate,
								textPaint,
								plotRight - width / 2,
								Layout.Alignment.ALIGN_OPPOSITE,
								1.0f,
								0.0f,
								false );
					}
					textPaint.getTextBounds( plotDate, 0, plotDate.length(), myBounds);

					translateX = width / 2;
					translateY = dateRowY - mySL.getLineCount() * myBounds.height() / 2;
					if( mySL.getLineCount() == 1 ) {
						translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
					} else {
						translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
								+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
					}
					canvas.translate(translateX, translateY);
					mySL.draw(canvas);
					canvas.restore();
				}

				// Draw actual data:
				paint.setColor(Color.rgb(242, 232, 75));
				paint.setStyle(Paint.Style.FILL);

				for( int co = 0; co < slotCount; ++co ) {
					float barTop;
					if( ceil > fillValue ) {
						// Height is (value - fillValue) / (ceil - fillValue) of the plot, clamped
						// between ceilY and floorY. Values at or below fillValue, empty slots
						// included, give flat bars. Example: fillValue 62 and ceil 90 put a value
						// of 76 halfway up.
						double barRatio = ( dailyValues[slotCount - co - 1] - fillValue ) / ( ceil - fillValue );
						barTop = Math.max( ceilY, (float)Math.min( floorY, floorY - barRatio * ( floorY - ceilY ) ) );
					} else {
						// When ceil is not above fillValue, the slots are all equal or all empty
						// and every bar is flat.
						barTop = floorY;
					}

					canvas.drawRect(
							plotLeft + co * segmentGap,
							barTop,
							segmentConst + co * segmentGap,
							segmentBase,
							paint);

				}

				// Identify if we are "scrubbing" on the graph.
				if( graphSel ) {

					// Dark background:
					paint.setColor(Color.rgb(11, 7, 67));
					// While scrubbing, a dark band covers everything from under the tab row down
					// to graphBottom. That hides the average row and the date row, and a rounded
					// box drawn in it holds the selected value.
					canvas.drawRect(0, sectionHeight + myGraphRowHeight, layoutWidth, graphBottom, paint);

					paint.setColor(Color.rgb(75, 75, 75));
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth( (int)Math.round( yDpi * 3.0 / 160 ));

					int halfTextSize = mySmallFontSize / 2;
					RectF rect =
							new RectF( halfTextSize, graphBottom - myGraphRowHeight - mySmallFontSize, layoutWidth
									- halfTextSize, graphBottom - mySmallFontSize);
					canvas.drawRoundRect(rect, myFontSize / 2, myFontSize / 2, paint);

					String selectedValue;
					String selectedName;
					// The selected screen slot is turned back into a dailyValues index and
					// clamped. The text color and name follow the statistic, matching the footer
					// icons.
					if( selectedStatistic == 0 ) {
						selectedValue =
								nf.format(dailyValues[Math.max( 0,
										Math.min( slotCount - 1, slotCount - 1 - hitLocation ) )]);
						textPaint.setColor(Color.rgb(51, 255, 51));
						selectedName = myAvgString;
					} else if( selectedStatistic == 1 ) {
						selectedValue =
								nf.format(dailyValues[Math.max( 0,
										Math.min( slotCount - 1, slotCount - 1 - hitLocation ) )]);
						textPaint.setColor(Color.rgb(0, 255, 255));
						selectedName = myMaxString;
					} else if( selectedStatistic == 2 ) {
						selectedValue =
								nf.format(dailyValues[Math.max( 0,
										Math.min( slotCount - 1, slotCount - 1 - hitLocation ) )]);
						textPaint.setColor(Color.rgb(255, 121, 116));
						selectedName = myMinString;
					} else if( selectedStatistic == 3 ) {
						selectedValue =
								nf.format(dailyValues[Math.max( 0,
										Math.min( slotCount - 1, slotCount - 1 - hitLocation ) )]);
						textPaint.setColor(Color.rgb(244, 161, 66));
						selectedName = myRangeString;
					} else {
						selectedValue = "";
						selectedName = "";
					}
					String selectedString = selectedValue + " " + selectedName;

					canvas.save();
					mySL = new StaticLayout(
							selectedString,
							textPaint,
							width / 2 - mySmallFontSize / 2 - 2
									* mySmallFontSize - mySmallFontSize,
							Layout.Alignment.ALIGN_CENTER,
							1.0f,
							0.0f,
							false );
					textPaint.getTextBounds( selectedString, 0, selectedString.length(), myBounds);

					translateX = mySmallFontSize;
					translateY = graphBottom - myGraphRowHeight / 2 - mySmallFontSize;
					translateY -= mySL.getLineCount() * myBounds.height() / 2;
					if( mySL.getLineCount() == 1 ) {
						translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
					} else {
						translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
								+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
					}
					canvas.translate(translateX, translateY);
					mySL.draw(canvas);
					canvas.restore();

					textPaint.setColor(Color.rgb(190, 190, 190));
					// Day view: the slot is the hour, because the bars run from hour 0 on the
					// left. Week and month views: the slot is slotCount - hitLocation - 1 days
					// before startDate, so the rightmost slot is the end date; hitLocation 2 in a
					// week gives formatDate(4).
					if( viewType == 0 ) {
						// textPaint is created again on every frame, so this larger size lasts
						// only for the rest of this frame.
						textPaint.setTextSize((float)( myFontSize * 0.8 ));
						selectedString = formatHourRange(hitLocation);
					} else if( viewType == 1 ) {
						selectedString = formatDate(slotCount - hitLocation - 1);
					} else if( viewType == 2 ) {
						selectedString = formatDate(slotCount - hitLocation - 1);
					} else {
						selectedString = "";
					}

					canvas.save();
					mySL = new StaticLayout(
							selectedString,
							textPaint,
							width / 2 - mySmallFontSize / 2 + 2
									* mySmallFontSize - mySmallFontSize,
							Layout.Alignment.ALIGN_CENTER,
							1.0f,
							0.0f,
							false );
					textPaint.getTextBounds( selectedString, 0, selectedString.length(), myBounds);

					translateX = width / 2 - 2 * mySmallFontSize
							+ mySmallFontSize / 2;
					translateY = graphBottom - myGraphRowHeight / 2 - mySmallFontSize
							+ ( viewType == 0 ? mySmallFontSize / 16 : 0 );
					translateY -= mySL.getLineCount() * myBounds.height() / 2;
					if( mySL.getLineCount() == 1 ) {
						translateY -= (int)Math.round( myBounds.height() * 0.165 ) + ( mySmallFontSize - myBounds.height() ) / 2;
					} else {
						translateY -= (int)Math.round( myBounds.height() * 0.20625000000000002 )
								+ mySL.getLineCount() * ( mySmallFontSize - myBounds.height() ) / 2;
					}
					canvas.translate(translateX, translateY);
					mySL.draw(canvas);
					canvas.restore();

					paint.setColor(Color.rgb(125, 125, 125));
					paint.setStrokeWidth((int)Math.round( yDpi * 1.5 / 160 ));

					// A vertical marker through the centre of the selected bar, from just under
					// the box down to the bars' base.
					canvas.drawLine(
							(float)( plotLeft + hitLocation * segmentGap + slotWidth * 0.5 ),
							graphBottom - mySmallFontSize,
							(float)( plotLeft + hitLocation * segmentGap + slotWidth * 0.5 ),
							segmentBase,
							paint);

				}
			}
		}

		/************************************************************************
		 ********** ON TOUCH ***********************************************************
		 ************************************************************************/
		@Override
		public boolean onTouch(View arg0, MotionEvent e) {

			// Taking the render loop's lock means every change made here lands between two frames.
			synchronized( surfaceHolder ) {
				if( modeWeek ) {
					// Keep the graph selection while dragging inside the graph area
					if( graphSel && ( e.getAction() == MotionEvent.ACTION_MOVE ) ) {
						if( ( e.getX() >= 0 ) && ( e.getX() <= width )
								&& ( e.getY() >= graphBottom - myGraphRowHeight )
								&& ( e.getY() <= graphTop
										+ myGraphRowHeight ) ) {
							graphHit = true;
						} else {
							graphHit = false;
							graphSel = false;
						}
					}
					if( graphSel && ( e.getAction() == MotionEvent.ACTION_UP ) ) {
						graphSel = false;
					}
				}

				// Only presses and drags flagged by graphHit are handled. Other moves and lifts
				// fall through to the final return.
				if( ( e.getAction() == MotionEvent.ACTION_DOWN ) || graphHit ) {
					graphHit = false;
					touchX = e.getX();
					touchY = e.getY();
					// HEADER TABS:
					if( touchY < sectionHeight ) {

						// The middle third opens the history page. reloadData resets it to a range
						// ending today before the fragment is swapped.
						if( ( touchX <= ( 2 * width / 3 ) ) && ( touchX > ( width / 3 ) ) ) {
							modeDay = false;
							modeWeek = true;
							modeMonth = false;
							HeartRateActivity.measurementDone = true;

							reloadData();

							HeartRateActivity.currentFragment = new DetailFragment();
							HeartRateActivity.fragmentTransaction = HeartRateActivity.getInstance()
									.getFragmentManager().beginTransaction()
									.replace( R.id.container, HeartRateActivity.currentFragment);
							HeartRateActivity.fragmentTransaction.commit();
							HeartRateActivity.menuContainer.bringToFront();
							// Before KitKat, the parent has to relayout and redraw for
							// bringToFront's new order to show.
							if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
								( (View)HeartRateActivity.container.getParent() ).requestLayout();
								( (View)HeartRateActivity.container.getParent() ).invalidate();
							}
							// The torch is switched off through the camera parameters when leaving
							// the live page. A failure is ignored, so the page change still
							// happens.
							if( ( HeartRateActivity.torchOn )
									&& ( HeartRateActivity.mCamera != null ) ) {
								try {
									Camera.Parameters p = HeartRateActivity.mCamera.getParameters();
									p.setFlashMode( Camera.Parameters.FLASH_MODE_OFF);
									HeartRateActivity.mCamera.setParameters(p);
								} catch( Exception exc ) {}
							}
						} else {
							// The right third opens the settings page and switches the torch off
							// the same way.
							if( ( touchX > ( 2 * width / 3 ) ) ) {
								modeDay = false;
								modeWeek = false;
								modeMonth = true;
								HeartRateActivity.measurementDone = true;

								HeartRateActivity.currentFragment = new SettingsFragment();
								HeartRateActivity.fragmentTransaction = HeartRateActivity.getInstance()
										.getFragmentManager().beginTransaction()
										.replace( R.id.container, HeartRateActivity.currentFragment);
								HeartRateActivity.fragmentTransaction.commit();
								HeartRateActivity.container.bringToFront();
								if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
									( (View)HeartRateActivity.container.getParent() ).requestLayout();
									( (View)HeartRateActivity.container.getParent() ).invalidate();
								}
								if( ( HeartRateActivity.torchOn )
										&& ( HeartRateActivity.mCamera != null ) ) {
									try {
										Camera.Parameters p = HeartRateActivity.mCamera.getParameters();
										p.setFlashMode( Camera.Parameters.FLASH_MODE_OFF);
										HeartRateActivity.mCamera.setParameters(p);
									} catch( Exception exc ) {}
								}
							} else if( touchX < ( width / 3 ) ) {
								modeDay = true;
								modeWeek = false;
								modeMonth = false;
								HeartRateActivity.resetMeasurement();

								HeartRateActivity.currentFragment = new DetailFragment();
								HeartRateActivity.fragmentTransaction = HeartRateActivity.getInstance()
										.getFragmentManager().beginTransaction()
										.replace( R.id.container, HeartRateActivity.currentFragment);
								HeartRateActivity.fragmentTransaction.commit();
								HeartRateActivity.menuContainer.bringToFront();
								if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
									( (View)HeartRateActivity.container.getParent() ).requestLayout();
									( (View)HeartRateActivity.container.getParent() ).invalidate();
								}
							}
						}
					}

					// HISTORY PAGE FUNCTIONS
					else if( modeWeek ) {
						// Day / week / month tabs:
						if( touchY >= sectionHeight && touchY < sectionHeight + myGraphRowHeight ) {
							// Switching tabs keeps startDate, so the end date stays the same and
							// only the data, the range label and the forward flag are refreshed.
							if( ( touchX <= ( width / 3 ) ) ) {
								viewType = 0;
								dailyValues = loadDayData(selectedStatistic);
								canGoForward = hasDayAfter(1);

							} else if( ( touchX <= ( 2 * width / 3 ) ) ) {
								viewType = 1;
								rangeLabel = formatDate(6);
								dailyValues = loadRangeData(selectedStatistic, 7);
								canGoForward = hasDayAfter(7);

							} else {
								viewType = 2;
								rangeLabel = formatDate(29);
								dailyValues = loadRangeData(selectedStatistic, 30);
								canGoForward = hasDayAfter(30);
							}
						} else {
							// Footer: average / max / min / range selection
							if( !graphSel ) {
								// A footer quarter picks the statistic and reloads the current
								// view. Taps here are ignored while a selection is active.
								if( touchY >= myChartTop + (int)Math.round( myFontSize / 2.0 ) ) {
									if( touchX <= width / 4 ) {
										selectedStatistic = 0;
									} else if( touchX <= width / 2 ) {
										selectedStatistic = 1;
									} else if( touchX <= 3 * width / 4 ) {
										selectedStatistic = 2;
									} else {
										selectedStatistic = 3;
									}

									if( viewType == 0 ) {
										dailyValues = loadDayData(selectedStatistic);
									} else if( viewType == 1 ) {
										dailyValues = loadRangeData(selectedStatistic, 7);
									} else if( viewType == 2 ) {
										dailyValues = loadRangeData(selectedStatistic, 30);
									}
									return true;
								}
							}
							// Back arrow
							if( ( !graphSel ) && ( canGoBack ) ) {
								// The back arrow's hit zone is the left myGraphLeft pixels of the
								// date row. A tap steps startDate back by one view length, after
								// which forward navigation is possible again.
								if( ( touchX <= myGraphLeft )
										&& ( touchY >= 3 * myGraphRowHeight + myFontSize / 2 )
										&& ( touchY < 4 * myGraphRowHeight + myFontSize / 2 ) ) {
									if( viewType == 0 ) {
										startDate.add( Calendar.DATE, -1);
										dailyValues = loadDayData(selectedStatistic);
										canGoForward = true;
									} else if( viewType == 1 ) {
										startDate.add( Calendar.DATE, -7);
										rangeLabel = formatDate(6);
										dailyValues = loadRangeData(selectedStatistic, 7);
										canGoForward = true;
									} else if( viewType == 2 ) {
										startDate.add( Calendar.DATE, -30);
										rangeLabel = formatDate(29);
										dailyValues = loadRangeData(selectedStatistic, 30);
										canGoForward = true;
									}
									dateLabel = formatDate(0);

									return true;

								}
							}
							// Forward arrow
							if( ( !graphSel ) && ( canGoForward ) ) {
								// Forward steps for the week and month views are shortened to
								// daysSinceStart when a full step would pass today. Example: with
								// startDate three days ago, isBeyondToday(7) is true, so the shift
								// is 3; the range then ends today and hasDayAfter turns the arrow
								// off.
								if( ( touchX >= width - myGraphLeft )
										&& ( touchY >= 3 * myGraphRowHeight + myFontSize * 3 / 4 )
										&& ( touchY < 4 * myGraphRowHeight + myFontSize / 2 ) ) {
									if( viewType == 0 ) {
										startDate.add( Calendar.DATE, 1);
										dailyValues = loadDayData(selectedStatistic);
										canGoForward = hasDayAfter(1);
									} else if( viewType == 1 ) {
										if( isBeyondToday(7) ) {
											int curShift = daysSinceStart();
											startDate.add( Calendar.DATE, curShift);
										} else {
											startDate.add( Calendar.DATE, 7);
										}
										rangeLabel = formatDate(6);
										dailyValues = loadRangeData(selectedStatistic, 7);
										canGoForward = hasDayAfter(7);
									} else if( viewType == 2 ) {
										if( isBeyondToday(30) ) {
											int curShift = daysSinceStart();
											startDate.add( Calendar.DATE, curShift);
										} else {
											startDate.add( Calendar.DATE, 30);
										}
										rangeLabel = formatDate(29);
										dailyValues = loadRangeData(selectedStatistic, 30);
										canGoForward = hasDayAfter(30);
									}
									dateLabel = formatDate(0);

									return true;
								}
							}
							// Record list button
							if( !graphSel ) {
								// The record-list button's hit zone is the right 1.25 *
								// myGraphLeft pixels, from under the tab row down into the date
								// row. Clearing all three modes leaves doDraw painting only the
								// header, with all thirds light.
								if( touchX >= width - (float)( myGraphLeft * 1.25 )
										&& ( touchY >= sectionHeight + myGraphRowHeight )
										&& ( touchY < 3 * myGraphRowHeight + myFontSize * 3 / 4 ) ) {
									modeDay = false;
									modeWeek = false;
									modeMonth = false;

									HeartRateActivity.currentFragment = new RecordListFragment();
									HeartRateActivity.fragmentTransaction = HeartRateActivity.getInstance()
											.getFragmentManager().beginTransaction()
											.replace( R.id.container, HeartRateActivity.currentFragment);
									HeartRateActivity.fragmentTransaction.commit();
									HeartRateActivity.container.bringToFront();
									if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
										( (View)HeartRateActivity.container.getParent() ).requestLayout();
										( (View)HeartRateActivity.container.getParent() ).invalidate();
									}
									return true;
								}
							}
							// A touch in the plot band between graphBottom and graphTop starts a
							// selection. Outside the plot but within one row of it, an active
							// selection keeps following the finger. Anywhere else, the selection
							// is cleared.
							if( ( touchX >= plotLeft )
									&& ( touchX <= plotRight )
									&& ( touchY >= graphBottom ) && ( touchY <= graphTop ) ) {
								hitLocation = getTouchedIndex();
								graphSel = true;
								return true;
							} else if( ( graphSel )
									&& ( touchX >= 0 ) && ( touchX <= width )
									&& ( touchY >= graphBottom - myGraphRowHeight )
									&& ( touchY <= graphTop + myGraphRowHeight ) ) {
								// Finger slid out of the plot but is still near the graph: keep selecting
								hitLocation = getTouchedIndex();
								graphSel = true;
								return true;
							} else {
								graphSel = false;
								return true;
							}
						}
					}
				}
				// Every event is consumed, so the view goes on receiving the moves and the lift of
				// a gesture.
				return true;
			}
		}

		/**
		 * Called by surfaceDestroyed just before setRunning(false).
		 */
		public void shutdown() {
		}
	}
}
