package android.databinding;

/**
 * The app's binding component, which a data-binding build generates for each app. This app has no
 * binding adapters that need an instance, so it declares no members; the default component is
 * null.
 */
public interface DataBindingComponent {
}
