// Stand-in for Toro's ToroUtil (the Toro library is not served).
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public final class ToroUtil {
    private ToroUtil() {
    }

    /** Share (0..1) of the player's view that is visible on screen; 0 when it is not attached. */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        Rect rect = new Rect();
        if (parent == null || view == null || view.getWidth() == 0 || view.getHeight() == 0
                || !view.getGlobalVisibleRect(rect)) return 0;
        return rect.width() * (float) rect.height() / (view.getWidth() * (float) view.getHeight());
    }
}
