/*
 * Shows the result screen after a measurement: the rate from HeartRateActivity.resultState as
 * text, a target-zone bar with an arrow at that rate, and a filled line chart of the captured
 * samples from HeartRateSurfaceView.samples. Both pictures are drawn into RGB_565 bitmaps sized
 * from the screen width and vertical dpi, then set on ImageViews. Done and Save each reset the
 * measurement, swap a new DetailFragment into R.id.container and switch the surface view to its
 * day mode; Save first appends a line to a per-month text file under the app's files directory.
 * Apart from note, the state it reads and writes lives in static fields of HeartRateActivity and
 * HeartRateSurfaceView.
 */
package com.rendarel.heart_rate_monitor;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

//create MeasureFragment UI
public class MeasureFragment extends Fragment {

    /**
     * Filled from the note box by the Save handler just before saveRecord runs, with newlines
     * turned into spaces so each record stays on a single line of the file.
     */
    String note = "";

    //save record to file (notesFile)
    public void saveRecord() {
        //format date as yyyy_MM_dd_HH_mm_ss
        String dateTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US")).format(new GregorianCalendar().getTime());
        // The fixed en_US locale makes the formatted stamp independent of the device locale, so
        // the fixed substring offsets hold: year at 0 to 4, month at 5 to 7.
        String strYear = dateTime.substring(0, 4); //4-digit
        String strMonth = dateTime.substring(5, 7); //2-digit
        // Dropping the first eight characters leaves dd_HH_mm_ss, so in the remainder the day is
        // at 0 to 2, the hour at 3 to 5 and the minute at 6 to 8; seconds are not recorded.
        dateTime = dateTime.substring(8); //dd_HH_mm_ss
        String folderPath = getActivity().getFilesDir() + File.separator + strYear + File.separator + strMonth; // filesDir/year/month
        File monthFolder = new File(folderPath); //current year/month folder
        // mkdirs also creates the year folder when it is missing.
        if (!monthFolder.exists()) monthFolder.mkdirs(); //make dir year/month, e.g.: folder 2017/12
        // One file per month, named with the month before the year, receives every record saved in
        // that month.
        String fileName = "h_" + strMonth + "_" + strYear + ".txt"; //notesFileName //h_12_2017.txt
        File notesFile = new File(monthFolder, fileName); //make notesFile, e.g.: file 2017/12/h_12_2017.txt

        //append record to notesFile,e.g.: "02,11,34,120,okVideo" | DD,HH,mm,rate,note
        String noteStrDate = dateTime.substring(0, 2); //DD
        String noteStrTime = dateTime.substring(3, 5) + "," + dateTime.substring(6, 8); //HH,mm
        String rateStr;
        // Rates of 100 and above are written as they are; lower values get one leading zero, so 72
        // becomes 072.
        if (HeartRateActivity.resultState > 99) {
            rateStr = String.valueOf(HeartRateActivity.resultState);
        } else {
            rateStr = "0" + String.valueOf(HeartRateActivity.resultState);
        } //at least 3-digit rateStr
        // Record fields are day, hour, minute, rate and note, comma separated and ended with the
        // platform line separator.
        String lineSeparator = System.getProperty("line.separator");
        String recordLine = noteStrDate + "," + noteStrTime + "," + rateStr + "," + note + lineSeparator;
        // A new file is opened in append mode and receives just this one record.
        if (!notesFile.exists()) { //if there is no file then create file
            FileWriter out;
            try {
                out = new FileWriter(notesFile, true);
                out.write(recordLine);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // An existing file is rewritten: each of its lines is copied into temp.txt in the same
            // folder, the new record is added last, then the original is deleted and temp.txt
            // renamed to its name.
            try {
                File temp = new File(monthFolder, "temp.txt");
                BufferedReader in = new BufferedReader(new FileReader(notesFile));
                BufferedWriter out = new BufferedWriter(new FileWriter(temp));
                String line = "";
                while ((line = in.readLine()) != null) {
                    // readLine strips line endings, so each copied line is terminated again with
                    // the platform separator before it is written.
                    line = line + lineSeparator;
                    out.write(line);
                }
                out.write(recordLine);
                // Closing the buffered writer flushes it, so temp.txt is complete before the
                // delete and rename below.
                out.close();
                in.close();
                notesFile.delete();
                temp.renameTo(notesFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.mxf03, container, false);

        // set Rate display & rateDisplayColor
        HeartRateSurfaceView.modeDay = false;
        HeartRateSurfaceView.modeWeek = false;
        HeartRateSurfaceView.modeMonth = false;
        TextView rateText = (TextView) v.findViewById(R.id.mtvrn);
        rateText.setTextColor(Color.rgb(51, 51, 51));
        rateText.setText(String.valueOf(HeartRateActivity.resultState));

        final EditText noteEdit = (EditText) v.findViewById(R.id.edittext1);

        //returnNextView:Detail
        TextView doneButton = (TextView) v.findViewById(R.id.mbtde);
        // Done leaves without writing anything: it resets the measurement, puts a new
        // DetailFragment into R.id.container and keeps both the fragment and the transaction in
        // HeartRateActivity's static fields.
        doneButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Choose Fragment
                HeartRateActivity.resetMeasurement();
                HeartRateActivity.currentFragment = new DetailFragment();
                HeartRateActivity.fragmentTransaction = HeartRateActivity.getInstance().getFragmentManager().beginTransaction()
                        .replace(R.id.container, HeartRateActivity.currentFragment);
                HeartRateActivity.fragmentTransaction.commit();

                //from Measure to Record data
                HeartRateActivity.menuContainer.bringToFront();
                // Before KitKat, bringToFront only takes effect once the parent is laid out and
                // redrawn again, hence requestLayout and invalidate on the container's parent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    ((View) HeartRateActivity.container.getParent()).requestLayout();
                    ((View) HeartRateActivity.container.getParent()).invalidate();
                }

                //show Graph
                HeartRateSurfaceView.modeDay = true;
                HeartRateSurfaceView.modeWeek = false;
                HeartRateSurfaceView.modeMonth = false;
            }
        });

