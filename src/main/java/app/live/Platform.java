/*
 * Lists the two supported platforms by their wire codes. fromCode trims its input and maps null,
 * empty or unknown values to DOUYIN.
 */
package app.live;

public enum Platform {
  DOUYIN("douyin"),
  WECHAT_CHANNELS("wechat_channels");

  public final String code;

  Platform(String code) {
    this.code = code;
  }

  public static Platform fromCode(String value) {
    String normalized = value == null ? "" : value.trim();
    for (Platform platform : values()) {
      if (platform.code.equals(normalized)) {
        return platform;
      }
    }
    return DOUYIN;
  }

  public boolean isWechatChannels() {
    return this == WECHAT_CHANNELS;
  }
}
