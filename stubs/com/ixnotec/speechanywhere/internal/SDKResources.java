// Stand-in for the speech SDK's resource table (com.ixnotec.speechanywhere.internal.SDKResources, part of the
// vendor SDK that is not bundled; the SDK ships without an R class). It looks each id up by name at run time in
// the host app's resources (src/main/res holds the com_ixnotec_speechanywhere_* resources).
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resource ids of the correction popup, one int field per resource, named like the resource. An id whose
 * resource is missing is 0.
 */
public class SDKResources {
    private static SDKResources instance;

    public final Layouts layout;
    public final Strings string;
    public final Ids id;
    public final Drawables drawable;

    public static class Layouts {
        public int com_ixnotec_speechanywhere_correction_layout;
        public int com_ixnotec_speechanywhere_correction_alternatives_layout;
        public int com_ixnotec_speechanywhere_correction_command_layout;
        public int com_ixnotec_speechanywhere_correction_alternatives_with_command_layout;
        public int com_ixnotec_speechanywhere_correction_layout_item;
    }

    public static class Strings {
        public int com_ixnotec_speechanywhere_correction_layout_cancel;
        public int com_ixnotec_speechanywhere_correction_layout_hint;
        public int com_ixnotec_speechanywhere_correction_layout_hint_no_alternatives;
    }

    public static class Ids {
        public int com_ixnotec_speechanywhere_correction_layout_done_button;
        public int com_ixnotec_speechanywhere_correction_title;
        public int com_ixnotec_speechanywhere_correction_layout_pager;
        public int com_ixnotec_speechanywhere_correction_layout_viewPagerIndicator;
        public int com_ixnotec_speechanywhere_correction_layout_viewPagerCountDots;
        public int com_ixnotec_speechanywhere_correction_layout_alternatives_left;
        public int com_ixnotec_speechanywhere_correction_layout_alternatives_right;
        public int com_ixnotec_speechanywhere_correction_layout_commands;
        public int com_ixnotec_speechanywhere_correction_alternatives_layout_wrapper;
        public int com_ixnotec_speechanywhere_correction_layout_separator;
    }

    public static class Drawables {
        public int com_ixnotec_speechanywhere_correction_layout_active_dot;
        public int com_ixnotec_speechanywhere_correction_layout_inactive_dot;
    }

    public static synchronized SDKResources getInstance(Context context) {
        if (instance == null) {
            instance = new SDKResources(context);
        }
        return instance;
    }

    private SDKResources(Context context) {
        Resources res = context.getResources();
        String pkg = context.getPackageName();

        layout = new Layouts();
        layout.com_ixnotec_speechanywhere_correction_layout = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout", "layout", pkg);
        layout.com_ixnotec_speechanywhere_correction_alternatives_layout = res.getIdentifier("com_ixnotec_speechanywhere_correction_alternatives_layout", "layout", pkg);
        layout.com_ixnotec_speechanywhere_correction_command_layout = res.getIdentifier("com_ixnotec_speechanywhere_correction_command_layout", "layout", pkg);
        layout.com_ixnotec_speechanywhere_correction_alternatives_with_command_layout = res.getIdentifier("com_ixnotec_speechanywhere_correction_alternatives_with_command_layout", "layout", pkg);
        layout.com_ixnotec_speechanywhere_correction_layout_item = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_item", "layout", pkg);

        string = new Strings();
        string.com_ixnotec_speechanywhere_correction_layout_cancel = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_cancel", "string", pkg);
        string.com_ixnotec_speechanywhere_correction_layout_hint = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_hint", "string", pkg);
        string.com_ixnotec_speechanywhere_correction_layout_hint_no_alternatives = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_hint_no_alternatives", "string", pkg);

        id = new Ids();
        id.com_ixnotec_speechanywhere_correction_layout_done_button = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_done_button", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_title = res.getIdentifier("com_ixnotec_speechanywhere_correction_title", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_layout_pager = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_pager", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_layout_viewPagerIndicator = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_viewPagerIndicator", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_layout_viewPagerCountDots = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_viewPagerCountDots", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_layout_alternatives_left = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_alternatives_left", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_layout_alternatives_right = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_alternatives_right", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_layout_commands = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_commands", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_alternatives_layout_wrapper = res.getIdentifier("com_ixnotec_speechanywhere_correction_alternatives_layout_wrapper", "id", pkg);
        id.com_ixnotec_speechanywhere_correction_layout_separator = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_separator", "id", pkg);

        drawable = new Drawables();
        drawable.com_ixnotec_speechanywhere_correction_layout_active_dot = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_active_dot", "drawable", pkg);
        drawable.com_ixnotec_speechanywhere_correction_layout_inactive_dot = res.getIdentifier("com_ixnotec_speechanywhere_correction_layout_inactive_dot", "drawable", pkg);
    }
}
