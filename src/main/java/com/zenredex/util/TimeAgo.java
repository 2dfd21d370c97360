/*
 * Formats the distance between a timestamp and now as localized words for seconds, minutes, hours,
 * days, months or years, wrapped in optional prefix and suffix strings from resources.
 */
package com.zenredex.util;

import android.content.Context;
import android.content.res.Resources;

import com.sphinx.lolpics.R;

import java.util.Date;

public class TimeAgo {
  protected Context context;

  public TimeAgo(Context context) {
    this.context = context;
  }

  public String timeAgo(Date date) {
    return timeAgo(date.getTime());
  }

  public String timeAgo(long date) {
    // Past and future times read alike, because only the absolute difference is used below.
    long diff = new Date().getTime() - date;
    Resources res = context.getResources();
    String prefix = res.getString(R.string.time_ago_prefix);
    String suffix = res.getString(R.string.time_ago_suffix);
    // Long division truncates to whole seconds before the value becomes a double.
    double seconds = Math.abs(diff) / 1000;
    double minutes = seconds / 60;
    double hours = minutes / 60;
    double days = hours / 24;
    double years = days / 365;
    String words;

    if (seconds < 45) {
      words = res.getString(R.string.time_ago_seconds, Math.round(seconds));
    } else if (seconds < 90) {
      words = res.getString(R.string.time_ago_minute, 1);
    } else if (minutes < 45) {
      words = res.getString(R.string.time_ago_minutes, Math.round(minutes));
    } else if (minutes < 90) {
      words = res.getString(R.string.time_ago_hour, 1);
    } else if (hours < 24) {
      words = res.getString(R.string.time_ago_hours, Math.round(hours));
    } else if (hours < 42) {
      words = res.getString(R.string.time_ago_day, 1);
    } else if (days < 30) {
      words = res.getString(R.string.time_ago_days, Math.round(days));
    } else if (days < 45) {
      words = res.getString(R.string.time_ago_month, 1);
    } else if (days < 365) {
      // Months are days divided by 30, so 200 days gives 7.
      words = res.getString(R.string.time_ago_months, Math.round(days / 30));
    } else if (years < 1.5) {
      words = res.getString(R.string.time_ago_year, 1);
    } else {
      words = res.getString(R.string.time_ago_years, Math.round(years));
    }

    StringBuilder sb = new StringBuilder();
    if (prefix != null && prefix.length() > 0) {
      sb.append(prefix).append(" ");
    }
    sb.append(words);
    if (suffix != null && suffix.length() > 0) {
      sb.append(" ").append(suffix);
    }
    // An empty prefix or suffix adds no space, and trim removes whitespace at either end of the
    // joined text.
    return sb.toString().trim();
  }
}
