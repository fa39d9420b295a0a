/*
 * A fragment that declares nothing of its own, so it behaves exactly as the base androidx
 * Fragment.
 */
package unnamed;

public final class EmptyFragment extends androidx.fragment.app.Fragment {
}
