/*
 * Binds the intro screen's version TextView to the version text the view model exposes for
 * observing.
 */
package norsaria.driver.mobileapp.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import norsaria.driver.mobileapp.R;
import norsaria.driver.mobileapp.ui.intro.IntroViewModel;

/** Binding of activity_intro: the version text follows the view model's. */
public class ActivityIntroBinding extends ViewDataBinding {
    public final TextView tvAppVersion;
    private IntroViewModel m_vm;

    public ActivityIntroBinding(View _root) {
        super(_root);
        tvAppVersion = _root.findViewById(R.id.tv_app_version);
    }

    public IntroViewModel getVm() {
        return m_vm;
    }

    public void setVm(IntroViewModel _vm) {
        m_vm = _vm;
        bind();
    }

    @Override
    protected void bind() {
        // Binding needs both the view model and a lifecycle owner, and without either nothing is
        // observed, so the owner must be set before setVm. The text then updates only while that
        // owner is active.
        if (m_vm == null || getLifecycleOwner() == null) return;
        m_vm.getVersionText().observe(getLifecycleOwner(), tvAppVersion::setText);
    }
}
