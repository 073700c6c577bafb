/*
 * Checks the rules that turn a breath reading into a result. One test checks the band that
 * ResultsFragment.findResult picks on each side of every band edge. The other checks the category
 * title that ResultsDescriptionFragment shows for a reading combined with the two answers, driving
 * the activity through AppDriver.
 */
package com.elmevia.compactbtle;

import static org.junit.Assert.*;

import com.elmevia.compactbtle.breathtest.ResultsDescriptionFragment;
import com.elmevia.compactbtle.breathtest.ResultsFragment;
import com.elmevia.compactbtle.helpers.BundleTransport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class ResultRulesTest {

    @After
    public void resetRx() {
        // Clears any global Rx hooks set during a test so they cannot carry over into the next
        // one.
        RxJavaPlugins.reset();
    }

    @Test
    public void bandEdges() {
        ResultsFragment results = new ResultsFragment();
        // Each pair is {reading, expected band}, taken on both sides of every boundary; for
        // example 6 gives 1 and 7 gives 2, while -1 gives 0.
        int[][] edges = {{-1, 0}, {0, 1}, {6, 1}, {7, 2}, {10, 2}, {11, 3}, {15, 3}, {16, 4}, {20, 4}, {21, 5},
                {25, 5}, {26, 6}, {30, 6}, {31, 7}};
        for (int[] edge : edges) {
            assertEquals("reading " + edge[0], edge[1], results.findResult(edge[0]));
        }
    }

    @Test
    public void scoreGivesCategory() {
        AppDriver app = new AppDriver().start();
        // Each row is {result, Q1, Q2} and must produce the title at the same index in categories;
        // for example {2, 1, 3} must show the moderate title.
        int[][] scores = {{1, 0, 0}, {1, 1, 1}, {2, 1, 3}, {1, 3, 3}};
        int[] categories = {R.string.ResultNon, R.string.ResultLight, R.string.ResultModerate, R.string.ResultHeavy};
        for (int i = 0; i < scores.length; i++) {
            BundleTransport transport = new BundleTransport();
            transport.result = scores[i][0];
            transport.Q1 = scores[i][1];
            transport.Q2 = scores[i][2];
            // Each row replaces the current screen with a new fragment built from its transport,
            // and the title is read only after moveTo returns.
            app.activity.moveTo(ResultsDescriptionFragment.newInstance(transport));
            assertEquals(app.activity.getString(categories[i]), app.text(R.id.ResultsTextTitle));
        }
    }
}
