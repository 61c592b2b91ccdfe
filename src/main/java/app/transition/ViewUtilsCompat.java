/*
 * Holds the base View operations of the transition helpers. setBounds writes the four edges
 * directly. transformToGlobal and transformToLocal recurse to the root before touching the matrix,
 * so each parent's mapping ends up outermost.
 */
package app.transition;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

/**
 * View operations of the transition helpers; the subclasses replace them with the framework's
 * own where it has them.
 */
class ViewUtilsCompat {

    static class BaseTransitionImpl {

        public void setBounds(View view, int left, int top, int right, int bottom) {
            view.setLeft(left);
            view.setTop(top);
            view.setRight(right);
            view.setBottom(bottom);
        }

        /** Maps the view's local coordinates to the window's, through every parent. */
        public void transformToGlobal(View view, Matrix matrix) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                View vp = (View) parent;
                // Because pre-concatenation applies later steps first, the parent's mapping ends
                // up applied after the child's. For a view at left 10 inside a parent at left 100
                // scrolled by 5, local x 0 maps to 10 - 5 + 100 = 105.
                transformToGlobal(vp, matrix);
                matrix.preTranslate(-vp.getScrollX(), -vp.getScrollY());
            }
            matrix.preTranslate(view.getLeft(), view.getTop());
            Matrix vm = view.getMatrix();
            if (!vm.isIdentity()) matrix.preConcat(vm);
        }

        /** The inverse of transformToGlobal. */
        public void transformToLocal(View view, Matrix matrix) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                View vp = (View) parent;
                transformToLocal(vp, matrix);
                // Post-concatenation applies its steps after what is already there, undoing the
                // outermost parent first; 105 maps back to 0.
                matrix.postTranslate(vp.getScrollX(), vp.getScrollY());
            }
            matrix.postTranslate(-view.getLeft(), -view.getTop());
            Matrix vm = view.getMatrix();
            Matrix inverse = new Matrix();
            // If the view matrix cannot be inverted, that part is left out of the result.
            if (!vm.isIdentity() && vm.invert(inverse)) matrix.postConcat(inverse);
        }

        public String getTransitionName(View view) {
            // The base gives no name.
            return null;
        }
    }
}
