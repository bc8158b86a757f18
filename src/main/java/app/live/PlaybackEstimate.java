/*
 * Sums how much is still pending across the current track and its queued followers into one
 * estimate, and records whether sizes came from the file or from metadata.
 */
package app.live;

import java.util.ArrayList;

public final class PlaybackEstimate {
	public final long totalValue;
	public final String sourceLabel;
	public final long durationMs;
	public final int sampleCount;

	/**
	 * remainingValue is divided by 1,000,000, so an elapsedNanos of 2,500,000,000 becomes a
	 * durationMs of 2500.
	 */
	public PlaybackEstimate(long totalValue, int sampleCount, String sourceLabel, long remainingValue) {
		this.totalValue = totalValue;
		this.sampleCount = sampleCount;
		this.sourceLabel = sourceLabel;
		durationMs = remainingValue / 1000000L;
	}

	public static PlaybackEstimate computeEstimate(GaplessTrack audio,
			ArrayList<GaplessTrack> followings,
			long elapsedNanos) {
		long totalValue = 0L;
		int count = 0;
		boolean metadataUsed = false;
		// Index -1 stands for audio itself; null tracks, followers equal to audio, emergency,
		// inactive and uncached tracks are skipped.
		for (int trackIndex = -1; trackIndex < followings.size(); trackIndex++) {
			GaplessTrack track = trackIndex < 0 ?
					audio : followings.get(trackIndex);
			if (track == null
					|| (trackIndex >= 0 && track == audio)
					|| track.isEmergency()) {
				continue;
			}
			if (!track.active || track.cacheEntry == null) {
				continue;
			}
			// 没有实际大小时退回元数据中的大小。
			long total = track.fileSize;
			if (total <= 0L) {
				total = track.expectedSize;
				metadataUsed = true;
			}
			if (total <= 0L) {
				return new PlaybackEstimate(-1L, 0, "UNKNOWN", elapsedNanos);
			}
			long consumed;
			// Only the current track subtracts progress, using sentOffset when elapsedMillis gives
			// nothing; with total 1000 and 300 consumed, 700 is added.
			if (trackIndex < 0) {
				consumed = track.elapsedMillis(elapsedNanos);
			} else {
				consumed = 0L;
			}
			if (trackIndex < 0 && consumed <= 0L) {
				consumed = Math.max(0L, track.sentOffset);
			}
			long pending = Math.max(0L, total - consumed);
			// 累加会溢出时返回未知结果。
			if (Long.MAX_VALUE - totalValue < pending) {
				return new PlaybackEstimate(-1L, 0, "UNKNOWN", elapsedNanos);
			}
			totalValue += pending;
			count++;
		}
		return new PlaybackEstimate(totalValue,
				count,
				metadataUsed ? "METADATA" : "DECODED",
				elapsedNanos);
	}
}
