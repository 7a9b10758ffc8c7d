/*
 * Measures an ImageView whose size follows its drawable's aspect ratio, optionally capped by a
 * fraction of an ancestor's size. The constructor reads the adjust flags, an ancestor id and two
 * ratios from XML attributes. onMeasure first shrinks the available content box to the ancestor
 * cap. It then turns one or both sides into EXACTLY specs from the drawable's intrinsic size
 * before calling ImageView's own measure.
 */
package fr.norvivan.dogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Fractions of the target ancestor's width and height that cap this view's outer size; when
     * both are 1, no cap is applied.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of the ancestor whose size the ratios apply to; -1 when the attribute is absent, which
     * disables the cap.
     */
    private final int ratioTargetId;
    private final boolean adjustWidth;//read from attrs
    private final boolean adjustHeight;//read from attrs

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        //the adjust flags: 1 = width, 2 = height
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 1;
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 2;

        ratioTargetId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioTargetId, -1);//default to no id

        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);//default to 100%
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);//default to 100%

        // The TypedArray must be recycled after the last read and never used again.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int w, int h)
    {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content box taken from the parent's specs; the spec mode is ignored, so an UNSPECIFIED
        // spec contributes whatever size it carries.
        double width = MeasureSpec.getSize(w) - horizontalPadding;//available space minus paddings
        double height = MeasureSpec.getSize(h) - verticalPadding;

        //use the target dims to fix the width or height
        if(ratioTargetId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // The search starts at the direct parent and climbs until the id matches, so this
            // view's own id is never tested.
            View parent = (View)getParent();
            while(parent != null) {
                if(parent.getId() == ratioTargetId) {
                    //found our view; make sure the dimensions are valid
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if(params != null) {
                        // A positive layout size is used as is, while MATCH_PARENT or WRAP_CONTENT
                        // (negative values) fall back to the ancestor's measured size, which can
                        // be 0 before its first measure; the w2 > 0 test then skips the cap.
                        // Example: 400px wide, widthRatio 0.5 and 20px padding give w2 = 180.
                        double suggestedWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        double w2 = suggestedWidth * widthRatio - horizontalPadding;

                        double suggestedHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
                        double h2 = suggestedHeight * heightRatio - verticalPadding;

                        // The cap only ever shrinks the available space, never grows it.
                        if(w2 > 0 && width > w2)
                            width = w2;
                        if(h2 > 0 && height > h2)
                            height = h2;
                    }
                    // Only the first matching ancestor is used, even when it has no layout params.
                    break;
                }
                // The top view's parent is the window's root, which is no view.
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        //get the drawable for intrinsic dims
        Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so the default measure is used.
                if (dw > 0 && dh > 0) {
                    // Fits inside both sides: with a 300x400 box and a 100x50 drawable, scale =
                    // min(3, 8) = 3, giving 300x150 plus padding; the +0.5 rounds to the nearest
                    // pixel.
                    double scale = Math.min(Math.abs(width / dw), Math.abs(height / dh));//scale the image up/down
                    w = MeasureSpec.makeMeasureSpec((int)(dw * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
                    h = MeasureSpec.makeMeasureSpec((int)(dh * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(w, h);
                } else {
                    super.onMeasure(w, h);
                }
            } else if (adjustWidth) {
                double dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    // Keeps the width spec and derives the height: a 200px content width with a
                    // 100x50 drawable gives 100 plus vertical padding.
                    h = MeasureSpec.makeMeasureSpec((int)(0.5 + width * d.getIntrinsicHeight() / dw) + verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(w, h);
                } else {
                    super.onMeasure(w, h);
                }
            } else if (adjustHeight) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    // Mirror case: keeps the height spec and derives width = height * intrinsic
                    // width / intrinsic height.
                    w = MeasureSpec.makeMeasureSpec((int)(0.5 + height * d.getIntrinsicWidth()/dh) + horizontalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(w, h);
                } else {
                    super.onMeasure(w, h);
                }
            } else {
                super.onMeasure(w, h);
            }
        } else {
            super.onMeasure(w, h);
        }
    }
}
