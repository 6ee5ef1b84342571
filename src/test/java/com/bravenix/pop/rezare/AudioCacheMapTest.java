/*
 * Unit tests of AudioCacheMap. They cover eviction of the oldest entry, with its file, once
 * capacity is passed; merging another map into it; and how file names and paths come from URLs.
 */
package com.bravenix.pop.rezare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastItsCapacityTheOldestEntryGoesWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The callback records its first argument with the success flag, and the assertions show
        // that this argument carries the URL.
        AudioCacheMap map = new AudioCacheMap(2, (filename, path, success) -> deleted.add(filename + " " + success));
        // The cache directory and both files must exist, so that the delete during eviction can
        // succeed and report true.
        new File(map.getDirectory()).mkdirs();
        for (String url : new String[] {"http://a.invalid/1.mp3", "http://a.invalid/2.mp3"}) {
            map.setFilename(url, map.createFilename(url));
            new File(map.getPath(url)).createNewFile();
        }
        File first = new File(map.getPath("http://a.invalid/1.mp3"));
        // A third entry in a map of capacity 2 pushes out the first entry added.
        map.setStatus("http://a.invalid/3.mp3", CacheItem.Status.QUEUED);
        assertFalse(map.hasItem("http://a.invalid/1.mp3"));
        assertFalse(first.exists());
        assertEquals(1, deleted.size());
        assertEquals("http://a.invalid/1.mp3 true", deleted.get(0));
        assertTrue(map.hasItem("http://a.invalid/2.mp3"));
    }

    @Test
    public void mergeAddsMissingEntriesAndCachedOnesOverUncached() {
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("http://a.invalid/kept.mp3", CacheItem.Status.READY);
        current.setStatus("http://a.invalid/both.mp3", CacheItem.Status.NONE);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://a.invalid/both.mp3", true);
        old.setDownloaded("http://a.invalid/new.mp3", true);
        old.setStatus("http://a.invalid/kept.mp3", CacheItem.Status.ERROR);
        // Entries found only in old are added, and a cached entry beats an uncached one. Old's
        // ERROR does not replace current's READY for an entry that neither map has cached.
        current.merge(old);
        assertTrue(current.isCached("http://a.invalid/both.mp3"));
        assertTrue(current.isCached("http://a.invalid/new.mp3"));
        assertEquals(CacheItem.Status.READY, current.getStatus("http://a.invalid/kept.mp3"));
    }

    @Test
    public void fileNamesKeepTheUrlsNameAndDifferByUrl() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String one = map.createFilename("http://a.invalid/x/song.mp3");
        String two = map.createFilename("http://a.invalid/y/song.mp3");
        assertTrue(one.endsWith("song.mp3"));
        assertNotEquals(one, two);
        // Before a filename is set the path is empty; afterwards it is that name inside the cache
        // directory.
        assertEquals("", map.getPath("http://a.invalid/x/song.mp3"));
        map.setFilename("http://a.invalid/x/song.mp3", one);
        assertEquals(new File(map.getDirectory(), one).getPath(), map.getPath("http://a.invalid/x/song.mp3"));
    }
}
