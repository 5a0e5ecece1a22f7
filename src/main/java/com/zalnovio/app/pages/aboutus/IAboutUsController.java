/*
 * Controller contract that adds one call to show the info screen, optionally as a dialog.
 */
package com.zalnovio.app.pages.aboutus;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.IController;

public interface IAboutUsController extends IController {
    void openInfoFragment(FragmentActivity activity, boolean asDialog);
}
