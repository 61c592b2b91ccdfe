/*
 * Image view that sizes itself from one measured side and a ratio. In "width" mode the height is
 * width*ratio; in "height" mode the width is height/ratio. When the view is built with attributes,
 * the un-namespaced "mode" and "ratio" attributes supply these values, with defaults of "width"
 * and 1.0. change() replaces them and requests a new layout.
 */
package org.zaldeno.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatioImageView extends ImageView{

	private String mode;
	private float ratio ;
	
	private float height;
	private float width;
	
	public RatioImageView(Context context) {
		super(context);
	}

	private void init(AttributeSet attrs){
		mode = attrs.getAttributeValue(null, "mode");
		if(mode == null){
			mode = "width";
		}
		ratio = attrs.getAttributeFloatValue(null, "ratio", 1.0f);
	}
	
	/**
	 * Rejects any mode other than the two names and any ratio not above zero. The mode is assigned
	 * before the ratio is checked, so a bad ratio still leaves a new valid mode in place.
	 */
	public void change(String mode, float ratio){
		if("width".equals(mode) || "height".equals(mode)){
			this.mode = mode;
		}else{
			throw new IllegalArgumentException("invalid mode, must be 'width' or 'height'");
		}
		if(ratio > 0f ){
			this.ratio = ratio;
		}else{
			throw new IllegalArgumentException("ration must be greater than 0");
		}
		requestLayout();
	}
	
	public String getMode() {
		return mode;
	}

	public float getRatio() {
		return ratio;
	}

	/**
	 * Uses only the size part of one spec, ignoring the image and the spec modes. In width mode at
	 * ratio 0.75, a 400px width gives a 300px height. In height mode, a 300px height gives a 400px
	 * width. The cast truncates.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		if(mode.equals("width")){
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (width * ratio);
			setMeasuredDimension(width, height);
		}else{
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int width = (int) (height / ratio);
			setMeasuredDimension(width, height);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Records the bitmap's pixel size and asks for a new layout pass.
		width = bm.getWidth();
		height = bm.getHeight();
		requestLayout();
	}
	
	public RatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	

}
