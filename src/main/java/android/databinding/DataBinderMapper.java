/*
 * Resolves a layout id to its generated binding class, and a root view's tag back to a layout id.
 * getDataBinder checks the root view's tag against the layout name before it builds the binding.
 * getLayoutId does the reverse mapping from the tag string. Both methods recognise the same seven
 * layouts; any other input yields null or 0.
 */
package android.databinding;

import android.view.View;

import com.cyleto.ry.R;
import com.cyleto.ry.databinding.EqSeekbarsBinding;
import com.cyleto.ry.databinding.EqualizerPageBinding;
import com.cyleto.ry.databinding.LampColorBinding;
import com.cyleto.ry.databinding.LampLightBinding;
import com.cyleto.ry.databinding.LampPageBinding;
import com.cyleto.ry.databinding.MenuBinding;
import com.cyleto.ry.databinding.VolumeSettingsBinding;

/**
 * Maps the app's bound layouts to their binding classes, as a data-binding build generates it for
 * each app. DataBindingUtil and ViewDataBinding call it. A bound layout's root carries the tag
 * "layout/&lt;name&gt;_0".
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 18;

    public DataBinderMapper() {
    }

    /**
     * The layout id picks the binding class, and checkTag throws before anything is built if the
     * root's tag does not match. For example, id lb_lamp with tag "layout/lb_lamp_0" builds a
     * LampPageBinding, while the same id with tag "layout/lb_eq_0" throws
     * IllegalArgumentException.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        final Object tag = view.getTag();
        if (layoutId == R.layout.lb_eq) {
            checkTag(tag, "lb_eq");
            return new EqualizerPageBinding(bindingComponent, view);
        } else if (layoutId == R.layout.lb_eq_volume) {
            checkTag(tag, "lb_eq_volume");
            return new VolumeSettingsBinding(bindingComponent, view);
        } else if (layoutId == R.layout.lb_eq_equilizer) {
            checkTag(tag, "lb_eq_equilizer");
            return new EqSeekbarsBinding(bindingComponent, view);
        } else if (layoutId == R.layout.lb_lamp) {
            checkTag(tag, "lb_lamp");
            return new LampPageBinding(bindingComponent, view);
        } else if (layoutId == R.layout.lb_color_fragment) {
            checkTag(tag, "lb_color_fragment");
            return new LampColorBinding(bindingComponent, view);
        } else if (layoutId == R.layout.lb_light_lamp_fragment) {
            checkTag(tag, "lb_light_lamp_fragment");
            return new LampLightBinding(bindingComponent, view);
        } else if (layoutId == R.layout.menu_layout) {
            checkTag(tag, "menu_layout");
            return new MenuBinding(bindingComponent, view);
        }
        // An id outside the seven bound layouts returns null instead of throwing.
        return null;
    }

    /**
     * A null tag throws RuntimeException. A wrong tag throws IllegalArgumentException naming both
     * the expected layout and the received tag.
     */
    private static void checkTag(Object tag, String layoutName) {
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (!("layout/" + layoutName + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + layoutName + " is invalid. Received: " + tag);
        }
    }

    /**
     * No bound layout has a merge root.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * The inverse of the tag check in getDataBinder. A null or unrecognised tag gives 0, which
     * callers get back in place of a layout id.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/lb_eq_0":
                return R.layout.lb_eq;
            case "layout/lb_eq_volume_0":
                return R.layout.lb_eq_volume;
            case "layout/lb_eq_equilizer_0":
                return R.layout.lb_eq_equilizer;
            case "layout/lb_lamp_0":
                return R.layout.lb_lamp;
            case "layout/lb_color_fragment_0":
                return R.layout.lb_color_fragment;
            case "layout/lb_light_lamp_fragment_0":
                return R.layout.lb_light_lamp_fragment;
            case "layout/menu_layout_0":
                return R.layout.menu_layout;
        }
        return 0;
    }

    /**
     * The layouts declare no variables, so the only id is 0, "_all".
     */
    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
