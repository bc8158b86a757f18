/*
 * Parses a subscription JSON object into a normalized state, expiry and remaining time, and
 * answers whether it is expired, expiring soon or terminal, with helpers that format ISO instants
 * in Shanghai time and remaining days.
 */
package app.live;

import android.content.Context;

import com.obtaza.ailive.R;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONObject;

public final class SubscriptionStatus {

	public static final ZoneId SHANGHAI_ZONE = ZoneId.of("Asia/Shanghai");
	public final String state;
	public final String expiresAt;
	public final Long remainingSeconds;
	public final int warnDays;
	public final boolean freeGenerationAvailable;


	/**
	 * State is trimmed, a blank expiry becomes null and a negative warnDays becomes 0.
	 */
	public SubscriptionStatus(String state, String expiresAt, Long remainingSeconds,
					   int warnDays, boolean isFreeGenerationAvailable) {
		this.state = state == null ? "" : state.trim();
		this.expiresAt = expiresAt == null || expiresAt.trim().isEmpty() ? null :
				expiresAt.trim();
		this.remainingSeconds = remainingSeconds;
		this.warnDays = Math.max(0, warnDays);
		this.freeGenerationAvailable = isFreeGenerationAvailable;
	}

	public static SubscriptionStatus fromJson(JSONObject subscription) {
		if (subscription == null) return null;
		String state = subscription.optString("state", "");
		String expiresAt = subscription.isNull("expiresAt") ?
				null :
				subscription.optString("expiresAt", null);
		// A missing or null remainingSeconds stays null, which isExpiringSoon treats as not
		// expiring; a missing or null warnDays defaults to 3.
		Long remaining = subscription.has("remainingSeconds")
				&& !subscription.isNull("remainingSeconds") ?
				subscription.optLong("remainingSeconds") :
				null;
		int warnDays = subscription.has("warnDays")
				&& !subscription.isNull("warnDays") ?
				subscription.optInt("warnDays", 3) :
				3;
		boolean isFreeGenerationAvailable = subscription.optBoolean(
				"freeGenerationAvailable",
				false
		);
		return new SubscriptionStatus(state,
				expiresAt,
				remaining,
				warnDays, isFreeGenerationAvailable
		);
	}

	/**
	 * Returns null for text Instant.parse rejects; an instant at midnight UTC prints with hour 08
	 * because Shanghai is UTC+8.
	 */
	public static String formatDateTime(String s) {
		ZonedDateTime time = parseInstant(s);
		if (time == null) return null;
		return String.format(
				Locale.US,
				"%04d-%02d-%02d %02d:%02d:%02d",
				time.getYear(),
				time.getMonthValue(),
				time.getDayOfMonth(),
				time.getHour(),
				time.getMinute(),
				time.getSecond()
		);
	}

	public static ZonedDateTime parseInstant(String s) {
		if (s == null || s.trim().isEmpty()) return null;
		try {
			return Instant.parse(s.trim()).atZone(SHANGHAI_ZONE);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Compares against upper-case codes, unlike the lower-case state values the instance methods
	 * check.
	 */
	public static boolean isTerminalState(String state) {
		return "ACCOUNT_EXPIRED".equals(state)
				|| "ACCOUNT_NOT_ACTIVATED".equals(state);
	}

	public boolean isExpired() {
		return "expired".equals(state) || isNotActivated();
	}

	public boolean isNotActivated() {
		return "not_activated".equals(state);
	}

	/**
	 * With warnDays 3 the threshold is 259,200 seconds; multiplying by 86400L widens warnDays to
	 * long first.
	 */
	public boolean isExpiringSoon() {
		return "active".equals(state)
				&& remainingSeconds != null
				&& remainingSeconds <= warnDays * 86400L;
	}

	public static String formatRemainingDays(Context context, Long remainingSeconds) {
		long total = remainingSeconds == null ? 0 : remainingSeconds;
		// Rounds up to whole days, so 90,000 seconds shows 2 days; anything under 86,400,
		// including null, shows the less-than-one-day text.
		long days = total >= 86400 ? (total + 86399) / 86400 : 0;
		if (days < 1) return context.getString(R.string.subscription_less_than_one_day);
		return context.getString(R.string.subscription_remaining_days_format, days);
	}
}
