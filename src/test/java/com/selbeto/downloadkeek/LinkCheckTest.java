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
        List<ItemLinks> rows = Device.rows(Device.share(
                "Song https://www.youtube.com/watch?v=yt1 other https://youtu.be/yt2 gone https://www.youtube.com/watch?v=nothere"));

        ItemLinks song = rows.get(0);
        assertEquals(0, song.getError());
        assertEquals("sample_song_video", song.getName());
        assertEquals("MP4", song.getMime());
        assertEquals(2048, song.getSize());
        assertTrue(song.getLinkDownload(), song.getLinkDownload().endsWith("/media/youtube/yt1.18.mp4"));
        assertEquals(4, song.getMultiLink().size());

        assertTrue(rows.get(1).getLinkDownload(), rows.get(1).getLinkDownload().endsWith("/media/youtube/yt2.36.3gp"));
        assertEquals(900, rows.get(1).getSize());

        assertEquals(10, rows.get(2).getError());
        assertEquals("This video is unavailable.", rows.get(2).getState());
    }

    @Test
    public void instagramVideoAndPhoto() {
        List<ItemLinks> rows = Device.rows(Device.share(
                "Beach https://www.instagram.com/p/insV1/ coffee https://www.instagram.com/p/insP1/"));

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
        assertEquals("my_song", rows.get(0).getName());
        assertEquals("MP3", rows.get(0).getMime());
        assertEquals(5000, rows.get(0).getSize());
        assertEquals("http://music.example.com/a/song.mp3", rows.get(0).getLinkDownload());

        assertEquals(11, rows.get(1).getError());
    }

    @Test
    public void shortLinkIsCheckedAsWhereItLeads() {
        ItemLinks row = Device.rows(Device.share("Short one https://bit.ly/yt1short")).get(0);

        assertEquals(0, row.getError());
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
}
