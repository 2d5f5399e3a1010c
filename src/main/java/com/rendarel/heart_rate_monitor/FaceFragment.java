/*
 * Builds the face screen from layout mxf07. It clears the HeartRateSurfaceView mode flags, draws a
 * face onto a bitmap, loads the save icon from assets and resets a low rating counter. The back
 * button resets the measurement, swaps a new DetailFragment into R.id.container, raises the button
 * menu and then turns on day mode. All sizes come from the myFontSize dimension or the screen dpi
 * held in HeartRateActivity.
 */
package com.rendarel.heart_rate_monitor;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

// Класс FaceFragment расширяет класс Fragment
public class FaceFragment extends Fragment
{
    // Переопределяем метод onCreateView
    @Override
    public View onCreateView(LayoutInflater inflate,
                             ViewGroup currentContainer, Bundle savedInstanceState)
    {
        // инициализируем объект текущего фрагмента, из макета R.layout.mxf07
        View fcfv = inflate.inflate(R.layout.mxf07, currentContainer,
                false);
        // режимы отображения HeartRateSurfaceView при переключении сначала сбрасываем в false
        HeartRateSurfaceView.modeDay = false;
        HeartRateSurfaceView.modeWeek = false;
        HeartRateSurfaceView.modeMonth = false;
        // Кнопка
        TextView t_back = (TextView) fcfv.findViewById(R.id.mbsaih);
        // Обработчик нажатий на кнопку
        t_back.setOnClickListener(new View.OnClickListener()
        {
            // Переопределяем метод onClick
            @Override
            public void onClick(View view)
            {
                HeartRateActivity.resetMeasurement(); // действие при смене фрагмента
                // The fragment and its transaction are kept in static fields of HeartRateActivity,
                // which other fragments also read and overwrite.
                HeartRateActivity.currentFragment = new DetailFragment();
                HeartRateActivity.fragmentTransaction = HeartRateActivity.getInstance().getFragmentManager().beginTransaction().replace( R.id.container, HeartRateActivity.currentFragment);
                HeartRateActivity.fragmentTransaction.commit();

                // выводим матрицу кнопок на передний план
                HeartRateActivity.menuContainer.bringToFront();
                // на старых версиях Android после bringToFront() заново размечаем и перерисовываем родителя
                if( Build.VERSION.SDK_INT < 19)
                {
                    ((View) HeartRateActivity.container.getParent()).requestLayout();
                    ((View) HeartRateActivity.container.getParent()).invalidate();
                }

                // отслеживания режима отображения в фрагменте HeartRateSurfaceView
                HeartRateSurfaceView.modeDay = true;
                // Day mode is the only flag left on; this fragment's onCreateView had cleared all
                // three when the screen opened.
                HeartRateSurfaceView.modeWeek = false;
                HeartRateSurfaceView.modeMonth = false;
            } // onClick
        }); // OnClickListener
        // ImageView
        ImageView mIV = (ImageView) fcfv.findViewById(R.id.mivsfih);
        // рисование смайла
        // базовый размер - размер шрифта в пикселях
        double fontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);
        // размер картинки - 2.5 размера шрифта
        int faceSize = (int) Math.round( fontSize * 2.5);

