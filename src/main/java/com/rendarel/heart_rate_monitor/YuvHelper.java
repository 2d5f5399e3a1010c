package com.rendarel.heart_rate_monitor;

// Decodes camera preview frames (NV21, the default YUV420SP layout)
public class YuvHelper
{
    // Mean red level, 0..255, of a width x height NV21 frame, using the BT.601 integer
    // conversion: R = 1.164 (Y - 16) + 1.596 (V - 128), scaled by 1024.
    public static double averageRedValue( byte[] data, int height, int width)
    {
        int frameSize = width * height;
        long sum = 0;
        for( int j = 0, yp = 0; j < height; j++)
        {
            // One V,U pair serves two rows and two columns
            int uvp = frameSize + (j >> 1) * width;
            int v = 0;
            for( int i = 0; i < width; i++, yp++)
            {
                int y = (0xff & data[yp]) - 16;
                if( y < 0) y = 0;
                if( (i & 1) == 0)
                {
                    v = (0xff & data[uvp]) - 128;
                    uvp += 2;
                }
                int r = 1192 * y + 1634 * v;
                if( r < 0) r = 0;
                else if( r > 262143) r = 262143;
                sum += r >> 10;
            }
        }
        return (double) sum / frameSize;
    }
}
