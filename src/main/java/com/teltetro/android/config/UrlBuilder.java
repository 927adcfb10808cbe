/*
 * Builds the HTTPS endpoint URLs of a platform host by string concatenation. The platform is a
 * bare host with no scheme or trailing slash, and nothing is encoded or checked. Web-service URLs
 * chain through static helpers (/ws, then /ws/teltetro/services, then a suffix), each with an
 * instance twin that uses the stored platform; page and media URLs go directly under the base URL.
 */
package com.teltetro.android.config;

import com.teltetro.android.config.bo.RemoteConfig;

import java.util.Locale;

public class UrlBuilder {

    private final String platform;
    private final String baseUrl;

    public UrlBuilder(RemoteConfig config) {
        this(config.getPlatform());
    }

    public UrlBuilder(String platform) {
        this.platform = platform;
        this.baseUrl = "https://" + platform;
    }

    public String buildIcecastServiceUrl() {
        return buildTeltetroServiceBaseUrl() + "/icecast";
    }

    public static String buildBaseWsUrl(String platform) {
        return "https://"+ platform + "/ws";
    }

    public String buildBaseWsUrl() {
        return buildBaseWsUrl(platform);
    }

    public static String buildTeltetroServiceBaseUrl(String platform) {
        return buildBaseWsUrl(platform) + "/teltetro/services";
    }

    public String buildTeltetroServiceBaseUrl() {
        return buildTeltetroServiceBaseUrl(platform);
    }

    public static String buildJsonServiceUrl(String platform) {
        return buildTeltetroServiceBaseUrl(platform) + "/mobile/json";
    }

    public String buildJsonServiceUrl() {
        return buildJsonServiceUrl(platform);
    }

    public String buildKeyUrl() {
        return baseUrl + "/mobileaccess.php";
    }

    public String buildFreemiumNoMore() {
        return baseUrl + "/wrap/channel/1/freemium_form/mobile=true";
    }

    public String buildGCMUrl() {
        return buildTeltetroServiceBaseUrl() + "/c2dm";
    }

    public final String buildHearingUrl(long hearingId) {
        return baseUrl + "/hearings/" + hearingId;
    }

    public String buildCguUrl() {
        // The language is read from the default locale on each call, e.g. lang=fr, so it follows
        // locale changes.
        return baseUrl + "/plugins/cgu/cgu_ext.php?lang="+ Locale.getDefault().getLanguage();
    }

    /**
     * The id is appended in decimal, e.g. 42 gives /media/podcast-42.mp3; videocasts use the same
     * pattern with .mp4.
     */
    public String buildMediaDownloadUrl(long mediaId) {
        return baseUrl + "/media/podcast-" + mediaId + ".mp3";
    }

    public String buildVideocastDownloadUrl(long mediaId) {
        return baseUrl + "/media/videocast-" + mediaId + ".mp4";
    }

    public final String buildMusicUrl(String streamId) {
        return baseUrl+"/stream/"+streamId+ ".mp3";
    }

    /**
     * Unlike the service URLs, login sits directly under /services, not under /ws/teltetro/services.
     */
    public static String buildLoginUrl(String platform) {
        return "https://"+platform+"/services/mobile/login";
    }

    public String buildLoginUrl() {
        return buildLoginUrl(platform);
    }

    public String buildValidateUrl(String url) {
        return baseUrl+"/validateMail/";
    }
}
