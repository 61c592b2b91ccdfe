/*
 * Gives transition code access to hidden View matrix methods through reflection, looking them up
 * once when the class loads. The global and local transform calls are forwarded to the stored
 * methods, while the transition name comes from the public View API.
 */
package app.transition;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

@TargetApi(21)
class GhostViewImpl extends ViewUtilsCompat.BaseTransitionImpl {
    private static final Class ghostViewClass;
    private static final Method transformToGlobalMethod;
    private static final Method transformToLocalMethod;

    static {
        ghostViewClass = ReflectUtil.findClass("android.view.GhostView");
        ReflectUtil.findMethod(ghostViewClass, "addGhost", View.class, ViewGroup.class, Matrix.class);
        ReflectUtil.findMethod(ghostViewClass, "removeGhost", View.class);
        // The matrix transforms are View methods, so the overrides below invoke them on the view
        // they are given, passing the matrix as the single argument.
        transformToGlobalMethod = ReflectUtil.findMethod(View.class, "transformMatrixToGlobal", Matrix.class);
        transformToLocalMethod = ReflectUtil.findMethod(View.class, "transformMatrixToLocal", Matrix.class);
        ReflectUtil.findMethod(View.class, "setAnimationMatrix", Matrix.class);
    }

    @Override
    public void transformToGlobal(View view, Matrix matrix) {
        ReflectUtil.invokeMethod(view, null, transformToGlobalMethod, matrix);
    }

    @Override
    public void transformToLocal(View view, Matrix matrix) {
        ReflectUtil.invokeMethod(view, null, transformToLocalMethod, matrix);
    }

    @Override
    public String getTransitionName(View view) {
        return view.getTransitionName();
    }
}
