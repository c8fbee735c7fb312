package norsaria.driver.mobileapp.ui.intro;

import norsaria.driver.mobileapp.ui.base.BaseActivity;

/**
 * Written by hand in place of the class Hilt's processor would generate for Intro: the screen
 * injects nothing, so it only passes on to BaseActivity.
 */
public abstract class Hilt_Intro extends BaseActivity {
}
