/*
 * Opens the sample edition's second article in the article reader, with TextSize and TextToSpeech
 * toolbar items, and drives the speech panel while Robolectric's TextToSpeech shadow records each
 * text handed to the engine. setUp reports a successful init to the engine's listener so the
 * player can speak. Then each test taps the toolbar item, clicks panel buttons through click(),
 * and checks both the spoken texts and the events the reader reported to screen.host.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.R;
import com.sollario.testing.ArticleScreen;
import com.sollario.testing.SampleEdition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

/** Reading the sample's second article (headline and two paragraphs) aloud in the article reader. */
@RunWith(RobolectricTestRunner.class)
public class TTSPlayerTest {
    /**
     * The headline followed by the two paragraphs, in the order the engine should receive them.
     * Index 2 is the paragraph the seek test jumps to, and subList(1, 3) is what resuming from the
     * second entry should speak.
     */
    private static final List<String> PARAGRAPHS = List.of("Story 2", "First paragraph of story 2.", "Second paragraph.");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ArticleScreen screen;
    private Activity activity;
    private PSTextToSpeechView view;
    private ShadowTextToSpeech engine;

    @Before
    public void setUp() {
        screen = new ArticleScreen(tmp.getRoot(), "TextSize", "TextToSpeech");
        activity = screen.openArticle(SampleEdition.EDITION_GUID + "a2");
        // Waits for the article HTML and finishes the page load, so the article text exists before
        // the panel reads it.
        ArticleScreen.webView(screen.page());
        view = activity.findViewById(R.id.psTextToSpeechView);
        // The engine created while the article opened; the shadow exposes its listener and its
        // spoken texts.
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The listener is called by hand with SUCCESS because playback depends on a successful
        // init.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void tearDown() {
        // Destroys both reader activities and stops the server, so no state carries over to the
        // next test.
        screen.close();
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        // Runs every main-looper task the click posted, so speech and status updates are done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) view.findViewById(R.id.tts_status)).getText().toString();
    }

    @Test
    public void playReadsTheParagraphsInOrderThenReportsCompletion() {
        ArticleScreen.tap(activity, "TextToSpeech");
        assertFalse(view.isHidden());
        // Opening the panel must be reported to the host with isVisible true.
        assertEquals(true, screen.host.event("toggleTTSDialog").get("isVisible"));
        click(R.id.tts_play);
        assertEquals(PARAGRAPHS, engine.getSpokenTextList());
        assertEquals(true, screen.host.event("ttsTogglePlay").get("isPlaying"));
        List<String> names = screen.host.names();
        // The completion event comes after all three texts, so it is the last reported name.
        assertEquals("ttsPlayCompleted", names.get(names.size() - 1));
    }

    @Test
    public void seekingToTheThirdParagraphReadsFromThere() {
        ArticleScreen.tap(activity, "TextToSpeech");
        SeekBar seekBar = view.findViewById(R.id.tts_seekbar);
        // Calling the listener directly with fromUser true acts like the user dragging to index 2,
        // the third entry.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.host.event("ttsReaderSeekBarChanged").get("seekBarIndex"));
        click(R.id.tts_play);
        // Only the entry at the seek position and after it is spoken, which here is the last
        // paragraph alone.
        assertEquals(List.of("Second paragraph."), engine.getSpokenTextList());
    }

    @Test
    public void pausingThenReopeningResumesAtTheStoredParagraph() {
        ArticleScreen.tap(activity, "TextToSpeech");
        // This click is not followed by idling, so playback starts but the loop below can stop it
        // partway.
        view.findViewById(R.id.tts_play).performClick();
        SeekBar seekBar = view.findViewById(R.id.tts_seekbar);
        // Runs queued tasks one at a time, up to 50, until the seek bar shows progress 1 (the
        // second entry), so the pause lands there.
        for (int i = 0; i < 50 && seekBar.getProgress() != 1; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // A second click on play pauses, as the isPlaying false event confirms.
        click(R.id.tts_play);
        assertEquals(false, screen.host.event("ttsTogglePlay").get("isPlaying"));
        click(R.id.tts_close);
        ArticleScreen.tap(activity, "TextToSpeech");
        // The stored index 1 is shown one-based, as paragraph 2 of 3.
        assertEquals(activity.getString(R.string.tts_status_paragraph, 2, 3), status());
        // Counts what was spoken before resuming, so only the new texts are compared.
        int spoken = engine.getSpokenTextList().size();
        click(R.id.tts_play);
        List<String> all = engine.getSpokenTextList();
        assertEquals(PARAGRAPHS.subList(1, 3), all.subList(spoken, all.size()));
    }

    @Test
    public void savingKeepsTheSpeechAcrossARestartAndRemovingClearsIt() {
        ArticleScreen.tap(activity, "TextToSpeech");
        // The key the saved audio is stored under, derived from the article's URL by the cache's
        // filename function.
        String guid = BufferedDiskBasedCache.getFilenameForKey("https://www.example.com/" + SampleEdition.EDITION_GUID + "a2");
        click(R.id.tts_save);
        // A new manager instance reads the persisted state, as a restarted app would.
        assertTrue(new PSTTSManager(RuntimeEnvironment.getApplication()).isTTSAudioSaved(guid));
        assertTrue(((String) screen.host.event("saveTTS").get("ttsData")).contains("First paragraph of story 2."));
        assertTrue(view.findViewById(R.id.tts_save).isSelected());
        // The save button toggles, so a second click removes the saved speech.
        click(R.id.tts_save);
        assertFalse(new PSTTSManager(RuntimeEnvironment.getApplication()).isTTSAudioSaved(guid));
        assertTrue(screen.host.names().contains("removeTTS"));
    }

    /** The article's own link (infinity://texttospeech) speaks its text through the same player, which sets the page's icon. */
    @Test
    public void theArticlesSpeakLinkReachesThePlayer() {
        android.webkit.WebView webView = ArticleScreen.webView(screen.page());
        // Passing the link to the web view client acts like a tap on it inside the article.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "infinity://texttospeech");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.getLastSpokenText(), engine.getLastSpokenText().contains("First paragraph of story 2."));
        // The player updates the page's speak button through JavaScript evaluated in the web view.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("btnSpeakAloud"));
    }

    @Test
    public void anArticleWithoutTextStartsNoPlayerAndShowsTheFailure() {
        // A body with only an image and a script leaves no readable text; it is set before the
        // panel opens, so the panel reads it.
        screen.page().getPopupContentObject().setBody("<html><body><img src=\"photo.jpg\"><script>var a;</script></body></html>");
        ArticleScreen.tap(activity, "TextToSpeech");
        assertEquals(activity.getString(R.string.tts_status_failed), status());
        assertFalse(view.findViewById(R.id.tts_play).isEnabled());
        assertTrue(engine.getSpokenTextList().isEmpty());
    }

    @Test
    public void openingTextToSpeechClosesTheFontAdjuster() {
        ArticleScreen.tap(activity, "TextSize");
        View fontAdjuster = activity.findViewById(R.id.fontadjusterView);
        assertEquals(View.VISIBLE, fontAdjuster.getVisibility());
        ArticleScreen.tap(activity, "TextToSpeech");
        // Opening the speech panel must hide the font adjuster that the previous tap showed.
        assertTrue(fontAdjuster.getVisibility() != View.VISIBLE);
        assertFalse(view.isHidden());
    }
}
