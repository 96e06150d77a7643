package com.meltetec.mandrill.model;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chart data for one segment. The time series is collapsed into hour or day buckets and capped at
 * the segment's count, with a maximum per series and sparse axis labels.
 */
public class EmailStatSet implements Serializable {

	private static final long serialVersionUID = 9213416767993289819L;

	private EmailStatSegment type;

	private List<Long> opens = new ArrayList<Long>();

	private List<Long> clicks = new ArrayList<Long>();

	private List<Long> sent = new ArrayList<Long>();

	private long maxOpen;

	private long maxClick;

	private long maxSent;

	private List<String> labels = new ArrayList<String>();

	private static final int NUM_LABELS = 5;

	public EmailStatSet(EmailStatSegment type, JSONArray timeSeries) {

		this.type = type;

		List<EmailStat> aggregatedTimeSeries = new ArrayList<EmailStat>();
		EmailStat lastPoint = null;
		SimpleDateFormat parseDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// GMT, as EmailStat parses the bucket times it is compared with
		parseDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		try {

			// Counts aggregated buckets in the labelling loop, not raw input points.
			int counter = 0;

			for (int i = 0; i < timeSeries.length(); i++) {

				JSONObject currentPoint = timeSeries.getJSONObject(i);
				String currentDateString = currentPoint.optString("time");

				// A new bucket starts at the first point and whenever the period changes.
				// Consecutive points in the same period are summed. Only adjacent points merge, so
				// points of one period must arrive together.
				if (lastPoint == null || shouldSavePoint(lastPoint.getTime(), parseDateFormatter.parse(currentDateString))) {

					// Save last data point without adding to it
					if (lastPoint != null) {

						aggregatedTimeSeries.add(lastPoint);

					}

					lastPoint = new EmailStat();
					lastPoint.setClicks(currentPoint.optLong("clicks"));
					lastPoint.setOpens(currentPoint.optLong("opens"));
					lastPoint.setSent(currentPoint.optLong("sent"));
					lastPoint.setTime(currentDateString);

				}

				else {

					// We're in the same period as the last one, keep adding
					lastPoint.setOpens(lastPoint.getOpens() + currentPoint.optLong("opens"));
					lastPoint.setClicks(lastPoint.getClicks() + currentPoint.optLong("clicks"));
					lastPoint.setSent(lastPoint.getSent() + currentPoint.optLong("sent"));

				}

				// Stops once the stored bucket count reaches the segment value, e.g. 24 for DAY.
				// Later points are ignored.
				if (aggregatedTimeSeries.size() >= type.getValue()) {

					break;

				}

			}

			// The loop saves a bucket only when the next one starts, so the last one is saved here
			if (lastPoint != null && aggregatedTimeSeries.size() < type.getValue()) {

				aggregatedTimeSeries.add(lastPoint);

			}

			// Label every n-th point; at least every point when there are fewer than NUM_LABELS
			int labelInterval = Math.max(1, aggregatedTimeSeries.size() / NUM_LABELS);

			// Worked example: 24 buckets / 5 gives interval 4, so buckets 0, 4, 8, 12, 16 and 20
			// get labels, six in all. With 7 buckets the interval is 1 and every bucket is
			// labelled.
			for (EmailStat currentPoint : aggregatedTimeSeries) {

				if (currentPoint.getOpens() > maxOpen) {

					maxOpen = currentPoint.getOpens();

				}

				if (currentPoint.getClicks() > maxClick) {

					maxClick = currentPoint.getClicks();

				}

				if (currentPoint.getSent() > maxSent) {

					maxSent = currentPoint.getSent();

				}

				if (counter++ % labelInterval == 0) {

					if (type.equals(EmailStatSegment.DAY)) {

						labels.add(currentPoint.getTimeLabel());

					}

					else {

						labels.add(currentPoint.getDateLabel());

					}

				}

				opens.add(currentPoint.getOpens());
				clicks.add(currentPoint.getClicks());
				sent.add(currentPoint.getSent());

			}

			// All four lists are reversed together, so the data series keep matching indices. The
			// maxima do not depend on order.
			Collections.reverse(opens);
			Collections.reverse(clicks);
			Collections.reverse(sent);
			Collections.reverse(labels);

		}

		catch (Exception e) {

			// Any malformed point, unparseable date or null array ends processing with only a log
			// entry. The lists keep whatever was built so far, possibly nothing.
			Log.d("Mandrill", e.toString());

		}

	}

	/**
	 * Returns true if the second date is a different day than the first, where a "day" depends on the period of time we're looking at
	 */
	private boolean shouldSavePoint(Date lastPointDate, Date currentPointDate) {

		if (!type.equals(EmailStatSegment.DAY)) { // If we're looking at a 30 or 7 day period, only care about the day

			// Hour and minute are cleared but seconds are not. Two points therefore match by day
			// only when their seconds already agree.
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastPointDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			lastPointDate = cal.getTime();

			cal.setTime(currentPointDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			currentPointDate = cal.getTime();

		}

		// For DAY the raw timestamps are compared, so every distinct timestamp starts its own
		// bucket.
		return !lastPointDate.equals(currentPointDate);

	}

	public EmailStatSegment getType() {

		return type;

	}

	public void setType(EmailStatSegment type) {

		this.type = type;

	}

	public List<Long> getOpens() {

		return opens;

	}

	public void setOpens(List<Long> opens) {

		this.opens = opens;

	}

	public List<Long> getClicks() {

		return clicks;

	}

	public void setClicks(List<Long> clicks) {

		this.clicks = clicks;

	}

	public List<Long> getSent() {

		return sent;

	}

	public void setSent(List<Long> sent) {

		this.sent = sent;

	}

	public long getMaxOpen() {

		return maxOpen;

	}

	public void setMaxOpen(long maxOpen) {

		this.maxOpen = maxOpen;

	}

	public long getMaxClick() {

		return maxClick;

	}

	public void setMaxClick(long maxClick) {

		this.maxClick = maxClick;

	}

	public long getMaxSent() {

		return maxSent;

	}

	public void setMaxSent(long maxSent) {

		this.maxSent = maxSent;

	}

	public List<String> getLabels() {

		return labels;

	}

	public void setLabels(List<String> labels) {

		this.labels = labels;

	}

}
