/*
 * Formats the gap between two dates as a short Chinese relative-time label.
 */
package com.quasatec.client.android.util;

import java.util.Date;

public class TimeUtil {

    /**
     * Whole seconds are truncated: 90 s gives 1 minute and 7200 s gives 2 hours, while up to 10 s,
     * or a time in the future, gives the "just now" label.
     */
    public static String getRelativeTime(Date time, Date now) {
        long diffSec = (now.getTime() - time.getTime()) / 1000;
        return diffSec <= 10 ? "刚刚"
                : (diffSec < 60 ? diffSec + "秒前"
                        : (diffSec < 3600 ? diffSec / 60 + "分钟前"
                                : (diffSec < 3600 * 24 ? diffSec / 3600 + "小时前" : diffSec / 3600 / 24 + "天前")));
    }
}
