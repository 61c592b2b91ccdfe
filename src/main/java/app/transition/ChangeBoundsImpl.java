/*
 * Moves a view's bounds during transitions through two position properties that the platform
 * ChangeBounds class keeps in fields, looked up by reflection when the class loads. If either
 * property cannot be loaded, the inherited setBounds is used instead.
 */
package app.transition;

import android.annotation.TargetApi;
import android.graphics.PointF;
import android.transition.ChangeBounds;
import android.util.Property;
import android.view.View;

@TargetApi(22)
class ChangeBoundsImpl extends GhostViewImpl {
    private static final Property<View, PointF> bottomRightOnlyProperty = loadProperty("BOTTOM_RIGHT_ONLY_PROPERTY");
    private static final Property<View, PointF> positionProperty = loadProperty("POSITION_PROPERTY");
    private static final PointF tempPoint;

    static {
        tempPoint = new PointF();
    }

    /**
     * Returns the property only if the field holds a Property and a trial set on a null view
     * either succeeds or fails with NullPointerException. Any other exception returns null, as
     * does any field value that is not a Property.
     */
    private static Property<View, PointF> loadProperty(String name) {
        Property<View, PointF> property = null;
        Object obj =  ReflectUtil.getFieldValue(null, null, ReflectUtil.findField(ChangeBounds.class, name));
        if (obj instanceof Property) {
            property = (Property) obj;
            // a null target is expected to throw NullPointerException; any other failure makes the property unusable
            try {
                property.set(null, new PointF());
                return property;
            } catch (NullPointerException ignored) {
                return property;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void setBounds(View view, int left, int top, int right, int bottom) {
        if (positionProperty == null || bottomRightOnlyProperty == null) {
            super.setBounds(view, left, top, right, bottom);
        } else {
            // tempPoint is shared by both calls and by every view, so setBounds must not run on
            // two threads at once; left and top go to the position property, right and bottom to
            // the bottom-right property.
            tempPoint.set((float) left, (float) top);
            positionProperty.set(view, tempPoint);
            tempPoint.set((float) right, (float) bottom);
            bottomRightOnlyProperty.set(view, tempPoint);
        }
    }
}
