/*
 * Stand-in for the data-binding runtime's DataBindingUtil (not served by the registries this
 * build reaches): sets the layout as the activity's content and makes the binding class that the
 * data-binding compiler would name after it (activity_intro -> databinding.ActivityIntroBinding).
 */
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity _activity, int _layout_id) {
        _activity.setContentView(_layout_id);
        View root = ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder name = new StringBuilder();
        for (String part : _activity.getResources().getResourceEntryName(_layout_id).split("_")) {
            if (!part.isEmpty()) name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            // Unlike the library, which asks its generated mapper, this stub loads the binding
            // class by name and throws when it is missing.
            Class<?> binding = Class.forName(_activity.getPackageName() + ".databinding." + name + "Binding");
            return (T) binding.getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no binding for layout " + name, e);
        }
    }
}
