/*
 * Drives the settings area through AppDriver under Robolectric. It opens each settings page and
 * returns, checks how the text pages are formatted, and connects and disconnects a monitor from
 * the device page. It also covers the location dialog shown when connecting is refused, the
 * battery thresholds, and choosing or cancelling a language. Tests that connect put app.monitor in
 * range first, then wait with advanceUntil or waitUntil for the link to change state.
 */
package com.elmevia.compactbtle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.graphics.Typeface;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elmevia.compactbtle.monitor.CompactMonitor;
import com.elmevia.compactbtle.settings.DeviceDetailsFragment;
import com.elmevia.compactbtle.settings.LanguageFragment;
import com.elmevia.compactbtle.settings.ScrollableTextFragment;
import com.elmevia.compactbtle.settings.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void resetRx() {
        // Resetting the Rx plugins after every test keeps hooks from one test out of the next.
        RxJavaPlugins.reset();
    }

    /**
     * Starts the app and clicks the settings button, which is where most tests here begin.
     */
    private static AppDriver toSettings() {
        return new AppDriver().start().click(R.id.settings_btn);
    }

    @Test
    public void settingsShowVersionAndOpenEachPage() {
        AppDriver app = toSettings();
        assertTrue(app.screen() instanceof SettingsFragment);
        // The version text is compared literally, so this expectation must follow the app's
        // version.
        assertEquals("Version 0.7.24", app.text(R.id.Version_Text));
        int[] buttons = {R.id.faq_button, R.id.about_button, R.id.help_button, R.id.device_button, R.id.language_button};
        // Button i must open a page of type pages[i]; the three text buttons all open
        // ScrollableTextFragment.
        Class<?>[] pages = {ScrollableTextFragment.class, ScrollableTextFragment.class, ScrollableTextFragment.class,
                DeviceDetailsFragment.class, LanguageFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            app.click(buttons[i]);
            assertTrue(pages[i].isInstance(app.screen()));
            // Back must return to the settings screen before the next click, because the buttons
            // live on that screen.
            app.activity.onBackPressed();
            assertTrue(app.screen() instanceof SettingsFragment);
        }
    }

    @Test
    public void textPagesShowBoldLargerHeadersAboveBodies() {
        AppDriver app = toSettings();
        int[] buttons = {R.id.faq_button, R.id.about_button, R.id.help_button};
        // Each row pairs the header and body string arrays that the page of the matching button is
        // built from.
        int[][] arrays = {{R.array.FAQ_Headers, R.array.FAQ_Body}, {R.array.About_Headers, R.array.About_Body},
                {R.array.Help_Headers, R.array.Help_Body}};
        for (int i = 0; i < buttons.length; i++) {
            app.click(buttons[i]);
            CharSequence text = ((TextView) app.activity.findViewById(R.id.ResultsText)).getText();
            String header = app.activity.getResources().getStringArray(arrays[i][0])[0];
            String body = app.activity.getResources().getStringArray(arrays[i][1])[0];
            // The page must begin with the first header, a blank line, the first body and another
            // blank line.
            assertTrue(text.toString().startsWith(header + "\n\n" + body + "\n\n"));
            Spanned spanned = (Spanned) text;
            // Spans that cover the first character are the ones applied to the first header.
            StyleSpan[] bold = spanned.getSpans(0, 1, StyleSpan.class);
            RelativeSizeSpan[] size = spanned.getSpans(0, 1, RelativeSizeSpan.class);
            assertEquals(Typeface.BOLD, bold[0].getStyle());
            assertEquals(1.5f, size[0].getSizeChange(), 0f);
            // The bold span must end exactly where the header ends, and the first body, which
            // starts two characters after the header, must carry no StyleSpan.
            assertEquals(header.length(), spanned.getSpanEnd(bold[0]));
            assertEquals(0, spanned.getSpans(header.length() + 2, header.length() + 2 + body.length(), StyleSpan.class).length);
            app.activity.onBackPressed();
        }
    }

    @Test
    public void deviceDetailsConnectAndDisconnectWithOneButton() {
        AppDriver app = toSettings();
        app.click(R.id.device_button);
        // The monitor is put in range before the click so the connect attempt can find it.
        app.monitor.setInRange(true);
        app.click(R.id.connect_button);
        // The link and the serial shown on the page must both be up before the advanceUntil bound
        // runs out.
        assertTrue(app.advanceUntil(() -> app.activity.isConnected() && app.text(R.id.serial_text).equals("CO-1234"), 2));
        assertEquals(app.activity.getString(R.string.details_connected), app.text(R.id.connection_status_text));
        assertEquals(R.drawable.ic_battery_green, app.image(R.id.battery_view));
        // Connecting from the details page must leave the monitor's sensor switched off.
        assertFalse(app.monitor.isSensorOn());
        // The same button toggles the link: a second click disconnects, after which the serial is
        // blank and the battery shows no icon.
        app.click(R.id.connect_button);
        app.waitUntil(() -> !app.activity.isConnected());
        assertEquals("", app.text(R.id.serial_text));
        assertEquals(R.drawable.ic_battery_none, app.image(R.id.battery_view));
    }

    @Test
    public void deviceDetailsShowALinkAlreadyUp() {
        AppDriver app = new AppDriver().start();
        app.monitor.setInRange(true);
        AtomicBoolean connected = new AtomicBoolean();
        // Connects straight from the main screen; the callback records whether the connection
        // succeeded so advanceUntil can wait for it.
        app.activity.scanThenConnect(20, false, (success, device) -> connected.set(success));
        assertTrue(app.advanceUntil(connected::get, 3));
        app.click(R.id.settings_btn).click(R.id.device_button);
        // The details page opened afterwards must show the existing link and its serial without
        // another click.
        assertEquals(app.activity.getString(R.string.details_connected), app.text(R.id.connection_status_text));
        assertEquals("CO-1234", app.text(R.id.serial_text));
        app.click(R.id.connect_button);
        // Disconnecting at the end leaves no open link behind the test.
        app.waitUntil(() -> !app.activity.isConnected());
    }

    @Test
    public void afterTheAppWasAwayConnectReachesTheMonitorNowInRange() {
        AppDriver app = toSettings().click(R.id.device_button);
        app.monitor.setInRange(true);
        app.click(R.id.connect_button);
        assertTrue(app.advanceUntil(() -> app.text(R.id.serial_text).equals("CO-1234"), 3));
        // Pausing and stopping the activity must bring the link down before the first monitor
        // leaves range.
        app.controller.pause().stop();
        app.waitUntil(() -> !app.activity.isConnected());
        app.monitor.setInRange(false);
        // A second monitor, with a different address and serial, is made and put in range only
        // after the activity has resumed.
        CompactMonitor other = new CompactMonitor("C0:FF:EE:00:00:02", "CO-5678", 4000);
        app.controller.start().resume();
        other.setInRange(true);
        app.click(R.id.connect_button);
        // Connecting again must reach the new monitor, which shows up as its serial.
        assertTrue(app.advanceUntil(() -> app.text(R.id.serial_text).equals("CO-5678"), 3));
    }

    @Test
    public void deviceDetailsShowPermissionDialogWhenClientIsNotReady() {
        AppDriver app = new AppDriver(true, false).start().click(R.id.settings_btn).click(R.id.device_button);
        app.click(R.id.connect_button);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Clicking connect must open a MaterialDialog with the location text and leave the status
        // at disconnected.
        assertEquals(app.activity.getString(R.string.Location_Content), dialog.getContentView().getText().toString());
        assertEquals(app.activity.getString(R.string.details_disconnected), app.text(R.id.connection_status_text));
    }

    @Test
    public void batteryLevelsMapToHighMediumLow() {
        // The three values test both sides of the thresholds: 67 is high, 34 is medium and 33 is
        // low.
        assertEquals(DeviceDetailsFragment.HIGH, DeviceDetailsFragment.batteryToState(67));
        assertEquals(DeviceDetailsFragment.MEDIUM, DeviceDetailsFragment.batteryToState(34));
        assertEquals(DeviceDetailsFragment.LOW, DeviceDetailsFragment.batteryToState(33));
    }

    @Test
    public void chosenLanguageIsSavedAndAppliedAtNextStart() {
        AppDriver app = toSettings().click(R.id.language_button);
        app.click(R.id.lang2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog is what saves the chosen language.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.screen();
        // Choosing lang2 must store "Russian" under "language" in the "Standard" preferences.
        assertEquals("Russian", app.activity.getSharedPreferences("Standard", Context.MODE_PRIVATE).getString("language", ""));
        // The activity is destroyed so that the next launch has to read the saved language when it
        // starts.
        app.controller.pause().stop().destroy();

        NavigationActivity next = Robolectric.setupActivity(NavigationActivity.class);
        // A new activity must show the breath test button's label in the saved language.
        assertEquals("Дыхательный тест", ((TextView) next.findViewById(R.id.breath_test_btn)).getText().toString());
    }

    @Test
    public void cancelledLanguageReturnsToSettings() {
        AppDriver app = toSettings().click(R.id.language_button);
        app.click(R.id.lang3);
        // Cancelling must return to settings without saving, so the preference keeps the default
        // empty value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(app.screen() instanceof SettingsFragment);
        assertEquals("", app.activity.getSharedPreferences("Standard", Context.MODE_PRIVATE).getString("language", ""));
    }
}
