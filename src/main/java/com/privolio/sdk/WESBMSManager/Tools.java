package com.privolio.sdk.WESBMSManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers for byte, float and timestamp conversions.
 */
public class Tools
{
    // Convert byte to unsigned int:
    public static int byteToUnsignedInt(byte b)
    {
        // Masking with 0xff drops the sign extension, so byte -16 gives 240.
        return b & 0xff;
    }

    // Return an int rounded to the closest number:
    public static int floatToIntRounder(float x)
    {
        // The cast truncates toward zero and the leftover fraction decides rounding: 2.5 gives 3,
        // 2.4 gives 2.
        int result = (int) x;
        float remaining_value = x - result;
        // For negative input the leftover is never positive and decides the other way: -1.7 gives
        // -2, -1.4 gives -1.
        return (remaining_value <= -0.5f ? --result : remaining_value < 0.5f ? result : ++result);
    }

    // Get time difference between a date and now (in ms):
    public static long getTimeDifferenceMs(String date1)
    {
        long date1_ms = 0;
        try
        {
            // If parsing fails the start stays 0, so the result is the current time in epoch ms.
            date1_ms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(date1).getTime();
        }
        catch (Exception e)
        {

        }

        long date2_ms = new Date().getTime();

        return date2_ms - date1_ms;
    }

    // Get time difference between two dates (in ms):
    public static long getTimeDifferenceMs(String date1, String date2)
    {
        long date1_ms = 0;
        long date2_ms = 0;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try
        {
            // If date1 fails, both stay 0 and the result is 0; if only date2 fails, the result is
            // negative.
            date1_ms = formatter.parse(date1).getTime();
            date2_ms = formatter.parse(date2).getTime();
        }
        catch (Exception e)
        {

        }

        return date2_ms - date1_ms;
    }

    // Get time difference between two dates (in ms):
    public static long getTimeDifferenceMsWithoutSSS(String date1, String date2)
    {
        long date1_ms = 0;
        long date2_ms = 0;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            date1_ms = formatter.parse(date1).getTime();
            date2_ms = formatter.parse(date2).getTime();
        }
        catch (Exception e)
        {

        }

        return date2_ms - date1_ms;
    }

    public static String formatIBeaconUuid(String uuid) { return uuid.replace("-","").toLowerCase(); }
}
