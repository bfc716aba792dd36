/*
 * Wraps Context.getDrawable, which throws Resources.NotFoundException when the id does not exist.
 */
package resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceUtils {
    
    private static final Object lock = new Object();
    
    public static Drawable getDrawable(Context context, int id){
        return context.getDrawable(id);
    }
}
