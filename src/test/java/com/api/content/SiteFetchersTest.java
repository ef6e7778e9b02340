/*
 * One Robolectric test that walks the SiteServer's corpus and takes the first book of each source
 * type. For each book it checks the fetcher chosen for the id, the parsed title and author, and
 * the number of non-volume chapters. It also checks that the second chapter's text lands in the
 * local cache file. The server starts once for the class and stops after it.
 */
package com.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.facebook.soloader.SoLoader;
import com.milevia.ui.XApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.SiteServer;

/**
 * For each of the ten sources, its first corpus book read through the source's fetcher from the
 * stand-in site: the book page, the chapter list and the second chapter's text as cached for the
 * reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteFetchersTest {
    private static SiteServer server;

    @BeforeClass
    public static void startSites() throws Exception {
        SoLoader.setInTestMode(); // no native libraries for Fresco here; XApp starts after this
        server = SiteServer.start();
    }

    @AfterClass
    public static void stopSites() {
        server.stop();
    }

    @Test
    public void eachSourceReadsBookDirectoryAndChapterFromItsSite() throws Exception {
        // The server's parser rules are installed before the collection is initialised.
        XApp.getInstance().setParserModel(server.parserModel());
        BookContentFetcherCollection.Init();
        Set<Integer> sources = new HashSet<>();
        for (SiteServer.Book b : server.books) {
            // Set.add returns false for a source already seen, so only the first book of each
            // source is checked.
            if (!sources.add(b.srcType)) continue;
            String id = b.fullId();
            BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(id);
            assertEquals(id, b.srcType, fetcher.getType());

            BBNovel novel = fetcher.getBook(id, b.dirId);
            assertNotNull(id, novel);
            assertEquals(id, b.title, novel.title);
            assertEquals(id, b.author, novel.author);

            BaseBook book = BaseBook.createBaseBook(novel);
            List<Chapter> chapters = new ArrayList<>();
            for (Chapter c : fetcher.getDirectoryFromNetAndSaveSync(book)) {
                // Volume headings are not chapters; skipping them lets the count match the corpus.
                if (!c.isVolume()) chapters.add(c);
            }
            assertEquals(id, b.chapters.size(), chapters.size());
            book.setChapterCount(chapters.size());

            // Index 1 is the second chapter, so each checked book needs at least two.
            String chapterId = chapters.get(1).id;
            File cache = new File(BookContentFetcherCollection.getChapterLocalCachePath(book, chapterId));
            // Deleted first, so the file read below can only come from this fetch.
            cache.delete();
            BookContentFetcherCollection.getChapterContentFromNetSync(book, chapterId);
            // The cache file is read as UTF-16LE. Each corpus paragraph is checked by containment,
            // so extra markup or spacing around it does not matter.
            String text = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_16LE);
            for (String paragraph : b.chapters.get(1).text.split("\n")) {
                assertTrue(id + ": " + text, text.contains(paragraph));
            }
        }
        // Ten distinct source types must have been met.
        assertEquals(10, sources.size());
    }
}
