/*
 * Static helpers for text cleanup, small JSON reads and 16 kHz mono 16-bit PCM audio. The text
 * helpers turn control characters into spaces and trim the edges. isWithinLength builds on
 * sanitizeText and codePointLength to count code points after cleanup. pcmToWav wraps raw PCM in a
 * 44-byte RIFF/WAVE header, and parseWavHeader reads such headers back; both rely on the
 * little-endian read and write helpers at the end. pcmDurationMillis uses the same frame size as
 * pcmToWav.
 */
package app.live;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AudioUtils {
    public static final int SAMPLE_RATE_HZ = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * One frame holds one sample per channel: 1 * (16 / 8) = 2 bytes, so 16000 frames or 32000
     * bytes make one second.
     */
    private static final int BYTES_PER_FRAME = CHANNELS * (BITS_PER_SAMPLE / 8);

    public static String sanitizeText(String value) {
        if (value == null || value.isEmpty()) return "";

        StringBuilder safeValue = new StringBuilder(value.length());
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            int type = Character.getType(codePoint);
            // Control characters and Unicode line/paragraph separators become spaces.
            if (type == Character.CONTROL
                    || codePoint == 0x2028
                    || codePoint == 0x2029) {
                safeValue.append(' ');
            } else {
                safeValue.appendCodePoint(codePoint);
            }
            offset += Character.charCount(codePoint);
        }

        // Trims leading and trailing code points that are whitespace, Unicode space characters
        // (no-break spaces included) or U+FEFF. start and end move by whole code points, so
        // surrogate pairs are never split.
        int start = 0;
        int end = safeValue.length();
        while (start < end) {
            int codePoint = safeValue.codePointAt(start);
            if (Character.isWhitespace(codePoint)
                    || Character.isSpaceChar(codePoint)
                    || codePoint == 0xFEFF) {
                start += Character.charCount(codePoint);
            } else {
                break;
            }
        }
        while (end > start) {
            int codePoint = safeValue.codePointBefore(end);
            if (Character.isWhitespace(codePoint)
                    || Character.isSpaceChar(codePoint)
                    || codePoint == 0xFEFF) {
                end -= Character.charCount(codePoint);
            } else {
                break;
            }
        }
        return safeValue.substring(start, end);
    }

    public static int codePointLength(String value) {
        return value == null ? 0 : value.codePointCount(0, value.length());
    }

    /**
     * True only for 1 to maxCodePoints code points after sanitizing, so null, empty or
     * whitespace-only text fails. Example: "  ab " with a limit of 2 sanitizes to "ab", length 2,
     * which gives true.
     */
    public static boolean isWithinLength(String value, int maxCodePoints) {
        int length = codePointLength(sanitizeText(value));
        return length >= 1 && length <= maxCodePoints;
    }

    /**
     * False if either value is null, so two nulls do not count as equal.
     */
    public static boolean equalsNonNull(String first, String second) {
        return first != null && second != null && second.equals(first);
    }

    /**
     * Returns null when the object is null or welcomePrompts is missing or not an array, and an
     * unmodifiable list otherwise. Entries that are not strings are skipped, so ["a", 3, "b"]
     * gives [a, b].
     */
    public static List<String> parseWelcomePrompts(JSONObject object) {
        if (object == null) return null;
        Object value = object.opt("welcomePrompts");
        if (!(value instanceof JSONArray)) return null;
        JSONArray array = (JSONArray) value;
        List<String> result = new ArrayList<String>(array.length());
        for (int index = 0; index < array.length(); index++) {
            Object entry = array.opt(index);
            if (entry instanceof String) {
                result.add((String) entry);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Accepts only whole numbers from 1 to 1000 inclusive, of any Number type. Examples: 12.0
     * gives 12, while 2.5, 0 or 1001 give defaultValue. NaN also fails, because rint(NaN) is NaN
     * and NaN never equals itself.
     */
    public static int intOrDefault(int defaultValue, Object value) {
        if (!(value instanceof Number)) return defaultValue;
        double number = ((Number) value).doubleValue();
        if (number != Math.rint(number) || number < 1.0 || number > 1000.0) {
            return defaultValue;
        }
        return (int) number;
    }

    /**
     * Divides down to whole frames first, then scales. Example: 32000 bytes gives 16000 frames,
     * times 1000 divided by 16000 is 1000 ms. An odd trailing byte is dropped, and the 1000L makes
     * the multiplication a long.
     */
    public static long pcmDurationMillis(int dataBytes) {
        if (dataBytes < 0) {
            throw new IllegalArgumentException("dataBytes must be non-negative");
        }
        return dataBytes / BYTES_PER_FRAME * 1000L / SAMPLE_RATE_HZ;
    }

    /**
     * Input must be a whole number of 2-byte frames. The output starts with a 12-byte RIFF block
     * whose size field is 36 + dataSize. A 24-byte fmt chunk follows (size 16, format 1, channels,
     * rate, 32000 bytes per second, block align 2, 16 bits). The 8-byte data header comes last,
     * making 44 bytes before the samples.
     */
    public static byte[] pcmToWav(byte[] pcmSamples) {
        if (pcmSamples == null) {
            throw new IllegalArgumentException("pcmData must not be null");
        }
        if (pcmSamples.length % BYTES_PER_FRAME != 0) {
            throw new IllegalArgumentException("pcmData length must be a whole number of frames");
        }

        int dataSize = pcmSamples.length;
        int bytesPerSecond = SAMPLE_RATE_HZ * BYTES_PER_FRAME;
        ByteArrayOutputStream out = new ByteArrayOutputStream(dataSize + 44);
        writeAscii(out, "RIFF");
        writeLeInt(out, 36 + dataSize);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeLeInt(out, 16);
        writeLeShort(out, 1);
        writeLeShort(out, CHANNELS);
        writeLeInt(out, SAMPLE_RATE_HZ);
        writeLeInt(out, bytesPerSecond);
        writeLeShort(out, BYTES_PER_FRAME);
        writeLeShort(out, BITS_PER_SAMPLE);
        writeAscii(out, "data");
        writeLeInt(out, dataSize);
        out.write(pcmSamples, 0, dataSize);
        return out.toByteArray();
    }

    /**
     * Walks the chunks from offset 12, keeping the latest fmt values and returning at the first
     * data chunk, so a fmt chunk placed after data is never read. PCM, mono, 16000 Hz and 16 bits
     * apply when no complete fmt chunk comes before the data.
     */
    public static WavHeader parseWavHeader(byte[] wav) {
        if (wav == null || wav.length < 12) {
            throw new IllegalArgumentException("wav is too small to contain a header");
        }
        if (wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F'
                || wav[8] != 'W' || wav[9] != 'A' || wav[10] != 'V' || wav[11] != 'E') {
            throw new IllegalArgumentException("not a RIFF/WAVE stream");
        }

        int audioFormat = 1;
        int channelCount = 1;
        int sampleRate = 16000;
        int bitsPerSample = 16;
        boolean hasFmt = false;
        int pos = 12;

        // Each chunk starts with an 8-byte header of a four-letter id and a little-endian size;
        // the loop stops when no full header fits.
        while (pos + 8 <= wav.length) {
            int chunkSize = readLeInt(wav, pos + 4);
            // readLeInt gives a negative int for sizes with the top bit set, and these are
            // rejected here.
            if (chunkSize < 0) {
                throw new IllegalArgumentException("invalid chunk size");
            }
            if (wav[pos] == 'f' && wav[pos + 1] == 'm' && wav[pos + 2] == 't' && wav[pos + 3] == ' ') {
                // Fields sit at fixed offsets in the chunk body: format at +0, channels at +2,
                // sample rate at +4 and bits per sample at +14. If fewer than 16 body bytes are in
                // the buffer, the defaults stay.
                if (pos + 8 + 16 <= wav.length) {
                    audioFormat = readLeShort(wav, pos + 8);
                    channelCount = readLeShort(wav, pos + 10);
                    sampleRate = readLeInt(wav, pos + 12);
                    bitsPerSample = readLeShort(wav, pos + 22);
                    hasFmt = true;
                }
            } else if (wav[pos] == 'd' && wav[pos + 1] == 'a' && wav[pos + 2] == 't' && wav[pos + 3] == 'a') {
                // Example: a data header at 36 gives dataOffset 44; with a size of 1000 but only
                // 600 bytes left, frameBytes is 600.
                int dataOffset = pos + 8;
                int available = wav.length - dataOffset;
                // A zero size means the data runs to the end of the buffer.
                int frameBytes = chunkSize == 0 ? available : Math.min(chunkSize, available);
                if (frameBytes <= 0) {
                    throw new IllegalArgumentException("empty data chunk");
                }
                // A channel count or sample rate of zero or less from the file falls back to 1 and
                // 16000.
                return new WavHeader(
                        audioFormat,
                        channelCount > 0 ? channelCount : 1,
                        sampleRate > 0 ? sampleRate : 16000,
                        bitsPerSample,
                        dataOffset,
                        frameBytes
                );
            }
            // Chunks are padded to an even size.
            pos += 8 + chunkSize + (chunkSize & 1);
        }

        // Reaching here means no data chunk was found; the message tells whether a fmt chunk was
        // at least seen.
        throw new IllegalArgumentException(hasFmt ? "no data chunk found" : "no fmt chunk found");
    }

    /**
     * Combines two bytes, low byte first, into 0..65535; the & 0xFF stops Java's signed bytes from
     * sign-extending.
     */
    public static int readLeShort(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
    }

    /**
     * Reads four bytes, low byte first; the top byte shifted by 24 lands in the sign bit, so
     * values of 0x80000000 and above come back negative.
     */
    public static int readLeInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF)
                | ((buffer[offset + 1] & 0xFF) << 8)
                | ((buffer[offset + 2] & 0xFF) << 16)
                | ((buffer[offset + 3] & 0xFF) << 24);
    }

    /**
     * Writes the low 8 bits of each char as one byte, which fits the ASCII chunk ids.
     */
    public static void writeAscii(ByteArrayOutputStream output, String value) {
        for (int index = 0; index < value.length(); index++) {
            output.write(value.charAt(index) & 0xFF);
        }
    }

    // Writes the low byte followed by a zero high byte.
    public static void writeLeShort(ByteArrayOutputStream output, int value) {
        output.write(value & 0xFF);
        output.write(0);
    }

    /**
     * Emits the four bytes lowest first. Example: 36 + 32000 = 32036 (0x7D24) is written as 24 7D
     * 00 00.
     */
    public static void writeLeInt(ByteArrayOutputStream output, int value) {
        output.write(value & 0xFF);
        output.write((value >> 8) & 0xFF);
        output.write((value >> 16) & 0xFF);
        output.write((value >> 24) & 0xFF);
    }
}
