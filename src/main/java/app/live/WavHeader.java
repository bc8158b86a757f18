package app.live;

/**
 * What AudioUtils.parseWavHeader reads from a RIFF/WAVE stream: the sample format, channel count,
 * sample rate and bits per sample of the fmt chunk, and where the data chunk starts and how many
 * bytes it holds.
 */
public final class WavHeader {
    public final int audioFormat;
    public final int channels;
    public final int sampleRate;
    public final int bitsPerSample;
    public final int dataOffset;
    public final int dataSize;

    public WavHeader(int audioFormat, int channels, int sampleRate, int bitsPerSample, int dataOffset, int dataSize) {
        this.audioFormat = audioFormat;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
    }
}
