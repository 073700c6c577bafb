/*
 * Navigation contract for fragments: show a fragment, optionally tagged, return to a tag, and set
 * the title.
 */
package com.elmevia.compactbtle.interfaces;

import androidx.fragment.app.Fragment;

public interface Navigable {
    void moveTo(Fragment fragment);

    void moveTo(Fragment fragment, String tag);

    void backTo(String tag);

    void setTitle(String title);
}
