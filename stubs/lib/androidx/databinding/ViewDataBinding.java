/*
 * Stand-in for the data-binding runtime's ViewDataBinding (the runtime is not served by the
 * registries this build reaches): a binding holds its root view and its lifecycle owner, and a
 * generated binding's bind() ties its views to its variables.
 */
package androidx.databinding;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {
    private final View m_root;
    private LifecycleOwner m_lifecycle_owner;

    protected ViewDataBinding(View _root) {
        m_root = _root;
    }

    public View getRoot() {
        return m_root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return m_lifecycle_owner;
    }

    public void setLifecycleOwner(LifecycleOwner _owner) {
        m_lifecycle_owner = _owner;
        // Unlike the library, this stub binds at once here and never observes the owner's
        // lifecycle.
        bind();
    }

    protected abstract void bind();
}
