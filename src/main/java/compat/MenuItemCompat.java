/*
 * Static helpers that set an action provider, shortcuts, content description, icon tint and
 * tooltip on a MenuItem. Each one checks whether the item is a SupportMenuItem and, if so, calls
 * the support interface's method. Otherwise it calls the plain MenuItem method. The exception is
 * setActionProvider, which has no plain fallback.
 */
package compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.ActionProvider;

public final class MenuItemCompat {

    /**
     * For a SupportMenuItem, returns what setSupportActionProvider returns. For any other item,
     * the provider is dropped, a warning is logged and the same item comes back unchanged.
     */
    public static MenuItem setActionProvider(MenuItem item, ActionProvider provider) {
        if (item instanceof SupportMenuItem) {
            return ((SupportMenuItem) item).setSupportActionProvider(provider);
        }
        Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; ignoring");
        return item;
    }

    /**
     * The char and the modifier mask reach either setter unchanged, so callers make one call for
     * both kinds of item.
     */
    public static void setAlphabeticShortcut(MenuItem item, char alphaShortcut, int alphaModifiers) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setAlphabeticShortcut(alphaShortcut, alphaModifiers);
        } else {
            item.setAlphabeticShortcut(alphaShortcut, alphaModifiers);
        }
    }

    public static void setContentDescription(MenuItem item, CharSequence contentDescription) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setContentDescription(contentDescription);
        } else {
            item.setContentDescription(contentDescription);
        }
    }

    /**
     * The cast path and the plain path take the same argument, so the tint list reaches the item
     * whichever interface it implements.
     */
    public static void setIconTintList(MenuItem item, ColorStateList iconTintList) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setIconTintList(iconTintList);
        } else {
            item.setIconTintList(iconTintList);
        }
    }

    public static void setIconTintMode(MenuItem item, PorterDuff.Mode iconTintMode) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setIconTintMode(iconTintMode);
        } else {
            item.setIconTintMode(iconTintMode);
        }
    }

    public static void setNumericShortcut(MenuItem item, char numericShortcut, int numericModifiers) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setNumericShortcut(numericShortcut, numericModifiers);
        } else {
            item.setNumericShortcut(numericShortcut, numericModifiers);
        }
    }

    public static void setTooltipText(MenuItem item, CharSequence tooltipText) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setTooltipText(tooltipText);
        } else {
            item.setTooltipText(tooltipText);
        }
    }
}
