package app.live;

/**
 * The trial that app-config offers new accounts: access days and live seconds. ApiClient only
 * builds one for at least 60 seconds and a positive day count.
 */
public final class SignupLiveTrial {
    public final int accessDays;
    public final long durationSeconds;

    public SignupLiveTrial(int accessDays, long durationSeconds) {
        this.accessDays = accessDays;
        this.durationSeconds = durationSeconds;
    }
}
