package app.live;

/**
 * 记录当前真实播放身份对应的进度时间，用于检测播放位置停滞。
 */
public final class PlaybackStallState {
    /** 当前需要看门狗读取进度的真实播放身份。 */
    public CacheKey current;

    /** 当前播放身份最近一次观察到的播放位置。 */
    public int lastPosition;

    /** 当前播放位置首次保持不变的 elapsedRealtime 时间。 */
    public long lastPositionTime;

    /** 标记当前播放身份是否已判定为播放停滞。 */
    public boolean stalled;
}
