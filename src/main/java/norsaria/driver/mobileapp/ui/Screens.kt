/*
 * Declares the screens Intro can start as bare BaseActivity subclasses. Each one gets AppCore
 * setup, the stored skin and the shared message boxes and loading view, with no behaviour of its
 * own.
 */
package norsaria.driver.mobileapp.ui

import norsaria.driver.mobileapp.ui.base.BaseActivity

/*
 * The screens Intro hands over to. Their own jobs (permission guide, terms, app key loader,
 * phone number input, safety training) are not part of this program: they are plain screens.
 */
class PermissionCheckActivity : BaseActivity()

class TermActivity : BaseActivity()

class IntroLoadAppKeyActivity : BaseActivity()

class PhonenumInputActivity : BaseActivity()

class SafetyAndHealthActivity : BaseActivity()
