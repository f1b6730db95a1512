/*
 * Tests each site's link check from end to end. A text holding several links is shared to
 * MainActivity, every link becomes one row of New download, and Device.settle waits for the checks
 * before the rows are read. Sites answers the requests, so every name, size and link asserted here
 * comes from its replies. Rows keep the order of the links in the text, so rows.get(i) is the i-th
 * link.
 */
package com.selbeto.downloadkeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbeto.downloadkeek.adapter.ItemLinks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Each site's link check, run as the app runs it: text shared to MainActivity, one row a link,
 * checked against the sites stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkCheckTest {

    @Before
    public void setUp() {
        Device.prepare();
    }

    @Test
    public void youTubePicksItag18ElseTheFirstAndShowsTheSiteReason() {
        // Names come from the page when it gives a title, as with "sample_song_video" here, not
        // from the word before the link.
        List<ItemLinks> rows = Device.rows(Device.share(
                "Song https://www.youtube.com/watch?v=yt1 other https://youtu.be/yt2 gone https://www.youtube.com/watch?v=nothere"
                        + " untagged https://www.youtube.com/watch?v=yt3"));

        ItemLinks song = rows.get(0);
        assertEquals(0, song.getError());
        assertEquals("sample_song_video", song.getName());
        assertEquals("MP4", song.getMime());
        assertEquals(2048, song.getSize());
        // Of yt1's four formats, the one with itag 18 is taken. yt2 has no itag 18, so its first
        // format, itag 36 as 3gp, is taken instead.
        assertTrue(song.getLinkDownload(), song.getLinkDownload().endsWith("/media/youtube/yt1.18.mp4"));
        assertEquals(4, song.getMultiLink().size());

        assertTrue(rows.get(1).getLinkDownload(), rows.get(1).getLinkDownload().endsWith("/media/youtube/yt2.36.3gp"));
        assertEquals(900, rows.get(1).getSize());

        // A video the site reports as missing gives error 10, and the row's state shows the site's
        // own reason.
        assertEquals(10, rows.get(2).getError());
        assertEquals("This video is unavailable.", rows.get(2).getState());

        // A format without an itag is left out; the others are still read.
        assertTrue(rows.get(3).getLinkDownload(), rows.get(3).getLinkDownload().endsWith("/media/youtube/yt3.36.3gp"));
        assertEquals(1, rows.get(3).getMultiLink().size());
    }

    @Test
    public void instagramVideoAndPhoto() {
        List<ItemLinks> rows = Device.rows(Device.share(
                "Beach https://www.instagram.com/p/insV1/ coffee https://www.instagram.com/p/insP1/"));

        // A video post gives an MP4 with a separate thumbnail. A photo post gives the JPG itself
        // as the download.
        ItemLinks video = rows.get(0);
        assertEquals("MP4", video.getMime());
        assertEquals("sunset_at_the_beach_by_beachlover", video.getName());
        assertEquals(3000, video.getSize());
        assertTrue(video.getLinkDownload().endsWith("/media/instagram/insV1.mp4"));
        assertTrue(video.getUrlThumbnail().endsWith("/media/instagram/insV1.jpg"));

        ItemLinks photo = rows.get(1);
        assertEquals(0, photo.getError());
        assertEquals("JPG", photo.getMime());
        assertTrue(photo.getLinkDownload().endsWith("/media/instagram/insP1.jpg"));
    }

    @Test
    public void directFileTakesItsTypeAndSizeAndA404IsAnHttpError() {
        List<ItemLinks> rows = Device.rows(Device.share(
                "My song http://music.example.com/a/song.mp3 lost http://music.example.com/a/nope.mp3"));

        assertEquals(0, rows.get(0).getError());
        // Without a page title, the name is the text before the link, lower-cased with spaces
        // turned to underscores. Type and size come from the file's own response.
        assertEquals("my_song", rows.get(0).getName());
        assertEquals("MP3", rows.get(0).getMime());
        assertEquals(5000, rows.get(0).getSize());
        assertEquals("http://music.example.com/a/song.mp3", rows.get(0).getLinkDownload());

        // The 404 for nope.mp3 gives error 11; EntryPointsTest's ignore test starts from this same
        // row.
        assertEquals(11, rows.get(1).getError());
    }

    @Test
    public void shortLinkIsCheckedAsWhereItLeads() {
        ItemLinks row = Device.rows(Device.share("Short one https://bit.ly/yt1short")).get(0);

        assertEquals(0, row.getError());
        // The short link is followed first, so the row takes the type and download of the video it
        // leads to, just as yt1 shared directly would.
        assertEquals(3, row.getType());
        assertEquals("MP4", row.getMime());
        assertTrue(row.getLinkDownload(), row.getLinkDownload().endsWith("/media/youtube/yt1.18.mp4"));
    }

    @Test
    public void pageWithoutMediaFallsBackToSavedeo() {
        List<ItemLinks> rows = Device.rows(Device.share(
                "Holiday http://www.example.com/watch/clip42 again https://bit.ly/clippage"));

        for (ItemLinks row : rows) {
            assertEquals(0, row.getError());
            assertEquals("MP4", row.getMime());
            assertEquals(2500, row.getSize());
            assertTrue(row.getLinkDownload().endsWith("/media/files/clip42.mp4"));
            assertEquals(2, row.getMultiLink().size());
        }
        assertEquals(2, rows.size());
    }

    @Test
    public void keekVideoAndAKeekWithoutIt() {
        List<ItemLinks> rows = Device.rows(Device.share("Rain https://www.keek.com/keek/kk1 gone https://k.to/kk2"
                + " stream https://www.keek.com/keek/kk3"));

        assertEquals(0, rows.get(0).getError());
        assertEquals("dancing_in_the_rain", rows.get(0).getName());
        assertEquals("MP4", rows.get(0).getMime());
        assertEquals(2200, rows.get(0).getSize());
        assertTrue(rows.get(0).getUrlImage().endsWith("/media/keek/kk1.jpg"));

        // kk2's page has no video, which gives error 6.
        assertEquals(6, rows.get(1).getError());

        // The video is only in the player-stream tag's value.
        assertEquals(0, rows.get(2).getError());
        // kk3 has no plain video link, so its download is the .stream.mp4 found in that tag.
        assertTrue(rows.get(2).getLinkDownload(), rows.get(2).getLinkDownload().endsWith("/media/keek/kk3.stream.mp4"));
        assertEquals(2000, rows.get(2).getSize());
    }

    @Test
    public void vineTakesThePlayerStream() {
        ItemLinks row = Device.rows(Device.share("Cat https://vine.co/v/vn1")).get(0);

        assertEquals(0, row.getError());
        assertEquals("catfan_funny_cat_loop", row.getName());
        assertEquals("MP4", row.getMime());
        assertEquals(1700, row.getSize());
        // The download and the thumbnail are both taken from the page's player tags.
        assertTrue(row.getLinkDownload().endsWith("/media/vine/vn1.mp4"));
        assertTrue(row.getUrlThumbnail().endsWith("/media/vine/vn1.jpg"));
    }

    @Test
    public void tumblrPhotoAudioVideoAndOtherPosts() {
        List<ItemLinks> rows = Device.rows(Device.share("a https://someblog.tumblr.com/post/tp1/autumn"
                + " b https://someblog.tumblr.com/post/ta1/night c https://someblog.tumblr.com/post/tv1"
                + " d https://someblog.tumblr.com/post/tt1 e https://someblog.tumblr.com/post/tv2"));

        ItemLinks photo = rows.get(0);
        assertEquals("JPG", photo.getMime());
        assertEquals(2, photo.getMultiLink().size());
        // A post with two photos lists both in its multi-link, and the first is the download.
        assertTrue(photo.getLinkDownload().endsWith("/media/tumblr/tp1.1.jpg"));

        ItemLinks audio = rows.get(1);
        assertEquals(0, audio.getError());
        assertEquals("night_song_the_band", audio.getName());
        assertEquals("MP3", audio.getMime());
        // The audio download keeps the query the site gave it, play_key included.
        assertEquals("https://someblog.tumblr.com/audio_file/someblog/ta1/tumblr_ta1?play_key=keyta1", audio.getLinkDownload());
        assertEquals(2600, audio.getSize());

        ItemLinks video = rows.get(2);
        assertEquals("MP4", video.getMime());
        assertEquals(3100, video.getSize());
        assertTrue(video.getLinkDownload().endsWith("/media/tumblr/tv1.mp4"));

        // A text post without media gives error 7.
        assertEquals(7, rows.get(3).getError());

        // A video source without a type takes its extension from the link.
        assertEquals("MP4", rows.get(4).getMime());
        // Both video posts save to the same folder, including the one whose source has no type.
        assertEquals(rows.get(2).getDir(), rows.get(4).getDir());
    }

    @Test
    public void soundCloudThroughSavedeoElseClipconverterElseTheDownloader() {
        List<ItemLinks> rows = Device.rows(Device.share("a https://soundcloud.com/dj/track1 b https://soundcloud.com/dj/track2"
                + " c https://soundcloud.com/dj/track3 d https://soundcloud.com/dj/none"));

        // The four tracks walk the sources in turn. track1 is served by the first, with a large
        // thumbnail, track2 by the second and track3 by the third as M4A. "none" is found by no
        // source and ends with error 3.
        assertEquals("track_one", rows.get(0).getName());
        assertEquals("MP3", rows.get(0).getMime());
        assertEquals(4100, rows.get(0).getSize());
        assertTrue(rows.get(0).getUrlThumbnail(), rows.get(0).getUrlThumbnail().endsWith("dj-track1.large.jpg"));

        assertTrue(rows.get(1).getLinkDownload().endsWith("/media/soundcloud/dj-track2.clipconverter.mp3"));
        assertEquals("track_two", rows.get(1).getName());
        assertEquals(4200, rows.get(1).getSize());

        assertTrue(rows.get(2).getLinkDownload().endsWith("/media/soundcloud/dj-track3.downloader.m4a"));
        assertEquals("M4A", rows.get(2).getMime());
        assertEquals(4300, rows.get(2).getSize());

        assertEquals(3, rows.get(3).getError());
    }

    @Test
    public void twitterVideoImagesAndALinkInTheText() {
        List<ItemLinks> rows = Device.rows(Device.share("a https://twitter.com/someone/status/tw1 b https://twitter.com/someone/status/tw2"
                + " c https://twitter.com/someone/status/tw3 d https://twitter.com/someone/status/tw4"));

        assertEquals("look_at_thisclip", rows.get(0).getName());
        assertEquals("MP4", rows.get(0).getMime());
        // tw1 and tw2 both end on twimg.com video files, and tw3 gives two images. tw4 has no
        // media but a link in its text, so its row becomes that link's video, with type 3 as for
        // the short link.
        assertTrue(rows.get(0).getLinkDownload().endsWith("twimg.com/media/twitter/tw1.mp4"));
        assertTrue(rows.get(1).getLinkDownload().endsWith("twimg.com/media/twitter/tw2.savedeo.mp4"));

        assertEquals("JPG", rows.get(2).getMime());
        assertEquals(2, rows.get(2).getMultiLink().size());

        assertEquals(3, rows.get(3).getType());
        assertTrue(rows.get(3).getLinkDownload().endsWith("/media/youtube/yt1.18.mp4"));
    }
}
