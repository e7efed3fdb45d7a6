// Stand-in for the Aliyun VOD player SDK 3.x (com.aliyun.vodplayer.media) because it is not served here.
// A local file or url to play.
package com.aliyun.vodplayer.media;

public class AliyunLocalSource {
    private final String source;

    private AliyunLocalSource(String source) { this.source = source; }

    public String getSource() { return source; }

    public static class AliyunLocalSourceBuilder {
        private String source;

        public AliyunLocalSourceBuilder setSource(String source) {
            this.source = source;
            return this;
        }

        public AliyunLocalSource build() { return new AliyunLocalSource(source); }
    }
}
