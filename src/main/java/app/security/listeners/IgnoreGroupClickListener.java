package app.security.listeners;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * An {@link ExpandableListView.OnGroupClickListener} that consumes all group clicks and does nothing else.
 */
public final class IgnoreGroupClickListener implements ExpandableListView.OnGroupClickListener {
    public static final IgnoreGroupClickListener INSTANCE = new IgnoreGroupClickListener();

    @Override
    public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
        // Returning true marks the click handled, so a tap never expands or collapses the group.
        return true;
    }
}
