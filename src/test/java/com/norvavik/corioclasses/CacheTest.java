/*
 * Robolectric tests of Cache, run against the database content that TestSupport prepares, with
 * each test starting from TestSupport.reset. The first cacheSubject call syncs lessons and
 * questions into an encrypted file and prefetches images. A subject with only a title still
 * caches. A later Cache instance reuses the file while the stored version matches, but syncs again
 * once the file is gone.
 */
package com.norvavik.corioclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;
import com.norvavik.corioclasses.models.Subject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void firstCallSyncsPublishedDataAndPrefetchesImages() throws Exception {
        TestSupport.cacheSubject(Cache.getInstance(mApp));

        Subject subject = Cache.getInstance(mApp).getSubject(App.sSubjectId);
        // lesson1's four questions split into three objective ones and the short q10. Each key
        // appears in questions and in one of the two subset maps.
        assertEquals(Set.of("lesson1", "lesson2", "lesson3"), subject.lessons.keySet());
        Subject.Lesson lesson = subject.lessons.get("lesson1");
        assertEquals(Set.of("q01", "q02", "q03", "q10"), lesson.questions.keySet());
        assertEquals(Set.of("q01", "q02", "q03"), lesson.objectives.keySet());
        assertEquals(Set.of("q10"), lesson.shorts.keySet());
        // The stored version 1 is what later calls compare when deciding whether the encrypted
        // file can be reused.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp)
                .getInt("subject_version_" + App.sSubjectId, 0));

        File file = new File(mApp.getFilesDir(), App.sSubjectId);
        // ISO_8859_1 maps every byte to one character, so a plain lesson key anywhere in the file
        // would be found. Only decryption reveals it.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("lesson1"));
        assertTrue(Utils.readFromEncFile(mApp, App.sSubjectId).contains("lesson1"));

        // The prefetch fills Glide's disk cache (its journal and six images) with the subject's,
        // lessons' and questions' images.
        File diskCache = new File(mApp.getCacheDir(), "image_manager_disk_cache");
        TestSupport.idleUntil(() -> diskCache.list() != null && diskCache.list().length > 6);
    }

    @Test
    public void subjectWithoutVersionOrPublishedLessonsIsStillCached() throws Exception {
        // This subject node has neither extra.version nor any lessons.
        FirebaseDatabase.getInstance().getReference("/subjects/bare").setValue(Map.of("extra", Map.of("title", "Bare")));

        TestSupport.cacheSubject(Cache.getInstance(mApp), "bare");
        Subject subject = Cache.getInstance(mApp).getSubject("bare");
        assertEquals("Bare", subject.extra.title);
        // isEmpty shows that Cache leaves an empty lessons map here rather than null.
        assertTrue(subject.lessons.isEmpty());
    }

    @Test
    public void sameVersionReadsEncryptedFileAndMissingFileSyncsAgain() throws Exception {
        TestSupport.cacheSubject(Cache.getInstance(mApp));
        // A new title without a new version: only a sync would see it.
        FirebaseDatabase.getInstance().getReference("/subjects/" + App.sSubjectId + "/extra/title").setValue("New");

        // A new Cache skips the singleton's memory, so the subject must come from the encrypted
        // file.
        Cache cache = new Cache(mApp);
        TestSupport.cacheSubject(cache);
        assertEquals("Physics Basics", cache.getSubject(App.sSubjectId).extra.title);

        // Without the file, a matching version is not enough, and the title New proves a fresh
        // sync.
        assertTrue(new File(mApp.getFilesDir(), App.sSubjectId).delete());
        cache = new Cache(mApp);
        TestSupport.cacheSubject(cache);
        assertEquals("New", cache.getSubject(App.sSubjectId).extra.title);
    }
}
