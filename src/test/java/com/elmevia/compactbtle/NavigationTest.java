/*
 * Checks navigation: the saved language applied at start, the disclaimer unlocking only after a
 * scroll to its end, and the answers carried in one BundleTransport under "key". It also covers
 * skipping question two, back and the toolbar arrow, and the home item dropping a connection. Each
 * test starts a fresh AppDriver, and resetRx clears the scheduler hook that AppDriver installs.
 */
package com.elmevia.compactbtle;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import com.elmevia.compactbtle.breathtest.DeviceConnectFragment;
import com.elmevia.compactbtle.breathtest.DisclaimerFragment;
import com.elmevia.compactbtle.breathtest.TestFragment;
import com.elmevia.compactbtle.helpers.BundleTransport;
import com.elmevia.compactbtle.questions.IntroductionFragment;
import com.elmevia.compactbtle.questions.QuestionOneFragment;
import com.elmevia.compactbtle.questions.QuestionTwoFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    @Test
    public void startAppliesSavedLanguageThenShowsHomeWithoutToolbar() {
        // The "language" entry in the "Standard" preferences is written before start, so the
        // activity applies it while it is being created.
        RuntimeEnvironment.getApplication().getSharedPreferences("Standard", Context.MODE_PRIVATE)
                .edit().putString("language", "Japanese").commit();
        AppDriver app = new AppDriver().start();
        assertNotNull(CompactBTLE.getRxBleClient());
        assertNotNull(((CompactBTLE) app.activity.getApplication()).getCOModel());
        assertTrue(app.screen() instanceof HomeFragment);
        assertFalse(app.activity.getSupportActionBar().isShowing());
        assertEquals(Locale.JAPANESE, app.activity.getResources().getConfiguration().locale);
        // The home button's label comes from the Japanese resources, which shows the locale
        // reached the activity's resources.
        assertEquals("呼気テスト", app.text(R.id.breath_test_btn));
        assertTrue(app.activity.findViewById(R.id.settings_btn).isShown());
    }

    @Test
    public void disclaimerWaitsForItsEndThenOpensIntroduction() {
        AppDriver app = new AppDriver().start();
        app.click(R.id.breath_test_btn);
        assertTrue(app.screen() instanceof DisclaimerFragment);
        assertTrue(app.activity.findViewById(R.id.DisclaimerText).isShown());
        // The default language uses only DisclaimerText; the numbered blocks stay hidden.
        assertFalse(app.activity.findViewById(R.id.DisclaimerText1).isShown());
        app.click(R.id.next_Button);
        assertTrue("Continue before the end does nothing", app.screen() instanceof DisclaimerFragment);
        app.activity.onBackPressed();
        assertTrue(app.screen() instanceof HomeFragment);

        app.click(R.id.breath_test_btn);
        // Scrolling to the end is what lets next_Button open the introduction.
        app.scrollToEnd(app.activity.findViewById(R.id.disclaimer_scroll));
        app.click(R.id.next_Button);
        assertTrue(app.screen() instanceof IntroductionFragment);
    }

    @Test
    public void russianDisclaimerShowsItsThreeBlocks() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Standard", Context.MODE_PRIVATE)
                .edit().putString("language", "Russian").commit();
        AppDriver app = new AppDriver().start();
        app.click(R.id.breath_test_btn);
        // Russian swaps the single DisclaimerText for the numbered blocks and also changes the
        // toolbar title.
        assertFalse(app.activity.findViewById(R.id.DisclaimerText).isShown());
        assertTrue(app.activity.findViewById(R.id.DisclaimerText3).isShown());
        assertTrue(app.text(R.id.DisclaimerText1).startsWith("Это приложение"));
        assertEquals("Предупреждение", ((android.widget.TextView) app.activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void answersTravelInOneTransport() {
        AppDriver app = new AppDriver().start();
        app.answerQuestions(R.id.Ten_Button, R.id.Q2_Btn4);
        // The connect screen gets the answers in its arguments: Ten_Button gives Q1 2 and Q2_Btn4
        // gives Q2 3.
        BundleTransport transport = app.screen().requireArguments().getParcelable("key");
        assertEquals(2, transport.Q1);
        assertEquals(3, transport.Q2);
        assertFalse(transport.skipped);
    }

    @Test
    public void iqosSkipsQuestionTwo() {
        AppDriver app = new AppDriver().start();
        // A question-two id of 0 makes answerQuestions stop after question one. The IQOS answer
        // goes straight to the connect screen with skipped set.
        app.answerQuestions(R.id.IQOS_Button, 0);
        assertTrue(app.screen() instanceof DeviceConnectFragment);
        assertTrue(((BundleTransport) app.screen().requireArguments().getParcelable("key")).skipped);
    }

    @Test
    public void backAndArrowGoThroughEachScreen() {
        AppDriver app = new AppDriver().start();
        app.answerQuestions(R.id.Nine_Button, R.id.Q2_Btn1);
        app.activity.onBackPressed();
        assertTrue("connect screen pops itself", app.screen() instanceof QuestionTwoFragment);
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // The toolbar's navigation arrow is found by type among its children and clicked, which
        // steps back like the back key.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(app.screen() instanceof QuestionOneFragment);
        app.activity.onBackPressed();
        // Two backs from question one reach home, where the action bar is hidden again.
        app.activity.onBackPressed();
        assertTrue(app.screen() instanceof HomeFragment);
        assertFalse(app.activity.getSupportActionBar().isShowing());
    }

    @Test
    public void homeItemGoesHomeAndDropsConnection() {
        AppDriver app = new AppDriver().start();
        app.monitor.setReadings(3);
        app.answerQuestions(R.id.Ten_Button, R.id.Q2_Btn2).connect();
        assertTrue(app.advanceTo(TestFragment.class, 10));
        // The action bar shows on the test screen, so its home item can be tapped.
        assertTrue(app.activity.getSupportActionBar().isShowing());
        app.click(R.id.item_home);
        assertTrue(app.screen() instanceof HomeFragment);
        // The disconnect finishes on the Bluetooth threads, hence the wait instead of an immediate
        // assertion.
        app.waitUntil(() -> !app.activity.isConnected());
    }
}
