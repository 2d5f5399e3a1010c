package com.rendarel.heart_rate_monitor;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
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

// Класс ZoneChartFragment расширяет класс Fragment
public class ZoneChartFragment extends Fragment
{
    // Переопределяем метод onCreateView
    @Override
    public View onCreateView(LayoutInflater inflate,
                             ViewGroup currentContainer, Bundle savedInstanceState)
    {
        // инициализируем объект текущего фрагмента, из макета R.layout.mxf08
        View zcfv = inflate.inflate( R.layout.mxf08, currentContainer,
                false);
        // режимы отображения HeartRateSurfaceView при переключении сначала сбрасываем в false
        HeartRateSurfaceView.modeDay = false;
        HeartRateSurfaceView.modeWeek = false;
        HeartRateSurfaceView.modeMonth = false;
        // Кнопка
        TextView t_back = (TextView) zcfv.findViewById(R.id.mbsaihfs);
        // Обработчик нажатий на кнопку
        t_back.setOnClickListener(new View.OnClickListener()
        {
            // Переопределяем метод onClick
            @Override
            public void onClick(View view)
            {
                HeartRateActivity.resetMeasurement(); // действие при смене фрагмента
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
            } // onClick
        }); // OnClickListener
        // ImageView
        ImageView mIV = (ImageView) zcfv.findViewById(R.id.mivhrzih);
        // Ширина - 9/10 от ширины экрана
        int bw = (int) Math.round( HeartRateActivity.screenWidth * 9 / 10.0 );
        // Высота - 80 единиц при плотности 160
        int bh = (int) Math.round( HeartRateActivity.screenDpiY * 80.0 / 160.0 );
        // создаём новую пустую точечную карту (битмап)
        Bitmap bmp = Bitmap.createBitmap( bw, bh, Bitmap.Config.RGB_565);

        // создаём рисовальщик наложенный на битмап
        Canvas canvas = new Canvas( bmp);
        // настраиваем для него стиль и рисуем зоны
        // создаём кисть
        Paint bPaint = new Paint();
        bPaint.setAntiAlias(true); // сглаживание
        bPaint.setStyle(Paint.Style.FILL);
        // максимальный пульс
        int maxHeartRate;
        // рассчитываем точки для стрелки по текущему пульсу (шкала от 0 до 200)
        float x1 = (float) (HeartRateActivity.resultState / 200.0 * bw);
        // Arrow half-width is 10 units at density 160, so at dpiX 320 each side is 20 px. On the
        // 0–200 scale, 100 bpm with bw 900 puts the tip at x1 = 450.
        float arrowLeftX = x1 - (int)Math.round( HeartRateActivity.screenDpiX * 10.0 / 160.0);
        float arrowRightX = (int)Math.round( HeartRateActivity.screenDpiX * 10.0 / 160.0) + x1;

        float y1 = 0;
        float x2 = x1;
        // The height is split into thirds: the arrow sits in the top third, the zone band in the
        // middle and the labels in the bottom. For example, bh 160 gives y2 = 53 and y3 = 107.
        float y2 = (float) Math.round( bh / 3.0);
        float x3 = x1;
        float y3 = (float) Math.round( bh * 2 / 3.0);

        // рассчитываем максимальный пульс - 220 минус возраст,
        // ограничиваем его диапазоном от 120 до 200
        if( (220 - HeartRateActivity.age) > 200)
        {
            // The limit is 220 minus age, clamped to 120..200: age 30 gives 190, age 10 gives 200
            // and age 110 gives 120.
            maxHeartRate = 200;
        }
        else
        {
            maxHeartRate = (220 - HeartRateActivity.age);
            if( (220 - HeartRateActivity.age) < 120) maxHeartRate = 120;
        }

        // границы зон: 50, 60, 70, 80, 90 и 100 % от максимального пульса
        double zoneScale = maxHeartRate / 200.0;
        // Boundaries use the same 0–200 scale as the arrow, so zones line up with the pointer.
        // With maxHeartRate 190 and bw 900, zoneScale is 0.95, zoneEdge1 is 428 and zoneEdge6 is
        // 855.
        int zoneEdge1 = (int) Math.round( 0.5 * bw * zoneScale);
        int zoneEdge2 = (int) Math.round( 0.6 * bw * zoneScale);
        int zoneEdge3 = (int) Math.round( 0.7 * bw * zoneScale);
        int zoneEdge4 = (int) Math.round( bw * 0.8 * zoneScale);
        int zoneEdge5 = (int) Math.round( 0.9 * bw * zoneScale);
        int zoneEdge6 = (int) Math.round( zoneScale * bw);


        // заливка фоном всего битмапа
        bPaint.setColor(Color.rgb(0, 250, 0));
        // рисуем 1 фоновый прямоугольник
        canvas.drawRect( new Rect( 0, 0, bw, bh), bPaint);
        // прямоугольники зон
        bPaint.setColor(Color.rgb(40, 200, 255));
        // The background is drawn first, so only the middle band is painted over. Each zone runs
        // from the previous boundary to the next, and the last one fills from zoneEdge6 to the
        // right edge.
        canvas.drawRect( new Rect( 0, (int) y2, zoneEdge1, (int) y3), bPaint);
        bPaint.setColor(Color.rgb( 0, 255, 255));
        canvas.drawRect( new Rect( zoneEdge1, (int) y2, zoneEdge2, (int) y3), bPaint);
        bPaint.setColor(Color.rgb( 0, 255, 50));
        canvas.drawRect( new Rect( zoneEdge2, (int) y2, zoneEdge3, (int) y3), bPaint);
        bPaint.setColor(Color.rgb( 255, 255, 50));
        canvas.drawRect( new Rect( zoneEdge3, (int) y2, zoneEdge4, (int) y3), bPaint);
        bPaint.setColor(Color.rgb( 244, 161, 66));
        canvas.drawRect( new Rect( zoneEdge4, (int) y2, zoneEdge5, (int) y3), bPaint);
        bPaint.setColor(Color.rgb( 250, 0, 50));
        canvas.drawRect( new Rect( zoneEdge5, (int) y2, zoneEdge6, (int) y3), bPaint);
        bPaint.setColor(Color.rgb( 125, 0, 50));
        canvas.drawRect( new Rect( zoneEdge6, (int) y2, bw, (int) y3), bPaint);

        // рисуем линии
        // Paint (синие)
        bPaint.setColor(Color.rgb( 0, 0, 50));

        // These lines are drawn after the zones so the band edges stay visible.
        canvas.drawLine( 0, y2, bw, y2, bPaint);
        canvas.drawLine( 0, y3, bw, y3, bPaint);

        // заполнение стрелки
        Path arrow1, arrow2;
        // The left half of the arrow is a triangle from (arrowLeftX, 0) along the top to x1 and down
        // to the band's top edge at (x1, y2). The right half mirrors it in a lighter red.
        arrow1 = new Path();
        arrow1.moveTo( arrowLeftX, y1);
        arrow1.lineTo( x1, y1);
        arrow1.lineTo( x2, y2);
        arrow1.close();
        bPaint.setColor(Color.rgb( 125, 0, 0)); // темно-красный
        canvas.drawPath( arrow1, bPaint);

        arrow2 = new Path();
        arrow2.moveTo( x1, y1);
        arrow2.lineTo( arrowRightX, y1);
        arrow2.lineTo( x3, y2);
        arrow2.close();
        bPaint.setColor(Color.rgb( 175, 0, 0)); // красный
        canvas.drawPath( arrow2, bPaint);

        // надписи
        float fh = getResources().getDimension( R.dimen.myFontSize);
        // Устанавливаем размер шрифта
        bPaint.setTextSize( (int) Math.round( fh * 0.8));

        // With CENTER alignment, x is the middle of the text. The labels at 1/4, 1/2 and 3/4 of
        // the width match 50, 100 and 150 on the 0–200 scale, with the baseline at the bottom
        // edge.
        bPaint.setTextAlign( android.graphics.Paint.Align.CENTER);
        // цвет цифр
        bPaint.setColor(Color.rgb( 51, 51, 51));

        // рисуем 3 числа
        canvas.drawText( "50", (int) Math.round( bw / 4.0), bh, bPaint);
        canvas.drawText( "100", (int) Math.round( bw / 2.0), bh, bPaint);
        canvas.drawText( "150", (int) Math.round( bw * 3 / 4.0), bh, bPaint);

        // отрисовка линий
        canvas.drawLine( (int) Math.round( bw / 4.0), y3,
                (int) Math.round( bw / 4.0), Math.round( bh * 4.65 / 6), bPaint);
        // Ticks run from the band's lower edge down to 4.65/6 of the height, for example to 124
        // when bh is 160.
        canvas.drawLine( (int) Math.round( bw / 2.0), y3,
                (int) Math.round( bw / 2.0), Math.round( bh * 4.65 / 6), bPaint);
        canvas.drawLine( (int) Math.round( bw * 3 / 4.0), y3,
                (int) Math.round( bw * 3 / 4.0), Math.round( bh * 4.65 / 6), bPaint);


        // заливаем готовую точечную карту
        mIV.setImageBitmap( bmp);

        // пиктограмма для сохранения записи
        ImageView mIVFIH = (ImageView) zcfv.findViewById(R.id.mivfih);
        Bitmap img = null;
        // считываем из assets
        AssetManager mngr8 = getResources().getAssets();
        try {
            // If opening the asset throws, the stack trace is printed and img stays null.
            InputStream asstr = mngr8.open("mhpng.png");
            img = BitmapFactory.decodeStream(new BufferedInputStream(asstr));
            asstr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The icon is 230×116 units at density 160, for example 460×232 px at 320 dpi. The casts
        // truncate the sizes.
        mIVFIH.setImageBitmap( Bitmap.createScaledBitmap( img, (int) (HeartRateActivity.screenDpiX * 230.0 / 160.0), (int) (HeartRateActivity.screenDpiY * 116.0 / 160.0), true));

        // возвращаем управление
        return zcfv;
    } // onCreateView
}
