/*
 * Unit checks for the media extractors and related parsing: M3u8Extractor helpers and playlists,
 * MediaInfo name and download-URL fallbacks, and Mp4Extractor matching, domain rules and repeat
 * suppression. They also cover CountryDomains parsing and YoutubeExtractor when its video info is
 * too short. Files are written into a TemporaryFolder and served over HTTP through serve from
 * AppTestCase, so extractors fetch them as real URLs.
 */
package com.downloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExtractorRulesTest extends AppTestCase {
    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * substringBetween returns the text after the start marker up to the end marker, or to the end
     * when that marker is null, and null when the start is absent. parseIntOrZero gives 0 for
     * non-numeric or null input. A playlist of plain segments yields one format with no quality,
     * named from its last two path parts as "tv_show".
     */
    @Test
    public void m3u8HelpersAndPlainMediaPlaylist() throws Exception {
        M3u8Extractor extractor = new M3u8Extractor();
        assertEquals("9.5", extractor.substringBetween("#EXTINF:9.5,", "#EXTINF:", ","));
        assertEquals("800", extractor.substringBetween("BANDWIDTH=800", "BANDWIDTH=", ","));
        assertEquals("a,b", extractor.substringBetween("x=a,b", "x=", null));
        assertNull(extractor.substringBetween("#EXTINF", "BANDWIDTH=", ","));
        assertEquals(42, extractor.parseIntOrZero("42"));
        assertEquals(0, extractor.parseIntOrZero("4x"));
        assertEquals(0, extractor.parseIntOrZero(null));

        Files.write(temp.newFolder("tv").toPath().resolve("show.m3u8"),
                "#EXTM3U\n#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n".getBytes());
        extractor.currentUrl = serve(temp.getRoot()) + "/tv/show.m3u8";
        MediaInfo info = extractor.buildTask();
        assertEquals(1, info.getFormats().size());
        assertEquals(extractor.currentUrl, info.getUrl());
        assertNull(info.getFormats().get(0).getQuality());
        assertEquals("tv_show", info.getName());
    }

    /**
     * The name falls back from an explicit name to the URL's file stem, and to the URL's MD5 when
     * that stem is empty as in "/.mp4". The download URL is the format URL until a page URL is
     * set.
     */
    @Test
    public void mediaInfoNameFallbacksAndDownloadUrl() {
        MediaInfo info = new MediaInfo();
        info.setFormats(formats("http://host/dir/clip.mp4", "mp4"));
        assertEquals("clip", info.getName());
        assertEquals("http://host/dir/clip.mp4", info.getDownloadUrl());
        info.setFormats(formats("http://host/dir/.mp4", "mp4"));
        assertEquals(CommonUtils.md5("http://host/dir/.mp4"), info.getName());
        info.setName("named");
        info.setPageUrl("page");
        assertEquals("named", info.getName());
        assertEquals("page", info.getDownloadUrl());
    }

    @Test
    public void mp4ExtractorSkipsNbaPagesAndStripsQuery() {
        Mp4Extractor extractor = new Mp4Extractor();
        assertTrue(extractor.isSupportedUrl("http://cdn.example/a.mp4"));
        assertTrue(extractor.isSupportedUrl("http://cdn.example/a.mp4?t=1"));
        assertFalse(extractor.isSupportedUrl("http://cdn.example/a.mp4x"));
        extractor.setTag("http://www.nba.com/video/1");
        assertFalse(extractor.isSupportedUrl("http://cdn.example/a.mp4"));
        extractor.currentUrl = "http://cdn.example/a.mp4?t=1";
        MediaInfo info = extractor.buildTask();
        assertEquals("http://cdn.example/a", info.getDownloadUrl());
        assertEquals("http://cdn.example/a.mp4?t=1", info.getUrl());
    }

    /**
     * A domain rule matches the listed domain and its subdomains but not a different top-level
     * domain. The parser returns null for malformed or null JSON, an empty list for "[]", and null
     * domains when the key is absent. After merging the ALL rule and then the US rule, a URL on
     * a.example is refused.
     */
    @Test
    public void countryDomainsMatchSubdomainsAndParserRejectsBadJson() {
        CountryDomains rules = new CountryDomains();
        rules.setDomains(new HashSet<>(Arrays.asList("example.com")));
        assertTrue(rules.matchesUrl("http://video.example.com/a.mp4"));
        assertFalse(rules.matchesUrl("http://example.org/a.mp4"));

        CountryDomainsParser parser = new CountryDomainsParser();
        assertNull(parser.parseCountryDomains("{not json"));
        assertNull(parser.parseCountryDomains(null));
        assertEquals(0, parser.parseCountryDomains("[]").size());
        ArrayList<CountryDomains> list = parser.parseCountryDomains(
                "[{\"country_id\":\"US\"},{\"country_id\":\"ALL\",\"domains\":[\"a.example\"]}]");
        assertEquals("US", list.get(0).getCountryId());
        assertNull(list.get(0).getDomains());
        assertEquals(new HashSet<>(Arrays.asList("a.example")), list.get(1).getDomains());
        Mp4Extractor extractor = new Mp4Extractor();
        extractor.mergeDomainRules(list.get(1));
        extractor.mergeDomainRules(list.get(0));
        assertFalse(extractor.submitUrl("http://a.example/a.mp4"));
    }

    /**
     * submitUrl refuses the same URL twice in a row and accepts it again after clearLastUrl.
     * settle lets work queued by the accepted submits finish.
     */
    @Test
    public void submitUrlIgnoresRepeatedUrlUntilCleared() throws Exception {
        Mp4Extractor extractor = new Mp4Extractor();
        assertTrue(extractor.submitUrl("http://cdn.example/a.mp4"));
        assertFalse(extractor.submitUrl("http://cdn.example/a.mp4"));
        extractor.clearLastUrl();
        assertTrue(extractor.submitUrl("http://cdn.example/a.mp4"));
        settle();
    }

    /**
     * Maps the youtube server to a local folder whose get_video_info holds only "status=fail". The
     * extractor must still build a task with a title, the video id "abc" as download URL, two
     * formats and a sized webm entry. It then serves the stored stub response without its title
     * and expects two formats again.
     */
    @Test
    public void youtubeFallsBackToSafeshareWhenGetVideoInfoIsShort() throws Exception {
        Files.write(temp.newFile("get_video_info").toPath(), "status=fail".getBytes());
        SettingsStore.getInstance().setServer("http://www.youtube.com", serve(temp.getRoot()));
        YoutubeExtractor extractor = new YoutubeExtractor();
        String url = "http://www.youtube.com/watch?v=abc";
        assertTrue(extractor.isSupportedUrl(url));
        extractor.currentUrl = url;
        MediaInfo info = extractor.buildTask();
        assertEquals("Stand-in video", info.getName());
        assertEquals("abc", info.getDownloadUrl());
        assertEquals(2, info.getFormats().size());
        VideoFormat webm = info.getFormats().get(1);
        assertEquals("webm", webm.getContainer());
        assertEquals("3.15 MB", webm.getQuality());
        assertEquals("https://r1.googlevideo.example/videoplayback?itag=22&clen=5242880&sig=1", info.getUrl());
        // The stored stub response is read from stubs/server relative to the working directory.
        String text = new String(Files.readAllBytes(new File("stubs/server/get_video_info").toPath()));
        Files.write(new File(temp.getRoot(), "get_video_info").toPath(), text.replace("title=Stand-in%20video&", "").getBytes());
        assertEquals(2, extractor.buildTask().getFormats().size());
    }

    private static ArrayList<VideoFormat> formats(String url, String container) {
        VideoFormat format = new VideoFormat();
        format.setUrl(url);
        format.setContainer(container);
        return new ArrayList<>(Arrays.asList(format));
    }
}