        //returnNextView:Detail;saveRecord:notesFile[note]
        TextView saveButton = (TextView) v.findViewById(R.id.mbtsa);
        // Save mirrors Done but stores the note and calls saveRecord first, so the file receives
        // resultState as it stands before resetMeasurement runs.
        saveButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save record
                note = noteEdit.getText().toString();
                note = note.replace("\n", " ");
                saveRecord();

                //Choose Fragment
                HeartRateActivity.resetMeasurement();
                HeartRateActivity.currentFragment = new DetailFragment();
                HeartRateActivity.fragmentTransaction = HeartRateActivity.getInstance().getFragmentManager().beginTransaction()
                        .replace(R.id.container, HeartRateActivity.currentFragment);
                HeartRateActivity.fragmentTransaction.commit();

                //from Measure to Record data
                HeartRateActivity.menuContainer.bringToFront();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    ((View) HeartRateActivity.container.getParent()).requestLayout();
                    ((View) HeartRateActivity.container.getParent()).invalidate();
                }

                //show Graph
                HeartRateSurfaceView.modeDay = true;
                HeartRateSurfaceView.modeWeek = false;
                HeartRateSurfaceView.modeMonth = false;
            }
        });

        // set TGZ
        ImageView zoneImage = (ImageView) v.findViewById(R.id.mivhrz);
        // The bar is 90% of the screen width and 80 dp tall, with screenDpiY / 160 pixels per dp;
        // the same width and height are recomputed just below for drawing.
        Bitmap zoneBitmap = Bitmap.createBitmap((int) Math.round(9 * HeartRateActivity.screenWidth / 10.0), (int) Math.round(HeartRateActivity.screenDpiY * 80.0 / 160.0), Bitmap.Config.RGB_565);
        int zoneBarWidth = (int) Math.round(9 * HeartRateActivity.screenWidth / 10.0);
        int zoneBarHeight = (int) Math.round(HeartRateActivity.screenDpiY * 80.0 / 160.0);
        Canvas zoneCanvas = new Canvas(zoneBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true); //AntiAlias
        paint.setStyle(Paint.Style.FILL);
        // The coloured band fills the middle third of the bar's height; the arrow uses the top
        // third and the labels and ticks the bottom third.
        float lowerEdgeY = Math.round(2.0 * zoneBarHeight / 3.0);
        float upperEdgeY = Math.round(zoneBarHeight / 3.0);
        // The bar's width stands for 0 to 200 bpm, so a rate of 100 puts the arrow tip at half the
        // width; the arrow reaches 10 dp to either side of that point.
        float posX = (float) (HeartRateActivity.resultState / 200.0 * zoneBarWidth);
        float posXLeft = posX - (int) Math.round(HeartRateActivity.screenDpiX * 10.0 / 160.0);
        float posXRight = posX + (int) Math.round(HeartRateActivity.screenDpiX * 10.0 / 160.0);
        // Zone edges are 50, 60, 70, 80, 90 and 100% of the clamped maximum, placed on the 200 bpm
        // scale. Example: age 40 gives 180 and a ratio of 0.9; on a 900 px bar zone 1 ends at
        // 0.5*900*0.9 = 405 px and zone 6 at 810 px, leaving 810 to 900 for the last segment.
        int maxHeartRate = 220 - HeartRateActivity.age; //Max HR is 200 and IN [120,200]
        if (maxHeartRate > 200) maxHeartRate = 200;
        if (maxHeartRate < 120) maxHeartRate = 120;
        double maxRateRatio = maxHeartRate / 200.0;
        int rateZone1R = (int) Math.round(0.5 * zoneBarWidth * maxRateRatio);
        int rateZone2R = (int) Math.round(0.6 * zoneBarWidth * maxRateRatio);
        int rateZone3R = (int) Math.round(0.7 * zoneBarWidth * maxRateRatio);
        int rateZone4R = (int) Math.round(0.8 * zoneBarWidth * maxRateRatio);
        int rateZone5R = (int) Math.round(0.9 * zoneBarWidth * maxRateRatio);
        int rateZone6R = (int) Math.round(maxRateRatio * zoneBarWidth);
        Rect zoneRect;
        int bandTop = (int) upperEdgeY;
        int bandBottom = (int) lowerEdgeY;
        paint.setColor(Color.rgb(0, 250, 0));
        // The whole bitmap is filled first, so the areas above and below the band keep this
        // colour; the band segments are then painted over it from left to right.
        zoneCanvas.drawRect(new Rect(0, 0, zoneBarWidth, zoneBarHeight), paint);
        paint.setColor(Color.rgb(40, 200, 255));
        zoneRect = new Rect(0, bandTop, rateZone1R, bandBottom);
        zoneCanvas.drawRect(zoneRect, paint);
        paint.setColor(Color.rgb(0, 255, 255));
        zoneRect = new Rect(rateZone1R, bandTop, rateZone2R, bandBottom);
        zoneCanvas.drawRect(zoneRect, paint);
        paint.setColor(Color.rgb(0, 255, 50));
        zoneRect = new Rect(rateZone2R, bandTop, rateZone3R, bandBottom);
        zoneCanvas.drawRect(zoneRect, paint);
        paint.setColor(Color.rgb(255, 255, 50));
        zoneRect = new Rect(rateZone3R, bandTop, rateZone4R, bandBottom);
        zoneCanvas.drawRect(zoneRect, paint);
        paint.setColor(Color.rgb(244, 161, 66));
        zoneRect = new Rect(rateZone4R, bandTop, rateZone5R, bandBottom);
        zoneCanvas.drawRect(zoneRect, paint);
        paint.setColor(Color.rgb(250, 0, 50));
        zoneRect = new Rect(rateZone5R, bandTop, rateZone6R, bandBottom);
        zoneCanvas.drawRect(zoneRect, paint);
        paint.setColor(Color.rgb(125, 0, 50));
        zoneRect = new Rect(rateZone6R, bandTop, zoneBarWidth, bandBottom);
        zoneCanvas.drawRect(zoneRect, paint);
        paint.setColor(Color.rgb(0, 0, 50));
        zoneCanvas.drawLine(0.0f, upperEdgeY, zoneBarWidth, upperEdgeY, paint);
        zoneCanvas.drawLine(0.0f, lowerEdgeY, zoneBarWidth, lowerEdgeY, paint);
        // Two triangles share the vertical edge at posX, running from the top of the bitmap down
        // to the band, so together they form one arrow pointing at the rate, darker on its left
        // half.
        Path leftArrow = new Path();
        leftArrow.moveTo(posXLeft, 0.0f);
        leftArrow.lineTo(posX, 0.0f);
        leftArrow.lineTo(posX, upperEdgeY);
        leftArrow.close(); // Draw target arrow
        paint.setColor(Color.rgb(125, 0, 0));
        zoneCanvas.drawPath(leftArrow, paint);
        Path rightArrow = new Path();
        rightArrow.moveTo(posX, 0.0f);
        rightArrow.lineTo(posXRight, 0.0f);
        rightArrow.lineTo(posX, upperEdgeY);
        rightArrow.close();
        paint.setColor(Color.rgb(175, 0, 0));
        zoneCanvas.drawPath(rightArrow, paint);
        // Labels are 80% of the myFontSize dimension, centred at a quarter, half and three
        // quarters of the width to match 50, 100 and 150 bpm, with their baseline on the bitmap's
        // bottom edge.
        double fontSize = getResources().getDimension(R.dimen.myFontSize);
        int textSize = (int) Math.round(fontSize * 0.8d);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.rgb(51, 51, 51));
        double labelX = zoneBarWidth / 4.0;
        zoneCanvas.drawText("50", (int) Math.round(labelX), zoneBarHeight, paint);
        labelX = zoneBarWidth * 2 / 4.0;
        zoneCanvas.drawText("100", (int) Math.round(labelX), zoneBarHeight, paint);
        labelX = zoneBarWidth * 3 / 4.0;
        zoneCanvas.drawText("150", (int) Math.round(labelX), zoneBarHeight, paint);
        // upperEdgeY is reused as the tick end (4.65/6 of the height). Ticks run from the band's
        // lower edge down to this point.
        upperEdgeY = Math.round(4.65 * zoneBarHeight / 6.0);
        // labelX still holds the 3/4 position left from the "150" label.
        zoneCanvas.drawLine((int) Math.round(labelX), lowerEdgeY, (int) Math.round(labelX), upperEdgeY, paint);
        labelX = zoneBarWidth * 2 / 4.0;
        zoneCanvas.drawLine((int) Math.round(labelX), lowerEdgeY, (int) Math.round(labelX), upperEdgeY, paint);
        labelX = zoneBarWidth / 4.0;
        zoneCanvas.drawLine((int) Math.round(labelX), lowerEdgeY, (int) Math.round(labelX), upperEdgeY, paint);
        zoneImage.setImageBitmap(zoneBitmap);

        // set Graph
        ImageView graphImage = (ImageView) v.findViewById(R.id.mivgr);
        //Set bitmap size
        int chartWidth = (int) Math.round(HeartRateActivity.screenWidth * 0.9d);
        // The chart is 120 dp tall, while the plotted line is measured against the upper 80 dp
        // (plotHeight).
        int chartHeight = (int) Math.round(HeartRateActivity.screenDpiY * 120.0 / 160.0);
        Bitmap chartBitmap = Bitmap.createBitmap(
                chartWidth, chartHeight,
                Bitmap.Config.RGB_565);
        Canvas chartCanvas = new Canvas(chartBitmap);

        //Draw background
        paint.setColor(Color.rgb(250, 250, 250));
        chartCanvas.drawRect(
                new Rect(0, 0, chartWidth, chartHeight),
                paint);

        //Prepare Chart Data (for dailyMode)
        int count = HeartRateSurfaceView.pointCount - 8;
        double[] hrList = new double[count];
        System.arraycopy(
                HeartRateSurfaceView.samples,
                0, hrList, 0, count);

        //range of samples ([0] min, [2] max - min) and scale
        int plotHeight = (int) Math.round(HeartRateActivity.screenDpiY * 80.0 / 160.0);
        // plotMargin is 1 dp, so the usable span plotSpan is 79 dp.
        int plotMargin = (int) Math.round(HeartRateActivity.screenDpiY / 160.0);
        int plotSpan = plotHeight - plotMargin;
        // Only index 0, the minimum, and index 2, the range, of the returned array are used here.
        double[] minMaxRange = HeartRateActivity.getMinMaxRange(hrList);
        double chartRange = minMaxRange[2];
        double chartMin = minMaxRange[0];
        // The scale divides by max minus min. The 0.2 floor avoids dividing by zero when every
        // sample is the same. Example: min 60, max 120, plotHeight 160, plotSpan 158, so a 120
        // sample lands at y 160 - 60*158/60 = 2.
        double chartDiff = Math.max(0.2d, chartRange);
        // Example at 160 dpi: plotHeight 80 and plotSpan 79; with minimum 60 and range 60 the
        // scale is 79/60, so a 90 sample maps to y = 80 - 30*79/60 = 40.5. With all samples equal
        // the range floors at 0.2 and every point sits at y = plotHeight.
        double chartScale = ((double) plotSpan) / chartDiff;

        //define graph Path
        Path graphArea = new Path();
        Path graphLine = new Path();
        float[] pathY = new float[count];
        float[] pathX = new float[count];
        int graphWidth = chartWidth;
        int graphHeight = chartHeight;
        // Points are spread evenly, so the first sits at x 0 and the last at chartWidth.
        float graphXStep = (float) graphWidth / (count - 1);
        for (int i = 0; i < count; i++) pathX[i] = 0.0f + graphXStep * i;
        // The area path starts at the bottom-left corner, follows the data, drops to the bottom
        // under the last point and closes back, so the fill covers everything below the line.
        graphArea.moveTo(0.0f, (float) graphHeight);
        for (int i = 0; i < count; i++) {
            // The minimum sample sits at plotHeight (80 dp). The area below the line is closed at
            // the full chart height.
            pathY[i] = plotHeight - (float) ((hrList[i] - chartMin) * chartScale);
            // graphLine gets moveTo only for the first point, so it stays an open line, while
            // graphArea continues on from its bottom-left start.
            graphArea.lineTo(pathX[i], pathY[i]);
            if (i == 0) graphLine.moveTo(pathX[0], pathY[0]);
            else graphLine.lineTo(pathX[i], pathY[i]);
        }
        graphArea.lineTo(pathX[count - 1], (float) graphHeight);
        graphArea.lineTo(0.0f, (float) graphHeight);
        graphArea.close();

        // Set Color gradient
        float gradientEnd = (int) Math.round(HeartRateActivity.screenDpiY * 80.0 / 160.0);
        if (HeartRateActivity.colorScheme == 0) { //blue
            paint.setShader(new LinearGradient(0f, 0, 0, gradientEnd,
                    Color.rgb(0, 0, 235), Color.rgb(0, 160, 255), Shader.TileMode.CLAMP));
        } else if (HeartRateActivity.colorScheme == 1) { //cyan
            paint.setShader(new LinearGradient(0f, 0, 0, gradientEnd,
                    Color.rgb(0, 235, 235), Color.rgb(160, 255, 255), Shader.TileMode.CLAMP));
        } else if (HeartRateActivity.colorScheme == 2) { //green
            paint.setShader(new LinearGradient(0f, 0, 0, gradientEnd,
                    Color.rgb(0, 235, 0), Color.rgb(0, 255, 160), Shader.TileMode.CLAMP));
        } else if (HeartRateActivity.colorScheme == 3) { //orange
            paint.setShader(new LinearGradient(0f, 0, 0, gradientEnd,
                    Color.rgb(255, 140, 0), Color.rgb(255, 180, 70), Shader.TileMode.CLAMP));
        } else if (HeartRateActivity.colorScheme == 4) { //pink
            paint.setShader(new LinearGradient(0f, 0, 0, gradientEnd,
                    Color.rgb(255, 162, 173), Color.rgb(255, 192, 203), Shader.TileMode.CLAMP));
        } else if (HeartRateActivity.colorScheme == 5) { //red
            paint.setShader(new LinearGradient(0f, 0, 0, gradientEnd,
                    Color.rgb(235, 45, 45), Color.rgb(255, 60, 0), Shader.TileMode.CLAMP));
        }
        chartCanvas.drawPath(graphArea, paint); //fill area under the line

        //Set Color
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((int) Math.round(HeartRateActivity.screenDpiY * 2.0 / 160.0));
        if (HeartRateActivity.colorScheme == 0) paint.setColor(Color.rgb(0, 0, 155)); // blue
        else if (HeartRateActivity.colorScheme == 1) paint.setColor(Color.rgb(0, 155, 155)); // cyan
        else if (HeartRateActivity.colorScheme == 2) paint.setColor(Color.rgb(0, 155, 0)); // green
        else if (HeartRateActivity.colorScheme == 3) paint.setColor(Color.rgb(155, 65, 0)); // orange
        else if (HeartRateActivity.colorScheme == 4) paint.setColor(Color.rgb(255, 0, 128)); // pink
        else if (HeartRateActivity.colorScheme == 5) paint.setColor(Color.rgb(155, 0, 0)); // red
        chartCanvas.drawPath(graphLine, paint); // Draw graph line
        paint.setStyle(Paint.Style.FILL);

        //replace Graph image
        graphImage.setImageBitmap(chartBitmap);

        //rating dialog once 12 results have been shown
        if (HeartRateActivity.ratingCount < 14) // count up to 12, then ask for a rating once
        {
            // The count rises by one on each opening of this screen until it reaches 12.
            if (HeartRateActivity.ratingCount < 12) {
                HeartRateActivity.ratingCount++;
                HeartRateActivity.saveProfile();
            }
            // The count only grows to 12 here, and the dialog shows whenever it equals 12,
            // including on the entry that reaches 12. Values 12 and 13 are not incremented; 14 and
            // above skip the block.
            if (HeartRateActivity.ratingCount == 12) HeartRateActivity.showRatingDialog();
        }

        return v;
    }
}