        // RGB_565 has no alpha channel, so the whole bitmap is filled with near-white next; with a
        // 40 px font the bitmap is round(100.0) = 100 px square.
        Bitmap bmp = Bitmap.createBitmap( faceSize, faceSize, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas( bmp);
        // создаём кисть
        Paint bPaint = new Paint();
        bPaint.setAntiAlias(true); // сглаживание
        bPaint.setStyle(Paint.Style.FILL);
        // заливка фоном всего битмапа
        bPaint.setColor(Color.rgb(250, 250, 250));
        canvas.drawRect( new Rect( 0, 0, faceSize, faceSize), bPaint);

        // With fontSize 40: centre (50, 50), head radius 40, mouth radius round(26.67) = 27, eye
        // offset 12.97 and pupil radius 3.24, so the head leaves a 10 px margin.
        int cx = faceSize / 2;
        int cy = faceSize / 2;
        int headRadius = (int) Math.round( fontSize);
        int mouthRadius = (int) Math.round( fontSize / 1.5);
        float eyeOffset = (float) (0.32424 * fontSize);
        float pupilRadius = (float) (fontSize * 0.081);

        // голова
        bPaint.setColor(Color.rgb(249, 219, 43));
        // The same circle is drawn twice: filled yellow here, then outlined with the stroke paint
        // below.
        canvas.drawCircle( cx, cy, headRadius, bPaint);
        // контур головы
        bPaint.setColor(Color.rgb(51, 51, 51));
        bPaint.setStyle(Paint.Style.STROKE);
        // Stroke width is 1.5 px per 160 dpi, rounded to whole pixels: 160 dpi gives round(1.5) =
        // 2, and 320 dpi gives 3.
        bPaint.setStrokeWidth( (int) Math.round( 2.0 * 0.75 * HeartRateActivity.screenDpiY / 160.0));
        canvas.drawCircle( cx, cy, headRadius, bPaint);

        // брови
        double browShift = eyeOffset * 1.85;
        // Brows sit 1.85 eye offsets from the centre; with offset 12.97, browLeft is round(26.0) =
        // 26, eyeY is 37.03 and browTop is 24.06, so each brow rises one offset towards the
        // middle.
        float browLeft = (int) Math.round( cx - browShift);
        float eyeY = cy - eyeOffset;
        float browTop = eyeY - eyeOffset;
        canvas.drawLine( browLeft, eyeY, browLeft + eyeOffset, browTop, bPaint);
        float browRight = (int) Math.round( cx + browShift);
        canvas.drawLine( browRight - eyeOffset, browTop, browRight, eyeY, bPaint);

        // рот
        canvas.drawArc( new RectF( cx - mouthRadius, (float) (cy + 0.5 * mouthRadius),
                mouthRadius + cx, (float) (cy + mouthRadius * 2.5)), 230, 80, false, bPaint);

        // зрачки
        bPaint.setStyle(Paint.Style.FILL);
        // Pupils are drawn last, after switching back to FILL, so they are solid dots at cx ±
        // eyeOffset on row eyeY.
        canvas.drawCircle( cx - eyeOffset, eyeY, pupilRadius, bPaint);
        canvas.drawCircle( cx + eyeOffset, eyeY, pupilRadius, bPaint);

        mIV.setImageBitmap( bmp);

        // пиктограмма сохранения записи, чтобы при смене вкладок она не исчезала
        ImageView mIVFIH = (ImageView) fcfv.findViewById(R.id.mivfihahf);
        // img stays null unless the asset opens and decodes.
        Bitmap img = null;
        // считываем из assets
        AssetManager assetManager = getResources().getAssets();
        InputStream assetStream = null;
        try {
            assetStream = assetManager.open("mhpng.png");
            img = BitmapFactory.decodeStream(new BufferedInputStream(assetStream));
            // The stream is closed after decodeStream has read it; an IOException from open or
            // close is only printed.
            assetStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // заливаем изображение
        mIVFIH.setImageBitmap( Bitmap.createScaledBitmap( img, (int) (HeartRateActivity.screenDpiX * 230.0 / 160.0), (int) (HeartRateActivity.screenDpiY * 116.0 / 160.0), true));
        // если счётчик меньше 12, сбрасываем его
        if( HeartRateActivity.ratingCount < 12)
        {
            // Counts below 12 are reset to 0 and saved through saveProfile; 12 or more are kept
            // unchanged.
            HeartRateActivity.ratingCount=0;
            HeartRateActivity.saveProfile();
        }

        // возвращаем управление
        return fcfv;
    } // onCreateView
}
